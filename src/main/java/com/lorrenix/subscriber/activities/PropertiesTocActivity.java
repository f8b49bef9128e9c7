/*
 * Lists the subscriber's subscriptions as property rows showing each full address, fetched once
 * when the activity is created. Tapping a row opens that subscription's terms-of-coverage page in
 * WebViewActivity with authorization, titled with the same address.
 */
package com.lorrenix.subscriber.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PropertiesTocActivity extends CollapsingToolbarActivity {

    private ViewGroup vgPropertiesContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_properties_toc);
        setupToolbar(R.string.terms_of_coverage);

        vgPropertiesContainer = findViewById(R.id.aptoc_properties_container);

        ServiceBuilder.getSubscriptionWS().getSubscriptions().enqueue(new SubscriptionsCallback());
    }

    private void populateProperties(List<Subscription> subscriptions) {
        // Old rows are cleared first, so an empty or null list leaves the container empty.
        vgPropertiesContainer.removeAllViews();

        if (Util.isListEmpty(subscriptions)) {
            return;
        }

        for (Subscription subscription : subscriptions) {
            addPropertyView(subscription);
        }
    }

    private void addPropertyView(Subscription subscription) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View propertyView = inflater.inflate(R.layout.item_settings_property, vgPropertiesContainer, false);

        // The subscription is stored in the view's tag, and the click listener reads it back from
        // the clicked view.
        propertyView.setTag(subscription);
        propertyView.setOnClickListener(view -> onPropertyClicked((Subscription) view.getTag()));

        TextView tvAddress = propertyView.findViewById(R.id.isp_address);
        // getProperty() and getAddress() must be non-null here; the same full address becomes the
        // web page title on click.
        tvAddress.setText(subscription.getProperty().getAddress().getFullAddress());

        // Hide the property type
        propertyView.findViewById(R.id.isp_type).setVisibility(View.GONE);

        vgPropertiesContainer.addView(propertyView);
    }

    private void onPropertyClicked(Subscription subscription) {
        // The subscription id fills the path, so id 42 gives the segment
        // subscriptions/42/terms-of-coverage.
        String subscriptionTOCUrl = String.format("https://www.company.example/embedded/subscriber/subscriptions/%s/terms-of-coverage",
                String.valueOf(subscription.getId()));
        WebViewActivity.openWithAuthorization(this, subscription.getProperty().getAddress().getFullAddress(), subscriptionTOCUrl);
    }

    private class SubscriptionsCallback implements Callback<List<Subscription>> {

        @Override
        public void onResponse(Call<List<Subscription>> call, Response<List<Subscription>> response) {
            // When ErrorResponseHelper handles an error, the rows stay as they were; a null body
            // still clears them through populateProperties.
            if (ErrorResponseHelper.handleError(PropertiesTocActivity.this, response)) {
                return;
            }
            populateProperties(response.body());
        }

        @Override
        public void onFailure(Call<List<Subscription>> call, Throwable t) {
            // Failures are only logged; the container keeps whatever rows it had.
            Timber.e(t);
        }
    }
}
