/*
 * Drives the screen where the customer says whether the job on SR100109 was completed, through the
 * real activities and the server the tests log in to, and reads the dispatch back to see what was
 * stored. One path answers no and picks a reason. It is refused while the note is empty, then
 * accepted, and Home's row shows the not-completed message once Home gets the result. The other
 * path opens the overview on a dispatch with an earlier no, switches to yes, and checks that the
 * dispatch is completed, that rating opens and that the overview closes.
 */
package com.lorrenix.subscriber;

import static com.lorrenix.subscriber.DispatchOverviewTest.details;
import static com.lorrenix.subscriber.DispatchOverviewTest.findRow;
import static com.lorrenix.subscriber.DispatchOverviewTest.row;
import static com.lorrenix.subscriber.DispatchOverviewTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorrenix.subscriber.activities.CustomerAcceptanceActivity;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.entities.CustomerAcceptanceStatus;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.requests.CompletionUpdateRequest;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * J13: confirm whether the job was completed (yes, or no with a reason and a note).
 */
public class CustomerAcceptanceTest extends AppTest {

    @Test
    public void notCompletedNeedsAReasonAndShowsOnHome() throws Exception {
        login();
        HomeActivity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // The row's action button, not the row itself, opens acceptance; the cast below requires
        // that the activity just started be CustomerAcceptanceActivity.
        row(home, "SR100109").findViewById(R.id.id_btn_action).performClick();
        CustomerAcceptanceActivity acceptance = (CustomerAcceptanceActivity) follow();
        Spinner completed = acceptance.findViewById(R.id.aca_is_completed_spinner);
        Spinner answers = acceptance.findViewById(R.id.aca_answers_spinner);
        View submit = acceptance.findViewById(R.id.aca_submit_btn);

        // Position 2 is the no answer, the same position the second test reads back for an earlier
        // NO. Choosing it reveals a list of five reasons, and submit stays disabled until one is
        // picked.
        completed.setSelection(2);
        waitFor(() -> answers.isShown() && answers.getAdapter().getCount() == 5);
        assertFalse(submit.isEnabled());

        // "Other" needs a note: the stub refuses it empty
        answers.setSelection(4);
        // Position 4 is the last of the five reasons. Picking it shows the note field and enables
        // submit, so the refusal that follows comes from the empty note, not from a disabled
        // button.
        waitFor(() -> acceptance.findViewById(R.id.aca_description_edit_text).isShown() && submit.isEnabled());
        submit.performClick();
        waitFor(() -> "Please describe what is still wrong.".equals(toast()));
        // Submit still being visible shows the screen stayed open after the refusal instead of
        // finishing.
        assertEquals(View.VISIBLE, submit.getVisibility());

        ((EditText) acceptance.findViewById(R.id.aca_description_edit_text)).setText("The toilet still runs");
        submit.performClick();
        waitFor(acceptance::isFinishing);
        assertEquals(acceptance.getString(R.string.aca_not_completed_success_message), toast());
        // Read back from the server, so the check covers what was sent, not only what the screen
        // showed.
        Dispatch dispatch = ServiceBuilder.getDispatchWS().getDispatch("SR100109").execute().body();
        assertEquals(CustomerAcceptanceStatus.NO, dispatch.getCustomerAcceptance().getStatus());

        // Hands Home the result of acceptance against the intent Home started it with. After
        // RESULT_OK, the row is expected to carry the not-completed message.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        String message = home.getString(R.string.customer_approval_not_completed_message);
        waitFor(() -> texts(findRow(home, "SR100109")).contains(message));
    }

    @Test
    public void changedAnswerToYesCompletesAndOpensRating() throws Exception {
        login();
        // Stores a no beforehand, as the acceptance screen would, so there is an earlier answer to
        // change.
        ServiceBuilder.getDispatchWS().updateDispatchCompletionStatus("SR100109",
                new CompletionUpdateRequest(CustomerAcceptanceStatus.NO, 1, null)).execute();
        // Fetched after the update, so the dispatch extra given to the overview already holds the
        // no.
        Dispatch dispatch = ServiceBuilder.getDispatchWS().getDispatch("SR100109").execute().body();
        DispatchOverviewActivity overview = start(new Intent(RuntimeEnvironment.getApplication(),
                DispatchOverviewActivity.class).putExtra("dispatch", dispatch));
        details(overview).getView().findViewById(R.id.fdo_change_answer).performClick();
        // The overview starts acceptance for a result. This intent is kept so that the result at
        // the end can be delivered against the request that made it.
        Intent open = shadowOf(overview).getNextStartedActivityForResult().intent;
        CustomerAcceptanceActivity acceptance = start(open);

        // the earlier NO answer is selected
        Spinner completed = acceptance.findViewById(R.id.aca_is_completed_spinner);
        assertEquals(2, completed.getSelectedItemPosition());
        waitFor(() -> acceptance.findViewById(R.id.aca_answers_spinner).isShown());

        // Position 1 answers yes. No reason is needed, so submit enables without touching the
        // reasons list.
        completed.setSelection(1);
        View submit = acceptance.findViewById(R.id.aca_submit_btn);
        waitFor(submit::isEnabled);
        submit.performClick();
        waitFor(acceptance::isFinishing);
        // Read from the application's record of started activities. The rating screen must be the
        // next one started after a yes.
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RateDispatchActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(DispatchStatus.COMPLETED,
                ServiceBuilder.getDispatchWS().getDispatch("SR100109").execute().body().getStatus());

        // RESULT_OK from acceptance makes the overview finish itself.
        shadowOf(overview).receiveResult(open, Activity.RESULT_OK, null);
        assertTrue(overview.isFinishing());
    }
}
