/*
 * Fades a view out by setting its alpha to one minus the linear progress, over 300 ms.
 */
package com.lorrenix.subscriber.animations;

import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class FadeOutAnimation extends BaseAnimation {

    public FadeOutAnimation(View view) {
        super(view, DEFAULT_ANIMATION_TIME_MILLIS, new LinearInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear progress means alpha falls evenly; 75 ms into 300 ms gives 0.75.
        view.setAlpha(1 - interpolatedTime);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
