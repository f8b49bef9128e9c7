/*
 * Shows marketplace items in a RecyclerView. One click listener, given at construction, is passed
 * to every row holder. setItems replaces the list and redraws all rows; until it is called the
 * list is null and counts as empty.
 */
package com.lorrenix.subscriber.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.viewholders.MarketplaceItemViewHolder;
import com.lorrenix.subscriber.entities.MarketplaceItem;

import java.util.List;

public class MarketplaceItemsAdapter extends RecyclerView.Adapter<MarketplaceItemViewHolder> {

    private List<MarketplaceItem> items;
    private View.OnClickListener onClickListener;

    public MarketplaceItemsAdapter(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public MarketplaceItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_marketplace, parent, false);
        return new MarketplaceItemViewHolder(itemView, onClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull MarketplaceItemViewHolder holder, int position) {
        // The list is read without a null check. Binding only happens for positions below
        // getItemCount, and that is 0 while the list is null.
        MarketplaceItem item = items.get(position);
        holder.populate(item);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setItems(List<MarketplaceItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
