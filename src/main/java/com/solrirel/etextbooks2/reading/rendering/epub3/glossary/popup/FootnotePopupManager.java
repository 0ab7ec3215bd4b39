/*
 * Shows a footnote popup for a tapped footnote link. show first closes any open popup, then looks
 * up the footnote text by the link's content in the map taken from the book at construction, and
 * hands a term-less GlossaryItem to the shared popup code.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup;

import android.content.Context;
import android.view.View;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.GlossaryItem;
import com.solrirel.etextbooks2.model.epub3.EpubBook;

import java.util.Map;

/**
 * Model for footnote manager
 */
public class FootnotePopupManager extends PopupManager {

	private final Map<String, String> footnotes;

	public FootnotePopupManager(Context context, EpubBook epubBook) {
		super(context, epubBook);
		this.footnotes = epubBook.getFootnotesAsXml();
	}

	@Override
	public void show(View anchor, PopupData data) {
		dismiss();
		GlossaryItem item = null;
		if (data != null) {
			if (footnotes != null) {
				// A key that is missing from the map gives a null definition, which the check
				// below replaces with the not-found text.
				item = new GlossaryItem(null, footnotes.get(data.getContent()), null, null, null);
			}
			if (item == null) {
				item = new GlossaryItem(null, anchor.getContext().getString(R.string.no_footnote_found), null, null, null);
			}
			if(item.getDefinition() == null){
				item.setDefinition(anchor.getContext().getString(R.string.no_footnote_found));
			}
			showIml(anchor, item, data, this);
		}
	}

}
