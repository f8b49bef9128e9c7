/*
 * Binds a subscription row: the property address as the title, an icon chosen from the plan, and a
 * label shown only while the subscription is suspended.
 */
package com.lorrenix.subscriber.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.Address;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.SubscriptionPlan;
import com.lorrenix.subscriber.entities.WarrantyType;

public class SubscriptionViewHolder extends CustomViewHolder<Subscription> {

    private ImageView ivImage;
    private TextView tvTitle;
    private TextView tvSuspendedLabel;

    public SubscriptionViewHolder(View itemView) {
        super(itemView);
        ivImage = itemView.findViewById(R.id.isub_image);
        tvTitle = itemView.findViewById(R.id.isub_title);
        tvSuspendedLabel = itemView.findViewById(R.id.isub_suspended_label);
    }

    @Override
    public void populate(Subscription subscription) {
        Address address = subscription.getProperty().getAddress();
        tvTitle.setText(address.toString());

        SubscriptionPlan plan = subscription.getPlan();
        // New-construction plans use one fixed icon, and every other plan takes the image resource
        // of its coverage.
        if (plan.getWarrantyType() == WarrantyType.NEW_CONSTRUCTION) {
            ivImage.setImageResource(R.drawable.ic_plan_new_construction);
        } else {
            ivImage.setImageResource(plan.getCoverage().imageRes);
        }

        // GONE rather than INVISIBLE lets the row drop the label's space when the subscription is
        // not suspended.
        tvSuspendedLabel.setVisibility(subscription.isSuspended() ? View.VISIBLE : View.GONE);
        // The subscription is stored on the row view so code holding only the view can get it
        // back.
        itemView.setTag(subscription);
    }

}
