/*
 * Shows a repair-coverage notice for a subscription passed to open. The title embeds the text from
 * DispatchUtils.getCoverageWarning, and the message embeds the subscription's waiting period, each
 * as a format argument of a string resource.
 */
package com.lorrenix.subscriber.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.utils.DispatchUtils;

public class RepairCoverageActivity extends CollapsingToolbarActivity {

    private Subscription subscription;

    private TextView tvTitle;
    private TextView tvMessage;

    public static final void open(Context context, Subscription subscription) {
        Intent intent = new Intent(context, RepairCoverageActivity.class);
        intent.putExtra("subscription", subscription);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repair_coverage);
        setupToolbar(R.string.arc_toolbar_title);

        // This is read before populateViews, which dereferences it directly.
        subscription = getIntent().getParcelableExtra("subscription");

        initViews();
        populateViews();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.arc_title);
        tvMessage = findViewById(R.id.arc_message);
    }

    private void populateViews() {
        String appliance = DispatchUtils.getCoverageWarning(subscription);
        // The warning string fills arc_title's format placeholder.
        tvTitle.setText(getString(R.string.arc_title, appliance));
        // The waiting period is passed unchanged as the format argument of arc_message.
        tvMessage.setText(getString(R.string.arc_message, subscription.getWaitingPeriod()));
    }
}
