/*
 * Launches system actions from any Context: calling or dialing a number, adding a calendar event,
 * and opening a web page or a Play Store listing. Calendar events take one of two paths. With both
 * calendar permissions granted, the event and a reminder are written straight through the calendar
 * provider. Otherwise an ACTION_INSERT intent hands the prefilled event to the calendar app, and
 * the direct path also falls back to that intent when no matching calendar exists. Play Store
 * opening tries the market scheme first and falls back to the web page, and every method is static
 * with no shared state.
 */
package com.lorrenix.subscriber.helpers;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;
import androidx.core.app.ActivityCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.dialogs.SuperPopupDialog;
import com.lorrenix.subscriber.utils.StringUtil;

import java.util.Calendar;

import timber.log.Timber;

public class AndroidActions {

    public static void callNumber(@NonNull Context context, String number) {
        try {
            Intent callIntent;
            // ACTION_CALL places the call at once and needs CALL_PHONE; without that permission
            // ACTION_DIAL only opens the dialer with the number filled in, so a missing permission
            // never stops the action.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                callIntent = new Intent(Intent.ACTION_CALL);
            } else {
                callIntent = new Intent(Intent.ACTION_DIAL);
            }
            // The number is appended as given after the tel: scheme, so "5551234" becomes
            // tel:5551234.
            callIntent.setData(Uri.parse("tel:" + number));
            context.startActivity(callIntent);
        } catch (Exception e) {
            SuperPopupDialog dialog = new SuperPopupDialog(context);
            dialog.setIcon(R.drawable.ic_toolbar_logo);
            dialog.setTitle(StringUtil.formatPhoneNumber(number));
            dialog.setMessage(R.string.please_call_number);
            dialog.setCancelable(true);
            dialog.setActionButton(R.string.ok_got_it, Dialog::dismiss);
            dialog.show();
        }
    }

    /**
     * Always opens the dialer without placing the call, and unlike callNumber it catches nothing,
     * so an ActivityNotFoundException reaches the caller.
     */
    public static void dialNumber(@NonNull Context context, String number) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));
        context.startActivity(callIntent);
    }

    public static void addEventToCalendar(@NonNull Context context, @NonNull Calendar begin, @NonNull Calendar end,
                                              @NonNull String title, @Nullable String description, @Nullable String location) {
        // Both read and write are required because the direct path queries the calendar list
        // before inserting; if either is missing the intent path is taken.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            addEventWithPermissions(context, begin, end, title, description, location);
        } else {
            addEventWithoutPermissions(context, begin, end, title, description, location);
        }
    }

    @RequiresPermission(allOf = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR})
    private static void addEventWithPermissions(@NonNull Context context, @NonNull Calendar begin, @NonNull Calendar end,
                                                @NonNull String title, @Nullable String description, @Nullable String location) {
        // The calendar id is resolved before any write so the event lands in the matched calendar.
        // With no such calendar the calendar app's own insert screen opens instead.
        long calId = getCalendarId(context);
        if (calId == -1) {
            addEventWithoutPermissions(context, begin, end, title, description, location);
            return;
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Start and end are stored as epoch milliseconds, and only the time zone of begin is
        // recorded as the event zone, so end is taken to share it.
        values.put(CalendarContract.Events.DTSTART, begin.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND, end.getTimeInMillis());
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.CALENDAR_ID, calId);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, begin.getTimeZone().getID());

        Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI, values);
        // The provider returns the new event's URI, whose last path segment is its numeric row id;
        // the reminder needs that id to attach to the event.
        long eventID = Long.parseLong(uri.getLastPathSegment());
        try {
            ContentValues reminders = new ContentValues();
            // A single alert reminder, set 60 minutes before the event starts.
            reminders.put(CalendarContract.Reminders.MINUTES, 60);
            reminders.put(CalendarContract.Reminders.EVENT_ID, eventID);
            reminders.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
            cr.insert(CalendarContract.Reminders.CONTENT_URI, reminders);

            SuperToast.show(context, context.getString(R.string.added_to_calendar_suffix, title), R.style.ToastSuccess);
        } catch (Exception e) {
            SuperToast.show(context, R.string.error_general, R.style.ToastError);
        }
    }

    /**
     * Returns the id of the first calendar whose account name equals its owner account. If no row
     * matches, -1 is returned.
     */
    @RequiresPermission(allOf = {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR})
    private static long getCalendarId(@NonNull Context context) {
        long calId = -1;
        Cursor cursor = context.getContentResolver()
                .query(CalendarContract.Calendars.CONTENT_URI,
                        new String[]{
                                CalendarContract.Calendars._ID,
                                CalendarContract.Calendars.NAME,
                                CalendarContract.Calendars.ACCOUNT_NAME,
                                CalendarContract.Calendars.ACCOUNT_TYPE,
                                CalendarContract.Calendars.OWNER_ACCOUNT,
                                "calendar_displayName"},
                        null, null, null);
        try {
            // Rows are scanned in the order the provider returns them, and each one is logged at
            // debug level before it is tested.
            while (cursor.moveToNext()) {
                Timber.d("ID: %s --- Name: %s --- AccName: %s --- AccType: %s --- Owner: %s --- DisplayName: %s",
                        cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
                String accName = cursor.getString(2);
                String ownAcc = cursor.getString(4);
                // Rows with a null account name are skipped; the first match wins and ends the
                // scan, so later matching calendars are never used.
                if (accName != null && accName.equals(ownAcc)) {
                    calId = Long.parseLong(cursor.getString(0));
                    break;
                }
            }
        } finally {
            // Closed in finally so the cursor is released even when parsing the id throws.
            cursor.close();
        }
        return calId;
    }

    private static void addEventWithoutPermissions(@NonNull Context context, @NonNull Calendar begin, @NonNull Calendar end,
                                                   @NonNull String title, @Nullable String description, @Nullable String location) {
        // Needs no calendar permission: the calendar app shows the prefilled event and the user
        // saves or edits it there.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin.getTimeInMillis())
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end.getTimeInMillis())
                .putExtra(CalendarContract.Events.TITLE, title);

        // A null or empty description or location is left out instead of being sent as an empty
        // extra.
        if (!TextUtils.isEmpty(description)) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, description);
        }
        if (!TextUtils.isEmpty(location)) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
        }

        context.startActivity(intent);
    }

    public static void openUrl(@NonNull Context context, @NonNull String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(browserIntent);
    }

    public static void openGooglePlay(@NonNull Context context, @NonNull String packageName) {
        try {
            // The market: scheme opens the store app; when no app handles it an
            // ActivityNotFoundException is thrown, and the same listing opens as a web page
            // instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void openSuperGooglePlay(@NonNull Context context) {
        String packageName = context.getPackageName();
        // Build-variant suffixes are stripped so the listing of the base package opens, e.g.
        // com.x.app.debug becomes com.x.app; replace removes each suffix wherever it appears in
        // the name, not only at the end.
        packageName = packageName.replace(".acceptance", "");
        packageName = packageName.replace(".debug", "");
        packageName = packageName.replace(".development", "");
        packageName = packageName.replace(".demo", "");
        openGooglePlay(context, packageName);
    }

}
