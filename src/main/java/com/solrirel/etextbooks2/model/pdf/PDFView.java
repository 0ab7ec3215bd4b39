/*
 * Shows one PDF page as an Android view by rasterizing the page into a bitmap and painting the
 * current text selection and saved highlights over it. render() loads the page from the shared
 * document context, builds the page-to-view matrix and its inverse, draws the page into a white
 * bitmap, creates the text page, and then builds highlight rectangles and note points; the inner
 * drawable paints all of these on each draw. Touches go through a gesture detector: a long press
 * starts a word selection, handle drags extend it, and taps open links, open highlight or note
 * popups, or clear the selection. Most selection queries on the text page run through PDFExecutor
 * with search paused. A timer shows the highlight/note popup shortly after selection movement
 * stops, and release() and dispose() free the native page objects and the bitmap.
 */
package com.solrirel.etextbooks2.model.pdf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.zaltero.gsdk.PDFException;
import com.zaltero.gsdk.pdf.PDFDocument;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.PDFTextLink;
import com.zaltero.gsdk.pdf.PDFTextPage;
import com.zaltero.gsdk.pdf.PDFTextSelection;
import com.zaltero.gsdk.pdf.Progress;
import com.zaltero.gsdk.pdf.RenderContext;
import com.zaltero.gsdk.pdf.Renderer;
import com.zaltero.gsdk.pdf.action.PDFAction;
import com.zaltero.gsdk.pdf.action.PDFDestination;
import com.zaltero.gsdk.pdf.action.PDFGotoAction;
import com.zaltero.gsdk.pdf.annots.Annot;
import com.zaltero.gsdk.pdf.annots.Link;
import com.zaltero.gsdk.utils.SizeF;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.PageLayoutParams;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionMethods;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionView;
import com.solrirel.etextbooks2.util.Extensions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

public class PDFView extends AbsoluteLayout implements SelectionView {

	/**
	 * Page number given at construction; render() uses it as the document page index, and
	 * getPageNumber returns it.
	 */
	private final int index;

	private static final String LOG_TAG = PDFView.class.getSimpleName();

	private boolean isLongPressed;

	/**
	 * Width and height are fixed at construction; the bitmap, matrices and onMeasure all use
	 * exactly this size.
	 */
	private int pageHeight;
	private int pageWidth;
	private final ImageView bitmapContainer;
	/**
	 * Created by render(); methods that call invalidateSelf on it expect render() to have run
	 * first.
	 */
	private PageDrawable pageDrawable;
	private final SelectionMethods selectionMethods;
	/**
	 * Joins start index and character count in getLastSelectionBounds; start 12 with count 5 gives
	 * "12~5".
	 */
	private final String SEPARATOR = "~";
	/**
	 * Milliseconds between the last selection movement and the scheduled MotionTimerTask.
	 */
	private static final int DELAY = 200;
	/**
	 * Replaced rather than reused in resetTimer, because a cancelled java.util.Timer cannot
	 * schedule new tasks.
	 */
	private Timer timer;

	private ReadingActivity context;
	private PageLayoutParams plp;

	private PDFTextPage pdfTextPage;
	private PDFPage pdfPage;
	/**
	 * Page-to-view matrix from getDisplayMatrix; it maps link rectangles into view pixels and is
	 * used for annotation hit tests.
	 */
	private Matrix matrix;
	private Bitmap bitmap;

	private boolean leftHandleIsMoving;
	private boolean rightHandleIsMoving;

	// handles
	private ImageView handleLeftTop;
	private ImageView handleRightBottom;

	/**
	 * Maps view pixels to page coordinates; it is built in render() and read by selection code
	 * through the getter.
	 */
	private Matrix deviceToPageMatrix;

	// left handle width in pixels and touch offset within a dragged handle
	private int leftHandleWidth;
	private float handleTouchX;
	private float handleTouchY;

	/**
	 * Set as a side effect of hasInternalLinkAtPosition and read by handleInternalLink, so the hit
	 * test must run first.
	 */
	private Annot annot;
	private Matrix inverseMatrix = new Matrix();

