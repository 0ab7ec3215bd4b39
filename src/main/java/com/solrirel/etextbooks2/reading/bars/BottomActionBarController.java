/*
 * Runs the reading screen's bottom bar: a page slider and page indicator that follow the book's
 * page-change events, and an audio panel that plays a file from the app's private storage through
 * one MediaPlayer at a time. Audio has two modes, picked by the file name given to startAudio: a
 * plain track whose slider maps straight to the player position, and per-page audio where, in
 * double-page mode, the slider spans the left page's duration plus the right page's, and the
 * HighlightController switches between the two files. A main-thread Handler polls the player every
 * 200 ms to move the slider. Playback flags go into a Bundle and are read back so audio can resume
 * after the activity is recreated. setHighlightControllerInstance must be called before startAudio
 * or the close button is used, since both dereference that controller.
 */
package com.solrirel.etextbooks2.reading.bars;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.reading.rendering.BookController;
import com.solrirel.etextbooks2.reading.rendering.audiohighlight.HighlightController;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;

/**
 * Controller operating bottom action bar elements: the page scrubber and the
 * audio playback controls.
 */

public class BottomActionBarController implements Disposable {

	/**
	 * Bundle keys; each must match between onSaveInstanceState and onRestoreInstanceState.
	 */
	private static final String DID_AUDIO_SWITCHED_VIA_SEEK_BAR = "DID_AUDIO_SWITCHED_VIA_SEEK_BAR";

	private static final String IS_SINGLE_PAGE_AUDIO = "IS_SINGLE_PAGE_AUDIO";

	private static final String SINGLE_PAGE_AUDIO_PROGRESS = "SINGLE_PAGE_AUDIO_PROGRESS";

	private static final String IS_LEGACY_AUDIO_ACTIVE = "IS_LEGACY_AUDIO_ACTIVE";

	private static final String IS_RIGHT_PAGE_AUDIO_PLAYING = "IS_RIGHT_PAGE_AUDIO_PLAYING";

	/**
	 * Private file name that startAudio treats as per-page audio; matching it clears
	 * isLegacyAudioActive and resets the highlighter's finished state.
	 */
	private static final String SINGLE_PAGE_AUDIO_FILE_NAME = "singlePageAudioTempFile";

	private static final String LEGACY_AUDIO_PLAYING_PAGE_NUMBER = "LEGACY_AUDIO_PLAYING_PAGE_NUMBER";

	/**
	 * Private file name that startAudio treats as the plain, single-track mode.
	 */
	private static final String LEGACY_AUDIO_FILE_NAME = "tempaudio";

	private static final String IS_SEEKBAR_DRAGGED_TO_LAST = "IS_SEEKBAR_DRAGGED_TO_LAST";

	private static final String IS_SINGLE_PAGE_AUDIO_PAUSED = "IS_SINGLE_PAGE_AUDIO_PAUSED";

	private static final String IS_SINGLE_PAGE_AUDIO_PLAYING = "IS_SINGLE_PAGE_AUDIO_PLAYING";

	/**
	 * Set from outside through setIsSinglePageAudio; it gates the pause/playing flags, the two
	 * toggle switches and the highlight calls made by the play button.
	 */
	private boolean isSinglePageAudio;

	private static final String CURRENT_PAGE_TAG = "CURRENT_PAGE_TAG";

	private final TextView pageIndicator;

	/**
	 * Last indicator text, possibly wrapped in bold tags, saved so a restore can show it without
	 * recomputing.
	 */
	private String currentPageFormatted;

	/**
	 * Set by onPageViewModeChanged and consumed once by changePageViewModeIfNeeded.
	 */
	private boolean userChangedPageMode;

	/**
	 * One-based page number last shown in the indicator.
	 */
	private int currentPageIndicator;

	private static final String AUDIO_SOURCE = "AUDIO_SOURCE";

	private static final String AUDIO_PANEL_VISIBLE = "AUDIO_PANEL_VISIBLE";

	private static final String AUDIO_PLAYING = "AUDIO_PLAYING";

	private static final String AUDIO_PROGRESS = "AUDIO_PROGRESS";

	private Context context;

	private ViewGroup audioControlPanel;

	private final ViewGroup pageControlPanel;

	private final Button audioPlay, audioClose;

	private String audioSource;

	private MediaPlayer mediaPlayer;

	private final SeekBar audioProgressSlider, pageProgressSlider;

	/**
	 * progress is the plain-track position in milliseconds; singlePageAudioProgress is the
	 * position inside the current page's file, not the combined slider value.
	 */
	private int progress, singlePageAudioProgress;

	/**
	 * True only between onPrepared and the next stopAudio or setNewPageDataSource; player calls
	 * that need a prepared state are guarded by it.
	 */
	private boolean mediaPlayerReady = false;

