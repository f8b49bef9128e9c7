/*
 * Fills the navigation drawer hosted by HomeActivity with the subscriber's profile, rewards,
 * savings, realtor and a settings badge, and routes menu taps to screens. When the view is
 * created, four requests run side by side: subscriber data, real estate pros, savings and credit
 * cards. Each callback updates only its own views. The badge combines cards loaded here with a
 * subscription list that arrives by the local broadcast "subscriptions_loaded", then rebroadcasts
 * the outcome as "credit_card_issue". setDrawerLayout must be called before any item is tapped,
 * since every click handler closes the drawer through it.
 */
package com.lorrenix.subscriber.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.ContactSuperActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.PropertiesTocActivity;
import com.lorrenix.subscriber.activities.RealtorActivity;
import com.lorrenix.subscriber.activities.SettingsActivity;
import com.lorrenix.subscriber.activities.WebViewActivity;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.RealEstatePro;
import com.lorrenix.subscriber.entities.Subscriber;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.responses.SavingsResponse;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class NavigationDrawerFragment extends Fragment implements Callback<Subscriber> {

    /**
     * Sent with the settings screen and checked in onActivityResult; only a RESULT_CODE_REFRESH
     * result under this code reloads the subscriber data.
     */
    private static final int REQUEST_CODE_SETTINGS = 200;

    /**
     * Null until setDrawerLayout is called; every click handler dereferences it.
     */
    private DrawerLayout drawerLayout;

    private TextView tvSubscriberName;
    private TextView tvMemberSince;
    private TextView tvServiceRewards;
    private TextView tvAccountCredits;
    private TextView tvSaved;
    private TextView tvMaintenanceMarketplace;
    /**
     * Its tag holds the RealEstatePro picked by GetRealtorsCallback, and onRealtorClicked reads it
     * back.
     */
    private View vMyRealtor;
    /**
     * Dot on the settings item, hidden or coloured by showCreditCardErrorNotification.
     */
    private ImageView ivSettingsNotification;

    /**
     * Each pending request is kept in a field so onDestroy can cancel it; the subscriber and card
     * fields are also cancelled before being replaced.
     */
    private Call<Subscriber> getSubscriberCall;
    private Call<List<CreditCard>> getCreditCardsCall;
    private Call<List<RealEstatePro>> getRealEstateProsCall;
    private Call<SavingsResponse> getSavingsCall;

    /**
     * Filled only by the broadcast receiver. While it is null or empty, checkForCreditCardIssues
     * does nothing.
     */
    private List<Subscription> subscriptions;


    /**
     * Registered in onStart and unregistered in onStop, so a subscription list broadcast while the
     * fragment is stopped is not seen. Each list received replaces the previous one and re-runs
     * the card check against the cards already stored.
     */
    private BroadcastReceiver subscriptionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            subscriptions = intent.getParcelableArrayListExtra("subscriptions");
            checkForCreditCardIssues();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The click handlers cast getActivity() to HomeActivity, so attaching to any other
        // activity fails here instead of at the first tap.
        if (!(activity instanceof HomeActivity)) {
            throw new ClassCastException("NavigationDrawerFragment must be used inside HomeActivity.class");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // initViews must run before any request is enqueued, because each callback writes to the
        // views it looks up.
        initViews(view);
        loadSubscriberData();

        getRealEstateProsCall = ServiceBuilder.getSubscriberWS().getRealEstatePros();
        getRealEstateProsCall.enqueue(new GetRealtorsCallback());

        getSavingsCall = ServiceBuilder.getSubscriberWS().getSavings();
        getSavingsCall.enqueue(new GetSavingsCallback());

        // onResume calls this again right after creation; the second call cancels the first
        // request and starts a new one.
        loadCardsAndSubscriptions();
        return view;
    }


    @Override public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(subscriptionsReceiver, new IntentFilter("subscriptions_loaded"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(subscriptionsReceiver);
        super.onStop();
    }

    /**
     * Runs on creation and on every resume, so the badge follows card changes made while the
     * fragment was paused.
     */
    private void loadCardsAndSubscriptions(){
        // The earlier request is cancelled, as onDestroy cancels only the one held here.
        RetrofitCallHelper.cancelCalls(getCreditCardsCall);
        getCreditCardsCall = ServiceBuilder.getCreditCardWS().getCreditCards();
        getCreditCardsCall.enqueue(new GetCreditCardsCallback());
    }

    private void loadSubscriberData() {
        // Cancels any subscriber request still in flight, such as one from creation when a
        // settings refresh arrives, so two responses don't both reach populateData.
        if (getSubscriberCall != null) {
            getSubscriberCall.cancel();
        }

        getSubscriberCall = ServiceBuilder.getSubscriberWS().getSubscriberData();
        getSubscriberCall.enqueue(this);
    }

    private void initViews(View rootView) {
        tvSubscriberName = rootView.findViewById(R.id.fnd_subscriber_name);
        tvMemberSince = rootView.findViewById(R.id.fnd_member_since);
        tvServiceRewards = rootView.findViewById(R.id.fnd_service_rewards);
        tvAccountCredits = rootView.findViewById(R.id.fnd_account_credits);
        tvSaved = rootView.findViewById(R.id.fnd_saved);
        rootView.findViewById(R.id.fnd_item_upcoming).setOnClickListener(v -> onUpcomingClicked());
        rootView.findViewById(R.id.fnd_item_past).setOnClickListener(v -> onPastClicked());

        tvMaintenanceMarketplace = rootView.findViewById(R.id.fnd_item_maintenance_marketplace);
        tvMaintenanceMarketplace.setOnClickListener(v -> onMaintenanceMarketplaceClicked());

        // The item shows a "new" pill until the preference records that the marketplace was
        // opened.
        if (SubscriberPrefs.isMaintenanceMarketplaceOpened()) {
            tvMaintenanceMarketplace.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_maintenance_marketplace, 0, 0, 0);
        } else {
            tvMaintenanceMarketplace.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_maintenance_marketplace, 0, R.drawable.ic_pill_new, 0);
        }

        vMyRealtor = rootView.findViewById(R.id.fnd_item_realtor);
        vMyRealtor.setOnClickListener(v -> onRealtorClicked());
        rootView.findViewById(R.id.fnd_item_terms_of_coverage).setOnClickListener(v -> onTermsOfCoverageClicked());
        rootView.findViewById(R.id.fnd_item_contact).setOnClickListener(v -> onContactClicked());
        rootView.findViewById(R.id.fnd_item_faq).setOnClickListener(v -> onFaqClicked());

        rootView.findViewById(R.id.fnd_item_settings).setOnClickListener(v -> onSettingsClicked());
        ivSettingsNotification = rootView.findViewById(R.id.fnd_item_settings_notification);
    }

    private void populateData(Subscriber subscriber) {
        tvSubscriberName.setText(subscriber.getFullName());

        // setText resets the label before the date is appended, so a repeated populateData doesn't
        // stack two dates. The date is a full English month name and a four-digit year; a null
        // creation date hides the label.
        tvMemberSince.setText(R.string.fnd_member_since);
        DateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.US);
        Calendar createdAt = subscriber.getCreatedAt();

        if (createdAt != null) {
            tvMemberSince.append(dateFormat.format(createdAt.getTime()));
            tvMemberSince.setVisibility(View.VISIBLE);
        } else {
            tvMemberSince.setVisibility(View.GONE);
        }

        // getString needs an attached context. If the fragment is detached, the reward texts and
        // both preferences are left as they were.
        if (getContext() == null) {
            return;
        }

        tvServiceRewards.setText(getString(R.string.fnd_maintenance_rewards, StringUtil.formatDollarValue(subscriber.getBonusServiceRewards())));
        tvAccountCredits.setText(getString(R.string.fnd_account_credits, StringUtil.formatDollarValue(subscriber.getAccountCredits())));

        // Stores these two subscriber values in preferences each time fresh data is shown.
        SubscriberPrefs.putActivitySurveyShown(subscriber.isActivitySurveyShown());
        SubscriberPrefs.putSubscriberNumber(subscriber.getSubscriberNumber());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches the cards so the settings badge reflects cards changed while the fragment was
        // not resumed.
        loadCardsAndSubscriptions();
    }

    @Override
    public void onDestroy() {
        // Any of these may still be null or finished; all four are handed to the helper together.
        RetrofitCallHelper.cancelCalls(getSubscriberCall, getCreditCardsCall, getRealEstateProsCall, getSavingsCall);
        super.onDestroy();
    }

    //region OnClickListeners
    private void onUpcomingClicked() {
        drawerLayout.closeDrawer(Gravity.START);
        ((HomeActivity) getActivity()).openFragment(UpcomingAppointmentsFragment.class);
    }
    
    private void onPastClicked() {
        drawerLayout.closeDrawer(Gravity.START);
        ((HomeActivity) getActivity()).openFragment(PastAppointmentsFragment.class);
    }

    private void onMaintenanceMarketplaceClicked() {
        drawerLayout.closeDrawer(Gravity.START);
        // Removes the "new" pill from the item right away, before the marketplace fragment opens.
        tvMaintenanceMarketplace.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_maintenance_marketplace, 0, 0, 0);
        ((HomeActivity) getActivity()).openFragment(MaintenanceMarketplaceFragment.class);
    }

    private void onRealtorClicked() {
        drawerLayout.closeDrawer(Gravity.START);
        // Passes the RealEstatePro that GetRealtorsCallback stored as the view's tag.
        RealtorActivity.open(getActivity(), (RealEstatePro) vMyRealtor.getTag());
    }

    private void onTermsOfCoverageClicked() {
        drawerLayout.closeDrawer(Gravity.START);
        startActivity(new Intent(getActivity(), PropertiesTocActivity.class));
    }

    private void onContactClicked() {
        drawerLayout.closeDrawer(Gravity.START);
        startActivity(new Intent(getActivity(), ContactSuperActivity.class));
    }

    private void onFaqClicked() {
        drawerLayout.closeDrawer(Gravity.START);
        WebViewActivity.open(getActivity(), R.string.faq, "https://www.appvendor.example/embedded/faq");
    }

    private void onSettingsClicked() {
        drawerLayout.closeDrawer(Gravity.START);
        // Started for a result so a refresh from settings can reload the profile in
        // onActivityResult.
        startActivityForResult(new Intent(getActivity(), SettingsActivity.class), REQUEST_CODE_SETTINGS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SETTINGS && resultCode == Codes.RESULT_CODE_REFRESH) {
            loadSubscriberData();
        }
    }

    //endregion

    //region RetrofitCallbacks
    private class GetCreditCardsCallback implements Callback<List<CreditCard>> {

        @Override
        public void onResponse(Call<List<CreditCard>> call, Response<List<CreditCard>> response) {
            // When the helper reports an error, the singleton keeps the cards it already held and
            // the badge is left unchanged.
            if (ErrorResponseHelper.handleError(getActivity(), response, false)) {
                return;
            }

            // Cleared before filling so cards missing from the new response don't linger.
            CreditCardsSingleton.getInstance().clear();

            if (Util.isListEmpty(response.body())) {
                // An empty or null list sets code 3 (missing card) at once, without waiting for
                // the subscription list.
                showCreditCardErrorNotification(3);
            } else {
                List<CreditCard> creditCards = response.body();
                CreditCardsSingleton.getInstance().put(creditCards);
                checkForCreditCardIssues();
            }
        }

        @Override
        public void onFailure(Call<List<CreditCard>> call, Throwable t) {
            Timber.e(t);
        }
    }

    private class GetRealtorsCallback implements Callback<List<RealEstatePro>> {

        @Override
        public void onResponse(Call<List<RealEstatePro>> call, Response<List<RealEstatePro>> response) {
            // Only the first professional in the list is used. The item is hidden on an error or
            // an empty list.
            if (!ErrorResponseHelper.handleError(getActivity(), response, false) && !response.body().isEmpty()) {
                vMyRealtor.setTag(response.body().get(0));
                vMyRealtor.setVisibility(View.VISIBLE);
            } else {
                vMyRealtor.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Call<List<RealEstatePro>> call, Throwable t) {
            Timber.e(t);
            vMyRealtor.setVisibility(View.GONE);
        }
    }

    // Codes: 1 = no issue, 2 = expired card, 3 = missing card
    private void checkForCreditCardIssues(){
        // The check runs only once both inputs are present: subscriptions from the broadcast and
        // cards from the card request. Because they arrive in either order, it is called from both
        // places. The first failing subscription decides the code. For example, with subscription
        // A on a valid card and B with no card id, A passes, B gives code 3 and the loop returns.
        if(!Util.isListEmpty(subscriptions) &&  !Util.isListEmpty(CreditCardsSingleton.getInstance().getAll())){
            for (Subscription subscription: subscriptions){
                CreditCard creditCard = CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId());
                if(subscription.getSubscriberCreditCardId() == null || creditCard == null){
                    showCreditCardErrorNotification(3);
                    return;
                }else if(creditCard.isExpired()){
                    showCreditCardErrorNotification(2);
                    return;
                }
            }
            // Reached only when every subscription points to an existing, unexpired card.
            showCreditCardErrorNotification(1);
        }
    }

    private void showCreditCardErrorNotification(int code){
        // Code 1 hides the dot, 3 shows it yellow, and any other value, which here is 2, shows it
        // red.
        switch (code){
            case 1:
                ivSettingsNotification.setVisibility(View.GONE);
                break;
            case 3:
                ivSettingsNotification.setImageResource(R.drawable.ic_yellow_dot);
                ivSettingsNotification.setVisibility(View.VISIBLE);
                break;
            default:
                ivSettingsNotification.setImageResource(R.drawable.ic_red_dot);
                ivSettingsNotification.setVisibility(View.VISIBLE);
                break;
        }

        // The code is broadcast in every case, including 1, so listeners can also clear their own
        // warnings.
        Intent intent = new Intent("credit_card_issue");
        intent.putExtra("credit_card_code", code);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
    //endregion

    //region Callback<Subscriber>

    @Override
    public void onResponse(Call<Subscriber> call, Response<Subscriber> response) {
        // Responses that arrive after the fragment has left its activity are dropped, because
        // populateData touches views and a context.
        if(getActivity() == null || isDetached() || isRemoving()){
            return;
        }

        // Uses the two-argument form of handleError, unlike the card, realtor and savings
        // callbacks, which pass false as a third argument.
        if (ErrorResponseHelper.handleError(getActivity(), response)) {
            return;
        }

        populateData(response.body());
    }

    @Override
    public void onFailure(Call<Subscriber> call, Throwable t) {
        ErrorResponseHelper.handleFailure(getActivity(), t);
    }

    //endregion

    //region Setters
    public void setDrawerLayout(DrawerLayout drawerLayout) {
        this.drawerLayout = drawerLayout;
    }

    //endregion

    private class GetSavingsCallback implements Callback<SavingsResponse> {
        @Override
        public void onResponse(Call<SavingsResponse> call, Response<SavingsResponse> response) {
            // An error or an empty body hides the savings line.
            if (ErrorResponseHelper.handleError(getActivity(), response, false)
                    || response.body() == null) {

                tvSaved.setVisibility(View.GONE);
                return;
            }

            // Only a positive amount is shown; zero or less hides the line.
            if (response.body().getSavedAmount() > 0) {
                String savedAmount = StringUtil.formatDollarValue(response.body().getSavedAmount());
                tvSaved.setText(getString(R.string.fnd_saved, savedAmount));
                tvSaved.setVisibility(View.VISIBLE);
            } else {
                tvSaved.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Call<SavingsResponse> call, Throwable t) {
            Timber.e(t);
            tvSaved.setVisibility(View.GONE);
        }
    }
}
