/*
 * Loads an EPUB 2 book on a background thread and serves it through a local zip web server. It
 * then supplies the page view factory, search engine, SMIL provider and popup managers that the
 * reading screen uses. initAsync must finish before createPageViewFactory, getSearchEngine,
 * smilProvider or usePageCallback return anything useful. It reuses a book and server passed in
 * through restoreState. saveState hands both to a retained map, so a later dispose leaves them
 * running. Page lookups turn hrefs or served URLs into indexes in the book's linear spine.
 */
package com.solrirel.etextbooks2.reading.rendering.epub2;

import android.os.Handler;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.executors.GlobalExecutor;
import com.solrirel.etextbooks2.model.book.MetaInfoProvider;
import com.solrirel.etextbooks2.model.book.toc.TOCReference;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;
import com.solrirel.etextbooks2.model.book.toc.TableOfContents;
import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.EpubMetaInfoProvider;
import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;
import com.solrirel.etextbooks2.proxy.webserver.ZipWebServer;
import com.solrirel.etextbooks2.proxy.webserver.ZipWebServerHandler;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.BookControllerDelegate;
import com.solrirel.etextbooks2.reading.rendering.LinkHandler;
import com.solrirel.etextbooks2.reading.rendering.PageViewProvider;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.rendering.epub3.Epub3SmilProvider;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup.FootnotePopupManager;
import com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup.GlossaryPopupManager;
import com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup.PopupManager;
import com.solrirel.etextbooks2.reading.rendering.multipage.PageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.search.engine.Epub2SearchEngine;
import com.solrirel.etextbooks2.reading.search.engine.SearchEngine;
import com.solrirel.etextbooks2.reading.smil.SmilProvider;
import com.solrirel.etextbooks2.reading.toc.TOCList;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Epub2BookControllerDelegate extends BookControllerDelegate {

	/**
	 * Keys under which saveState stores the server and book in the retained map; restoreState
	 * reads the same keys back.
	 */
	private final static String SERVER_KEY = "webServer";
	private final static String BOOK_KEY = "epubBookKey";

	/**
	 * Spine index of the page on screen, set from outside through setCurrentPageNumber;
	 * getPageIndexForHref reads it only for hrefs that start with "#".
	 */
	private int currentPageNumber;

	private EpubBook epubBook;
	private ZipWebServer webServer;
	private SearchEngine engine;
	private PopupManager footnotePopupManager;
	private PopupManager glossaryPopupManager;
	private WebPageViewFactory cachedFactory;

	public Epub2BookControllerDelegate(ReadingActivity context,
			ReadableUnit book, LinkHandler linkHandler, ZoomView zoomView) {
		super(context, book, linkHandler, zoomView);
	}

	@Override
	public void saveState(Map<String, Object> retainObject) {
		// The book is handed over only together with a running server. Nulling the fields means a
		// following dispose neither stops the server nor disposes the book, so both stay alive in
		// the map.
		if (webServer != null) {
			retainObject.put(SERVER_KEY, webServer);
			webServer = null;

			retainObject.put(BOOK_KEY, epubBook);
			epubBook = null;
		}
	}

	@Override
	public void restoreState(Map<String, Object> retainObject) {
		// Missing entries leave the current fields alone; initAsync later creates only what is
		// still null.
		ZipWebServer server = (ZipWebServer) retainObject.get(SERVER_KEY);
		if (server != null) {
			webServer = server;
		}

		EpubBook book = (EpubBook) retainObject.get(BOOK_KEY);
		if (book != null) {
			epubBook = book;
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		if (webServer != null) {
			webServer.stop();
		}
		if(epubBook != null){
			epubBook.dispose();
		}
	}

	@Override
	public int pageNumber(String page) throws HrefNotFoundException {
		String realPage = page;
		// A URL served by the local server is cut back to the part after the book's content root,
		// so it can be matched against spine hrefs.
		if (page.startsWith("http://")) {
			realPage = extractPageHrefFromUrl(page);
		}

		return getPageIndexForHref(epubBook, realPage);
	}

	public int getPageIndexForHref(EpubBook book, String pageHref)
			throws HrefNotFoundException {

		// Element 0 is the file part and element 1 the bookmark id. For "#note1" element 0 is
		// empty, which every href contains, so the bookmark and the current page decide the match.
		String[] pageHrefArray = pageHref.split("#");
		List<SpineReference> references = book.getSpine()
				.getLinearReferences();
		for (int i = 0; i < references.size(); i++) {
			SpineReference reference = references.get(i);
			// Matches by substring of the resource href or by exact printed-page href; the
			// earliest linear item that fits wins.
			if (reference.getResource().getHref()
					.contains(pageHrefArray[0])
					|| pageHref
							.equals(reference.getResource().getPrintedPageHref())) {
				// With a fragment, an item counts only if its bookmark list holds that id;
				// otherwise the search goes on to later items.
				if (pageHrefArray.length >= 2) {
					
					String[] bookmarkArray = reference.getResource()
						.getBookmarks();

					for (int bookmarkIndex = 0; bookmarkIndex < bookmarkArray.length; bookmarkIndex++) {
						if (pageHrefArray[1]
								.equals(bookmarkArray[bookmarkIndex])) {
							// Bookmark is on the same page
							if (pageHref.startsWith("#")) {
								// A bare "#id" link resolves only to the current page, so the same
								// id in another file is skipped. currentPageNumber must be a valid
								// index here.
								String currentPageHref = references
										.get(currentPageNumber).getResource()
										.getHref();
								if (currentPageHref.equals(reference
										.getResource().getHref())) {
									return i;
								}
							} else {
								{
									return i;
								}
							}
						}
					}
				} else {
					return i;
				}
			}
		}

		// Reached when no file matched, or when the fragment was found on no matching item.
		throw new HrefNotFoundException();
	}

	@Override
	public SearchEngine getSearchEngine() {
		return engine;
	}

	@Override
	public PageViewFactory createPageViewFactory() {
		// Stays null until the background work in initAsync has built the factory.
		return cachedFactory;
	}

	@Override
	public SmilProvider smilProvider(PageViewProvider pageViewProvider) {
		// Uses webServer, so it needs initAsync or restoreState to have supplied one.
		return new Epub3SmilProvider(epubBook,
				webServer.getUrlProcessor(), pageViewProvider);
	}

	@Override
	public void initAsync(final Runnable initCB,
			final ErrorCalback errorCallback) {
		// Created on the calling thread, so both callbacks are posted back to that thread; it
		// needs a Looper.
		final Handler handler = new Handler();
		GlobalExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				final ReadingActivity context = getContext();
				String url = getBook().getUrl();
				try {
					// A book and server carried over by restoreState are reused, which skips
					// parsing and restarting.
					if (epubBook == null) {
						epubBook = Epub2Reader.readZipNew(url);
						if (epubBook == null) {
							// readZipNew answers a file it cannot read with null.
							throw new IOException("Can not read " + url);
						}
						// Runs only for a freshly read book.
						makeTocIfEmpty();
					}
					if (webServer == null) {
						webServer = new ZipWebServer(epubBook, new ZipWebServerHandler(
								epubBook), ETextBooksApplication.getInstance()
								.getInternalPath());
						webServer.start();
					}
					
					// Popup managers and the factory are rebuilt on every call, even when the book
					// was retained.
					glossaryPopupManager = new GlossaryPopupManager(context,epubBook);
					footnotePopupManager = new FootnotePopupManager(context, epubBook);
					// A page change closes an open popup.
					context.getBookController().getControl().addPageChangedListener(glossaryPopupManager);
					context.getBookController().getControl().addPageChangedListener(footnotePopupManager);
					cachedFactory = new Epub2WebPageViewFactory(context,
							epubBook, webServer.getUrlProcessor(),
							glossaryPopupManager, footnotePopupManager,
							getLinkHandler(), getZoomView());
				} catch (IOException e) {
					e.printStackTrace();
					// Any IOException from reading the book or starting the server ends init with
					// the broken-file message. initCB is not posted, and the engine and page count
					// are left unset.
					errorCallback.setMessage(context
							.getString(R.string.book_file_is_broken));
					handler.post(errorCallback);
					return;
				}
				
				engine = new Epub2SearchEngine(epubBook);
				// One screen page per linear spine item.
				setScreenPageCount(epubBook.getSpine()
						.getLinearReferences().size());

				handler.post(initCB);
				
			}
			
			// Builds the table of contents from the book's own metadata when the current readable
			// unit has none. The TOC list adapter is swapped on the UI thread because this code
			// runs on the executor.
			private void makeTocIfEmpty() {

				ETextBooksApplication application = ETextBooksApplication
						.getInstance();
				ReadableUnit unit = application.getCurrentReadableUnit();
				final TOCList tocListInstance = application
						.getTocListInstance();
				boolean tocEmpty = unit.getTableOfContents().getItems()
						.isEmpty();
				if (tocEmpty) {
					final List<TOCReference> tocItems;

					MetaInfoProvider infoProvider = new EpubMetaInfoProvider(
							application, epubBook);
					TableOfContentProvider contentsProvider = infoProvider
							.getTableOfContentProvider();

					if (infoProvider != null) {
						unit.setContent(contentsProvider.getTableOfContents());
						TableOfContents toc = unit.getTableOfContents();

						// A null table of contents gives the list an empty adapter.
						tocItems = (toc == null) ? Collections
								.<TOCReference> emptyList() : toc.getItems();

						getContext().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								TOCList tl = tocListInstance;
								TOCList.TableOfContentsAdapter tableOfContentsAdapter = tl.new TableOfContentsAdapter(
										getContext(), tocItems);
								tl.setAdapter(tableOfContentsAdapter);
							}
						});
					}
				}

			}
		});
	}

	private String extractPageHrefFromUrl(String url) {
		String contentRoot = epubBook.getContentRoot();
		// If the root is absent, indexOf returns -1 and the cut starts one character before the
		// root's length.
		return url.substring(url.indexOf(contentRoot) + contentRoot.length());
	}

	@Override
	public boolean usePageCallback() {
		// Reads the factory built by initAsync.
		return cachedFactory.isEnabledPageCallback();
	}

	@Override
	public void onDelegateStop() {
		// Forwards to Epub2Reader's static stop hook; no field of this delegate changes.
		Epub2Reader.onStop();
	}

	/**
	 * Must be kept in step with the shown page for "#" links to resolve.
	 */
	public void setCurrentPageNumber(int pageNumber) {
		currentPageNumber = pageNumber;
	}
}