	/**
	 * Decides whether onPrepared starts playback and whether onStartActivity resumes it.
	 */
	private boolean playOnStart = false;

	private boolean audioPanelVisible = false;

	private static final int AUDIO_PROGRESS_UPDATE_TIME = 200;

	/**
	 * Bound to the main looper so the polling runnable touches views on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final View audioMode;

	private final BookController bookController;

	private final ActionBarController actionBarController;

	/**
	 * Read by onPrepared to decide whether to show the panel; restore sets it to the saved panel
	 * visibility.
	 */
	private boolean setIfAudioControlsNeedsToVisible = true;

	private boolean isLegacyAudioActive = false;

	/**
	 * When true, the next startAudio(String, int) keeps the singlePageAudioProgress already set by
	 * a slider drag instead of overwriting it, then clears the flag.
	 */
	public boolean didUserChangedProgressViaSeekBar = false;

	private boolean isRightPageAudioPlaying;

	private final Switch pseudoToggleHighlighting, pseudoToggleDualSpeedAudio;

	private boolean isSinglePageAudioPaused;

	/**
	 * Set when the user releases an audio slider at its maximum; stopAudio uses it to reset the
	 * play icon.
	 */
	private boolean isSeekBarDraggedtoLast;

	private boolean isSinglePageAudioPlaying = false;

	private int legacyAudioPlayingPageIndex;

	private boolean isChecked;

	private HighlightController highlightController;

	/**
	 * True while the user holds an audio slider thumb, so the polling runnable leaves the slider
	 * alone instead of fighting the drag.
	 */
	private boolean userIsChangingProgress;

