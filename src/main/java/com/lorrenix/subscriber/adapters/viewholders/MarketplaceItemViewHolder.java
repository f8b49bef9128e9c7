/*
 * Binds a MarketplaceItem to a card with an icon, name, price, expandable description and two
 * buttons. The read-more link's selected state serves as the expand flag: selected means the
 * description shows all lines, unselected means two lines. populate resets that flag and stores
 * the item in both buttons' tags. The what's-included click reads the item back from its tag and
 * opens WhatIsIncludedActivity, while the schedule button uses the caller's listener.
 */
package com.lorrenix.subscriber.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.WhatIsIncludedActivity;
import com.lorrenix.subscriber.entities.MarketplaceItem;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

public class MarketplaceItemViewHolder extends CustomViewHolder<MarketplaceItem> {

    private ImageView ivIcon;

    private TextView tvName;
    private TextView tvPrice;
    private TextView tvDescription;
    private TextView tvReadMore;

    private TextView btnSchedule;
    private TextView btnWhatSIncluded;

    public MarketplaceItemViewHolder(View itemView, View.OnClickListener scheduleListener) {
        super(itemView);

        ivIcon = (ImageView) itemView.findViewById(R.id.im_icon);

        tvName = (TextView) itemView.findViewById(R.id.im_name);
        tvPrice = (TextView) itemView.findViewById(R.id.im_price);
        tvDescription = (TextView) itemView.findViewById(R.id.im_description);
        tvReadMore = (TextView) itemView.findViewById(R.id.im_read_more);
        // Attached once here rather than in populate because it only toggles this holder's own
        // views.
        tvReadMore.setOnClickListener(v -> onReadMoreClicked());

        btnSchedule = (TextView) itemView.findViewById(R.id.im_schedule_button);
        btnSchedule.setOnClickListener(scheduleListener);

        btnWhatSIncluded = (TextView) itemView.findViewById(R.id.im_whats_included);
        // Casts the tag set in populate, so these clicks depend on the holder having been bound.
        btnWhatSIncluded.setOnClickListener(v -> onWhatSIncludedClicked((MarketplaceItem) v.getTag()));
    }

    private void onWhatSIncludedClicked(MarketplaceItem maintenanceItem) {
        WhatIsIncludedActivity.open(btnWhatSIncluded.getContext(), maintenanceItem);
    }

    /**
     * From collapsed (unselected), this sets unlimited lines and read_less, then flips the
     * selection to true; the next call returns to two lines and read_more.
     */
    private void onReadMoreClicked() {
        if (tvReadMore.isSelected()) {
            tvDescription.setMaxLines(2);
            tvReadMore.setText(R.string.read_more);
        } else {
            tvDescription.setMaxLines(Integer.MAX_VALUE);
            tvReadMore.setText(R.string.read_less);
        }

        tvReadMore.setSelected(!tvReadMore.isSelected());
    }

    @Override
    public void populate(MarketplaceItem marketplaceItem) {
        ivIcon.setImageResource(Util.MAINTENANCE_ITEM_ICON_MAP.get(marketplaceItem.getMarketplaceDesignation()));
        tvName.setText(marketplaceItem.getName());

        // An exact price shows just the formatted amount; otherwise from_ is set first and the
        // formatted amount is appended after it.
        if (marketplaceItem.isExactPrice()) {
            tvPrice.setText(StringUtil.formatDollarValue(marketplaceItem.getPrice()));
        } else {
            tvPrice.setText(R.string.from_);
            tvPrice.append(StringUtil.formatDollarValue(marketplaceItem.getPrice()));
        }

        tvDescription.setText(marketplaceItem.getMarketplaceDescription());
        // Every item starts collapsed, whatever the item bound before was left at.
        if (tvReadMore.isSelected()) {
            onReadMoreClicked();
        }

        // The what's-included handler reads this tag; the schedule listener receives the button as
        // its view, so it can read the same tag.
        btnSchedule.setTag(marketplaceItem);
        btnWhatSIncluded.setTag(marketplaceItem);
    }
}
