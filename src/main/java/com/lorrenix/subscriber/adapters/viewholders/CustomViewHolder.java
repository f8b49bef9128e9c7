/*
 * Base for RecyclerView holders bound to one item type, whose subclasses fill their views from an
 * item in populate.
 */
package com.lorrenix.subscriber.adapters.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CustomViewHolder<T> extends RecyclerView.ViewHolder {
    public CustomViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void populate(T item);
}
