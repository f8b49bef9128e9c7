/*
 * Runs a two-page rating flow for one dispatch: a servicer page and a second page, both held in a
 * ViewSwitcher and backed by two fragments from the layout. onCreate reads the parcelable
 * dispatch, passes it and any previous rating to both fragments, and then requests the rating
 * tags. The activity is itself the Retrofit callback, so the tag list reaches both fragments or
 * errors go to ErrorResponseHelper. openSuperRating and openServicerRating move between the pages
 * and swap the toolbar back arrow in step with the switcher. The close button sends a dismiss
 * request without waiting for it and finishes.
 */
package com.lorrenix.subscriber.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.SuperApp;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.RatingTag;
import com.lorrenix.subscriber.fragments.rate.RateServicerFragment;
import com.lorrenix.subscriber.fragments.rate.RateSuperFragment;
import com.lorrenix.subscriber.helpers.EmptyRetrofitCallback;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RateDispatchActivity extends CollapsingToolbarActivity implements Callback<List<RatingTag>> {

    private Dispatch dispatch;
    private ViewSwitcher viewSwitcher;
    private RateServicerFragment servicerFragment;
    private RateSuperFragment superFragment;


    /**
     * Adds no "rating" extra, so populateData leaves the servicer rating untouched.
     */
    public static final void open(Context context, Dispatch dispatch) {
        Intent intent = new Intent(context, RateDispatchActivity.class);
        intent.putExtra("dispatch", dispatch);
        context.startActivity(intent);
    }

    /**
     * Even a null previousRating creates the "rating" key, so populateData's hasExtra check passes
     * and getFloatExtra returns the default 0.
     */
    public static final void open(Fragment fragment, int code, Dispatch dispatch, Float previousRating) {
        Intent intent = new Intent(fragment.getActivity(), RateDispatchActivity.class);
        intent.putExtra("dispatch", dispatch);
        intent.putExtra("rating", previousRating);
        fragment.startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate_dispatch);
        setupToolbar(R.string.ard_title);

        // The dispatch must be present: populateData hands it to both fragments and onCloseClicked
        // reads its confirmation number.
        dispatch = getIntent().getParcelableExtra("dispatch");

        // initViews must run first, because populateData and the loading call use the fragment
        // fields it looks up.
        initViews();
        populateData();
        // Loading is shown before the request goes out; onResponse and onFailure both turn it off.
        servicerFragment.showLoading(true);
        ServiceBuilder.getRateWS().getRatingTags().enqueue(RateDispatchActivity.this);
    }

    @Override
    public void setupToolbar(int titleRes) {
        super.setupToolbar(titleRes);

        // The first page has no back arrow, only the close view; openSuperRating adds an arrow and
        // openServicerRating removes it again.
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(null);
        findViewById(R.id.ct_close).setVisibility(View.VISIBLE);
        findViewById(R.id.ct_close).setOnClickListener(v -> onCloseClicked());
    }

    private void onCloseClicked() {
        // The dismiss call goes to an empty callback and finish() runs at once, so its result is
        // never seen here.
        ServiceBuilder.getRateWS().dismissRating(dispatch.getConfirmationNumber()).enqueue(new EmptyRetrofitCallback<>());
        finish();
    }

    /**
     * HomeActivity is started first only when SuperApp reports exactly one created activity; the
     * activity finishes in every case.
     */
    public void finishAndOpenHomeScreenIfNeeded() {
        if (((SuperApp) getApplication()).getCreatedActivities() == 1) {
            startActivity(new Intent(this, HomeActivity.class));
        }
        finish();
    }

    private void initViews() {
        viewSwitcher = findViewById(R.id.ard_view_switcher);
        // Both fragments are found by id, so they must be declared in activity_rate_dispatch.
        servicerFragment = (RateServicerFragment) getSupportFragmentManager().findFragmentById(R.id.ard_servicer_fragment);
        superFragment = (RateSuperFragment) getSupportFragmentManager().findFragmentById(R.id.ard_super_fragment);
    }

    private void populateData() {
        servicerFragment.setDispatch(dispatch);
        superFragment.setDispatch(dispatch);
        // Without this check the open(Context, Dispatch) path would set a rating of 0.
        if (getIntent().hasExtra("rating")) {
            float rating = getIntent().getFloatExtra("rating", 0);
            servicerFragment.setRating(rating);
        }
    }

    /**
     * The servicer page comes first in the switcher, so showNext moves to the second page; the
     * back arrow added here calls openServicerRating.
     */
    public void openSuperRating() {
        Util.closeSoftKeyboard(this);
        viewSwitcher.setInAnimation(this, R.anim.slide_in_right);
        viewSwitcher.setOutAnimation(this, R.anim.slide_out_left);
        viewSwitcher.showNext();
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_back_light);
        toolbar.setNavigationOnClickListener(v -> openServicerRating());
    }

    public void openServicerRating() {
        Util.closeSoftKeyboard(this);
        viewSwitcher.setInAnimation(this, R.anim.slide_in_left);
        viewSwitcher.setOutAnimation(this, R.anim.slide_out_right);
        // This reverses openSuperRating and clears the navigation icon to match the state set by
        // setupToolbar.
        viewSwitcher.showPrevious();
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(null);
    }

    @Override
    protected void onPause() {
        Util.closeSoftKeyboard(this);
        super.onPause();
    }

    private void setResultAndClose() {
        setResult(Codes.RESULT_CODE_REFRESH);
        finish();
    }

    @Override
    public void onResponse(Call<List<RatingTag>> call, Response<List<RatingTag>> response) {
        servicerFragment.showLoading(false);
        // When handleError returns true it has dealt with the error, and the fragments get no
        // tags.
        if (ErrorResponseHelper.handleError(this, response)) {
            return;
        }
        // Both fragments receive the same tag list from a single request.
        servicerFragment.setRatingTags(response.body());
        superFragment.setRatingTags(response.body());
    }

    @Override
    public void onFailure(Call<List<RatingTag>> call, Throwable t) {
        servicerFragment.showLoading(false);
        ErrorResponseHelper.handleFailure(this, t);
    }
}
