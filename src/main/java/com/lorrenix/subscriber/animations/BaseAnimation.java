/*
 * Base for the view animations here: it keeps the target view and sets the duration, leaving the
 * interpolator at the platform default when none is given.
 */
package com.lorrenix.subscriber.animations;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;

public class BaseAnimation extends Animation {

    /**
     * 300 ms, shared by the fade and height animations.
     */
    protected static final int DEFAULT_ANIMATION_TIME_MILLIS = 300;

    protected final View view;

    protected BaseAnimation(View view, int duration, Interpolator interpolator) {
        this.view = view;
        setDuration(duration);
        if (interpolator != null) {
            setInterpolator(interpolator);
        }

    }

    public View getView() {
        return view;
    }

}
