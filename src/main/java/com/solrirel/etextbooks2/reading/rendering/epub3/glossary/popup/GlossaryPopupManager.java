/*
 * Shows a glossary popup for a tapped term. show closes any open popup, finds the term's
 * GlossaryItem in the map read from the book, and passes it to the shared popup code. When the
 * application's current glossary type is JSON, the tapped text is first put through an ASCII
 * round-trip before the lookup.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup;

import android.content.Context;
import android.view.View;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.GlossaryItem;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.readers.GlossaryFormat;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Model for Glossary manager
 */
public class GlossaryPopupManager extends PopupManager {

	private final Map<String, GlossaryItem> glossary;

	public GlossaryPopupManager(Context context, EpubBook epubBook) {
		super(context, epubBook);
		this.glossary = epubBook.getGlossary();
	}

	@Override
	public void show(View anchor, PopupData data) {
		dismiss();
		GlossaryItem item = null;
		if (data != null) {
			// JSON glossaries are looked up by the ASCII form of the term, so their keys must be
			// in that form; other formats use the tapped text as it is.
			if(ETextBooksApplication.getInstance().getCurrentGlossaryType() == GlossaryFormat.JSON){
				if(glossary != null){
					String term = data.getContent();
					String encodedTerm = convertToAsciiEncoding(term);
                    item = glossary.get(encodedTerm);
				}
			}else {
				if (glossary != null) {
					item = glossary.get(data.getContent());
				}
			}
			if (item == null) {
				// This fallback keeps the tapped text as its term, so the popup header can still
				// show what was tapped.
				item = new GlossaryItem(data.getContent(), anchor.getContext().getString(R.string.glossary_term_no_found), null, null, null);
			}
			if(item.getDefinition() == null){
				item.setDefinition(anchor.getContext().getString(R.string.glossary_term_no_found));
			}

			showIml(anchor, item, data, this);
		}
	}

    /**
     * Encoding with the ASCII charset turns each non-ASCII character into the charset's
     * replacement byte, so an accented letter becomes '?'. The catch covers only the decode by
     * charset name; if it fails, null is returned.
     */
    private String convertToAsciiEncoding(String definition) {
        Charset ascii = Charset.forName("ASCII");
        byte asciiBytes[] = definition.getBytes(ascii);
        String str = null;
        try {
             str = new String(asciiBytes, "ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return str;
    }



}
