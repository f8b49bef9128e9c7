package com.lorrenix.subscriber.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.DispatchOverviewActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.responses.DispatchesResponse;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.DispatchUtils;
import com.lorrenix.subscriber.utils.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import retrofit2.Response;

import timber.log.Timber;

/**
 * Handles the data of an incoming push notification: shows a notification in the Android
 * notification system that, when clicked, opens the app in the proper dispatch screen.
 */
public class HandlePushDispatchService extends JobIntentService {
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Enqueues the work that handles the push message data.
     *
     * @param context the application context.
     * @param intent the intent that contains the push message data.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // Job id 1000 must stay fixed for this class and differ from UpdatePushTokenService's
        // 1001.
        enqueueWork(context, HandlePushDispatchService.class, Codes.JOB_ID_HANDLE_PUSH_DISPATCH, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // push_data is the HashMap put there by SuperFirebaseMessagingService. Without it, or
        // without a confirmation number, nothing is shown.
        if (intent == null || intent.getSerializableExtra("push_data") == null) {
            return;
        }

        HashMap<String, String> data = (HashMap<String, String>) intent.getSerializableExtra("push_data");
        String dispatchConfirmationNumber = data.get("confirmationNumber");
        if (TextUtils.isEmpty(dispatchConfirmationNumber)) {
            return;
        }

        // Built fresh for each work item, so nothing from an earlier push carries over.
        initNotificationBuilder();
        String message = data.get("message");

        // This runs on the JobIntentService worker thread, so the blocking execute() calls are
        // allowed here. An IOException from either request is logged, and no notification is
        // posted.
        try {
            // First check whether the push concerns a dispatch that still has to be rated.
            if (unratedDispatchCheck(message, dispatchConfirmationNumber)) {
                // The push comes to rate a dispatch, we don't need to check its status anymore.
                return;
            }

            // Use the dispatch as returned by the backend instead of the status in the push.
            Response<Dispatch> dispatchResponse = ServiceBuilder.getDispatchWS().getDispatch(dispatchConfirmationNumber).execute();
            // An unsuccessful response posts nothing and sends no broadcast.
            if (dispatchResponse.isSuccessful()) {
                showNotification(message, dispatchResponse.body());
                // Sends a broadcast to let listeners re-fetch the dispatches.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("dispatch_status_updated"));
            }
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    // Get the past dispatches and check if we are to show a notification to rate a dispatch.
    private boolean unratedDispatchCheck(String message, String dispatchConfirmationNumber) throws IOException {
        Response<DispatchesResponse> resp = ServiceBuilder.getDispatchWS().getPastDispatches().execute();
        if (resp.isSuccessful() && resp.body() != null && !Util.isListEmpty(resp.body().getDispatches())) {
            List<Dispatch> unratedDispatches = DispatchUtils.extractUnratedDispatches(resp.body().getDispatches());
            if (Util.isListEmpty(unratedDispatches)) {
                return false;
            }
            for (int i = 0; i < unratedDispatches.size(); i++) {
                Dispatch d = unratedDispatches.get(i);
                String dNumber = d.getConfirmationNumber();
                // The method returns right after moving the match to index 0, so changing the list
                // inside the index loop skips no element.
                if (dispatchConfirmationNumber.equals(dNumber)) {
                    // Move the dispatch to the top of the list
                    unratedDispatches.remove(d);
                    unratedDispatches.add(0, d);
                    // Send notification
                    showNotification(message, unratedDispatches);
                    return true;
                }
            }
        }
        return false;
    }

    // It builds a notification that navigates to the RateDispatchActivity.
    private void showNotification(String message, List<Dispatch> unratedDispatches) {
        notificationBuilder.setContentTitle(message);
        notificationBuilder.setContentIntent(createPendingIntent(unratedDispatches));
        // The tag and id 100 together identify the notification. A rating notification and a
        // status notification for the same dispatch therefore replace each other.
        notificationManager.notify(unratedDispatches.get(0).getConfirmationNumber(), SuperConfig.DISPATCH_NOTIFICATION_ID, notificationBuilder.build());
    }

    // The notification has the dispatch's confirmation number as tag, so a new one replaces the
    // previous notification of the same dispatch. It opens the DispatchOverviewActivity with the proper dispatch.
    private void showNotification(String message, Dispatch dispatch) {
        notificationBuilder.setContentTitle(message);
        notificationBuilder.setContentIntent(createPendingIntent(dispatch));
        notificationManager.notify(dispatch.getConfirmationNumber(), SuperConfig.DISPATCH_NOTIFICATION_ID, notificationBuilder.build());
    }

    private void initNotificationBuilder() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On Android 8 and later the notification is shown only if a channel with this id exists.
        // Auto-cancel removes it once it is tapped.
        notificationBuilder = new NotificationCompat.Builder(this, "dispatch_channel_id");
        notificationBuilder.setSmallIcon(R.drawable.ic_notification_logo);
        notificationBuilder.setColor(ContextCompat.getColor(this, R.color.dodger_blue));
        notificationBuilder.setOngoing(false);
        notificationBuilder.setAutoCancel(true);
    }

    // It opens the RateDispatchActivity with the first unrated dispatch of the list
    private PendingIntent createPendingIntent(List<Dispatch> unratedDispatches) {
        Intent i = new Intent(this, RateDispatchActivity.class);
        i.putExtra("dispatch", unratedDispatches.get(0));
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        // Adds the parent activities declared for the target, so pressing back leads into the app
        // rather than out of it.
        stackBuilder.addNextIntentWithParentStack(i);
        // One request code per dispatch, so each notification keeps its own extras.
        return stackBuilder.getPendingIntent(unratedDispatches.get(0).getId(), getPendingIntentFlags());
    }

    // It opens the DispatchOverviewActivity with the dispatch that triggered the push notification.
    private PendingIntent createPendingIntent(Dispatch dispatch) {
        Intent i = new Intent(this, DispatchOverviewActivity.class);
        i.putExtra("dispatch", dispatch);
        // Only these two statuses add a dispatch_action extra. Any other status opens the screen
        // without one.
        switch (dispatch.getStatus()) {
            case SERVICER_ON_THE_WAY:
                i.putExtra("dispatch_action", Codes.DISPATCH_ACTION_TRACK_PRO);
                break;
            case OOP_CHARGE_REQUEST_PENDING:
                i.putExtra("dispatch_action", Codes.DISPATCH_ACTION_OOP_CHARGE_REQUEST);
                break;
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntentWithParentStack(i);
        return stackBuilder.getPendingIntent(dispatch.getId(), getPendingIntentFlags());
    }

    private int getPendingIntentFlags() {
        // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT alone.
        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent (same
        // dispatch) with the new ones.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
