/*
 * Exercises the contact screen, the web page activity and the properties' terms of coverage, each
 * reached by clicking a home screen item and following the activity the app starts. clickText
 * finds a visible view by a string resource's text and clicks it. assertPage follows the next
 * activity and checks its title, the ending of the loaded URL and that no cookie exists. The
 * shadow web views load nothing, so the tests read the last loaded URL and call the page callbacks
 * and the JavaScript bridge themselves.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrenix.subscriber.activities.ContactSuperActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.PropertiesTocActivity;
import com.lorrenix.subscriber.activities.SendNoteActivity;
import com.lorrenix.subscriber.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J23 contact us and send a note; J24 web pages and the properties' terms of coverage. */
public class ContactAndWebTest extends AppTest {

    @Test
    public void contactUsCallsOpensFaqAndSendsNote() throws Exception {
        login();
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.fnd_item_contact).performClick();
        ContactSuperActivity contact = (ContactSuperActivity) follow();

        clickText(contact, R.string.call_super);
        // The dial intent is read off the activity's shadow and only inspected; it is never passed
        // to start.
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().startsWith("tel:"));

        clickText(contact, R.string.faq);
        WebViewActivity faq = (WebViewActivity) follow();
        // The FAQ page's action bar title is the literal "FAQ".
        assertEquals("FAQ", faq.getSupportActionBar().getTitle());
        assertTrue(shadowOf((WebView) faq.findViewById(R.id.awv_web_view)).getLastLoadedUrl().endsWith("/faq"));

        clickText(contact, R.string.send_us_a_note);
        SendNoteActivity note = (SendNoteActivity) follow();
        View send = note.findViewById(R.id.asn_send);
        // An empty note can't be sent: Send stays disabled until something is written.
        assertFalse(send.isEnabled());
        EditText text = note.findViewById(R.id.asn_edit_text_note);
        text.setText("The garage door opener hums but does not move.");
        assertTrue(send.isEnabled());
        // Clearing the text must disable Send again, so the check follows every edit, not just the
        // first one.
        text.setText("");
        assertFalse(send.isEnabled());
        text.setText("The garage door opener hums but does not move.");
        send.performClick();
        // The activity finishing after Send is the sign the note went through, and the toast is
        // checked after it.
        waitFor(note::isFinishing);
        assertEquals(note.getString(R.string.note_sent_message),
                ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void termsOfCoverageOpenWithTheSessionCookie() throws Exception {
        login();
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.fnd_item_terms_of_coverage).performClick();
        PropertiesTocActivity toc = (PropertiesTocActivity) follow();
        ViewGroup rows = toc.findViewById(R.id.aptoc_properties_container);
        // The properties arrive from the stub asynchronously, so both rows are awaited before
        // reading; the second one, at index 1, is the one opened.
        waitFor(() -> rows.getChildCount() == 2);
        TextView second = rows.getChildAt(1).findViewById(R.id.isp_address);
        assertTrue(second.getText().toString().startsWith("88 Orchard Ave"));

        rows.getChildAt(1).performClick();
        WebViewActivity page = (WebViewActivity) follow();
        // The page's title is the address text of the row that was clicked.
        assertEquals(second.getText().toString(), page.getSupportActionBar().getTitle());
        WebView webView = page.findViewById(R.id.awv_web_view);
        ShadowWebView shadow = shadowOf(webView);
        String url = shadow.getLastLoadedUrl();
        assertTrue(url, url.endsWith("/subscriptions/1102/terms-of-coverage"));
        // Beyond the URL, the session cookie must be set for exactly this URL and the client
        // header must be sent with the load.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("_super_token="));
        assertTrue(shadow.getLastAdditionalHttpHeaders().containsKey("X-Super-Client"));

        // The page is shown once its script calls back through the bridge.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        // The load's start and finish are called by hand, in that order; after the finish the
        // activity evaluates the script that calls the bridge.
        shadow.getWebViewClient().onPageStarted(webView, url, null);
        shadow.getWebViewClient().onPageFinished(webView, url);
        waitFor(() -> "window.CallToAnAndroidFunction.showWebView()".equals(shadow.getLastEvaluatedJavascript()));
        ((WebViewActivity.JavaScriptInterface) shadow.getJavascriptInterface("CallToAnAndroidFunction")).showWebView();
        waitFor(() -> webView.getVisibility() == View.VISIBLE);
        // Once the page is shown, the progress bar must be gone as well.
        assertEquals(View.GONE, page.findViewById(R.id.awv_progress_bar).getVisibility());
    }

    @Test
    public void settingsAndDrawerOpenTheirPagesWithoutCookie() throws Exception {
        login();
        // All cookies are cleared first, so hasCookies being false in assertPage shows these pages
        // set no cookie of their own.
        CookieManager.getInstance().removeAllCookies(null);
        Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        home.findViewById(R.id.fnd_item_faq).performClick();
        assertPage(R.string.faq, "/embedded/faq");

        home.findViewById(R.id.fnd_item_settings).performClick();
        Activity settings = follow();
        clickText(settings, R.string.privacy_policy);
        assertPage(R.string.privacy_policy, "/embedded/privacy");
        clickText(settings, R.string.terms_of_service);
        assertPage(R.string.terms_of_service, "/embedded/terms");
    }

    /**
     * Follows the activity just started and checks it as a web page with the given title and URL
     * ending.
     */
    private void assertPage(int title, String path) {
        WebViewActivity page = (WebViewActivity) follow();
        assertEquals(page.getString(title), page.getSupportActionBar().getTitle());
        String url = shadowOf((WebView) page.findViewById(R.id.awv_web_view)).getLastLoadedUrl();
        assertTrue(url, url.endsWith(path));
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    private static void clickText(Activity activity, int text) {
        // If no visible view shows the text, this throws a NullPointerException and the test fails
        // here.
        visibleWithText(activity.getWindow().getDecorView(), activity.getString(text)).performClick();
    }

}
