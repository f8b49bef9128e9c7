/*
 * Starts the dispatch-creation flow for a chosen marketplace item. `open` puts the subscription
 * and the item into the launch intent and starts this screen for a result from a fragment. On a
 * fresh start, the inherited `dispatch` gets the subscription, a report type taken from the item
 * and the subscription's stored credit card. The flow then opens the taxonomy step with the item,
 * or shows the suspended-subscription dialog. On recreation it restores the step count and
 * dispatch from the saved bundle and opens no screen.
 */
package com.lorrenix.subscriber.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.lorrenix.subscriber.entities.MarketplaceItem;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.fragments.createdispatch.TaxonomyCdFragment;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;

public class CreateDispatchFromMarketplaceActivity extends CreateDispatchActivity {

    private MarketplaceItem marketplaceItem;

    public static void open(Fragment fragment, Subscription subscription, MarketplaceItem service,
            int requestCode) {
        Intent intent = new Intent(fragment.getContext(),
                CreateDispatchFromMarketplaceActivity.class);
        intent.putExtra("subscription", subscription);
        // Stored under the same key that `onCreateViewFinished` reads back.
        intent.putExtra("marketplace_item", service);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreateViewFinished(Bundle savedInstanceState) {
        // The item is read before the branch, so it is set on both fresh start and restore.
        marketplaceItem = getIntent().getParcelableExtra("marketplace_item");
        if (savedInstanceState != null) {
            totalStepsCount = savedInstanceState.getInt(TOTAL_STEPS_COUNT);
            dispatch = savedInstanceState.getParcelable("dispatch_wrapper");
            updateScreenNumber();
        } else {
            openTaxonomiesScreen();
        }
    }

    private void openTaxonomiesScreen() {
        Subscription subscription = getIntent().getParcelableExtra("subscription");

        // This flow has seven steps in total.
        totalStepsCount = 7;
        dispatch.setSubscription(subscription);
        dispatch.setReportType(marketplaceItem.getType());
        // The card is found in the shared card holder by the subscription's subscriber card id.
        dispatch.setCreditCard(CreditCardsSingleton.getInstance()
                .get(subscription.getSubscriberCreditCardId()));

        if (!subscription.isSuspended()) {
            // If the subscription isn't suspended, open the taxonomy screen with the
            // marketplace item passed as an argument
            Bundle arguments = new Bundle();
            arguments.putParcelable("marketplace_item", marketplaceItem);

            openNextScreen(TaxonomyCdFragment.class, arguments);
        } else {
            // The dispatch is already seeded at this point, but no step screen is opened.
            openSuspendedSubscriptionDialog(subscription);
        }
    }
}
