/*
 * Shows the current book's details, its cover and its list of package units, and lets the user
 * read the book or manage its units through a download service. The book is read from the
 * application-wide current book on each access. After a download finishes, the activity reloads
 * the book by id and rebuilds the whole screen. Content and the unit adapter are built only once
 * the service connects in onStart, and onStop detaches both download listeners before releasing
 * the service. A bundle download processor is carried across configuration changes in the retained
 * non-configuration object.
 */
package com.solrirel.etextbooks2.library.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.OrientationLockerActivity;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.cache.ImageCache;
import com.solrirel.etextbooks2.downloadCenter.BundleDownloadProcessor;
import com.solrirel.etextbooks2.downloadCenter.ContentUpdateManager;
import com.solrirel.etextbooks2.downloadCenter.DownloadService;
import com.solrirel.etextbooks2.downloadCenter.UnitDownloadDialogManager;
import com.solrirel.etextbooks2.downloadCenter.UnitDownloadServiceServiceManager;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.util.CustomTypeFace;

public class BookManagementActivity extends OrientationLockerActivity {
    
    private UnitDownloadDialogManager dialogManager;
    private UnitDownloadServiceServiceManager serviceManager;
    /**
     * Rebuilt on every updateContent call. Each new adapter registers its own listener with the
     * download service, which onStop and onFinish remove through onUnbind.
     */
    private BookProductAdapter adapter;
    
    private ListView listView;
    private CustomTypeFace customTypeFace;
    
    private ContentUpdateManager contentUpdateManager;
    
    private final BundleDownloadProcessor.OnBundleDownloadListener onBundleDownloadListener = new BundleDownloadProcessor.OnBundleDownloadListener.Default();
    private BundleDownloadProcessor bundleDownloadProcessor;
    
    /**
     * Cover size in pixels, computed once in onCreate by countCorrectedCoverSize and applied to
     * the cover view only when a cached image is shown.
     */
    private int bookCoverWidth;
    private int bookCoverHeight;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final Book book = getCurrentBook();
        // Any state other than Updated is reset to Common and saved when the screen opens. An
        // Updated book keeps its state until the adapter finds no unit left in Updated.
        if (!Book.BookState.Updated.equals(book.getState())) {
            book.setState(Book.BookState.Common);
            LibraryManager.get().updateBookState(book);
        }
        
        contentUpdateManager = new ContentUpdateManager(BookManagementActivity.this);
        
        setContentView(R.layout.book_managament);
        
        dialogManager = new UnitDownloadDialogManager(this);
        serviceManager = new UnitDownloadServiceServiceManager(this);
        customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();
        
        initListeners();
       
        // After a configuration change, the previous instance's processor is reused and pointed at
        // this activity instead of a new one being created.
        final CustomRetainObject custom_instance = (CustomRetainObject) getLastNonConfigurationInstance();

        if(custom_instance != null){
            
            bundleDownloadProcessor = custom_instance.getBundleDownloadProcessor();
            bundleDownloadProcessor.setActivity(this);
            bundleDownloadProcessor.onRetainNonConfigurationInstance();

        } else {
            bundleDownloadProcessor = new BundleDownloadProcessor(this);
        }
        
        
        // A book with children hides the top-level read button; the click handler set in
        // updateContent checks the same condition again.
        findViewById(R.id.read_button).setVisibility(book.hasChild() ? View.GONE : View.VISIBLE);
        
