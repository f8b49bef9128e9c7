/*
 * Runs push handling inside Robolectric: a data message goes to SuperFirebaseMessagingService,
 * which enqueues JobIntentService work, and `runWork` then calls `onHandleWork` directly on a new
 * service for each queued item of the requested class. WorkKeepingJobScheduler records every
 * enqueued job and work item in a static list that is cleared before each test. Notifications are
 * read from the NotificationManager shadow with the confirmation number as tag and 100 as id, and
 * `assertOpens` checks the screen, dispatch and dispatch_action of a notification's tap intent.
 * The token test registers a token, delivers a new one through `onNewToken` and runs the update
 * job.
 */
package com.lorrenix.subscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.OopChargeRequestActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.services.HandlePushDispatchService;
import com.lorrenix.subscriber.services.RegisterPushTokenService;
import com.lorrenix.subscriber.services.SuperFirebaseMessagingService;
import com.lorrenix.subscriber.services.UpdatePushTokenService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** J27 push notifications of dispatch updates and push tokens. */
public class PushTest extends AppTest {

    /**
     * Robolectric's JobScheduler keeps a JobIntentService's job but drops its work item; this one
     * keeps the work too, so the test can run it as the scheduled job would. Set for every test
     * in robolectric.properties, so that all tests share one sandbox and one stub backend.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkKeepingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Each entry is {JobInfo, JobWorkItem}; the list is static so tests can read it without
         * the shadow instance, and `clearWork` empties it before each test.
         */
        static final List<Object[]> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Recording before delegating still lets the job reach the shadow scheduler's own
            // state.
            work.add(new Object[]{job, item});
            return super.enqueue(job, item);
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void clearWork() {
        WorkKeepingJobScheduler.work.clear();
    }

    @Test
    public void pushShowsNotificationThatOpensTheDispatch() throws Exception {
        login();
        HomeActivity home = start(new Intent(app, HomeActivity.class));
        RecyclerView upcoming = home.findViewById(R.id.fa_recycler_view);
        waitFor(() -> upcoming.getAdapter().getItemCount() > 0);
        // The count before the pushes; the push handling refreshes the list, and the cancelled
        // SR100102 must drop out of it.
        int before = upcoming.getAdapter().getItemCount();
        // The back office changes a dispatch, then pushes about the pro on the way.
        assertTrue(ServiceBuilder.getDispatchWS().cancelDispatch("SR100102").execute().isSuccessful());

        push("SR100104", "Your pro is on the way");
        waitFor(() -> upcoming.getAdapter().getItemCount() == before - 1);
        push("SR100107", "You have a charge request");
        push("SR100114", "How did it go?");

        // Each notification keeps its own dispatch and action.
        assertOpens("SR100104", DispatchOverviewActivity.class, 100);
        // -1 is the default passed to `getIntExtra`, so the rating tap intent must carry no
        // dispatch_action.
        assertOpens("SR100114", RateDispatchActivity.class, -1);
        Intent oop = assertOpens("SR100107", DispatchOverviewActivity.class, 101);
        // Tag is the confirmation number and id is 100, so each dispatch has its own notification.
        Notification shown = shadowOf(notifications).getNotification("SR100107", 100);
        assertEquals("You have a charge request", shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification's channel must exist on the manager.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));

        // Tapping the charge notification opens the overview, which opens the charge request.
        Activity overview = start(oop);
        // An overview started with action 101 starts OopChargeRequestActivity itself.
        Intent next = shadowOf(overview).getNextStartedActivity();
        assertEquals(OopChargeRequestActivity.class.getName(), next.getComponent().getClassName());
        // Opening the dispatch removes its notification.
        assertNull(shadowOf(notifications).getNotification("SR100107", 100));
    }

    @Test
    public void pushWhileLoggedOutIsDropped() {
        push("SR100104", "Your pro is on the way");
        // When logged out, no work is enqueued, so `runWork` found nothing to run and no
        // notification was posted.
        assertTrue(WorkKeepingJobScheduler.work.isEmpty());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void newTokenReplacesTheRegisteredOne() throws Exception {
        login();
        // Starts the registration service with flags 0 and start id 1, then waits for the token to
        // be saved.
        Robolectric.buildService(RegisterPushTokenService.class).create().startCommand(0, 1);
        waitFor(() -> !android.text.TextUtils.isEmpty(SubscriberPrefs.getPushToken()));

        // `onNewToken` only enqueues work; `runWork` runs it on the test thread before the token
        // is read back.
        Robolectric.buildService(SuperFirebaseMessagingService.class).create().get().onNewToken("new-token");
        runWork(UpdatePushTokenService.class);
        assertEquals("new-token", SubscriberPrefs.getPushToken());
        // The server now knows the new token.
        assertTrue(ServiceBuilder.getPushNotificationWS().revokePushToken("new-token").execute().isSuccessful());
    }

    /** FCM hands a data message to the app's messaging service; the job then runs its work. */
    private void push(String confirmationNumber, String message) {
        Robolectric.buildService(SuperFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("subscriber@fcm")
                        .addData("confirmationNumber", confirmationNumber)
                        .addData("message", message)
                        .build());
        runWork(HandlePushDispatchService.class);
    }

    /**
     * Runs, then removes, every queued item whose job targets `type`; items for other services
     * stay queued.
     */
    private static void runWork(Class<? extends JobIntentService> type) {
        try {
            // `onHandleWork` is declared protected on JobIntentService; making the base method
            // accessible lets the reflective call dispatch to the subclass's override.
            Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            // Iterates over a copy because matching entries are removed during the loop; work
            // enqueued while an item runs lands in the original list and is not run in this pass.
            for (Object[] job : new ArrayList<>(WorkKeepingJobScheduler.work)) {
                if (((JobInfo) job[0]).getService().getClassName().equals(type.getName())) {
                    WorkKeepingJobScheduler.work.remove(job);
                    onHandleWork.invoke(Robolectric.buildService(type).create().get(), ((JobWorkItem) job[1]).getIntent());
                }
            }
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException, so an exception thrown
            // inside `onHandleWork` also fails the test here.
            throw new AssertionError(e);
        }
    }

    /** The notification's tap intent: the target screen, its dispatch and action. */
    private Intent assertOpens(String confirmationNumber, Class<? extends Activity> screen, int action) {
        // A missing notification comes back as null, and the next line then fails.
        Notification notification = shadowOf(notifications).getNotification(confirmationNumber, 100);
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // The last saved intent is the screen the tap shows; any earlier ones form the back stack
        // beneath it.
        Intent tap = intents[intents.length - 1];
        assertEquals(screen.getName(), tap.getComponent().getClassName());
        assertEquals(confirmationNumber, ((Dispatch) tap.getParcelableExtra("dispatch")).getConfirmationNumber());
        assertEquals(action, tap.getIntExtra("dispatch_action", -1));
        return tap;
    }
}
