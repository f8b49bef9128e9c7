/*
 * Animation listener with empty start and repeat callbacks, so implementers only need to write
 * onAnimationEnd.
 */
package com.lorrenix.subscriber.helpers;

import android.view.animation.Animation;

public interface SimpleAnimationListener extends Animation.AnimationListener {

    @Override
    default void onAnimationStart(Animation animation) {

    }

    // onAnimationEnd must be implemented

    @Override
    default void onAnimationRepeat(Animation animation) {

    }

}
