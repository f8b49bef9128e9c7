/*
 * Hosts the main screen: a navigation drawer and a container whose fragments are created once,
 * tagged by their class's simple name, and later hidden or shown rather than replaced.
 * createdFragmentsClasses records every added class so a transaction can hide all the others.
 * shownFragmentClass tracks the visible fragment for back handling and for the onStart reload.
 * Subscriptions are fetched on create and on each resume. A successful response is stored and
 * broadcast locally as "subscriptions_loaded" for fragments to pick up, and the pending call is
 * cancelled on destroy.
 */
package com.lorrenix.subscriber.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.SuperApp;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.fragments.AppointmentsFragment;
import com.lorrenix.subscriber.fragments.NavigationDrawerFragment;
import com.lorrenix.subscriber.fragments.UpcomingAppointmentsFragment;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class HomeActivity extends AppCompatActivity {

    /**
     * Upcoming appointments are both the first fragment added and the fragment the back button
     * returns to.
     */
    private static final Class<? extends Fragment> HOME_FRAGMENT = UpcomingAppointmentsFragment.class;

    /**
     * Kept in the order fragments were added; openFragment only adds a class whose tag is not
     * found, so each class is added once.
     */
    private List<Class<? extends Fragment>> createdFragmentsClasses = new ArrayList<>();

    private DrawerLayout drawerLayout;
    private Class<? extends Fragment> shownFragmentClass;

    private NavigationDrawerFragment navigationDrawerFragment;

    /**
     * Kept so onDestroy can cancel it; each load replaces the reference.
     */
    private Call<List<Subscription>> getSubscriptionsCall;
    private List<Subscription> subscriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        drawerLayout = findViewById(R.id.ah_drawer_layout);

        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.ah_navigation_drawer_fragment);
        navigationDrawerFragment.setDrawerLayout(findViewById(R.id.ah_drawer_layout));

        // Sets shownFragmentClass before onStart, which reads it.
        addFragment(HOME_FRAGMENT);
        loadSubscriptions();
    }

    private void loadSubscriptions() {
        getSubscriptionsCall = ServiceBuilder.getSubscriptionWS().getSubscriptions();
        getSubscriptionsCall.enqueue(new GetSubscriptionsCallback());
    }

    @Override
    protected void onStart() {
        // Read before super.onStart so the check reflects the state from before this start.
        boolean appInForeground = ((SuperApp) getApplication()).isForeground();
        super.onStart();

        // Reload appointments when the app comes back from the background while the home fragment is shown,
        // since that fragment relies on reloading on resume
        if (shownFragmentClass.equals(HOME_FRAGMENT) && !appInForeground) {
            UpcomingAppointmentsFragment appointmentsFragment = (UpcomingAppointmentsFragment) getSupportFragmentManager()
                    .findFragmentByTag(HOME_FRAGMENT.getSimpleName());
            appointmentsFragment.reloadOnResume();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes subscriptions every time the activity resumes; the newest call replaces
        // getSubscriptionsCall.
        loadSubscriptions();
    }

    @Override
    protected void onDestroy() {
        RetrofitCallHelper.cancelCalls(getSubscriptionsCall);
        super.onDestroy();
    }

    /**
     * Looks the fragment up by its simple-name tag, so opening the same class twice adds it once
     * and then only brings it to the top.
     */
    public void openFragment(Class<? extends Fragment> fragmentClass) {
        if (getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName()) != null) {
            bringFragmentToTop(fragmentClass);
        } else {
            addFragment(fragmentClass);
        }
    }

    private void addFragment(Class<? extends Fragment> fragmentClass) {
        try {
            // newInstance needs an accessible no-arg constructor; if it fails, the error is logged
            // and nothing changes.
            Fragment fragment = fragmentClass.newInstance();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            for (Class<? extends Fragment> createdFragmentClass : createdFragmentsClasses) {
                // Hides every previously added fragment so the new one is the only visible one.
                transaction.hide(getSupportFragmentManager().findFragmentByTag(createdFragmentClass.getSimpleName()));
            }
            transaction.add(R.id.ah_fragment_container, fragment, fragmentClass.getSimpleName());
            transaction.show(fragment);
            transaction.commit();

            shownFragmentClass = fragmentClass;
            createdFragmentsClasses.add(fragmentClass);
        } catch (InstantiationException | IllegalAccessException e) {
            Timber.e(e, "Error when adding %s", fragmentClass.getName());
        }
    }

    /**
     * Example: with Upcoming and X already created and Upcoming shown, bringing X to top hides
     * Upcoming, shows X and records X as shown.
     */
    private void bringFragmentToTop(Class<? extends Fragment> fragmentClass) {
        // No need to continue if that fragment is already active
        if (fragmentClass.equals(shownFragmentClass)) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        for (Class<? extends Fragment> createdFragmentClass : createdFragmentsClasses) {
            if (!fragmentClass.equals(createdFragmentClass)) {
                transaction.hide(getSupportFragmentManager().findFragmentByTag(createdFragmentClass.getSimpleName()));
            }
        }

        Fragment fragmentToBringToTop = getSupportFragmentManager().findFragmentByTag(fragmentClass.getSimpleName());
        // Appointment fragments reload here when brought back, because hide and show do not run
        // their lifecycle callbacks.
        if (fragmentToBringToTop instanceof AppointmentsFragment) {
            ((AppointmentsFragment) fragmentToBringToTop).loadAppointments();
        }
        transaction.show(fragmentToBringToTop);

        transaction.commit();

        shownFragmentClass = fragmentClass;
    }

    public void openNavigationDrawer() {
        drawerLayout.openDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        // Back from any other fragment returns to the home fragment; only on home does back behave
        // as usual.
        if (!shownFragmentClass.equals(HOME_FRAGMENT)) {
            openFragment(HOME_FRAGMENT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Null until the first successful response.
     */
    public List<Subscription> getSubscriptions() {
        return subscriptions;
    }

    private class GetSubscriptionsCallback implements Callback<List<Subscription>> {

        @Override
        public void onResponse(Call<List<Subscription>> call, Response<List<Subscription>> response) {
            // Both an error and a null body leave the previous list and send no broadcast.
            if (!ErrorResponseHelper.handleError(HomeActivity.this, response, false)
                    && response.body() != null) {
                // Update subscriptions
                subscriptions = response.body();

                // Notify fragments that subscriptions are loaded
                Intent subscriptionsLoadedIntent = new Intent("subscriptions_loaded");
                subscriptionsLoadedIntent.putExtra("subscriptions", (ArrayList<Subscription>) subscriptions);
                LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(subscriptionsLoadedIntent);
            }
        }

        @Override
        public void onFailure(Call<List<Subscription>> call, Throwable t) {
            // Failures are only logged; subscriptions keeps its previous value.
            Timber.e(t);
        }
    }
}
