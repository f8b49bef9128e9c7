/*
 * Logs in and runs Home, then checks what the user sees and where each tap leads. It covers the
 * order and contents of the upcoming and past lists, the suspended-property banner, the red dots
 * for an expired card, pull to refresh, and result codes from the screens Home opens. It also
 * covers the drawer's profile and items, the maintenance marketplace and the realtor card. Changes
 * are made on the server mid-test through the web service clients, as another screen would make
 * them, and Home must pick them up. Lists are laid out tall so every row has a view, and rows are
 * identified by the Dispatch in each row view's tag.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorrenix.subscriber.activities.CreateDispatchActivity;
import com.lorrenix.subscriber.activities.CreateDispatchFromMarketplaceActivity;
import com.lorrenix.subscriber.activities.CustomerAcceptanceActivity;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.OopChargeRequestActivity;
import com.lorrenix.subscriber.activities.PropertiesTocActivity;
import com.lorrenix.subscriber.activities.PropertyDetailsActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.activities.RealtorActivity;
import com.lorrenix.subscriber.activities.SettingsActivity;
import com.lorrenix.subscriber.activities.WebViewActivity;
import com.lorrenix.subscriber.activities.WhatIsIncludedActivity;
import com.lorrenix.subscriber.adapters.DispatchesAdapter;
import com.lorrenix.subscriber.adapters.viewholders.DispatchViewHolder;
import com.lorrenix.subscriber.entities.CustomerAcceptanceStatus;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.requests.CompletionUpdateRequest;
import com.lorrenix.subscriber.entities.requests.RatingRequest;
import com.lorrenix.subscriber.entities.requests.SetCreditCardRequest;
import com.lorrenix.subscriber.fragments.MaintenanceMarketplaceFragment;
import com.lorrenix.subscriber.fragments.PastAppointmentsFragment;
import com.lorrenix.subscriber.fragments.UpcomingAppointmentsFragment;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Home after log in: the upcoming and past lists, the drawer, the maintenance marketplace and the
 * realtor card, against the stub backend.
 */
public class HomeTest extends AppTest {

