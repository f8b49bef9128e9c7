/*
 * An image view with rounded corners: each draw renders the normal image into an offscreen bitmap,
 * erases its corners with a cached mask, and copies the result to the real canvas.
 */
package com.lorrenix.subscriber.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedImageView extends AppCompatImageView {
    private static final float DEFAULT_CORNER_RADIUS = 6; //In DP
    private Paint paint;
    private Paint maskPaint;
    private float cornerRadius;
    private Bitmap maskBitmap;

    public RoundedImageView(Context context) {
        this(context, null);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The 6 dp default becomes pixels for this screen, for example 12 px at a density of 2.
        cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, DEFAULT_CORNER_RADIUS, getResources().getDisplayMetrics());

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setWillNotDraw(false); // Ensure onDraw is called
    }

    @Override
    public void draw(Canvas canvas) {
        // A fresh full-size ARGB bitmap is made on every draw; createBitmap throws for a zero
        // width or height, so this relies on the view having a non-empty size.
        Bitmap originalBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas originalCanvas = new Canvas(originalBitmap);
        super.draw(originalCanvas);

        // The mask is created on the first draw and reused until the view's size changes.
        if (maskBitmap == null || maskBitmap.getWidth() != getWidth() || maskBitmap.getHeight() != getHeight()) {
            maskBitmap = createMask(getWidth(), getHeight());
        }

        // The mask is opaque only outside the rounded rectangle, so drawing it with CLEAR wipes
        // just the corner pixels of the rendered image.
        originalCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
        canvas.drawBitmap(originalBitmap, 0, 0, paint);
    }


    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, 0, width, height, paint);

        // The whole mask was first filled opaque and the rounded rectangle is now cleared, leaving
        // alpha only in the four corner areas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, paint);

        return mask;
    }
}
