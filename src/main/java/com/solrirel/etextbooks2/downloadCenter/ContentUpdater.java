/*
 * Reconciles the bundles and books stored on the device with the server. Bundles whose expiry date
 * has passed are marked first. When the network is reachable, each updatable bundle then gets a
 * token and fresh bundle data, server error codes are mapped to unavailable states, and dates,
 * book lists and per-book states are merged. Last, each book's units and metadata are refreshed
 * from a started, non-expired bundle. updateContent drives all of this; isAvailable, libBookList
 * and serverBookList are per-run scratch state filled by setUnavailable and applied after the
 * bundle loop, so updateContent clears them first.
 */
package com.solrirel.etextbooks2.downloadCenter;

import com.solrirel.etextbooks2.downloadCenter.DownloadCenterManager.BundleTokenInfo;
import com.solrirel.etextbooks2.downloadCenter.DownloadCenterManager.HMHServerError;
import com.solrirel.etextbooks2.downloadCenter.DownloadCenterManager.Result;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkReachability;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.Book.BookState;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.BundleData.BundleState;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ContentUpdater {
	private LibraryManager libraryManager = LibraryManager.get();
	private DownloadCenterManager downloadCenterManager = DownloadCenterManager.get();
	/**
	 * Maps ISBN to the state the book should take after this run; if several bundles list the same
	 * ISBN, the last bundle processed decides.
	 */
	HashMap<String, BookState> isAvailable = new HashMap<String, BookState>();
	List<Book> libBookList = new ArrayList<Book>();
	/**
	 * ISBNs listed by any server bundle in this run, used to keep a book dropped from one bundle
	 * from being marked Unavailable while another bundle still lists it.
	 */
	List<String> serverBookList = new ArrayList<String>();


	/**
	 * Server error codes carry a subcode after the decimal point and are matched by exact float
	 * equality in processError and getBundleStatusByCode.
	 */
	private static final float ERR_CODE_DEPLETED = 403.1f;
	private static final float ERR_CODE_EXPIRED = 403.2f;
	private static final float ERR_CODE_INACTIVE = 403.3f;
	private static final float ERR_CODE_DEACTIVE = 403.4f;
	private static final float ERR_CODE_RECALLED = 403.5f;
	private static final float ERR_CODE_INVALID_BUNDLE_CODE = 401.7f;
	private static final float ERR_CODE_INVALID = 404.2f;

	private static final String TAG = ContentUpdater.class.getSimpleName();


	public ContentUpdateResult updateContent() {
		boolean isBookUpdated = false; // indicates that book metadata (title, image, description, etc) has changed
		boolean isContentUpdated = false; // indicates that book available, expired, unavailable, deleted values has been updated
		int newBookCount = 0;
		isAvailable.clear();
		serverBookList.clear();
		libBookList.clear();
			
		List<BundleData> bundlesFromLibrary = libraryManager.getBundles();	
		
		
		// Runs before the network check, so bundles past their expiry date are locked even when
		// the device is offline.
		boolean result = checkBundlesForExpired(bundlesFromLibrary);	// check all state bundles from bookshelf if there any expired
		
		
		if (!NetworkReachability.get().isNetworkAvailable()) {
			// Offline, the first result field reports whether any bundle expired; online it
			// instead reports whether new books arrived.
			return new ContentUpdateResult(result, isBookUpdated, isContentUpdated);
		}
		
		List<BundleData> newBundles = new ArrayList<BundleData>();
		for (BundleData bundle : bundlesFromLibrary) {
			if (bundle.getState().isUpdatable()) {
				Result<BundleTokenInfo, HMHServerError> res = downloadCenterManager.requestTokenSync(bundle.getBundleCode());

				// On a known error code processError changes the bundle's state; on any other
				// failure it keeps the library bundle in newBundles so its books are still
				// refreshed from local data later.
				if (res.getResult() == null) {
				 // Changes status if error occurs
				  boolean isChngStatus = processError(newBundles, bundle, res.getError());
				  isContentUpdated = isChngStatus || isContentUpdated;
				  continue;
				}
				Result<BundleData, HMHServerError> serverBundleInfoResult = downloadCenterManager.getBundleSync(res.getResult());
				BundleData serverBundle = serverBundleInfoResult.getResult();
				if (serverBundle == null) {
				 // Changes status if error occurs
				  boolean isChngStatus = processError(newBundles, bundle, serverBundleInfoResult.getError());
				  isContentUpdated = isChngStatus || isContentUpdated;
				  continue;
				}
				// An Expired bundle is revived only if the server's expiry is still in the future;
				// any other bundle adopts the server's expiry if it is earlier than the local one.
				if (bundle.getState() == BundleState.Expired) {
					// update bundles with state "Expired"
					restoreExpiredBundle(bundle,serverBundle);				
				}
				else { 
					checkExpiredBundle(bundle,serverBundle);				
				}		
				// the server bundle takes over the bundle code of the library bundle
				serverBundle.setBundleCode(bundle.getBundleCode());
				newBundles.add(serverBundle);
				// The count grows by one when the server bundle has more books than the local one,
				// and by one per added or restored book otherwise.
				newBookCount += updateBunldeData(serverBundle,bundle);				
				// Only fills isAvailable, libBookList and serverBookList; their states are applied
				// once all bundles are processed, after serverBookList is complete.
				isContentUpdated = setUnavailable(serverBundle, bundle) || isContentUpdated;
			}
		} 
		// apply the book states collected while comparing library and server bundles
		if (isAvailable.size() > 0) {
			for (Book book : libBookList) {
				if (isAvailable.containsKey(book.getIsbn())) {
					// A collected state is applied unless it is Unavailable and some server bundle
					// still lists the ISBN, e.g. a book dropped from bundle A but still in bundle
					// B keeps its state.
					if (isAvailable.get(book.getIsbn()) != BookState.Unavailable || !serverBookList.contains(book.getIsbn())) {						
						book.setState(isAvailable.get(book.getIsbn()));
						libraryManager.updateBookState(book);
						isContentUpdated  = true;
					}
			 }
		 }
	   }
		// Second pass over every library book: refresh it from a valid bundle, or recompute its
		// state when no bundle grants it.
		List<Book> books = libraryManager.getBooks();		
		for (Book book : books) {
			List<BundleData> bookBundles = getBundlesForBook(newBundles, book);
			// Picks the first bundle in newBundles order whose start date has passed and whose
			// expiry has not.
			BundleData bundle = getStartedNonExpiredBundle(bookBundles);			
			if (bundle != null) {
				if(updateBook(book, bundle)){
					isBookUpdated = true;
				} 					
				if (downloadCenterManager.checkBookCoverAndDownload(book))
					isContentUpdated =  true;
			}
			else {
				// With no valid bundle, a book with an ISBN counts as changed even if its
				// recomputed state is the same; books already Unavailable keep that state.
				if (Extensions.isNotEmpty(book.getIsbn())) {
					isContentUpdated = true;
					if (book.getState() != BookState.Unavailable) {						
						BookState state = getActualBookState(bundlesFromLibrary, book);						
						book.setState(state);
					}
				}
			 }
			// Every book is written back, whichever branch ran.
			LibraryManager.get().updateBook(book);
		}
		return new ContentUpdateResult(newBookCount > 0, isBookUpdated, isContentUpdated,newBookCount);	

	}





	/**
	 * Checks any bundles with expired dates - changes state to 'expired' - and
	 * books from those bundles will be given corresponding status
	 * 
	 * @param bundlesFromLibrary
	 *            list of all bundles in user's bookshelf
	 * @return true if at least one bundle has been marked as expired
	 */
	private boolean checkBundlesForExpired(List<BundleData> bundlesFromLibrary) {
		boolean updated = false;
		for (BundleData b : bundlesFromLibrary) {
			if (b.getState().isUpdatable()) {
				if (!b.getState().isExpired()) {
					boolean isExpired = getNowDate().after(b.getExpiryDate());
					if (isExpired) {
						updated = true;
						// PDC bundles become Expired, which updateContent later tries to restore
						// from the server; bundles from other sources become UnavailableExpired.
						b.setState(b.getSource() == BundleData.BundleSource.PDC ? BundleState.Expired : BundleState.UnavailableExpired);
						libraryManager.updateBundleState(b);

						List<Book> books = libraryManager.getBooksForBundle(b.getBundleID());
						for (Book book : books) {
							boolean bookAvailableWithoutBundle = libraryManager.isBookAvailableWithoutBundle(book, b);							
							 // A book is locked only if this bundle lists it and no other bundle
							 // still makes it available.
							 if (!bookAvailableWithoutBundle && (b.getBook(book.getIsbn()) != null)) {
								 book.setState(BookState.UnavailableExpired);
								 libraryManager.updateBookState(book);
							 }
						  }
					}
				}
			}
		}
		return updated;
	}

	/**
	 * Derives a book's state from the bundles listing its ISBN. After the first loop bookState
	 * holds the state of the last such bundle, and flagAva is set if any of them maps to an
	 * available state. Example: A Common then B UnavailableExpired gives bookState
	 * UnavailableExpired and flagAva true, so Common is returned early. If no bundle lists the
	 * ISBN, the book's current state is returned.
	 */
	private Book.BookState getActualBookState(List<BundleData> bundles, Book book) {
		BookState bookState = book.getState();
		boolean flagAva = false;
		for (BundleData b : bundles) {
			if (b.getBook(book.getIsbn()) != null) {
				bookState = BundleState.toBookState(b.getState());
				if (!Book.BookState.isUnavailable(bookState)) {
					flagAva = true;
				}
			}
		}
		BookState result = bookState;
		if (flagAva)
			result = BookState.Common;

		// the expiry check only runs when the last matching bundle state is Common
		if (!BookState.Common.equals(bookState))
			return result;
		// Only the first bundle listing the ISBN is checked: past its expiry gives
		// UnavailableExpired, a New book stays New, otherwise Common.
		Date now = getNowDate();
		for (BundleData b : bundles) {
			if (b.getBook(book.getIsbn()) != null) {
				if (now.after(b.getExpiryDate())) {
					return BookState.UnavailableExpired;
				}
				if (book.getState() == BookState.New) {
					return  BookState.New;
				}
				return BookState.Common;
			}
		}
		return result;
	}


	/**
	 * Persists changed dates, then compares the book lists by size. When the server has more
	 * books, the whole list is stored and counted once. Equal and smaller server lists run the
	 * same per-book check: each server book whose library id is absent from the local list is
	 * stored and counted, and a present book whose stored copy is Deleted counts as restored.
	 * Example: 3 local books and 3 server books with one replaced gives a count of 1.
	 */
	private int updateBunldeData(BundleData serverBundle, BundleData libraryBundle) {
		if (!libraryBundle.hasSameDates(serverBundle)) {
			libraryManager.updateBundleDates(serverBundle);
		}
		int  newBookCount = 0;
		if ((libraryBundle.getBookCollectionDetails().getBookProducts().size() < serverBundle.getBookCollectionDetails().getBookProducts().size())) {
			libraryManager.updateBundleBooks(serverBundle, true);
			newBookCount += 1;
		}
		else {
			if (libraryBundle.getBookCollectionDetails().getBookProducts().size() == serverBundle.getBookCollectionDetails().getBookProducts().size()){
		  	// Despite its name, this list holds the ids of the library bundle's books.
		  	ArrayList<Integer> serverBookIdList = new ArrayList<Integer>();
		  	for (Book book : libraryBundle.getBookCollectionDetails().getBookProducts()){
		  		int bookId = libraryManager.getBookId(book.getIsbn());
		  		serverBookIdList.add(bookId);
		  	}
		    for (Book book : serverBundle.getBookCollectionDetails().getBookProducts()){
		   	 	int bookId = libraryManager.getBookId(book.getIsbn());		   	 	
		 	 	if (!serverBookIdList.contains(bookId)) {
		 	 		libraryManager.updateBundleBooks(serverBundle, true);	
		 	 		newBookCount += 1;
		 	 	} else {
		 	 		   // the deleted book has been restored in the bundle			
		 	 		 Book curBook = libraryManager.getBookByIsbn(book.getIsbn());
		 	 		 if (curBook.getState() == Book.BookState.Deleted) {
		 	 			newBookCount += 1;			 	 			
		 	 		 }
		 	 		}
		   }
		  }  else {
			if (libraryBundle.getBookCollectionDetails().getBookProducts().size() > serverBundle.getBookCollectionDetails().getBookProducts().size()) {
				ArrayList<Integer> serverBookIdList = new ArrayList<Integer>();
			  	for (Book book : libraryBundle.getBookCollectionDetails().getBookProducts()){
			  		int bookId = libraryManager.getBookId(book.getIsbn());
			  		serverBookIdList.add(bookId);
			  	}
			    for (Book book : serverBundle.getBookCollectionDetails().getBookProducts()){
			   	 	int bookId = libraryManager.getBookId(book.getIsbn());                 
			 	 	if (!serverBookIdList.contains(bookId)) {
			 	 		libraryManager.updateBundleBooks(serverBundle, true);
			 	 		newBookCount += 1;
			 	   	} else {
			 	   		  // the deleted book has been restored in the bundle
			 	   		 Book curBook = libraryManager.getBookByIsbn(book.getIsbn());
			 	   		 if (curBook.getState() == Book.BookState.Deleted) {
			 	   			newBookCount += 1;			 	 			
			 	   		 }
			 	   		}			 
			 	}
			}
		}		
		
		}
		// After merging, the library bundle is always marked Available and persisted.
		libraryBundle.setState(BundleState.Available);
		libraryManager.updateBundleState(libraryBundle);

		return newBookCount;
	}
	  /**
	   * Records the ISBNs of the server bundle's books, then classifies library books only when
	   * the library bundle has at least as many books as the server bundle. A book missing from
	   * the server becomes Unavailable unless it is Deleted. A present book that was Unavailable
	   * becomes Common, and a present Deleted book becomes New. When the server bundle is larger
	   * nothing is classified, since updateBunldeData already stored its books.
	   */
	  private Boolean setUnavailable(BundleData serverBundle, BundleData libraryBundle) {
		  ArrayList<Integer> serverBookIdList = new ArrayList<Integer>();
		  Boolean isBookStateChange = false;
		  
		  for (Book book : serverBundle.getBookCollectionDetails().getBookProducts()){
			 	int id = libraryManager.getBookId(book.getIsbn());
			 	serverBookIdList.add(id);
			 	if (!serverBookList.contains(book.getIsbn()))
			 		serverBookList.add(book.getIsbn());
		  }

		  if ((libraryBundle.getBookCollectionDetails().getBookProducts().size() > serverBundle.getBookCollectionDetails().getBookProducts().size())) {
		   	 for (Book book : libraryBundle.getBookCollectionDetails().getBookProducts()){
		 	 	 libBookList.add(book);
		   		 int bookId = libraryManager.getBookId(book.getIsbn());
		   		 if (!serverBookIdList.contains(bookId)) {
		 	 		if (book.getState() != Book.BookState.Deleted)
		 	 			isAvailable.put(book.getIsbn(), BookState.Unavailable);
		 	   	 } else {
		 	   		 if (book.getState() == Book.BookState.Unavailable) {
		 	   			isAvailable.put(book.getIsbn(), BookState.Common);
		 	   		 } else {
		 	   			 if (book.getState() == Book.BookState.Deleted)
		 	   				 isAvailable.put(book.getIsbn(), BookState.New);	 	   		 
		 	   		}
		 	   	}	 
		   	}
		  } else {
			  if ((libraryBundle.getBookCollectionDetails().getBookProducts().size() == serverBundle.getBookCollectionDetails().getBookProducts().size())) {
				  for (Book book : libraryBundle.getBookCollectionDetails().getBookProducts()){
					  if (!libBookList.contains(book))
					 	  libBookList.add(book);
				   	  int bookId = libraryManager.getBookId(book.getIsbn());
				   	  if (serverBookIdList.contains(bookId)) {
				   		 if (book.getState() == Book.BookState.Unavailable) {
				   		   isAvailable.put(book.getIsbn(), BookState.Common);
				   	   } else {
				   		   if (book.getState() == Book.BookState.Deleted)
				   		     isAvailable.put(book.getIsbn(), BookState.New);
				   		   }  
				     } else {
				           // mark unavailable books
				        if (book.getState() != Book.BookState.Deleted)		   		   
				        	isAvailable.put(book.getIsbn(), BookState.Unavailable);
				   	  }
			  }	 
			  }

		  }
		  return isBookStateChange;
	   }
	
	
	
	
	
	
	
	/**
	 * If the server expiry is already past, nothing changes and the bundle stays Expired.
	 * Otherwise the new expiry is adopted and every library book the bundle lists is set to
	 * Common.
	 */
	private void restoreExpiredBundle(BundleData oldBundle, BundleData newBundle) {
		if (getNowDate().before(newBundle.getExpiryDate())) {
			oldBundle.setExpiryDate(newBundle.getExpiryDate());
			oldBundle.setState(BundleState.Available);
			libraryManager.updateBundle(oldBundle);
			oldBundle.getBookCollectionDetails().getBookProducts();
			List<Book> books = libraryManager.getAllBooks();
			for (Book book : books) {
				if (oldBundle.getBook(book.getIsbn()) != null) {
				    book.setState(BookState.Common);
				    libraryManager.updateBook(book);
					}
			}
		}				
	}
	
	/**
	 * Runs when the server expiry is earlier than the local one, even if it is still in the
	 * future: the bundle takes the server date, becomes Expired, and every library book it lists
	 * becomes UnavailableExpired.
	 */
	private void checkExpiredBundle(BundleData oldBundle, BundleData newBundle) {
			if (oldBundle.getExpiryDate().after(newBundle.getExpiryDate())) {
				oldBundle.setExpiryDate(newBundle.getExpiryDate());
				oldBundle.setState(BundleState.Expired);
				libraryManager.updateBundle(oldBundle);
				oldBundle.getBookCollectionDetails().getBookProducts();
				List<Book> books = libraryManager.getAllBooks();
				for (Book book : books) {
					if (oldBundle.getBook(book.getIsbn()) != null) {
					    book.setState(BookState.UnavailableExpired);
					    libraryManager.updateBook(book);
						}
				}
			}				
		}
	
	 

	/**
	 * Requires updatedBundle to list the book's ISBN, which getBundlesForBook ensures; otherwise
	 * bundleBook is null. Units are matched by resource id in three passes: remove units the
	 * bundle lacks, add units it introduces, then take newer versions. Returns true if units were
	 * added or upgraded, or if title, description or publisher changed.
	 */
	private boolean updateBook(Book book, BundleData updatedBundle) {
		boolean isBookUpdated = false;
		book.setBundleCode(updatedBundle.getBundleCode());
		Book bundleBook = updatedBundle.getBook(book.getIsbn());
		List<PackageType> unitsToDelete = new ArrayList<PackageType>();

		for (PackageType unit : book.getPackages()) {
			// remove those units that are not present in updated bundle book
			PackageType unitFromNewBook = getUnit(bundleBook.getPackages(), unit.getResourceID());
			if (unitFromNewBook == null) {
				unitsToDelete.add(unit);
			}
		}
		libraryManager.removeUnitsFromBook(book, unitsToDelete);

		List<PackageType> unitsToAdd = new ArrayList<PackageType>();
		for (PackageType unit : bundleBook.getPackages()) {
			// add to update version units that are present in new bundle and absent in old bundle
			PackageType unitFromOldBook = getUnit(book.getPackages(), unit.getResourceID());
			if (unitFromOldBook == null) {
				unitsToAdd.add(unit);
				isBookUpdated = true;
			}
		}
		libraryManager.addUnitsToBook(book, unitsToAdd);

		// Relies on the removal and addition above having brought the book's units in line with
		// bundleBook's, since a unit without a match would give null here.
		for (PackageType unit : book.getPackages()) {
			PackageType unitFromNewBook = getUnit(bundleBook.getPackages(), unit.getResourceID());
			if (unitFromNewBook.getVersion() > unit.getVersion()) {
				unit.setTitle(unitFromNewBook.getTitle());
				unit.setVersion(unitFromNewBook.getVersion());
				// Only downloaded units are flagged Updated; a unit that is not downloaded just
				// takes the new title and version.
				if (unit.getState() == PackageType.State.Downloaded) {
					unit.setState(PackageType.State.Updated);
					book.setState(BookState.Updated);
					isBookUpdated = true;
				}
			}
		}
		for (PackageType unit : book.getPackages()) {
			libraryManager.updateBookUnit(unit);
		}

		if (isBookUpdated) {
			// If at least one book unit was added or marked as updated - mark the book itself as updated
			book.setState(BookState.Updated);
		}
		// We have to check if it is necessary to update book image asset
		if (!StringUtil.equals(book.getImageUrlId(), bundleBook.getImageUrlId())) {
			book.setImageUrlId(bundleBook.getImageUrlId());
			book.setImageUrl(bundleBook.getImageUrl());
		} else if ("NON_DOWNLOADED_BOOK_THUMBNAIL".equalsIgnoreCase(book.getImageUrl())) {
			// replace the placeholder thumbnail with the bundle book's image URL
			book.setImageUrl(bundleBook.getImageUrl());
		}
		// Metadata changes from here on set the return flag but come after the state check above,
		// so a change to the title alone returns true without marking the book Updated.
		if (!StringUtil.equals(book.getTitle(), bundleBook.getTitle())) {
			book.setTitle(bundleBook.getTitle());
			isBookUpdated = true;
		}
		if (!StringUtil.equals(book.getDescription(), bundleBook.getDescription())) {
			book.setDescription(bundleBook.getDescription());
			isBookUpdated = true;
		}
		if (!StringUtil.equals(book.getPublisherAndAuthor(), bundleBook.getPublisherAndAuthor())) {
			book.setPublisherAndAuthor(bundleBook.getPublisherAndAuthor());
			isBookUpdated = true;
		}
		return isBookUpdated;
	}

	/**
	 * Known codes change the bundle's state through proceedError and return true. A null error or
	 * any other code leaves the state alone, keeps the library bundle in newBundles and returns
	 * false.
	 */
	private boolean processError( List<BundleData> newBundles,
				BundleData bundle, HMHServerError err) 
		{
		boolean errorProcessed = false;
		if (err != null && (err.getCode() == ERR_CODE_DEACTIVE || err.getCode() == ERR_CODE_RECALLED || err.getCode() == ERR_CODE_EXPIRED
				     			|| err.getCode() == ERR_CODE_DEPLETED || err.getCode() == ERR_CODE_INVALID || err.getCode() == ERR_CODE_INVALID_BUNDLE_CODE) ) 
		{
			errorProcessed = proceedError(bundle, err);
		} else {
			newBundles.add(bundle);
		}
		return errorProcessed;
	}
	
	 private boolean proceedError(BundleData bundle, HMHServerError err) {
			BundleState state = BundleState.Unavailable;
			if(err != null) {
			state = getBundleStatusByCode(err.getCode());
			}
			bundle.setState(state);
			libraryManager.updateBundleState(bundle);
			return true;
		  }
	 
	 /**
	  * Deactivated bundles get the same UnavailableExpired state as expired ones; any code not
	  * listed maps to plain Unavailable.
	  */
	 private BundleState getBundleStatusByCode(float errCode) {
			BundleState state = BundleState.Unavailable;
              if (errCode == ERR_CODE_DEPLETED) {
            	  state =  BundleState.UnavailableDepleted;
              }
			else if (errCode == ERR_CODE_EXPIRED) {
				state =  BundleState.UnavailableExpired;			
			} else if (errCode == ERR_CODE_DEACTIVE) {				
				state =  BundleState.UnavailableExpired;			
			} else if (errCode == ERR_CODE_RECALLED) {
				state =  BundleState.UnavailableRecalled;				
			} else if (errCode == ERR_CODE_INVALID || errCode == ERR_CODE_INVALID_BUNDLE_CODE) {
				state =  BundleState.UnavailableCorrupted;
			}
			return state;
		}
		
	
	/**
	 * Keeps the bundles that list the book's ISBN, skipping Deleted bundles.
	 */
	private List<BundleData> getBundlesForBook(List<BundleData> newBundles, Book book) {
		List<BundleData> bookBundles = new ArrayList<BundleData>();
		for (BundleData bundle : newBundles) {
			if (bundle.getBook(book.getIsbn()) != null && bundle
					.getState() != BundleData.BundleState.Deleted) {
				
				bookBundles.add(bundle);
			}
		}
		return bookBundles;
	}
	
	/**
	 * Matches resource ids ignoring case and returns the first match, or null when none matches.
	 */
	private static PackageType getUnit(List<PackageType> units, String id) {
		for (PackageType unit : units) {
			if (id.equalsIgnoreCase(unit.getResourceID())) {
				return unit;
			}
		}
		return null;
	}

	
	private BundleData getStartedNonExpiredBundle(List<BundleData> bookBundles) {
		Date now = getNowDate();
		for (BundleData bundle : bookBundles) {			
			// Both bounds are strict, so a bundle starting or expiring at exactly this instant is
			// not chosen.
			if (bundle.getStartDate().before(now) && bundle.getExpiryDate().after(now)) {
				return bundle;
			}
		}
		return null;
	}
	
	
	
	
	
	/**
	 * Merges one server bundle into its library copy without the token step; the new-book count is
	 * discarded. Each book the library bundle lists is refreshed against serverBundle and
	 * persisted, so serverBundle must list those same ISBNs.
	 */
	public void updateBunlde(BundleData serverBundle, BundleData libraryBundle) {
		
		updateBunldeData(serverBundle, libraryBundle);

  		for (Book book : libraryBundle.getBookCollectionDetails().getBookProducts()) {
  			updateBook(book,serverBundle);			
  			libraryManager.updateBook(book);
  	  }						
		
    }	
	
	
	/**
	 * The one source of the current time for every expiry and start comparison in this class.
	 */
	private Date getNowDate() {
		Calendar cal = Calendar.getInstance();
		return cal.getTime();
	}
	
	public void addBundle(BundleData serverBundle) {		
		// Books of a newly added bundle are marked new by default.
		addBundle(serverBundle, true);
    }	
	
	public void addBundle(BundleData serverBundle, boolean markNew) {
		 long bundleId = libraryManager.addBundleMetaData(serverBundle);
	    		  
	     // A result of -1 means the bundle metadata was not stored, so its books are not added.
	     if (bundleId != -1) {
		    libraryManager.updateBundleBooks(serverBundle, markNew);
	      }
	    	
	    }
}
