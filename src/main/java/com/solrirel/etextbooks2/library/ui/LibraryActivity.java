/*
 * Shows the user's books as a grid or a list backed by a LibraryItemsCursorAdapter, with search,
 * opening a book, deleting books that are no longer available, and fetching a bundle of books.
 * onCreate either restores view type, sorting, query, edit mode and the bundle processor from the
 * object handed over by the previous instance across a configuration change, or builds defaults,
 * and then sets the layout through changeViewType. onResume runs onStartCustom to bind the
 * download service listener, rebuild the adapter and start the dialog and content-update managers,
 * and onPause undoes this through onStopCustom. Download progress updates the matching visible
 * rows, and a finished download, a new bundle or changed content rebuilds the adapter. Worker
 * threads check for new books and for a device id or sample chapters, and they come back to the
 * main thread through runOnUiThread.
 */
package com.solrirel.etextbooks2.library.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.OrientationLockerActivity;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.BundleDownloadProcessor;
import com.solrirel.etextbooks2.downloadCenter.ContentCleaner;
import com.solrirel.etextbooks2.downloadCenter.ContentUpdateManager;
import com.solrirel.etextbooks2.downloadCenter.DownloadService;
import com.solrirel.etextbooks2.downloadCenter.SampleChaptersHelper;
import com.solrirel.etextbooks2.downloadCenter.UnitDownloadDialogManager;
import com.solrirel.etextbooks2.downloadCenter.UnitDownloadServiceServiceManager;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkReachability;
import com.solrirel.etextbooks2.library.storage.LibraryItemsCursorAdapter;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.settings.SettingsActivity;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.Extensions;

public class LibraryActivity extends OrientationLockerActivity {

    private static final String TAG = "LibraryAcivity";

    /**
     * Key under which doBookClick puts the clicked book's id into a Bundle.
     */
    private static final String BOOK_ID_KEY = "BOOK_ID";

    /**
     * Static, so it is shared by every instance in the process; it is cleared only after the
     * reachability check succeeds, so until then each onCreate starts another device-id check.
     */
    private static boolean sCheckDeviceID = true;
    /**
     * Passed through the retain object so it survives configuration changes.
     */
    private boolean isEditMode;

    private CustomTypeFace customTypeFace;

    /**
     * Last submitted search text, set in onQueryTextSubmit; it is retained across recreation and
     * submitted again in onCreate unless sorting is User.
     */
    private String lastQuery;
    private SearchView searchView;
    private UnitDownloadDialogManager dialogManager;
    private UnitDownloadServiceServiceManager serviceManager;

    private AbsListView booksView;
    /**
     * Created in onCreate, added to the service once it connects in onStartCustom, and removed in
     * onStopCustom.
     */
    private DownloadService.UnitDownloadListener mUnitDownloadListener;

    /**
     * Starts as null, so the first changeViewType call always differs and always sets a layout.
     */
    private LibraryViewType currentViewType;
    private LibraryManager.SortingType currentSortingType;

    private ContentUpdateManager contentUpdateManager;
    private BundleDownloadProcessor bundleDownloadProcessor;
    /**
     * Worker thread started by requestkDeviceId.
     */
    private Thread mSampleThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogManager = new UnitDownloadDialogManager(this);
        serviceManager = new UnitDownloadServiceServiceManager(this);
        contentUpdateManager = new ContentUpdateManager(this);
        customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();

        final LibraryViewType viewType;
        // Returns what onRetainNonConfigurationInstance built in the previous instance, or null on
        // a fresh start, which picks the branch below.
        final CustomRetainObject retainObj = (CustomRetainObject) getLastNonConfigurationInstance();

