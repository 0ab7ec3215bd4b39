/*
 * Couples audio playback with synchronized text highlighting for the pages on screen, in one-page
 * or two-page layouts. One HighlighterProcess at a time is held in a field. It is built per page
 * from the audio and highlight queues of the SmilProvider. Button clicks, page turns, layout
 * changes and lifecycle callbacks stop, rebuild or restart it, and HighLighterListener moves
 * playback from a left page to its right page when the left page finishes. When the page is
 * flagged as having a single audio file, play state and progress go through the bottom action bar
 * controller instead of the local seek bar. The seek bar spans the highlight operations of both
 * visible pages, and its state is written to and restored from a Bundle.
 */
package com.solrirel.etextbooks2.reading.rendering.audiohighlight;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.reading.bars.ActionBarController;
import com.solrirel.etextbooks2.reading.bars.BottomActionBarController;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.reading.smil.SmilProvider;
import com.solrirel.etextbooks2.reading.smil.highlight.HighlighterProcess;
import com.solrirel.etextbooks2.reading.smil.operation.OperationsQueue;
import com.solrirel.etextbooks2.reading.smil.operation.ProcessListener;

import javax.xml.namespace.QName;

public class HighlightController {
    private final String LOG_TAG = HighlightController.class.getSimpleName();
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; the string values are
     * what persist, so changing one stops older saved bundles from restoring that entry.
     */
    private static final String PAGE_WITH_AUDIO_PLAY_KEY = "pageWithAudioPlay";
    private static final String AUDIO_PLAY_KEY = "audioPlaing";
    private static final String AUDIO_PAUSED_KEY = "audioPaused";
    private static final String AUDIO_POSITION_KEY = "audioPosition";
    private static final String TEXT_HIGHLIGHT_ENABLED_KEY = "textHighlighitEnabled";
    private static final String DUAL_SPEED_ENABLED_KEY = "dualSpeedEnabled";

    private View pageScrubberControls;
    private View audioScrubberControls;

    private View playButton;
    private View toggleAudioModeButton;
    private Switch toggleHighlightButton;
    private Switch toggleDualSpeed;
    private SeekBar audioSeekBar;

    private ActionBarController actionBarController;
    private HighlighterProcess highlighter;

    /**
     * Set in the single-audio path when, in two-page mode, the right page of the spread is the
     * only one with a media overlay.
     */
    public  boolean isOnlyRightPageAudioAvailable;

    private final View bottomControlPanel;
    private final View sideToolPanel;
    /**
     * Read and cleared by maintainSidePanelButtonsState: when set, hiding the audio controls also
     * unchecks the side panel's audio radio button.
     */
    protected boolean audioPanelHiddenByUser;

    /**
     * True between the start and end of a seek bar drag; while set, the listener's progress
     * callbacks leave the bar where the user holds it.
     */
    private boolean userIsChangingProgress;
    private final MultiplePageControl bookControl;
    private final ReadableUnit currentBook;
    /**
     * Set on restore when audio had been playing; onWindowFocusChanged then starts playback at
     * storedPosition and clears it.
     */
    private boolean playAudioOnFocusGained;
    /**
     * Audio position from the restored bundle, in the units returned by highlighter.getPosition().
     */
    private int storedPosition;
    /**
     * Page index the current highlighter was built for; becomes -1 when a restored bundle lacks
     * the page key.
     */
    private int playingPageIndex;
    private final SmilProvider smilProvider;
    /**
     * A single listener instance is attached to every highlighter created in initHighlighter.
     */
    private final ProcessListener highlighterListener=new HighLighterListener();
    private static final String IS_THIS_SINGLE_AUDIO_PAGE ="IS_THIS_SINGLE_AUDIO_PAGE";
    /**
     * Chooses between the local seek bar path and the bottom action bar path; refreshed from the
     * highlighter in startHighlighting and onPageModeChanged.
     */
    private boolean isThisPageHavingSingleAudioFile=false;
    private boolean textHighlightEnabled=true;
    private boolean dualSpeedAudioEnabled=false;
    /**
     * For Epub3 books this becomes true only when the package metadata has a media:active-class
     * property; for other formats it stays true.
     */
    private boolean isHighlightAvailable=true;

    private OnUIManipulateListener onUIManipulateListener;
    /**
     * -1 means not yet computed; page and layout changes reset it so getTotalOperationsCount
     * recomputes for the new spread.
     */
    private int currentPagesTotalHighlightOperationsCount=-1;
    private int totalDurationSinglePageAudio=-1;

    public boolean singlePageLevelAudioFinishedPlaying;




    /**
     * Each assignment is mirrored to the bottom action bar controller so its progress display
     * knows which half of the spread is sounding.
     */
    public boolean isRightPageAudioPlaying=false;
    /**
     * Set by onActivityStop when it paused running audio, so onActivityStart resumes only audio
     * that this class paused itself.
     */
    boolean playOnStart;

    /**
     * End time of the left page's audio queue, recorded by getTotalDurationDuringSinglePageAudio
     * in two-page mode and reset to -1 on each page change.
     */
    public int leftPageSingleAudioDuration=-1;
    /**
     * Set when the last page of the spread finishes playing. It makes stopHighlighting and
     * isAudioPlaying report activity, but onPageChanged then declines to auto-start, and clears it
     * afterwards.
     */
    private boolean highlighterHasFinishedPlaying;


