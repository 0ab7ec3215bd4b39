/*
 * Shows the pages of a book one or two at a time inside a zoomable container and animates the
 * change from one page or spread to the next. The control keeps a view index that the current
 * PageMode maps to and from book page numbers, and a cache of page views keyed by book page that
 * holds the visible spread plus its neighbours. A move runs through internalMoveTo: it checks the
 * target range, builds the new spread, notifies listeners, then plays the chosen Transition, whose
 * end callback trims the cache and prebuilds the neighbouring spreads off screen. Flings on the
 * control move by one spread, and bookmark toggles update both an in-memory page list and the
 * library store.
 */
package com.solrirel.etextbooks2.reading.rendering.multipage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.zaltero.gsdk.PDFException;
import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.Bookmark;
import com.solrirel.etextbooks2.model.pdf.PDFBookControllerDelegate;
import com.solrirel.etextbooks2.model.pdf.PDFContext;
import com.solrirel.etextbooks2.model.pdf.PDFPageViewFactory;
import com.solrirel.etextbooks2.model.pdf.PDFViewHolder;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.OnTapListener;
import com.solrirel.etextbooks2.reading.rendering.OnTouchDownListener;
import com.solrirel.etextbooks2.reading.rendering.PageLayoutParams;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionView;
import com.solrirel.etextbooks2.reading.rendering.selection.SelectionWebView;
import com.solrirel.etextbooks2.util.AndroidUtil;
import com.solrirel.etextbooks2.util.Extensions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Only one move runs at a time: transitionAnimator is non-null while a transition plays, and
 * internalMoveTo ignores requests until the transition's end callback clears it.
 */
public class MultiplePageControl extends FrameLayout implements Disposable {

    public interface OnPageChangedListener {
        /**
         * bookIndex is the book page from getCurrentIndex after the move, not a view index;
         * userChange is passed through from the caller of the move.
         */
        void onPageChanged(int bookIndex, boolean userChange);
    }

    public interface OnBookmarkChangedListener  {
        void onBookmarkChanged(int currentPage);
    }

    public interface OnPageMoveToListener {
        /**
         * newViewIndex is in view-index space; userChange is true when the move is accepted and
         * false when a positive target was refused as out of range.
         */
        void onPageMoveTo(int newViewIndex, boolean userChange);
    }

    /**
     * This is listener about the mode of book view.
     */
    public static abstract class OnPageModeChangeListener {
        /**
         * 
         * @param currentPage The number of current page.
         * @return Position of current page. Real position at living view system.
         */
        public int pageToView(int currentPage) {
            // The default keeps the page number unchanged, so setPageMode reopens the same book
            // page in the new mode.
            return currentPage;
        }
        /**
         * 
         * @param pageMode Double page model(book style) or single page mode.
         * @see PageMode#Double
         * @see PageMode#Single
         */
        public abstract void onPageModeChanged(PageMode pageMode);
    }

    /**
     * Marks that no page has been shown yet; dispose resets viewIndex to it so the next move is
     * never skipped as a repeat of the current index.
     */
    private static final int DEFAULT_INDEX = -1;

    /**
     * Upper zoom limit handed to the ZoomView in the constructor.
     */
    private static final float MAX_SCALE = 2;

    /**
     * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, before a
     * fling turns the page.
     */
    private static final float MINIMUM_SWYPE_VELOCITY = 200;

    /**
     * Multiplier on getDefaultCameraDistance; a larger camera distance flattens the perspective of
     * the 3D flip.
     */
    private static final float FLIP_CAMERA_DISTANCE = 5;

    /**
     * Fed every touch event in dispatchTouchEvent before the children see it.
     */
    private final GestureDetector detector;

    private final String TAG = MultiplePageControl.class.getSimpleName();

    /**
     * This enum show counted mode that implemented in the form.
     *
     */
    public enum PageMode {
        /**
         * Book reader showed more pages in one time. Books look like open books.
         */
        Double(2, 1) {
            // Sizes each page as half the longer side by the shorter side, so a 2000x1200 control
            // asks for 1000x1200 per page; odd (left-hand) pages lean right and even pages lean
            // left so both sit against the spine.
            public PageLayoutParams compileLayoutParams(MultiplePageControl mpc, int bookIndex) {
                PageLayoutParams plp = new PageLayoutParams();
                plp.setFitTheScreen(true);
                Pair<Integer, Integer> pair = new Pair<>(Math.max(mpc.getMeasuredWidth(), mpc.getMeasuredHeight()) / getPageCount(),
                        Math.min(mpc.getMeasuredWidth(), mpc.getMeasuredHeight()));
                plp.setPrefferedSize(pair);
                plp.setPageGravity(isPageLeft(bookIndex) ? Gravity.RIGHT : Gravity.LEFT);
                plp.setPageCount(getPageCount());
                return plp;
            }

            // Each child is forced to exactly half the holder width and the full height, e.g. a
            // 2000x1200 spec gives every page 1000x1200 whatever it would have asked for.
            public void measureChildren(ViewGroup control, int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width / getPageCount(), MeasureSpec.EXACTLY);
                int childHeighMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY); 
                int count = control.getChildCount();
                for(int position = 0; position < count; position ++) {
                    View view = control.getChildAt(position);
                    if(view != null) {
                        view.measure(childWidthMeasureSpec, childHeighMeasureSpec);
                    }
                }
            }

