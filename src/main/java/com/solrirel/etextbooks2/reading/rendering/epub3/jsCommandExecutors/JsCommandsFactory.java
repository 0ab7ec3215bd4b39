/*
 * Maps a command name sent from the page script to a new executor instance, returning null for any
 * name it does not list.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

public class JsCommandsFactory {

    /**
     * Each call creates a fresh executor, so instances are never shared between calls.
     */
    public static JsCommandsExecutor getFactory(String commandName) {
        // Names are compared in order with case-sensitive equals, and the first match wins; a null
        // commandName throws NullPointerException on the first test. playAudioHotSpot and
        // playEmbeddedHTMLAudioLink both give ExecutorPlayAudioHotSpot, so both messages need a
        // src field relative to the content root. selectionCoords reads its rectangle from the
        // message's top level, while saveHighlight and saveNote read it from a nested coords
        // object.
        return commandName.equals("finishInit") ? new ExecutorFinishInit() :
                commandName.equals("selectionCoords") ? new ExecutorSelectionCoords() :
                        commandName.equals("saveHighlight") ? new ExecutorSaveHighlight() :
                                commandName.equals("clickOnHighlight") ? new ExecutorClickOnHighlight() :
                                        commandName.equals("saveNote") ? new ExecutorSaveNote() :
                                                commandName.equals("noteAction") ? new ExecutorClickOnNote() :
                                                        commandName.equals("openVideo") ? new ExecutorOpenVideo() :
                                                                commandName.equals("playAudioHotSpot") ? new ExecutorPlayAudioHotSpot() :
                                                                        commandName.equals("playEmbeddedHTMLAudioLink") ? new ExecutorPlayAudioHotSpot() :
                                                                                commandName.equals("glossaryLink") ? new ExecutorGlossaryLink() :
                                                                                        commandName.equals("footnoteLink") ? new ExecutorFootnoteLink() :
                                                                                                commandName.equals("annotationTopValueCalculated") ? new ExecutorAnnotationTopValueCalculated() :

                                                                                                        commandName.equals("clickAnchorLink") ? new ExecutorOpenAnchorLink() :
                                                                                                                commandName.equals("annotationsPlotted") ? new ExecutorAnnotationsPlotted() :
                                                                                                                        commandName.equals("cssApplied") ? new ExecutorCssApplied() :
                                                                                                                                commandName.equals("tapOnScreen") ? new ExecutorTapOnScreen() :
                                                                                                                                        null;
    }
}