	private PDFTextRangeManager pdfTextRangeMgr = new PDFTextRangeManager();

	private final GestureDetector detector;
	/**
	 * Rectangles for each saved highlight; tap coordinates are tested against them, so they are in
	 * view pixels. Rebuilt by render() and invalidateSelection().
	 */
	private Map<HighlightObject, List<RectF>> highlights;

	/**
	 * Top-left point of each saved note's first rectangle; redrawNotesControls uses the y value to
	 * place note buttons.
	 */
	private Map<HighlightObject, Point> notesPoints;

	/**
	 * Only builds the view tree; the page is not drawn until render() is called. The context must
	 * be a ReadingActivity because of the cast.
	 */
	public PDFView(Context ctx, ReadableUnit book, int pageWidth,
			int pageHeight, int pageNumber) {
		super(ctx);
		this.context = (ReadingActivity) ctx;
		this.index = pageNumber;
		this.pageWidth = pageWidth;
		this.pageHeight = pageHeight;

		detector = new GestureDetector(ctx, new PDFViewGestureListener());

		selectionMethods = new SelectionMethods(this);

		this.bitmapContainer = new ImageView(ctx) {
			@Override
			public void onDraw(Canvas canvas) {
				super.onDraw(canvas);
				// Draws nothing before render() has created pageDrawable or after its bitmap was recycled.
				PageDrawable drawable = pageDrawable;
				if (drawable != null && drawable.getBitmap() != null
						&& !drawable.getBitmap().isRecycled()) {
					drawable.draw(canvas);
				}
			}
		};
		// The image container fills the page size at the origin, so child coordinates match page
		// pixel coordinates.
		this.bitmapContainer.setLayoutParams(new LayoutParams(pageWidth,
				pageHeight, 0, 0));
		addView(this.bitmapContainer);
		selectionMethods.loadNotes();
		selectionMethods.addPageNumberInMarginIfNeed();

		// If a text range is already set, this shows the popup at the selection's top-left corner
		// and places the handles around the selection.
		if (isSelectionInProgress()) {
			Rect topLeftSelectionRect = getTopLeftSelectionRect();
			selectionMethods.showHighlightNotePopup(new Point(
					topLeftSelectionRect.left, topLeftSelectionRect.top));
			try {
				addSelectionHandles();
			} catch (PDFException e) {
				e.printStackTrace();
			}
		}
		// Created last so that resetTimer has a timer to cancel and replace.
		timer = new Timer();
	}

	public PDFTextPage getPdfTextPage() {
		return this.pdfTextPage;
	}

	public void setPlp(PageLayoutParams plp) {
		this.plp = plp;
	}

	public PageLayoutParams getPlp() {
		return this.plp;
	}

	public Matrix getDeviceToPageMatrix() {
		return deviceToPageMatrix;
	}

	public PDFTextRangeManager getPdfTextRangeMgr() {
		return pdfTextRangeMgr;
	}

	/**
	 * The pair holds the width first and the height second.
	 */
	public Pair<Integer, Integer> getResizePageDimens() {
		return new Pair<Integer, Integer>(this.pageWidth, this.pageHeight);
	}

	/**
	 * Returns an empty map when there are no saved highlights; otherwise it maps each highlight to
	 * its rectangles on this page.
	 */
	private Map<HighlightObject, List<RectF>> createHighlights() {
		Set<HighlightObject> notesHighlights = selectionMethods
				.getNotesHighlights();
		Map<HighlightObject, List<RectF>> highlights = new HashMap<HighlightObject, List<RectF>>();
		if (Extensions.isNotEmpty(notesHighlights)) {
			for (HighlightObject highlightObject : notesHighlights) {
				highlights.put(highlightObject, PDFSelectionUtils
						.createRectanglesFromHighlight(this, highlightObject));
			}
		}
		return highlights;
	}

