/*
 * Hosts the reading screen for the application's current readable unit. onCreate builds a
 * BookController and initializes it asynchronously, and onInit then attaches the page control to
 * the layout, wires page, mode, sliding-panel and touch listeners, and creates the controls and
 * highlight controllers. State restores and window-focus changes that arrive before onInit are
 * parked in stateBundle and focusChanged and replayed at its end, while onInited gates saving.
 * Lifecycle callbacks forward to the controllers, and onStart/onStop attach and detach a download
 * listener that keeps the screen on during downloads.
 */
package com.solrirel.etextbooks2.reading;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltero.gsdk.PDFException;
import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.DialogFragmentsController;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.OrientationLock;
import com.solrirel.etextbooks2.OrientationLockerActivity;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.ContentUpdateManager;
import com.solrirel.etextbooks2.downloadCenter.DownloadService;
import com.solrirel.etextbooks2.downloadCenter.UnitDownloadDialogManager;
import com.solrirel.etextbooks2.downloadCenter.UnitDownloadServiceServiceManager;
import com.solrirel.etextbooks2.library.ui.BookManagementActivity;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;
import com.solrirel.etextbooks2.model.pdf.PDFBookControllerDelegate;
import com.solrirel.etextbooks2.reading.bars.ActionBarController;
import com.solrirel.etextbooks2.reading.bars.BottomActionBarController;
import com.solrirel.etextbooks2.reading.bars.ControlsController;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.rendering.BookControllerDelegate;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.rendering.audiohighlight.HighlightController;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.search.view.SearchPanel;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanelController;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.DeviceUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ReadingActivity extends OrientationLockerActivity {
	/**
	 * Saved-state key for whether the control was in double-page mode; read both in onCreate and
	 * in forceToLockedOrientation before any controller exists.
	 */
	private static final String DOUBLE_PAGE_MODE = "doublePageMode";
	/**
	 * Milliseconds the action bar stays visible after the book first opens before
	 * initActionBarState hides it.
	 */
	private static final int FIRST_HIDE_ACTION_BAR_DELAY = 3000;
	
	private final String LOG_TAG = ReadingActivity.class.getSimpleName();
	private static final String CLOSE_BOOK_DIALOG_TAG = "closeBookDialogTag";
	private ReadableUnit book;
	private BookController bookController;
    private HighlightController highlightController;
	private ControlsController controlsController;
	/**
	 * Bundle from onRestoreInstanceState that arrived before onInit; replayed and cleared at the
	 * end of onInit.
	 */
	private Bundle stateBundle;
	private UnitDownloadDialogManager dialogManager;
	private ContentUpdateManager contentUpdateManager;
	private UnitDownloadServiceServiceManager serviceManager;
	private Handler handler;
    /**
     * Boxed so that null means no focus change is pending; holds the latest focus value received
     * before onInit.
     */
    private Boolean focusChanged;
    /**
     * Set at the start of onInit; until then saving, restoring and focus forwarding are deferred
     * or skipped because the controllers onInit creates do not exist yet.
     */
    private boolean onInited;
    private CustomTypeFace customTypeFace;
    /**
     * Computed in onPageModeChanged for double-page PDFs and written to the saved state under
     * "height"; stays -1 until then.
     */
    private int height = -1;

	/**
	 * Registered with DownloadService when the service connects in onStart and removed in onStop,
	 * so it only acts while the activity is started.
	 */
	private final DownloadService.UnitDownloadListener downloadListener = new DownloadService.UnitDownloadListener.Default() {

       @Override
        public void onProgress(Book book, PackageType unit, int progress, int total) {
            // Keeps the display awake while a unit download reports progress.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onFinish(PackageType unit, boolean result, String message) {
            // Releases the wake flag before the dialog manager shows the result, so the screen can
            // sleep again whether or not the download succeeded.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            dialogManager.processResult(result, message);
        }
    };
	
	/**
	 * Carries controller state across a configuration change; bookController.saveState fills the
	 * map and onCreate hands it back through getLastNonConfigurationInstance. An empty map is
	 * returned if no controller was built.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		Map<String, Object> retainObject = new HashMap<String, Object>();
		
		if (bookController != null) {
			bookController.saveState(retainObject);
		}
		
		return retainObject;
	}

	
	/**
	 * Orientation is locked unless the page mode is Double. Before a controller exists the saved
	 * flag decides: a bundle with doublePageMode true gives false, while no bundle or a false flag
	 * gives true.
	 */
	@Override
	protected boolean forceToLockedOrientation(Bundle savedInstanceState) {
		if (bookController != null) {
			return !MultiplePageControl.PageMode.Double.equals(
					bookController.getControl().getPageMode());
		} else {
            if(savedInstanceState != null && savedInstanceState.getBoolean(DOUBLE_PAGE_MODE, false)){
                return false;
            }
            return true;
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.activity_book_layout);
		customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();
	    // For EPUB2 books a WebView is inserted at index 0, beneath the other children, and handed
	    // to Epub2Reader with this activity as context before the BookController is built.
	    if (ETextBooksApplication.getInstance().getCurrentBook().getFormat().equals(Book.Format.Epub2)) {
            WebView pseudoView = new WebView(this);
            layout.addView(pseudoView, 0);
            Epub2Reader.setWebView(pseudoView);
            Epub2Reader.setContext(this);
        }
       DeviceUtil.setContext(this);
        dialogManager = new UnitDownloadDialogManager(this);
        contentUpdateManager = new ContentUpdateManager(this);
        serviceManager = new UnitDownloadServiceServiceManager(this);
        // Reset so lifecycle callbacks that fire before the asynchronous init finishes are
        // deferred.
        onInited = false;
        handler = new Handler();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean ldoublePageMode = false;
		if (savedInstanceState != null) {
			ldoublePageMode = savedInstanceState.getBoolean(DOUBLE_PAGE_MODE, false);
		}
		
		// If the close-book dialog survived recreation, only its OK listener is rebound to this
		// instance; no controller is built in that branch, so bookController and the other
		// controllers stay null.
		AlertDialogFragment closeBookDialog = (AlertDialogFragment) getFragmentManager().findFragmentByTag(CLOSE_BOOK_DIALOG_TAG);
		
		if (closeBookDialog != null) {
			closeBookDialog.setOnOkClickListener(new OnCloseButtonClickListener());
		} else {
            final boolean doublePageMode = ldoublePageMode;
			book = ETextBooksApplication.getInstance().getCurrentReadableUnit();
            if (savedInstanceState != null) {
                // If the search keyboard was showing when state was saved, it is hidden on
                // recreation.
                if (savedInstanceState.getBoolean("KEYBOARD_SHOWING_TAG", false)){
                    ((SearchPanel)findViewById(R.id.search_panel)).hideSearchSoftInputFromWindow();
                }
            }
            // The application-wide dialog controller is created lazily once, then pointed at this
            // instance so its dialogs attach to the current activity.
            if (ETextBooksApplication.getInstance().getDialogFragmentsController() == null) {
                DialogFragmentsController dialogFragmentsController = new DialogFragmentsController();
                ETextBooksApplication.getInstance().setDialogFragmentsController(dialogFragmentsController);
            }
            ETextBooksApplication.getInstance().getDialogFragmentsController().refreshActivity(this);
            bookController = new BookController(this, book);
			// State retained from the previous instance is restored before the page mode is
			// applied, so setPageMode works on the restored controller.
			Map<String, Object> retainObject = (Map<String, Object>) getLastNonConfigurationInstance();

			if (retainObject != null) {
				bookController.restoreState(retainObject);
			}

            bookController.setPageMode(doublePageMode ? MultiplePageControl.PageMode.Double : MultiplePageControl.PageMode.Single, savedInstanceState);
			// Transition type is stored in preferences by enum name with Slide as the default;
			// Enum.valueOf throws IllegalArgumentException for a name that matches no constant.
			MultiplePageControl.Transition transition = MultiplePageControl.Transition.valueOf(sharedPreferences.getString(
					"transition", MultiplePageControl.Transition.Slide.toString()));
			bookController.getControl().setTransitionType(transition);

			// On initialization failure a dialog shows the error message; it is shown under
			// CLOSE_BOOK_DIALOG_TAG so a recreated activity finds it and rebinds OK to finish.
			BookControllerDelegate.ErrorCalback errorCB = new BookControllerDelegate.ErrorCalback() {

				@Override
				public void run() {
					AlertDialogFragment closeDialog = AlertDialogFragment.create(getMessage());

					closeDialog.setOnOkClickListener(new OnCloseButtonClickListener());
					closeDialog.show(getFragmentManager(), CLOSE_BOOK_DIALOG_TAG);
				}

			};

			// onInit runs only after the controller finishes its asynchronous initialization.
			bookController.initAsync(new Runnable() {

				@Override
				public void run() {
					onInit();
				}
			}, errorCB);
		}
	}

	/**
	 * Wires the initialized page control into the view hierarchy and builds the controllers that
	 * depend on it, then replays any deferred restore and focus change.
	 */
	private void onInit() {
        onInited = true;
		// dispose in onDestroy can run before async init completes; in that case no views or
		// listeners are wired.
		if (bookController.isDisposed()) {
			Log.d(LOG_TAG, "onInit controller is disposed");
			return;
		}
		
		final MultiplePageControl control = bookController.getControl();
        // The static page-count flag is consumed once for EPUB2 books: bookmarked pages are
        // fetched and the flag cleared so later books do not repeat it.
        if (Epub2Reader.isPageCountExceeded && Book.Format.Epub2.equals(bookController.getBook().getFormat())) {
            control.getBookmarkedPagesList();
            Epub2Reader.isPageCountExceeded = false;
        }
		control.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		control.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The page-indexing indicator is hidden once the control is ready to be placed.
        findViewById(R.id.page_indexing).setVisibility(View.GONE);
		((ViewGroup) findViewById(R.id.book_view_placeholder)).addView(control); 

		
		// Only user-initiated page changes reach the highlight and controls controllers;
		// programmatic moves are ignored.
		control.addPageChangedListener(new MultiplePageControl.OnPageChangedListener() {
			@Override
			public void onPageChanged(int newPage, boolean userChange) {
				if (userChange) {
					highlightController.onPageChanged(newPage);
					controlsController.onPageChanged(newPage);
				}
			}
		});
		
		control.setOnPageMoveToListener(new MultiplePageControl.OnPageMoveToListener() {
			
			 // Looked up once when the listener is created rather than on every move.
			 View bookVisitDetailsPanel = findViewById(R.id.book_visit_details_panel);
			
			@Override
			public void onPageMoveTo(int toPage, boolean isInBook) {
				// The visit-details panel appears only when the target page lies outside the book.
				if (isInBook) {
					bookVisitDetailsPanel.setVisibility(View.GONE);
				} else {
					bookVisitDetailsPanel.setVisibility(View.VISIBLE);
				}
			}
		});
		
		control.setOnPageModeChangeListener(new MultiplePageControl.OnPageModeChangeListener() {
			
			@Override
			public void onPageModeChanged(MultiplePageControl.PageMode newMode) {
                // Checks the control's current mode and the book format. Example of the height
                // formula: zoom width 1200, device height 1920, zoom height 1800, navigation bar
                // 96 gives 1200 - 120 - 96 = 984.
                if (MultiplePageControl.PageMode.Double.equals(bookController.getControl().getPageMode()) &&
                        Book.Format.Pdf.equals(bookController.getBook().getFormat())) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int deviceHeight = dm.heightPixels;
                    ZoomView zoomView = bookController.getControl().getZoomView();
                    int navBarheight = 0;
                    Resources resources = getResources();
                    // The platform navigation_bar_height dimension is looked up by name;
                    // getIdentifier returns 0 when it is absent, leaving the bar height at 0.
                    int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                    if (id > 0) {
                        navBarheight = resources.getDimensionPixelSize(id);
                    }
                    height = zoomView.getWidth() - (deviceHeight - zoomView.getHeight()) - navBarheight;
                }

				// Double mode forces sensor landscape; single mode returns to whatever the global
				// orientation lock requests.
				setRequestedOrientation(MultiplePageControl.PageMode.Double.equals(newMode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : OrientationLock.Manager.get().getLockState().getRequestedState());
				highlightController.onPageModeChanged(MultiplePageControl.PageMode.Double.equals(newMode), new ChangePageCallbackImpl());
				controlsController.onPageModeChanged();
				controlsController.hideAllPanels();
			}
			
			@Override
			public int pageToView(int currentPage) {
                // In single-page mode, while highlight audio is playing or single-page audio is
                // playing or paused, the view follows the playing page; otherwise the default page
                // choice applies.
                return MultiplePageControl.PageMode.Single.equals(control.getPageMode()) &&
                        (highlightController.isPlaying() || highlightController.isSinglePageAudioPlaying() ||
                                highlightController.isSinglePageAudioPaused()) ? highlightController.getPlayingPageIndex() :
                        super.pageToView(currentPage);
            }
		});
		
		controlsController = new ControlsController(this, findViewById(R.id.activity_book_layout),
				bookController);
		// Published application-wide so other components reach the controller of the current
		// reading screen.
		ETextBooksApplication.getInstance().setControlsController(controlsController);

        initActionBarState();

		// Content starts below the upper bar by offsetting it by the bar's height.
		control.setContentTopMargin(DeviceUtil.upperBarHeight());
        // A negative stored page opens the book at page 0.
        control.moveTo(book.getCurrentPage() >= 0 ? book.getCurrentPage() : 0, false);
        // Audio is paused when the sliding panel appears and resumed on hide only if this listener
        // paused it, so audio the user paused stays paused.
        controlsController.setSlidingPanelListener(new SlidingPanelController.SlidingPanelListener(){

            BottomActionBarController barController;
            boolean pausedByPanelShowing;
            boolean singlePageAudioPausedByPanelShowing;

            @Override
            public void onSlidingPanelShow() {
                if( highlightController.isPlaying() ){
                    highlightController.pause();
                    pausedByPanelShowing = true;
                }
                // Cached so onSlidingPanelHide resumes audio on the same bar controller that was
                // paused.
                barController = ETextBooksApplication.getInstance().getActionBarController().getBottomActionBarController();
                if (barController.isSinglePageAudioPlaying()) {
                    barController.pauseAudio();
                    singlePageAudioPausedByPanelShowing = true;
                }
            }

            @Override
            public void onSlidingPanelHide() {
                ETextBooksApplication.getInstance().getActionBarController().onSlidingPanelHide();
                if( pausedByPanelShowing ){
                    highlightController.resume();
                    pausedByPanelShowing = false;
                }
                if (singlePageAudioPausedByPanelShowing) {
                    barController.resumeAudio();
                    singlePageAudioPausedByPanelShowing = false;
                }
            }
        });
        // Built from the control panel and title bar views, then shared application-wide.
        highlightController = bookController.initHighlightController(book, findViewById(R.id.book_control_panel),
                findViewById(R.id.book_title_bar));

        ETextBooksApplication.getInstance().setHighlightController(highlightController);
        // Any interaction the highlight UI starts closes the open panels first.
        highlightController.setOnUIManipulateListener(new HighlightController.OnUIManipulateListener() {
            @Override
            public void onStartManipulateWithUi() {
                controlsController.hideAllPanels();
            }
        });
		// consume touches on the bars so they do not reach the views beneath
        findViewById(R.id.book_control_panel).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                return true;
            }
        });
        findViewById(R.id.book_title_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.book_top_header_bar).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                return true;
            }
        });
        // Touches on the placeholder are passed to the page control and always consumed.
        findViewById(R.id.book_view_placeholder).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, android.view.MotionEvent event) {
                bookController.getControl().onTouchEvent(event);
                return true;
            }
        });
        // Finishes the reading screen and then opens book management.
        findViewById(R.id.book_visit_details_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), BookManagementActivity.class);
                finish();
                startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.book_visit_details_text)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        // Replays a restore that arrived before init, then clears it so it cannot run twice.
        if (stateBundle != null) {
            onRestore(stateBundle);
            stateBundle = null;

        }
        // Applies the focus value received before init, then clears the pending marker.
        if (focusChanged != null) {
            onFocusChanged(focusChanged);
            focusChanged = null;
        }
	}

    private void initActionBarState() {
        // show the bars when the book is first opened and hide them after a delay unless the user toggled them
        if(!(controlsController.getActionBarController().wasToggled())) {
            controlsController.getActionBarController().show();
            // The runnable checks wasToggled again when it fires, so a toggle made by the user
            // during the delay wins; onDestroy removes it if still pending.
            handler.postDelayed(new Runnable() {
            @Override
                public void run() {
                    ActionBarController actionBar = getControlsController().getActionBarController();
                    if (!(actionBar.wasToggled())) {
                        actionBar.toggle();
                    }
                }
            }, FIRST_HIDE_ACTION_BAR_DELAY);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Height is saved even before init, when it is still -1.
        outState.putInt("height", height);
        // The double-page flag is saved whenever a controller exists; per-controller state is
        // saved only after onInit has created them.
        if (bookController != null) {
            outState.putBoolean(DOUBLE_PAGE_MODE, MultiplePageControl.PageMode.Double.equals(
                    bookController.getControl().getPageMode()));
            if(onInited) {
                controlsController.onSaveInstanceState(outState);
                bookController.onSaveInstanceState(outState);
                highlightController.onSaveInstanceState(outState);
            }
        }
	}

    /**
     * Every action mode, such as the one text selection starts, has its menu cleared, so it shows
     * no items.
     */
    @Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		Menu menu = mode.getMenu();
		menu.clear();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pending delayed work, including the action-bar hide, is dropped before controllers are
		// disposed.
		handler.removeCallbacksAndMessages(null);

		if (bookController != null) {
			bookController.dispose();
		}
		
		if (controlsController != null) {
			controlsController.dispose();
		}

        if (highlightController != null) {
            highlightController.onDestroy();
        }
		Log.d(LOG_TAG, "onDestroy");
        // onFinishActivity runs only when the activity is really finishing, not when it is
        // destroyed for recreation.
        if (isFinishing() && controlsController != null) {
            controlsController.onFinishActivity();
        }

        // For PDF books the document is closed and annotations exported to the book's URL; PDF or
        // I/O failures are only printed.
        if(this.book != null && this.book.getFormat() == Book.Format.Pdf) {
            try {
                bookController.closePDF();
                ((PDFBookControllerDelegate) bookController.delegate).exportAnnotation(this.book.getUrl());
            } catch (PDFException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
	}

    /**
     * Restores immediately once initialized; otherwise the bundle waits for onInit.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(onInited) {
            onRestore(savedInstanceState);
        } else {
            stateBundle = savedInstanceState;
        }
    }

    /**
     * Restores the controls, book and highlight controllers, then the shared dialog controller,
     * from the same bundle.
     */
    private void onRestore(Bundle savedInstanceState) {
        controlsController.onRestoreInstanceState(savedInstanceState);
        bookController.onRestoreInstanceState(savedInstanceState);
        highlightController.onRestoreInstanceState(savedInstanceState);
        ETextBooksApplication.getInstance().getDialogFragmentsController().onRestoreInstanceState(savedInstanceState);

    }
    @Override
    public void onRestart() {
        super.onRestart();
        // The controls controller may not exist yet if init has not finished.
        if(controlsController != null){
            controlsController.onRestart();
        }
    }

    /**
     * Used by the close-book dialog; OK ends the reading screen.
     */
    private class OnCloseButtonClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			finish();
		}

	}

    /**
     * Focus changes are not forwarded to the highlight controller for PDF books.
     */
    private void onFocusChanged(boolean hasFocus) {
        if (book.getFormat() != Book.Format.Pdf) {
            highlightController.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(onInited) {
            onFocusChanged(hasFocus);
        } else {
            focusChanged = hasFocus;
        }
    }

    /**
     * Lets the highlight controller turn pages through the book controller when the page mode
     * changes.
     */
    private class ChangePageCallbackImpl implements HighlightController.ChangePageCallback {

        @Override
        public void changePage(int pageNum) {
            bookController.showPage(pageNum, false);
        }
    }

	public BookController getBookController() {
		return bookController;
	}

	public ControlsController getControlsController() {
		return controlsController;
	}

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart");
        // The screen starts without the keep-on flag; download progress sets it again.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The download listener is added only once the service connection is reported.
		serviceManager.onStartActivity(new UnitDownloadServiceServiceManager.OnServiceConnectionListener() {

			@Override
			public void onServiceConnected(DownloadService service) {
                service.addDownloadListener(downloadListener);
			}
		});

		dialogManager.onStartActivity();
		contentUpdateManager.onStartActivity();

        if (controlsController != null){
            controlsController.onStartActivity();
        }

        if (highlightController != null){
            highlightController.onActivityStart();
        }
	}

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop");

        // The service is null if it never connected, in which case there is no listener to detach.
        DownloadService downloadService = serviceManager.getDownloadService();

        if (downloadService != null) {
            downloadService.removeDownloadListner(downloadListener);
        }

        // Application-wide selection view and glossary type are cleared so they do not outlive
        // this screen.
        if (ETextBooksApplication.getInstance().getSelectionView() != null) {
            ETextBooksApplication.getInstance().setSelectionView(null);
        }

        if (ETextBooksApplication.getInstance().getCurrentGlossaryType() != null) {
            ETextBooksApplication.getInstance().setCurrentGlossaryType(null);
        }

        serviceManager.onStopActivity();
        dialogManager.onStopActivity();
        contentUpdateManager.onStopActivity();

        if (controlsController != null) {
            controlsController.onStopActivity();
        }

        if (highlightController != null) {
            highlightController.onActivityStop();
        }

        if (bookController != null) {
            bookController.onActivityStop();
        }
    }

}
