/*
 * Moshi adapter for Calendar values marked with the CalendarString qualifier, writing them as
 * "yyyy-MM-dd" strings and reading either such dates or four-character "HHmm" times back.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import android.text.TextUtils;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.ToJson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class CalendarStringJsonAdapter {
    @ToJson String serialize(@CalendarString Calendar calendar) {
        if (calendar == null) {
            return null;
        }

        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    @CalendarString
    @FromJson Calendar deserialize(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }

        // Only the length picks the pattern: "0930" parses as 09:30 on the formatter's default
        // date, while any other length is tried as a date.
        DateFormat format = str.length() == 4
            ? new SimpleDateFormat("HHmm", Locale.US)
            : new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Calendar calendar = null;

        try {
            Date date = format.parse(str);
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
        } catch (ParseException e) {
            Timber.e(e);
        }

        return calendar;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @JsonQualifier
    public @interface CalendarString {
    }
}
