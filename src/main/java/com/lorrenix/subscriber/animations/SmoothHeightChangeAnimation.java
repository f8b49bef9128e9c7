/*
 * Animates a view's layout height between two values that the caller sets with setTargetHeight
 * before starting.
 */
package com.lorrenix.subscriber.animations;

import android.view.View;
import android.view.animation.Transformation;

public class SmoothHeightChangeAnimation extends BaseAnimation {

    private int oldHeight;
    private int differenceHeight;

    public SmoothHeightChangeAnimation(View view) {
        super(view, DEFAULT_ANIMATION_TIME_MILLIS, null);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Height is the start value plus the eased share of the difference, truncated to int; from
        // 0 to 40, halfway gives 20.
        view.getLayoutParams().height = (int) (oldHeight + differenceHeight * interpolatedTime);
        view.requestLayout();
    }

    /**
     * Must be called before each start; the difference may be negative, which shrinks the view.
     */
    public void setTargetHeight(int oldHeight, int newHeight) {
        this.oldHeight = oldHeight;
        this.differenceHeight = newHeight - oldHeight;
    }


    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
