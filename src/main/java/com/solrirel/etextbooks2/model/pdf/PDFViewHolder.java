/*
 * Shows a progress spinner until commit() puts a PDFView on screen, then scales it to the space it
 * was measured at. In fit-the-screen mode the PDFView is added directly and shrunk uniformly.
 * Otherwise it goes inside a ScrollView that is scaled to the holder's width. setPageLayoutParams
 * must be called before commit(), onMeasure or canScrollVertically, because all three read plp.
 * The scale factor is computed in onMeasure and then kept, and the nested ScrollView reads the
 * same field when it measures itself.
 */
package com.solrirel.etextbooks2.model.pdf;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFDocument;
import com.solrirel.etextbooks2.reading.rendering.PageLayoutParams;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;

/**
 * Convenience wrapper around a PDFView that enables various transformations on
 * the view.
 */
public class PDFViewHolder extends FrameLayout {

	private final PDFView pdfView;

	private float scaleFactor;
	private PageLayoutParams plp;

	private final int width;
	private final int height;
	private final int pdfWidth;
	private final ScrollView scroll;
	private final ProgressBar progress;
	
	private Context context;
	private boolean scalingSet = false;

	public PDFViewHolder(Context context, ReadableUnit book, int width,
			int height, int index, int pdfWidth) {
		super(context);
		this.context = context;
		this.width = width;
		this.height = height;
		this.pdfWidth = pdfWidth;

		// Pages narrower than 300 get a view three times their width, e.g. pdfWidth 250 gives 750;
		// commit() and onMeasure repeat the same test.
		if (pdfWidth < 300) {
			this.pdfView = new PDFView(context, book, 3 * pdfWidth,
					height, index );
		} else {
			this.pdfView = new PDFView(context, book, width, height, index );
		}

		this.progress = new ProgressBar(context);
		this.scroll = new ScrollView(getContext()) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// The height is divided by scaleFactor so that, after the ScrollView is scaled
				// down, it still fills the holder: parent height 1000 and scale 0.5 give 2000,
				// shown as 1000.
				super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
								(int) (MeasureSpec.getSize(heightMeasureSpec) / scaleFactor),
								MeasureSpec.EXACTLY));
			}
		};

		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	@Override
	public boolean canScrollVertically(int direction) {
		// Asks whichever view holds the page in the current mode, so plp must already be set.
		return plp.getFitTheScreen() ? pdfView.canScrollVertically(direction)
				: scroll.canScrollVertically(direction);
	}

	public void setPageLayoutParams(PageLayoutParams plp) {
		this.plp = plp;
	}

	public void commit() {
		removeView(progress);
		// In scroll mode only the empty ScrollView is added here; onMeasure later puts pdfView
		// inside it.
		if (plp.getFitTheScreen()) {
			addView(pdfView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, plp.getPageGravity() | Gravity.CENTER));
		} else {
			if (pdfWidth < 300) {
				addView(scroll, new LayoutParams(3 * pdfWidth,
						LayoutParams.MATCH_PARENT, plp.getPageGravity()));
			} else {
				addView(scroll, new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.MATCH_PARENT, plp.getPageGravity()));
			}
		}
		
		postDelayed(new Runnable() {
			@Override
			public void run() {
				pdfView.redrawNotesControls();
				
			}
		}, 500);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Scaling is computed only once. While scaleFactor is zero because the holder has no size
		// yet, scalingSet stays false and the next pass tries again.
		if(!scalingSet){
		if (plp.getFitTheScreen()) {
			// Chooses the smaller ratio so the whole page fits: 540x960 measured against 1080x1600
			// gives min(0.5, 0.6) = 0.5.
			scaleFactor = Math.min(
					(float) getMeasuredWidth() / (float) width,
					(float) getMeasuredHeight() / (float) height);

			if (scaleFactor != 0) {
				// LEFT and RIGHT gravity pin the scale pivot to that edge, vertically centred, so
				// the shrunk page hugs that side; other gravities keep the default pivot.
				if(plp.getPageGravity() == Gravity.LEFT){
					pdfView.setPivotX(0);
					pdfView.setPivotY(height / 2);
				}else if(plp.getPageGravity() == Gravity.RIGHT){
					pdfView.setPivotX(width);
					pdfView.setPivotY(height/2);
				}
				
				pdfView.setScaleX(scaleFactor);
				pdfView.setScaleY(scaleFactor);
				scalingSet = true;

			}
		} else {
			// Scales by width only, e.g. measured 540 against width 1080 gives 0.5, and the
			// ScrollView takes care of the height.
			scaleFactor = (float) getMeasuredWidth() / (float) width;
			if (scaleFactor != 0) {
				scroll.setScaleX(scaleFactor);
				scroll.setScaleY(scaleFactor);

				// A page taller than the holder after scaling is added with default params; a
				// shorter one is centred.
				if (height * scaleFactor > getMeasuredHeight()) {
					scroll.addView(pdfView);
				} else {
					if (pdfWidth < 300) {
						scroll.addView(pdfView, new LayoutParams(3 * pdfWidth,
								LayoutParams.WRAP_CONTENT, Gravity.CENTER));
					} else {
						scroll.addView(pdfView, new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, Gravity.CENTER));
					}

				}

				scalingSet = true;
			}
		}
		// This is posted on each pass where scaling was still unset, including passes that left
		// scaleFactor at zero.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				pdfView.getSelectionMethods().addBookmarkBtn(scaleFactor);
				
			}
		}, 200);
		}
	}

	public PDFView getPDFView() {
		return pdfView;
	}

	/**
	 * A PDFException is only printed, so callers cannot tell whether the release succeeded.
	 */
	public void release(PDFDocument doc) {
		try {
			pdfView.release(doc);
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}

}