	/**
	 * Only note objects get a point; plain highlights are skipped. Each point is the top-left
	 * corner of the note's first rectangle.
	 */
	private Map<HighlightObject, Point> createNotePoints() {
		Map<HighlightObject, Point> notesPoints = new HashMap<HighlightObject, Point>();
		Set<HighlightObject> highlights = selectionMethods.getNotesHighlights();
		for (HighlightObject highlightObject : highlights) {
			if (highlightObject.isNote()) {
				Rect topLeftRect = PDFSelectionUtils.getTopLeftRect(this,
						highlightObject);
				notesPoints.put(highlightObject, new Point(topLeftRect.left,
						topLeftRect.top));
			}
		}

		return notesPoints;
	}

	/**
	 * The detector is fed first, so onLongPress and onSingleTapUp run before the switch reads
	 * isLongPressed. Every branch returns true, so this view keeps getting the rest of each
	 * gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// Clearing the flag on lift lets the next gesture's moves drag the selection again.
			isLongPressed = false;
			if (isSelectionInProgress()) {
				handleUpEvent();
				resetTimer();
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			cancelTimer();// Stop timer
			break;

		case MotionEvent.ACTION_MOVE:
			// Moves in the same gesture as the long press that started the selection are consumed
			// without changing it.
			if (!isLongPressed) {
				if (isSelectionInProgress()) {
					float x = event.getX();
					float y = event.getY();
					// adjust the point as we touch the top/bottom of the
					// line...
					if (leftHandleIsMoving) {
						// left handle must point at selection point
						x = x - handleTouchX + leftHandleWidth;
						y = y - handleTouchY;
					} else if (rightHandleIsMoving) {
						// right handle must point at selection point
						x = x - handleTouchX;
						y = y - handleTouchY;
					}

					handleMove(x, y);
					resetTimer();
				}
				cancelTimer();
			} else {
				return true;
			}
			break;

		default:
			return true;
		}
		return true;
	}

	/**
	 * Does nothing unless a text range is set. The point is mapped to a character index; -1 means
	 * no character was found and leaves the range unchanged. leftHandleIsMoving tells
	 * updateTextRange which end of the range to move.
	 */
	public void handleMove(final float x, final float y) {
		if (pdfTextRangeMgr.isTextRangeSet()) {
			PDFExecutor.get().executeWithPauseSearch(new Runnable() {
				@Override
				public void run() {
					int word = -1;
					try {
						word = PDFSelectionUtils.getSingleChar(x, y,
								pdfTextPage, PDFView.this);
					} catch (PDFException e) {
						e.printStackTrace();
					}
					if (word != -1) {
						pdfTextRangeMgr.updateTextRange(word,
								leftHandleIsMoving);
					}
				}
			});
			refreshOnSelection();
		}
	}

	/**
	 * Initializes left/right selection handles.
	 */
	private void createHandlesIfNeed() {
		// The left handle's width is measured once because every left-handle placement and drag
		// offset depends on it. The right handle needs no width because it sits exactly at the
		// selection's right edge.
		if (handleLeftTop == null) {
			handleLeftTop = new ImageView(getContext());
			handleLeftTop.setImageResource(R.drawable.text_select_handle_left);
			handleLeftTop.setOnTouchListener(new HandleTouchListener(true));
			handleLeftTop.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			leftHandleWidth = handleLeftTop.getMeasuredWidth();
		}

		if (handleRightBottom == null) {
			handleRightBottom = new ImageView(getContext());
			handleRightBottom
					.setImageResource(R.drawable.text_select_handle_right);
			handleRightBottom.setOnTouchListener(new HandleTouchListener(false));
		}
	}

