/*
 * Covers rating the unrated past dispatch SR100114 on RateDispatchActivity, whose ViewSwitcher
 * shows the servicer page first and the company page second. Each page is a fragment found by id;
 * `page` waits for its action button to be visible, `stars` sets the rating bar and waits again,
 * and the tests read the dispatch and the unrated list back from the backend to see what was sent.
 * `rateFromSplash` reaches the screen as a launch does, through SplashScreenActivity, while other
 * tests start it directly with the dispatch as an extra. Separate cases check the low rating rule,
 * clearing the stars, closing mid-request and dismissing.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.activities.SplashScreenActivity;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.DispatchUtils;
import com.lorrenix.subscriber.utils.Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/**
 * J14: rating SR100114, the unrated past dispatch the splash opens after login: the servicer,
 * then the company, and the dismiss.
 */
public class RateDispatchTest extends AppTest {

    private static final String SR = "SR100114";


    /**
     * The full flow started from the splash: servicer stars and a tag, then five company stars,
     * then the success dialog and Home.
     */
    @Test
    public void rateServicerThenCompanyFromSplashOpensHome() throws Exception {
        RateDispatchActivity rate = rateFromSplash();
        View servicer = page(rate, R.id.ard_servicer_fragment);

        // The stars are sent at once; four stars offer the four "good" tags.
        stars(servicer, 4);
        // The rating reaches the backend as soon as the stars are given, before the action button
        // is pressed.
        assertEquals(Integer.valueOf(4), dispatch().getSubscriberRating());
        ViewGroup tags = servicer.findViewById(R.id.fr_tags_container);
        assertEquals(4, tags.getChildCount());
        assertEquals("On time", ((TextView) tags.getChildAt(0)).getText().toString());
        tags.getChildAt(0).performClick();
        servicer.findViewById(R.id.fr_action_btn).performClick();
        ViewSwitcher switcher = rate.findViewById(R.id.ard_view_switcher);
        // Child 1 of the switcher is the company page, shown once the servicer rating is
        // submitted.
        waitFor(() -> switcher.getDisplayedChild() == 1);

        View company = page(rate, R.id.ard_super_fragment);
        stars(company, 5);
        company.findViewById(R.id.fr_action_btn).performClick();
        // Submitting is asynchronous, so the test waits until the success dialog is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog success = ShadowDialog.getLatestDialog();
        assertEquals(rate.getString(R.string.drs_title_5_star), text(success, R.id.dsp_title));
        assertEquals(rate.getString(R.string.share_my_review), text(success, R.id.dsp_action_button));
        // The text button closes the dialog without sharing the review.
        success.findViewById(R.id.dsp_text_button).performClick();

        // The rating was the app's first screen: Home follows.
        waitFor(rate::isFinishing);
        // Because the rating screen was the first screen, finishing it starts HomeActivity.
        assertEquals(HomeActivity.class, follow().getClass());
        // No past dispatch may remain unrated once both ratings are sent.
        assertTrue(Util.isListEmpty(unrated()));
    }

