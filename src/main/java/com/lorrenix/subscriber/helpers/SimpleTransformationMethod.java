/*
 * Transformation method that shows text unchanged and ignores focus changes; setting it on a
 * TextView replaces any other transformation, such as password masking.
 */
package com.lorrenix.subscriber.helpers;

import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

public class SimpleTransformationMethod implements TransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {

    }
}
