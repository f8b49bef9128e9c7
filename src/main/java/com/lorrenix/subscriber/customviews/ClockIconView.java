/*
 * Draws a square clock face whose shaded wedge and two hands mark a time interval on a 12-hour
 * dial. setTimes turns two Calendars into angles, updateClockHandsCoordinates turns angles into
 * hand offsets, and onSizeChanged derives notch, hand and ring sizes from the height before onDraw
 * paints wedge, ring, notches and hands in that order. setupPaints picks the colours and runs
 * again whenever the theme or availability flag actually changes.
 */
package com.lorrenix.subscriber.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.utils.Util;

import java.util.Calendar;

/**
 * View which represents time slot on clock
 */
@Deprecated
public class ClockIconView extends View {

    /**
     * For a 100 px tall view these give 33 px hands and 8 px notches, fractions being truncated.
     */
    private static final float CLOCK_HANDS_HEIGHT_RATIO = 0.33f;
    private static final float NOTCH_HEIGHT_RATIO = 0.08f;

    private Paint strokePaint;
    private int strokeWidth = Util.dpToPx(1);
    private Paint timeSlotPaint;

    private int notchHeight;
    private int clockHandsLength;
    private float ringRadius;

    private float startTimeX;
    private float startTimeY;
    private float endTimeX;
    private float endTimeY;

    /**
     * Built lazily in onDraw and reset to null on each size change, so the wedge bounds follow the
     * current ring radius.
     */
    private RectF timeSlotRect = null;
    /**
     * Angles follow the canvas rule of 0 at three o'clock growing clockwise, so -90 points at
     * twelve; the zero sweep shows no wedge until setTimes runs.
     */
    private float startTimeDegrees = -90;
    private float endTimeDegrees = 0;
    private float durationTimeDegrees = 0;

    private boolean isLightTheme = false;
    private boolean isAvailable = true;

    public ClockIconView(Context context) {
        this(context, null);
    }

    public ClockIconView(Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClockIconView(Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClockIconView(Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        setupPaints();
    }

    private void setupPaints() {
        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        @ColorRes int strokeColor;
        if (isAvailable) {
            strokeColor = isLightTheme ? R.color.white : R.color.outer_space;
        } else {
            strokeColor = R.color.tower_gray;
        }
        strokePaint.setColor(ContextCompat.getColor(getContext(), strokeColor));

        timeSlotPaint = new Paint();
        timeSlotPaint.setStyle(Paint.Style.FILL);
        timeSlotPaint.setAntiAlias(true);
        @ColorRes int timeSlotFillColor;
        if (isAvailable) {
            timeSlotFillColor = isLightTheme ? R.color.white_56 : R.color.outer_space_50;
        } else {
            timeSlotFillColor = R.color.tower_gray_40;
        }
        timeSlotPaint.setColor(ContextCompat.getColor(getContext(), timeSlotFillColor));
    }

    /**
     * Passing the height spec for both dimensions sizes the view as a square set by its height,
     * ignoring the width constraint.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // setting view size equal to its height
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        notchHeight = (int) (h * NOTCH_HEIGHT_RATIO);
        clockHandsLength = (int) (h * CLOCK_HANDS_HEIGHT_RATIO);
        // Inset by half the stroke so the ring's outer edge stays inside the view; with integer
        // division, h = 48 and a 3 px stroke give 24 - 1 = 23.
        ringRadius = h / 2 - strokeWidth / 2;
        timeSlotRect = null;

        // Hand length depends on the new height, so angles set by an earlier setTimes call are
        // re-applied here.
        updateClockHandsCoordinates();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // The wedge is drawn first with useCenter true, so it appears as a pie slice and the ring
        // and hands are painted over it.
        float startClockPointX = canvas.getWidth() / 2;
        float startClockPointY = canvas.getHeight() / 2;

        if (timeSlotRect == null) {
            timeSlotRect = new RectF(
                    startClockPointX - ringRadius,
                    startClockPointY - ringRadius,
                    startClockPointX + ringRadius,
                    startClockPointY + ringRadius);
        }

        // drawn filled arc which represents time interval
        canvas.drawArc(timeSlotRect, startTimeDegrees, durationTimeDegrees, true, timeSlotPaint);
        // drawn border ring
        canvas.drawCircle(startClockPointX, startClockPointY, ringRadius, strokePaint);
        // drawn top notch
        canvas.drawLine(startClockPointX, strokeWidth, startClockPointX, notchHeight, strokePaint);
        // drawn bottom notch
        canvas.drawLine(startClockPointX, canvas.getHeight() - strokeWidth, startClockPointX, canvas.getHeight() - notchHeight, strokePaint);
        // drawn start time clock hand
        canvas.drawLine(
                startClockPointX,
                startClockPointY,
                startClockPointX + startTimeX,
                startClockPointY + startTimeY,
                strokePaint);

        // drawn end time clock hand
        canvas.drawLine(
                startClockPointX,
                startClockPointY,
                startClockPointX + endTimeX,
                startClockPointY + endTimeY,
                strokePaint);
    }

    /**
     * Reads only hour and minute and wraps minutes at 720, so 15:30 and 3:30 land on the same
     * spot. Example: 09:00 is 540 minutes, 540 * 360 / 720 - 90 = 180 degrees (nine o'clock);
     * 15:30 is 930, 930 % 720 = 210, so 15 degrees; the sweep is (930 - 540) % 720 = 390 minutes,
     * 195 degrees. An end before the start gives a negative sweep, which drawArc draws
     * counterclockwise.
     */
    public void setTimes(final Calendar startTime, final Calendar endTime) {
        int fullTimeMinutesInt = 12 * 60;
        int startMinutes = startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE);
        int endMinutes = endTime.get(Calendar.HOUR_OF_DAY) * 60 + endTime.get(Calendar.MINUTE);
        float fullTimeMinutesFloat = (float) fullTimeMinutesInt;

        startTimeDegrees = (startMinutes % fullTimeMinutesFloat) * 360f / fullTimeMinutesFloat - 90f;
        endTimeDegrees = (endMinutes % fullTimeMinutesFloat) * 360f / fullTimeMinutesFloat - 90f;
        durationTimeDegrees = ((endMinutes - startMinutes) % fullTimeMinutesFloat) * 360f / fullTimeMinutesFloat;

        updateClockHandsCoordinates();
        // call ClockIconView redrawing
        invalidate();
    }

    /**
     * Uses cos for x and sin for y; since canvas y grows downward, positive angles turn clockwise,
     * and 180 degrees with 33 px hands gives the offset (-33, 0).
     */
    private void updateClockHandsCoordinates() {
        startTimeX = (float) (clockHandsLength * Math.cos(Math.toRadians(startTimeDegrees)));
        startTimeY = (float) (clockHandsLength * Math.sin(Math.toRadians(startTimeDegrees)));

        endTimeX = (float) (clockHandsLength * Math.cos(Math.toRadians(endTimeDegrees)));
        endTimeY = (float) (clockHandsLength * Math.sin(Math.toRadians(endTimeDegrees)));
    }

    /**
     * Returning early when the flag is unchanged avoids rebuilding paints and redrawing; while
     * unavailable, the theme is ignored and the view stays gray.
     */
    public void setLightTheme(final boolean isLightTheme) {
        if (this.isLightTheme == isLightTheme) {
            return;
        }

        this.isLightTheme = isLightTheme;
        setupPaints();
        invalidate();
    }

    public void setAvailable(final boolean available) {
        if (this.isAvailable == available) {
            return;
        }

        this.isAvailable = available;
        setupPaints();
        invalidate();
    }
}
