/*
 * Shows the included and not-included text of a MarketplaceItem passed in the Intent, under a
 * toolbar titled with the item's name.
 */
package com.lorrenix.subscriber.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.MarketplaceItem;

public class WhatIsIncludedActivity extends CollapsingToolbarActivity {

    private static final String EXTRA_MARKETPLACE_ITEM = "marketplace_item";
    private MarketplaceItem item;
    private TextView tvIncluded;
    private TextView tvNotIncluded;

    /**
     * The item is read back with getParcelableExtra, so it travels in the Intent as a Parcelable.
     */
    public static void open(Context context, MarketplaceItem item) {
        Intent intent = new Intent(context, WhatIsIncludedActivity.class);
        intent.putExtra(EXTRA_MARKETPLACE_ITEM, item);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_what_is_included);
        item = getIntent().getParcelableExtra(EXTRA_MARKETPLACE_ITEM);
        // initView must run before populateViews, which writes into the TextViews that initView
        // looks up.
        initView();
        populateViews();
    }

    private void initView() {
        tvIncluded = findViewById(R.id.awii_included);
        tvNotIncluded = findViewById(R.id.awii_not_included);
    }

    private void populateViews() {
        setupToolbar(item.getName());
        tvIncluded.setText(item.getIncluded());
        tvNotIncluded.setText(item.getNotIncluded());
    }

}
