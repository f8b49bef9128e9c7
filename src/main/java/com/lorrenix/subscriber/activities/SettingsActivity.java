/*
 * Shows the subscriber's profile summary, email and one row per subscription, and sends taps to
 * the screens that change them. onCreate starts two independent network loads; their callbacks
 * fill the profile text and the property rows, in whichever order they arrive. Child screens are
 * opened for a result with the three request codes, and onActivityResult refreshes only the
 * section that reported a change, either from data passed back or by loading it again. The
 * subscriber is kept as the tag of the profile view and each subscription as the tag of its row,
 * so click handlers read them back from views. Logging out needs a confirmation in a dialog.
 */
package com.lorrenix.subscriber.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.Subscriber;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;
import com.lorrenix.subscriber.helpers.NoInternetException;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.services.RevokePushTokenService;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class SettingsActivity extends CollapsingToolbarActivity {

    /**
     * Each code tells onActivityResult which child screen returned, so each must differ from the
     * other two.
     */
    private static final int EDIT_PROFILE_REQUEST_CODE = 200;
    private static final int PROPERTY_DETAILS_REQUEST_CODE = 201;
    private static final int CHANGE_EMAIL_REQUEST_CODE = 202;

    private TextView tvSubscriberData;
    private TextView tvEmail;
    private ViewGroup vgPropertiesContainer;

    /**
     * Kept in fields so onDestroy can cancel them; onActivityResult replaces them when it starts a
     * reload.
     */
    private Call<Subscriber> getSubscriberDataCall;
    private Call<List<Subscription>> getSubscriptionsCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupToolbar(R.string.settings);

        tvSubscriberData = findViewById(R.id.as_subscriber);
        tvEmail = findViewById(R.id.as_change_email);
        vgPropertiesContainer = findViewById(R.id.as_properties_container);

        // Both requests run in parallel and fill separate sections, so neither callback depends on
        // the other having finished.
        getSubscriberDataCall = ServiceBuilder.getSubscriberWS().getSubscriberData();
        getSubscriberDataCall.enqueue(new SubscriberDataCallback());
        getSubscriptionsCall = ServiceBuilder.getSubscriptionWS().getSubscriptions();
        getSubscriptionsCall.enqueue(new SubscriptionsCallback());

    }

    @Override
    protected void onDestroy() {
        // Cancels the pending loads so their callbacks don't update views of a destroyed activity.
        RetrofitCallHelper.cancelCalls(getSubscriberDataCall, getSubscriptionsCall);
        super.onDestroy();
    }

    /**
     * The subscriber is stored as the view's tag, which is where onSubscriberDataClicked reads it
     * from to open the edit screen.
     */
    private void populateSubscriberData(Subscriber subscriber) {
        tvSubscriberData.setEnabled(true);
        tvSubscriberData.setTag(subscriber);
        tvSubscriberData.setText(subscriber.toString());
        tvEmail.setText(subscriber.getEmail());
    }

    private void populateProperties(List<Subscription> subscriptions) {
        // Clearing first keeps a reload from adding a second copy of every row; when
        // Util.isListEmpty reports the list empty, the section stays empty.
        vgPropertiesContainer.removeAllViews();

        if (Util.isListEmpty(subscriptions)) {
            return;
        }

        for (Subscription subscription : subscriptions) {
            addPropertyView(subscription);
        }
    }

    private void addPropertyView(Subscription subscription) {
        // Inflated with attachToRoot false so the row gets the container's layout params, and it
        // is only added at the end, once filled.
        View view = LayoutInflater.from(this).inflate(R.layout.item_settings_property, vgPropertiesContainer, false);
        view.setTag(subscription);
        // The listener reads the subscription back from the row's tag instead of capturing the
        // loop variable.
        view.setOnClickListener(clickedView -> onPropertyClicked((Subscription) clickedView.getTag()));
        ((TextView) view.findViewById(R.id.isp_address)).setText(subscription.getProperty().getAddress().toString());
        ((TextView) view.findViewById(R.id.isp_type)).setText(subscription.getPlan().getName());
        populateSubscriptionCreditCard((TextView) view.findViewById(R.id.isp_credit_card), subscription);

        // Rows are always freshly inflated, so the suspended label is only ever switched to
        // visible; otherwise the layout's own visibility applies.
        if (subscription.isSuspended()) {
            view.findViewById(R.id.isub_suspended_label).setVisibility(View.VISIBLE);
        }

        vgPropertiesContainer.addView(view);
    }

    /**
     * Looks the card up in the shared CreditCardsSingleton cache by the subscription's card id. A
     * null id and an id missing from the cache both show the yellow no-card text; a found card
     * shows its type icon and text, and an expired one also gets a bold expired word and red text.
     */
    private void populateSubscriptionCreditCard(TextView textView, Subscription subscription) {
        if (subscription.getSubscriberCreditCardId() == null
                || CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId()) == null) {
            textView.setTextColor(ContextCompat.getColor(this, R.color.selective_yellow));
            textView.setText(R.string.no_card_on_file);
        } else {
            CreditCard creditCard = CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId());
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(creditCard.getCreditCardType().iconRes, 0, 0, 0);
            textView.setText(creditCard.toString());

            if (creditCard.isExpired()) {
                // The space goes in before the span is appended, so the text reads as the card
                // text, a plain space, then the bold expired word.
                textView.append(" ");
                SpannableStringBuilder expiredString = new SpannableStringBuilder(getString(R.string.expired));
                // The span covers 0 to length, bolding the whole expired word and nothing before
                // it.
                expiredString.setSpan(new StyleSpan(Typeface.BOLD), 0, expiredString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.append(expiredString);
                textView.setTextColor(ContextCompat.getColor(this, R.color.red));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Profile result: a subscriber passed back is shown directly; without one, the old text is
        // cleared and the subscriber is loaded again.
        if (requestCode == EDIT_PROFILE_REQUEST_CODE && resultCode == Codes.RESULT_CODE_REFRESH) {

            if (data.hasExtra("subscriber")) {
                populateSubscriberData(data.getParcelableExtra("subscriber"));
            } else {
                tvSubscriberData.setText(null);
                // Replacing the field means onDestroy cancels this newest request.
                getSubscriberDataCall = ServiceBuilder.getSubscriberWS().getSubscriberData();
                getSubscriberDataCall.enqueue(new SubscriberDataCallback());
            }

            // Forwards the refresh code so the screen that opened settings also learns the profile
            // changed.
            setResult(Codes.RESULT_CODE_REFRESH);
        }

        if (requestCode == PROPERTY_DETAILS_REQUEST_CODE && resultCode == Codes.RESULT_CODE_REFRESH) {
            // Old rows are removed at once so they aren't shown while the reload runs;
            // populateProperties clears again when the response arrives.
            vgPropertiesContainer.removeAllViews();
            getSubscriptionsCall = ServiceBuilder.getSubscriptionWS().getSubscriptions();
            getSubscriptionsCall.enqueue(new SubscriptionsCallback());
        }

        if (requestCode == CHANGE_EMAIL_REQUEST_CODE && resultCode == Codes.RESULT_CODE_REFRESH) {
            // The new address comes from the result extra; no request is made.
            tvEmail.setText(data.getStringExtra("email"));
        }
    }

    private void onPropertyClicked(Subscription subscription) {
        PropertyDetailsActivity.openProperty(this, PROPERTY_DETAILS_REQUEST_CODE, subscription);
    }

    /**
     * The subscriber comes from the clicked view's tag, which populateSubscriberData sets after a
     * load or a returned profile.
     */
    public void onSubscriberDataClicked(View view) {
        EditProfileActivity.startEditProfile(this, EDIT_PROFILE_REQUEST_CODE, (Subscriber)view.getTag());
    }

    public void onPrivacyPolicyClicked(View ignored) {
        WebViewActivity.open(this, R.string.privacy_policy, "https://www.app.example/embedded/privacy");
    }

    public void onTermsOfServiceClicked(View ignored) {
        WebViewActivity.open(this, R.string.terms_of_service, "https://www.app.example/embedded/terms");
    }

    public void onChangeEmailClicked(View view) {
        // The current address is read from the displayed text, which the last load or change-email
        // result put there.
        ChangeEmailActivity.start(this, CHANGE_EMAIL_REQUEST_CODE, tvEmail.getText().toString());
    }

    public void onChangePasswordClicked(View ignored) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    /**
     * Passes the subscription tagged on the first property row to CreditCardActivity, or null when
     * no row is shown yet.
     */
    @Deprecated
    public void onUpdatePaymentClicked(View view) {
        // UpdatePaymentActivity adds the card for a subscription: the first property shown here.
        View firstProperty = vgPropertiesContainer.getChildAt(0);
        startActivity(new Intent(this, CreditCardActivity.class)
                .putExtra("subscription", firstProperty == null ? null : (Subscription) firstProperty.getTag()));
    }

    public void onLogOutClicked(View view) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.log_out);
        alertDialogBuilder.setMessage(R.string.log_out_question);
        alertDialogBuilder.setIcon(R.drawable.ic_toolbar_logo);
        // With cancelable false, back and taps outside don't close the dialog; only No, which
        // dismisses, or Yes, which logs out, do.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> logout());
        alertDialogBuilder.show();
    }

    /**
     * LoginActivity is started before finishAffinity, so it becomes the visible screen. Every
     * activity below this one in the task is closed, so back cannot return to signed-in screens.
     * RevokePushTokenService clears the session once the revoke call, which needs it, is done.
     */
    private void logout() {
        startService(new Intent(this, RevokePushTokenService.class));
        startActivity(new Intent(this, LoginActivity.class));
        finishAffinity();
    }

    private class SubscriptionsCallback implements Callback<List<Subscription>> {
        @Override
        public void onResponse(Call<List<Subscription>> call, Response<List<Subscription>> response) {
            // When handleError reports it handled an error response, no rows are built and the
            // section keeps what it had.
            if (ErrorResponseHelper.handleError(SettingsActivity.this, response)) {
                return;
            }

            populateProperties(response.body());
        }

        @Override
        public void onFailure(Call<List<Subscription>> call, Throwable t) {
            // A network failure is only logged; the properties section is left as it was.
            Timber.e(t);
        }
    }

    private class SubscriberDataCallback implements Callback<Subscriber> {
        @Override
        public void onResponse(Call<Subscriber> call, Response<Subscriber> response) {
            if (ErrorResponseHelper.handleError(SettingsActivity.this, response)) {
                // On an error response the profile text shows the general error message in place
                // of the subscriber.
                tvSubscriberData.setText(R.string.error_general);
                return;
            }

            populateSubscriberData(response.body());
        }

        @Override
        public void onFailure(Call<Subscriber> call, Throwable t) {
            Timber.e(t);
            // A NoInternetException gets the no-internet message; any other failure gets the
            // general one.
            tvSubscriberData.setText(t instanceof NoInternetException ? R.string.error_no_internet : R.string.error_general);
        }
    }
}
