/*
 * Drives coverage screens through Robolectric against the seeded web service after login. One test
 * moves a fetched dispatch's subscription start into the waiting period and follows the overview's
 * warning to the repair-coverage screen. The other opens the what-is-covered screen for two
 * dispatches and checks the item rows and the HVAC warning block. openWhatIsCovered fetches a
 * dispatch and its plan's covered items for a taxonomy id, then launches the screen from a bare
 * activity. The text helpers read a TextView's string under an activity or a view, and
 * assertTitleShown checks the collapsing toolbar's layout.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.RepairCoverageActivity;
import com.lorrenix.subscriber.activities.WhatIsCoveredActivity;
import com.lorrenix.subscriber.entities.CoveredItemTOC;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.CalendarUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

/** J26 coverage info: the repair not covered yet, and what is covered with the R22 warning. */
public class CoverageInfoTest extends AppTest {

    /**
     * The dispatch is changed only in memory before it goes into the intent extra, so the screen
     * sees the new start date. With the start 10 days ago and a 30-day period, the expected
     * covered date is the start plus 30, that is 20 days from today, formatted by CalendarUtils as
     * the app formats it.
     */
    @Test
    public void requestedDispatchInWaitingPeriodShowsRepairCoverage() throws Exception {
        login();
        Dispatch dispatch = ServiceBuilder.getDispatchWS().getDispatch("SR100101").execute().body();
        // The seed's plans are past their waiting period: this one started 10 days ago (of 30).
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -10);
        dispatch.getSubscription().setStartDate(start);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DispatchOverviewActivity.class);
        DispatchOverviewActivity overview = start(intent.putExtra("dispatch", dispatch));
        overview.moveToDetails();
        // A one-element array lets the lambda keep the view it found, since a lambda can capture
        // only effectively final locals; the warning must also be shown, not just present.
        View[] warning = new View[1];
        waitFor(() -> (warning[0] = overview.findViewById(R.id.fdo_warning)) != null && warning[0].isShown());
        // Cloned so the Calendar handed to the dispatch is not moved by the add below.
        Calendar covered = (Calendar) start.clone();
        covered.add(Calendar.DAY_OF_YEAR, 30);
        String date = CalendarUtils.getFormatted(covered);
        assertEquals(overview.getString(R.string.fr_cd_warning_button, date), ((TextView) warning[0]).getText().toString());

        warning[0].performClick();
        Activity coverage = follow();
        assertTrue(coverage instanceof RepairCoverageActivity);
        assertEquals(coverage.getString(R.string.arc_title, date), text(coverage, R.id.arc_title));
        // The message takes the period length, 30 days, as its format argument.
        assertEquals(coverage.getString(R.string.arc_message, 30), text(coverage, R.id.arc_message));
        screenshot(coverage, "repair-coverage");
        assertTitleShown(coverage);
    }

    @Test
    public void whatIsCoveredListsItemsAndWarnsAboutR22() throws Exception {
        login();
        // SR100104 is HVAC > Cooling on a 2022 plan without the Enhanced HVAC coverage.
        WhatIsCoveredActivity covered = openWhatIsCovered("SR100104", 46);
        ViewGroup items = covered.findViewById(R.id.awic_container);
        // Only one covered item is expected for this taxonomy; its name, covered and not-covered
        // texts are read from the first matching views under the container.
        assertEquals(1, items.getChildCount());
        assertEquals("HVAC", text(items, R.id.icid_name));
        assertTrue(text(items, R.id.icid_covered).startsWith("Compressor, coils"));
        assertTrue(text(items, R.id.icid_not_covered).contains("R22 refrigerant"));
        View hvacWarning = covered.findViewById(R.id.awic_hvac_container);
        waitFor(() -> hvacWarning.getVisibility() == View.VISIBLE);
        screenshot(covered, "what-is-covered");
        assertTitleShown(covered);

        // A dispatch of another kind makes no extra calls: no warning.
        WhatIsCoveredActivity other = openWhatIsCovered("SR100101", 11);
        assertEquals("Refrigerator", text(other.findViewById(R.id.awic_container), R.id.icid_name));
        assertEquals(View.GONE, other.findViewById(R.id.awic_hvac_container).getVisibility());
    }

    /**
     * The service's list is copied into an ArrayList, the type WhatIsCoveredActivity.open takes; a
     * bare Activity set up by Robolectric serves as the launcher, and follow returns the screen it
     * starts.
     */
    private WhatIsCoveredActivity openWhatIsCovered(String confirmationNumber, int taxonomyId) throws Exception {
        Dispatch dispatch = ServiceBuilder.getDispatchWS().getDispatch(confirmationNumber).execute().body();
        ArrayList<CoveredItemTOC> items = new ArrayList<>(ServiceBuilder.getTaxonomyWS()
                .getPlanCoveredItems(dispatch.getSubscriptionId(), taxonomyId).execute().body());
        WhatIsCoveredActivity.open(Robolectric.setupActivity(Activity.class), dispatch, items);
        return (WhatIsCoveredActivity) follow();
    }

    /** The collapsing toolbar leaves room below the toolbar for its title. */
    private static void assertTitleShown(Activity activity) {
        View toolbar = activity.findViewById(R.id.ct_toolbar);
        // The parent must be strictly taller than the toolbar, the extra height being the room
        // left for the expanded title.
        assertTrue(((View) toolbar.getParent()).getHeight() > toolbar.getHeight());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