            // Places each child by the book index stored in its tag: (1 + bIx) % 2 picks the
            // column, so odd pages such as 3 land at x 0 and even pages such as 0 or 4 at x width.
            // Every child added by addToCache carries that tag.
            public void layout(ViewGroup control, int l, int t, int r, int b) {
                int width = control.getMeasuredWidth() / getPageCount(); 
                        int viewCount = control.getChildCount();
                        for(int i = 0; i < viewCount; i++) {
                            View view = control.getChildAt(i);
                            int bIx = (Integer) view.getTag();
                            int vL = ((getDeviation() + bIx) % getPageCount()) * width;
                            int vR = vL + width;
                            int vB = control.getMeasuredHeight();
                            view.layout(vL, 0, vR, vB);
                        }
            }

            // Odd book pages are left-hand pages because deviation 1 pairs page 0 with an empty
            // left slot at view index 0.
            public boolean isPageLeft(int pageNumber)  {
                return pageNumber % 2 == 1;
            }

            // Forward, the old right page (view oldViewIndex + 1) folds about its left edge from 0
            // to -90 degrees, then the new left page (view viewIndex) unfolds from 90 to 0 about
            // half the control width, the spine when it fills the left half. Backward mirrors this
            // with the old left page and the new right page. setDuration(500) on the set gives
            // each step 500 ms, one after the other; if neither view is cached, the callback runs
            // at once and null is returned.
            public Animator performCurlTransition(final MultiplePageControl mpc, final Runnable endCallback) {
                boolean forward = (mpc.viewIndex > mpc.oldViewIndex); 
                List<Animator> anims =  new ArrayList<Animator>();
                if (forward) {
                    View oldView = mpc.cachedViews.get(mpc.view2book(mpc.oldViewIndex +1));
                    if (oldView != null) {
                        oldView.bringToFront();
                        oldView.setPivotX(0);
                        oldView.setPivotY(oldView.getHeight()/2);
                        oldView.setCameraDistance(mpc.getDefaultCameraDistance() * FLIP_CAMERA_DISTANCE);
                        anims.add(ObjectAnimator.ofFloat(oldView, "rotationY", 0, -90));
                    }
                    View newView = mpc.cachedViews.get(mpc.view2book(mpc.viewIndex));
                    if (newView != null) {
                        newView.setPivotX(mpc.getWidth()/2);
                        newView.setPivotY(newView.getHeight()/2);
                        // Starting edge-on keeps the new page invisible while the old page is
                        // still folding away in the first step.
                        newView.setRotationY(90);
                        newView.bringToFront();
                        newView.setCameraDistance(mpc.getDefaultCameraDistance() * FLIP_CAMERA_DISTANCE);
                        anims.add(ObjectAnimator.ofFloat(newView, "rotationY", 90, 0));
                    }
                } else {
                    View oldView = mpc.cachedViews.get(mpc.view2book(mpc.oldViewIndex));
                    if (oldView != null) {
                        oldView.bringToFront();
                        oldView.setPivotX(mpc.getWidth()/2);
                        oldView.setPivotY(oldView.getHeight()/2);
                        oldView.setCameraDistance(mpc.getDefaultCameraDistance() * FLIP_CAMERA_DISTANCE);
                        anims.add(ObjectAnimator.ofFloat(oldView, "rotationY", 0, 90));
                    }
                    View newView = mpc.cachedViews.get(mpc.view2book(mpc.viewIndex+1));
                    if (newView != null) {
                        newView.setRotationY(-90);
                        newView.bringToFront();
                        newView.setPivotX(0);
                        newView.setPivotY(newView.getHeight()/2);
                        newView.setCameraDistance(mpc.getDefaultCameraDistance() * FLIP_CAMERA_DISTANCE);
                        anims.add(ObjectAnimator.ofFloat(newView, "rotationY", -90, 0));
                    }
                }

                AnimatorSet set;
                if (Extensions.isNotEmpty(anims)) {
                    set = new AnimatorSet();
                    set.playSequentially(anims);
                    set.setDuration(500);
                    set.setInterpolator(new LinearInterpolator());
                    set.addListener(new AnimatorListenerAdapter(){
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            endCallback.run();
                        };
                    });
                    set.start();
                } else {
                    endCallback.run();
                    set = null;
                }
                return set;
            }
        },
        /**
         * Book reader showed one page in one time. Book looks as web pages. 
         */
        Single(1,0) {
            // Asks for the full control size and centres the page; fitting to the screen is turned
            // on only when the display is portrait, judged from the display metrics rather than
            // the control's own size.
            public PageLayoutParams compileLayoutParams(MultiplePageControl mpc,
                    int bookIndex) {
                PageLayoutParams plp = new PageLayoutParams();
                plp.setPrefferedSize(new Pair<Integer, Integer>(mpc.getMeasuredWidth(), mpc.getMeasuredHeight()));
                DisplayMetrics metrics = mpc.getResources().getDisplayMetrics();
                plp.setFitTheScreen(metrics.widthPixels < metrics.heightPixels);
                plp.setPageGravity(Gravity.CENTER);
                plp.setPageCount(getPageCount());
                return plp;
            }

            // With one page per screen there is no right-hand slot, so every page counts as a left
            // page.
            public boolean isPageLeft(int pageNumber) {
                return true;
            }

            // Hands the holder's own measure specs straight to each child, so every page measures
            // as a full-size child.
            public void measureChildren(ViewGroup control, int width, int height) {
                int childCount = control.getChildCount();
                for(int ix = 0; ix < childCount ;ix++) 
                    control.getChildAt(ix).measure(width, height);
            }

            // Stacks every cached page on the same bounds; which one shows depends on the
            // translationX set by addToCache and the transitions, and on z-order.
            public void layout(ViewGroup control, int left, int top, int right,
                    int bottom) {
                int childCount = control.getChildCount();
                for(int ix = 0; ix < childCount ;ix++) 
                    control.getChildAt(ix).layout(left, top, right, bottom);
            }

            // Forward, the old page turns away about its left edge from 0 to -90 degrees,
            // uncovering the new page beneath it; backward, the new page swings in from -90 to 0
            // over the old one. The turn lasts 1000 ms, and after a forward turn the new page is
            // raised, since the old page was brought to the front for the animation.
            public Animator performCurlTransition(final MultiplePageControl mpc, final Runnable endCallback) {
                boolean forward = mpc.viewIndex > mpc.oldViewIndex;
                Animator anim = null;
                if (forward) {
                    View oldView = mpc.cachedViews.get(mpc.view2book(mpc.oldViewIndex));
                    if (oldView != null) {
                        oldView.bringToFront();
                        oldView.setPivotX(0);
                        oldView.setPivotY(oldView.getHeight()/2);
                        oldView.setCameraDistance(mpc.getDefaultCameraDistance() * FLIP_CAMERA_DISTANCE);
                        anim = ObjectAnimator.ofFloat(oldView, "rotationY", 0, -90);
                    }
                } else {
                    View newView = mpc.cachedViews.get(mpc.view2book(mpc.viewIndex));
                    newView.bringToFront();
                    newView.setPivotX(0);
                    newView.setPivotY(newView.getHeight()/2);
                    newView.setCameraDistance(mpc.getDefaultCameraDistance() * FLIP_CAMERA_DISTANCE);
                    anim = ObjectAnimator.ofFloat(newView, "rotationY", -90, 0);
                }

                if (anim != null) {
                    anim.setDuration(1000);
                    final boolean forwardMove = forward;
                    anim.addListener(new AnimatorListenerAdapter(){
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            endCallback.run();
                            if (forwardMove)
                                mpc.cachedViews.get(mpc.view2book(mpc.viewIndex)).bringToFront();
                        };
                    });
                    anim.start();
                } else {
                    endCallback.run();
                    anim = null;
                }
                return anim;
            };
        };

        /**
         * Pages per spread, and also the step that moveNext and movePrev take in view indices.
         */
        private final int pageCount;

        /**
         * Added to a book index to get its view index; the 1 in Double mode leaves view 0 as an
         * empty left slot before page 0.
         */
        private final int deviation;

        /**
         * 
         * @return Offset between book page indices and view indices.
         */
        public int getDeviation() {
            return deviation;
        }

        public int getPageCount() {
            return pageCount;
        }

        private PageMode(int pageCount, int deviation) {
            this.pageCount = pageCount;
            this.deviation = deviation;
        }

        /**
         * Called by Transition.Flip. Both modes run endCallback exactly once, either when the
         * animation ends or at once, and return the running animator or null.
         */
        public abstract Animator performCurlTransition(MultiplePageControl mpc, Runnable endCallback);

        public abstract void layout(ViewGroup control, int l, int t, int r, int b);

        public abstract void measureChildren(ViewGroup control, int widthMeasureSpec, int heightMeasureSpec);

        public abstract PageLayoutParams compileLayoutParams(
                MultiplePageControl zoomView, int bookIndex);

        public abstract boolean isPageLeft(int pageNumber);
    }

    /**
     * This enum show animation that implemented in the form.
     *
     */
    public enum Transition {
        /**
         * Each Transition animates from mpc.oldViewIndex to mpc.viewIndex and returns the running
         * animator, or null when there is none, after arranging for endCallback to run. Slide:
         * going forward, the old spread leaves to the left by the control width and the new one
         * enters from the right; backward reverses both. The templates have no target, so
         * performDissappearAppearTransition clones them for each view.
         */
        Slide {
            @Override
            public Animator perform(final MultiplePageControl mpc, final Runnable endCallback) {
                boolean forward = mpc.viewIndex > mpc.oldViewIndex;
                int width = mpc.getWidth();
                Animator disappear = ObjectAnimator.ofFloat(null, "translationX", 0, (forward ? -1 : 1) * width); 
                Animator appear = ObjectAnimator.ofFloat(null, "translationX",  (forward ?  1 : -1) * width, 0);
                return mpc.performDissappearAppearTransition(disappear, appear, endCallback);
            }
        },
        /**
         * Leaves the choice of flip to the page mode, since the fold differs between one and two
         * pages.
         */
        Flip {

            @Override
            public Animator perform(final MultiplePageControl mpc, final Runnable endCallback) {
                return mpc.pageMode.performCurlTransition(mpc, endCallback);               
            }
        },
        /**
         * Cross-fades the old spread out and the new spread in, using the same per-view 1000 ms
         * clones as Slide.
         */
        Fade {
            @Override
            public Animator perform(final MultiplePageControl mpc, final Runnable endCallback) {
                Animator disappear = ObjectAnimator.ofFloat(null, "alpha", 1.0f, 0.0f);
                Animator appear = ObjectAnimator.ofFloat(null, "alpha", 0.0f, 1.0f);
                return mpc.performDissappearAppearTransition(disappear, appear, endCallback);
            }

        },
        /**
         * Runs the callback synchronously and returns null, so startTransition stores null and
         * later moves are not blocked.
         */
        Cut {

            @Override
            public Animator perform(final MultiplePageControl mpc, final Runnable endCallback) {
                endCallback.run();
                return null;
            }

        };

        public abstract Animator perform(MultiplePageControl mpc, final Runnable endCallback);
    }

    /**
     * Only onSingleTapUp and onFling can return true; when they do, dispatchTouchEvent cancels the
     * gesture for the children.
     */
    private class MultipageGestureListener implements 
    GestureDetector.OnGestureListener {


        @Override
        public boolean onDown(MotionEvent e) {
            // Fires on every touch down but returns false, so the event still reaches the children
            // normally.
            if (onTouchDownListener != null) {
                onTouchDownListener.onTouch();
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps are forwarded only while handleTap is set, and the listener's result decides
            // whether the children get a cancel.
            if (onTapListener != null && handleTap)
                return onTapListener.onTap();
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {        
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            float xAbs = Math.abs(velocityX);
            float yAbs = Math.abs(velocityY);
            // Pages turn only when not zoomed in: the check passes for any zoom at or below 1 plus
            // a small tolerance, so flinging a zoomed-in page does not turn it.
            if(zoomView.getZoom() - 1.0f < 0.00001)  {
                // E.g. velocityX -800 and velocityY 300 passes (800 >= 200 and 800 > 300) and,
                // being leftward, moves to the next spread.
                if (xAbs >= MINIMUM_SWYPE_VELOCITY && xAbs > yAbs) {
                    if(velocityX < 0) {
                        moveNext();
                    }   else   {
                        movePrev();
                    }
                }
            }
            // Returns true even when no page turned, so every fling is consumed and the children
            // receive ACTION_CANCEL.
            return true;
        }
    }

    private Transition transition = Transition.Slide;

    private PageViewAdapter adapter;

    /**
     * Delay in milliseconds before the page transition starts.
     */
    private int backgroundRenderTime = 0;

    private final List<OnPageChangedListener> pageChangedListeners = new ArrayList<OnPageChangedListener>();

    /**
     * Page views keyed by book index, not view index; each one is also a child of holder and
     * tagged with the same book index.
     */
    private final SparseArray<View> cachedViews = new SparseArray<View>();

    private Context context;

    private OnTapListener onTapListener;

    private boolean handleTap = true;
    private PageMode pageMode = DEFAULT;

    /**
     * View index of the spread shown before the last accepted move; transitions animate from it to
     * viewIndex.
     */
    private int oldViewIndex = DEFAULT_INDEX;

    /**
     * View index of the first slot of the current spread; -1 until the first move and again after
     * dispose.
     */
    private int viewIndex = DEFAULT_INDEX;

    /**
     * Non-null while a transition runs; internalMoveTo refuses moves until the end callback clears
     * it.
     */
    private Animator transitionAnimator;

    private final ZoomView zoomView;

    private OnPageMoveToListener onPageMoveToListener;

    private OnTouchDownListener onTouchDownListener;

    /**
     * Inner container wrapped by zoomView; its measuring and layout are handed to the current
     * pageMode, so changing the mode changes how pages are placed.
     */
    private final ViewGroup holder;

    public static final PageMode DEFAULT = PageMode.Single;
    /**
     * Page numbers bookmarked for the current book and unit, kept in step with LibraryManager by
     * addBookmark and removeBookmark.
     */
    private List<Integer> bookmarkedPages;

    private OnBookmarkChangedListener onBookmarkChangedListener;

    private OnPageModeChangeListener pageModeChangeListener;

    /**
     * Builds the tree FrameLayout, zoomView, holder, and loads bookmarks for the book and unit the
     * application reports as current, so the application must already know them when the control
     * is created.
     */
    public MultiplePageControl(Context context) {
        super(context);
        this.context = context;
        detector = new GestureDetector(context, new MultipageGestureListener());
        holder = new ViewGroup(context) {

            @Override
            protected void onMeasure(int widthMeasureSpec,
                    int heightMeasureSpec) {
                // super.onMeasure fixes the holder's own size from the specs before the mode
                // measures the pages.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                pageMode.measureChildren(this, widthMeasureSpec, heightMeasureSpec);
            }
            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                pageMode.layout(this, l, t, r, b);
            }

            // Defers to the cached view under key viewIndex, so scrolling parents can tell whether
            // the page itself still scrolls.
            @Override
            public boolean canScrollVertically(int direction) {
                View view = getView(viewIndex);
                if(view!=null)
                    return view.canScrollVertically(direction);
                else 
                    return false;
            }
        };
        zoomView = new ZoomView(context, holder);
        zoomView.setMaxZoom(MAX_SCALE); 
        // -1 is MATCH_PARENT for both width and height, so the zoom view fills the control.
        addView(zoomView, -1, -1);
        bookmarkedPages = LibraryManager.get().getBookmarkedPagesList(getCurrentBookId(), getCurrentUnitId());
    }

    /**
     * 
     * @return Current book ID
     */
    private int getCurrentBookId() {
        return ETextBooksApplication.getInstance().getCurrentBookId();
    }

    /**
     * 
     * @return 현재 유닛 id
     */
    private int getCurrentUnitId() {
        return ETextBooksApplication.getInstance().getCurrentUnitId();
    }

    /**
     * 백그라운드 렌더링 시간을 설정한다.
     * @param time 시간값
     */
    public void setBackgroundRenederTime(final int time) {
        this.backgroundRenderTime = time;
    }

    /**
     * This method initialise list of bookmarked pages. 
     */
    public void getBookmarkedPagesList() {
        // Reloads from the library for the current book and unit, replacing whatever the in-memory
        // list held.
        bookmarkedPages = LibraryManager.get().getBookmarkedPagesList(getCurrentBookId(), getCurrentUnitId());
    }

    /**
     * 
     * @param transition It sets the new type of animation, which is used to change pages. 
     */
    public void setTransitionType(Transition transition) {
        this.transition = transition;
    }

    /**
     * {@link OnTapListener}
     * @param onTapListener
     */
    public void setOnTapListener(OnTapListener onTapListener) {
        this.onTapListener = onTapListener;
    }

    public void setOnTouchDownListener(OnTouchDownListener onTouchDown) {
        this.onTouchDownListener = onTouchDown;
    }

    public void setOnBookmarkChangedListener(OnBookmarkChangedListener onBookmarkChangedListener) {
        this.onBookmarkChangedListener = onBookmarkChangedListener;
    }

    /**
     * 
     * @param listener {@link OnPageChangedListener}
     */
    public void addPageChangedListener(OnPageChangedListener listener) {
        pageChangedListeners.add(listener);
    }

    /**
     * 
     * @param listener {@link OnPageChangedListener}
     */
    public void removePageChangedListener(OnPageChangedListener listener) {
        pageChangedListeners.remove(listener);
    }

    public void setOnPageMoveToListener(OnPageMoveToListener listener) {
        this.onPageMoveToListener = listener;
    }

    public void setOnPageModeChangeListener(OnPageModeChangeListener pageModeChangeListener) {
        this.pageModeChangeListener  = pageModeChangeListener;
    }

    public ZoomView getZoomView() {
        return zoomView;
    }

    public void setContentTopMargin( int margin) {
        // The cast holds because zoomView was added to this FrameLayout and so carries
        // FrameLayout.LayoutParams.
        LayoutParams lp = (LayoutParams) zoomView.getLayoutParams();
        lp.topMargin = margin;
        zoomView.requestLayout();
    }

    /**
     * 북마크의 역할을 한다. 현재 페이지에 북마크 유무 판별, 리스너 통지 및 북마크에 현재 페이지 추가 및 제거를 담당한다.
     * @param currentPage 현재 페이지
     */
    public void handleBookmarkChange(int currentPage) {
        if (isBookmarked(currentPage)) {
            removeBookmark(currentPage);
        } else {
            // The chapter comes from the application's current state, not from the page number.
            final int chapter = ETextBooksApplication.getInstance().getChapterNumber();
            Bookmark currentBook = new Bookmark(chapter, currentPage, new Date());
            addBookmark(currentBook);
        }
        notifyBookmarkChangedListener(currentPage);
    }

    /**
     * 북마크 변경을 리스너에 알린다.
     * @param currentPage 현재 페이지
     */
    private void notifyBookmarkChangedListener(final int currentPage) {
        if (onBookmarkChangedListener != null) {
            onBookmarkChangedListener.onBookmarkChanged(currentPage);
        }
    }

    /**
     * 해당 페이지의 뷰가 캐시에 있으면 뷰의 북마크 버튼을 토글하고,
     * 없으면 북마크를 직접 제거한 뒤 리스너에 알린다.
     * @param currentPage 현재 페이지
     */
    public void onRemoveBookmarkFromSlidingPanel(final int currentPage) {
        // The cache is looked up by book page. When that view is alive, its SelectionView toggles
        // its own button and this method notifies no listener itself; only the uncached branch
        // removes the bookmark and notifies here.
        ViewGroup view = (ViewGroup)getView(currentPage);
        if (view != null) {
            SelectionView selection = (SelectionView)AndroidUtil.findChildByClass(view, SelectionView.class);
            if (selection != null) {
                selection.toggleBookmarkBtn();
            }
        } else {
            removeBookmark(currentPage);
            notifyBookmarkChangedListener(currentPage);
        }
    }

    public void setAdapter(PageViewAdapter adapter) {
        this.adapter = adapter;
        internalMoveTo(viewIndex, false);
        invalidate();
    }

    public PageViewAdapter getAdapter()
    {
        return adapter;
    }

    /**
     * Steps one spread forward in view indices; internalMoveTo refuses or wraps targets past the
     * end.
     */
    public void moveNext() {
        internalMoveTo(viewIndex + pageMode.getPageCount(), true);
    }

    public void movePrev() {
        internalMoveTo(viewIndex - pageMode.getPageCount(), true);
    }

    /**
     * Takes a book page and rounds it to the start of its spread, e.g. page 3 in Double mode goes
     * to view 4, which shows pages 3 and 4.
     */
    public void moveTo(int newIndex, boolean userChange) {
        internalMoveTo(book2view(newIndex), userChange);
    }

    /**
     * This method change mode of book view.
     * @param newMode Double page model(book style) or single page mode {@link PageMode#Double} {@link PageMode#Single} or additional. 
     * @param savedInstance 
     * @see Activity#onCreate(Bundle)
     */
    public void setPageMode(PageMode newMode, Bundle savedInstance) {
        // The current book page is read first, because dispose resets viewIndex to -1. All cached
        // views are discarded, since their sizes and layout params were built for the old mode.
        if(pageMode != newMode) {
            int bookIndex = getCurrentIndex();
            pageMode = newMode;
            dispose();
            int index = bookIndex;
            if (pageModeChangeListener != null)
                index = pageModeChangeListener.pageToView(index);
            // For PDF books the render size is recomputed for the new mode before the move below
            // renders pages again; the height comes from the saved state key "height" when
            // restoring, else from the zoom view's current measure.
            if (((ReadingActivity)context).getBookController().getBook().getFormat().equals(Book.Format.Pdf)) {
                try {
                    PDFContext pdfContext = ((PDFBookControllerDelegate)((ReadingActivity)context)
                            .getBookController().delegate).getPdfContext();
                    pdfContext.setParentViewHeight(savedInstance == null ? zoomView.getMeasuredHeight() : savedInstance.getInt("height"));
                    (((PDFPageViewFactory)((PDFBookControllerDelegate)((ReadingActivity)context)
                            .getBookController().delegate).createPageViewFactory()))
                            .calculateRenderSize(pdfContext, 
                            PageMode.Double.equals(((ReadingActivity)context).getBookController().getControl().getPageMode()));
                } catch (PDFException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            // The move is reported as not user-driven, and the mode listener hears of the new mode
            // only after the move has been started.
            internalMoveTo(book2view(index), false);
            if (pageModeChangeListener != null)
                pageModeChangeListener.onPageModeChanged(newMode);
        }
    }

    public PageMode getPageMode() {
        return pageMode;
    }

    /**
     * 뷰들을 자식 뷰 리스트에 넣는다.
     * @param from 시작 위치
     * @param to 끝 위치
     * @param foreground 화면 안에 그림
     */
    private void addToCache(int from, int to, boolean foreground) {
        // Builds views for view indices from inclusive to exclusive, skipping slots whose book
        // page lies outside the adapter, e.g. view 0 in Double mode maps to page -1 and gets no
        // view. New views go to the bottom of holder's z-order and are rendered with the mode's
        // layout params.
        int pageCount = adapter.getCount();
        for(int vIx = from; vIx < to; vIx++) {
            int bIx = view2book(vIx);
            if(Extensions.inRange(bIx, 0, pageCount)) {
                View view = cachedViews.get(bIx);
                if(view == null) {
                    view = (View)adapter.instantiateItem(null, bIx);
                    view.setTag(bIx);
                    cachedViews.put(bIx, view);
                    holder.addView(view, 0);
                    adapter.getViewFactory().renderTo(view, bIx, pageMode.compileLayoutParams(this, bIx));
                }
                // Existing views are moved too: foreground views sit at 0 and others one screen
                // width to the right, off screen, so a preloaded neighbour is pulled into view
                // when it becomes current.
                view.setTranslationX(foreground ? 0 : getResources().getDisplayMetrics().widthPixels);
            }
        }
    }

    public SparseArray<View> getCachedViews() {
        return cachedViews;
    }

    /**
     * 현재 위치 주변 범위를 벗어난 뷰를 캐시에서 정리한다.
     * @param keepOldForeground 이전에 보이던 뷰를 유지할지 여부
     */
    private void refreshCache(boolean keepOldForeground) {
        // Keeps views whose book page lies in a window from one spread before the current one to
        // two spreads after it; in Single mode at view 5 the bounds are pages 4 and 7. With
        // keepOldForeground, the spread being animated away is spared as well, so the transition
        // still has its views.
        int from = view2book(viewIndex - pageMode.getPageCount());
        int to = view2book(viewIndex + pageMode.getPageCount() * 2);
        int initSize = cachedViews.size();
        Set<Integer> items2remove = new HashSet<Integer>();
        for(int index = 0; index < initSize; index++) {
            int ix = cachedViews.keyAt(index);
            if(!Extensions.inRange(ix, from, to)) {
                if (!keepOldForeground || !Extensions.inRange(ix, view2book(oldViewIndex), view2book(oldViewIndex + pageMode.getPageCount()))) {
                    View view  = cachedViews.get(ix);
                    hideView(view);
                    holder.removeView(view);
                    Log.v("MEMORY", "Try to dispose " + view.getTag());
                    disposeView (view);
                    items2remove.add(ix);
                }
            }
        }
        // Removal from the SparseArray waits for a second pass because the first pass walks it by
        // position; PDF page views are also released against the open document here.
        for (Integer item2remove: items2remove) {
            Log.v("MEMORY", "Remove from cache " + cachedViews.get(item2remove).getTag());
            View view = cachedViews.get(item2remove);
            if (view instanceof PDFViewHolder) {
                ((PDFViewHolder)view).release(((PDFBookControllerDelegate)((ReadingActivity)context)
                        .getBookController().delegate).getPdfContext().document);
            }
            cachedViews.remove(item2remove);
        }
    }
    /**
     * This method recursively dispose the views. If views are disposable.
     * @param view To be deleted View.
     */
    private void disposeView(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            int groupCount = group.getChildCount();
            for(int i = 0; i < groupCount; i++) 
                disposeView(group.getChildAt(i));
        }
        if (view instanceof Disposable)
            ((Disposable)view).dispose();
    }

    @Override
    public void dispose() {
        if (transitionAnimator != null) {
            transitionAnimator.cancel();
            transitionAnimator = null;
        }
        holder.removeAllViews();
        for(int i = 0; i < cachedViews.size(); i++)
            disposeView(cachedViews.get(cachedViews.keyAt(i)));
        viewIndex = DEFAULT_INDEX;
        cachedViews.clear();
    }
    /**
     * Returns at once when there is no adapter, when the target equals the current index, or while
     * a transition is still running. The accepted range runs from view 0 to book2view(count +
     * pageCount - 1), which is 10 for a 10-page book in Single mode.
     */
    public void internalMoveTo(int newViewIndex, boolean userChange) {
        Log.d(TAG, "internalMoveTo " + newViewIndex);
        if (adapter == null || viewIndex == newViewIndex || transitionAnimator != null) {
            return;
        }
        boolean bInRange = Extensions.inRange(newViewIndex, 0, 
                book2view(adapter.getCount() + pageMode.getPageCount() - 1));
        int currentPageIndicator = ((ReadingActivity) context).getControlsController().getActionBarController().getBottomActionBarController().getCurrentPageIndicator();
        // Past the end, with the bottom bar's page indicator at 1, the move wraps to view 0
        // instead of being refused; this requires a move-to listener to be set.
        if(!bInRange && newViewIndex > 0 && onPageMoveToListener != null && currentPageIndicator == 1) {
                newViewIndex = 0;
                bInRange = true;
        }
        if(bInRange) {
            if(onPageMoveToListener != null) {
                // The listener hears of an accepted move before the index changes, always with
                // true.
                onPageMoveToListener.onPageMoveTo(newViewIndex, true);
            }
            setViewIndex(newViewIndex, userChange);
            if(oldViewIndex != viewIndex) {
                Log.d(TAG, "internalMoveTo new index");
                // The new spread is built and shown before the page listeners run; the old
                // spread's views are then told to stop costly work.
                addToCache(viewIndex, viewIndex + pageMode.getPageCount(), true);
                for(OnPageChangedListener listener: pageChangedListeners)
                    listener.onPageChanged(getCurrentIndex(), userChange);
                for(int vIx = oldViewIndex; vIx < oldViewIndex + pageMode.getPageCount(); vIx++)
                    hideView(cachedViews.get(view2book(vIx)));
            }
            // With a delay, the transition is posted for later, but refreshCache below still runs
            // now and keeps the old spread for the coming animation.
            if (backgroundRenderTime == 0) {
                startTransition(userChange);
            } else {
                postDelayed(new Runnable() {
                    public void run() {
                        startTransition(userChange);
                    };
                }, backgroundRenderTime);
            }
            refreshCache(true);
        }
        else if (newViewIndex > 0 && onPageMoveToListener != null) {
            onPageMoveToListener.onPageMoveTo(newViewIndex, false);
        }
    }

    /**
     * Resets the zoom to 1 before animating. The end callback clears transitionAnimator so moves
     * are accepted again, drops the old spread from the cache, and prebuilds the next and previous
     * spreads off screen.
     */
    private void startTransition(final boolean userChange) {
        zoomView.smoothZoomTo(1.0f, 0, 0);
        transitionAnimator = 
                transition.perform(this,  new Runnable() {
                    @Override
                    public void run() {
                        transitionAnimator = null;
                        refreshCache(false);
                        addToCache(viewIndex + pageMode.getPageCount(), viewIndex + pageMode.getPageCount() * 2, false);
                        addToCache(viewIndex - pageMode.getPageCount(), viewIndex, false);
                    }
                });
    }
    /**
     * This method recursively deliver information to the views that they should stop performing costly operations.
     * @param view Viewport to deactivate.
     */
    private void hideView(View view) {
        if(view instanceof SelectionWebView)
            ((SelectionWebView)view).onHide();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            for(int i = 0; i < group.getChildCount(); i++)
                hideView(group.getChildAt(i));
        }
    }
    private void setViewIndex(int newViewIndex, boolean userChange) {
        oldViewIndex = viewIndex;
        viewIndex = newViewIndex;
    }

    /**
     * 
     * @param index Page number in the book.
     * @return The view index to which it is translated
     */
    public int book2view(int index) {
        // Adds the deviation, then rounds down to a multiple of pageCount: in Double mode, page 0
        // gives 1 and then 0, page 3 gives 4, and page 4 gives 5 and then 4; in Single mode the
        // index is unchanged.
        Log.d(MultiplePageControl.class.getSimpleName(), "book2view index " + index);
        int newIndex = index + pageMode.deviation; 
        newIndex -= newIndex % pageMode.getPageCount();
        Log.d(MultiplePageControl.class.getSimpleName(), "book2view newindex " + newIndex);
        return newIndex;
    }

    /**
     * 
     * @param index index
     * @return The value of page to which it is translated
     */
    public int view2book(int index) {
        // Only removes the deviation, so the two slots of a spread map to different pages: in
        // Double mode, view 4 is page 3 and view 5 is page 4.
        return index - pageMode.getDeviation();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // When the detector consumes the gesture, through a fling or a handled tap, the children
        // still receive the event but as ACTION_CANCEL, so they drop what they had started.
        boolean result = detector.onTouchEvent(ev);
        if(result) {
            ev.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(ev);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private float getDefaultCameraDistance() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Longer screen side in pixels times density, e.g. 1920 px at density 2 gives 3840 before
        // the flip multiplier.
        return Math.max(metrics.widthPixels, metrics.heightPixels) * metrics.density;
    }

    /**
     * This method return number of current page in the book.
     * @return index
     */
    public int getCurrentIndex() {
        // In Double mode, view 0 gives book index -1 (the empty slot), and before the first move
        // it gives -2; either is clamped to page 0 once an adapter is set, and without an adapter
        // the negative value is returned as is.
        int bookIndex = view2book(viewIndex);
        if(bookIndex < 0 && adapter != null)
            bookIndex = 0;
        return bookIndex;
    }

    public View getView(int position) {
        // Keyed by book page, not by view index.
        return cachedViews.get(position);
    }

    public void setHandleTap(boolean handle) {
        this.handleTap = handle;
    }

    private Animator performDissappearAppearTransition(Animator dissappear, Animator appear,
            final Runnable endCallback) {
        List<View> views2remove = new ArrayList<View>();
        List<Animator> anims =  new ArrayList<Animator>();
        // Clones the disappear template onto each cached view of the old spread and the appear
        // template onto each view of the new spread, all 1000 ms long and played together. Slots
        // outside the book, such as Double mode's empty view 0, are skipped.
        for(int vIx = oldViewIndex; vIx < oldViewIndex + pageMode.getPageCount(); vIx++) {
            int bIx = view2book(vIx);
            if(Extensions.inRange(bIx, 0, adapter.getCount())) {
                final View view  = cachedViews.get(bIx);
                if(view != null) {
                    Animator localDisappear = dissappear.clone();
                    localDisappear.setTarget(view);
                    localDisappear.setDuration(1000);
                    anims.add(localDisappear);
                    views2remove.add(view);
                }
            }
        }
        for(int vIx = viewIndex; vIx < viewIndex + pageMode.getPageCount(); vIx++) {
            int bIx = view2book(vIx);
            if(Extensions.inRange(bIx, 0, adapter.getCount())) {
                View view  = cachedViews.get(bIx);
                Animator localAppear = appear.clone();
                localAppear.setTarget(view);
                localAppear.setDuration(1000);
                anims.add(localAppear);
            }
        }
        final AnimatorSet set = new AnimatorSet();
        set.playTogether(anims);
        set.addListener(new AnimatorListenerAdapter(){
            @Override
            public void onAnimationEnd(Animator animation) {
                set.removeAllListeners();
                endCallback.run();
            };
        });
        set.start();
        return set;
    }

    public boolean isBookmarked(int currentPage) {
        // contains boxes the int, so it matches by page value rather than by position.
        return bookmarkedPages.contains(currentPage);
    }

    /**
     * Removes selected page from list of bookmarked pages and from the library.
     * @param currentPage Chosen page to be unbookmarked.
     */
    public void removeBookmark(int currentPage) {
        // indexOf followed by remove(int) removes by position, because remove(currentPage) with an
        // int would pick the remove(int) overload and treat the page as a position. The page must
        // already be in the list, since indexOf returns -1 otherwise and remove(-1) throws.
        bookmarkedPages.remove(bookmarkedPages.indexOf(currentPage));
        LibraryManager.get().removeBookmark(getCurrentBookId(), getCurrentUnitId(), currentPage);
    }

    public void addBookmark(Bookmark currentBook) {
        int page = currentBook.getPage();
        // Duplicates are not checked here; handleBookmarkChange adds only after isBookmarked has
        // returned false.
        bookmarkedPages.add(page);
        LibraryManager.get().addBookmark(currentBook, getCurrentBookId(), getCurrentUnitId());
    }

    /**
     * Goes through cached views and deactivates every costly operation in the each of them. 
     * @see Activity#onStop()
     */
    public void onActivityStop() {
        for(int i = 0; i < cachedViews.size(); i++) {
                hideView(cachedViews.get(cachedViews.keyAt(i)));
        }
    }

    public int getViewIndex() {
        return viewIndex;
    }

    @Override
    public void addView(View child, int index) {
        super.addView(child, index);
    }
}
