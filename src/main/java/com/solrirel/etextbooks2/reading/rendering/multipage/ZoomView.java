/*
 * Hosts a page holder view and draws it zoomed and panned in response to double-tap, pinch and
 * drag gestures. Gestures only set targets (smoothZoom, smoothZoomX, smoothZoomY). Each
 * dispatchDraw moves the current zoom and focus a step toward those targets, notifies the
 * listener, and redraws until they match. Touch events are remapped from screen coordinates to
 * unzoomed child coordinates before children receive them, and shiftByScaleOffset maps rects the
 * opposite way.
 */
package com.solrirel.etextbooks2.reading.rendering.multipage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionView;

public class ZoomView extends FrameLayout {

    private static final String TAG = ZoomView.class.getSimpleName();

    /**
     * zoom, zoomX and zoomY are the values currently drawn, and the smooth fields are their
     * targets. The focus point (zoomX, zoomY), in child coordinates, is drawn at the centre of
     * this view.
     */
    float zoom = 1;
    float maxZoom = 2.0f;
    float smoothZoom = 1;
    float zoomX, zoomY;
    float smoothZoomX, smoothZoomY;

    private final Matrix m = new Matrix();
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;

    private ViewGroup pageHolder;
    ZoomViewListener listener;

    public ZoomView(Context context, ViewGroup pageHolder) {
        super(context);
        this.pageHolder = pageHolder;
        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
        addView(pageHolder, -1, -1);
    }

    public float getZoom() {
        return zoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        // Values below 1 are ignored, which keeps maxZoom at least 1 so that clamp(1, zoom,
        // maxZoom) always has a valid range.
        if (maxZoom < 1.0f) {
            return;
        } else {
            this.maxZoom = maxZoom;
        }
    }

    public void zoomTo(float zoom, float x, float y) {
        // The current zoom jumps at once to the value, which is capped only from above, and the
        // animated target is then set with the full clamp.
        this.zoom = Math.min(zoom, maxZoom);
        zoomX = x;
        zoomY = y;
        smoothZoomTo(this.zoom, x, y);
    }

    public void smoothZoomTo(float zoom, float x, float y) {
        smoothZoom = clamp(1, zoom, maxZoom);
        smoothZoomX = x;
        smoothZoomY = y;
        if (listener != null) {
            listener.onZoomStarted(smoothZoom, x, y);
        }
    }

    public ZoomViewListener getListener() {
        return listener;
    }

    public void setListner(ZoomViewListener listener) {
        this.listener = listener;
    }

    public float getZoomFocusX() {
        return zoomX * zoom;
    }

    public float getZoomFocusY() {
        return zoomY * zoom;
    }

    /**
     * Moves the rect from coordinates relative to the view into this view's space, applies the
     * zoom mapping, and shifts the result back into screen coordinates.
     */
    public void transformIntrinsicCoordsToScreen(View view, Rect viewRect, ReadingActivity readingActivity) {
        int[] viewCoordinates = new int[2];
        view.getLocationOnScreen(viewCoordinates);
        viewRect.offset(viewCoordinates[0], viewCoordinates[1]);

        int[] rootCoordinates = new int[2];
        this.getLocationOnScreen(rootCoordinates);
        viewRect.offset(-rootCoordinates[0], -rootCoordinates[1]);

        shiftByScaleOffset(viewRect).offset(rootCoordinates[0], rootCoordinates[1]);
    }

    /**
     * Subtracts the scale offset and then scales by zoom. Example: with width 1000, zoom 2 and
     * zoomX 500, the offset is (1000-500)/2 = 250, so left 300 becomes 50 and then 100. The
     * drawing matrix gives the same x: 500 + 2*(300-500).
     */
    public Rect shiftByScaleOffset(Rect rect) {
        Point scaledOffset = scaleOffset();
        rect.offset(-scaledOffset.x, -scaledOffset.y);
        rect.top *= zoom;
        rect.bottom *= zoom;
        rect.left *= zoom;
        rect.right *= zoom;
        return rect;
    }

    private Point scaleOffset() {
        Point p = new Point();
        p.x = (int) (getZoomFocusX() - getWidth() * 0.5f);
        p.x /= zoom;

        p.y = (int) (getZoomFocusY() - getHeight() * 0.5f);
        p.y /= zoom;
        return p;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        scaleGestureDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);

