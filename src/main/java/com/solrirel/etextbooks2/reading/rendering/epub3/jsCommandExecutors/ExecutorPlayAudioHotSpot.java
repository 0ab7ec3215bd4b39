/*
 * Plays an audio clip from the book: parse keeps the src string, and executeCommand resolves it
 * against the book's content root and copies it to a temporary file. Only if that copy succeeds
 * does it start playback and record the current page.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.jsCommandExecutors;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.reading.bars.ActionBarController;
import com.solrirel.etextbooks2.reading.rendering.epub3.WebPageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import com.solrirel.etextbooks2.util.IOUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExecutorPlayAudioHotSpot extends JsCommandsExecutor {

    private static final String NAME_OF_TEMP_AUDIO_FILE = "tempaudio";
    private static final String SRC = "src";

    @Override
    public Map<String, Object> parse(JSONObject jsonObject) throws JSONException {
        Map<String, Object> results = new HashMap<String, Object>(1);
        results.put(SRC, jsonObject.getString(SRC));
        return results;
    }

    @Override
    public void executeCommand(WebPageViewFactory viewFactory, SelectionWebView selectionWebView, Map<String, Object> properties) {
        EpubBook book = viewFactory.getBook();
        // The src is relative to the content root; e.g. root "OEBPS/" plus src "audio/a.mp3" gives
        // "OEBPS/audio/a.mp3".
        String src = book.getContentRoot() + (String) properties.get(SRC);
        if (IOUtil.createTempFile(viewFactory.getViewFactoryContext(), book, src, NAME_OF_TEMP_AUDIO_FILE)) {
            final ActionBarController actionBarController = ETextBooksApplication.getInstance().getActionBarController();
            // Playback is started by the fixed temp name, so every clip is played through the same
            // tempaudio file, overwritten by each new copy.
            actionBarController.startAudio(NAME_OF_TEMP_AUDIO_FILE);
            actionBarController.setLegacyAudioPlayingPageIndex(selectionWebView.getPageNumber());
        }
    }
}
