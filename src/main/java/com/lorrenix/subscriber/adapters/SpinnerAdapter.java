/*
 * Styles an ArrayAdapter for spinners so the item at position 0 acts as a hint. That item is drawn
 * in the hint color in both the closed spinner and the drop-down, while other items use the normal
 * text color.
 */
package com.lorrenix.subscriber.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.R;

public class SpinnerAdapter<T> extends ArrayAdapter<T> {

    public SpinnerAdapter(@NonNull Context context) {
        super(context, R.layout.item_spinner);
        setDropDownViewResource(R.layout.item_spinner_dropdown);
    }

    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        int colorId = position == 0 ? R.color.outer_space_hint : R.color.outer_space;
        ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), colorId));
        return view;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        int colorId = position == 0 ? R.color.outer_space_hint : R.color.outer_space;
        ((TextView) view).setTextColor(ContextCompat.getColor(view.getContext(), colorId));
        // The hint row gets a plain white background, and other rows get the pressed-state
        // selector.
        view.setBackgroundResource(position == 0 ? R.color.white : R.drawable.selector_white_to_dark);
        // A clickable row consumes its own touches, so the position-0 row is kept from acting as a
        // drop-down choice while the others stay selectable.
        view.setClickable(position == 0);
        return view;
    }
}