        if (retainObj != null) {
            viewType = retainObj.getViewType();
            currentSortingType = retainObj.getSortType();
            isEditMode = retainObj.isEditMode();
            lastQuery = retainObj.getQuery();
            bundleDownloadProcessor = retainObj.getBundleDownloadProcessor();
            // The processor survives the configuration change, so it is pointed at the new
            // activity before its state is read. An InProgress download gets the listener back,
            // and a finished one replays the completion once the layout is set, because its
            // callback may have fired with no activity attached.
            bundleDownloadProcessor.setActivity(this);
            bundleDownloadProcessor.onRetainNonConfigurationInstance();
            final BundleDownloadProcessor.ProcessState state = bundleDownloadProcessor.getState();
            if (state == BundleDownloadProcessor.ProcessState.InProgress) {
                bundleDownloadProcessor.setOnBundleDownloadListener(onBundleDownloadListener);
            }
        } else {
            // A fresh start uses the grid layout, title sorting and a new processor.
            viewType = LibraryViewType.Grid;
            currentSortingType = LibraryManager.SortingType.Title;
            bundleDownloadProcessor = new BundleDownloadProcessor(this);
        }
        // changeViewType calls setContentView, so every findViewById below depends on it running
        // first; the replayed bundle completion also needs the list view this creates.
        changeViewType(viewType);
        if (retainObj != null
                && bundleDownloadProcessor.getState() == BundleDownloadProcessor.ProcessState.Success) {
            onBundleDownloaded(bundleDownloadProcessor.getDownloadedBundle());
        }

        final SearchViewListener listener = new SearchViewListener();

        searchView = (SearchView) findViewById(R.id.search_library_view);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(listener);
        searchView.setOnCloseListener(listener);
        // Submitting with true triggers onQueryTextSubmit, which filters the adapter just built;
        // with User sorting the saved query is not applied.
        if (currentSortingType != LibraryManager.SortingType.User
                && Extensions.isNotEmpty(lastQuery)) {
            searchView.setQuery(lastQuery, true);
        }

