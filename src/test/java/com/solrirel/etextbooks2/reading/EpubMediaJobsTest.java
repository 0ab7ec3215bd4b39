package com.solrirel.etextbooks2.reading;

import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.page;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.read;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.script;
import static com.solrirel.etextbooks2.reading.EpubAnnotationJobsTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.VideoView;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.proxy.webserver.UrlProcessor;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.epub3.video.VideoActivityDialog;
import com.solrirel.etextbooks2.reading.rendering.epub3.video.VideoMediaController;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import com.solrirel.etextbooks2.testutil.TestRichEpubs;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-along audio and video, served by the local web server. Robolectric's MediaPlayer plays only
 * media the test declares: here the server URLs the app hands it, and "fd" for a file descriptor.
 */
@RunWith(RobolectricTestRunner.class)
public class EpubMediaJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final List<MediaPlayer> PLAYERS = new ArrayList<MediaPlayer>();

    /** Declares the media (4 s each) and records the players the app makes. */
    static void declareMedia(String... sources) {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "fd";
            }
        });
        for (String source : sources) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(4000, 0));
        }
        PLAYERS.clear();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                PLAYERS.add(player);
            }
        });
    }

    @After
    public void forgetMedia() {
        DataSource.reset();
    }

    /** The player that last took the source, or null when none did. */
    static MediaPlayer player(String source) {
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer found = null;
        for (MediaPlayer player : PLAYERS) {
            if (DataSource.toDataSource(source).equals(shadowOf(player).getDataSource())) {
                found = player;
            }
        }
        return found;
    }

    static ShadowMediaPlayer.State state(String source) {
        return shadowOf(player(source)).getState();
    }

    /** Runs the main looper until the page was last told to run code containing the text. */
    static void awaitScript(SelectionWebView page, String text) throws Exception {
        for (int i = 0; i < 150 && !String.valueOf(script(page)).contains(text); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(script(page), script(page).contains(text));
    }

    @Test
    public void readAlongAudioPlaysTheOverlayThroughTheServerAndHighlightsTheText() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub")));
        UrlProcessor server = ((WebPageViewFactory) reading.getBookController().getDelegate().getPageViewFactory()).getUrlProcessor();
        String audio = server.wrap(TestRichEpubs.AUDIO);
        String fast = server.wrap(TestRichEpubs.FAST_AUDIO);
        declareMedia(audio, fast, "fd");
        SelectionWebView page = page(reading, 0);
        HttpURLConnection served = (HttpURLConnection) new URL(audio).openConnection();
        assertEquals(200, served.getResponseCode());
        assertEquals("audio/mpeg", served.getContentType());
        assertEquals(10, IOUtils.toByteArray(served.getInputStream()).length);

        reading.findViewById(R.id.toggleAudioMode).performClick();
        awaitScript(page, "document.getElementById(\"s1\").className +=\" -epub-media-overlay-active\"");
        assertEquals(ShadowMediaPlayer.State.STARTED, state(audio));
        assertEquals(View.VISIBLE, reading.findViewById(R.id.audioScrubberControls).getVisibility());
        // Highlighting is on, and its switch shows it.
        assertTrue(((Switch) reading.findViewById(R.id.toggleHighlighting)).isChecked());

        reading.findViewById(R.id.audioPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, state(audio));
        reading.findViewById(R.id.audioPlay).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, state(audio));

        // The slider holds one step a par; letting go on the second moves the highlight there.
        SeekBar slider = (SeekBar) reading.findViewById(R.id.audio_position_slider);
        assertEquals(2, slider.getMax());
        SeekBar.OnSeekBarChangeListener sliding = shadowOf(slider).getOnSeekBarChangeListener();
        sliding.onStartTrackingTouch(slider);
        sliding.onProgressChanged(slider, 1, true);
        sliding.onStopTrackingTouch(slider);
        awaitScript(page, "document.getElementById(\"s2\").className +=");

        // Dual speed starts the page again on the overlay's fast audio.
        reading.findViewById(R.id.toggle_dual_speed).performClick();
        for (int i = 0; i < 150 && player(fast) == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, state(fast));

        // An audio hotspot on the page plays its file from a copy in the app's files.
        send(page, "playAudioHotSpot", "{\"src\":\"audio/chapter1.mp3\"}");
        assertEquals(ShadowMediaPlayer.State.STARTED, state("fd"));
        assertEquals(10, new File(reading.getFilesDir(), "tempaudio").length());
        slider = (SeekBar) reading.findViewById(R.id.audio_progress_slider);
        assertEquals(4000, slider.getMax());
        sliding = shadowOf(slider).getOnSeekBarChangeListener();
        sliding.onStartTrackingTouch(slider);
        sliding.onProgressChanged(slider, 2500, true);
        sliding.onStopTrackingTouch(slider);
        assertEquals(2500, player("fd").getCurrentPosition());

        // The next page has an overlay but no dual-speed one: it gets its own single par.
        reading.getBookController().showPage(1, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((SeekBar) reading.findViewById(R.id.audio_position_slider)).getMax());
    }

    @Test
    public void videoOpensAsADialogGoesFullscreenAndClosesAtItsEndOrNeedsTheNetwork() throws Exception {
        ReadingActivity reading = read(TestRichEpubs.makeEpub3(tmp.newFile("rich.epub")));
        String clip = ((WebPageViewFactory) reading.getBookController().getDelegate().getPageViewFactory())
                .getUrlProcessor().wrap(TestRichEpubs.VIDEO);
        HttpURLConnection served = (HttpURLConnection) new URL(clip).openConnection();
        assertEquals("video/mp4", served.getContentType());
        assertEquals(8, IOUtils.toByteArray(served.getInputStream()).length);

        send(page(reading, 0), "openVideo", "{\"src\":\"" + clip + "\"}");
        Intent intent = shadowOf(reading).getNextStartedActivity();
        ActivityController<VideoActivityDialog> controller = Robolectric.buildActivity(VideoActivityDialog.class, intent).setup();
        VideoView view = (VideoView) controller.get().findViewById(R.id.video_view);
        assertEquals(clip, shadowOf(view).getVideoPath());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, controller.get().getWindow().getAttributes().width);

        VideoMediaController buttons = ReflectionHelpers.getField(controller.get(), "mediaController");
        buttons.getChildAt(buttons.getChildCount() - 2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        view = (VideoView) controller.get().findViewById(R.id.video_view);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, controller.get().getWindow().getAttributes().width);
        assertEquals(clip, shadowOf(view).getVideoURIString());
        shadowOf(view).getOnCompletionListener().onCompletion(null);
        assertTrue(controller.get().isFinishing());

        // Without a network an external video only shows the toast.
        ConnectivityManager connectivity = (ConnectivityManager) reading.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        send(page(reading, 0), "openVideo", "{\"src\":\"http://video.invalid/clip.mp4\"}");
        assertEquals(reading.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(reading).getNextStartedActivity());
    }
}
