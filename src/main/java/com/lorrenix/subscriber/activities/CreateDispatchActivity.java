/*
 * Runs a multi-step dispatch flow as a back stack of CreateDispatchFragment steps that share one
 * CreateDispatchWrapper, reached through getDispatch(). A fresh start fetches the subscriptions.
 * None closes the screen with RESULT_NO_ACTIVE_SUBSCRIPTION, several open a picker step in a
 * nine-step flow, and one fills the wrapper and opens the services step of an eight-step flow, or
 * a dialog if it is suspended. Each back-stack change recomputes the "current/total" step label.
 * The wrapper and step count survive recreation through the saved bundle, and back is blocked
 * while the review step is creating the dispatch.
 */
package com.lorrenix.subscriber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.dialogs.SuperPopupDialog;
import com.lorrenix.subscriber.entities.CreateDispatchWrapper;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.SuspensionType;
import com.lorrenix.subscriber.fragments.createdispatch.CreateDispatchFragment;
import com.lorrenix.subscriber.fragments.createdispatch.ReviewCdFragment;
import com.lorrenix.subscriber.fragments.createdispatch.ServicesCdFragment;
import com.lorrenix.subscriber.fragments.createdispatch.SubscriptionsCdFragment;
import com.lorrenix.subscriber.helpers.AndroidActions;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class CreateDispatchActivity extends AppCompatActivity implements Callback<List<Subscription>>, FragmentManager.OnBackStackChangedListener {

    protected static final String           TOTAL_STEPS_COUNT = "total_steps_count";

    private ProgressBar                     progressBar;
    private TextView                        tvScreenNumber;

    /**
     * Kept so onDestroy can cancel it; it stays null when the activity is restored with a step
     * open.
     */
    private Call<List<Subscription>>        getSubscriptionsCall;

    /**
     * Shared state of the flow. A restore replaces it with the saved copy, so code should read it
     * through getDispatch() rather than keep a reference.
     */
    protected CreateDispatchWrapper         dispatch = new CreateDispatchWrapper();
    /**
     * 9 with a subscription picker and 8 without; zero until the subscriptions arrive or the value
     * is restored.
     */
    protected int                           totalStepsCount;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_dispatch);
        initViews();

        getSupportFragmentManager().addOnBackStackChangedListener(() -> onBackStackChanged());

        onCreateViewFinished(savedInstanceState);
    }

    /**
     * On restore with a step open, the dispatch data and step count come from the bundle and no
     * subscriptions request is made.
     */
    protected void onCreateViewFinished(Bundle savedInstanceState) {
        // The back-stack check separates a restore with a step open from a recreation before any
        // step was shown; the latter fetches again.
        if (savedInstanceState != null && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            totalStepsCount = savedInstanceState.getInt(TOTAL_STEPS_COUNT);
            dispatch = savedInstanceState.getParcelable("dispatch_wrapper");
            updateScreenNumber();
        } else {
            showProgress();
            getSubscriptionsCall = ServiceBuilder.getSubscriptionWS().getSubscriptions();
            getSubscriptionsCall.enqueue(this);
        }
    }

    private void initViews() {
        findViewById(R.id.acd_back).setOnClickListener(view -> onBackPressed());
        findViewById(R.id.acd_call_super).setOnClickListener(view -> callSuper());

        tvScreenNumber = (TextView) findViewById(R.id.acd_screen_number);

        progressBar = (ProgressBar) findViewById(R.id.acd_progress);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved before super, which saves the fragments, so onCreateViewFinished finds both the
        // wrapper and the step count when restoring.
        outState.putParcelable("dispatch_wrapper", dispatch);
        outState.putInt(TOTAL_STEPS_COUNT, totalStepsCount);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Hands the subscriptions call, which is null on the restore path, to
        // RetrofitCallHelper.cancelCalls before teardown.
        RetrofitCallHelper.cancelCalls(getSubscriptionsCall);
        super.onDestroy();
    }

    private void callSuper() {
        AndroidActions.dialNumber(CreateDispatchActivity.this, "(555) 010-0100");
    }

    /**
     * Pushes a new step. If newInstance throws, the exception is only logged and no step is added,
     * but the label is still refreshed.
     */
    public void openNextScreen(Class<? extends CreateDispatchFragment> fragmentClass, Bundle args) {
        try {
            Util.closeSoftKeyboard(this);

            Fragment fragment = fragmentClass.newInstance();

            // If this step class is already on the stack, everything down to and including it is
            // popped first, so returning to an earlier step never leaves two copies of it.
            if (getSupportFragmentManager().findFragmentByTag(fragmentClass.getName()) != null) {
                getSupportFragmentManager().popBackStack(fragmentClass.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }

            // Without explicit args, the fragment gets the activity's intent extras, which may be
            // null.
            if (args != null) {
                fragment.setArguments(args);
            } else {
                fragment.setArguments(getIntent().getExtras());
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            transaction.replace(R.id.acd_fragment_container, fragment, fragmentClass.getName());
            // The class name serves as both tag and back-stack name; the lookup above and
            // checkDispatchCreationProgress rely on this.
            transaction.addToBackStack(fragmentClass.getName());
            // commitAllowingStateLoss lets a step open even after state has been saved, such as
            // when a network callback lands while the activity is stopped; that transaction can
            // then be lost on recreation.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            Timber.e(e);
        }

        updateScreenNumber();
    }

    public void goStepBack() {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Shows the back-stack depth, at least 1, over totalStepsCount, adding one near the end of the
     * flow when the dispatch has no taxonomy questions. For example, with 9 steps and 5 entries, 9
     * - 5 = 4 is at most 4, so "6/9" shows. With 8 steps and 3 entries, 8 - 3 = 5, so "3/8" shows.
     */
    protected void updateScreenNumber() {
        int currentPosition = Math.max(1, getSupportFragmentManager().getBackStackEntryCount());

        if (totalStepsCount - currentPosition <= 4 && Util.isListEmpty(dispatch.getTaxonomyQuestions())) {
            currentPosition++;
        }

        String screenNumber = String.format(Locale.US, "%d/%d", currentPosition, totalStepsCount);
        tvScreenNumber.setText(screenNumber);
    }

    public void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // The in-progress check comes first, so back is swallowed entirely while the review step
        // is creating the dispatch.
        if (checkDispatchCreationProgress()) {
            return;
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            hideProgress();
            super.onBackPressed();
        }
    }

    private boolean checkDispatchCreationProgress() {
        // The review fragment is looked up by its class-name tag only when the stack is as deep as
        // the whole flow; at any other depth, back is never blocked here.
        if (getSupportFragmentManager().getBackStackEntryCount() == totalStepsCount) {
            ReviewCdFragment reviewCdFragment = (ReviewCdFragment) getSupportFragmentManager().findFragmentByTag(ReviewCdFragment.class.getName());
            if (reviewCdFragment != null && reviewCdFragment.isDispatchCreationInProgress()) {
                return true;
            }
        }

        return false;
    }

    /**
     * BACK STACK LISTENER
     */

    @Override
    public void onBackStackChanged() {
        updateScreenNumber();
    }

    /**
     * REQUESTS
     */

    @Override
    public void onResponse(Call<List<Subscription>> call, Response<List<Subscription>> response) {
        hideProgress();

        if (ErrorResponseHelper.handleError(CreateDispatchActivity.this, response)) {
            return;
        }

        // The body is cast to ArrayList so it can go into the bundle with putParcelableArrayList.
        ArrayList<Subscription> subscriptions = (ArrayList<Subscription>) response.body();
        // When Util.isListEmpty reports no subscriptions, the caller receives
        // RESULT_NO_ACTIVE_SUBSCRIPTION and no step opens.
        if (Util.isListEmpty(subscriptions)) {
            setResult(Codes.RESULT_NO_ACTIVE_SUBSCRIPTION);
            finish();
            return;
        }

        // Cleared first so a card from an earlier response does not linger; the
        // single-subscription path sets it again.
        dispatch.setCreditCard(null);

        if (subscriptions.size() > 1) {
            totalStepsCount = 9;

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("subscriptions", subscriptions);
            openNextScreen(SubscriptionsCdFragment.class, bundle);
        } else {
            setupSingleSubscriptionFlow(subscriptions.get(0));
        }
    }

    /**
     * Fixes the flow at 8 steps, stores the subscription, and looks up its card in
     * CreditCardsSingleton by the subscription's card id before any step opens.
     */
    private void setupSingleSubscriptionFlow(Subscription subscription) {
        totalStepsCount = 8;
        dispatch.setSubscription(subscription);
        dispatch.setCreditCard(CreditCardsSingleton.getInstance().get(subscription.getSubscriberCreditCardId()));

        // A suspended subscription opens a dialog instead of the first step, so the stack stays
        // empty and the screen closes when the dialog goes away.
        if (subscription.isSuspended()) {
            openSuspendedSubscriptionDialog(subscription);
        } else {
            openNextScreen(ServicesCdFragment.class, null);
        }
    }

    /**
     * Every way out of this dialog ends the activity. Both action buttons finish it, and dismissal
     * or cancellation finishes it through the listeners set below.
     */
    public void openSuspendedSubscriptionDialog(Subscription subscription) {
        SuperPopupDialog dialog = new SuperPopupDialog(this);

        dialog.setIcon(R.drawable.ic_dialog_no_active_property);
        dialog.setTitle(R.string.acd_suspended_title);

        // Automatic suspensions point to SettingsActivity; any other type offers a call to a fixed
        // number, and its message is given as HTML.
        if (subscription.getSuspensionType() == SuspensionType.AUTOMATICALLY) {
            dialog.setMessage(R.string.acd_suspended_message_auto);
            dialog.setActionButton(R.string.go_to_settings, popupDialog -> {
                CreateDispatchActivity.this.startActivity(new Intent(CreateDispatchActivity.this, SettingsActivity.class));
                popupDialog.dismiss();
                finish();
            });
        } else {
            dialog.setHtmlMessage(CreateDispatchActivity.this.getString(R.string.acd_suspended_message_manual));
            dialog.setActionButton(R.string.call_super, popupDialog -> {
                AndroidActions.dialNumber(CreateDispatchActivity.this, "555-0100-199");
                popupDialog.dismiss();
                finish();
            });
        }

        dialog.setOnCancelListener(dialogInterface -> finish());
        dialog.setOnDismissListener(dialogInterface -> finish());
        dialog.show();
    }

    @Override
    public void onFailure(Call<List<Subscription>> call, Throwable t) {
        hideProgress();
        ErrorResponseHelper.handleFailure(CreateDispatchActivity.this, t);
    }

    public CreateDispatchWrapper getDispatch() {
        return dispatch;
    }

    /**
     * Finishes with RESULT_OPEN_MARKETPLACE and no data intent.
     */
    public void returnToMarketPlace() {
        setResult(Codes.RESULT_OPEN_MARKETPLACE);
        finish();
    }

}
