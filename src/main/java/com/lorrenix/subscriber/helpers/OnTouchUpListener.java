/*
 * Touch listener that calls onTouchUp on each ACTION_UP and returns false, so the view still
 * handles the touch itself.
 */
package com.lorrenix.subscriber.helpers;

import android.view.MotionEvent;
import android.view.View;

public interface OnTouchUpListener extends View.OnTouchListener {

    @Override
    default boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            onTouchUp();
        }
        return false;
    }

    void onTouchUp();
}