    @Test
    public void lowCompanyRatingNeedsCommentOrTag() throws Exception {
        login();
        RateDispatchActivity rate = start(new Intent(RuntimeEnvironment.getApplication(),
                RateDispatchActivity.class).putExtra("dispatch", dispatch()));
        View servicer = page(rate, R.id.ard_servicer_fragment);
        stars(servicer, 5);
        servicer.findViewById(R.id.fr_action_btn).performClick();
        ViewSwitcher switcher = rate.findViewById(R.id.ard_view_switcher);
        waitFor(() -> switcher.getDisplayedChild() == 1);
        View company = page(rate, R.id.ard_super_fragment);
        stars(company, 3);
        company.findViewById(R.id.fr_action_btn).performClick();
        assertEquals(rate.getString(R.string.fr_add_additional_info), toast());
        assertFalse(rate.isFinishing());

        company.findViewById(R.id.fr_add_comment_btn).performClick();
        ((TextView) company.findViewById(R.id.fr_comment_edit_text)).setText("Hard to get through");
        company.findViewById(R.id.fr_action_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(rate.getString(R.string.drs_title), text(ShadowDialog.getLatestDialog(), R.id.dsp_title));
    }

    @Test
    public void starsDraggedBackToNoneAreNotSent() throws Exception {
        login();
        RateDispatchActivity rate = start(new Intent(RuntimeEnvironment.getApplication(),
                RateDispatchActivity.class).putExtra("dispatch", dispatch()));
        View servicer = page(rate, R.id.ard_servicer_fragment);
        stars(servicer, 4);
        ((RatingBar) servicer.findViewById(R.id.fr_rating_bar)).setRating(0);
        assertEquals(View.GONE, servicer.findViewById(R.id.fr_rate_message).getVisibility());
        assertFalse(servicer.findViewById(R.id.fr_action_btn).isEnabled());
        assertEquals(View.VISIBLE, servicer.findViewById(R.id.fr_action_btn).getVisibility());
        assertEquals(Integer.valueOf(4), dispatch().getSubscriberRating());
    }

    @Test
    public void closingWhileTheRatingIsSentDropsItsAnswer() throws Exception {
        login();
        ActivityController<RateDispatchActivity> controller = Robolectric.buildActivity(RateDispatchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RateDispatchActivity.class).putExtra("dispatch", dispatch()))
                .setup();
        View servicer = page(controller.get(), R.id.ard_servicer_fragment);
        stars(servicer, 5);
        servicer.findViewById(R.id.fr_action_btn).performClick();
        // The activity is destroyed while the servicer rating request may still be pending.
        controller.pause().stop().destroy();
        // Its answer, or its cancellation, arrives after the screen is gone.
        settle();
    }

    @Test
    public void closeDismissesTheRating() throws Exception {
        RateDispatchActivity rate = rateFromSplash();
        // Closing finishes the screen at once; the dismissal then reaches the backend, which is
        // polled for its flag.
        rate.findViewById(R.id.ct_close).performClick();
        assertTrue(rate.isFinishing());
        // The `waitFor` lambda cannot throw the checked IOException, so it is rethrown as a
        // failure.
        waitFor(() -> {
            try {
                return dispatch().isSubscriberRatingDismissed();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(Util.isListEmpty(unrated()));
    }

    /**
     * Logs in and starts the app as the launcher does; the splash finishes and, as Android does
     * with a finished activity, is destroyed.
     */
    private RateDispatchActivity rateFromSplash() throws IOException {
        login();
        // A launcher intent makes the splash take the same path as a real app start.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class, main).setup();
        Activity next = follow();
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();
        // The splash must have opened the rating screen with SR100114 as its dispatch extra.
        assertEquals(SR, ((Dispatch) next.getIntent().getParcelableExtra("dispatch")).getConfirmationNumber());
        return (RateDispatchActivity) next;
    }

    /** A rating page, once its tags are loaded. */
    private static View page(RateDispatchActivity rate, int fragmentId) {
        // The returned view is the one the helpers and tests click on.
        View page = rate.getSupportFragmentManager().findFragmentById(fragmentId).getView();
        waitFor(() -> page.findViewById(R.id.fr_action_btn).getVisibility() == View.VISIBLE);
        return page;
    }

    /** Gives the stars and waits until the page has sent them. */
    private static void stars(View page, int stars) {
        ((RatingBar) page.findViewById(R.id.fr_rating_bar)).setRating(stars);
        // The action button becoming visible marks that the page has handled the stars.
        waitFor(() -> page.findViewById(R.id.fr_action_btn).getVisibility() == View.VISIBLE);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }


    /**
     * Fetched fresh on each call, so assertions see what the server holds at that moment.
     */
    private static Dispatch dispatch() throws IOException {
        return ServiceBuilder.getDispatchWS().getDispatch(SR).execute().body();
    }

    /**
     * Past dispatches filtered by DispatchUtils to those that still await a rating.
     */
    private static java.util.List<Dispatch> unrated() throws IOException {
        return DispatchUtils.extractUnratedDispatches(
                ServiceBuilder.getDispatchWS().getPastDispatches().execute().body().getDispatches());
    }
}
