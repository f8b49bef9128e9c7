/*
 * Shows a list of dispatches, with each row built by a DispatchViewHolder. Each holder gets the
 * open, calendar, customer-acceptance, OOP-charge and rating listeners. The open listener comes
 * through the constructor and the others through setters. All are handed to holders when the
 * holders are created, so set them before the list first shows. setDispatches and
 * updateCashOutForDispatch both redraw every row.
 */
package com.lorrenix.subscriber.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.viewholders.DispatchViewHolder;
import com.lorrenix.subscriber.entities.Dispatch;

import java.util.List;

public class DispatchesAdapter extends RecyclerView.Adapter<DispatchViewHolder> {

    private List<Dispatch> dispatches;
    private View.OnClickListener openDispatchListener;
    private View.OnClickListener addToCalendarListener;
    private View.OnClickListener openCustomerAcceptanceListener;
    private View.OnClickListener oopChargeListener;
    private RatingBar.OnRatingBarChangeListener rateDispatchListener;

    public DispatchesAdapter(View.OnClickListener openDispatchListener) {
        this.openDispatchListener = openDispatchListener;
    }

    @NonNull
    @Override
    public DispatchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dispatch, parent, false);
        // Each holder keeps the listener values current at this moment. A setter called afterwards
        // does not reach holders already made.
        return new DispatchViewHolder(itemView, openDispatchListener, addToCalendarListener,
                openCustomerAcceptanceListener, oopChargeListener, rateDispatchListener);
    }

    @Override
    public void onBindViewHolder(@NonNull DispatchViewHolder holder, int position) {
        Dispatch dispatch = dispatches.get(position);
        holder.populate(dispatch);
    }

    @Override
    public int getItemCount() {
        // The list is null before setDispatches is first called, and that shows as an empty list.
        return dispatches != null ? dispatches.size() : 0;
    }

    public void setDispatches(List<Dispatch> dispatches) {
        this.dispatches = dispatches;
        notifyDataSetChanged();
    }

    public void setAddToCalendarListener(View.OnClickListener addToCalendarListener) {
        this.addToCalendarListener = addToCalendarListener;
    }

    public void setRateDispatchListener(RatingBar.OnRatingBarChangeListener rateDispatchListener) {
        this.rateDispatchListener = rateDispatchListener;
    }

    public void setOpenCustomerAcceptanceListener(View.OnClickListener openCustomerAcceptance) {
        this.openCustomerAcceptanceListener = openCustomerAcceptance;
    }

    public void setOpenOopChargeListener(View.OnClickListener openOopChargeListener) {
        this.oopChargeListener = openOopChargeListener;
    }

    /**
     * Turns on the cash-out option for every dispatch whose confirmation number equals the given
     * one, changing the shared Dispatch objects in place, then redraws all rows. With no match,
     * only the redraw happens. The list must already be set. confirmationNumber is the receiver of
     * equals, so it must not be null; a dispatch with a null number never matches.
     */
    public void updateCashOutForDispatch(String confirmationNumber) {
        for (Dispatch dispatch : dispatches) {
            if (confirmationNumber.equals(dispatch.getConfirmationNumber())) {
                dispatch.setCashOutOption(true);
            }
        }
        notifyDataSetChanged();
    }
}
