/*
 * Drives the reading screen's chrome: the control panel and side toolbar, which show and hide
 * together, the top header with the book and unit titles, and the side buttons that open sliding
 * panels or return to the library. It builds a BottomActionBarController and a
 * SlidingPanelController from the same root view. Audio, bookmark, lifecycle and save/restore
 * calls are forwarded to those two controllers. Each panel button first captures the current
 * selection view and clears its selection and highlight popup, then opens its panel. Panel
 * visibility, the toggle flag and the single-page-audio flag are saved to and restored from a
 * Bundle under fixed keys.
 */
package com.solrirel.etextbooks2.reading.bars;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.library.ui.LibraryActivity;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.pdf.PDFView;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.rendering.epub3.JavaScriptPerformer;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionView;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanelController;
import com.solrirel.etextbooks2.util.CustomTypeFace;

public class ActionBarController implements Disposable {

    private final SlidingPanelController slidingPanelController;

    private final View controlPanel;

    private final View sideToolBar;

    private final View topHeaderBar;

    private final BottomActionBarController bottomActionBarController;

    private static final String PANEL_VISIBILITY_KEY = "panelsVisibilityKey";

    private static final String WAS_TOGGLED = "WAS_TOGGLED";

    private static final String IS_SINGLE_PAGE_AUDIO = "IS_SINGLE_PAGE_AUDIO";

    /**
     * Set to true by every toggle() and otherwise changed only by restore, so it reports whether
     * the bars have been toggled since this controller was built or restored.
     */
    private boolean wasToggled;

    /**
     * When true, page changes keep audio playing instead of closing it; the value is pushed to the
     * bottom bar when it is set and again each time audio starts.
     */
    private boolean isSinglePageAudio = false;

    /**
     * Checked state re-applied to the audio-mode radio button after the side radio group is
     * cleared when the sliding panel hides.
     */
    private boolean isAudioToggleChecked = false;

    /**
     * Selection view captured on each panel-button click; removeSelectionFromView casts it to
     * WebView or PDFView depending on the book format.
     */
    private SelectionView mCurrentWebView;

    /**
     * Root view kept so the side radio group and the audio toggle can be looked up again when the
     * sliding panel hides.
     */
    private View ui;

    public ActionBarController(final View CC, Activity context, BookController bc) {

        // Both sub-controllers are built from CC, so CC must contain the control panel, title bar,
        // header bar, side buttons and whatever views those controllers look up.
        bottomActionBarController = new BottomActionBarController(CC, bc, this);
        slidingPanelController = new SlidingPanelController(CC,  context, bc);

        controlPanel = CC.findViewById(R.id.book_control_panel);
        sideToolBar = CC.findViewById(R.id.book_title_bar);
        topHeaderBar = CC.findViewById(R.id.book_top_header_bar);
        ui = CC;

        // Add custom fonts
        CustomTypeFace customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();
        ((TextView)topHeaderBar.findViewById(R.id.book_title)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);
        ((TextView)topHeaderBar.findViewById(R.id.unit_title)).setTypeface(customTypeFace.MARIAD_PRO_ITALIC);
        ((TextView)topHeaderBar.findViewById(R.id.titleDivider)).setTypeface(customTypeFace.MARIAD_PRO_REGULAR);

        // Books without child units hide the unit title and its divider; the unit title text is
        // still set below, it just stays invisible.
        if(!ETextBooksApplication.getInstance().getCurrentBook().hasChild()){
            topHeaderBar.findViewById(R.id.unit_title).setVisibility(View.GONE);
            topHeaderBar.findViewById(R.id.titleDivider).setVisibility(View.GONE);
        }

        ((TextView)topHeaderBar.findViewById(R.id.book_title)).setText(bc.getCurrentBookTitle());
        TextView unitText = ((TextView)topHeaderBar.findViewById(R.id.unit_title));
        unitText.setText(bc.getCurrentUnitTitle());


        // Listeners are wired last, after all view references above are in place.
        initButtons(context, CC);
    }

    public BottomActionBarController getBottomActionBarController() {
        return bottomActionBarController;
    }

    public SlidingPanelController getSlidingPanelController() {
        return slidingPanelController;
    }

    /**
     * Keeps the page indicator and the bookmarks list in step after a bookmark is added or removed
     * on actionPage.
     */
    public void refreshControlsOnBookmarkChange(int actionPage) {
        bottomActionBarController.updatePageIndicator(actionPage);
        slidingPanelController.getBookmarksBarController().refreshBookmarksList();
    }

    public void show() {
        setPanelsVisibility(View.VISIBLE);

    }

