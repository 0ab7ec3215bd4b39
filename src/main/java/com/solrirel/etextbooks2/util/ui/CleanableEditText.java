/*
 * An EditText that shows a clear button as its right compound drawable while it holds text; a tap
 * inside that button's strip empties the field and takes focus. Button visibility is recomputed on
 * each text change, and the drawable's bounds are set after construction and after each layout so
 * it can be drawn.
 */
package com.solrirel.etextbooks2.util.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.solrirel.etextbooks2.R;

public class CleanableEditText extends AutoHideKeyboardEditText {

    /**
     * Comes from the XML right drawable, or else the default resource; kept while hidden so it can
     * be reattached.
     */
    private Drawable clearDrawable;
    /**
     * Set by a DOWN inside the button area, so an UP clears the text only when the press began
     * there.
     */
    private boolean probableClearClick = false;

    /**
     * Constructor that is called when inflating a view from XML.
     */
    public CleanableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CleanableEditText(Context context) {
        this(context, null);
    }

    private void init() {
        clearDrawable = getCompoundDrawables()[2];

        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.x_close_et);
        }
        setCompoundDrawablePadding(getPaddingRight());

        // setCompoundDrawables does not size drawables, so bounds must be set before the drawable
        // is attached.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(),
                clearDrawable.getIntrinsicHeight());

        setClearButtonVisible(!TextUtils.isEmpty(getText()));
    }

    /**
     * Sets the clear button visibility.
     *
     * @param visible true to show the clear button, false to hide it.
     */
    private void setClearButtonVisible(boolean visible) {
        Drawable drawable = visible ? clearDrawable : null;
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], drawable, drawables[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The area is only live while the button is shown; e.g. width 400, right padding 16 and
        // icon width 48 give x between 336 and 400.
        boolean inClearButtonArea = getCompoundDrawables()[2] != null
                && (event.getX() > (getWidth() - getPaddingRight()
                - clearDrawable.getIntrinsicWidth()))
                && (event.getX() < (getWidth()));

        if (inClearButtonArea) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                probableClearClick = true;
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (probableClearClick) {
                    setText("");
                    requestFocus();
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Consuming moves inside the area keeps the pending click alive until UP.
                return true;
            }
        }

        // Reached by any event outside the area, which cancels a pending click.
        probableClearClick = false;
        return super.onTouchEvent(event);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Also fires for setText("") above, which hides the button again.
        setClearButtonVisible(!TextUtils.isEmpty(text));
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(),
                clearDrawable.getIntrinsicHeight());
    }
}
