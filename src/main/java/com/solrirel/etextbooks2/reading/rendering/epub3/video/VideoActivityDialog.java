/*
 * Plays one video in an activity that switches between a floating dialog window and a fullscreen
 * window. The static openDialog methods start it with the source in the SOURCE_URI extra, and one
 * of them first refuses when no network is connected. onCreate picks the theme for the current
 * mode and builds a VideoView with a VideoMediaController. The controller's fullscreen button
 * flips the mode and recreates the activity, and its close button finishes it. onSaveInstanceState
 * stores the position, playing state, preparation and mode so the recreated instance resumes where
 * it left off, and the activity finishes on a playback error or on completion.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.solrirel.etextbooks2.R;

public class VideoActivityDialog extends Activity {
    public static final String SOURCE_URI = "SOURCE_URI";
    private static final String COORDS = "COORDS";
    private static final String CURRENT_POSITION = "CURRENT_POSITION";
    private static final String IS_PLAYING = "IS_PLAYING";
    private static final String IS_DIALOG = "IS_DIALOG";
    private static final String IS_VIDEO_PREPARED = "IS_VIDEO_PREPARED";
    private VideoView videoView;
    private String videoUri;
    /**
     * True for the dialog window and false for fullscreen; expandCollapse flips it, and the saved
     * state carries it across recreation.
     */
    private boolean isDialog;
    /**
     * Set once the player reports prepared; while it is false the loading panel stays visible.
     */
    private boolean videoPrepared;
    private ViewGroup loadingPanel;
    private VideoMediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            videoUri = extras.getString(SOURCE_URI);
            isDialog = extras.getBoolean(IS_DIALOG, true);
        } else {
            isDialog = true;
        }
        if (savedInstanceState != null) {
            // Saved state takes precedence over the launch extras, so a mode flipped by
            // expandCollapse survives the recreate that follows; with neither source present, the
            // mode defaults to dialog.
            isDialog = savedInstanceState.getBoolean(IS_DIALOG, true);
        }

        // The theme has to be set before setContentView, because the layout is inflated with it.
        if (isDialog) {
            setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);
        } else {
            setTheme(android.R.style.Theme_Holo_NoActionBar_Fullscreen);
        }
        setContentView(R.layout.video_dialog);

        // In dialog mode the window is shrunk to wrap its content rather than keep the theme's
        // size.
        initDialogBeforeReady();

        //setup component
        loadingPanel = (ViewGroup) findViewById(R.id.video_loading_panel);
        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setZOrderOnTop(true);
        videoView.setVideoPath(videoUri);

        // The controller gets the Holo theme through a wrapper context, so its look does not
        // depend on the activity's dialog or fullscreen theme.
        mediaController = new VideoMediaController(new ContextThemeWrapper(videoView.getContext(), android.R.style.Theme_Holo));

        videoView.setMediaController(mediaController);
        // The extra buttons are only created inside setAnchorView, so anchoring before
        // initMediaController lets the listener setters attach straight to those buttons.
        mediaController.setAnchorView(videoView.getRootView());
        initMediaController();
        // On restore, playback seeks to the saved position and restarts if it was playing (a
        // missing flag counts as playing). If the video had already been prepared, the layout is
        // resized and the loading panel hidden at once; otherwise playback starts and onPrepared
        // does that later.
        if (savedInstanceState != null) {
            videoPrepared = savedInstanceState.getBoolean(IS_VIDEO_PREPARED);
            if (savedInstanceState.getString(SOURCE_URI) != null) {
                videoView.setVideoURI(Uri.parse(savedInstanceState.getString(SOURCE_URI)));
            }
            videoView.seekTo(savedInstanceState.getInt(CURRENT_POSITION));
            if (savedInstanceState.getBoolean(IS_PLAYING, true)) {
                videoView.start();
            }
            if (videoPrepared) {
                restoreVideoView();
            } else {
                videoView.start();
            }
        } else {
            videoView.start();
        }
        initVideoView();

    }

    private void initMediaController() {
        mediaController.setFullscreenButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandCollapse();
            }
        });
        mediaController.setCloseButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * An error shows a toast and closes the activity, completion closes it, and preparation marks
     * the video ready and reveals it.
     */
    private void initVideoView() {
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoActivityDialog.this, R.string.video_streaming_error, Toast.LENGTH_LONG).show();
                finish();
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                videoPrepared = true;
                restoreVideoView();
            }
        });
    }

    /**
     * Sizes the video view to wrap its content and hides the loading panel, revealing the video;
     * it is called from onPrepared or directly when restoring an already prepared video.
     */
    private void restoreVideoView() {
        ViewGroup.LayoutParams params = videoView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        videoView.setLayoutParams(params);
        loadingPanel.setVisibility(View.GONE);
    }

    private void initDialogBeforeReady() {
        if (isDialog) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SOURCE_URI, videoUri);
        outState.putBoolean(IS_DIALOG, isDialog);
        outState.putInt(CURRENT_POSITION, videoView.getCurrentPosition());
        outState.putBoolean(IS_PLAYING, videoView.isPlaying());
        outState.putBoolean(IS_VIDEO_PREPARED, videoPrepared);
    }

    /**
     * recreate runs onSaveInstanceState and then onCreate with the saved bundle, which applies the
     * flipped theme and resumes playback at the saved position.
     */
    public void expandCollapse() {
        isDialog = !isDialog;
        recreate();
    }

    /**
     * For external sources the active network is checked first; if there is none or it is not
     * connected, a toast is shown and nothing starts. Other sources open directly.
     */
    public static void openDialog(Context context, String videoUri, boolean isExternal) {
        if (isExternal) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
                Toast.makeText(context, R.string.no_internet, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        openDialog(context, videoUri);
    }

    /**
     * The rect, when given, is attached under COORDS. No IS_DIALOG extra is put on the intent, so
     * the activity opens in dialog mode.
     */
    public static void openDialog(Context context, String videoUri, Rect video) {
        Intent intent = new Intent(context, VideoActivityDialog.class);
        intent.putExtra(SOURCE_URI, videoUri);
        if (video != null) {
            intent.putExtra(COORDS, video);
        }

        context.startActivity(intent);
    }

    public static void openDialog(Context context, String videoUri) {
        VideoActivityDialog.openDialog(context, videoUri, null);
    }

    public interface ExpandableCollapsable {
        void expandCollapse();
    }
}
