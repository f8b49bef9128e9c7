/*
 * Wraps a drawable so that, as a compound drawable, it is drawn shifted up from the vertical
 * center of the drawing area. Alpha, color filter, opacity and intrinsic size all pass straight
 * through to the wrapped drawable.
 */
package com.lorrenix.subscriber.helpers;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class GravityCompoundDrawable extends Drawable {
    private final Drawable innerDrawable;
    private final int halfDrawable;

    public GravityCompoundDrawable(Drawable innerDrawable) {
        this(innerDrawable, 0);
    }

    public GravityCompoundDrawable(Drawable innerDrawable, int minHeight) {
        this.innerDrawable = innerDrawable;
        // Half the larger of the intrinsic height and minHeight, so a minHeight of 0 keeps the
        // intrinsic height.
        halfDrawable = Math.max(innerDrawable.getIntrinsicHeight(), minHeight) / 2;
    }

    @Override
    public int getIntrinsicWidth() {
        return innerDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return innerDrawable.getIntrinsicHeight();
    }

    @Override
    public void draw(Canvas canvas) {
        int vCenter = canvas.getHeight() / 2;

        canvas.save();
        // Moves the origin up by half the canvas height, then down by halfDrawable; e.g. a canvas
        // 100 tall and a 40px drawable give -50 + 20 = -30, so the drawable is drawn 30px above
        // where its bounds place it.
        canvas.translate(0, -vCenter + halfDrawable);
        innerDrawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        innerDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        innerDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return innerDrawable.getOpacity();
    }
}
