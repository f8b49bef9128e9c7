/*
 * Detects taps on one compound drawable of an EditText and reports them through onDrawableClick.
 * On ACTION_DOWN the listener records whether the press started inside the drawable's hit area,
 * and it fires only when the matching ACTION_UP also lands there, so a press that starts or ends
 * elsewhere does nothing. The hit area is the drawable's strip along the chosen edge, widened by a
 * 10dp margin on every side. Every event returns false, so the EditText still handles focus and
 * typing as usual.
 */
package com.lorrenix.subscriber.helpers;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.lorrenix.subscriber.utils.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class DrawableClickListener implements View.OnTouchListener {

    /**
     * These values match the index order of getCompoundDrawables: left, top, right, bottom.
     */
    public static final int DRAWABLE_LEFT = 0;
    public static final int DRAWABLE_TOP = 1;
    public static final int DRAWABLE_RIGHT = 2;
    public static final int DRAWABLE_BOTTOM = 3;

    /**
     * Allowed offset of the touch event around the drawable bounds.
     */
    private final int allowedOffset = Util.dpToPx(10);

    @IntDef({DRAWABLE_LEFT, DRAWABLE_TOP, DRAWABLE_RIGHT, DRAWABLE_BOTTOM})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DrawablePosition {
    }

    /**
     * Used both as the index into the compound drawables array and to pick the hit-test branch.
     */
    private final int drawablePosition;

    /**
     * Carries the result of the last ACTION_DOWN to the next ACTION_UP; since it is instance
     * state, one listener should serve only one view.
     */
    private boolean actionDownOnDrawable = false;

    public DrawableClickListener(@DrawablePosition int drawablePosition) {
        this.drawablePosition = drawablePosition;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The cast means the listener may only be attached to an EditText.
        Drawable[] drawables = ((EditText) v).getCompoundDrawables();

        // Moves and cancels are left entirely to the view.
        if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        // No drawable at the chosen edge means there is nothing to tap.
        if (Util.isArrayEmpty(drawables) || drawables[drawablePosition] == null) {
            return false;
        }

        Rect bounds = drawables[drawablePosition].getBounds();
        boolean isClickedOnDrawable = isClickedOnDrawable(v, bounds, (int) event.getX(), (int) event.getY());

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            actionDownOnDrawable = isClickedOnDrawable;
            return false;
        }

        // 'MotionEvent.ACTION_UP' correspond to event to remove otherwise the listener is called twice.
        if (event.getAction() == MotionEvent.ACTION_UP && isClickedOnDrawable && actionDownOnDrawable) {
            onDrawableClick();
        }

        return false;
    }

    // Hit area at the drawable's edge of the view, in view-local coordinates like the touch event
    private boolean isClickedOnDrawable(@NonNull View v, @NonNull Rect drawableBounds, int x, int y) {
        // Coordinates are view-local, as MotionEvent.getX and getY give them; e.g. for the left
        // edge with paddingLeft 16, a drawable 24 wide and an offset that comes to 30px, x from
        // -14 to 70 counts as a hit.
        switch (drawablePosition) {
            case DRAWABLE_LEFT:
                return x >= (v.getPaddingLeft() - allowedOffset)
                        && x <= (v.getPaddingLeft() + drawableBounds.width() + allowedOffset)
                        && y >= (v.getPaddingTop() - allowedOffset)
                        && y <= (v.getHeight() - v.getPaddingBottom() + allowedOffset);
            case DRAWABLE_TOP:
                return y >= (v.getPaddingTop() - allowedOffset)
                        && y <= (v.getPaddingTop() + drawableBounds.height() + allowedOffset)
                        && x >= (v.getPaddingLeft() - allowedOffset)
                        && x <= (v.getWidth() - v.getPaddingRight() + allowedOffset);
            case DRAWABLE_BOTTOM:
                return y >= (v.getHeight() - v.getPaddingBottom() - drawableBounds.height() - allowedOffset)
                        && y <= (v.getHeight() - v.getPaddingBottom() + allowedOffset)
                        && x >= (v.getPaddingLeft() - allowedOffset)
                        && x <= (v.getWidth() - v.getPaddingRight() + allowedOffset);
        }
        // DRAWABLE_RIGHT ends up here: the strip reaches the right padding plus the offset, and
        // its start is the full view width minus the drawable width, without the right padding.
        return x >= (v.getWidth() - drawableBounds.width() - allowedOffset)
                && x <= (v.getWidth() - v.getPaddingRight() + allowedOffset)
                && y >= (v.getPaddingTop() - allowedOffset)
                && y <= (v.getHeight() - v.getPaddingBottom() + allowedOffset);
    }

    /**
     * Called once for each completed tap whose press and release both fall inside the hit area.
     */
    public abstract void onDrawableClick();
}
