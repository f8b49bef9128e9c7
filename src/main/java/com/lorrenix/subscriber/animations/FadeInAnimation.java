/*
 * Fades a view in by setting its alpha to the eased progress, going from 0 to 1 over 300 ms.
 */
package com.lorrenix.subscriber.animations;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Transformation;

public class FadeInAnimation extends BaseAnimation {

    public FadeInAnimation(View view) {
        super(view, DEFAULT_ANIMATION_TIME_MILLIS, new AccelerateDecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The accelerate-decelerate curve gives 0.5 exactly at the midpoint, and changes more
        // slowly near both ends.
        view.setAlpha(interpolatedTime);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
