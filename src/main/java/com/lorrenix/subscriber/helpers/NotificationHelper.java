/*
 * Creates the notification channel used for dispatch alerts and cancels dispatch notifications.
 * Channel creation runs only on Android O and later, where channels exist, and it should happen
 * before any dispatch notification is posted so that the channel id resolves. A dispatch
 * notification is identified by its confirmation number as tag together with the shared
 * SuperConfig id, so cancelling one leaves the others in place.
 */
package com.lorrenix.subscriber.helpers;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.entities.Dispatch;

public class NotificationHelper {

    public static void createNotificationChannels(@NonNull Context context) {
        // Earlier versions have no channels, so there is nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        createDispatchNotificationChannel(context);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private static void createDispatchNotificationChannel(@NonNull Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channelName = context.getString(R.string.sys_notif_dispatch_channel_name);
        String description = context.getString(R.string.sys_notif_dispatch_channel_description);
        // High importance lets the alert appear as a heads-up notification.
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // Dispatch notifications must be posted to this exact channel id; creating a channel whose
        // id already exists only updates its name and description, so calling this again does no
        // harm.
        NotificationChannel notificationChannel = new NotificationChannel("dispatch_channel_id", channelName, importance);
        notificationChannel.setDescription(description);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(ContextCompat.getColor(context, R.color.dodger_blue));
        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static void removeDispatchNotification(@NonNull Context context, String confirmationNumber) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancel matches both tag and id, so only the notification posted under this confirmation
        // number is removed.
        notificationManager.cancel(confirmationNumber, SuperConfig.DISPATCH_NOTIFICATION_ID);
    }

    public static void removeDispatchNotification(@NonNull Context context, @NonNull Dispatch dispatch) {
        removeDispatchNotification(context, dispatch.getConfirmationNumber());
    }

    public static void removeAllNotification(@NonNull Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, dispatch or not.
        notificationManager.cancelAll();
    }
}
