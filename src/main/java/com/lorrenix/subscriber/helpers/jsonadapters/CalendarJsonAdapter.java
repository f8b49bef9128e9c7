/*
 * Moshi adapter that writes a Calendar as whole epoch seconds and reads such seconds back into a
 * Calendar.
 */
package com.lorrenix.subscriber.helpers.jsonadapters;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.util.Calendar;

public class CalendarJsonAdapter {
    @ToJson long serialize(Calendar calendar) {
        if (calendar == null) {
            return 0;
        }
        // Integer division drops sub-second precision, so 1999 ms is written as 1.
        return calendar.getTimeInMillis() / 1000L;
    }

    @FromJson Calendar deserialize(long millis) {
        if (millis > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(millis * 1000L);
            return calendar;
        }

        return null;
    }
}
