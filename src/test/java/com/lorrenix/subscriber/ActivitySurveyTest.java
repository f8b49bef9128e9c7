/*
 * Drives the Activity tab of the dispatch overview screen against the stub backend and checks when
 * its feedback dialog appears, what answering or closing it records, and how it behaves across
 * stop and restart. Each test logs in, fetches dispatch SR100103 through the app's service, then
 * opens the overview screen one or more times, and a first open serves only to count as a visit.
 * The private survey helper looks for the dialog in the child fragment manager of the tab tagged
 * f0. Tests that need control of the lifecycle build their own controller and destroy it in a
 * finally block.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.dialogs.FeatureFeedbackDialog;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.IOException;
import java.time.Duration;

/**
 * J15: the Activity tab's survey, shown from the second visit on until it is answered or closed.
 */
public class ActivitySurveyTest extends AppTest {

    @Test
    public void surveySentOnceFromTheSecondVisit() throws Exception {
        login();
        // The same dispatch object goes into every open, so each visit is to the one dispatch.
        Dispatch dispatch = ServiceBuilder.getDispatchWS().getDispatch("SR100103").execute().body();
        // On the first visit survey waits its full second and gets nothing back.
        assertNull(survey(open(dispatch)));

        FeatureFeedbackDialog survey = survey(open(dispatch));
        survey.getView().findViewById(R.id.dff_yes_button).performClick();
        visibleWithText(survey.getView(), "Clear timeline").performClick();
        ((EditText) survey.getView().findViewById(R.id.dff_comment_edit_text)).setText("Very clear");
        survey.getView().findViewById(R.id.dff_send_button).performClick();
        String thanks = survey.getString(R.string.dff_thank_you);
        // The thank-you toast marks the end of the send; waitFor keeps running the looper until
        // the reply's callback shows it.
        waitFor(() -> thanks.equals(toast()));
        // The flag is read back from the backend and not from local prefs, so this checks that the
        // answer reached the stub.
        assertTrue(ServiceBuilder.getSubscriberWS().getSubscriberData().execute().body().isActivitySurveyShown());

        // A third visit, after answering, must not show the survey again.
        assertNull(survey(open(dispatch)));
    }

    @Test
    public void closingTheSurveyDismissesIt() throws Exception {
        login();
        Dispatch dispatch = ServiceBuilder.getDispatchWS().getDispatch("SR100103").execute().body();
        // This first open only counts as a visit, so its result is ignored.
        open(dispatch);
        FeatureFeedbackDialog survey = survey(open(dispatch));
        survey.getView().findViewById(R.id.dff_close).performClick();
        // The local flag is awaited first, and the backend's copy is checked after it.
        waitFor(SubscriberPrefs::isActivitySurveyShown);
        assertTrue(ServiceBuilder.getSubscriberWS().getSubscriberData().execute().body().isActivitySurveyShown());
        assertNull(survey(open(dispatch)));
    }