        countCorrectedCoverSize();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on start. onProgress sets it again while a download reports progress, and
        // onFinish clears it.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The screen content needs the connected service, so updateContent runs only in this
        // callback, before the activity's progress listener is added.
        serviceManager.onStartActivity(new UnitDownloadServiceServiceManager.OnServiceConnectionListener() {
            
            @Override
            public void onServiceConnected(DownloadService service) {
                updateContent(getCurrentBook());
                service.addDownloadListener(downloadListener);
            }
        });
        dialogManager.onStartActivity();
        contentUpdateManager.onStartActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        // The service is null if it never connected; in that case updateContent never ran, so no
        // adapter exists and no listener was added.
        DownloadService downloadService = serviceManager.getDownloadService();
        if (downloadService != null) {
            downloadService.removeDownloadListner(downloadListener);
            adapter.onUnbind();
        }
        serviceManager.onStopActivity();
        dialogManager.onStopActivity();
        contentUpdateManager.onStopActivity();
    }
    
    private void initListeners(){
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    /**
     * Fits the configured number of columns across the screen width and keeps the original cover's
     * aspect ratio. For example, 1080 px width, 3 columns, 21 px gaps and 52 + 53 px margins give
     * (1080 - 42 - 105) / 3 = 311 px wide and 311 * 143 / 108 = 411 px high after truncation.
     */
    private void countCorrectedCoverSize(){
        final int screenWidth = getResources().getDisplayMetrics().widthPixels;
        final int colsNumber = getResources().getInteger(R.integer.library_grid_view_columns_number);

        final float spaceBetweenCols = getResources().getDimension(R.dimen.dp_21_large_28_xlarge);

        final float marginLeft = getResources().getDimension(R.dimen.dp_52_large_69_xlarge);
        final float marginRight = getResources().getDimension(R.dimen.dp_53_large_70_xlarge);
        
        final float origBookCoverWidth = getResources().getDimension(R.dimen.dp_108_large_144_xlarge);
        final float origBookCoverHeight = getResources().getDimension(R.dimen.dp_143_large_181_xlarge);
        
        final float coverViewWidth = (screenWidth - ((colsNumber - 1) * spaceBetweenCols) - marginLeft - marginRight) / colsNumber;
        
        bookCoverWidth = (int) (coverViewWidth);
        bookCoverHeight = (int) (bookCoverWidth * origBookCoverHeight / origBookCoverWidth);
    }
    
    /**
     * Sets both the layout size and the max size so the image view stays within the computed box.
     */
    private void applyCoverSize(ImageView coverView){

        coverView.getLayoutParams().width = bookCoverWidth;
        coverView.getLayoutParams().height = bookCoverHeight;
        coverView.setMaxWidth(bookCoverWidth);
        coverView.setMaxHeight(bookCoverHeight);

    }
    
    /**
     * Fills the text views and shows the cover only if its bitmap is already in the image cache.
     * It then creates a new unit adapter bound to the connected service, which must be non-null
     * here.
     */
    private void updateContent(final Book book) {
        TextView book_info_view, book_desc_view, book_author, book_format;
        
        book_info_view = (TextView)findViewById(R.id.book_info_view);
        book_desc_view = (TextView)findViewById(R.id.book_desc_view);
        book_author = (TextView)findViewById(R.id.book_author);
        book_format = (TextView)findViewById(R.id.book_format);

        book_info_view.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        book_desc_view.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        book_author.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        book_format.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        book_info_view.setText(book.getTitle());
        book_desc_view.setText(book.getDescription());
        book_author.setText(String.format(getString(R.string.book_author_pattern), book.getPublisherAndAuthor()));
        book_format.setText(String.format(getString(R.string.book_format_pattern), book.getFormat().getStringRepresentation()));
        
        final String imageUrl = book.getImageUrl();
        
        // For this literal placeholder value no cache lookup is made. A cache miss likewise leaves
        // the cover view unchanged.
        if (!"NON_DOWNLOADED_BOOK_THUMBNAIL".equalsIgnoreCase(imageUrl)){
            final Bitmap cover = ImageCache.get().get(imageUrl);
            if (cover != null){
                
                applyCoverSize( (ImageView) findViewById(R.id.cover));
                ((ImageView)findViewById(R.id.cover)).setImageBitmap(cover);
            }
        }
        
        listView = (ListView) findViewById(R.id.units_list);
        // Units of a book found in an available enterprise bundle are listed without a delete
        // button.
        boolean removable = (LibraryManager.get().containsInAvailableEnterpriseBundle(book)) ? false : true;
        adapter = new BookProductAdapter(this, removable, book.getPackages(), serviceManager.getDownloadService());
        listView.setAdapter(adapter);
        
        findViewById(R.id.read_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // The handler re-reads the current book for the child check, but stores the book
                // passed to updateContent as the readable unit.
                final Book currBook = getCurrentBook();
                if (!currBook.hasChild()){

                    ETextBooksApplication app = ETextBooksApplication.getInstance();
                    app.setCurrentReadableUnit(book);
                    app.sotreCurrentBookId(book.getId());
                    startBookActivity();
                }
            }
        });
    }
    
    /**
     * Finishing here removes this screen from the back stack, so leaving the reader does not
     * return to it.
     */
    private void startBookActivity() {
        Intent i = new Intent(BookManagementActivity.this, ReadingActivity.class);
        startActivity(i);
        finish();
    }
    
    /**
     * Activity-level listener, added when the service connects. It updates progress bars in
     * visible rows and reloads the screen when a unit finishes.
     */
    private final DownloadService.UnitDownloadListener downloadListener = new DownloadService.UnitDownloadListener.Default() {
        @Override public void onProgress(Book book, PackageType unit, int progress, int total) {
         
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
           
            // Only rows currently attached to the list are scanned. Each row's tag is the
            // adapter's ViewHolder, matched by unit id, so an off-screen unit gets no update here.
            for (int i = 0; i < listView.getChildCount(); i++) {
                final View view = listView.getChildAt(i);
                final BookProductAdapter.ViewHolder viewHolder = (BookProductAdapter.ViewHolder) view.getTag();
                
                if (viewHolder.unit.getId() == unit.getId()){
                    viewHolder.progressBar.setMax(total);
                    viewHolder.progressBar.setProgress(progress); 
                } 
            }
 
        }

        @Override public void onFinish(PackageType unit, boolean result, String error) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The old adapter's listener is removed before updateContent builds a replacement, so
            // listeners do not pile up across downloads.
            adapter.onUnbind();
            
            // The book is reloaded from storage by id so that unit states written during the
            // download are shown.
            ETextBooksApplication.getInstance().setCurrentBook(LibraryManager.createBookById(getCurrentBook().getId()));
            
            updateContent(getCurrentBook());

            dialogManager.processResult(result, error);
        }
    };

    private Book getCurrentBook() {
        return ETextBooksApplication.getInstance().getCurrentBook();
    }
    
    /**
     * Only the bundle download processor is handed to the next instance; onCreate retrieves it
     * with getLastNonConfigurationInstance.
     */
    @Override
    public Object onRetainNonConfigurationInstance(){

        final CustomRetainObject customObject  = new CustomRetainObject();
        customObject.setBundleDownloadProcessor(bundleDownloadProcessor);

        return customObject;
    }
    
    private static class CustomRetainObject{
        private BundleDownloadProcessor bundleDownloadProcessor;
        
        public void setBundleDownloadProcessor(final BundleDownloadProcessor bundleDownloadProcessor){
            this.bundleDownloadProcessor = bundleDownloadProcessor;
        }
        
        public BundleDownloadProcessor getBundleDownloadProcessor(){
            return bundleDownloadProcessor;
        }
        

    }
}
