/*
 * Lists subscriptions and forwards a tap on any row to a callback with that row's Subscription.
 * Each row view gets one listener at creation, and it reads the subscription from the view's tag.
 * That tag has to hold a Subscription when the row is tapped, or the cast fails.
 */
package com.lorrenix.subscriber.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.viewholders.SubscriptionViewHolder;
import com.lorrenix.subscriber.entities.Subscription;

import java.util.List;

public class SubscriptionsAdapter extends RecyclerView.Adapter<SubscriptionViewHolder> {

    private List<Subscription> subscriptions;
    private final OnSubscriptionClickedCallback callback;

    public SubscriptionsAdapter(OnSubscriptionClickedCallback callback) {
        this.callback = callback;
    }

    @NonNull
    @Override
    public SubscriptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subscription, parent, false);
        // The tag is read at tap time, so a recycled view reports the subscription it was last
        // bound to.
        view.setOnClickListener(v -> onSubscriptionClicked((Subscription) v.getTag()));
        return new SubscriptionViewHolder(view);
    }

    private void onSubscriptionClicked(Subscription subscription) {
        // With a null callback, taps do nothing.
        if (callback != null) {
            callback.onSubscriptionClicked(subscription);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull SubscriptionViewHolder holder, int position) {
        holder.populate(subscriptions.get(position));
    }

    @Override
    public int getItemCount() {
        return subscriptions != null ? subscriptions.size() : 0;
    }

    public void setSubscriptions(List<Subscription> subscriptions) {
        this.subscriptions = subscriptions;
        notifyDataSetChanged();
    }

    public interface OnSubscriptionClickedCallback {
        void onSubscriptionClicked(Subscription subscription);
    }
}
