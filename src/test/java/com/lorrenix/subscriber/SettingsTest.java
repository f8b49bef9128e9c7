/*
 * Robolectric tests that drive the account screens end to end: each test logs in, opens Settings
 * with openSettings, moves to a child screen with follow, types into fields and clicks, then
 * checks both the views and what the backend now returns. The static helpers read and set view
 * text, click by label, fake the soft keyboard and hand a finished child's result back to its
 * parent. The order matters: login before the card cache fill and the Settings start, and finishTo
 * before any check of the parent's updated state.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrenix.subscriber.activities.ChangeEmailActivity;
import com.lorrenix.subscriber.activities.ChangePasswordActivity;
import com.lorrenix.subscriber.activities.EditProfileActivity;
import com.lorrenix.subscriber.activities.PropertyDetailsActivity;
import com.lorrenix.subscriber.activities.SecondContactActivity;
import com.lorrenix.subscriber.activities.SettingsActivity;
import com.lorrenix.subscriber.entities.Contact;
import com.lorrenix.subscriber.entities.Subscriber;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.requests.LoginRequest;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;
import com.lorrenix.subscriber.network.ServiceBuilder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * J16-J19, J21: Settings, edit profile, change email and password, secondary contact. Its static
 * helpers are shared by PropertyDetailsTest and UpdatePaymentTest.
 */
public class SettingsTest extends AppTest {


    /** Logs in, fills the cards' cache as the drawer does, and opens Settings with its rows. */
    static SettingsActivity openSettings(AppTest test) throws IOException {
        // Comes first so the card request below and the screens opened afterwards run as the
        // logged-in subscriber.
        login();
        // The singleton is static and outlives a single test, so it is emptied before this test's
        // list goes in; cards from an earlier test would otherwise remain.
        CreditCardsSingleton.getInstance().clear();
        // execute() is a blocking Retrofit call on the test thread, and body() is the parsed card
        // list handed to the cache in one put.
        CreditCardsSingleton.getInstance().put(ServiceBuilder.getCreditCardWS().getCreditCards().execute().body());
        SettingsActivity settings = test.start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        // Both parts fill in after the activity starts, so this polls until index 1 exists (at
        // least two property rows) and the subscriber summary has text. Tests that read either
        // would otherwise race the load.
        waitFor(() -> row(settings, 1) != null && text(settings, R.id.as_subscriber).length() > 0);
        return settings;
    }

    /**
     * getChildAt returns null for an index past the last child, which is what the wait in
     * openSettings relies on.
     */
    static View row(Activity settings, int index) {
        return ((ViewGroup) settings.findViewById(R.id.as_properties_container)).getChildAt(index);
    }

    /**
     * Looks the id up in the whole activity; the View overload searches only below one view, so
     * ids repeated in every row resolve within that row.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * setText fires the field's text watchers just as typing does, so the phone and date
     * formatting that later tests assert on takes effect.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks the shown view whose text holds the given text. */
    static void click(Activity activity, String text) {
        // findViewsWithText with FIND_VIEWS_WITH_TEXT matches any view whose text contains the
        // given text, ignoring case.
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The searched text is the failure message, so a missing label names itself.
        assertFalse(text, found.isEmpty());
        // Only the first match is clicked, so a text shown twice picks whichever the tree walk
        // reaches first.
        found.get(0).performClick();
    }


