/*
 * Adds text selection, highlight and note handling to a WebView used for reading, with two paths
 * chosen by useJavaScript(). On Jelly Bean and later, selection state arrives through
 * onSelectionChanged and note buttons are placed from encoded Y values. On older versions, hidden
 * WebView fields and methods are read by reflection, highlights are painted in onDraw, and taps
 * are hit-tested against stored regions. Touches go through onTouch into a GestureDetector and, on
 * the older path, into a timer that shows or hides the highlight/note popup on the UI thread.
 * Content coordinates are scaled by intrinsicScale and then mapped through an enclosing ZoomView
 * to screen coordinates.
 */
package com.solrirel.etextbooks2.reading.rendering.selection;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.HighlightObject;
import com.solrirel.etextbooks2.reading.rendering.epub3.JavaScriptPerformer;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.rendering.selection.popups.HighlightDialogFragment;
import com.solrirel.etextbooks2.util.AndroidUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class SelectionWebView extends WebView implements View.OnTouchListener, SelectionView {
  /**
   * Milliseconds the motion timer waits before updating the popup; on the older path each touch
   * event restarts this wait.
   */
  protected static final int DELAY = 200;

  /**
   * Shared by onDraw for every highlight rectangle; its color is set again for each highlight
   * before drawing.
   */
  protected final Paint paint = new TextPaint();

  protected SelectionMethods selectionMethods;
  /**
   * Replaced by a fresh Timer in resetTimer, because a cancelled java.util.Timer cannot schedule
   * further tasks.
   */
  protected Timer timer;
  /**
   * Last selection region copied from the hidden WebView field; updated during moves and by the
   * timer task.
   */
  protected Region oldSelRegion;
  /**
   * Despite their names, these hold the HTML width and height passed to setHtmlWidth and
   * setHtmlHeight.
   */
  protected int screenWidth;
  protected int screenHeight;
  /**
   * -1 means no page has been assigned; invalidate skips the bookmark and page-number work until
   * setPageNumber runs.
   */
  protected int pageNumber = -1;
  /**
   * Factor from content to view coordinates, updated by onScaleChanged; with 1.5, content y = 200
   * maps to 300.
   */
  protected float intrinsicScale = 1;
  protected String notesTopOffset;
  protected GestureDetector gesture;

  /**
   * Set by dispose; after that the overridden load methods do nothing.
   */
  protected boolean disposed;
  /**
   * Last values passed to onOverScrolled; the tap handler adds them to touch points to get
   * content-relative positions.
   */
  protected int scrollY, scrollX;
  protected boolean selectionInProgress;
  /**
   * When true, both canScroll methods report false in every direction.
   */
  protected boolean scrollingLocked;

  public void setLockedScroll(final boolean flag) {
    scrollingLocked = flag;
  }

  @Override
  public boolean canScrollHorizontally(final int direction) {
    return scrollingLocked ? false : super.canScrollHorizontally(direction);
  }

  @Override
  public boolean canScrollVertically(final int direction) {
    return scrollingLocked ? false : super.canScrollVertically(direction);
  }

  /**
   * Handles single taps on the older path for Epub3 units: it finds the first stored highlight or
   * note whose region contains the tap and opens the matching popup. onTouch ignores the value
   * this listener returns.
   */
  protected class SelectionGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      // Taps in formats other than Epub3 return true without any hit test.
      if (!ETextBooksApplication.getInstance().getCurrentReadableUnit().getFormat().equals(Book.Format.Epub3)) {
        return true;
      }

      int x = scrollX + (int) e.getX();
      int y = scrollY + (int) e.getY();
      if (useJavaScript()) {
        return false;
      } else {
        Set<HighlightObject> notesHighlights = selectionMethods.getNotesHighlights();
        if (notesHighlights == null) {
          return false;
        }

        HighlightObject clickedHighlightObject = null;
        for (HighlightObject noteHighlight : notesHighlights) {
          Region region = SelectionUtils.unflattenRegionFromString(noteHighlight.getLocation());
          // The first matching region wins, so with overlapping regions the set's iteration order
          // decides.
          if (SelectionUtils.inRange(x, y, SelectionWebView.this, region)) {
            clickedHighlightObject = noteHighlight;
            break;
          }
        }

        if (clickedHighlightObject == null) {
          return false;
        }

        // Computed before the branch so both popups are anchored at the same screen rectangle.
        Rect rect = getCoordsOnScreenFrom(clickedHighlightObject);
        if (clickedHighlightObject.isHighlight()) {
          selectionMethods.onHighlightClick(clickedHighlightObject, rect);

        } else {
          selectionMethods.showNoteDeleteEditPopup(clickedHighlightObject, rect);
        }

        return true;
      }
    }
  }

  public SelectionWebView(Context context) {
    super(context);
    init(context);
  }

  public SelectionWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public SelectionWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  @Deprecated
  public SelectionWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
    super(context, attrs, defStyle, privateBrowsing);
    init(context);
  }

  /**
   * selectionMethods is created first because the rest of the view calls into it; the default
   * highlight color is set only once per application.
   */
  protected void init(Context context) {
    selectionMethods = new SelectionMethods(this);
    setOnTouchListener(this);

    ETextBooksApplication application = ETextBooksApplication.getInstance();
    if (!application.wasHighlightColorInited()) {
      application.setDefaultHighlightColor(getDefaultHighlightColor());
    }

    timer = new Timer();
    fillPaint();
    
    gesture = new GestureDetector(getContext(), new SelectionGestureDetector());
  }

  /**
   * Chooses between the JavaScript path (Jelly Bean and later) and the reflection path used on
   * older versions.
   */
  public boolean useJavaScript() {
    return AndroidUtil.sdkVersionGreaterOrEquals(Build.VERSION_CODES.JELLY_BEAN);
  }

  @Override
  public SelectionMethods getSelectionMethods() {
    return selectionMethods;
  }

  @Override
  public void toggleBookmarkBtn() {
    selectionMethods.toggleBookmarkBtn();
  }

  /**
   * After the normal invalidate, adds the bookmark button and margin page number, but only once
   * content has height and a page number is set.
   */
  public void invalidate() {
    super.invalidate();
    if (getContentHeight() > 0 && pageNumber > -1) {
      selectionMethods.addBookmarkBtn(1);
      selectionMethods.addPageNumberInMarginIfNeed();
    }
  }

  @Override
  public boolean onTouch(View view, MotionEvent motionEvent) {
    // At the start of each gesture, reports the current scroll position to onScrollChanged with
    // old and new values equal.
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
    }

    gesture.onTouchEvent(motionEvent);

    if (!useJavaScript()) {
      resetTimer();

      if (motionEvent.getAction() == MotionEvent.ACTION_MOVE && isSelectionInProgress()) {
        Region selRegion = mTextSelectionRegion();
        if (selRegion != null && !selRegion.equals(oldSelRegion)) {
          oldSelRegion = selRegion;
        }
      }    
    }

    // Returns false so the WebView still gets the event for scrolling and native selection.
    return false;
  }

  protected void resetTimer() {
    if (timer != null) {
      cancelTimer();
      timer = new Timer();
    }
    
    timer.schedule(new MotionTimerTask(), DELAY);    
  }
  
  /**
   * cancel stops the timer thread and purge drops any pending MotionTimerTask.
   */
  protected void cancelTimer() {
    if (timer != null) {
      timer.cancel();
      timer.purge();
    }
  }

  @Override
  protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
    super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    this.scrollX = scrollX;
    this.scrollY = scrollY;
  }

  @Override
  public android.view.ActionMode startActionMode(ActionMode.Callback callback) {
    // Replaces the system selection menu with an empty one
    return super.startActionMode(new android.view.ActionMode.Callback() {

      @Override
      public boolean onPrepareActionMode(android.view.ActionMode mode,
          Menu menu) {
        
        return true;
      }

      @Override
      public void onDestroyActionMode(android.view.ActionMode mode) {

      }

      @Override
      public boolean onCreateActionMode(android.view.ActionMode mode,
          Menu menu) {
        
        return true;
      }

      @Override
      public boolean onActionItemClicked(android.view.ActionMode mode,
          MenuItem item) {
        
        return false;
      }
    });
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    ETextBooksApplication application = ETextBooksApplication.getInstance();
    if (!application.getCurrentReadableUnit().getFormat().equals(Book.Format.Epub3)) {
      return;
    }

    Set<HighlightObject> notesHighlights = selectionMethods.getNotesHighlights();

    if (!useJavaScript() && notesHighlights != null) {
      Rect rect = new Rect();
      for (HighlightObject noteHighlight : notesHighlights) {
        paint.setColor(changeColor(noteHighlight.getColor()));

        Region region = SelectionUtils.unflattenRegionFromString(noteHighlight.getLocation());
        RegionIterator iter = new RegionIterator(region);

        while (iter.next(rect)) {
          canvas.drawRect(contentToDimension(rect), paint);
        }
      }
    }
  }

  /**
   * Splits the color into alpha, red, green and blue and reassembles them in the same order, so
   * the value comes out unchanged: 0x80FF0000 gives a = 0x80, r = 0xFF, g = 0, b = 0 and returns
   * 0x80FF0000.
   */
  protected int changeColor(int origin) {
    int a = origin >>> 24;
    int r = (origin >> 16) & 0xff;
    int g = (origin >> 8) & 0xff;
    int b = origin & 0xff;
    return (a << 24) | (r << 16) | (g << 8) | b;

  }

  /**
   * Reads the private selection region field by reflection and returns a copy; any exception
   * leaves the result null.
   */
  protected Region mTextSelectionRegion() {
    Region region = null;
    try {
      Field mTextSelectionRegionField = WebView.class.getDeclaredField("mTextSelectionRegion");
      mTextSelectionRegionField.setAccessible(true);
      region = new Region((Region) mTextSelectionRegionField.get(this));
    } catch (Exception ex) {
    }
    return region;
  }

  /**
   * Invokes the hidden getSelection method; on failure it prints the stack trace and returns null.
   */
  public String getSelectedText() {
    String str = null;
    try {
      Method getSelectionMethod = WebView.class.getDeclaredMethod("getSelection");
      getSelectionMethod.setAccessible(true);
      str = (String) getSelectionMethod.invoke(this);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return str;
  }

  /**
   * Reads the hidden selecting flag; returns false if the field cannot be read.
   */
  protected boolean selectingText() {
    boolean selectingText = false;
    try {
      Field mSelectingTextField = WebView.class.getDeclaredField("mSelectingText");
      mSelectingTextField.setAccessible(true);
      selectingText = (Boolean) mSelectingTextField.get(this);
    } catch (Exception ex) {
    }
    return selectingText;
  }

  /**
   * A non-null rectangle means a selection exists; the popup is placed at its scaled top-left
   * corner, otherwise it is hidden.
   */
  public void onSelectionChanged(Rect text) {
    selectionInProgress = text != null;
    if (selectionInProgress) {
      Point point = new Point(text.left, text.top);
      selectionMethods.showHighlightNotePopup(contentToDimension(point));
    } else {
      selectionMethods.hideHighlightNotePopup();
    }
  }

  /**
   * The scale is stored before moving note buttons because their positions are computed with
   * contentToDimension.
   */
  public void onScaleChanged(float oldScale, float newScale) {
    intrinsicScale = newScale;
    trueRedrawNotesControl();
  }

  public boolean isSelectionInProgress() {
    // The JavaScript path uses the flag set in onSelectionChanged; the older path asks the
    // WebView's hidden field.
    return useJavaScript() ? selectionInProgress : selectingText();
  }

  @Override
  public int contentToDimension(int a) {
    // Scales, takes the absolute value and truncates: with scale 1.5, 7 gives 10.5, then 10, and
    // -7 also gives 10.
    return (int) Math.abs(intrinsicScale * a);
  }

  public Point contentToDimension(Point p) {
    return new Point(
      contentToDimension(p.x),
      contentToDimension(p.y)
    );
  }

  public Rect contentToDimension(Rect r) {
    return new Rect(
      contentToDimension(r.left),
      contentToDimension(r.top),
      contentToDimension(r.right),
      contentToDimension(r.bottom)
    );
  }

  public int getBookId() {
    return ETextBooksApplication.getInstance().getCurrentBookId();
  }

  public int getUnitId() {
    return ETextBooksApplication.getInstance().getCurrentUnitId();
  }

  public int getChapterNumber() {
    return ETextBooksApplication.getInstance().getChapterNumber();
  }

  /**
   * The page number doubles as the view id, and notes for the page are loaded right away.
   */
  public void setPageNumber(int pageNumber) {
    this.pageNumber = pageNumber;
    setId(pageNumber);
    selectionMethods.loadNotes();
  }

  @Override
  public int getPageNumber() {
    return pageNumber;
  }

  @Override
  public void dispose() {
    // Media is stopped and the blank page loaded before disposed is set, since loadUrl is ignored
    // once the flag is true.
    JavaScriptPerformer.callFunctionFromPage(this, "app.stopAllMedia");
    loadUrl("about:blank");
    disposed = true;
    cancelTimer();
    
    clearCache(true);
    clearHistory();
    clearFormData();
  }

  public void onHide() {
    JavaScriptPerformer.callFunctionFromPage(this, "app.stopAllMedia");
  }
  
  @Override
  public void loadUrl(String url) {
    if(!disposed)
      super.loadUrl(url);
  }
  
  @Override
  public void loadData(String data, String mimeType, String encoding) {
    if(!disposed)
      super.loadData(data, mimeType, encoding);
  }

  @Override
  public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    if(!disposed)
      super.loadUrl(url, additionalHttpHeaders);
  }
  
  @Override
  public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    if(!disposed)
      super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
  }

  /**
   * On the JavaScript path, selectionDone is looked up on the object in the hidden mProvider
   * field; all failures are ignored.
   */
  @Override
  public void removeSelection() {
    // Calls the hidden selectionDone() via reflection, on the provider for newer WebViews
    try {
      Method selectionDone;

      if (useJavaScript()) {
        Field mProviderField = WebView.class.getDeclaredField("mProvider");
        mProviderField.setAccessible(true);

        Object obj = mProviderField.get(this);

        selectionDone = obj.getClass().getDeclaredMethod("selectionDone");
        selectionDone.setAccessible(true);
        selectionDone.invoke(obj);
      } else {
        selectionDone = WebView.class.getDeclaredMethod("selectionDone");
        selectionDone.setAccessible(true);
        selectionDone.invoke(this);
      }
    } catch (Exception ignore) {
    }
  }

  /**
   * Adds a button for each note, skipping plain highlights, with x at the measured width minus the
   * button width minus 10; with width 1080 and button width 60, x = 1010.
   */
  public void redrawNotesControls() {
    Set<HighlightObject> notesHighlights = selectionMethods.getNotesHighlights();
    for (HighlightObject noteHighlight : notesHighlights) {
      if (!noteHighlight.isNote()) {
        continue;
      }

      if (useJavaScript()) {
        String locCoord = noteHighlight.getLocation();
        int x = getMeasuredWidth() - selectionMethods.getNoteBtnWidth() - 10;
        // On the JavaScript path the vertical position comes from SelectionMethods.encodeY applied
        // to the stored location string.
        int y = contentToDimension(SelectionMethods.encodeY(locCoord));

        selectionMethods.addNoteBtn(noteHighlight, x, y);
      } else {
        Region region = SelectionUtils.unflattenRegionFromString(noteHighlight.getLocation());
        Rect rect = SelectionUtils.getTopLeftRect(region);

        int x = getMeasuredWidth() - selectionMethods.getNoteBtnWidth() - 10;
        // On the older path the button lines up with the top of the region's top-left rectangle.
        int y = contentToDimension(rect.top);

        selectionMethods.addNoteBtn(noteHighlight, x, y);
      }
    }
  }

  /**
   * Computes the same positions as redrawNotesControls but moves the existing note buttons instead
   * of adding new ones.
   */
  protected void trueRedrawNotesControl() {
    Set<HighlightObject> notesHighlights = selectionMethods.getNotesHighlights();
    for (HighlightObject noteHighlight : notesHighlights) {
      if (!noteHighlight.isNote()) {
        continue;
      }

      if (useJavaScript()) {
        String locCoord = noteHighlight.getLocation();
        int x = getMeasuredWidth() - selectionMethods.getNoteBtnWidth() - 10;
        int y = contentToDimension(SelectionMethods.encodeY(locCoord));

        selectionMethods.changeNoteBtnPosition(noteHighlight, x, y);
      } else {
        Region region = SelectionUtils.unflattenRegionFromString(noteHighlight.getLocation());
        Rect rect = SelectionUtils.getTopLeftRect(region);

        int x = getMeasuredWidth() - selectionMethods.getNoteBtnWidth() - 10;
        int y = contentToDimension(rect.top);

        selectionMethods.changeNoteBtnPosition(noteHighlight, x, y);
      }
    }
  }

  @Override
  public String getLastSelectionBounds() {
    Region selectionRegion = mTextSelectionRegion();
    return SelectionUtils.flattenToString(selectionRegion);
  }

  @Override
  public Rect getTopLeftSelectionRect() {
    Region selectionRegion = mTextSelectionRegion();
    return SelectionUtils.getTopLeftRect(selectionRegion);
  }

  public int getDefaultHighlightColor() {
    // The default highlight color is the first entry of the highlight dialog's colors.
    return HighlightDialogFragment.getColor(0);
  }

  /**
   * On the older path, replaces the touch-highlight paint and the text-selection paint with one
   * Paint in the default highlight color; newer versions are left unchanged.
   */
  public void fillPaint() {
    try {
      if (!AndroidUtil.sdkVersionGreaterOrEquals(Build.VERSION_CODES.JELLY_BEAN)) {
        Field f = WebView.class.getDeclaredField("mTouchHightlightPaint");
        f.setAccessible(true);
        Paint p = new Paint();
        p.setColor(getDefaultHighlightColor());
        f.set(this, p);

        f = WebView.class.getDeclaredField("mTextSelectionPaint");
        f.setAccessible(true);
        f.set(this, p);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Turns a stored region's bounds into window coordinates by scaling and scroll adjustment, then
   * into screen coordinates through the enclosing ZoomView.
   */
  protected Rect getCoordsOnScreenFrom(HighlightObject noteHighlight) {
    Region region = SelectionUtils.unflattenRegionFromString(noteHighlight.getLocation());
    Rect rect = new Rect(region.getBounds());

    transformIntrinsicCoordsToWindow(rect);

    ZoomView zoomView = getZoomView();
    zoomView.transformIntrinsicCoordsToScreen(this, rect, null);
    return rect;
  }

  protected ZoomView getZoomView() {
    // Walks up the parent chain until it finds a ZoomView; returns null when no ancestor is one.
    View parent = (View) getParent();
    while(parent != null && !(parent instanceof ZoomView)) {
      parent = (View) parent.getParent();
    }
    return (ZoomView) parent;
  }

  @Override
  public void invalidateSelection() {
    invalidate();
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    return super.onSaveInstanceState();
  }

  /**
   * Changes the given rectangle in place, using the same two-step mapping as
   * getCoordsOnScreenFrom.
   */
  public void transformIntrinsicCoordsToScreen(Rect rect) {
    transformIntrinsicCoordsToWindow(rect);
    ZoomView zoomView = getZoomView();
    zoomView.transformIntrinsicCoordsToScreen(this, rect, null);
  }

  /**
   * Scales every edge, and on the older path subtracts the vertical scroll; with scale 2, top 100
   * and scroll 50, top becomes 150.
   */
  protected void transformIntrinsicCoordsToWindow(Rect rect) {
    rect.left = contentToDimension(rect.left);
    rect.top = contentToDimension(rect.top);
    rect.right = contentToDimension(rect.right);
    rect.bottom = contentToDimension(rect.bottom);

    if (!useJavaScript()) {
      rect.top -= getScrollY();
      rect.bottom -= getScrollY();
    }
  }

  public void setNotesTopOffset(String str) {
  }

  public float getIntrinsicScale() {
    return intrinsicScale;
  }

  public void setHtmlHeight(int htmlHeight) {
    // The HTML height is kept in screenHeight and returned by getHtmlHeight.
    this.screenHeight = htmlHeight;
  }

  public int getHtmlHeight() {
    return screenHeight;
  }
  
  public void setHtmlWidth(int htmlWidth) {
    this.screenWidth = htmlWidth;
  }

  public int getHtmlWidth() {
    return screenWidth;
  }


  /**
   * Runs on the Timer thread and posts its work to the UI thread, so the view's context must be an
   * Activity.
   */
  protected class MotionTimerTask extends TimerTask {

    @Override
    public void run() {
      ((Activity) getContext()).runOnUiThread(new Runnable() {

        @Override
        public void run() {
          // If a selection is active, refreshes oldSelRegion and shows the popup at its scaled
          // top-left corner; otherwise hides the popup.
          if (isSelectionInProgress()) {
            oldSelRegion = mTextSelectionRegion();
            Rect currRect = SelectionUtils.getTopLeftRect(oldSelRegion);
            selectionMethods.showHighlightNotePopup(contentToDimension(new Point(currRect.left, currRect.top)));
          } else {
            selectionMethods.hideHighlightNotePopup();
          }
        }
      });

    }

  }
}