	public BottomActionBarController(View ui, BookController bookController,
			ActionBarController actionBarController) {
		super();

		context = ui.getContext();
		this.bookController = bookController;
		this.actionBarController = actionBarController;

		// Panels
		audioMode = ui.findViewById(R.id.toggleAudioMode);
		pageControlPanel = (ViewGroup) ui
				.findViewById(R.id.pageScrubberControls);
		pageIndicator = (TextView) ui.findViewById(R.id.page_indicator);
		pageIndicator
				.setTypeface(ETextBooksApplication
						.getInstance()
						.getCustomTypeface().MARIAD_PRO_REGULAR);
		pageProgressSlider = (SeekBar) ui.findViewById(R.id.page_num_slider);

		// Slider values are zero-based page indexes, so 120 screen pages give a range of 0 to 119.
		pageProgressSlider.setMax(bookController.getScreenPageCount() - 1);
		pageProgressSlider
				.setOnSeekBarChangeListener(new PageNumSliderChangeListener());

		// Keeps the indicator and slider following page changes from any source; setProgress here
		// does not loop back, because the slider listener acts only on user changes.
		bookController.getControl().addPageChangedListener(
				new MultiplePageControl.OnPageChangedListener() {
					@Override
					public void onPageChanged(int page, boolean userChange) {
						updatePageIndicator(page);
						pageProgressSlider.setProgress(page);
					}
				});
		updatePageIndicator(bookController.getCurrentPage());
		
		audioControlPanel = (ViewGroup) ui
				.findViewById(R.id.audio_control_panel);
		// Controls
		audioProgressSlider = (SeekBar) audioControlPanel
				.findViewById(R.id.audio_progress_slider);

		audioPlay = (Button) ui.findViewById(R.id.audio_play);
		audioPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With per-page audio the highlight controller is told of the UI action before
				// play state flips.
				if (isSinglePageAudio) {
					highlightController.fireUiManipulate();
				}
				toggleAudioPlay();
			}

		});

		audioClose = (Button) ui.findViewById(R.id.audio_close);
		audioClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the panel as closed by the user before the player is released and the
				// panel hidden.
				highlightController.setAudioPanelHiddenByUser(true);
				highlightController.fireUiManipulate();
				closeAudio();
				if (isSinglePageAudio) {
					highlightController.isRightPageAudioPlaying = false;
				}
			}

		});

		pseudoToggleHighlighting = (Switch) ui
				.findViewById(R.id.toggle_highlighting);
		// Both switches stay disabled; the code only changes their visibility with the audio
		// panel.
		pseudoToggleHighlighting.setEnabled(false);
		pseudoToggleDualSpeedAudio = (Switch) ui
				.findViewById(R.id.toggle_dual_speed_2);
		pseudoToggleDualSpeedAudio.setEnabled(false);
	}

	private void initMediaPlayer() {
		// A fresh player is built for each start, since stopAudio releases and nulls the previous
		// one.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Seeks to the stored position before any playback: progress for the plain track,
				// the per-page offset otherwise.
				if (isLegacyAudioActive) {
					mp.seekTo(progress);
				} else {
					mp.seekTo(singlePageAudioProgress);
				}
				mediaPlayerReady = true;
				// When playback was not requested, the slider is set up instead; per-page audio
				// uses the combined duration from the highlight controller, the plain track the
				// file's own.
				if (playOnStart) {
					startMediaPlayer();
				} else if (isSinglePageAudio && !isLegacyAudioActive) {
					audioProgressSlider
							.setMax(highlightController.getTotalDurationDuringSinglePageAudio());
					audioProgressSlider.setProgress(singlePageAudioProgress);
				} else {
					audioProgressSlider.setMax(mp.getDuration());
					audioProgressSlider.setProgress(progress);
				}
				if (setIfAudioControlsNeedsToVisible) {
					showAudioControlPanel();
				}

			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Per-page audio hands completion to the highlight controller, which handles the
				// next page; the plain track resets its UI and releases the player.
				if (isSinglePageAudio && !isLegacyAudioActive) {
					highlightController.onCompletionSinglePageAudio();
				} else {
					audioPlay.setBackgroundResource(R.drawable.play_sound_drawable);
					audioProgressSlider.setProgress(0);
					stopAudio();
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Releases the player and hides the panel; returning false means the framework
				// also reports completion.
				closeAudio();
				return false;
			}
		});
		mediaPlayer
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
					}
				});
	}

	/**
	 * True only for per-page audio shown in double-page mode, where the slider spans two files.
	 */
	public boolean isDoublePageModeHavingSinglePageAudio() {
		MultiplePageControl.PageMode mode = ETextBooksApplication.getInstance()
				.getBookController().getControl()
				.getPageMode();
		return mode == MultiplePageControl.PageMode.Double && isSinglePageAudio;
	}

	/*
	 * 
	 * 
	 * 
	 * PLAYER CONTROL CODE
	 */

	public void toggleAudioPlay() {
		// With no prepared player, playback starts over from the stored audioSource at position 0,
		// unless a slider drag set didUserChangedProgressViaSeekBar; otherwise it pauses or
		// resumes.
		if (!mediaPlayerReady) {
			startAudio(audioSource);
		} else {
			if (mediaPlayer.isPlaying())
				pauseMediaPlayer();
			else
				startMediaPlayer();
		}

	}

	private void startMediaPlayer() {
		// Polling starts with playback; the runnable stops rescheduling itself once the player is
		// no longer playing.
		mediaPlayer.start();
		startAudioProgressUpdateThread();
		audioPlay.setBackgroundResource(R.drawable.pause_drawable);
		if (isSinglePageAudio && !isLegacyAudioActive) {
			isSinglePageAudioPaused = false;
			isSinglePageAudioPlaying = true;
		}
	}

	private void pauseMediaPlayer() {
		if (isSinglePageAudio) {
			isSinglePageAudioPaused = true;
			isSinglePageAudioPlaying = false;
			// The position is stored before pausing so a later restore or restart can seek back to
			// it.
			singlePageAudioProgress = mediaPlayer.getCurrentPosition();
		}
		mediaPlayer.pause();
		audioPlay.setBackgroundResource(R.drawable.play_sound_drawable);
	}

	public void showAudioControlPanel() {
		audioPanelVisible = true;
		if (isSinglePageAudio) {
			pseudoToggleHighlighting.setVisibility(View.VISIBLE);
			pseudoToggleDualSpeedAudio.setVisibility(View.VISIBLE);
		}
		// The audio panel and page scrubber take the same space, so showing one hides the other.
		audioControlPanel.setVisibility(View.VISIBLE);
		pageControlPanel.setVisibility(View.GONE);
		ETextBooksApplication.getInstance().getHighlightController().maintainSidePanelButtonsState(true);

	}

	public void hideAudioControlPanel() {
		audioPanelVisible = false;
		if (isSinglePageAudio) {
			pseudoToggleHighlighting.setVisibility(View.GONE);
			pseudoToggleDualSpeedAudio.setVisibility(View.GONE);
		}
		audioControlPanel.setVisibility(View.GONE);
		pageControlPanel.setVisibility(View.VISIBLE);
		ETextBooksApplication.getInstance().getHighlightController().maintainSidePanelButtonsState(false);
	}

	public ViewGroup getAudioControlPanel() {
		return audioControlPanel;
	}

	public Button getPseudoToggleHighlighting() {
		return pseudoToggleHighlighting;
	}

	public void startAudio(String audioSource) {
		// Playback is requested up front so onPrepared starts the player as soon as it is ready.
		playOnStart = true;

		// hack tempfile name check
		if (audioSource.equals(LEGACY_AUDIO_FILE_NAME)) {
			isLegacyAudioActive = true;
		} else if (audioSource.equals(SINGLE_PAGE_AUDIO_FILE_NAME)) {
			isLegacyAudioActive = false;
			highlightController.setHighlighterHasFinishedPlaying(false);
		}
		startAudio(audioSource, 0);
	}

	private void startAudio(String audioSource, int progress) {
		// Releases any previous player first, so only one is ever alive.
		stopAudio();
		if (isLegacyAudioActive) {
			this.progress = progress;
		}
		// A drag while nothing was playing has already stored the target offset, so it is kept and
		// the flag consumed; otherwise both counters take the given start position.
		if (!didUserChangedProgressViaSeekBar) {
			singlePageAudioProgress = progress;
			this.progress = progress;
		} else {
			didUserChangedProgressViaSeekBar = false;
		}
		this.audioSource = audioSource;

		// Stops any running highlight playback and hides its controls before this player takes
		// over.
		if (highlightController.isPlaying()) {
			highlightController.stopHighlighting();
			highlightController.setAudioPanelHiddenByUser(true);
			highlightController.setAudioControlsVisible(false);
		}

		// mediaPlayer
		initMediaPlayer();
		try {
			setDataSourceFromPrivateFile(audioSource);
			// Preparation is asynchronous; onPrepared continues the start.
			mediaPlayer.prepareAsync();

		} catch (Exception e) {
			// On failure the method returns before a slider listener is attached, leaving the
			// player unprepared.
			e.printStackTrace();
			return;
		}
		// Per-page audio gets the listener that maps the combined slider onto two files; the plain
		// track gets a direct one.
		if (!isLegacyAudioActive) {
			audioProgressSlider
					.setOnSeekBarChangeListener(new SinglePageAudioTwoPageModeSeekBarListener());
		} else {
			audioProgressSlider.setOnSeekBarChangeListener(new AudioSeekBarListener());
		}
	}

	public void closeAudio() {
		stopAudio();
		hideAudioControlPanel();
	}

	public void stopAudio() {
		// Clearing readiness first stops the polling runnable and blocks player calls guarded by
		// this flag.
		mediaPlayerReady = false;
		if (isSinglePageAudio) {
			isSinglePageAudioPaused = false;
			isSinglePageAudioPlaying = false;
		}
		// The null check lets this run repeatedly, for example from both closeAudio and dispose.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// The play icon is reset here only after a drag to the end, and not when per-page audio is
		// shown in double-page mode.
		if (!isDoublePageModeHavingSinglePageAudio() && isSeekBarDraggedtoLast) {
			audioPlay.setBackgroundResource(R.drawable.play_sound_drawable);
			isSeekBarDraggedtoLast = false;
		}
	}

	private void startAudioProgressUpdateThread() {
		// Syncs the slider once now, then schedules the repeating runnable.
		if (!isLegacyAudioActive) {
			if (mediaPlayerReady) {
				audioProgressSlider
						.setMax(highlightController.getTotalDurationDuringSinglePageAudio());
				// On the right page the slider shows left duration plus current position, so a
				// 30000 ms left page and 5000 ms into the right give 35000.
				if (highlightController.isRightPageAudioPlaying) {
					singlePageAudioProgress = mediaPlayer.getCurrentPosition();
					audioProgressSlider.setProgress(highlightController.leftPageSingleAudioDuration
							+ singlePageAudioProgress);
				} else {
					singlePageAudioProgress = mediaPlayer.getCurrentPosition();
				}
			}
		} else {
			if (mediaPlayerReady) {
				audioProgressSlider.setProgress(mediaPlayer
						.getCurrentPosition());
				audioProgressSlider.setMax(mediaPlayer.getDuration());
			} else {
				audioProgressSlider.setProgress(progress);
			}
		}
		// Removing first keeps a second start from running two polling loops at once.
		handler.removeCallbacks(updateAudioSeekBarThread);
		handler.postDelayed(updateAudioSeekBarThread,
				AUDIO_PROGRESS_UPDATE_TIME);
	}

	public void updatePageIndicator(int page) {
		String pattern = pageIndicator.getResources().getString(
				R.string.page_number_pattern);
		int viewNumber = 0;
		// In single mode the page is a zero-based index with negative values for the cover, so
		// index 4 shows as 5 and the cover as 1.
		if (bookController.getControl().getPageMode() == MultiplePageControl.PageMode.Single) {
			viewNumber = page;
			if (page < 0) // cover
				page = 1;
			else
				page = page + 1;
		} else {
			// In double mode the view number from book2view is shown, with 0 or below treated as
			// the cover.
			viewNumber = bookController.getControl().book2view(page);
			if (viewNumber <= 0) { // cover
				page = 1;
			} else
				page = viewNumber;
		}
		String str = String.format(pattern, page, bookController.getScreenPageCount());
		
		// In double mode the spread is bold if either viewNumber or viewNumber minus 1 is
		// bookmarked; the bold tag is rendered through Html.fromHtml.
		if (bookController.getControl().isBookmarked(viewNumber)
				|| (bookController.getControl().getPageMode() == MultiplePageControl.PageMode.Double && bookController.getControl().isBookmarked(viewNumber - 1))) {
			str = "<b>" + str + "</b>";
		}
		
		currentPageFormatted = str;
		
		pageIndicator.setText(Html.fromHtml(currentPageFormatted));
		setCurrentPageIndicator(page);
	}

	public int getCurrentPageIndicator() {
		return currentPageIndicator;
	}

	public void setCurrentPageIndicator(int toDisplay) {
		currentPageIndicator = toDisplay;
	}

	/*
	 * 
	 * 
	 * 
	 * LIFECYCLE CODE
	 */

	public void onSaveInstanceState(Bundle outState) {
		outState.putString(CURRENT_PAGE_TAG, currentPageFormatted);

		outState.putString(AUDIO_SOURCE, audioSource);
		outState.putBoolean(AUDIO_PANEL_VISIBLE, audioPanelVisible);
		outState.putBoolean(IS_SINGLE_PAGE_AUDIO, isSinglePageAudio);
		if (mediaPlayerReady) {
			// The live player position is saved when prepared, the stored one otherwise;
			// AUDIO_PLAYING is written only when prepared, so it reads back as false otherwise.
			outState.putInt(AUDIO_PROGRESS, mediaPlayer.getCurrentPosition());
			outState.putBoolean(AUDIO_PLAYING, mediaPlayer.isPlaying());
		} else {
			outState.putInt(AUDIO_PROGRESS, progress);
		}
			outState.putInt(SINGLE_PAGE_AUDIO_PROGRESS, singlePageAudioProgress);
			outState.putBoolean(DID_AUDIO_SWITCHED_VIA_SEEK_BAR , didUserChangedProgressViaSeekBar);
			outState.putBoolean(IS_RIGHT_PAGE_AUDIO_PLAYING , isRightPageAudioPlaying);
			outState.putBoolean(IS_LEGACY_AUDIO_ACTIVE, isLegacyAudioActive);
			outState.putBoolean(IS_SEEKBAR_DRAGGED_TO_LAST, isSeekBarDraggedtoLast);
			outState.putBoolean(IS_SINGLE_PAGE_AUDIO_PAUSED, isSinglePageAudioPaused);
			outState.putBoolean(IS_SINGLE_PAGE_AUDIO_PLAYING,isSinglePageAudioPlaying);
			outState.putInt(LEGACY_AUDIO_PLAYING_PAGE_NUMBER, legacyAudioPlayingPageIndex);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		currentPageFormatted = savedInstanceState.getString(CURRENT_PAGE_TAG);
		if (currentPageFormatted != null) {
			pageIndicator.setText(Html.fromHtml(currentPageFormatted));
		}

		audioSource = savedInstanceState.getString(AUDIO_SOURCE);
		audioPanelVisible = savedInstanceState.getBoolean(AUDIO_PANEL_VISIBLE);
		progress = savedInstanceState.getInt(AUDIO_PROGRESS);
		singlePageAudioProgress = savedInstanceState.getInt(SINGLE_PAGE_AUDIO_PROGRESS);
		isSinglePageAudio = savedInstanceState.getBoolean(IS_SINGLE_PAGE_AUDIO);
		isLegacyAudioActive = savedInstanceState.getBoolean(IS_LEGACY_AUDIO_ACTIVE);
		isSinglePageAudioPaused = savedInstanceState.getBoolean(IS_SINGLE_PAGE_AUDIO_PAUSED);
		isSinglePageAudioPlaying = savedInstanceState.getBoolean(IS_SINGLE_PAGE_AUDIO_PLAYING);
		isSeekBarDraggedtoLast = savedInstanceState.getBoolean(IS_SEEKBAR_DRAGGED_TO_LAST);
		legacyAudioPlayingPageIndex = savedInstanceState.getInt(LEGACY_AUDIO_PLAYING_PAGE_NUMBER);
		
		
		// The slider is restored from whichever counter the active mode uses.
		if (isSinglePageAudio && !isLegacyAudioActive) {
			
			audioProgressSlider.setProgress(singlePageAudioProgress);
		} else {
			audioProgressSlider.setProgress(progress);
		}
		
		if (audioSource != null) {
			playOnStart = savedInstanceState.getBoolean(AUDIO_PLAYING);

			// The plain track restarts only if its panel was visible, at the saved position,
			// playing only if it was playing when saved.
			if (audioPanelVisible && isLegacyAudioActive) {
				startAudio(audioSource, progress);
			}
			
			if(!isLegacyAudioActive && isSinglePageAudio)
			{
				didUserChangedProgressViaSeekBar = savedInstanceState.getBoolean(DID_AUDIO_SWITCHED_VIA_SEEK_BAR);
				
				setIfAudioControlsNeedsToVisible= audioPanelVisible;
				
				isRightPageAudioPlaying = savedInstanceState.getBoolean(IS_RIGHT_PAGE_AUDIO_PLAYING);
				highlightController.isRightPageAudioPlaying = isRightPageAudioPlaying;
				
				// A paused per-page track shows its panel and position without starting, and sets
				// the drag flag so the next start keeps that position.
				if(setIfAudioControlsNeedsToVisible && isSinglePageAudioPaused)
				{
					showAudioControlPanel();
					updateAudioControlPanel();
					didUserChangedProgressViaSeekBar = true;
				}
				// A per-page track that was playing, or whose panel was visible and not paused,
				// restarts at its saved per-page offset.
				if((audioPanelVisible && !isSinglePageAudioPaused) || isSinglePageAudioPlaying)
				{
					startAudio(audioSource, singlePageAudioProgress);
				}
			}
		}

	}

	/**
	 * Puts the combined position on the slider: the per-page offset alone on the left page, left
	 * duration plus offset on the right.
	 */
	private void updateAudioControlPanel() {
			audioProgressSlider.setMax(highlightController.getTotalDurationDuringSinglePageAudio());
			if(!isRightPageAudioPlaying)
			{
				audioProgressSlider.setProgress(singlePageAudioProgress); 
			}
			else
			{
				audioProgressSlider.setProgress(highlightController.leftPageSingleAudioDuration + singlePageAudioProgress);
			}
	}

	public void onStartActivity() {
		// Resumes only if the player was playing when the activity stopped, as recorded by
		// onStopActivity.
		if (mediaPlayerReady && playOnStart) {
			startMediaPlayer();
		}
	}

	public void onStopActivity() {
		if (mediaPlayerReady) {
			// Remembers whether the player was playing before pausing, so onStartActivity resumes
			// only in that case.
			playOnStart = mediaPlayer.isPlaying();
			pauseMediaPlayer();
		}
	}

	/*
	 * 
	 * IMPLEMENTED INTERFACES
	 * 
	 * 
	 */

	@Override
	public void dispose() {
		// Releases the player so no audio outlives the controller.
		stopAudio();
	}

	/*
	 * 
	 * 
	 * 
	 * NONCLEAN AND LEGACY CODE
	 */

	private Runnable updateAudioSeekBarThread = new Runnable() {
		@Override
		public void run() {
			// The runnable reschedules only while the player is prepared and playing, so pausing
			// or stopping ends the loop until startMediaPlayer or resumeAudio restarts it.
			if (mediaPlayerReady && mediaPlayer.isPlaying()) {
				if (isLegacyAudioActive) {
					if (!userIsChangingProgress) {
						audioProgressSlider.setMax(mediaPlayer.getDuration());
						audioProgressSlider.setProgress(mediaPlayer
								.getCurrentPosition());
					}
				} else {
					if (!userIsChangingProgress) { // setting up progress / duration renderer
						audioProgressSlider
								.setMax(highlightController
										.getTotalDurationDuringSinglePageAudio());
						
						// On the right page the slider value adds the left page's duration; on the
						// left page the per-page offset is also stored.
						if(highlightController.isRightPageAudioPlaying)
						{
							audioProgressSlider
								.setProgress(highlightController.leftPageSingleAudioDuration
										+ mediaPlayer.getCurrentPosition());
						}
						else
						{
							singlePageAudioProgress = mediaPlayer.getCurrentPosition();
							audioProgressSlider
							.setProgress(singlePageAudioProgress);
						}
					}
				}
				handler.postDelayed(this,
						AUDIO_PROGRESS_UPDATE_TIME);
			}
		}
	};

	public boolean isSinglePageAudioPlaying() {
		// Derived from the live player and flags, so it can differ from the
		// isSinglePageAudioPlaying field.
		return (mediaPlayer != null) && isSinglePageAudio
				&& !isSinglePageAudioPaused && mediaPlayerReady;
	}

	public void setIsSinglePageAudio(boolean isSinglePageAudio) {
		this.isSinglePageAudio = isSinglePageAudio;
	}

	public boolean isSinglePageAudioPaused() {
		return isSinglePageAudioPaused;
	}

	public void resetSinglePageAudio() {
		audioPlay.setBackgroundResource(R.drawable.play_sound_drawable);
		singlePageAudioProgress = 0;
		audioProgressSlider.setProgress(singlePageAudioProgress);
		// Zeroes the per-page position and slider before releasing the player.
		stopAudio();
	}

	/**
	 * The source is a file in the app's private files directory; the stream is closed once the
	 * player holds it.
	 */
	private void setDataSourceFromPrivateFile(String fileName) throws IOException {
		// openFileInput reads from the app's private files directory and throws when the file is
		// missing, which callers catch.
		FileInputStream audioInput = context.openFileInput(fileName);
		try {
			mediaPlayer.setDataSource(audioInput.getFD());
		} finally {
			audioInput.close();
		}
	}

	public void setAudioProgressBarToZero() {
		singlePageAudioProgress = 0;
		audioProgressSlider.setProgress(singlePageAudioProgress);
	}


	public void setPlayButtonEnabled(boolean hasCurrentPagesMediaOverlay) {
		audioPlay.setEnabled(hasCurrentPagesMediaOverlay);
	}

	public void setNewPageDataSource(String highlightedAudioTempFileName) {
		// Does nothing without a live player; reset returns it to idle so a new source can be set
		// and prepared.
		if (mediaPlayer != null) {
			try {
				// Only primes the player with the new page's file; playback does not start.
				mediaPlayerReady = false;
				playOnStart = false;
				mediaPlayer.reset();
				setDataSourceFromPrivateFile(highlightedAudioTempFileName);
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				Log.e(CURRENT_PAGE_TAG,
						"error in setNewPageDataSource!!!");
			}
		}
	}

	public void resetAudioUi() {
		audioProgressSlider.setProgress(0);
		audioPlay.setBackgroundResource(R.drawable.play_sound_drawable);
	}

	public void setIfAudioControlsNeedsToVisible(boolean controlsShouldBe) {
		setIfAudioControlsNeedsToVisible = controlsShouldBe;
	}

	public void pauseAudio() {
		// Like pauseMediaPlayer but leaves the play icon unchanged; it needs a live player.
		if (isSinglePageAudio) {
			isSinglePageAudioPaused = true;
			isSinglePageAudioPlaying = false;
			singlePageAudioProgress = mediaPlayer.getCurrentPosition();
		}
		mediaPlayer.pause();
	}

	public int getCurretMediaPlayerPosition() {
		// Returns 0 when no player exists.
		return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
	}

	public void seekMediaPlayerTo(int oldPosition) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(oldPosition);
		}

	}

	public void resetAudioProgress() {
		singlePageAudioProgress = 0;
	}

	public void updateSinglePageAudioProgressBarProperties() {
		audioProgressSlider.setMax(highlightController
				.getTotalDurationDuringSinglePageAudio());
		// Needs a live player, since it reads its current position.
		singlePageAudioProgress = mediaPlayer.getCurrentPosition();

	}

	public void setIsRightPageAudioPlaying(boolean isrightpageaudio) {
		isRightPageAudioPlaying = isrightpageaudio;

	}

	public void attachListenerToSeekBarIfNeeded() {
		// Only per-page audio needs the two-file slider mapping and combined maximum.
		if (!isLegacyAudioActive) {
			audioProgressSlider
					.setOnSeekBarChangeListener(new SinglePageAudioTwoPageModeSeekBarListener());
			audioProgressSlider
					.setMax(highlightController.getTotalDurationDuringSinglePageAudio());
		}
	}

	public void onPageViewModeChanged(boolean isChecked) {
		// The mode change is deferred; changePageViewModeIfNeeded applies it once, true meaning
		// double-page.
		actionBarController.getSlidingPanelController().hide();
		userChangedPageMode = true;
		this.isChecked = isChecked;
	}

	public void changePageViewModeIfNeeded() {
		if (userChangedPageMode) {
			bookController.setPageMode((isChecked? MultiplePageControl.PageMode.Double: MultiplePageControl.PageMode.Single), null);
			userChangedPageMode = false;
		}
	}

	public void resumeAudio() {
		if (mediaPlayer != null) {

			mediaPlayer.start();
			startAudioProgressUpdateThread();
			if (isSinglePageAudio) {
				isSinglePageAudioPaused = false;
				isSinglePageAudioPlaying = true;
			}
		}
	}

	public void setHighlightControllerInstance(HighlightController highlightController) {
		this.highlightController = highlightController;
	}
	
	public void setLegacyAudioPlayPageIndex(int page) {
		legacyAudioPlayingPageIndex = page;
	}
	
	public void controlEmbeddedAudio() {
		if (isLegacyAudioActive && !isSinglePageAudio) {
			// The plain track is closed when single-page mode is active and its stored page index
			// is even, for example index 4 closes it and index 3 does not.
			if ((legacyAudioPlayingPageIndex % 2 == 0) && bookController.getControl().getPageMode().equals(MultiplePageControl.PageMode.Single)) {
				closeAudio();
			}
		}
	}

	/*
	 * 
	 * 
	 * 
	 * SEEK BAR LISTENER
	 */

	private class SinglePageAudioTwoPageModeSeekBarListener implements
			SeekBar.OnSeekBarChangeListener {

		/**
		 * Shadows the outer field and holds the combined slider value from the last user change;
		 * writes to the outer counter are made explicit with the qualified name.
		 */
		private int singlePageAudioProgress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				singlePageAudioProgress = progress;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			userIsChangingProgress = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			userIsChangingProgress = false;
			// Releasing at or past the maximum stops playback and marks the drag so stopAudio
			// resets the icon.
			if (singlePageAudioProgress >= seekBar.getMax()) {
				isSeekBarDraggedtoLast = true;
				stopAudio();
			} else {

				if (mediaPlayerReady) {
					MultiplePageControl.PageMode mode = ETextBooksApplication.getInstance()
							.getBookController()
							.getControl().getPageMode();

					if (mode == MultiplePageControl.PageMode.Double) {

						// Values up to the left duration belong to the left page: with a 30000 ms
						// left page, releasing at 42000 while the left page plays stores 12000 and
						// switches to the right, while 20000 on the right page stores 20000 and
						// switches left.
						if (singlePageAudioProgress <= highlightController.leftPageSingleAudioDuration) {
							if (!highlightController.isRightPageAudioPlaying) {
								mediaPlayer
										.seekTo(singlePageAudioProgress);
							} else {
								BottomActionBarController.this.singlePageAudioProgress = singlePageAudioProgress;
								highlightController.isRightPageAudioPlaying = false;
								didUserChangedProgressViaSeekBar = true;
								highlightController.switchAudioPlayPage();
							}

						} else {
							if (highlightController.isRightPageAudioPlaying) {
								mediaPlayer
										.seekTo(singlePageAudioProgress
												- highlightController.leftPageSingleAudioDuration);
							} else {
								BottomActionBarController.this.singlePageAudioProgress = singlePageAudioProgress
										- highlightController.leftPageSingleAudioDuration;
								highlightController.isRightPageAudioPlaying = true;
								didUserChangedProgressViaSeekBar = true;
								highlightController.switchAudioPlayPage();
							}

						}
					} else {
						// In single-page mode the slider maps straight onto the one file.
						mediaPlayer.seekTo(singlePageAudioProgress);
					}
				} else {
						// With no prepared player the target is only stored; in double-page mode a
						// value past the left duration becomes a right-page offset and the
						// right-page highlighter is set up, and the flag makes the next start keep
						// it.
						BottomActionBarController.this.singlePageAudioProgress = singlePageAudioProgress;
						MultiplePageControl.PageMode mode = ETextBooksApplication.getInstance().getBookController().getControl().getPageMode();
						if (mode == MultiplePageControl.PageMode.Double && singlePageAudioProgress > highlightController.leftPageSingleAudioDuration) {
							isRightPageAudioPlaying = true;
							highlightController.isRightPageAudioPlaying = isRightPageAudioPlaying;
							BottomActionBarController.this.singlePageAudioProgress -= highlightController.leftPageSingleAudioDuration;
							highlightController.safeInitHighlighterForRightPage();
						}
					
					didUserChangedProgressViaSeekBar = true;
				}
			}
		}
	}

	private class PageNumSliderChangeListener implements
			SeekBar.OnSeekBarChangeListener {

		/**
		 * Slider position at touch start, restored if showing the chosen page throws.
		 */
		private int last = 0;

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			try {
				bookController.showPage(seekBar.getProgress(), true);
			} catch (Exception ex) {
				seekBar.setProgress(last);
			}
			// The sliding panel is hidden whether or not the page change succeeded.
			actionBarController.getSlidingPanelController().hide();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			last = seekBar.getProgress();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				// The indicator follows the drag live, but the page itself changes only on
				// release.
				updatePageIndicator(progress);
			}
		}
	}

	private class AudioSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		private int audioBarProgress;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				audioBarProgress = progress;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			userIsChangingProgress = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			userIsChangingProgress = false;
			// Releasing at or past the maximum stops the track; otherwise a prepared player seeks
			// straight to the chosen millisecond.
			if (audioBarProgress >= seekBar.getMax()) {
				isSeekBarDraggedtoLast = true;
				stopAudio();
			} else {
				if (mediaPlayerReady) {
					mediaPlayer.seekTo(audioBarProgress);
				}
			}
		}
	}
	
}
