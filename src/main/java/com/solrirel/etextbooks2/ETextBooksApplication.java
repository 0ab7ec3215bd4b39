/*
 * Application subclass that starts the app's shared services and holds reading state for the whole
 * process. onCreate wraps the System properties in a PropertiesProxy, registers a connectivity and
 * Wi-Fi receiver, initializes reachability and build settings, starts the download and
 * content-update services, creates the external and internal app folders, and initializes the
 * library and download-center managers. It then checks the proxy settings and unlocks the PDF
 * library. The property listener and the receiver both lead to checkProxySettings with a 50 ms
 * delay, while startup uses 1000 ms. Other classes reach this object through the static
 * getInstance and use it to share the current book, readable unit, controllers and views, plus a
 * current book id kept in SharedPreferences.
 */
package com.solrirel.etextbooks2;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.PDFLibrary;
import com.solrirel.etextbooks2.downloadCenter.ContentUpdateService;
import com.solrirel.etextbooks2.downloadCenter.DownloadCenterManager;
import com.solrirel.etextbooks2.downloadCenter.DownloadService;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkManager;
import com.solrirel.etextbooks2.downloadCenter.network.NetworkReachability;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.epub3.readers.GlossaryFormat;
import com.solrirel.etextbooks2.proxy.settings.PropertiesProxy;
import com.solrirel.etextbooks2.proxy.settings.ProxySettings;
import com.solrirel.etextbooks2.reading.bars.ActionBarController;
import com.solrirel.etextbooks2.reading.bars.ControlsController;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.rendering.audiohighlight.HighlightController;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionView;
import com.solrirel.etextbooks2.reading.toc.TOCList;
import com.solrirel.etextbooks2.settings.BuildSettings;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.Extensions;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ETextBooksApplication extends Application {

    private final String LOG_TAG = ETextBooksApplication.class.getSimpleName();
    /**
     * The proxy keys that are watched for changes. Index 0, http.proxyHost, is the only one
     * checkProxySettings reads to decide whether a proxy is configured.
     */
    private static final List<String> HTTP_PROPERTIES = Arrays.asList("http.proxyHost",
            "https.proxyHost", "http.proxyPort", "https.proxyPort", "http.nonProxyHosts",
            "https.nonProxyHosts");

    static {
        // Runs once when the class is first initialized, so the native library is loaded before
        // onCreate.
        System.loadLibrary("fsdk_android");
    }
    
    private static final String CURRENT_BOOK_ID = "currentBookId" ;
    /**
     * Assigned in onCreate, so getInstance returns null to any caller that runs before then.
     */
    private static ETextBooksApplication instance;
    
    private Book currentBook;

    private static final String APP_FOLDER = "hmhreader";
    private File externalAppFolder, internalAppFolder;

    /**
     * -1 is the not-set marker tested by wasHighlightColorInited, so a stored value of -1 cannot
     * be told apart from not set.
     */
    private int defaultHighlightColor = -1;
    private ReadableUnit currentReadableUnit;
    private SelectionView currentSelectionWebView = null;
    private GlossaryFormat currentGlossaryType = null;
    
    private CustomTypeFace customTypeFace;
    private PDFLibrary pdfLib;
    /**
     * Receives the connectivity and Wi-Fi state broadcasts registered in onCreate and reruns the
     * proxy check with a 50 ms delay.
     */
    private BroadcastReceiver wifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkProxySettings(50);
        }
    };
    private PropertiesProxy customProperties;
    private Handler handler;
    private HighlightController highlightController ;
    private DialogFragmentsController dialogFragmentsController;
    /**
     * volatile so that a write from an activity callback is visible to reads on other threads. It
     * starts as true.
     */
    private volatile boolean mIsForeground = true;
    private ControlsController controlsController;
    private TOCList tocList;

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        customTypeFace = new CustomTypeFace(this);
        // The current System properties are wrapped and the listener is attached before the
        // wrapper is installed as the process properties, so the listener is in place from the
        // first change.
        customProperties = new PropertiesProxy(System.getProperties());
        customProperties.addPropertyChangeListener(propertyChangeListener);
        System.setProperties(customProperties);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiBroadcastReceiver, filter);
        Log.d(LOG_TAG, "onCreate");
        NetworkReachability.init(getApplicationContext());
        BuildSettings.initialize(getApplicationContext());
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        Intent content_update_service = new Intent(this, ContentUpdateService.class);
        startService(content_update_service);
        instance = this;
        // The result of mkdirs is not checked, so if creation fails the field still points at a
        // folder that does not exist.
        externalAppFolder = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
        if (!externalAppFolder.exists()){
        	externalAppFolder.mkdirs();
        }

        internalAppFolder = new File(getFilesDir(), APP_FOLDER);
        if (!internalAppFolder.exists()){
        	internalAppFolder.mkdirs();
        }
        LibraryManager.init(this);
        DownloadCenterManager.init(this, NetworkManager.get());
        // Startup check, using the 1000 ms delay and run after the managers are initialized.
        checkProxySettings();
        unlockZalteroPDFSdk();
    }

    /**
     * Initializes and unlocks the PDF library once, and does nothing while pdfLib is set. If it
     * fails, the toast is shown but pdfLib stays non-null. A later call therefore does not retry
     * until closeZalteroPdfSdk clears it.
     */
    public void unlockZalteroPDFSdk() {
        if (pdfLib == null) {
            pdfLib = PDFLibrary.getInstance();
            // 1024 * 1024 * 12 = 12,582,912 bytes, passed to initialize as the cache size.
            final int nDefaultExCacheSize = 1024 * 1024 * 12; // 12M
            try {
                pdfLib.initialize(nDefaultExCacheSize, true);
                // The license id and unlock code come from string resources. If initialize throws,
                // unlock is skipped.
                pdfLib.unlock(getString(R.string.license_id),getString(R.string.unlockCode));
            } catch (PDFException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(),"Fail to unlock PDF library", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Clearing pdfLib lets the next unlockZalteroPDFSdk call initialize the library again.
     */
    public void closeZalteroPdfSdk(){
        System.out.println("<<<--->>> closeZalteroPdfSdk");
        if(pdfLib!=null){
            pdfLib.destroy();
            pdfLib = null;
        }
    }

    public File getExternalAppFolder() {
        return externalAppFolder;
    }

    public File getInternalAppFolder() {
        return internalAppFolder;
    }

    /**
     * Startup variant: the pre-KitKat proxy reset waits 1000 ms.
     */
    private void checkProxySettings() {
        checkProxySettings(1000);
    }

    /**
     * Does nothing unless http.proxyHost is non-empty. Otherwise it posts to the handler created
     * in onCreate and builds a WebView there. On KitKat and later it only enables WebView
     * debugging for debuggable builds. On older versions it calls ProxySettings.resetProxyICS
     * after delay ms. Example: a Wi-Fi broadcast on an older device with a proxy host set resets
     * the proxy about 50 ms after the WebView is created.
     */
    private void checkProxySettings(final int delay) {
        String host = System.getProperty(HTTP_PROPERTIES.get(0));
        if(Extensions.isNotEmpty(host)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Instantiated only for its side effects
                    new WebView(ETextBooksApplication.this);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                            WebView.setWebContentsDebuggingEnabled(true);
                        }
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ProxySettings.resetProxyICS();
                            }
                        }, delay);
                    }
                }
            });
        }
    }
    public String getInternalPath() {
        // The trailing separator lets callers append a file name directly.
        return this.getFilesDir() + File.separator;
    }

    public static ETextBooksApplication getInstance() {
    	return instance;
    }

	public Book getCurrentBook() {
		return currentBook;
	}

	public void setCurrentBook(Book currentBook) {
		this.currentBook = currentBook;
	}

    public void setCurrentGlossaryType(GlossaryFormat type) {
        currentGlossaryType = type;
    }

    public GlossaryFormat getCurrentGlossaryType() {
        return currentGlossaryType;
    }

    public void setSelectionView(SelectionView view) {
        currentSelectionWebView = view;
    }

    public SelectionView getSelectionView() {
        return currentSelectionWebView;
    }

    /**
     * Stores the id as a string under currentBookId in prefs_common, and getStoredCurrentBookId
     * parses it back.
     */
    public void sotreCurrentBookId( int bookId) {
        storeValue(CURRENT_BOOK_ID, String.valueOf(bookId));
    }

    public void setHighlightController(HighlightController highlightController) {
        this.highlightController = highlightController ;
    }

    public HighlightController getHighlightController() {
        return highlightController ;
    }
    public void setControlsController(ControlsController controlsController){
        this.controlsController = controlsController;
    }
    /**
     * Requires setControlsController to have been called. Without a controller this throws
     * NullPointerException, and so does getActionBarController.
     */
    public BookController getBookController() {
        return controlsController.getBookController() ;
    }

    public ActionBarController getActionBarController(){
        return controlsController.getActionBarController();
    }

    public void setCurrentReadableUnit(ReadableUnit unit) {
        this.currentReadableUnit = unit;
    }

    public ReadableUnit getCurrentReadableUnit() {
        return currentReadableUnit;
    }

    public int getCurrentBookId(){
        // Returns -1 when no book is set.
        return currentBook == null ? -1 : currentBook.getId() ;
    }

    public int getCurrentUnitId(){
        // Requires a current book. For a book with children it also requires a current readable
        // unit. A book without children returns -1.
        return currentBook.hasChild() ? currentReadableUnit.getId() : -1 ;
    }

    public int getChapterNumber() {
        // Gives the unit's one-based position in the book's packages: the third package gives 3. A
        // unit that is not found gives -1 + 1 = 0, and a book without children is always chapter
        // 1.
        return currentBook.hasChild() ? currentBook.getPackages().indexOf(getCurrentReadableUnit()) + 1 : 1 ;
    }

    public int getDefaultHighlightColor() {
        return defaultHighlightColor ;
    }

    public void setDefaultHighlightColor(int defaultHighlightColor) {
        this.defaultHighlightColor = defaultHighlightColor;
    }

    public boolean wasHighlightColorInited(){
        return defaultHighlightColor != -1;
    }

    public DialogFragmentsController getDialogFragmentsController() {
        return dialogFragmentsController;
    }

    public void setDialogFragmentsController(DialogFragmentsController dialogFragmentsController) {
        this.dialogFragmentsController = dialogFragmentsController;
    }

    public int getStoredCurrentBookId(){
        	String value = readValue(CURRENT_BOOK_ID);
            // Returns -1 when nothing is stored. A stored value that is not a number makes
            // parseInt throw NumberFormatException.
            return value == null ? -1 : Integer.parseInt(value);
    }

    private String readValue(String key) {
        SharedPreferences prefs = getSharedPreferences("prefs_common", Context.MODE_PRIVATE);
        return prefs.getString(key, null) ;
    }

    private void storeValue(String key, String value)	{
        SharedPreferences prefs = getSharedPreferences("prefs_common", Context.MODE_PRIVATE);
        // commit writes synchronously and returns whether it succeeded. The result is only logged.
        boolean storeValue = prefs.edit().putString(key, value).commit() ;
        Log.d(LOG_TAG, "storeValue result = " + storeValue) ;
    }

    public void markForeground(boolean foreground) {
        mIsForeground = foreground;
    }

    public boolean isForeground() {
        return mIsForeground;
    }

    /**
     * Reacts only to the six keys in HTTP_PROPERTIES and reruns the proxy check with a 50 ms
     * delay.
     */
    private PropertiesProxy.PropertyChangeListener propertyChangeListener = new PropertiesProxy.PropertyChangeListener() {
        @Override
        public void onPropertyChange(String property, String oldValue, String newValue) {
            if (HTTP_PROPERTIES.contains(property)) {
                checkProxySettings(50);
            }
        }
    };

    public void setTocListInstance(TOCList tocList) {
        this.tocList=tocList;
    }
    public TOCList getTocListInstance() {
        return this.tocList;
    }
    public CustomTypeFace getCustomTypeface() {
        return this.customTypeFace;
    }
}