	/**
	 * Refreshes page on selection.
	 */
	private void refreshOnSelection() {
		// Repaints the selection overlay and moves the handles to the new range ends.
		pageDrawable.invalidateSelf();
		try {
			addSelectionHandles();
		} catch (PDFException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles ACTION_UP event.
	 */
	private void handleUpEvent() {
		if (isSelectionInProgress()) {
			Rect topLeftOfSelection = getTopLeftSelectionRect();
			if (topLeftOfSelection != null) {
				selectionMethods
						.showHighlightNotePopup(new Point(
								topLeftOfSelection.left, topLeftOfSelection.top));
				// Clearing both flags makes later moves without a handle use the raw touch point.
				leftHandleIsMoving = false;
				rightHandleIsMoving = false;
			}
		}
	}

	/**
	 * Restarts the timer that handles the end of a selection gesture.
	 */
	private void resetTimer() {
		// Cancels the pending task and starts a new Timer, so only the latest movement schedules a
		// popup.
		if (timer != null) {
			cancelTimer();
			timer = new Timer();
		}
		timer.schedule(new MotionTimerTask(), DELAY);
	}

	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
	}

	/**
	 * Touch listener for handles.
	 */
	private class HandleTouchListener implements View.OnTouchListener {

		private final boolean isLeft;

		public HandleTouchListener(boolean isLeft) {
			this.isLeft = isLeft;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On touch down the parent is told not to intercept, so the following moves reach this
			// view rather than a scrolling or zooming parent. The touch offset inside the handle
			// is saved for the offset math in onTouchEvent.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				getParent().requestDisallowInterceptTouchEvent(true);

				if (isLeft) {
					leftHandleIsMoving = true;
					rightHandleIsMoving = false;
				} else {
					rightHandleIsMoving = true;
					leftHandleIsMoving = false;
				}

				handleTouchX = event.getX();
				handleTouchY = event.getY();
			}

			// Returning false leaves the event unconsumed by the listener.
			return false;
		}

	}

	/**
	 * Shows the highlight/note popup once the selection gesture is over.
	 */
	private class MotionTimerTask extends TimerTask {

