/*
 * Drives one MediaPlayer for the clips of a page and tracks whether its current source is prepared
 * and whether playback was stopped. AudioOperation calls setDataSourceIfNeeded in prepare, then
 * seek and start; a start after stop reloads the source first. The two single-page methods instead
 * copy the current source's file, located by the part from "/OPS" on, into a temp file and hand
 * its name to the action bar controllers.
 */
package com.solrirel.etextbooks2.reading.smil.highlight;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.reading.bars.ActionBarController;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.util.IOUtil;

public class AudioManager {

	private String dataSource;
	private boolean stop;
	private boolean prepared;
	/**
	 * Seeks closer than this many ms to the current position are skipped, e.g. at 1000 a seek to
	 * 1100 is ignored but one to 1200 moves the player.
	 */
	private final int seekThreshold = 150;
	private final MediaPlayer mediaPlayer;
	private static final String TEMP_FILE_NAME="singlePageAudioTempFile";
	private static final String OPS_CONCATINATION = "OPS";
	private static final String REG_EX =  "/" + OPS_CONCATINATION;
	private final String LOG_TAG = AudioManager.class.getSimpleName();
	/**
	 * Fetched from the application on each successful single-page call.
	 */
	ActionBarController actionBarController;
	
	public AudioManager() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		});
	}
	
	public void setDataSourceIfNeeded(String dataSource) {
		// Skips reset and prepare when the unchanged source is already prepared. The argument must be
		// non-null.
		if (!prepared || !dataSource.equals(this.dataSource)) {
			setDataSourceImmediately(dataSource);
		}
	}
	
	public void setDataSourceImmediately(String dataSource) {
		Log.d(LOG_TAG, "setDataSourceImmediately");
		Log.d(LOG_TAG, "path = " + dataSource);
		this.dataSource = dataSource;
		resetPlayerForDataSource(dataSource);
	}
	
	/**
	 * Prepares synchronously and rewinds to 0. On failure the exception is printed, the next
	 * setDataSourceIfNeeded call reloads the source, and stop keeps its previous value.
	 */
	private void resetPlayerForDataSource(String dataSource) {
		prepared = false;
		try {
			mediaPlayer.reset();
			mediaPlayer.setDataSource(dataSource);
			mediaPlayer.prepare();
			mediaPlayer.seekTo(0);
			this.stop = false;
			prepared = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void start() {
		// A stopped player must be reset and prepared again before it can start; the reset also
		// rewinds to 0.
		if (stop) {
			resetPlayerForDataSource(this.dataSource);
			stop = false;
		}
		mediaPlayer.start();
	}
	
	public void stop() {
		mediaPlayer.stop();
		// Clearing the source makes the next setDataSourceIfNeeded reload even an unchanged clip.
		dataSource = null;
		this.stop = true;
	}
	
	public void pause() {
		mediaPlayer.pause();
	}
	
	public void resume() {
		mediaPlayer.start();
	}
	
	public void seek(int value) {
		if (Math.abs(value - mediaPlayer.getCurrentPosition()) > seekThreshold) {
			Log.d(LOG_TAG, "real seek");
			mediaPlayer.seekTo(value);
		}
	}
	
	public void performSinglePageAudio() {
			ETextBooksApplication app = ETextBooksApplication.getInstance();
			Context ctx = app.getBaseContext();
			EpubBook book = ((WebPageViewFactory) app.getBookController().getDelegate()
					.getPageViewFactory()).getBook();
			// split takes a regex; a source like "content/book/OPS/audio/p1.mp3" yields two parts,
			// and "OPS" plus "/audio/p1.mp3" gives the book path "OPS/audio/p1.mp3". Any other
			// part count is logged and nothing plays.
			String[] splittedPathArray = dataSource.split(REG_EX);
			if (splittedPathArray.length == 2) {
				String manipulatedDataSource = OPS_CONCATINATION
						+ splittedPathArray[1];
				if (IOUtil.createTempFile(ctx, book, manipulatedDataSource,
						TEMP_FILE_NAME)) {
					actionBarController = ETextBooksApplication.getInstance()
							.getActionBarController();
					actionBarController.setIsSinglePageAudio(true);
					actionBarController.startAudio(TEMP_FILE_NAME);
				}

			} else {
				Log.i(LOG_TAG, "Single Page Audio File Path Couldn't be extracted.");
			}

	}
	
	public void setNewPageDataSource() {
		ETextBooksApplication app = ETextBooksApplication.getInstance();
		Context ctx = app.getBaseContext();
		EpubBook book = ((WebPageViewFactory) app.getBookController().getDelegate()
				.getPageViewFactory()).getBook();
		// Same path extraction as above; on success the temp file name goes to the bottom bar as
		// the new page source, and failures are silent.
		String[] splittedPathArray = dataSource.split(REG_EX);
		if (splittedPathArray.length == 2) {
			String manipulatedDataSource = OPS_CONCATINATION
					+ splittedPathArray[1];
			if (IOUtil.createTempFile(ctx, book, manipulatedDataSource,
					TEMP_FILE_NAME)) {
				actionBarController = ETextBooksApplication.getInstance()
						.getActionBarController();
				actionBarController.getBottomActionBarController()
						.setNewPageDataSource(TEMP_FILE_NAME);
			}

		}
	}
}