    public HighlightController(SmilProvider smilProvider, MultiplePageControl bookControl, ReadableUnit currentBook,
                               View bottomControlPanel, View sideToolPanel)
    {
        this.bottomControlPanel=bottomControlPanel;
        this.sideToolPanel=sideToolPanel;
        this.bookControl=bookControl;
        this.currentBook=currentBook;
        this.smilProvider=smilProvider;

        // Views are found in the bottom panel first and then in the side panel, so each id is
        // expected in one of the two.
        pageScrubberControls=findViewById(R.id.pageScrubberControls);
        audioScrubberControls=findViewById(R.id.audioScrubberControls);
        audioSeekBar=(SeekBar) findViewById(R.id.audio_position_slider);
        audioSeekBar.setOnSeekBarChangeListener(new SeekBarListener());


        playButton=findViewById(R.id.audioPlay);
        // Plays or pauses the spread. With dual speed on, the button acts only when a visible page
        // has dual audio; otherwise it needs any media overlay.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
            	fireUiManipulate();
            	boolean pageHasAudio = hasCurrentPagesMediaOverlay();
                if (dualSpeedAudioEnabled)
                {
                	boolean pageHasFastAudio = hasCurrentPagesDualAudio();
                	
                	if(pageHasFastAudio)
                		toggleAudioPlayback();
                	
                	
                }
                else
                {
                	if (pageHasAudio) toggleAudioPlayback();
                }
            }
        });

        toggleAudioModeButton=findViewById(R.id.toggleAudioMode);
        // When the audio scrubber is hidden and the pseudo toggle is hidden too, playback
        // restarts. stopHighlighting nulls the highlighter, so toggleAudioPlayback takes its start
        // branch. When the pseudo toggle is visible on a single-audio page, the action bar's audio
        // panel is closed instead.
        toggleAudioModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if((audioScrubberControls).getVisibility()!= View.VISIBLE) {
                    if (actionBarController.getPseudoToggleHighlighting().getVisibility() != View.VISIBLE) {

                        stopHighlighting();
                        toggleAudioPlayback();

                        if (!isThisPageHavingSingleAudioFile) {
                            setAudioControlsVisible(true);

                        }
                        else
                        {
                            actionBarController.getBottomActionBarController().setIfAudioControlsNeedsToVisible(true);

                        }

                    } else {
                        if (isThisPageHavingSingleAudioFile) {
                            setAudioPanelHiddenByUser(true);
                            actionBarController.hideAudioControlPanel();
                            isRightPageAudioPlaying = false;
                            actionBarController.getBottomActionBarController().setIsRightPageAudioPlaying(isRightPageAudioPlaying);
                        }
                    }

                }

                else {
                    setAudioPanelHiddenByUser(true);
                    // This branch runs only while the scrubber is visible, so the argument is
                    // always false and the controls are hidden.
                    setAudioControlsVisible(!(audioScrubberControls.getVisibility() == View.VISIBLE));

                }
                fireUiManipulate();
            }
        });

        toggleDualSpeed=(Switch) findViewById(R.id.toggle_dual_speed);
        // Flipping the speed stops playback and starts it again, because getHighlighterForPage
        // reads dualSpeedAudioEnabled only when a highlighter is built.
        toggleDualSpeed.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dualSpeedAudioEnabled = !dualSpeedAudioEnabled;
				toggleDualSpeed.setChecked(dualSpeedAudioEnabled);
				stopHighlighting();
				fireUiManipulate();
                toggleAudioPlayback();
			}
		});
        
        
        toggleHighlightButton=(Switch) findViewById(R.id.toggleHighlighting);
        if (currentBook.getFormat()==Book.Format.Epub3)
        {
            // Epub3 books offer highlighting only when their metadata declares the
            // media:active-class property; the switch is disabled otherwise.
            isHighlightAvailable=smilProvider.getEpubBook().getMetaData().getOtherProperties().containsKey(new QName("media:active-class"));
        }
        toggleHighlightButton.setEnabled(isHighlightAvailable);
        toggleHighlightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	fireUiManipulate();
                // Applies at once to the running highlighter; later highlighters pick up the field
                // in initHighlighter.
                textHighlightEnabled=!textHighlightEnabled;
                toggleHighlightButton.setChecked(textHighlightEnabled);
                if(highlighter!=null) {
                    highlighter.setTextHighlightEnabled(textHighlightEnabled);
                }
            }
        });



        (findViewById(R.id.closeAudioMode)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marking the panel as hidden by the user lets maintainSidePanelButtonsState clear
                // the side radio selection. togglePlayControlsState then hides the controls, stops
                // audio and resets the bar.
                setAudioPanelHiddenByUser(true);
                fireUiManipulate();
                togglePlayControlsState();
            }
        });

        // A highlighter is prepared up front so the seek bar max and the play and resume state
        // exist before the first click.
        checkButtonsState();
        if (hasCurrentPagesMediaOverlay() && hasCurrentPagesSingleAudioFiles())
            initHighlighter(bookControl.getCurrentIndex());

        // Assigned after checkButtonsState and initHighlighter, neither of which reads this field.
        // The click handlers and page callbacks that do read it run only after construction.
        actionBarController = ETextBooksApplication.getInstance().getActionBarController();
        actionBarController.getBottomActionBarController().setHighlightControllerInstance(this);

    }
    
    
    
   
    
    public void setOnUIManipulateListener(OnUIManipulateListener onUIManipulateListener)
    {
    	this.onUIManipulateListener = onUIManipulateListener;
    }
    
    /**
     * Called at the start of audio UI interactions; a missing listener is ignored.
     */
    public void fireUiManipulate()
    {
    	if (onUIManipulateListener != null)
    		onUIManipulateListener.onStartManipulateWithUi();
    }
    
    public interface OnUIManipulateListener
    {
    	void onStartManipulateWithUi();
    }
    
    
    /**
     * The id is looked up in the bottom panel first; if that returns null, the side panel's result
     * is returned, which may also be null.
     */
    private View findViewById(int id){
        return  bottomControlPanel.findViewById(id)!=null ? bottomControlPanel.findViewById(id)
                               : sideToolPanel.findViewById(id);
    }





    /**
     * Reacts to a switch between one-page and two-page layout. The cached operation count and
     * duration are reset first. The single-audio path then works out which half of the new spread
     * is sounding. The local path rebuilds the highlighter for the same page, so the seek bar max
     * matches the new spread, and keeps its position and paused state.
     */
    public void onPageModeChanged(boolean twoPageMode, ChangePageCallback callback)
    {
    	
    	//refresh the highlight operations count in case page mode changed
    	currentPagesTotalHighlightOperationsCount = -1;
        totalDurationSinglePageAudio=-1;
    	
    	if (highlighter != null)
        	isThisPageHavingSingleAudioFile=highlighter.isThisPageHavingSingleAudioFile();

        if(isThisPageHavingSingleAudioFile){

            MultiplePageControl.PageMode pageMode=bookControl.getPageMode();

            // Audio is already running or paused, so only the right-page flags are updated;
            // otherwise a highlighter is prepared for the new spread.
            if(isSinglePageAudioPlaying() || isSinglePageAudioPaused()) {
                if (pageMode == MultiplePageControl.PageMode.Double) {


                    if (pageMode.isPageLeft(this.playingPageIndex)) {

                        isRightPageAudioPlaying = false;
                        isOnlyRightPageAudioAvailable = false;
                        actionBarController.getBottomActionBarController().setIsRightPageAudioPlaying(isRightPageAudioPlaying);

                    } else {
                        // The playing page is a right page. If the page before it has audio, it is
                        // the second half of a spread that plays both pages; otherwise only the
                        // right page has audio.
                        int leftPageIndex = this.playingPageIndex - 1;
                        if (leftPageIndex < currentBook.getPageCount() && hasPageMediaOverlay(leftPageIndex))
                        {

                            isRightPageAudioPlaying = true;
                            isOnlyRightPageAudioAvailable = false;
                            actionBarController.getBottomActionBarController().setIsRightPageAudioPlaying(isRightPageAudioPlaying);
                        }
                        else
                        {
                            isRightPageAudioPlaying = false;
                            isOnlyRightPageAudioAvailable = true;
                            actionBarController.getBottomActionBarController().setIsRightPageAudioPlaying(isRightPageAudioPlaying);

                        }


                    }

                } else {

                    // In one-page layout, an even playing index has the bottom bar recompute its
                    // progress properties and clears the right-page flag.
                    if (this.playingPageIndex % 2 == 0) {
                        actionBarController.getBottomActionBarController().updateSinglePageAudioProgressBarProperties();
                        isRightPageAudioPlaying = false;
                        actionBarController.getBottomActionBarController().setIsRightPageAudioPlaying(isRightPageAudioPlaying);
                    }

                    isOnlyRightPageAudioAvailable = false;
                }
            }
            else
            {
                if(hasCurrentPagesMediaOverlay())
                {
                    safeInitHighlighter();
                }
            }

            checkSinglePageLevelAudioButtonsState();
        }

        else {

            if(highlighter!=null && (highlighter.isPlaing() || highlighter.isPaused()))
            {
                // Position and paused state are read before stopHighlighting, because stopping
                // nulls the highlighter. The new instance is built for the same page, its seek bar
                // max is recomputed for the new layout, and it is sought back to the old position.
                int oldPosition=highlighter.getPosition();
                boolean wasPaused=highlighter.isPaused();
                stopHighlighting();
                if(wasPaused)
                {
                    initHighlighter(playingPageIndex);
                    highlighter.pause();
                }
                else
                    startHighlighting(playingPageIndex);

                highlighter.seekTo(oldPosition);
            }
            else if (hasCurrentPagesMediaOverlay())
                safeInitHighlighter();
            checkButtonsState();
        }
    }

    public int getPlayingPageIndex()
    {
        return playingPageIndex;
    }
    

    
    /**
     * A session that was playing is not started here; it waits for onWindowFocusChanged. A paused
     * session is rebuilt at once, at the saved position, and left paused.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        isThisPageHavingSingleAudioFile=savedInstanceState.getBoolean(IS_THIS_SINGLE_AUDIO_PAGE);

        boolean playing= savedInstanceState.getBoolean(AUDIO_PLAY_KEY,false);
        Log.d(LOG_TAG, "onRestoreInstanceState plaing "+playing);
        boolean paused=savedInstanceState.getBoolean(AUDIO_PAUSED_KEY,false);
        storedPosition=savedInstanceState.getInt(AUDIO_POSITION_KEY,0);
        int pageWithAudioPlay=savedInstanceState.getInt(PAGE_WITH_AUDIO_PLAY_KEY,-1);
        playingPageIndex=pageWithAudioPlay;
        textHighlightEnabled= savedInstanceState.getBoolean(TEXT_HIGHLIGHT_ENABLED_KEY);
        toggleHighlightButton.setChecked(textHighlightEnabled);
        dualSpeedAudioEnabled=savedInstanceState.getBoolean(DUAL_SPEED_ENABLED_KEY);
        toggleDualSpeed.setChecked(dualSpeedAudioEnabled);
        if(playing)
            playAudioOnFocusGained=true;
        else if(paused)
        {
            // AUDIO_PAUSED_KEY is written only together with PAGE_WITH_AUDIO_PLAY_KEY, so a paused
            // restore always carries the page index saved with it.
            initHighlighter(playingPageIndex);
            highlighter.seekTo(storedPosition);
            highlighter.pause();
        }
        
        // Restores the bar's range and thumb from whichever highlighter is present at this point.
        if((playing || paused) &&  highlighter!=null) // restore audiobar state
        {
        	audioSeekBar.setMax(getTotalOperationsCount());
        	audioSeekBar.setProgress(highlighter.getCurrentHighlightPosition());
        }
        
        // A bundle without this key yields false, so the audio controls come back hidden.
        setAudioControlsVisible(savedInstanceState.getBoolean(SHOW_AUDIO_CONTROLS_KEY));
        
                
        if(!isThisPageHavingSingleAudioFile)
            checkButtonsState();
        else
            checkSinglePageLevelAudioButtonsState();
        
        // With nothing to resume, a highlighter is still prepared, so the play button can start
        // the spread.
        if (!playing && !paused && hasCurrentPagesMediaOverlay() && !isThisPageHavingSingleAudioFile)
            safeInitHighlighter(); 
    }



    private static final String SHOW_AUDIO_CONTROLS_KEY = "showAudioControls";
  
    
    /**
     * The first branch saves a live highlighter. The second covers the interval between a restore
     * and focus, when playback is pending but no highlighter exists yet. It writes no paused flag,
     * so a restore reads false for it.
     */
    public void onSaveInstanceState(Bundle outState) {
        if(highlighter!=null) {
            outState.putBoolean(AUDIO_PLAY_KEY, highlighter.isPlaing());
            Log.d(LOG_TAG, "onSaveInstanceState isPlaying "+highlighter.isPlaing());
            outState.putBoolean(AUDIO_PAUSED_KEY, highlighter.isPaused());
            outState.putInt(AUDIO_POSITION_KEY, highlighter.getPosition());
            outState.putInt(PAGE_WITH_AUDIO_PLAY_KEY, playingPageIndex);
        }
        else if(playAudioOnFocusGained)
        {
            outState.putBoolean(AUDIO_PLAY_KEY, true);
            Log.d(LOG_TAG, "onSaveInstanceState highlighter is null but must play on restore");
            outState.putInt(AUDIO_POSITION_KEY, storedPosition);
            outState.putInt(PAGE_WITH_AUDIO_PLAY_KEY, playingPageIndex);
        }
        
        outState.putBoolean(SHOW_AUDIO_CONTROLS_KEY, (audioScrubberControls.getVisibility() == View.VISIBLE));
        outState.putBoolean(TEXT_HIGHLIGHT_ENABLED_KEY, textHighlightEnabled);
        outState.putBoolean(DUAL_SPEED_ENABLED_KEY, dualSpeedAudioEnabled);
        outState.putBoolean(IS_THIS_SINGLE_AUDIO_PAGE, isThisPageHavingSingleAudioFile);

    }

    /**
     * Synchronized with the other playback mutators. The pending play flag is cleared only after
     * the highlighter has started and been sought, so a focus change that arrives first keeps it.
     */
    public synchronized void onWindowFocusChanged(boolean hasFocus) {
        if(hasFocus && playAudioOnFocusGained)
        {
            Log.d(LOG_TAG, "onWindowFocusChanged play");
            startHighlighting(playingPageIndex);
            highlighter.seekTo(storedPosition);
            Log.d(LOG_TAG, "onWindowFocusChanged position after seek "+highlighter.getPosition());
            playAudioOnFocusGained=false;
        }
        else if(hasFocus)
        {
            Log.d(LOG_TAG, "onWindowFocusChanged not play");
        }
    }

    /**
     * Stops only a highlighter that is not already stopped; in that case the reference is also
     * dropped.
     */
    public synchronized void onDestroy() {
        if(highlighter!=null && !highlighter.isStoped())
        {
            highlighter.stop();
            highlighter=null;
            Log.d(LOG_TAG, "onDestroy highlighter is null now");
        }
    }

    /*
    * Stop and reset highlighter, if it is playing
    * init highlighter of current page
    * highlighterHasFinishedPlaying set to false
    *
    * */
    
    public synchronized void onPageChanged(float pageNum)
    {    	
    		    	
    	
    	//refresh the highlight operations count in case page changed
    	currentPagesTotalHighlightOperationsCount = -1;
        // The visible pages changed, so cached totals, the right-page flag and the bottom bar's
        // progress are reset before anything else runs.
        totalDurationSinglePageAudio=-1;
        leftPageSingleAudioDuration=-1;
        isRightPageAudioPlaying=false;
        actionBarController.getBottomActionBarController().setIsRightPageAudioPlaying(isRightPageAudioPlaying);
        actionBarController.getBottomActionBarController().resetAudioProgress();

    	// Single-audio pages hand playback to the bottom action bar controller.
    	if(isThisPageHavingSingleAudioFile) {
            actionBarController.getBottomActionBarController().attachListenerToSeekBarIfNeeded();
            startSinglePageLevelAudioIfNeeded();
        }
    	else {
            checkButtonsState();

            // stopHighlighting returns true if audio was playing. In that case playback continues
            // on the new spread, from the current index when it has audio and from the other page
            // otherwise. A paused session is not carried over.
            boolean startHighlight = stopHighlighting();
            if (hasCurrentPagesMediaOverlay() && startHighlight && !highlighterHasFinishedPlaying) {
                int currentIndex=bookControl.getCurrentIndex();
                int otherPageIndex=getOtherPageForDoublePageMode();

                startHighlighting(hasPageMediaOverlay(currentIndex) ? currentIndex : otherPageIndex);
            } else {
            	// Posted to the view's message queue, so the reset runs on the UI thread after
            	// work already queued for the bar.
            	audioSeekBar.post(new Runnable() {
					
					@Override
					public void run() {
		            	audioSeekBar.setProgress(0);					
					}
				});
            	
                if (hasCurrentPagesMediaOverlay())
                    safeInitHighlighter();
            }

            // Cleared so a later page turn during fresh playback can auto-continue again.
            highlighterHasFinishedPlaying=false;
        }

    }


    /**
     * Does for the single-audio path what onPageChanged does for the local one. It also records
     * whether, in two-page mode, only the other page of the spread has audio.
     */
    private void startSinglePageLevelAudioIfNeeded(){

        checkSinglePageLevelAudioButtonsState();
        boolean startSinglePageLevelAudio = stopSinglePageLevelAudio();

        if (hasCurrentPagesMediaOverlay() && startSinglePageLevelAudio && !highlighterHasFinishedPlaying) {
            int currentIndex=bookControl.getCurrentIndex();
            int otherPageIndex=getOtherPageForDoublePageMode();
            int startHighlightIndex=hasPageMediaOverlay(currentIndex) ? currentIndex : otherPageIndex;
            // isOnlyRightPageAudioAvailable is set only when the spread is shown in two-page mode
            // and the start page is the other page, not the current index.
            if (bookControl.getPageMode() == MultiplePageControl.PageMode.Double && startHighlightIndex==otherPageIndex)
            {
                isOnlyRightPageAudioAvailable=true;

            }
            else
            {
                isOnlyRightPageAudioAvailable=false;

            }
            startHighlighting(startHighlightIndex);
        }  else {
            isOnlyRightPageAudioAvailable=false;


            actionBarController.getBottomActionBarController().setAudioProgressBarToZero();
            if (hasCurrentPagesMediaOverlay())
                safeInitHighlighter();
        }

        highlighterHasFinishedPlaying=false;

    }


    /**
     * Stops the bottom bar's audio when it is playing or paused and drops the highlighter
     * reference. It returns true if the bar was playing or the finished flag was set. With no
     * bottom controller, it only returns the finished flag.
     */
    private boolean stopSinglePageLevelAudio(){

        boolean wasPlaying=highlighterHasFinishedPlaying;
        BottomActionBarController bottomActionBarController= actionBarController.getBottomActionBarController();

        if(bottomActionBarController != null){
            wasPlaying|= bottomActionBarController.isSinglePageAudioPlaying();
            if (bottomActionBarController.isSinglePageAudioPlaying() || bottomActionBarController.isSinglePageAudioPaused())
            {

                actionBarController.getBottomActionBarController().stopAudio();
            }
            highlighter=null;
            Log.d(LOG_TAG, "stopHighlighting highlighter is null now");



        }

    return wasPlaying;
    }



    /**
     * Enables the bar's play button and the audio-mode toggle only when a visible page has a media
     * overlay, and keeps the bottom audio panel in step with the action bar's audio panel while
     * audio is active.
     */
    public void checkSinglePageLevelAudioButtonsState()
    {
        boolean hasCurrentPagesSingleAudioFiles=hasCurrentPagesMediaOverlay();

        actionBarController.getBottomActionBarController().setPlayButtonEnabled(hasCurrentPagesSingleAudioFiles);
        System.out.println("hasCurrentPagesSingleAudioFiles"+hasCurrentPagesSingleAudioFiles);
        toggleAudioModeButton.setEnabled(hasCurrentPagesSingleAudioFiles);
        if(!hasCurrentPagesSingleAudioFiles)
        {
            setAudioPanelHiddenByUser(true);
            setSinglePageAudioControlsVisible(false);

        }
        else
        {
            // While audio is active and the action bar's audio panel is shown, the bottom
            // controller is told to keep its controls visible.
            if(isSinglePageLevelAudioActive() && actionBarController.getAudioControlPanel().getVisibility() == View.VISIBLE ){
                actionBarController.getBottomActionBarController().setIfAudioControlsNeedsToVisible(true);
                setSinglePageAudioControlsVisible(true);

            }

            if(isSinglePageLevelAudioActive() && actionBarController.getBottomActionBarController().getPseudoToggleHighlighting().getVisibility() == View.VISIBLE ){
                setSinglePageAudioControlsVisible(true);
            }

            // While audio is active but the action bar's panel is hidden, the bottom controller is
            // told its controls need not be shown.
            if(isSinglePageLevelAudioActive() &&  actionBarController.getAudioControlPanel().getVisibility() != View.VISIBLE){
                actionBarController.getBottomActionBarController().setIfAudioControlsNeedsToVisible(false);
            }

        }
    }

    /**
     * The bottom audio panel and the page scrubber are shown alternately: one is visible whenever
     * the other is gone.
     */
    private void setSinglePageAudioControlsVisible(boolean setToVisible)
    {

        if (setToVisible)
        {
            actionBarController.getBottomActionBarController().showAudioControlPanel();
        }
        else
        {
            actionBarController.getBottomActionBarController().hideAudioControlPanel();
        }
        pageScrubberControls.setVisibility(setToVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Active means the bottom bar's single-page audio is playing or paused.
     */
    private boolean isSinglePageLevelAudioActive(){
        boolean isActive=false;
        BottomActionBarController bottomActionBarController=actionBarController.getBottomActionBarController();
        if(bottomActionBarController.isSinglePageAudioPaused() || bottomActionBarController.isSinglePageAudioPlaying()){
            isActive|=bottomActionBarController.isSinglePageAudioPaused() || bottomActionBarController.isSinglePageAudioPlaying();
        }
        return  isActive;
    }




    /**
     * In two-page mode it starts with the current index when that page has audio and otherwise
     * uses the other page. Callers check hasCurrentPagesMediaOverlay first, so one of the two has
     * audio.
     */
    private void safeInitHighlighter()
    {


        int startHighlightIndex=bookControl.getCurrentIndex();
        if (isTwoPageMode())
        {
            int otherPageIndex=getOtherPageForDoublePageMode();

            startHighlightIndex=hasPageMediaOverlay(startHighlightIndex) ? startHighlightIndex : otherPageIndex;
        }

        initHighlighter(startHighlightIndex);
    }


    
    /**
     * Enables playback controls only when a visible page has a media overlay, and enables the
     * dual-speed switch only for Epub3 books with dual audio on a visible page. Without audio the
     * controls are hidden and the side panel selection is cleared.
     */
    public void checkButtonsState() {
    	boolean hasMediaOverlay=hasCurrentPagesMediaOverlay();

        playButton.setEnabled(hasMediaOverlay);
        toggleAudioModeButton.setEnabled(hasMediaOverlay);
        if (currentBook.getFormat()==Book.Format.Epub3) {
        	toggleDualSpeed.setEnabled(hasCurrentPagesDualAudio());
        	
        }
        if(!hasMediaOverlay)
        {
        	setAudioPanelHiddenByUser(true);
            setAudioControlsVisible(false);        
        }
        else if (isAudioPlaying() && audioScrubberControls.getVisibility() == View.VISIBLE)
        {
        	setAudioControlsVisible(true);
        }
        
    }



    /**
     * In two-page layout it jumps playback to the other page of the spread if that page exists and
     * has audio; in one-page layout it does nothing.
     */
    public void switchAudioPlayPage(){

        MultiplePageControl.PageMode pageMode=bookControl.getPageMode();
        if(pageMode == MultiplePageControl.PageMode.Double){

            if (pageMode.isPageLeft(playingPageIndex)) {
                int rightPage = playingPageIndex + 1;
                if (rightPage < currentBook.getPageCount() && hasPageMediaOverlay(rightPage)) {
                    startHighlighting(rightPage);

                }
            }
            else {


                int leftPageIndex = playingPageIndex - 1;
                if (leftPageIndex < currentBook.getPageCount() && hasPageMediaOverlay(leftPageIndex)) {
                    startHighlighting(leftPageIndex);

                }

            }


        }
    }


    /**
     * Three cases: a playing highlighter is paused; a highlighter that is neither playing nor
     * stopped is resumed; otherwise a new one is started on the spread.
     */
    public void toggleAudioPlayback() {
        if (highlighter != null && highlighter.isPlaing()) {
            highlighter.pause();
            if(!isThisPageHavingSingleAudioFile)
                playButton.setBackgroundResource(R.drawable.play_sound_drawable);
        } else if (highlighter != null && !highlighter.isPlaing() && !highlighter.isStoped()) {
            highlighter.resume();
            if(!isThisPageHavingSingleAudioFile)
                playButton.setBackgroundResource(R.drawable.pause_drawable);
        } else {
        	int currentPage=bookControl.getCurrentIndex();
        	MultiplePageControl.PageMode pageMode=bookControl.getPageMode();
        	if(pageMode==MultiplePageControl.PageMode.Double)
        	{
        		
            	// Starts from the left page of the spread. For example, current index 7 that is
            	// not a left page gives 6, and if page 6 has no audio, 7 is used. An index that
            	// falls to -1 is clamped to 0.
            	currentPage=pageMode.isPageLeft(currentPage)?currentPage:currentPage-1;
            	currentPage=currentPage<0?0:currentPage;
            	currentPage=hasPageMediaOverlay(currentPage)?currentPage:currentPage+1;

        	}
            startHighlighting(currentPage);
            if(!isThisPageHavingSingleAudioFile)
                setAudioControlsVisible(true);
        }
    }

    

    /**
     * The single-audio flag is read from the new highlighter, because it depends on the page just
     * loaded. Only the local path swaps the play icon to pause and closes the action bar's audio.
     */
    public synchronized void startHighlighting(int pageIndex) {
    	Log.d(LOG_TAG, "startHighlighting");
        initHighlighter(pageIndex);
        highlighter.start();

        isThisPageHavingSingleAudioFile=highlighter.isThisPageHavingSingleAudioFile();

        if(!isThisPageHavingSingleAudioFile) {
            playButton.setBackgroundResource(R.drawable.pause_drawable);
            actionBarController.closeAudio();

        }
    }



    /**
     * Replaces the highlighter field without stopping the previous instance, so callers that may
     * have one running stop it first.
     */
    private void initHighlighter(int pageIndex)
    {
        playingPageIndex =pageIndex;
        highlighter= getHighlighterForPage(pageIndex);
        highlighter.setTextHighlightEnabled(textHighlightEnabled);
        highlighter.setProcessListener(highlighterListener);
        // Runs after the field is assigned, because in one-page mode getTotalOperationsCount reads
        // its count from the current highlighter.
        audioSeekBar.setMax(getTotalOperationsCount());

        if(isThisPageHavingSingleAudioFile && highlighter!=null){
            this.highlighter.setNewPageDataSource();
        }

    }

    private boolean hasPageMediaOverlay(int index)
    {
    	return smilProvider.hasPageMediaOverlay(index);
    }

    private boolean hasPageDualAudio(int index)
    {
    	return smilProvider.hasPageDualAudio(index);
    }


    
    /**
     * Returns true only if audio was playing or had just finished the spread; a paused highlighter
     * counts as not playing. The instance is stopped only while playing or paused, and dropped in
     * every case.
     */
    public synchronized boolean stopHighlighting() {
    	
        boolean wasPlaying=highlighterHasFinishedPlaying;
        if(highlighter!=null){
        	wasPlaying|=highlighter.isPlaing();
            if(highlighter.isPlaing() || highlighter.isPaused())            
                highlighter.stop();
            highlighter=null;
            Log.d(LOG_TAG, "stopHighlighting highlighter is null now");
        }
        return wasPlaying;
    }



    /**
     * Hiding the controls also ends playback: the highlighter is stopped and discarded, the bar
     * returns to 0, and the play icon is restored.
     */
    private void togglePlayControlsState() {
        boolean isVisible=audioScrubberControls.getVisibility()==View.VISIBLE;
        setAudioControlsVisible(!isVisible);
        if (isVisible)
        {
            stopHighlighting();
            resetHighlighter();
        }
    }

    /**
     * True when the spread just finished, or when a highlighter exists and is playing or paused.
     */
    private boolean isAudioPlaying()
    {
    	boolean wasPlaying=highlighterHasFinishedPlaying;
    	
    	
    	if(highlighter==null)
        {
        	return wasPlaying;
        }
        else if(highlighter.isPlaing() || highlighter.isPaused()){
        	wasPlaying|=highlighter.isPlaing() || highlighter.isPaused();
        }
    	
       
    	return wasPlaying;
    	
    }
    
    
    /**
     * The side panel buttons are synced first; then the audio scrubber and the page scrubber are
     * shown alternately.
     */
    public void setAudioControlsVisible(boolean visible)
    {
    	maintainSidePanelButtonsState(visible);
    	
        audioScrubberControls.setVisibility(visible?View.VISIBLE:View.GONE);
        pageScrubberControls.setVisibility(visible?View.GONE:View.VISIBLE);
    }
    
    /**
     * The checked radio id is read before any change. After the user has hidden the panel, the
     * group and the audio button are cleared and the flag is consumed. A previous selection other
     * than the audio toggle is then checked again. Otherwise the current id is checked again; an
     * id of -1, for no selection, makes RadioGroup.check clear the group.
     */
    public void maintainSidePanelButtonsState(boolean visible)
    {
    	ActionBarController mActionBarController = ETextBooksApplication.getInstance().getActionBarController();
        mActionBarController.setIsAudioButtonChecked(visible);
    	int id = ((RadioGroup)findViewById(R.id.radio_grp_side_panel)).getCheckedRadioButtonId();

        if (!visible && audioPanelHiddenByUser)
        {
            
        	((RadioGroup)findViewById(R.id.radio_grp_side_panel)).clearCheck();
        	((RadioButton)toggleAudioModeButton).setChecked(visible); 
        	audioPanelHiddenByUser=false;
        	if (id != R.id.toggleAudioMode)
        		((RadioGroup)findViewById(R.id.radio_grp_side_panel)).check(id);        	
        }
        else    	
        {
        	((RadioGroup)findViewById(R.id.radio_grp_side_panel)).check(id);
        }
    }
    
    
    /**
     * True when the current page has a media overlay or, in two-page mode, when the other page of
     * the spread exists and has one. For example, a current page without audio next to a page with
     * audio gives true.
     */
    public boolean hasCurrentPagesMediaOverlay() {

        int currentIndex=bookControl.getCurrentIndex();
        boolean currentHasAudio=hasPageMediaOverlay(currentIndex);
        MultiplePageControl.PageMode pageMode=bookControl.getPageMode();
        if (pageMode==MultiplePageControl.PageMode.Double && !currentHasAudio) {
            int otherIndex=getOtherPageForDoublePageMode();
            if (otherIndex>=0 && otherIndex<currentBook.getPageCount())
                currentHasAudio|=hasPageMediaOverlay(otherIndex);
        }
        return currentHasAudio;
    }

    public boolean hasCurrentPagesSingleAudioFiles() {

        int currentIndex=bookControl.getCurrentIndex();
        boolean currentHasAudio=hasPageMediaOverlay(currentIndex);
        MultiplePageControl.PageMode pageMode=bookControl.getPageMode();
        if (pageMode==MultiplePageControl.PageMode.Double && !currentHasAudio) {
            int otherIndex=getOtherPageForDoublePageMode();
            if (otherIndex>=0 && otherIndex<currentBook.getPageCount())
                currentHasAudio &=hasPageMediaOverlay(otherIndex);
        }
        return currentHasAudio;
    }


    
    /**
     * Same rule as hasCurrentPagesMediaOverlay, applied to dual-speed audio.
     */
    public boolean hasCurrentPagesDualAudio()
    {
    	int currentIndex=bookControl.getCurrentIndex();
        boolean hasFastAudio=hasPageDualAudio(currentIndex);
        MultiplePageControl.PageMode pageMode=bookControl.getPageMode();
        if (pageMode==MultiplePageControl.PageMode.Double && !hasFastAudio) {
            int otherIndex=getOtherPageForDoublePageMode();
            if (otherIndex>=0 && otherIndex<currentBook.getPageCount())
                hasFastAudio|=hasPageDualAudio(otherIndex);
        }
        return hasFastAudio;
    }

    /**
     * @return Index of page for other pane in two-page mode
     */
    private int getOtherPageForDoublePageMode()
    {
        // Adds 1 for a left page and subtracts 1 otherwise; the result is not range-checked here,
        // so it can be -1 or equal to the page count.
        int currentIndex=bookControl.getCurrentIndex();
        int otherPageIndex=currentIndex + (MultiplePageControl.PageMode.Double.isPageLeft(currentIndex)?1:-1);
        return otherPageIndex;
    }
    
    private boolean isTwoPageMode()
    {
    	return bookControl.getPageMode()==MultiplePageControl.PageMode.Double;
    }

    private void resetHighlighter()
    {
        resetHighlighter(true);
    }
    
    /**
     * Drops the highlighter without stopping it; callers use it after playback has ended or after
     * stopHighlighting. Passing false keeps the bar where it is, as when a drag ends at the
     * maximum.
     */
    private void resetHighlighter(boolean setProgressToZero)
    {
        highlighter=null;
        Log.d(LOG_TAG, "resetHighlighter highlighter is null now");
        if (setProgressToZero) audioSeekBar.setProgress(0);
        playButton.setBackgroundResource(R.drawable.play_sound_drawable);

    }

    /**
     * The seek bar max covers the highlight operations of the spread and is cached until the next
     * page or layout change. In two-page mode both pages are counted through throwaway
     * highlighters, for example 12 on the left plus 8 on the right gives 20. In one-page mode it
     * stays -1 while no highlighter exists, and is recomputed on the next call.
     */
    private int getTotalOperationsCount()
    {
    	if (!hasCurrentPagesMediaOverlay()) return 0;
    	if (currentPagesTotalHighlightOperationsCount == -1)
    	{
	    	if (isTwoPageMode())
	        {
	    		int currentIndex=bookControl.getCurrentIndex();
	            int leftPageIndex=currentIndex;
	            if (!MultiplePageControl.PageMode.Double.isPageLeft(currentIndex))
	                leftPageIndex--;	            
	            int rightPageIndex=leftPageIndex+1;
	            int operationsCount=0;
	            
	            if (hasPageMediaOverlay(leftPageIndex))
	            {
	            	operationsCount+=getHighlighterForPage(leftPageIndex).getHighlightOperationsCount();
	            }
	            
	            if (hasPageMediaOverlay(rightPageIndex))
	            {
	            	operationsCount+=getHighlighterForPage(rightPageIndex).getHighlightOperationsCount();
	            }
	            currentPagesTotalHighlightOperationsCount = operationsCount;
	        }
	        else
	        {
	        	if (highlighter != null)
	        		currentPagesTotalHighlightOperationsCount = highlighter.getHighlightOperationsCount();
	        }
    	}
    	

    	return currentPagesTotalHighlightOperationsCount;
    }

    /**
     * Adds up the audio queue end times of the visible pages and caches the total until the next
     * page or layout change. In two-page mode it also records the left page's own duration in
     * leftPageSingleAudioDuration. In one-page mode it stays -1 while no highlighter exists.
     */
    public int getTotalDurationDuringSinglePageAudio()
    {
        if (!hasCurrentPagesMediaOverlay()) return 0;
        if (totalDurationSinglePageAudio == -1)
        {
            if (isTwoPageMode())
            {
                int currentIndex=bookControl.getCurrentIndex();
                int leftPageIndex=currentIndex;
                if (!MultiplePageControl.PageMode.Double.isPageLeft(currentIndex))
                    leftPageIndex--;
                int rightPageIndex=leftPageIndex+1;
                int timeResult=0;

                if (hasPageMediaOverlay(leftPageIndex))
                {
                    OperationsQueue opQueue=smilProvider.getAudioQueueForPage(leftPageIndex,false);
                    timeResult+=opQueue.getQueueEndTime();
                    leftPageSingleAudioDuration=opQueue.getQueueEndTime();
                }

                if (hasPageMediaOverlay(rightPageIndex))
                {
                    OperationsQueue opQueue=smilProvider.getAudioQueueForPage(rightPageIndex,false);
                    timeResult+=opQueue.getQueueEndTime();
                }

                totalDurationSinglePageAudio = timeResult;
            }
            else
            {
                if (highlighter != null)
                {
                    int currentPageIndex=bookControl.getCurrentIndex();
                    if (hasPageMediaOverlay(currentPageIndex))
                    {
                        OperationsQueue opQueue=smilProvider.getAudioQueueForPage(currentPageIndex,false);
                        totalDurationSinglePageAudio = opQueue.getQueueEndTime();
                    }
                }
            }
        }


        return totalDurationSinglePageAudio;
    }


    /**
     * Always a new instance. The queues depend on dualSpeedAudioEnabled at call time, for a page
     * that has dual audio; other pages get their normal queues.
     */
    private HighlighterProcess getHighlighterForPage(int pageIndex)
    {
    	boolean dualSpeed = dualSpeedAudioEnabled && hasPageDualAudio(pageIndex);
    	return new HighlighterProcess(smilProvider.getAudioQueueForPage(pageIndex,dualSpeed),smilProvider.getHighlightQueueForPage(pageIndex,dualSpeed));

    }

    /**
     * Null-safe; pause and resume below dereference the highlighter directly, so their callers
     * must know one exists.
     */
    public boolean isPlaying()
    {

        return highlighter!=null &&  highlighter.isPlaing();
    }

    public void pause()
    {
        highlighter.pause();
    }

    public void resume()
    {
        highlighter.resume();
    }


    /**
     * Resumes only audio that onActivityStop paused, and clears the flag so a later start does not
     * resume again.
     */
    public void onActivityStart()
    {
        if(playOnStart)
        {
            resume();
            playOnStart=false;
        }
    }

    /**
     * Uses isPlaying as the null check before calling pause.
     */
    public void onActivityStop()
    {
        if(isPlaying())
        {
            playOnStart=true;
            pause();

        }
    }




    public boolean isSinglePageAudioPlaying(){
        return actionBarController.getBottomActionBarController().isSinglePageAudioPlaying();
    }

    public boolean isSinglePageAudioPaused(){
        return actionBarController.getBottomActionBarController().isSinglePageAudioPaused();
    }


    /**
     * Called when single-page audio ends. In two-page mode a finished left page hands over to the
     * right page when it exists and has audio. A finished right page or single page marks the
     * spread as finished and resets the bottom bar's audio.
     */
    public void onCompletionSinglePageAudio(){

        MultiplePageControl.PageMode pageMode=bookControl.getPageMode();

        if(pageMode == MultiplePageControl.PageMode.Double){

            if (pageMode.isPageLeft(playingPageIndex)) {
                int rightPageIndex = playingPageIndex + 1;
                if (rightPageIndex < currentBook.getPageCount() && hasPageMediaOverlay(rightPageIndex)) {
                    isRightPageAudioPlaying = true;
                    actionBarController.getBottomActionBarController().setIsRightPageAudioPlaying(isRightPageAudioPlaying);
                    actionBarController.getBottomActionBarController().resetAudioProgress();
                    startHighlighting(rightPageIndex);

                }
                else {
                    resetHighlighter();
                    actionBarController.getBottomActionBarController().resetAudioUi();
                    isRightPageAudioPlaying=false;
                    actionBarController.getBottomActionBarController().setIsRightPageAudioPlaying(isRightPageAudioPlaying);
                    highlighterHasFinishedPlaying = true;

                }
            }
            else{
                isRightPageAudioPlaying=false;
                actionBarController.getBottomActionBarController().setIsRightPageAudioPlaying(isRightPageAudioPlaying);
                highlighterHasFinishedPlaying = true;
                resetHighlighter();
                // After the right page finishes, a fresh highlighter is prepared for the spread,
                // so the play button can start it again.
                safeInitHighlighter();
                actionBarController.getBottomActionBarController().resetSinglePageAudio();
            }


        }else{
            highlighterHasFinishedPlaying = true;
            resetHighlighter();
            actionBarController.getBottomActionBarController().resetSinglePageAudio();

        }



    }


    public void setHighlighterHasFinishedPlaying(boolean b){
        highlighterHasFinishedPlaying=b;
    }

    /**
     * Builds a highlighter for the right page only when, in two-page mode, the playing page is a
     * left page; otherwise it does nothing.
     */
    public void safeInitHighlighterForRightPage(){

        MultiplePageControl.PageMode pageMode=bookControl.getPageMode();
        if(pageMode == MultiplePageControl.PageMode.Double) {
            if (pageMode.isPageLeft(playingPageIndex)) {
                int rightPageIndex = playingPageIndex + 1;
                initHighlighter(rightPageIndex);
            }
        }
    }


    public void setAudioPanelHiddenByUser(boolean audioPanelHiddenByUser){
        this.audioPanelHiddenByUser=audioPanelHiddenByUser;
    }
    
    
    public interface ChangePageCallback {
        void changePage(int pageIndex);
    }
    
    
    /**
     * Only remembers the latest progress while the user drags; the seek itself happens when the
     * touch is released.
     */
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
    	private int progress;
    	
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			this.progress = progress;			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			userIsChangingProgress = true;
			fireUiManipulate();
			
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Dragging to the very end stops playback and leaves the thumb at the maximum.
			if(progress == seekBar.getMax()){
                stopHighlighting();
                resetHighlighter(false);
                userIsChangingProgress = false;
            }else{
                if (highlighter != null) {
                    MultiplePageControl.PageMode pageMode=bookControl.getPageMode();
                    // With one visible page, or when the playing page is index 0, the bar maps
                    // one-to-one onto the current highlighter's operations.
                    if(pageMode == MultiplePageControl.PageMode.Single || playingPageIndex == 0) {
                        highlighter.seekToHighlightItem(progress);
                    }else {

                        if (pageMode.isPageLeft(playingPageIndex)) {
                            // The bar spans left then right operations. For example, with 12 left
                            // operations, progress 5 seeks within the left page, while progress 15
                            // moves to the right page at item 15 - 12 = 3.
                            if (progress < highlighter.getHighlightOperationsCount()) {
                                highlighter.seekToHighlightItem(progress);
                            }
                            else {
                                int leftPageOperationsCount = highlighter.getHighlightOperationsCount();
                                int rightPageOperationProgress=progress-leftPageOperationsCount;
                                initAndStartIfNeeded(playingPageIndex+1, rightPageOperationProgress);
                            }
                        }

                        else {

                         // the right page's operations occupy the end of the seek bar

                            int leftPageOperationsCount =audioSeekBar.getMax()-highlighter.getHighlightOperationsCount();
                            // For example, a max of 20 with 8 operations on the playing right page
                            // gives 12 for the left page. Progress 14 seeks to right item 2, and
                            // progress 5 switches to the left page at item 5.
                            int rightPageOperationProgress=progress-leftPageOperationsCount;
                            if(progress >= leftPageOperationsCount)
                                highlighter.seekToHighlightItem(rightPageOperationProgress);
                            else
                                initAndStartIfNeeded(playingPageIndex-1,progress);


                        }
                    }
                }
                userIsChangingProgress = false;
            }

		}

        /**
         * Keeps the play state across the page switch: if audio was playing, the new page starts;
         * otherwise it is only built. Either way it is then sought to the given item.
         */
        private void initAndStartIfNeeded(int pageIndex,int seekPosition)
        {

            boolean started = stopHighlighting();

            if (started) startHighlighting(pageIndex);
            else initHighlighter(pageIndex);
            highlighter.seekToHighlightItem(seekPosition);
        }
		
    }
    
    
    /**
     * Receives callbacks from every highlighter built by this controller; a cancelled finish, as
     * after stop, changes nothing.
     */
    private class HighLighterListener implements ProcessListener
    {
		@Override
		public void onFinish(boolean canceled)
        {
			if (!canceled)
            {

                MultiplePageControl.PageMode pageMode=bookControl.getPageMode();
                if(pageMode == MultiplePageControl.PageMode.Double){

                    // A left page that ends hands over to the right page when that page exists and
                    // has audio; otherwise the highlighter is dropped without setting the finished
                    // flag.
                    if(pageMode.isPageLeft(playingPageIndex))
                    {
                        int rightPageIndex=playingPageIndex+1;
                        if(rightPageIndex<currentBook.getPageCount() && hasPageMediaOverlay(rightPageIndex)) {
                            startHighlighting(rightPageIndex);

                        }
                        else
                        {
                            resetHighlighter();
                        }

                    }
                    else {

                        highlighterHasFinishedPlaying = true;
                        resetHighlighter();
                    }
                }
                else {
                    highlighterHasFinishedPlaying = true;
                    resetHighlighter();
                }

            }
		}

		@Override
		public void onProgress(int elapsedTimeMillis, int totalTimeMillis) 
		{			
			
			// Skipped while the user drags, so the thumb stays under the finger.
			if (!userIsChangingProgress)
			{
				audioSeekBar.setProgress(elapsedTimeMillis);
			}
		}

        @Override
        public void onOperationsProgress(int operation, int totalOperationsCount) {
            if (!userIsChangingProgress) {

                MultiplePageControl.PageMode pageMode=bookControl.getPageMode();

                // When the right page is playing, its operations sit after the left page's on the
                // bar. For example, a max of 20 with 8 right-page operations puts right operation
                // 3 at 12 + 3 = 15.
                if (pageMode != MultiplePageControl.PageMode.Single && !pageMode.isPageLeft(playingPageIndex)) {

                    int rightPageOperationsCount = audioSeekBar.getMax()-totalOperationsCount;
                    audioSeekBar.setProgress(rightPageOperationsCount+operation);

                } else {
                    audioSeekBar.setProgress(operation);
                }
            }
        }

        @Override
        public void onStart(int totalTimeMillis, int totalOperationsCount) {
            // A new start clears the finished flag, so page turns during this playback continue
            // the audio again.
            highlighterHasFinishedPlaying = false;

        	
        }
     }
    
 
}
