/*
 * Builds and places the popup window shared by the glossary and footnote managers. A subclass's
 * show closes the previous popup, resolves a GlossaryItem and calls showIml. showIml inflates a
 * layout chosen by the manager's type, fills the term and definition views, and opens a new
 * PopupWindow next to the tapped rectangle. Only the latest window is kept, so dismiss and
 * onPageChanged close at most that one.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.GlossaryItem;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.readers.GlossaryFormat;
import com.solrirel.etextbooks2.reading.rendering.multipage.MultiplePageControl;
import com.solrirel.etextbooks2.util.CustomTypeFace;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.StringUtil;

/**
 * PopupManager for popup's glossary or footnotes
 */
public abstract class PopupManager implements MultiplePageControl.OnPageChangedListener {

	private final Context context;
	/**
	 * Replaced on each createAndShowPopup call; earlier windows can no longer be reached from
	 * here.
	 */
	private PopupWindow currentPopup;
	private final LayoutInflater inflater;
	/**
	 * Horizontal placement assumes the popup is this wide, though the window itself wraps its
	 * content.
	 */
	private final int mContentWidth;
	private CustomTypeFace customTypeFace;

	public PopupManager(Context context, EpubBook epubBook) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mContentWidth = this.context.getResources().getDimensionPixelSize(R.dimen.alert_dialog_content_width);
		this.customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();
	}

	/**
	 * dismiss current popup
	 */
	public void dismiss() {
		if (currentPopup != null && currentPopup.isShowing()) {
			currentPopup.dismiss();
		}
	}

	/**
	 * Show definition for glossary term
	 * 
	 * @param anchor   parent view
	 * @param data     containt definition
	 * @param manager  parent manager
	 */
	protected void showIml(View anchor, GlossaryItem item, PopupData data, PopupManager manager) {
		View contentView = null;
		// The layout is picked by the runtime type of manager; any other subclass gets no view,
		// and nothing is shown.
		if (manager instanceof GlossaryPopupManager) {
			contentView = inflater.inflate(R.layout.glossary_popup, null);
			TextView glossaryHeaderTv = (TextView) contentView.findViewById(R.id.glossary_header_tv);
			glossaryHeaderTv.setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		} else if( manager instanceof FootnotePopupManager) {
			contentView = inflater.inflate(R.layout.footnote_popup, null);
		}
		if (contentView != null) {
			updateViews(contentView, item, data.getContent());
			createAndShowPopup(anchor, contentView, data.getRect());
		}
	}

	/**
	 * Create new popup window and show it
	 * 
	 * @param anchor       parent view
	 * @param contentView  content
	 * @param rect         location
	 */
	private void createAndShowPopup(View anchor, View contentView, Rect rect) {
		currentPopup = new PopupWindow(context);
		currentPopup.setContentView(contentView);
		currentPopup.setWidth(LayoutParams.WRAP_CONTENT);
		currentPopup.setHeight(LayoutParams.WRAP_CONTENT);
		currentPopup.setOutsideTouchable(true);
		currentPopup.setBackgroundDrawable(Resources.getSystem().getDrawable(android.R.color.transparent));
		currentPopup.setFocusable(true);
		final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		int posX = countLeftPosition(rect);
		// Left overflow. For a centerX between 0 and half the width, this pins the popup to 0:
		// width 600 and centerX 100 give posX -200; xPos is 200, negated to -200, so posX becomes
		// 0. For a negative centerX the clamp leaves posX equal to centerX.
		if (posX <= 0) {
			int xPos = (mContentWidth / 2) - rect.centerX();
			if (xPos > (mContentWidth / 2)) {
				xPos = mContentWidth / 2;
			}
			xPos *= -1;
			posX -= xPos;
		} else if ((posX + mContentWidth) > screenWidth) {
			int xPos = mContentWidth / 2 - (screenWidth - rect.centerX());
			posX -= xPos;
		}
		// A term in the lower half of the anchor gets the popup above it, with the popup's bottom
		// at rect.top measured up from the screen bottom. Any other term gets the popup below it,
		// starting at rect.bottom.
		if (rect.centerY() > (anchor.getHeight() / 2)) {
			int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
			currentPopup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.LEFT, posX, screenHeight - rect.top);
		} else {
			currentPopup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT, posX, rect.bottom);
		}
	}

	/**
	 * Determine left position of definition
	 * @param rect position
	 * @return left position
	 */
	private int countLeftPosition(Rect rect) {
		return rect.centerX() - mContentWidth / 2;
	}

	/**
	 * Update glossary definition views
	 */
	private void updateViews(View contentView,GlossaryItem item, String termToDisplay) {

		TextView glossaryTermId = (TextView) contentView.findViewById(R.id.glossary_term_view_id);
		TextView glossaryDefId = (TextView) contentView.findViewById(R.id.glossary_definition_view_id);
		glossaryTermId.setTypeface(customTypeFace.MARIAD_PRO_BOLD);
		glossaryDefId.setTypeface(customTypeFace.MARIAD_PRO_REGULAR);


		// In JSON mode the header shows the tapped text rather than the stored term. Only whether
		// the stored term is empty decides if the header is shown.
		if(ETextBooksApplication.getInstance().getCurrentGlossaryType() == GlossaryFormat.JSON) {
			if(!Extensions.isEmpty(item.getTerm())){
				String term = termToDisplay;
				glossaryTermId.setText(term);
			}else{
				glossaryTermId.setVisibility(View.GONE);
			}
		}else {
			String term = item.getTerm();
			if(!Extensions.isEmpty(term)){
				glossaryTermId.setText(term);
			}else{
				glossaryTermId.setVisibility(View.GONE);
			}
		}

		String definition = item.getDefinition();
		// Definitions are rendered as HTML, so markup in glossary or footnote text is interpreted
		// rather than shown.
		glossaryDefId.setText(Html.fromHtml(StringUtil.addSentenceEndingDot(definition)));
	}

	@Override
	public void onPageChanged(int newPage, boolean userChange) {
		// Turning the page closes the open popup so it does not stay over another page.
		dismiss();
	}

	public abstract void show(View anchor, PopupData data);

}
