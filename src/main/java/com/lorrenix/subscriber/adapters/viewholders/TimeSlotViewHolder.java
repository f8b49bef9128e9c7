/*
 * Binds a time-slot card showing weekday, day of month and month, and lets the adapter drive its
 * look through the selected, available and order-icon states. A top spacer above the card is full
 * height when the card is not selected and shrinks to zero when it is, either animated or set at
 * once. setUnavailable and setAvailable switch text colors, elevation, enabled state and the
 * status icon between the two modes. The spacer height and original card elevation are read once
 * in the constructor so they can be restored later.
 */
package com.lorrenix.subscriber.adapters.viewholders;

import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.animations.SmoothHeightChangeAnimation;
import com.lorrenix.subscriber.entities.TimeSlot;
import com.lorrenix.subscriber.utils.ResourcesUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class TimeSlotViewHolder extends CustomViewHolder<TimeSlot> {

    /**
     * Order icons are looked up by name as this prefix plus a 1-based number.
     */
    public static final String SLOT_ORDER_ICON_NAME = "ic_slot_";

    private CardView cardView;

    private View vTopSpace;
    private SmoothHeightChangeAnimation topSpaceAnimation;
    /**
     * Full spacer height in pixels, used when the card is not selected.
     */
    private final int topSpaceHeight;
    /**
     * The layout's elevation, kept so setAvailable can restore it after setUnavailable sets it to
     * zero.
     */
    private final float cardElevation;

    private TextView tvDay;
    private TextView tvMonth;
    private TextView tvDate;
    private final DateFormat dayDateFormat;
    private final DateFormat monthDateFormat;
    private ImageView ivOrderIcon;

    public TimeSlotViewHolder(View itemView) {
        super(itemView);
        vTopSpace = itemView.findViewById(R.id.itsd_top_space);

        topSpaceAnimation = new SmoothHeightChangeAnimation(vTopSpace);
        topSpaceHeight =
                ResourcesUtil.getDimensionPixelSize(itemView.getContext(), R.dimen.itsd_top_space);

        cardView = itemView.findViewById(R.id.itsd_card);
        cardElevation = cardView.getCardElevation();

        tvDay = itemView.findViewById(R.id.itsd_day);
        tvMonth = itemView.findViewById(R.id.itsd_month);
        tvDate = itemView.findViewById(R.id.itsd_date);

        // A fixed US locale keeps the weekday and month abbreviations in English whatever the
        // device language.
        dayDateFormat = new SimpleDateFormat("EEE", Locale.US);
        monthDateFormat = new SimpleDateFormat("MMM", Locale.US);

        ivOrderIcon = itemView.findViewById(R.id.itsd_order_icon);
    }

    @Override
    public void populate(TimeSlot item) {
        Calendar day = item.getDay();
        tvDay.setText(dayDateFormat.format(day.getTime()));
        // Calendar.DATE is the day of the month, so a slot on 7 March shows "7".
        tvDate.setText(String.valueOf(day.get(Calendar.DATE)));
        tvMonth.setText(monthDateFormat.format(day.getTime()));

        // The slot is stored on the view so click handlers can read it from the view alone.
        itemView.setTag(item);
    }

    public void setSelected(boolean isSelected, boolean animated) {
        itemView.setSelected(isSelected);
        if (animated) {
            // Selecting animates the spacer from full height down to 0 and deselecting animates it
            // back up; with a 24 px spacer, selecting gives 18 px a quarter of the way through.
            topSpaceAnimation.setTargetHeight(isSelected ? topSpaceHeight : 0,
                                              !isSelected ? topSpaceHeight : 0);
            vTopSpace.startAnimation(topSpaceAnimation);
        } else {
            // Without animation the final height is set directly, with the same mapping as the
            // animated branch.
            vTopSpace.getLayoutParams().height = !isSelected ? topSpaceHeight : 0;
            vTopSpace.requestLayout();
        }
    }

    /**
     * Unavailable slots are forced unselected without animation and disabled, drawn flat with gray
     * text and the not-available icon, at full opacity.
     */
    public void setUnavailable() {
        setSelected(false, false);
        itemView.setActivated(false);
        itemView.setEnabled(false);
        itemView.setAlpha(1);

        int disabledColor = ContextCompat.getColor(tvDay.getContext(), R.color.tower_gray);
        tvDay.setTextColor(disabledColor);
        tvMonth.setTextColor(disabledColor);
        tvDate.setTextColor(disabledColor);

        cardView.setCardElevation(0);

        ivOrderIcon.setImageResource(R.drawable.ic_slot_not_available);
    }

    /**
     * The selector color lists let the text colors follow the view's state. The elevation and
     * enabled flag are restored, but alpha and the activated state are left as they are.
     */
    public void setAvailable() {
        ColorStateList primaryColor =
                ContextCompat.getColorStateList(tvDay.getContext(), R.color.selector_time_slot_primary);
        ColorStateList secondaryColor =
                ContextCompat.getColorStateList(tvDay.getContext(), R.color.selector_time_slot_secondary);

        tvDay.setTextColor(primaryColor);
        tvMonth.setTextColor(secondaryColor);
        tvDate.setTextColor(secondaryColor);

        ivOrderIcon.setImageDrawable(null);
        itemView.setEnabled(true);
        cardView.setCardElevation(cardElevation);
    }

    public boolean isSelected() {
        return itemView.isSelected();
    }

    public void showOrderIcon(int index) {
        if (index < 0) {
            ivOrderIcon.setImageDrawable(null);
        } else {
            // Index 0 resolves to "ic_slot_1", index 2 to "ic_slot_3".
            String resName = SLOT_ORDER_ICON_NAME + (index + 1); //Counting from 1
            ivOrderIcon.setImageResource(
                    ResourcesUtil.getIdForResName(ivOrderIcon.getContext(), resName,
                                                  ResourcesUtil.DefTypes.DRAWABLE));
        }
    }

}