        // addRule with 0 as the subject removes the CENTER_HORIZONTAL rule, so the title is no
        // longer centred; the changed params are set back on the label below.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.label_library_title)
                .getLayoutParams();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);

        TextView myLibrary = (TextView) findViewById(R.id.label_library_title);
        myLibrary.setText(getResources().getString(R.string.library));
        myLibrary.setLayoutParams(params);
        myLibrary.setTypeface(customTypeFace.MARIAD_PRO_LIGHT);

        // Each click attaches the listener again before starting, so a finished download reaches
        // onBundleDownloaded.
        final Button getBooks = (Button) findViewById(R.id.btn_library_access_bundle);
        getBooks.setTypeface(customTypeFace.MARIAD_PRO_BOLD);
        getBooks.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                bundleDownloadProcessor.setOnBundleDownloadListener(onBundleDownloadListener);
                bundleDownloadProcessor.startDownloadBundle();
            }
        });

        mUnitDownloadListener = new LibraryDownloadListener();

        // Any content change rebuilds the adapter so the list matches storage.
        contentUpdateManager.setContentChangesListener(new ContentUpdateManager.ContentChangesListener() {
            @Override
            public void onChangesInContent() {
                configureListView();
            }
        });

        if (sCheckDeviceID) {
            requestkDeviceId();
        }
    }

    /**
     * Only runs while the application reports foreground; hasNewBooks is called on a worker
     * thread, and the dialog is shown through runOnUiThread because fragments must be shown on the
     * main thread.
     */
    private void alertAboutUpdates() {
        if(ETextBooksApplication.getInstance().isForeground()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean hasNewBooks = LibraryManager.get().hasNewBooks();
                    // The if has no braces; its body is the single runOnUiThread call that
                    // follows.
                    if(hasNewBooks)

                        LibraryActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final AlertDialogFragment alertDialog = AlertDialogFragment.create(getString(R.string.dc_books_has_been_updated));
                                alertDialog.show(LibraryActivity.this.getFragmentManager(), "contentUpdated2");
                            }
                        });
                }
            }).start();

        }
    }

    /**
     * On a worker thread, and only if the service is reachable: it clears the static flag, then
     * either requests a device id when none is stored or downloads the sample chapters when they
     * are not yet imported, rebuilding the list on the main thread after a successful download.
     */
    private void requestkDeviceId() {

        mSampleThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean isPdcReachable = NetworkReachability.isPdcReachable(getApplicationContext());
                if (isPdcReachable) {
                    sCheckDeviceID = false;
                    final SampleChaptersHelper sampleChaptersHelper = new SampleChaptersHelper(LibraryActivity.this.getApplicationContext()) {

                        @Override
                        public void onSuccessDownload() {
                            LibraryActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    configureListView();
                                }
                            });
                        }

                        // Progress, error and cancel callbacks are left empty, so only success
                        // changes the screen.
                        @Override
                        public void onProgress(String message) {
                        }


                        @Override
                        public void onError(String error) {
                        }

                        @Override
                        public void onCancel() {
                        }
                    };

                    if (!sampleChaptersHelper.hasDeviceId()) {
                        sampleChaptersHelper.requestDeviceId(LibraryActivity.this);
                    } else if (!sampleChaptersHelper.isSampleChaptersImported()) {
                        sampleChaptersHelper.downloadSampleChapters();
                    }
                }
            }
        });
        mSampleThread.start();
    }

    /**
     * Created as a field initializer, so it exists before onCreate hands it to the processor; it
     * forwards completion to onBundleDownloaded.
     */
    final BundleDownloadProcessor.OnBundleDownloadListener onBundleDownloadListener = new BundleDownloadProcessor.OnBundleDownloadListener.Default() {

        @Override
        public void onBandleDownloaded(BundleData bundle) {
            LibraryActivity.this.onBundleDownloaded(bundle);
        }
    };

    /**
     * The processor object itself is handed to the next instance, so a download in progress
     * carries on across rotation instead of being restarted.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        final CustomRetainObject retainObj = new CustomRetainObject();
        retainObj.setQuery(lastQuery);
        retainObj.setEditMode(isEditMode);
        retainObj.setViewType(currentViewType);
        retainObj.setSortType(currentSortingType);
        retainObj.setBundleDownloadProcessor(bundleDownloadProcessor);
        return retainObj;
    }

    /**
     * Order matters: onStartCustom builds a fresh adapter, notifyLibraryChanged refreshes it, and
     * only then is the visible query submitted again to filter it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        onStartCustom();
        notifyLibraryChanged();
        // onStartCustom built a fresh adapter, so the shown query is submitted again to filter it.
        if (currentSortingType != LibraryManager.SortingType.User
                && Extensions.isNotEmpty(searchView.getQuery().toString())) {
            searchView.setQuery(searchView.getQuery(), true);
        }
        bundleDownloadProcessor.onResume();
        alertAboutUpdates();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void onStartCustom() {
        // Cleared here and set again by onProgress while a download is running.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Binding is asynchronous, so the unit listener is added only in the connection callback.
        serviceManager.onStartActivity(new UnitDownloadServiceServiceManager.OnServiceConnectionListener() {
            @Override
            public void onServiceConnected(DownloadService service) {
                service.addDownloadListener(mUnitDownloadListener);
            }
        });

        configureListView();

        dialogManager.onStartActivity();
        contentUpdateManager.onStartActivity();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases an SDK held by the application object on every destroy, including destroys caused
     * by configuration changes.
     */
    @Override
    protected void onDestroy() {
        ((ETextBooksApplication) getApplication()).closeZalteroPdfSdk();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        ETextBooksApplication.getInstance().markForeground(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        ETextBooksApplication.getInstance().markForeground(true);

        onStopCustom();
    }

    /**
     * Mirrors onStartCustom; the service is null when it never connected or is already unbound,
     * and the listener is removed only when the service exists.
     */
    private void onStopCustom() {
        bundleDownloadProcessor.onStop();

        DownloadService downloadService = serviceManager.getDownloadService();
        Log.d("check", "downloadService.." + downloadService);
        if (downloadService != null) {
            downloadService.removeDownloadListner(mUnitDownloadListener);
        }

        serviceManager.onStopActivity();

        dialogManager.onStopActivity();

        contentUpdateManager.onStopActivity();

    }

    /**
     * Keeps the screen on while progress arrives and updates only the rows currently attached to
     * the list, because getChildCount counts visible children.
     */
    private class LibraryDownloadListener extends DownloadService.UnitDownloadListener.Default {
        @Override
        public void onProgress(Book book, PackageType unit, int progress, int total) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            for (int i = 0; i < booksView.getChildCount(); i++) {
                View view = booksView.getChildAt(i);
                // Rows are recycled, so the book is matched by the holder's bookId, not by
                // position.
                LibraryItemsCursorAdapter.LibraryItemHolder viewHolder = (LibraryItemsCursorAdapter.LibraryItemHolder) view.getTag();
                if (viewHolder.bookId == book.getId()) {
                    if (viewHolder.progressBar.getVisibility() == View.INVISIBLE) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.downloadingLabel_layout.setVisibility(View.VISIBLE);

                    }
                    // The bar uses the raw counts, so progress 30 of total 120 fills a quarter of
                    // it.
                    viewHolder.progressBar.setMax(total);
                    viewHolder.progressBar.setProgress(progress);
                }
            }
        }

        /**
         * Lets the screen sleep again, rebuilds the list so the new unit state shows, and passes
         * the outcome to the dialog manager.
         */
        @Override
        public void onFinish(PackageType unit, boolean result, String message) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            configureListView();

            dialogManager.processResult(result, message);
        }
    }

    /**
     * Does nothing when the type is unchanged; otherwise setContentView replaces every view, so
     * the list and the settings click listener are set up again on the new views.
     */
    private void changeViewType(LibraryViewType newType) {
        if (currentViewType != newType) {
            currentViewType = newType;
            setContentView(currentViewType.getLayoutId());

            configureListView();
            registerListeners();
        }

    }

    /**
     * Relies on booksView already holding a LibraryItemsCursorAdapter, which configureListView
     * always installs.
     */
    private void notifyLibraryChanged() {
        ((LibraryItemsCursorAdapter) booksView.getAdapter()).refreshDataSet();
    }

    /**
     * Finds the list again on each call because setContentView may have replaced it, and builds a
     * new adapter, so any filter on the old adapter is lost.
     */
    private void configureListView() {

        booksView = (AbsListView) findViewById(R.id.booksViewId);
        createAndSetBookListAdapter(currentSortingType);
    }

    /**
     * Grid and list get the same click handling; views without a holder tag are ignored.
     */
    private void createAndSetBookListAdapter(LibraryManager.SortingType sortingType) {

        if (currentViewType == LibraryViewType.Grid) {
            booksView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View bookView, int pos, long id) {
                    LibraryItemsCursorAdapter.LibraryItemHolder holder = (LibraryItemsCursorAdapter.LibraryItemHolder) bookView.getTag();
                    if (holder != null) {
                        doBookClick(holder);
                    }
                }
            });
        } else {
            booksView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View bookView, int pos, long id) {
                    LibraryItemsCursorAdapter.LibraryItemHolder holder = (LibraryItemsCursorAdapter.LibraryItemHolder) bookView.getTag();
                    if (holder != null) {
                        doBookClick(holder);
                    }
                }
            });
        }

        booksView.setAdapter(new LibraryItemsCursorAdapter(this, sortingType, currentViewType));
    }

    /**
     * A book that is not in an unavailable state becomes the current book and opens
     * BookManagementActivity; otherwise a delete dialog is shown with a message chosen from the
     * book's state.
     */
    private void doBookClick(LibraryItemsCursorAdapter.LibraryItemHolder holder) {
        final Book book = LibraryManager.createBookById(holder.bookId);

        if (!Book.BookState.isUnavailable(book.getState())) {
            ETextBooksApplication.getInstance().setCurrentBook(book);

            // The list is rebuilt before leaving, so the library reflects any state change when it
            // is shown again.
            configureListView();

            Intent intent = new Intent(this, BookManagementActivity.class);
            startActivity(intent);

        } else {
            String message = getUnavailableMessage(book.getState());

            AlertDialogFragment deleteDialogFragment = AlertDialogFragment.create(message, getString(R.string.delete),
                    getString(R.string.cancel));
            Bundle args = new Bundle();
            args.putInt(BOOK_ID_KEY, holder.bookId);

            deleteDialogFragment.setOnOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the book's content, then rebuilds the list so its row disappears.
                    new ContentCleaner().removeBook(book);
                    configureListView();
                }
            });

            deleteDialogFragment.show(getFragmentManager(), "deleteDialog");
        }
    }

    /**
     * Depleted, expired and recalled states each get their own text; any other state falls to the
     * generic message.
     */
    private String getUnavailableMessage(Book.BookState unavailablestate) {
        String message;
        switch (unavailablestate) {
            case UnavailableDepleted:
                message = getString(R.string.dc_remove_unavailable_book_depleted);
                break;
            case UnavailableExpired:
                message = getString(R.string.dc_remove_unavailable_book_expired);
                break;
            case UnavailableRecalled:
                message = getString(R.string.dc_remove_unavailable_book_recalled);
                break;
            default:
                message = getString(R.string.dc_remove_unavailable_book);
                break;
        }
        return message;
    }

    /**
     * Called after each layout change because the settings button is a new view each time.
     */
    private void registerListeners() {

        registerOnClickListener(R.id.btn_settings, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LibraryActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Ids missing from the current layout are skipped rather than causing a null dereference.
     */
    private void registerOnClickListener(int viewId, View.OnClickListener onClick) {
        View view = findViewById(viewId);
        if (view != null) {
            view.setOnClickListener(onClick);
        }
    }

    /**
     * The bundle data is not read; the list is rebuilt from storage, which picks up the new books.
     */
    private void onBundleDownloaded(BundleData bundleData) {
    	configureListView();
    }

    /*
     * This class is used to preserve instance state of LibraryActivity.
     * Be careful when changing it or its variables.
     */
    private final static class CustomRetainObject {
        /**
         * Plain holder filled in onRetainNonConfigurationInstance and read back in onCreate; any
         * field added here must be set and restored in both places.
         */
        private LibraryViewType viewType;
        private LibraryManager.SortingType sortType;
        private String query;
        private boolean isEditMode;
        private BundleDownloadProcessor bundleDownloadProcessor;

        public LibraryManager.SortingType getSortType() {
            return sortType;
        }

        public void setSortType(LibraryManager.SortingType sortType) {
            this.sortType = sortType;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public boolean isEditMode() {
            return isEditMode;
        }

        public void setEditMode(boolean isEditMode) {
            this.isEditMode = isEditMode;
        }

        public LibraryViewType getViewType() {
            return viewType;
        }

        public void setViewType(LibraryViewType viewType) {
            this.viewType = viewType;
        }

        public void setBundleDownloadProcessor(BundleDownloadProcessor bundleDownloadProcessor) {
            this.bundleDownloadProcessor = bundleDownloadProcessor;
        }

        public BundleDownloadProcessor getBundleDownloadProcessor() {
            return bundleDownloadProcessor;
        }
    }

    /**
     * Submitting stores the query and filters the current adapter; change and close return false,
     * so SearchView keeps its default handling for them.
     */
    private final class SearchViewListener implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

        public SearchViewListener() {
        }

        public boolean onQueryTextSubmit(String query) {
            // Stored before filtering so the query survives recreation and is applied again to the
            // next adapter.
            lastQuery = query;
            ((LibraryItemsCursorAdapter) booksView.getAdapter()).filter(query, new Filter.FilterListener() {

                @Override
                public void onFilterComplete(int count) {
                }

            });
            return true;
        }

        public boolean onQueryTextChange(String newText) {
            return false;
        }

        public boolean onClose() {
            return false;
        }
    }

    /**
     * Holds one sorting type; a click makes it current and builds a new adapter with it, which
     * drops any filter, and with User sorting the saved query is no longer applied when the
     * activity is created again.
     */
    private final class SortingTypeButtonListener implements View.OnClickListener {

        private final LibraryManager.SortingType sortingType;

        private SortingTypeButtonListener(LibraryManager.SortingType sortingType) {
            this.sortingType = sortingType;
        }

        @Override
        public void onClick(View v) {

            currentSortingType = sortingType;
            createAndSetBookListAdapter(sortingType);

        }
    }
}
