/*
 * Clickable span drawn in the default link style but without the underline, which is turned off
 * after the superclass sets it.
 */
package com.lorrenix.subscriber.helpers;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class SuperClickableSpan extends ClickableSpan {

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }
}
