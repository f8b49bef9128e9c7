/*
 * Opens the dispatch overview for dispatches fetched by confirmation number, and checks what it
 * shows and does. It covers the Activity tab's timeline, the Details fragment chosen by status,
 * the servicer dialog, calendar entries with and without permission, the recall link, and a cancel
 * that Home learns of through result 100. It also covers a new intent that swaps the dispatch and
 * timeline rows rebound to other steps. Screens are started through helpers that put the dispatch
 * under the "dispatch" extra, and the tests wait on conditions, not on time. The static helpers
 * details, row, findRow and texts are also imported by other tests.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.OopChargeRequestActivity;
import com.lorrenix.subscriber.adapters.DispatchStatusAdapter;
import com.lorrenix.subscriber.adapters.viewholders.DispatchStatusViewHolder;
import com.lorrenix.subscriber.dialogs.ServicerDetailsDialog;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.fragments.PastAppointmentsFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.AwaitingApprovalDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.CanceledDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.CompletedWithInvoiceDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.ConfirmedDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.InProgressDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.OopChargeRequestDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.PaymentDoFragment;
import com.lorrenix.subscriber.fragments.dispatchoverview.RequestedDoFragment;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.TimeZone;

/**
 * J9: the dispatch overview (Activity tab, Details tab per status, servicer, calendar, recall,
 * cancel), and the results and new intents it takes.
 */
public class DispatchOverviewTest extends AppTest {

    @Test
    public void cancelFromHomeShowsCanceledOnHome() throws Exception {
        HomeActivity home = home();
        // Tapping the row itself, not its action button, opens the overview.
        row(home, "SR100101").performClick();
        DispatchOverviewActivity overview = (DispatchOverviewActivity) follow();

        // Activity tab: the timeline from the stub's logs
        waitFor(() -> texts(overview.getWindow().getDecorView()).contains("Request received"));

        // SR100101 is still a request, so its Details page is the requested variant.
        Fragment details = details(overview);
        assertTrue(details instanceof RequestedDoFragment);
        waitFor(() -> texts(details.getView()).contains("Samsung"));

        details.getView().findViewById(R.id.fdo_btn_cancel).performClick();
        // The first dialog's action button confirms the cancel. The wait on the title ends once a
        // second dialog with the canceled title has replaced it, which happens after the server
        // answers.
        ShadowDialog.getLatestDialog().findViewById(R.id.dsp_action_button).performClick();
        waitFor(() -> title(ShadowDialog.getLatestDialog()).equals(overview.getString(R.string.fdo_canceled_dialog_title)));
        // Closing the second dialog finishes the overview with result code 100, which is then
        // delivered to Home as the cancel signal.
        ShadowDialog.getLatestDialog().findViewById(R.id.dsp_action_button).performClick();
        waitFor(overview::isFinishing);
        assertEquals(100, shadowOf(overview).getResultCode());

        // Delivers that 100 to Home against the intent Home used to start the overview. The row
        // must then leave Upcoming and show as canceled under Past.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, 100, null);
        // findRow returns null at once when the row is missing, unlike row, which waits for it.
        // The wait therefore ends only when the row is gone.
        waitFor(() -> findRow(home, "SR100101") == null);
        home.openFragment(PastAppointmentsFragment.class);
        TextView status = row(home, "SR100101").findViewById(R.id.id_status);
        assertEquals(home.getString(R.string.ds_canceled), status.getText().toString());
    }

