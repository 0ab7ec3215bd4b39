/*
 * Connects the page control of a BookController to the reading-screen action bars and owns the
 * ActionBarController it creates. Taps toggle the bars for every format except EPUB3. Touch-downs
 * close any open sliding panel, and bookmark changes refresh the page indicator and bookmarks
 * list. Page, lifecycle and save/restore events from the screen are forwarded to the
 * ActionBarController.
 */
package com.solrirel.etextbooks2.reading.bars;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.rendering.OnTapListener;
import com.solrirel.etextbooks2.reading.rendering.OnTouchDownListener;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanelController;

public class ControlsController implements Disposable {

    private final ActionBarController actionBarController;

    private final BookController bookController;

    public ControlsController(final Activity activity, final View ui, final BookController bc) {
        bookController = bc;
        // The action bar is created before the listeners below, because each of them calls into
        // it.
        actionBarController = new ActionBarController(ui, activity, bc);

        final MultiplePageControl control = bc.getControl();

        control.setOnTapListener(new OnTapListener() {
            @Override
            public boolean onTap() {
                // For EPUB3 books a tap does not toggle the bars. The listener returns false for
                // all formats.
                if (ETextBooksApplication.getInstance().getCurrentBook().getFormat() != Book.Format.Epub3) {
                    actionBarController.toggle();
                }
                return false;
            }
        });

        control.setOnTouchDownListener(new OnTouchDownListener() {
            @Override
            public void onTouch() {
                // Every touch-down on the page closes whichever sliding panel is open.
                hideAllPanels();
            }
        });

        control.setOnBookmarkChangedListener(new MultiplePageControl.OnBookmarkChangedListener() {
            @Override
            public void onBookmarkChanged(int actionPage) {
                actionBarController.refreshControlsOnBookmarkChange(actionPage);
            }
        });

    }

    public void onPageChanged(int newPage) {
        // The action bar closes the audio player here unless single-page audio is on.
        actionBarController.onPageChanged(newPage);
    }

    public void toggleActionBar() {
        actionBarController.toggle();
    }

    public void setSlidingPanelListener(SlidingPanelController.SlidingPanelListener slidingPanelListener) {
        actionBarController.setSlidingPanelListener(slidingPanelListener);
    }

    public void onSaveInstanceState(final Bundle outState) {
        actionBarController.onSaveInstanceState(outState);
    }

    public void onRestoreInstanceState(final Bundle savedInstanceState) {
        actionBarController.onRestoreInstanceState(savedInstanceState);
    }

    public void onRestart() {
        if (actionBarController != null) {
            actionBarController.onRestart();
        }
    }

    public void hideAllPanels() {
        // Hides the sliding panel that is currently open, if any.
        actionBarController.getSlidingPanelController().hide();
    }

    public BookController getBookController() {
        return bookController;
    }

    public ActionBarController getActionBarController() {
        return actionBarController;
    }

    public void onStartActivity() {
        if (actionBarController != null) {
            actionBarController.onStartActivity();
        }
    }

    public void onStopActivity() {
        if (actionBarController != null) {
            actionBarController.onStopActivity();
        }
    }

    public void onFinishActivity() {
        if (actionBarController != null) {
            actionBarController.onFinishActivity();
        }
    }

    @Override
    public void dispose() {
        actionBarController.dispose();
    }

    public void onPageModeChanged() {
        // Passes a page-mode change on so the bottom bar can control embedded audio playback for
        // the new mode.
        actionBarController.controlEmbeddedAudioPlayOnPageModeChanged();
    }
}
