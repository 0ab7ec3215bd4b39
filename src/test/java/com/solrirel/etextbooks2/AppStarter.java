package com.solrirel.etextbooks2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AbsListView;

import com.solrirel.etextbooks2.model.epub2.readers.Epub2Reader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/**
 * Starts the app the way the launcher icon (or a file VIEW intent) does: LoadingActivity first, then
 * every activity the front one starts, until something other than LoadingActivity is in front.
 * The app's services run through ServiceHost.
 */
public final class AppStarter {

    private static final long TIMEOUT_MILLIS = 60000;

    private AppStarter() {
    }

    /**
     * @param book a .pdf or .epub handed over as file:// data, or null for a plain start
     * @return the activity in front once the loading screen has gone (LoadingActivity on timeout, or
     *         while it shows a dialog, e.g. the import error)
     */
    public static Activity start(File book) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class);
        if (book != null) {
            intent.setData(Uri.fromFile(book.getAbsoluteFile()));
        }
        ServiceHost.install();
        // An EPUB2 reading screen a former test left unstopped would still be the context of
        // Epub2Reader, and this start's EPUB2 imports would take its paging path and die there.
        Epub2Reader.setContext(null);
        ActivityController<? extends Activity> front = Robolectric.buildActivity(LoadingActivity.class, intent).setup();
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            // The import runs on a background thread in real time; the loading delay runs on the
            // main looper's clock.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            ServiceHost.deliverStarts();
            Intent next = shadowOf(front.get()).getNextStartedActivity();
            if (next != null) {
                front = open(front, next);
            } else if (!(front.get() instanceof LoadingActivity) || ShadowDialog.getLatestDialog() != null) {
                break;
            }
        }
        return front.get();
    }

    /**
     * Library -> tap the first book -> book management -> "read".
     * @return the intent that starts the reading screen
     */
    public static Intent readFirstBook(Activity library) {
        AbsListView grid = (AbsListView) library.findViewById(R.id.booksViewId);
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent next = shadowOf(library).getNextStartedActivity();
        Activity management = Robolectric.buildActivity(type(next), next).setup().get();
        management.findViewById(R.id.read_button).performClick();
        return shadowOf(management).getNextStartedActivity();
    }

    private static Class<? extends Activity> type(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ActivityController<? extends Activity> open(ActivityController<? extends Activity> from,
            Intent intent) {
        Class<? extends Activity> type = type(intent);
        from.pause();
        ActivityController<? extends Activity> to = Robolectric.buildActivity(type, intent).setup();
        from.stop();
        if (from.get().isFinishing()) {
            from.destroy();
        }
        return to;
    }
}