    /**
     * The soft keyboard opens or closes as the window sees it: while open, the visible frame leaves
     * a third of the window out.
     */
    static void keyboard(Activity activity, boolean open) {
        // Compares the root's layout height with the visible display frame; screens that watch for
        // the keyboard are assumed to make the same comparison.
        View root = activity.getWindow().getDecorView();
        Rect frame = new Rect();
        root.getWindowVisibleDisplayFrame(frame);
        // For a 1200-pixel frame, open lays the root out 1800 tall, so the frame covers two thirds
        // of it; closed lays it out 1200 tall and the frame covers all of it.
        root.layout(0, 0, root.getWidth(), open ? frame.height() * 3 / 2 : frame.height());
        // Calls the global layout listeners at once, so the screen reacts before the caller's next
        // assertion.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** Waits until the child finishes, then hands its result to the parent, as Android does. */
    static void finishTo(Activity parent, Activity child) {
        // isFinishing turns true once the child calls finish; waitFor polls because the child
        // finishes after its request answers.
        waitFor(child::isFinishing);
        // Robolectric's receiveResult finds the request code by matching the intent the parent
        // started with, so the child's own getIntent is passed along with its result code and
        // data.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * Each call fetches every subscription fresh from the service, so it reflects what the screens
     * just saved.
     */
    static Subscription subscription(int id) throws IOException {
        for (Subscription subscription : ServiceBuilder.getSubscriptionWS().getSubscriptions().execute().body()) {
            if (subscription.getId() == id) {
                return subscription;
            }
        }
        // A missing id fails the test here, with the id as the message, rather than returning null
        // to the caller.
        throw new AssertionError(id);
    }

    private static boolean canLogIn(String email, String password) throws IOException {
        // isSuccessful is true only for a 2xx answer, so a refused login yields false; only a
        // transport failure throws.
        return ServiceBuilder.getSubscriberWS().login(new LoginRequest(email, password)).execute().isSuccessful();
    }

    @Test
    public void settingsShowsProfileAndOneRowPerPropertyThatOpensIt() throws Exception {
        SettingsActivity settings = openSettings(this);
        // The summary joins the full name and the formatted phone with a newline.
        assertEquals("Jordan Rivera\n(555) 010-0123", text(settings, R.id.as_subscriber));
        assertEquals(EMAIL, text(settings, R.id.as_change_email));

        View active = row(settings, 0);
        assertEquals("1450 Valencia St Apt 2", text(active, R.id.isp_address));
        assertEquals("Premium Home", text(active, R.id.isp_type));
        // A card label is the last four digits with month/year; the expired card in the next row
        // gets an "(Expired)" suffix, and its month is not zero-padded.
        assertEquals("•••• 4242 (12/34)", text(active, R.id.isp_credit_card));
        assertEquals(View.GONE, active.findViewById(R.id.isub_suspended_label).getVisibility());

        View suspended = row(settings, 1);
        assertEquals("Appliance Shield", text(suspended, R.id.isp_type));
        assertEquals("•••• 4444 (3/23) (Expired)", text(suspended, R.id.isp_credit_card));
        assertEquals(View.VISIBLE, suspended.findViewById(R.id.isub_suspended_label).getVisibility());
        screenshot(settings, "settings");

        suspended.performClick();
        // follow returns the activity the click started, here the details of the suspended
        // property.
        Activity details = follow();
        assertEquals(PropertyDetailsActivity.class, details.getClass());
        assertEquals("88 Orchard Ave, Oakland, CA 94611", text(details, R.id.apd_address));
    }

    @Test
    public void editProfileSavesNamesAndPhoneAndSettingsShowsThem() throws Exception {
        SettingsActivity settings = openSettings(this);
        settings.findViewById(R.id.as_subscriber).performClick();
        EditProfileActivity edit = (EditProfileActivity) follow();
        assertEquals("Jordan", text(edit, R.id.aep_first_name));
        View save = edit.findViewById(R.id.aep_btn_save);

        // An empty name or a short phone disables save, and Done on the phone sends nothing.
        type(edit, R.id.aep_first_name, "");
        // An empty first name alone is enough to disable save.
        assertFalse(save.isEnabled());
        ((EditText) edit.findViewById(R.id.aep_phone)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        type(edit, R.id.aep_first_name, "Jo");
        // Six digits is too short for a phone, so save stays disabled even with a valid name.
        type(edit, R.id.aep_phone, "555019");
        assertFalse(save.isEnabled());
        ((EditText) edit.findViewById(R.id.aep_phone)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // After Done on the invalid form, no progress and a visible save show that no request went
        // out.
        assertEquals(View.GONE, edit.findViewById(R.id.aep_progress).getVisibility());
        assertEquals(View.VISIBLE, save.getVisibility());

        type(edit, R.id.aep_first_name, "Jo");
        type(edit, R.id.aep_phone, "5550199888");
        // The field formats ten digits as typed, while the stored phone below holds digits only.
        assertEquals("(555) 019-9888", text(edit, R.id.aep_phone));
        assertTrue(save.isEnabled());
        save.performClick();
        // Settings' summary and the toast are checked only after the result is handed back.
        finishTo(settings, edit);
        assertEquals("Your profile was updated", toast());
        assertEquals("Jo Rivera\n(555) 019-9888", text(settings, R.id.as_subscriber));
        Subscriber stored = ServiceBuilder.getSubscriberWS().getSubscriberData().execute().body();
        assertEquals("Jo", stored.getFirstName());
        assertEquals("5550199888", stored.getPhone());
    }

    @Test
    public void changeEmailNeedsTheCurrentPasswordAndTheNextLoginUsesIt() throws Exception {
        SettingsActivity settings = openSettings(this);
        settings.findViewById(R.id.as_change_email).performClick();
        ChangeEmailActivity change = (ChangeEmailActivity) follow();
        // The new-email field starts with the current email.
        assertEquals(EMAIL, text(change, R.id.ace_new_email));

        type(change, R.id.ace_new_email, "jordan.new@example.com");
        type(change, R.id.ace_password, "WrongPass1");
        change.findViewById(R.id.ace_btn_save).performClick();
        // The wrong password is refused by the server, so the toast is awaited rather than read at
        // once.
        waitFor(() -> "The password you entered is incorrect.".equals(toast()));
        // After the failure save shows again, so the user can retry.
        assertEquals(View.VISIBLE, change.findViewById(R.id.ace_btn_save).getVisibility());

        type(change, R.id.ace_password, PASSWORD);
        change.findViewById(R.id.ace_btn_save).performClick();
        finishTo(settings, change);
        assertEquals("jordan.new@example.com", text(settings, R.id.as_change_email));
        // The old email no longer logs in with the same password, which shows the change was
        // stored and not only displayed.
        assertFalse(canLogIn(EMAIL, PASSWORD));
        assertTrue(canLogIn("jordan.new@example.com", PASSWORD));
    }

    @Test
    public void changePasswordNeedsAMatchingConfirmationAndTheNextLoginUsesIt() throws Exception {
        SettingsActivity settings = openSettings(this);
        click(settings, "Change password");
        ChangePasswordActivity change = (ChangePasswordActivity) follow();
        type(change, R.id.acp_current_password, PASSWORD);
        type(change, R.id.acp_new_password, "NewPass12");
        type(change, R.id.acp_verify_password, "NewPass13");
        change.findViewById(R.id.acp_btn_save).performClick();
        // Read at once, with no wait, so the mismatch is caught on the device before any request.
        assertEquals("The passwords don't match.", toast());

        type(change, R.id.acp_verify_password, "NewPass12");
        change.findViewById(R.id.acp_btn_save).performClick();
        // Only waits for finishing: Settings shows nothing about the password, so no result is
        // handed back.
        waitFor(change::isFinishing);
        assertEquals("Your password was updated", toast());
        assertFalse(canLogIn(EMAIL, PASSWORD));
        assertTrue(canLogIn(EMAIL, "NewPass12"));
    }

    @Test
    public void saveButtonsStayHiddenWhenTheKeyboardClosesDuringTheRequest() throws Exception {
        SettingsActivity settings = openSettings(this);
        settings.findViewById(R.id.as_change_email).performClick();
        ChangeEmailActivity email = (ChangeEmailActivity) follow();
        type(email, R.id.ace_new_email, "jordan.new@example.com");
        type(email, R.id.ace_password, PASSWORD);
        // Each of the three screens gets the same check: its bottom save is pressed with the
        // keyboard open, then the keyboard closes mid-request.
        saveWithTheKeyboardOpen(email, R.id.ace_btn_save, R.id.ace_btn_save_bottom);
        finishTo(settings, email);

        click(settings, "Change password");
        ChangePasswordActivity password = (ChangePasswordActivity) follow();
        type(password, R.id.acp_current_password, PASSWORD);
        type(password, R.id.acp_new_password, "NewPass12");
        type(password, R.id.acp_verify_password, "NewPass12");
        saveWithTheKeyboardOpen(password, R.id.acp_btn_save, R.id.acp_btn_save_bottom);
        waitFor(password::isFinishing);

        settings.findViewById(R.id.as_subscriber).performClick();
        EditProfileActivity profile = (EditProfileActivity) follow();
        type(profile, R.id.aep_first_name, "Jo");
        saveWithTheKeyboardOpen(profile, R.id.aep_btn_save, R.id.aep_btn_save_bottom);
        finishTo(settings, profile);
    }

    /** Taps the bottom save button; the keyboard closes before the answer, and neither button comes back. */
    private static void saveWithTheKeyboardOpen(Activity activity, int save, int bottomSave) {
        // With the keyboard open the bottom save button must be the one shown.
        keyboard(activity, true);
        assertEquals(View.VISIBLE, activity.findViewById(bottomSave).getVisibility());
        activity.findViewById(bottomSave).performClick();
        // Closing the keyboard while the request is still out must not bring either save button
        // back; both stay hidden until the screen finishes.
        keyboard(activity, false);
        assertEquals(View.GONE, activity.findViewById(save).getVisibility());
        assertEquals(View.GONE, activity.findViewById(bottomSave).getVisibility());
    }

    @Test
    public void secondContactIsEditedRemovedAndAdded() throws Exception {
        SettingsActivity settings = openSettings(this);
        row(settings, 0).performClick();
        PropertyDetailsActivity details = (PropertyDetailsActivity) follow();
        // The contact value is name, phone and email on three lines.
        assertEquals("Casey Rivera\n(555) 010-0456\ncasey.rivera@example.com", text(details, R.id.apd_secondary_contact_value));

        ((View) details.findViewById(R.id.apd_secondary_contact_value).getParent()).performClick();
        SecondContactActivity contact = (SecondContactActivity) follow();
        assertEquals("Casey", text(contact, R.id.aep_first_name));
        type(contact, R.id.aep_first_name, "Sam");
        contact.findViewById(R.id.aep_btn_save).performClick();
        finishTo(details, contact);
        assertEquals("Sam Rivera\n(555) 010-0456\ncasey.rivera@example.com", text(details, R.id.apd_secondary_contact_value));
        // Subscription 1101 belongs to the first property row.
        assertEquals("Sam", subscription(1101).getSecondaryContact().getFirstName());

        ((View) details.findViewById(R.id.apd_secondary_contact_value).getParent()).performClick();
        contact = (SecondContactActivity) follow();
        // Remove clears the contact, and the value then shows the add prompt.
        contact.findViewById(R.id.aep_remove).performClick();
        finishTo(details, contact);
        assertEquals("Add a secondary contact", text(details, R.id.apd_secondary_contact_value));
        assertEquals(View.GONE, details.findViewById(R.id.apd_secondary_contact_label).getVisibility());
        // A removed contact comes back as an empty Contact rather than null.
        assertTrue(subscription(1101).getSecondaryContact().isEmpty());

        // The suspended property has none yet: add one; a malformed email is refused first.
        row(settings, 1).performClick();
        details = (PropertyDetailsActivity) follow();
        ((View) details.findViewById(R.id.apd_secondary_contact_value).getParent()).performClick();
        contact = (SecondContactActivity) follow();
        // Remove is hidden when there is no contact to remove.
        assertEquals(View.GONE, contact.findViewById(R.id.aep_remove).getVisibility());
        type(contact, R.id.aep_first_name, "Alex");
        type(contact, R.id.aep_last_name, "Kim");
        type(contact, R.id.aep_phone, "5550100777");
        type(contact, R.id.aep_email, "alex.kim");
        contact.findViewById(R.id.aep_btn_save).performClick();
        // Read at once, so the malformed email is refused on the device before any request.
        assertEquals("Please enter a valid email address.", toast());
        type(contact, R.id.aep_email, "alex.kim@example.com");
        contact.findViewById(R.id.aep_btn_save).performClick();
        finishTo(details, contact);
        assertEquals("Alex Kim\n(555) 010-0777\nalex.kim@example.com", text(details, R.id.apd_secondary_contact_value));
        // Subscription 1102 belongs to the second, suspended property row.
        Contact stored = subscription(1102).getSecondaryContact();
        assertEquals("alex.kim@example.com", stored.getEmail());
    }
}
