/*
 * Shows time slots and lets the user pick up to SuperConfig.MAX_NUMBER_OF_APPOINTMENTS of them in
 * order. Picks sit in a fixed-size array where each place is one order number. A tap fills the
 * first empty place, or empties the place holding an equal slot; the callback then receives the
 * array and the list is redrawn. Only the row just tapped gets the animation flag, which is
 * cleared once that row is bound. Unavailable slots are drawn as such and get no selection state.
 */
package com.lorrenix.subscriber.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.viewholders.TimeSlotViewHolder;
import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.entities.TimeSlot;

import java.util.Arrays;
import java.util.List;

public class TimeSlotsAdapter extends RecyclerView.Adapter<TimeSlotViewHolder> implements View.OnClickListener {

    private List<TimeSlot> timeSlots;
    /**
     * Position of the row to animate on its next bind, or -1 for none.
     */
    private int animateItemPosition = -1;
    /**
     * Null entries are free places, and a place's index is the order shown on its row.
     */
    private TimeSlot[] selectedTimeSlots = new TimeSlot[SuperConfig.MAX_NUMBER_OF_APPOINTMENTS];
    private Callback callback;

    public TimeSlotsAdapter(Callback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public TimeSlotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_time_slot_day, parent, false);
        // Each row sends taps to onClick, which finds the slot through the view's tag.
        itemView.setOnClickListener(this::onClick);
        return new TimeSlotViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull TimeSlotViewHolder holder, int position) {
        TimeSlot timeSlot = timeSlots.get(position);
        holder.populate(timeSlot);
        if (!timeSlot.isAvailable()) {
            holder.setUnavailable();
        } else {
            holder.setAvailable();
            holder.setSelected(Arrays.asList(selectedTimeSlots).contains(timeSlot), animateItemPosition == position);
            // indexOf gives the place number, or -1 for an unselected slot. For example, picking A
            // then B, then freeing A, leaves B at index 1 and place 0 empty.
            holder.showOrderIcon(Arrays.asList(selectedTimeSlots).indexOf(timeSlot));
            if (animateItemPosition == position) {
                // Reset after the first bind of that row, so a later rebind does not animate
                // again.
                animateItemPosition = -1;
            }
        }
    }

    @Override
    public int getItemCount() {
        return timeSlots != null ? timeSlots.size() : 0;
    }

    public List<TimeSlot> getTimeSlots() {
        return timeSlots;
    }

    public void setTimeSlots(List<TimeSlot> timeSlots) {
        this.timeSlots = timeSlots;
        notifyDataSetChanged();
    }

    public TimeSlot[] getSelectedTimeSlots() {
        // The live array is returned, not a copy, so changes made by the caller affect the
        // adapter.
        return selectedTimeSlots;
    }

    @Override
    public void onClick(View v) {
        TimeSlot tag = (TimeSlot) v.getTag();
        // If the array contains the time slot, remove it; otherwise add it
        boolean update = Arrays.asList(selectedTimeSlots).contains(tag) ? deselectItem(tag) : selectItem(tag);
        if (update) {
            // The callback gets the same array the adapter keeps, with null gaps where places are
            // free.
            callback.onSelectedDatesUpdated(selectedTimeSlots);
            // This is -1 if the tapped slot is not in the list, and then no row animates.
            animateItemPosition = timeSlots.indexOf(tag);
            notifyDataSetChanged();
        }
    }

    private boolean selectItem(TimeSlot timeSlot) {
        for (int i = 0; i < selectedTimeSlots.length; i++) {
            if (selectedTimeSlots[i] == null) {
                selectedTimeSlots[i] = timeSlot;
                return true;
            }
        }
        // Reached only when every place is full. The callback is told and the selection stays
        // unchanged.
        callback.onAttemptToSelectOverLimit();
        return false;
    }

    /**
     * Frees the place holding an equal slot, as selection is shown with equals. Other places keep
     * their order numbers.
     */
    private boolean deselectItem(TimeSlot timeSlot) {
        for (int i = 0; i < selectedTimeSlots.length; i++) {
            if (timeSlot.equals(selectedTimeSlots[i])) {
                selectedTimeSlots[i] = null;
                return true;
            }
        }
        return false;
    }

    public interface Callback {
        void onSelectedDatesUpdated(TimeSlot[] updatesSelectedSlots);

        void onAttemptToSelectOverLimit();
    }
}