		@Override
		public void run() {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (isSelectionInProgress()) {
						handleUpEvent();
					}
				}
			});
		}
	}

	/**
	 * Listener for single tap/long tap gestures.
	 */
	private class PDFViewGestureListener implements
			GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Setting this flag makes onTouchEvent ignore moves for the rest of this gesture.
			isLongPressed = true;
			tryToStartSelection(e.getX(), e.getY());
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean handledSingleTap = false;
			// Lets the parent intercept again, so a tap does not leave scrolling blocked.
			PDFView.this.getParent().requestDisallowInterceptTouchEvent(false);

			// This runs independently of the checks below, so one tap can both open a web link and
			// trigger an annotation or highlight action.
			handleExternalLink(e);
			// check for an internal link annotation at the tap position
			if (hasInternalLinkAtPosition((int) e.getX(), (int) e.getY())) {
				try {
					handleInternalLink();
				} catch (PDFException e1) {
					Log.e(LOG_TAG, e1.toString());
				}
			}

			// tap test for annotations
			Set<HighlightObject> notesHighlights = selectionMethods
					.getNotesHighlights();
			if (Extensions.isNotEmpty(notesHighlights)) {
				HighlightObject selectedHighlightObject = null;
				RectF selectedRect = null;
				// The break leaves only the rectangle loop. When several highlights contain the
				// tap, the one visited last in the map's iteration order wins.
				for (HighlightObject highlightObject : highlights.keySet()) {
					List<RectF> rectList = highlights.get(highlightObject);
					if (rectList == null) {
						Log.e(LOG_TAG,
								"Should not happen: highlightObject rectangles null");
						continue;
					}
					for (RectF rect : rectList) {
						if (rect.contains(e.getX(), e.getY())) {
							selectedHighlightObject = highlightObject;
							selectedRect = rect;
							break;
						}
					}
				}
				if (selectedHighlightObject != null) {
					// Float edges are truncated to ints before being scaled to screen coordinates
					// for the popup anchor.
					Rect intrinsicScreenRect = new Rect((int) selectedRect.left,
							(int) selectedRect.top, (int) selectedRect.right,
							(int) selectedRect.bottom);
					transformIntrinsicCoordsToScreen(intrinsicScreenRect);
					if (selectedHighlightObject.isHighlight()) {
						selectionMethods.onHighlightClick(
								selectedHighlightObject, intrinsicScreenRect);
					} else {
						// its note object
						selectionMethods.showNoteDeleteEditPopup(
								selectedHighlightObject, intrinsicScreenRect);
					}
					handledSingleTap = true;
				}
			}
			// tap triggered out side selected text block
			if (!handledSingleTap) {
				// A tap that matched no highlight or note clears the selection and hides its
				// popup.
				removeSelection();
				selectionMethods.hideHighlightNotePopup();
			}
			return handledSingleTap;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		private void tryToStartSelection(final float x, final float y) {
			// The word is null when there is no word at the point or the lookup failed; in that
			// case no selection starts.
			final Pair<Integer, Integer> word = PDFExecutor.get()
					.executeForResultWithPauseSearch(
							new Callable<Pair<Integer, Integer>>() {
								@Override
								public Pair<Integer, Integer> call() {
									Pair<Integer, Integer> singleWord = null;
									try {
										singleWord = PDFSelectionUtils
												.getSingleWord(x, y,
														pdfTextPage,
														PDFView.this);
									} catch (PDFException e) {
										e.printStackTrace();
									}
									return singleWord;
								}
							});
			if (word != null) {
				// Stops the parent from intercepting so the rest of the gesture stays with this
				// view.
				PDFView.this.getParent()
						.requestDisallowInterceptTouchEvent(true);
				PDFExecutor.get().executeWithPauseSearch(new Runnable() {
					@Override
					public void run() {
						pdfTextRangeMgr.initializeTextRange(word);
					}
				});

				refreshOnSelection();
			}
		}
	}

	/**
	 * Synchronized with dispose() so the bitmap is not recycled during rendering. The steps run in
	 * order: annotations, display matrix and its inverse, device-to-page matrix, white ARGB
	 * bitmap, parse, text page, then render. The highlights are built last because their
	 * rectangles depend on the text page and the matrices.
	 */
	public synchronized void render() throws PDFException {
		PDFContext pdfContext = ((PDFBookControllerDelegate) context
				.getBookController().delegate).getPdfContext();
		if (pdfContext != null) {
			pdfPage = pdfContext.document.getPage(this.index);
			if (pdfPage != null) {
				System.out.println("----<><><> Width"+pdfPage.getSize().getWidth());
				System.out.println("----<><><> Height"+pdfPage.getSize().getHeight());

				try {
					pdfPage.loadAnnots();

					// Maps the whole page onto the view-sized rectangle at the origin.
					matrix = pdfPage.getDisplayMatrix(0, 0, pageWidth,
							pageHeight, 0);
					matrix.invert(inverseMatrix);

					SizeF pageSize = pdfPage.getSize();
					RectF r = new RectF(0, 0, pageSize.getWidth(),
							pageSize.getHeight());
					// Relates the view-pixel rectangle to the full page rectangle in page units.
					deviceToPageMatrix = pdfPage.transformDeviceToPage(
							new Rect(0, 0, this.pageWidth, this.pageHeight), r,
							0);

					bitmap = Bitmap.createBitmap(pageWidth, pageHeight,
							Bitmap.Config.ARGB_8888);
					bitmap.eraseColor(Color.WHITE);

					Renderer renderer = Renderer.create(bitmap);
					RenderContext renderContext = RenderContext.create();
					renderContext.setMatrix(matrix);

					try {
						Progress progress = pdfPage.startParse(0);
						if (progress != null) {
							progress.continueProgress(0);
							progress.release();
						}

						// The text page is created after parsing finishes and before rendering;
						// selection, link and text queries use it.
						pdfTextPage = PDFTextPage.create(pdfPage);
						progress = pdfPage.startRender(renderContext, renderer, 0);
						if (progress != null) {
							progress.continueProgress(0);
							progress.release();
						}
					} finally {
						renderContext.release();
						renderer.release();
					}

					pageDrawable = new PageDrawable();
					this.bitmapContainer.setImageDrawable(pageDrawable);

					highlights = createHighlights();
					notesPoints = createNotePoints();

				} catch (PDFException e) {
					e.printStackTrace();
					if (pageDrawable == null) {
						pageDrawable = new PageDrawable();
					}
					if (highlights == null) {
						highlights = new HashMap<HighlightObject, List<RectF>>();
					}
					if (notesPoints == null) {
						notesPoints = new HashMap<HighlightObject, Point>();
					}
				}
			}
		}
	}

	public Matrix getInversedMatrix() {
		return this.inverseMatrix;
	}

	@Override
	public Matrix getMatrix() {
		return this.matrix;
	}

	/**
	 * Reports true for any annotation at the point, not only links; handleInternalLink checks the
	 * type. The found annotation is kept in annot.
	 */
	private boolean hasInternalLinkAtPosition(int x0, int y0) {
		boolean result = false;
		Point point = new Point(x0, y0);
		try {
			if (pdfPage != null) {
				annot = pdfPage.getAnnotAtDevicePos(null, matrix, point, 1.0F);
				if (annot != null) {
					result = true;
				}
			}

		} catch (PDFException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean isSelectionInProgress() {
		return pdfTextRangeMgr.isTextRangeSet();
	}

	/**
	 * Adds left/right selection handles to the page.
	 * 
	 * @throws PDFException
	 */
	private void addSelectionHandles() throws PDFException {
		// Handles are created lazily. The left handle is placed so its right edge meets the first
		// rectangle's left edge at its bottom, and the right handle at the last rectangle's
		// bottom-right corner. A null or empty list leaves the handles where they are.
		createHandlesIfNeed();

		List<RectF> selRects = PDFExecutor.get()
				.executeForResultWithPauseSearch(
						new Callable<List<RectF>>() {
							@Override
							public List<RectF> call() throws Exception {
								return PDFSelectionUtils.obtainRects(
										pdfTextRangeMgr, pdfTextPage,
										PDFView.this);
							}
						});

		if (selRects != null && selRects.size() > 0) {
			RectF rectF = selRects.get(0);
			addHandle(handleLeftTop, (int) rectF.left - leftHandleWidth,
					(int) (rectF.bottom));

			rectF = selRects.get(selRects.size() - 1);
			addHandle(handleRightBottom, (int) rectF.right, (int) rectF.bottom);
		}
	}

	/**
	 * Each link piece is mapped through matrix into view pixels and tested with inclusive edges.
	 * Every matching piece starts a view intent for the link's URL on the UI thread, and the link
	 * set is released in finally.
	 */
	public void handleExternalLink(MotionEvent ev) {
		// A page whose parse failed has no text page and so no links.
		if (pdfTextPage == null) {
			return;
		}
		try {
			int alinks = 0;
			PDFTextLink pdfLink = pdfTextPage.extractLinks();
			try {
				if (pdfLink != null) {
					alinks = pdfLink.countLinks();
				}
				for (int index = 0; index < alinks; index++) {
					PDFTextSelection pdfTextSelection = pdfLink.getSelection(index);
					int pieces = pdfTextSelection.countPieces();
					for (int i = 0; i < pieces; i++) {
						RectF rectF = pdfTextSelection.getPieceRect(i);
						RectF rect = new RectF();
						matrix.mapRect(rect, rectF);
						if (ev.getX() >= rect.left && ev.getY() >= rect.top
								&& ev.getX() <= rect.right
								&& ev.getY() <= rect.bottom) {
							final String url = pdfLink.getLink(index);
							context.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									context.startActivity(new Intent(
											Intent.ACTION_VIEW, Uri.parse(url)));
								}
							});

						}
					}
				}
			} finally {
				if (pdfLink != null)
					pdfLink.release();
			}

		} catch (PDFException e) {
			Log.e(LOG_TAG, e.toString());
		}
	}

	/**
	 * Requires annot from a prior hasInternalLinkAtPosition call. For link annotations whose
	 * action is a goto action, it moves the reader to the destination page index on the UI thread.
	 */
	public void handleInternalLink() throws PDFException {
		if (annot.getType().contentEquals("Link")) {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Annot link = annot;
					PDFAction action;
					try {
						action = ((Link) link).getAction(3, 0);
						if (action != null
								&& action.getType() == 1) {
							PDFGotoAction goToAction = (PDFGotoAction) action;

							PDFDestination dest = goToAction.getDestination();

							int index = dest.getPageIndex();
							context.getBookController().getControl()
									.moveTo(index, false);
						}
					} catch (PDFException e) {
						Log.e(LOG_TAG, e.toString());
					}

				}
			});

		}
	}

	/**
	 * Adds selection handle or repositions it if the one is already added.
	 */
	private void addHandle(ImageView handle, int x, int y) {
		// Layout params are reused so repeated selection updates only move the handle. A shown
		// handle is updated in place, and one not yet in the view is added.
		LayoutParams handleLP = (LayoutParams) handle.getLayoutParams();
		if (handleLP == null) {
			handleLP = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, x, y);
			handle.setLayoutParams(handleLP);
		} else {
			handleLP.x = x;
			handleLP.y = y;
		}
		if (handle.isShown()) {
			updateViewLayout(handle, handleLP);
		} else {
			// handle is not in the view yet, needs to be added
			addView(handle);
		}
	}

	public int getPageNumber() {
		return this.index;
	}

	public PDFPage getPdfPage() {
		return pdfPage;
	}

	/**
	 * Wraps the bitmap field as it is at construction. On each draw it paints the page, then the
	 * live selection, then the saved highlights, so highlights end up on top.
	 */
	private class PageDrawable extends BitmapDrawable {
		private final Paint selectionPaint = new Paint();

		public PageDrawable() {
			super(PDFView.this.getResources(), bitmap);
			selectionPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}

		@Override
		public void draw(Canvas canvas) {
			super.draw(canvas);
			renderCurrentSelection(canvas);
			renderHighlights(canvas);
		}

		/**
		 * Expects every highlight to have a non-null rectangle list.
		 */
		private void renderHighlights(Canvas canvas) {
			for (HighlightObject highlightObject : highlights.keySet()) {
				List<RectF> list = highlights.get(highlightObject);
				for (RectF rect : list) {
					drawTextRangeRegion(canvas, highlightObject.getColor(),
							rect);
				}
			}
		}

		/**
		 * The selection rectangles are fetched again on each draw, so the overlay follows the
		 * current text range.
		 */
		private void renderCurrentSelection(Canvas canvas) {
			if (pdfTextRangeMgr.isTextRangeSet()) {
				List<RectF> rects = PDFExecutor.get()
						.executeForResultWithPauseSearch(
								new Callable<List<RectF>>() {
									@Override
									public List<RectF> call() {
										List<RectF> list = null;
										try {
											list = PDFSelectionUtils
													.obtainRects(pdfTextRangeMgr,
															pdfTextPage,
															PDFView.this);
										} catch (PDFException e) {
											e.printStackTrace();
										}
										return list;
									}
								});
				if (rects != null) {
					for (RectF rectF : rects) {
						drawTextRangeRegion(
								canvas,
								context.getResources().getColor(
										R.color.highlight_color1), rectF);
					}
				}
			}
		}

		/**
		 * Draws highlight rectangle on the page canvas.
		 */
		private void drawTextRangeRegion(Canvas canvas, int color,
				RectF rectangle) {
			selectionPaint.setColor(color);
			// Alpha is set after setColor because setColor replaces it. 176 of 255 is about 69%
			// opacity, so the text remains visible through the fill.
			selectionPaint.setAlpha(176);
			canvas.drawRect(rectangle, selectionPaint);
		}
	}

	@Override
	public void removeSelection() {
		// Clears the range and repaints without the overlay, then takes both handles out of the
		// view.
		pdfTextRangeMgr.clearIndex();
		pageDrawable.invalidateSelf();
		removeView(handleLeftTop);
		removeView(handleRightBottom);
	}

	@Override
	public void redrawNotesControls() {
		// Each note button is placed at the right edge, 10 px in from the button's width, and
		// level with the note's top.
		for (HighlightObject note : notesPoints.keySet()) {
			Point topLeftPoint = notesPoints.get(note);
			if (topLeftPoint != null) {
				int x = getMeasuredWidth()
						- selectionMethods.getNoteBtnWidth() - 10;
				int y = contentToDimension(topLeftPoint.y);
				selectionMethods.addNoteBtn(note, x, y);
			} else {
				Log.v(LOG_TAG, "Inited point is null");
			}
		}
	}

	@Override
	public SelectionMethods getSelectionMethods() {
		return this.selectionMethods;
	}

	@Override
	public void toggleBookmarkBtn() {
		selectionMethods.toggleBookmarkBtn();
	}

	@Override
	public int contentToDimension(int val) {
		// Returns its input unchanged, so stored note y values are used as view pixels.
		return val;
	}

	@Override
	public boolean useJavaScript() {
		return false;
	}

	/**
	 * The view is measured at the fixed page size whatever the parent's measure specs are.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(this.pageWidth, this.pageHeight);
		for (int index = 0, count = getChildCount(); index < count; index++) {
			View childView = getChildAt(index);
			childView.measure(this.pageWidth, this.pageHeight);
		}
	}

	/**
	 * Frees the text page, then the annotations, then closes the page. This needs a render() that
	 * set both objects.
	 */
	public void release(PDFDocument document) throws PDFException {
		pdfTextPage.release();
		pdfPage.unloadAnnots();
		document.closePage(pdfPage);
	}

	/**
	 * The drawable is detached before recycling, so the container does not draw a recycled bitmap.
	 * Later calls do nothing because the field is nulled first.
	 */
	public synchronized void dispose() {
		if (bitmap != null) {
			bitmapContainer.setImageDrawable(null);
			Bitmap tempBitMap = bitmap;
			bitmap = null;
			tempBitMap.recycle();
			Log.v(LOG_TAG, "Disposed bitmap for page " + index);
		}
	}

	@Override
	public void transformIntrinsicCoordsToScreen(Rect rect) {
		transformIntrinsicCoordsToWindow(rect);
		ZoomView zoomView = getZoomView();
		zoomView.transformIntrinsicCoordsToScreen(this, rect, context);
	}

	private void transformIntrinsicCoordsToWindow(Rect rect) {
		View parent = (View) getParent();
		// Only scaleX is used, for both axes. With a view scale of 1 and a parent scale of 2,
		// (10,20,30,40) becomes (20,40,60,80).
		float scale = getScaleX() * parent.getScaleX();
		scaleRect(rect, scale);
	}

	private void scaleRect(Rect rect, float scale) {
		// Compound assignment on int fields truncates each scaled value.
		rect.left *= scale;
		rect.right *= scale;
		rect.top *= scale;
		rect.bottom *= scale;
	}

	/**
	 * Walks up the parent chain; it returns null when no ancestor is a ZoomView.
	 */
	private ZoomView getZoomView() {
		View parent = (View) getParent();
		while (parent != null && !(parent instanceof ZoomView)) {
			parent = (View) parent.getParent();
		}
		return (ZoomView) parent;
	}

	@Override
	public float getIntrinsicScale() {
		return 0;
	}

	@Override
	public String getLastSelectionBounds() {
		return pdfTextRangeMgr.getStartingIndex() + SEPARATOR
				+ pdfTextRangeMgr.getCount();
	}

	@Override
	public Rect getTopLeftSelectionRect() {
		// Builds an integer rectangle from the first rectangle of the current selection, computed
		// through the executor.
		return PDFExecutor.get()
				.executeForResultWithPauseSearch(new Callable<Rect>() {
					@Override
					public Rect call() throws Exception {
						RectF rectF = PDFSelectionUtils.obtainRects(
								pdfTextRangeMgr, pdfTextPage, PDFView.this)
								.get(0);
						return new Rect((int) rectF.left, (int) rectF.top,
								(int) rectF.right, (int) rectF.bottom);
					}
				});
	}

	@Override
	public String getSelectedText() {
		// Returns null when reading characters from the text page throws.
		String text = null;
		try {
			text = pdfTextPage.getChars(pdfTextRangeMgr.getStartingIndex(),
					pdfTextRangeMgr.getCount());
		} catch (PDFException e) {
			e.printStackTrace();
		}
		return text;
	}

	@Override
	public void invalidateSelection() {
		// Rebuilds highlight rectangles and note points after saved notes change, then repaints
		// the page.
		highlights = createHighlights();
		notesPoints = createNotePoints();
		pageDrawable.invalidateSelf();
	}

}