    public void toggle() {
        wasToggled = true;
        // Toggling does nothing while a sliding panel is shown, although wasToggled is still set
        // above. The control panel's visibility decides the new state, and the side toolbar
        // follows it.
        if (!slidingPanelController.isShown()) {
            if (controlPanel.getVisibility() == View.VISIBLE) {
                setPanelsVisibility(View.GONE);
            } else {
                setPanelsVisibility(View.VISIBLE);
            }
        }
    }

    public boolean wasToggled() {
        return wasToggled;
    }

    /**
     * The control panel and side toolbar always get the same visibility here; the top header bar
     * is not changed by this method.
     */
    private void setPanelsVisibility(int newVisibility) {
        controlPanel.setVisibility(newVisibility);
        sideToolBar.setVisibility(newVisibility);
    }

    public void onSaveInstanceState(final Bundle outState) {
        // Only the control panel's visibility is stored, because setPanelsVisibility keeps the
        // side toolbar equal to it.
        outState.putBoolean(PANEL_VISIBILITY_KEY, controlPanel
                .getVisibility() == View.VISIBLE);
        slidingPanelController.onSaveInstanceState(outState);
        bottomActionBarController.onSaveInstanceState(outState);
        outState.putBoolean(WAS_TOGGLED, wasToggled);
        outState.putBoolean(IS_SINGLE_PAGE_AUDIO, isSinglePageAudio);
    }

    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        // A null bundle leaves the state built by the constructor. If a key is absent, getBoolean
        // returns false, so the panels would be hidden and both flags cleared.
        if (savedInstanceState != null) {
            boolean visible = savedInstanceState.getBoolean(PANEL_VISIBILITY_KEY);
            wasToggled = savedInstanceState.getBoolean(WAS_TOGGLED);
            isSinglePageAudio = savedInstanceState.getBoolean(IS_SINGLE_PAGE_AUDIO);
            setPanelsVisibility(visible ? View.VISIBLE : View.GONE);
            bottomActionBarController.onRestoreInstanceState(savedInstanceState);
            slidingPanelController.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onRestart() {
        if (slidingPanelController != null) {
            slidingPanelController.onRestart();
        }
    }

    public void startAudio(String uri) {
        // show() makes the panels visible before playback starts, and the current single-page flag
        // is sent again so the bottom bar uses it for this audio.
        show();
        bottomActionBarController.setIsSinglePageAudio(isSinglePageAudio);
        bottomActionBarController.startAudio(uri);
    }

    public void closeAudio() {
        bottomActionBarController.closeAudio();
    }

    public void hideAudioControlPanel() {
        bottomActionBarController.hideAudioControlPanel();
    }

    public ViewGroup getAudioControlPanel() {
        return bottomActionBarController.getAudioControlPanel();
    }

    public Button getPseudoToggleHighlighting() {
        return bottomActionBarController.getPseudoToggleHighlighting();
    }

     public void onPageChanged(int newPage) {
         // Unless single-page audio is on, any page change closes the audio player; newPage itself
         // is not used.
         if (!isSinglePageAudio) {
             bottomActionBarController.closeAudio();
         }
     }

    // region Sliding Bar Buttons Listeners

    /**
     * Init side action bar buttons click listeners
     *
     * @param activity activity used to open the library
     * @param controlContainer view holding the side action bar buttons
     */

    private void initButtons(final Activity activity, final View controlContainer) {

        // The search, contents, bookmark, note and page-view buttons follow one pattern: capture
        // the selection view, clear its selection, then show their own sliding panel.
        controlContainer.findViewById(R.id.search_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remember the currently displayed selection view
                mCurrentWebView = ETextBooksApplication.getInstance().getSelectionView();

                // Remove the current selection and hide the highlight popup view
                removeSelectionFromView();

                slidingPanelController
                        .showPanel(SlidingPanelController.Panel.SEARCH);
            }

        });