        // This is the inverse of the drawing transform. Example: with width 1000, zoom 2 and zoomX
        // 500, a touch at x 1000 lands at child x 750.
        ev.setLocation(zoomX + (ev.getX() - getWidth() * 0.5f) / zoom,
                zoomY + (ev.getY() - getHeight() * 0.5f) / zoom);
        // Two-finger events reach children as a cancel, so a pinch does not register as taps or
        // drags inside the page.
        if (ev.getPointerCount() == 2) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
        }
        super.dispatchTouchEvent(ev);
        getRootView().invalidate();
        invalidate();
        return true;
    }

    /**
     * Searches the tree depth-first and returns true at the first SelectionView that reports a
     * selection in progress.
     */
    private boolean isSelectionInProgress(View view) {
        boolean isSelectionInProgress = false;
        if (view instanceof SelectionView) {
            isSelectionInProgress = ((SelectionView) view).isSelectionInProgress();
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                isSelectionInProgress = isSelectionInProgress(viewGroup.getChildAt(i));
                if (isSelectionInProgress) {
                    return true;
                }
            }
        }
        return isSelectionInProgress;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return super.canScrollVertically(direction) || pageHolder.canScrollVertically(direction);
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The new target is the current zoom times the pinch factor, never below 1. The focus
            // shifts by the change in span, divided by zoom to convert it to child units.
            smoothZoomTo(Math.max(1, zoom * detector.getScaleFactor()),
                    zoomX - (detector.getCurrentSpanX() - detector.getPreviousSpanX()) / zoom,
                    zoomY - (detector.getCurrentSpanY() - detector.getPreviousSpanY()) / zoom);
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Each double tap multiplies zoom by 1.5. A step past maxZoom stops at maxZoom, and a
            // tap at maxZoom returns to 1. With maxZoom 2, taps go 1, 1.5, 2, 1.
            float newZoom = Math.max(1, zoom * 1.5f);
            if (newZoom > maxZoom) {
                if (zoom < maxZoom) {//zoom to max zoom
                    newZoom = maxZoom;
                } else {//zoom to 100%
                    newZoom = 1;
                }
            }
            zoomTo(newZoom, e.getX(), e.getY());
            return true;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // A drag pans by the distance divided by zoom, but not while text is being selected.
            // Vertical panning applies only when neither this view nor the page holder can scroll
            // in that direction.
            if (!isSelectionInProgress(ZoomView.this)) {
                smoothZoomX += distanceX / zoom;
                if (!canScrollVertically((int) distanceY)) {
                    smoothZoomY += distanceY / zoom;
                }
            }
            return true;
        }

    }

    private float clamp(float a, float x, float b) {
        return Math.max(a, Math.min(x, b));
    }

    private float lerp(float v, float target, float alpha) {
        return (target - v) * alpha + v;
    }

    private float bias(float value, float target, float rate) {
        return Math.abs(target - value) >= rate ? value + Math.signum(target - value) * rate : target;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        // Zoom first steps 0.05 toward the target and then closes 20% of the remaining gap.
        // Example: going from 1 toward 2 gives 1.05 and then 1.24. bias returns the target exactly
        // once within the step size, so the values converge and invalidation stops.
        zoom = lerp(bias(zoom, smoothZoom, 0.05f), smoothZoom, 0.2f);
        // The targets are clamped so the visible window stays inside the child. Example: at zoom 2
        // with width 1000, smoothZoomX stays between 250 and 750.
        smoothZoomX = clamp(getWidth() * 0.5f / smoothZoom, smoothZoomX, getWidth() - getWidth() * 0.5f / smoothZoom);
        smoothZoomY = clamp(getHeight() * 0.5f / smoothZoom, smoothZoomY, getHeight() - getHeight() * 0.5f / smoothZoom);

        zoomX = lerp(bias(zoomX, smoothZoomX, 0.1f), smoothZoomX, 0.35f);
        zoomY = lerp(bias(zoomY, smoothZoomY, 0.1f), smoothZoomY, 0.35f);
        if (zoom != smoothZoom && listener != null) {
            listener.onZooming(zoom, zoomX, zoomY);
        }
        if (zoom != smoothZoom || zoomX != smoothZoomX || zoomY != smoothZoomY) {
            invalidate();
        }
        if (getChildCount() == 0) {
            return;
        }
        View v = getChildAt(0);

        // A child point is moved by the child's position, has the focus (clamped again for the
        // current zoom) subtracted, is scaled, and is then moved to this view's centre.
        m.setTranslate(getWidth() * 0.5f, getHeight() * 0.5f);
        m.preScale(zoom, zoom);
        m.preTranslate(-clamp(getWidth() * 0.5f / zoom, zoomX, getWidth() - getWidth() * 0.5f / zoom),
                -clamp(getHeight() * 0.5f / zoom, zoomY, getHeight() - getHeight() * 0.5f / zoom));

        m.preTranslate(v.getLeft(), v.getTop());

        canvas.save();
        canvas.concat(m);
        drawChild(canvas, v, getDrawingTime());
        canvas.restore();
    }

    public interface ZoomViewListener {
        void onZoomStarted(float toZoom, float x, float y);

        void onZoomEnded(float toZoom, float x, float y);

        void onZooming(float currentZoom, float currentX, float currentY);
    }
}
