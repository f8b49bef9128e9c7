/*
 * Shows the subscriptions passed in the fragment arguments as a list and reacts when one is
 * tapped. A suspended subscription opens a dialog and the flow stays on this step. Any other
 * subscription is written, together with its credit card, into the shared dispatch, and the flow
 * moves on to the services step.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.SubscriptionsAdapter;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;

import java.util.ArrayList;

public class SubscriptionsCdFragment extends CreateDispatchFragment implements SubscriptionsAdapter.OnSubscriptionClickedCallback {

    private SubscriptionsAdapter adapter;

    private RecyclerView recyclerView;

    @Override
    protected void initViews(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.fs_cd_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new SubscriptionsAdapter(this::onSubscriptionClicked);
        recyclerView.setAdapter(adapter);
        // The "subscriptions" argument must be set by whoever creates this fragment, because
        // getArguments() is used here without a null check.
        ArrayList<Subscription> subscriptions = getArguments().getParcelableArrayList("subscriptions");
        adapter.setSubscriptions(subscriptions);
    }

    @Override
    public void onSubscriptionClicked(Subscription subscription) {
        if (subscription.isSuspended()) {
            openSuspendedSubscriptionDialog(subscription);
        } else {
            getDispatch().setSubscription(subscription);
            // The card is looked up in the CreditCardsSingleton cache by the subscription's card
            // id, and whatever that lookup returns is stored on the dispatch.
            CreditCard creditCard = CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId());
            getDispatch().setCreditCard(creditCard);
            openNextScreen(ServicesCdFragment.class, null);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_subscriptions_cd;
    }

}