    @Test
    public void surveyDueWhenTheScreenIsLeftShowsOnReturn() throws Exception {
        login();
        Dispatch dispatch = ServiceBuilder.getDispatchWS().getDispatch("SR100103").execute().body();
        open(dispatch);
        // The screen's animations don't move the clock: only the test does.
        ShadowChoreographer.setPaused(true);
        // The controller is built here rather than by start(), so the test owns its lifecycle; it
        // is not in the base class's list, hence the destroy in finally.
        ActivityController<DispatchOverviewActivity> controller = Robolectric.buildActivity(
                DispatchOverviewActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                        DispatchOverviewActivity.class).putExtra("dispatch", dispatch)).setup();
        try {
            // 100 ms of looper time is enough for the tab to resume but less than the survey's
            // delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("f0").isResumed());
            // Left before the survey's 500 ms have passed, and back later.
            controller.pause().stop();
            // The looper advances a full second while the screen is stopped, so the survey comes
            // due while the screen is away.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            controller.restart().resume();
            // After resume the due survey must appear rather than be lost.
            assertNotNull(survey(controller.get()));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void problemAnsweredBeforeTheTagsArriveIsSentWithATag() throws Exception {
        login();
        Dispatch dispatch = ServiceBuilder.getDispatchWS().getDispatch("SR100103").execute().body();
        open(dispatch);
        ActivityController<DispatchOverviewActivity> controller = Robolectric.buildActivity(DispatchOverviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DispatchOverviewActivity.class).putExtra("dispatch", dispatch));
        // "No" is tapped as soon as the survey shows, before its tags can come in.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f instanceof FeatureFeedbackDialog) {
                    v.findViewById(R.id.dff_no_button).performClick();
                }
            }
        }, true);
        try {
            // setup creates and resumes the screen, and by the time survey returns the callback
            // has already tapped No.
            FeatureFeedbackDialog survey = survey(controller.setup().get());
            // A one-element array lets the lambda store the view it finds.
            View[] tag = new View[1];
            // The Confusing tag showing up is taken as the tags having arrived after No was
            // already chosen.
            waitFor(() -> (tag[0] = visibleWithText(survey.getView(), "Confusing")) != null);
            View send = survey.getView().findViewById(R.id.dff_send_button);
            // With No chosen and no tag picked yet, Send must stay disabled.
            assertFalse(send.isEnabled());
            tag[0].performClick();
            send.performClick();
            String thanks = survey.getString(R.string.dff_thank_you);
            waitFor(() -> thanks.equals(toast()));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void surveySentAsTheScreenIsLeftClosesOnItsReply() throws Exception {
        login();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DispatchOverviewActivity.class)
                .putExtra("dispatch", ServiceBuilder.getDispatchWS().getDispatch("SR100103").execute().body());
        // start() makes the first visit and leaves that activity to the base class's teardown; the
        // controller below is the second visit, which the test stops and restarts.
        start(intent);
        ActivityController<DispatchOverviewActivity> controller = Robolectric.buildActivity(DispatchOverviewActivity.class, intent).setup();
        try {
            FeatureFeedbackDialog survey = survey(controller.get());
            survey.getView().findViewById(R.id.dff_yes_button).performClick();
            survey.getView().findViewById(R.id.dff_send_button).performClick();
            // The screen is stopped right after Send, before the reply can come in.
            controller.pause().stop();
            // The reply is handled while the screen is stopped, which sets the local flag.
            waitFor(SubscriberPrefs::isActivitySurveyShown);
            controller.restart().resume();
            // On return the dialog must have been closed by that reply instead of being left on
            // screen.
            assertNull(survey(controller.get()));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    private DispatchOverviewActivity open(Dispatch dispatch) throws IOException {
        return start(new Intent(RuntimeEnvironment.getApplication(), DispatchOverviewActivity.class)
                .putExtra("dispatch", dispatch));
    }

    /** The survey shown on the Activity tab within a second, or null. */
    private static FeatureFeedbackDialog survey(DispatchOverviewActivity overview) {
        // Deadline one second ahead: the condition turns true once a dialog with a view is found
        // or the deadline passes. With no dialog, waitFor returns after about 1000 ms and null is
        // returned, never reaching waitFor's 15 s failure.
        long end = System.currentTimeMillis() + 1000;
        FeatureFeedbackDialog[] found = new FeatureFeedbackDialog[1];
        waitFor(() -> {
            Fragment activityTab = overview.getSupportFragmentManager().findFragmentByTag("f0");
            // The tab may not be attached yet, hence the null check; the cast assumes the tag
            // holds a FeatureFeedbackDialog.
            found[0] = activityTab == null ? null : (FeatureFeedbackDialog) activityTab
                    .getChildFragmentManager().findFragmentByTag("feature_feedback_tag");
            // A view is required as well, because callers call getView on the result straight
            // away.
            return (found[0] != null && found[0].getView() != null) || System.currentTimeMillis() > end;
        });
        return found[0];
    }
}