    /**
     * The application whose record of started activities nextStarted reads from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void upcomingAppointments() throws Exception {
        // home() returns only once the list is visible and has rows, so the order check sees
        // loaded data.
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.fa_recycler_view);
        // Scheduled first, soonest first; unscheduled requests last, oldest first (Dispatch's order).
        assertEquals(List.of("SR100111", "SR100110", "SR100108", "SR100106", "SR100107", "SR100109",
                "SR100105", "SR100104", "SR100103", "SR100102", "SR100101"), rows(list));

        // Each row lookup goes through rows(), which lays the list out first, so adapter positions
        // have views.
        View confirmed = row(list, "SR100103");
        assertEquals("Upcoming", text(confirmed, R.id.id_status));
        assertEquals("Add to calendar", text(confirmed, R.id.id_btn_action));
        View requested = row(list, "SR100101");
        // An unscheduled request shows its third preferred time slot and no action button.
        assertEquals(View.VISIBLE, requested.findViewById(R.id.id_preferred_time_slot_3).getVisibility());
        assertEquals(View.GONE, requested.findViewById(R.id.id_btn_action).getVisibility());
        assertEquals("Is this service complete?", text(row(list, "SR100109"), R.id.id_btn_action));
        assertEquals("Review charge request", text(row(list, "SR100107"), R.id.id_btn_action));
        // The declined charge request of SR100106 offers a cash out.
        assertEquals(View.VISIBLE, row(list, "SR100106").findViewById(R.id.id_cash_out_container).getVisibility());

        // The suspended subscription's banner opens its property.
        ViewGroup banners = home.findViewById(R.id.fa_suspended_messages_container);
        // Exactly one subscription is suspended, so there is exactly one banner.
        assertEquals(1, banners.getChildCount());
        assertTrue(childText(banners, 0).contains("88 Orchard Ave"));
        banners.getChildAt(0).performClick();
        Intent property = nextStarted();
        assertEquals(PropertyDetailsActivity.class.getName(), property.getComponent().getClassName());
        // 1102 is the suspended subscription, passed to the property screen as a Parcelable extra.
        assertEquals(1102, ((Subscription) property.getParcelableExtra("subscription")).getId());

        // The expired card on file puts the red dot on the drawer button.
        ImageView dot = home.findViewById(R.id.fa_drawer_notification);
        // The drawable is waited for because it is not set yet when the list first shows.
        waitFor(() -> dot.getDrawable() != null);
        assertEquals(R.drawable.ic_red_dot, shadowOf(dot.getDrawable()).getCreatedFromResId());


        // Pull to refresh shows what changed on the server: a cancelled request leaves the list.
        assertTrue(ServiceBuilder.getDispatchWS().cancelDispatch("SR100101").execute().isSuccessful());
        pullToRefresh(home.findViewById(R.id.fa_swipe_refresh_layout));
        // Eleven rows before the cancel, so ten after it.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertTrue(!rows(list).contains("SR100101"));
    }

    @Test
    public void upcomingRowActions() throws Exception {
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.fa_recycler_view);
        // Called only for its layout, so row views exist before the taps below.
        rows(list);
        // First, as the fragments queue their requests until a result comes back.
        // Add to calendar asks for the calendar; denied, the calendar app's own form opens.
        row(list, "SR100103").findViewById(R.id.id_btn_action).performClick();
        // The latest permission request must include WRITE_CALENDAR. Its code and permissions are
        // handed back unchanged so Home can match the answer to its request.
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        // The permission dialog is recorded as a started activity. Taking it off the queue here
        // makes the next read the calendar form.
        nextStarted(); // the system's permission dialog
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Intent event = nextStarted();
        assertEquals(Intent.ACTION_INSERT, event.getAction());
        // The event's description is the dispatch's item path.
        assertEquals("Kitchen / Dishwasher", event.getStringExtra(CalendarContract.Events.DESCRIPTION));

        home.findViewById(R.id.fa_btn_request_service).performClick();
        Intent create = nextStarted();
        assertEquals(CreateDispatchActivity.class.getName(), create.getComponent().getClassName());

        // With no active property, the request screen returns 102 and Home offers a call.
        shadowOf(home).receiveResult(create, 102, null);
        // 102 comes back with no data, and Home answers with a dialog carrying this title.
        assertEquals("No active property", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dsp_title));

        row(list, "SR100105").performClick();
        Intent overview = nextStarted();
        assertEquals(DispatchOverviewActivity.class.getName(), overview.getComponent().getClassName());
        row(list, "SR100107").findViewById(R.id.id_btn_action).performClick();
        Intent oop = nextStarted();
        assertEquals(OopChargeRequestActivity.class.getName(), oop.getComponent().getClassName());
        row(list, "SR100109").findViewById(R.id.id_btn_action).performClick();
        Intent acceptance = nextStarted();
        assertEquals(CustomerAcceptanceActivity.class.getName(), acceptance.getComponent().getClassName());
        assertEquals("SR100109", ((Dispatch) acceptance.getParcelableExtra("dispatch")).getConfirmationNumber());
        for (Intent opened : List.of(overview, oop, acceptance)) {
            // Each screen is answered against the intent that opened it, with RESULT_CANCELED, as
            // Back would give.
            shadowOf(home).receiveResult(opened, Activity.RESULT_CANCELED, null); // back
        }

        // A maintenance service type sends the user to the marketplace (105).
        home.findViewById(R.id.fa_btn_request_service).performClick();
        // 105 from the request screen makes Home swap its container to the marketplace.
        shadowOf(home).receiveResult(nextStarted(), 105, null);
        waitFor(() -> shown(home) instanceof MaintenanceMarketplaceFragment);
    }

    @Test
    public void cardDotsClearOnceEveryPropertyHasAValidCard() throws Exception {
        login();
        // A controller instead of start() lets the test take Home through stop and restart.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        try {
            HomeActivity home = controller.get();
            ImageView settingsDot = home.findViewById(R.id.fnd_item_settings_notification);
            ImageView listDot = home.findViewById(R.id.fa_drawer_notification);
            // Both dots, on the drawer's Settings item and on the list's drawer button, must show
            // before the card changes.
            waitFor(() -> settingsDot.getVisibility() == View.VISIBLE && listDot.getDrawable() != null);
            // The user puts the valid Amex on 1102 elsewhere (Settings), then comes back to Home.
            controller.pause().stop();
            // Card 203 is put on subscription 1102 straight through the web service while Home is
            // stopped.
            assertTrue(ServiceBuilder.getCreditCardWS()
                    .setCreditCardForSubscription(1102, new SetCreditCardRequest(203)).execute().isSuccessful());
            // Restarting and resuming makes Home check the cards again. Both dots must clear once
            // 1102 has a valid card.
            controller.restart().resume();
            waitFor(() -> settingsDot.getVisibility() == View.GONE && listDot.getDrawable() == null);
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pastAppointmentsRateFromARow() throws Exception {
        HomeActivity home = home();
        RecyclerView list = pastList(home);
        // Newest first; those that never started last.
        assertEquals(List.of("SR100114", "SR100112", "SR100113", "SR100117", "SR100115", "SR100116"), rows(list));
        // A rated row shows its small, read-only bar.
        assertEquals(View.VISIBLE, row(list, "SR100113").findViewById(R.id.id_small_rating_bar).getVisibility());
        assertEquals("Declined", text(row(list, "SR100116"), R.id.id_status));

        // Four stars on the unrated row open the rating with four stars.
        RatingBar stars = row(list, "SR100114").findViewById(R.id.id_rating_bar);
        assertEquals(View.VISIBLE, stars.getVisibility());
        // Three quarters of the bar's width, for example x = 300 on a 400-pixel bar, is read as
        // four stars. The rating screen must open with 4, while the row's own bar goes back to 0.
        tap(stars, stars.getWidth() * 0.75f);
        Intent rateIntent = nextStarted();
        Activity rate = start(rateIntent);
        assertEquals(RateDispatchActivity.class, rate.getClass());
        // The servicer page is the fragment in ard_servicer_fragment; its bar must carry the
        // tapped rating.
        View servicerPage = ((FragmentActivity) rate).getSupportFragmentManager()
                .findFragmentById(R.id.ard_servicer_fragment).getView();
        assertEquals(4f, ((RatingBar) servicerPage.findViewById(R.id.fr_rating_bar)).getRating(), 0f);
        assertEquals(0f, stars.getRating(), 0f);

        // Rated (as RateDispatchActivity sends it) and back with 100: the row shows the stars.
        assertTrue(ServiceBuilder.getRateWS().rate("SR100114", new RatingRequest(4)).execute().isSuccessful());
        // After 100 from the rating screen, Home reloads Past with the stored rating.
        shadowOf(home).receiveResult(rateIntent, 100, null);
        // The wait covers both the list coming back and the row switching to its small bar.
        waitFor(() -> list.getVisibility() == View.VISIBLE
                && row(list, "SR100114").findViewById(R.id.id_small_rating_bar).getVisibility() == View.VISIBLE);
        assertEquals(4f, ((RatingBar) row(list, "SR100114").findViewById(R.id.id_small_rating_bar)).getRating(), 0f);
    }

    @Test
    public void recycledCardsShowOnlyTheirOwnDispatch() throws Exception {
        HomeActivity home = home();
        RecyclerView upcomingList = home.findViewById(R.id.fa_recycler_view);
        List<String> upcoming = rows(upcomingList);
        // SR100109 is confirmed done (as CustomerAcceptanceActivity sends it) before Past is opened.
        assertTrue(ServiceBuilder.getDispatchWS().updateDispatchCompletionStatus("SR100109",
                new CompletionUpdateRequest(CustomerAcceptanceStatus.YES)).execute().isSuccessful());
        RecyclerView pastList = pastList(home);
        List<String> past = rows(pastList);
        DispatchesAdapter upcomingAdapter = (DispatchesAdapter) upcomingList.getAdapter();
        DispatchesAdapter pastAdapter = (DispatchesAdapter) pastList.getAdapter();

        // A card that showed SR100112's total, bound again to a dispatch awaiting confirmation and to
        // one with a charge request: no total.
        DispatchViewHolder holder = upcomingAdapter.createViewHolder(upcomingList, 0);
        // Each pass first shows SR100112's total, then rebinds to the next dispatch, which must
        // hide the label.
        for (String next : List.of("SR100109", "SR100107")) {
            pastAdapter.bindViewHolder(holder, past.indexOf("SR100112"));
            assertEquals("Total: $125.00", text(holder.itemView, R.id.id_extra_label));
            upcomingAdapter.bindViewHolder(holder, upcoming.indexOf(next));
            assertEquals(next, View.GONE, holder.itemView.findViewById(R.id.id_extra_label).getVisibility());
        }

        // Stars tapped twice on SR100114 stay on its bar; bound again to SR100109, unrated too, none.
        View row = row(pastList, "SR100114");
        RatingBar stars = row.findViewById(R.id.id_rating_bar);
        tap(stars, stars.getWidth() * 0.75f);
        // A second tap at the same point must keep four stars, not clear or change them.
        tap(stars, stars.getWidth() * 0.75f);
        assertEquals(4f, stars.getRating(), 0f);
        // The row's own holder is rebound to SR100109, which is unrated, so the bar shows but with
        // no stars.
        pastAdapter.bindViewHolder((DispatchViewHolder) pastList.getChildViewHolder(row), past.indexOf("SR100109"));
        assertEquals(View.VISIBLE, stars.getVisibility());
        assertEquals(0f, stars.getRating(), 0f);
    }

    @Test
    public void navigationDrawer() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.fa_drawer).performClick();
        DrawerLayout drawer = home.findViewById(R.id.ah_drawer_layout);
        // drawn() draws a frame on each check so the drawer's slide moves on.
        waitFor(() -> drawn(drawer).isDrawerOpen(GravityCompat.START));

        // Profile header and savings line (covered less copays on the completed dispatches).
        View realtor = home.findViewById(R.id.fnd_item_realtor);
        waitFor(() -> realtor.getVisibility() == View.VISIBLE
                && home.findViewById(R.id.fnd_saved).getVisibility() == View.VISIBLE);
        // Member since is the month and year 420 days before today, formatted in US English to
        // match the label.
        Calendar since = Calendar.getInstance();
        since.add(Calendar.DAY_OF_YEAR, -420);
        assertEquals("Jordan Rivera", text(drawer, R.id.fnd_subscriber_name));
        assertEquals("Member since " + new SimpleDateFormat("MMMM yyyy", Locale.US).format(since.getTime()),
                text(drawer, R.id.fnd_member_since));
        assertEquals("Maintenance rewards: $50.00", text(drawer, R.id.fnd_service_rewards));
        assertEquals("Account credits: $100.00", text(drawer, R.id.fnd_account_credits));
        assertEquals("You saved $460.00 with us", text(drawer, R.id.fnd_saved));
        // The expired card of 1102 puts the red dot on Settings.
        ImageView settingsDot = home.findViewById(R.id.fnd_item_settings_notification);
        waitFor(() -> settingsDot.getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.ic_red_dot, shadowOf(settingsDot.getDrawable()).getCreatedFromResId());

        // The marketplace's "new" pill until it is first opened, also on the next Home.
        TextView marketplace = home.findViewById(R.id.fnd_item_maintenance_marketplace);
        // Index 2 of the relative compound drawables is the end drawable, where the pill sits.
        assertTrue(marketplace.getCompoundDrawablesRelative()[2] != null);
        marketplace.performClick();
        waitFor(() -> shown(home) instanceof MaintenanceMarketplaceFragment);
        waitFor(() -> !drawn(drawer).isDrawerOpen(GravityCompat.START));
        assertTrue(marketplace.getCompoundDrawablesRelative()[2] == null);
        // A second, freshly started Home must also lack the pill, so the first opening is
        // remembered beyond the activity.
        HomeActivity next = start(new Intent(app, HomeActivity.class));
        assertTrue(((TextView) next.findViewById(R.id.fnd_item_maintenance_marketplace))
                .getCompoundDrawablesRelative()[2] == null);

        // Each item opens its screen. Upcoming comes back as it was left (banner and card dot),
        // its list reloaded, from the drawer and by Back.
        Fragment upcoming = home.getSupportFragmentManager().findFragmentByTag("UpcomingAppointmentsFragment");
        home.findViewById(R.id.fnd_item_past).performClick();
        waitFor(() -> shown(home) instanceof PastAppointmentsFragment);
        // The cancel happens while Past shows, so Upcoming must reload on return: 11 rows become
        // 10.
        assertTrue(ServiceBuilder.getDispatchWS().cancelDispatch("SR100101").execute().isSuccessful());
        home.findViewById(R.id.fnd_item_upcoming).performClick();
        // The same fragment instance must come back, not a new one.
        waitFor(() -> shown(home) == upcoming);
        RecyclerView list = upcoming.getView().findViewById(R.id.fa_recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        // The banner and the card dot must survive the switch.
        assertEquals(1, ((ViewGroup) upcoming.getView().findViewById(R.id.fa_suspended_messages_container)).getChildCount());
        assertTrue(((ImageView) upcoming.getView().findViewById(R.id.fa_drawer_notification)).getDrawable() != null);
        home.findViewById(R.id.fnd_item_past).performClick();
        waitFor(() -> shown(home) instanceof PastAppointmentsFragment);
        // Back from Past must return to that same Upcoming fragment.
        home.onBackPressed();
        waitFor(() -> shown(home) == upcoming);
        // items and screens pair up by index.
        int[] items = {R.id.fnd_item_realtor, R.id.fnd_item_terms_of_coverage, R.id.fnd_item_faq,
                R.id.fnd_item_settings};
        Class<?>[] screens = {RealtorActivity.class, PropertiesTocActivity.class, WebViewActivity.class,
                SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            // Each tap's started activity is taken in turn, which keeps each item paired with its
            // screen.
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void maintenanceMarketplace() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.fnd_item_maintenance_marketplace).performClick();
        waitFor(() -> shown(home) instanceof MaintenanceMarketplaceFragment);
        View page = shown(home).getView();
        // Two properties: choose one first.
        assertEquals(View.VISIBLE, page.findViewById(R.id.fmm_property_spinner_card).getVisibility());
        assertEquals(home.getString(R.string.fmm_select_message), text(page, R.id.fmm_message));
        Spinner properties = page.findViewById(R.id.fmm_property_spinner);
        // Three entries for the two properties. Position 1 is then read as 1101 and position 2 as
        // 1102.
        assertEquals(3, properties.getCount());
        properties.setSelection(2);
        RecyclerView items = page.findViewById(R.id.fmm_recycler_view);
        waitFor(() -> items.getVisibility() == View.VISIBLE);
        // The appliance plan of 1102 has no gutter cleaning; the premium plan of 1101 has.
        assertEquals(4, items.getAdapter().getItemCount());
        properties.setSelection(1);
        waitFor(() -> items.getVisibility() == View.VISIBLE && items.getAdapter().getItemCount() == 5);
        // laidOut gives every item a view, so the holder for position 0 exists.
        View tuneUp = laidOut(items).findViewHolderForAdapterPosition(0).itemView;
        assertEquals("HVAC Tune-Up", text(tuneUp, R.id.im_name));
        assertEquals("$89.00", text(tuneUp, R.id.im_price));

        tuneUp.findViewById(R.id.im_whats_included).performClick();
        Activity included = start(nextStarted());
        assertEquals(WhatIsIncludedActivity.class, included.getClass());
        assertTrue(text(included.getWindow().getDecorView(), R.id.awii_included).startsWith("Filter check"));
        assertEquals("Parts, refrigerant, duct cleaning.",
                text(included.getWindow().getDecorView(), R.id.awii_not_included));

        // Schedule opens the request at the taxonomy step, with the item's levels chosen.
        tuneUp.findViewById(R.id.im_schedule_button).performClick();
        Activity create = start(nextStarted());
        assertEquals(CreateDispatchFromMarketplaceActivity.class, create.getClass());
        // The create screen receives the item's subscription, 1101.
        assertEquals(1101, ((Subscription) create.getIntent().getParcelableExtra("subscription")).getId());
        Spinner level2 = create.findViewById(R.id.ft_cd_level_2_spinner);
        // The null check covers a layout without the spinner. The wait ends when the item's name
        // is the chosen second level.
        waitFor(() -> level2 != null && level2.getSelectedItem() != null
                && "HVAC Tune-Up".equals(level2.getSelectedItem().toString()));
        assertEquals("HVAC", ((Spinner) create.findViewById(R.id.ft_cd_level_1_spinner)).getSelectedItem().toString());
        // A request made there brings Home back to the upcoming list.
        shadowOf(home).receiveResult(create.getIntent(), 100, null);
        waitFor(() -> shown(home) instanceof UpcomingAppointmentsFragment);
    }

    @Test
    public void realtorFromTheDrawer() throws Exception {
        HomeActivity home = home();
        View item = home.findViewById(R.id.fnd_item_realtor);
        // The realtor item is not visible at first, hence the wait.
        waitFor(() -> item.getVisibility() == View.VISIBLE);
        item.performClick();
        Activity realtor = start(nextStarted());
        View card = realtor.getWindow().getDecorView();
        assertEquals("Morgan Lee", text(card, R.id.ar_realtor_name));
        assertEquals("Bayside Realty", text(card, R.id.ar_company_name));
        // links() reads URLSpans, so each field must carry exactly one link with this target.
        assertEquals(List.of("tel:5550100789"), links(card.findViewById(R.id.ar_phone)));
        assertEquals(List.of("mailto:morgan.lee@bayside-realty.example"), links(card.findViewById(R.id.ar_email)));
        assertEquals(List.of("https://bayside-realty.example/morgan-lee"), links(card.findViewById(R.id.ar_website)));
        // The profile button opens its page with a VIEW intent instead of carrying a span.
        card.findViewById(R.id.ar_linked_in).performClick();
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.linkedin.com/in/example-morgan-lee", browser.getDataString());
    }

    /** Opens Past from the drawer and returns its list once it shows. */
    private static RecyclerView pastList(HomeActivity home) {
        // The drawer's Past item swaps the fragment, and its list is found through the fragment's
        // tag.
        home.findViewById(R.id.fnd_item_past).performClick();
        RecyclerView[] past = new RecyclerView[1];
        waitFor(() -> {
            Fragment fragment = home.getSupportFragmentManager().findFragmentByTag("PastAppointmentsFragment");
            past[0] = fragment == null || fragment.getView() == null ? null
                    : fragment.getView().findViewById(R.id.fa_recycler_view);
            // Also waits for a view, since the fragment can exist before its view and list do.
            return past[0] != null && past[0].getVisibility() == View.VISIBLE;
        });
        return past[0];
    }