    @Test
    public void leavingWhileTheCancelIsPendingDropsItsAnswer() throws Exception {
        login();
        // Built with a controller instead of start(), so the test can destroy the activity while
        // the cancel request is still in flight.
        ActivityController<DispatchOverviewActivity> controller = Robolectric
                .buildActivity(DispatchOverviewActivity.class, overviewIntent(dispatch("SR100101"))).setup();
        Fragment details = details(controller.get());
        waitFor(() -> texts(details.getView()).contains("Samsung"));
        details.getView().findViewById(R.id.fdo_btn_cancel).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dsp_action_button).performClick();
        // Torn down right after confirming, before the answer can arrive. The test asserts nothing
        // itself, so it fails only if something throws when the late answer is handled.
        controller.pause().stop().destroy();
        // Its answer, or its cancellation, arrives after the screen is gone.
        settle();
    }

    @Test
    public void detailsTabFollowsTheStatus() throws Exception {
        login();
        // Each pair is a confirmation number and the Details fragment its status should select,
        // one pair per variant. SR100112 is the unpaid invoice.
        Object[][] expected = {
                {"SR100102", RequestedDoFragment.class}, {"SR100103", ConfirmedDoFragment.class},
                {"SR100105", InProgressDoFragment.class}, {"SR100107", OopChargeRequestDoFragment.class},
                {"SR100109", AwaitingApprovalDoFragment.class}, {"SR100112", PaymentDoFragment.class},
                {"SR100113", CompletedWithInvoiceDoFragment.class}, {"SR100116", CanceledDoFragment.class}};
        for (Object[] e : expected) {
            // A new overview is started for each dispatch, so each check sees its own Details tab.
            Fragment details = details(overview((String) e[0]));
            assertEquals(e[0].toString(), e[1], details.getClass());
            // only an unpaid invoice offers paying
            View pay = details.getView().findViewById(R.id.fpay_pay_btn);
            // pay is null for variants whose layout has no pay button. The expected side is true
            // for SR100112 alone, so every other variant must lack the button or hide it.
            assertEquals(e[0].equals("SR100112"), pay != null && pay.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void servicerDetailsAndAddToCalendar() throws Exception {
        login();
        // SR100103 is confirmed, so it has a servicer to show. The button is waited on because it
        // is not enabled when the tab first shows.
        Fragment details = details(overview("SR100103"));
        View showServicer = details.getView().findViewById(R.id.fdo_btn_show_servicer);
        waitFor(showServicer::isEnabled);
        showServicer.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ServicerDetailsDialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Bay Area Appliance Pros"));
        dialog.findViewById(R.id.dsd_close).performClick();

        // without calendar permissions the app asks for them, then hands the event to the calendar
        details.getView().findViewById(R.id.fdo_btn_add_to_calendar).performClick();
        // The permission answer is fed straight to the fragment. A denial makes it hand the event
        // to the calendar app as an insert intent.
        details.onRequestPermissionsResult(201, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_DENIED});
        Intent insert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        // A begin time above zero shows that a real start was set, since the default returned for
        // a missing extra is 0.
        assertTrue(insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > 0);

        // with them granted the event goes straight into the user's calendar, in a zone it knows
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // Yields exactly one row. moveToNext pre-increments from -1, so it returns true once, for
        // row 0, and false after that. Column 0 reads as the id "1" and every other column as
        // EMAIL, so the calendar's account and owner read the same.
        BaseCursor calendars = new BaseCursor() { // one calendar, id 1, owned by its account
            private int row = -1;
            @Override public boolean moveToNext() { return ++row == 0; }
            @Override public String getString(int column) { return column == 0 ? "1" : EMAIL; }
            @Override public void close() { }
        };
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Any query on the calendars URI now gets this cursor, so the fragment finds calendar id
        // 1.
        shadowOf(resolver).setCursor(CalendarContract.Calendars.CONTENT_URI, calendars);
        details.getView().findViewById(R.id.fdo_btn_add_to_calendar).performClick();
        // The first insert recorded on the resolver is the event, and its calendar id must be the
        // one from the cursor.
        ContentValues event = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals(1L, (long) event.getAsLong(CalendarContract.Events.CALENDAR_ID));
        String zone = event.getAsString(CalendarContract.Events.EVENT_TIMEZONE);
        // TimeZone.getTimeZone returns GMT for an id it does not know. An equal round trip
        // therefore shows that the stored zone is an id Java recognizes.
        assertEquals(zone, TimeZone.getTimeZone(zone).getID());
    }

    @Test
    public void recallLinkOpensTheOriginalDispatch() throws Exception {
        login();
        // The original is fetched only for its id; the recall itself is built from SR100101.
        Dispatch original = ServiceBuilder.getDispatchWS().getDispatch("SR100114").execute().body();
        // Serializes SR100101 and splices two fields in just after the first opening brace, which
        // is the outer object's. This turns it into a recall whose originalDispatch points at
        // SR100114 by id and confirmation number. Reading the JSON back with the same Moshi
        // adapter gives a Dispatch shaped like one the app receives.
        String json = ServiceBuilder.getMoshi().adapter(Dispatch.class).toJson(
                        ServiceBuilder.getDispatchWS().getDispatch("SR100101").execute().body())
                .replaceFirst("\\{", "{\"dispatchType\":\"recall\",\"originalDispatch\":{\"id\":"
                        + original.getId() + ",\"confirmationNumber\":\"SR100114\"},");
        Dispatch recall = ServiceBuilder.getMoshi().adapter(Dispatch.class).fromJson(json);
        DispatchOverviewActivity overview = start(overviewIntent(recall));

        TextView link = details(overview).getView().findViewById(R.id.fdo_recall);
        // The link text is the fdo_recall string formatted with the original's confirmation
        // number.
        assertEquals(overview.getString(R.string.fdo_recall, "SR100114"), link.getText().toString());
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        waitFor(() -> texts(overview.getWindow().getDecorView()).contains("Garbage Disposal"));
        assertTrue(details(overview) instanceof CompletedWithInvoiceDoFragment);
    }

    @Test
    public void newIntentShowsTheNewDispatchAndItsAction() throws Exception {
        login();
        ActivityController<DispatchOverviewActivity> controller = Robolectric
                .buildActivity(DispatchOverviewActivity.class, overviewIntent(dispatch("SR100103"))).setup();
        // setup() brings the activity to resumed. The finally block tears it down even when an
        // assertion fails.
        try {
            DispatchOverviewActivity overview = controller.get();
            // Waiting for Details first makes sure the first dispatch is fully shown before the
            // new intent replaces it.
            details(overview);
            // a push for another dispatch, with the out-of-pocket action
            controller.newIntent(overviewIntent(dispatch("SR100107")).putExtra("dispatch_action", 101));
            Fragment details = details(overview);
            assertTrue(details instanceof OopChargeRequestDoFragment);
            assertTrue(texts(details.getView()).contains("Confirmation #SR100107"));
            Intent started = shadowOf(overview).getNextStartedActivityForResult().intent;
            assertEquals(OopChargeRequestActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("SR100107", ((Dispatch) started.getParcelableExtra("dispatch")).getConfirmationNumber());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void chargeRequestResultFromTheActivityTabClosesTheOverview() throws Exception {
        login();
        DispatchOverviewActivity overview = start(overviewIntent(dispatch("SR100107")));
        // A one-slot array lets the lambda hand back the view it found, because locals captured by
        // a lambda must be effectively final.
        View[] viewRequest = new View[1];
        waitFor(() -> (viewRequest[0] = visibleWithText(overview.getWindow().getDecorView(), "View request")) != null);
        viewRequest[0].performClick();
        Intent started = shadowOf(overview).getNextStartedActivityForResult().intent;
        assertEquals(OopChargeRequestActivity.class.getName(), started.getComponent().getClassName());
        // The charge request screen answering 100 makes the overview finish and pass the same 100
        // to its own caller.
        shadowOf(overview).receiveResult(started, 100, null);
        assertTrue(overview.isFinishing());
        assertEquals(100, shadowOf(overview).getResultCode());
    }

    @Test
    public void recycledTimelineRowsShowOnlyTheirOwnStep() throws Exception {
        login();
        // A row that showed SR100106's declined charge (with its warning) bound again to the request
        // received: its details show no warning.
        RecyclerView steps = timeline(overview("SR100106"));
        DispatchStatusAdapter adapter = (DispatchStatusAdapter) steps.getAdapter();
        // One holder is bound to position 4, then to position 0. Anything the first binding left
        // behind, such as the warning, would still show if binding did not reset it.
        DispatchStatusViewHolder holder = adapter.createViewHolder(steps, 0);
        adapter.bindViewHolder(holder, 4);
        adapter.bindViewHolder(holder, 0);
        // Expanding the row shows the step's details, which is where a leaked warning would
        // appear.
        holder.itemView.findViewById(R.id.ids_btn_more).performClick();
        assertTrue(texts(holder.itemView).contains("We received your service request."));
        // null means no visible view under the row carries the warning text.
        assertEquals(null, visibleWithText(holder.itemView, "A cash-out offer will be emailed to you."));

        // A row that offered SR100103's calendar bound again, once it is canceled, to its current
        // canceled step: no button.
        ActivityController<DispatchOverviewActivity> controller = Robolectric
                .buildActivity(DispatchOverviewActivity.class, overviewIntent(dispatch("SR100103"))).setup();
        try {
            steps = timeline(controller.get());
            adapter = (DispatchStatusAdapter) steps.getAdapter();
            holder = adapter.createViewHolder(steps, 0);
            // Position 2 of SR100103's timeline is a step that offers Add to calendar before the
            // cancel.
            adapter.bindViewHolder(holder, 2);
            assertTrue(texts(holder.itemView).contains("Add to calendar"));
            // The cancel is sent to the server behind the screen's back. Pausing and resuming the
            // activity makes it reload, and the progress bar reaching GONE marks the reload as
            // done.
            assertTrue(ServiceBuilder.getDispatchWS().cancelDispatch("SR100103").execute().isSuccessful());
            controller.pause().resume();
            View progress = controller.get().findViewById(R.id.fda_progress_bar);
            waitFor(() -> progress.getVisibility() == View.GONE);
            // After the reload, position 4 is the canceled step. The same holder, which showed the
            // calendar button before, must now hide its extra action.
            adapter.bindViewHolder(holder, 4);
            assertEquals(View.GONE, holder.itemView.findViewById(R.id.ids_btn_additional_action).getVisibility());
        } finally {
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers

    /** The Activity tab's timeline once it is filled. */
    private static RecyclerView timeline(DispatchOverviewActivity overview) {
        // found[0] is assigned inside the condition, so the wait also hands back the view. It ends
        // only once the list exists and has an adapter.
        RecyclerView[] found = new RecyclerView[1];
        waitFor(() -> (found[0] = overview.findViewById(R.id.fda_rv_statuses)) != null && found[0].getAdapter() != null);
        return found[0];
    }

    private HomeActivity home() throws IOException {
        login();
        return start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    }

    private static Dispatch dispatch(String confirmationNumber) throws IOException {
        // Retrofit's body() is the parsed dispatch, or null when the response is not successful.
        return ServiceBuilder.getDispatchWS().getDispatch(confirmationNumber).execute().body();
    }

    private static Intent overviewIntent(Dispatch dispatch) {
        return new Intent(RuntimeEnvironment.getApplication(), DispatchOverviewActivity.class)
                .putExtra("dispatch", dispatch);
    }

    private DispatchOverviewActivity overview(String confirmationNumber) throws IOException {
        return start(overviewIntent(dispatch(confirmationNumber)));
    }

    /** Taps the Details tab and returns its fragment once it shows. */
    static Fragment details(DispatchOverviewActivity overview) {
        ((TabLayout) overview.findViewById(R.id.ado_tab_layout)).getTabAt(1).select();
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            // The fragment must also be resumed and have a view. A fragment found by tag can exist
            // before its view does.
            found[0] = overview.getSupportFragmentManager().findFragmentByTag("f1");
            return found[0] != null && found[0].isResumed() && found[0].getView() != null;
        });
        return found[0];
    }

    static View row(FragmentActivity activity, String confirmationNumber) {
        View[] found = new View[1];
        // Polls findRow until the row is bound, which may be only after the list's data arrives.
        waitFor(() -> (found[0] = findRow(activity, confirmationNumber)) != null);
        return found[0];
    }

    /** The row of the shown appointments list that holds the dispatch, or null. */
    static View findRow(FragmentActivity activity, String confirmationNumber) {
        // Every fragment of the activity is searched, skipping hidden ones and those without
        // views, so only a list that is shown counts.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            RecyclerView list = fragment.isHidden() || fragment.getView() == null ? null
                    : fragment.getView().findViewById(R.id.fa_recycler_view);
            if (list == null) {
                continue;
            }
            // Measuring and laying out at 1080 by 20000 pixels gives the list room to bind a view
            // for every row. A RecyclerView has child views only for rows that fit.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Rows are matched by the Dispatch that the adapter stored as the row view's tag.
                Object tag = list.getChildAt(i).getTag();
                if (tag instanceof Dispatch && confirmationNumber.equals(((Dispatch) tag).getConfirmationNumber())) {
                    return list.getChildAt(i);
                }
            }
        }
        return null;
    }

    /** The visible texts under the view, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is not VISIBLE adds nothing, and neither does anything under it, so
        // INVISIBLE and GONE text stays out.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                // A TextView adds its text as one line. A view that is both a TextView and a
                // ViewGroup adds its own text before its children's.
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }


    static String title(Dialog dialog) {
        TextView title = dialog == null ? null : dialog.findViewById(R.id.dsp_title);
        // Gives an empty string when there is no dialog or no title view, so callers can call
        // equals on the result without checking for null.
        return title == null ? "" : title.getText().toString();
    }

}
