/*
 * Lists the status entries of one dispatch in a RecyclerView. Each row holder gets the dispatch
 * and three click listeners, for calendar, tracking and OOP actions. The listeners and items
 * should be set before rows are created and bound, because holders take the listener values at
 * creation and setDispatchLogs sends no change notice.
 */
package com.lorrenix.subscriber.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.viewholders.DispatchStatusViewHolder;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatusWrapper;

import java.util.List;

public class DispatchStatusAdapter extends RecyclerView.Adapter<DispatchStatusViewHolder> {

    private List<DispatchStatusWrapper> items;
    private Dispatch dispatch;

    private View.OnClickListener onTrackProListener;
    private View.OnClickListener onAddToCalendarListener;
    private View.OnClickListener onOopProListener;

    public DispatchStatusAdapter(Dispatch dispatch) {
        this.dispatch = dispatch;
    }

    @NonNull
    @Override
    public DispatchStatusViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dispatch_status, parent, false);
        // Listener values are read here, so a setter called later only reaches holders created
        // after that call.
        return new DispatchStatusViewHolder(itemView, dispatch, onAddToCalendarListener, onTrackProListener, onOopProListener);
    }

    @Override
    public void onBindViewHolder(@NonNull DispatchStatusViewHolder holder, int position) {
        DispatchStatusWrapper item = items.get(position);
        holder.populate(item);
    }

    @Override
    public int getItemCount() {
        // A null list, before setDispatchLogs is called, counts as empty.
        return items == null ? 0 : items.size();
    }

    public void setOnTrackProListener(View.OnClickListener onTrackProListener) {
        this.onTrackProListener = onTrackProListener;
    }

    public void setOnAddToCalendarListener(View.OnClickListener onAddToCalendarListener) {
        this.onAddToCalendarListener = onAddToCalendarListener;
    }

    public void setOnOopListener(View.OnClickListener onOopListener) {
        this.onOopProListener = onOopListener;
    }

    public void setDispatchLogs(List<DispatchStatusWrapper> items) {
        // The view is not notified, so new items appear only on the next bind or after the caller
        // notifies the adapter.
        this.items = items;
    }
}