        controlContainer.findViewById(R.id.contents_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remember the currently displayed selection view
                mCurrentWebView = ETextBooksApplication.getInstance().getSelectionView();

                // Remove the current selection and hide the highlight popup view
                removeSelectionFromView();

                slidingPanelController
                        .showPanel(SlidingPanelController.Panel.BOOKINFO);
            }

        });

        controlContainer.findViewById(R.id.bookmark_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Remember the currently displayed selection view
                mCurrentWebView = ETextBooksApplication.getInstance().getSelectionView();
                // Remove the current selection and hide the highlight popup view
                removeSelectionFromView();
                slidingPanelController
                        .showPanel(SlidingPanelController.Panel.BOOKMARKS);
            }
        });

        controlContainer.findViewById(R.id.note_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remember the currently displayed selection view
                mCurrentWebView = ETextBooksApplication.getInstance().getSelectionView();

                // Remove the current selection and hide the highlight popup view
                removeSelectionFromView();

                slidingPanelController
                        .showPanel(SlidingPanelController.Panel.ANNOTATIONS);
            }

        });

        controlContainer.findViewById(R.id.page_view_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Remember the currently displayed selection view
                mCurrentWebView = ETextBooksApplication.getInstance().getSelectionView();

                // Remove the current selection and hide the highlight popup view
                removeSelectionFromView();

                slidingPanelController
                        .showPanel(SlidingPanelController.Panel.PAGEVIEWMODE);
            }

        });

        controlContainer.findViewById(R.id.library_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getBaseContext(), LibraryActivity.class);
                // With FLAG_ACTIVITY_CLEAR_TOP, an existing LibraryActivity in the task is brought
                // forward and the activities above it, including this reader, are finished, rather
                // than a new library being stacked on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }

        });
    }

    /**
     * This method is used to remove selection from the view and also hide highlight options
     * popup view
     */
    private void removeSelectionFromView() {
        // getSelectionView may have returned null, in which case there is no selection to clear.
        if (mCurrentWebView == null) {
            return;
        }
        // Non-PDF formats are assumed to render in a WebView and are cleared through a page
        // JavaScript function. PDF books use PDFView methods and also hide the highlight/note
        // popup explicitly. A selection view of any other type would throw ClassCastException
        // here.
        if (ETextBooksApplication.getInstance().getCurrentBook().getFormat() != Book.Format.Pdf) {
            JavaScriptPerformer.callFunctionFromPage(
                    (WebView) mCurrentWebView, "app.removeCurrentSelection");
        } else {
            ((PDFView) mCurrentWebView).removeSelection();
            ((PDFView) mCurrentWebView).getSelectionMethods().
                    hideHighlightNotePopup();
        }
    }

    /**
     * Set sliding panel listener
     *
     * @param slidingPanelListener sliding panel listener
     */
    public void setSlidingPanelListener(SlidingPanelController.SlidingPanelListener slidingPanelListener) {
        slidingPanelController.setSlidingPanelListener(slidingPanelListener);

    }

    public void onStartActivity() {
        if (bottomActionBarController != null) {
            bottomActionBarController.onStartActivity();
        }
    }

    /**
     * Stop is forwarded to the sliding panel first, then to the bottom bar.
     */
    public void onStopActivity() {
        if (slidingPanelController != null) {
            slidingPanelController.onStopActivity();
        }
        if (bottomActionBarController != null) {
            bottomActionBarController.onStopActivity();
        }
    }

    public void onFinishActivity() {
        if (slidingPanelController != null) {
            slidingPanelController.onFinishActivity();
        }
    }

    @Override
    public void dispose() {
        // Only the bottom bar controller is disposed here; the sliding panel is wound down through
        // onFinishActivity instead.
        bottomActionBarController.dispose();
    }

    // endregion

    public void setIsSinglePageAudio(boolean singlePageAudio) {
        // Stored here and forwarded at once so both controllers agree; startAudio sends it again
        // before playback.
        isSinglePageAudio = singlePageAudio;
        bottomActionBarController.setIsSinglePageAudio(isSinglePageAudio);
    }

    public void onSlidingPanelHide() {
        // Runs when the sliding panel closes, so that no side button stays checked for a panel
        // that is no longer shown.
        resetAllSidePanelButtonsState();
    }

    /**
     * clearCheck unchecks whichever side button is selected; the audio toggle is then set back to
     * the remembered isAudioToggleChecked value.
     */
    private void resetAllSidePanelButtonsState() {
        // Remove selection from all the side left buttons
        ((RadioGroup) ui.findViewById(R.id.radio_grp_side_panel)).clearCheck();
        ((RadioButton) ui.findViewById(R.id.toggleAudioMode)).setChecked(isAudioToggleChecked);
    }

    public void setIsAudioButtonChecked(boolean isChecked) {
        // Only records the state; it is applied on the next sliding-panel hide.
        isAudioToggleChecked = isChecked;
    }

    public void setLegacyAudioPlayingPageIndex(int currentPage) {
        bottomActionBarController.setLegacyAudioPlayPageIndex(currentPage);
    }

    /**
     * Reached from ControlsController.onPageModeChanged, and lets the bottom bar adjust embedded
     * audio for the new page mode.
     */
    public void controlEmbeddedAudioPlayOnPageModeChanged() {
        bottomActionBarController.controlEmbeddedAudio();
    }
}