        /** Logs in and starts Home, as the splash does when nothing is unrated. */
    private HomeActivity home() throws Exception {
        login();
        HomeActivity home = start(new Intent(app, HomeActivity.class));
        RecyclerView list = home.findViewById(R.id.fa_recycler_view);
        // Returning only once the list is visible with rows lets callers read rows straight away.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() > 0);
        return home;
    }

    /** The confirmation numbers of the shown list, in order, after laying it out in full. */
    private static List<String> rows(RecyclerView list) {
        // Without this layout, positions off screen would have no holder, and the lookup below
        // would fail with a NullPointerException.
        laidOut(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(((Dispatch) list.findViewHolderForAdapterPosition(i).itemView.getTag()).getConfirmationNumber());
        }
        return rows;
    }

    /** Drags the list down and lets go, as a user pulls to refresh. */
    private static void pullToRefresh(SwipeRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Thirteen moves from y 40 to 1000, in steps of 80, drag far enough that the layout
        // reports refreshing.
        for (int y = 40; y <= 1000; y += 80) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1000, 0));
        assertTrue(layout.isRefreshing());
        // The spinner's animation end starts the refresh. Robolectric runs view animations without
        // telling the view that they ended, so tell it, as a drawn frame would.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        try {
            // mCircleView is SwipeRefreshLayout's private spinner view. Calling
            // View.onAnimationEnd on it by reflection runs what a finished animation would run.
            Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
            circle.setAccessible(true);
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(circle.get(layout));
        } catch (ReflectiveOperationException e) {
            // A renamed field or method fails the test as an AssertionError instead of skipping
            // the refresh.
            throw new AssertionError(e);
        }
    }

    /** Lays the list out tall enough for every row to have a view. */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 40000);
        return list;
    }

    private static View row(RecyclerView list, String confirmationNumber) {
        // indexOf gives -1 for a missing number. No holder exists for -1, so the lookup fails
        // there.
        return list.findViewHolderForAdapterPosition(rows(list).indexOf(confirmationNumber)).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String childText(ViewGroup parent, int index) {
        return ((TextView) parent.getChildAt(index)).getText().toString();
    }

    /** The next activity that the app started (waiting for it if need be). */
    private Intent nextStarted() {
        Intent[] next = new Intent[1];
        // Each call takes the next started activity off the queue, so consecutive calls return
        // different intents.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The links that a text view's text carries. */
    private static List<String> links(TextView view) {
        List<String> urls = new ArrayList<>();
        // getSpans over the whole text returns every URLSpan in it, in the order the spans are
        // returned.
        for (URLSpan span : ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class)) {
            urls.add(span.getURL());
        }
        return urls;
    }

    /** Draws a frame of the window, which moves the drawer's slide on, as the screen's frames do. */
    private static <T extends View> T drawn(T view) {
        View root = view.getRootView();
        // A bitmap the size of the root gives the draw pass a target; what is drawn is discarded.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return view;
    }

    /** The fragment that Home shows in its container. */
    private static Fragment shown(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            // Only the visible fragment in Home's container counts, since hidden ones stay
            // attached after switches.
            if (fragment.getId() == R.id.ah_fragment_container && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    /** A finger's tap on the view at x. */
    private static void tap(View view, float x) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN, then UP 50 ms later at the same point, halfway down the view, reads as a tap and
        // not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
