/*
 * Converts between epoch-millisecond longs, UTC timestamp strings and Calendar objects, compares
 * and measures dates, and renders them as US-English text. Every method is static and keeps no
 * state; each formatter is built per call. A zero or negative long stands for "no date", so
 * calendarToParcelableTimestamp and the long overload of parcelableTimestampToCalendar turn null
 * into 0 and back.
 */
package com.lorrenix.subscriber.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtils {

    public static Calendar parcelableTimestampToCalendar(long timestamp) {
        // Zero and negative values give null, the same "no date" that
        // calendarToParcelableTimestamp writes as 0.
        if (timestamp <= 0) {
            return null;
        }

        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(timestamp);

        return date;
    }

    public static Calendar parcelableTimestampToCalendar(String dateStr) {
        // Text is read as UTC; parse stops at the end of the pattern, so trailing text such as a
        // zone suffix is ignored. The instant is then held in a default-zone Calendar.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        Calendar date = Calendar.getInstance();
        Date parsedDate;

        try {
            parsedDate = sdf.parse(dateStr);
        } catch (ParseException e) {
            return null;
        }
        date.setTime(parsedDate);
        return date;
    }

    public static long calendarToParcelableTimestamp(Calendar date) {
        if (date != null) {
            return date.getTimeInMillis();
        }

        return 0;
    }

    /**
     * Day-of-year and year come from each Calendar's own time zone; either argument being null
     * gives false.
     */
    public static boolean isSameDay(Calendar date1, Calendar date2) {
        return date1 != null
                && date2 != null
                && date1.get(Calendar.DAY_OF_YEAR) == date2.get(Calendar.DAY_OF_YEAR)
                && date1.get(Calendar.YEAR) == date2.get(Calendar.YEAR);
    }

    /**
     * Get day suffix value (1st, 2nd, 3rd, etc)
     * @param calendar calendar for date
     * @return string contains formatted date
     */
    public static String getFormatted(Calendar calendar) {
        int date = calendar.get(Calendar.DATE);

        SimpleDateFormat dateFormatter;

        // Days 11 to 18 are caught first so 11, 12 and 13 get "th" rather than the suffix their
        // last digit picks; 19 reaches the default "th" anyway.
        if (date > 10 && date < 19) {
            dateFormatter = new SimpleDateFormat("MMM d'th' yyyy", Locale.US);
            return dateFormatter.format(calendar.getTime());
        }

        // For example day 22 gives 22 % 10 = 2, so "nd" is used.
        switch (date % 10) {
            case 1: dateFormatter = new SimpleDateFormat("MMM d'st' yyyy", Locale.US); break;
            case 2: dateFormatter = new SimpleDateFormat("MMM d'nd' yyyy", Locale.US); break;
            case 3: dateFormatter = new SimpleDateFormat("MMM d'rd' yyyy", Locale.US); break;
            default: dateFormatter = new SimpleDateFormat("MMM d'th' yyyy", Locale.US); break;
        }

        return dateFormatter.format(calendar.getTime());
    }

    public static String getTimeFormatted(Calendar calendar) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM d · h:mma", Locale.US);
        return dateFormatter.format(calendar.getTime());
    }

    public static String getIntervalTimeFormatted(Calendar start, Calendar end) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, MMM d, yyyy · ", Locale.US);
        String startDate = dateFormatter.format(start.getTime());
        dateFormatter = new SimpleDateFormat("h:mma", Locale.US);
        String startTime = dateFormatter.format(start.getTime());
        String endTime = dateFormatter.format(end.getTime());

        // Only the start's date is shown, so the end's date is dropped from the text.
        return startDate.concat(startTime).concat(" - ").concat(endTime);
    }

    public static long getHoursDifference(Calendar firstDate, Calendar secondDate) {
        if (firstDate == null || secondDate == null) {
            return 0;
        }

        long diff = secondDate.getTimeInMillis() - firstDate.getTimeInMillis();

        // Integer division truncates toward zero: 90 minutes gives 1, and an earlier second date
        // gives zero or a negative value.
        return diff / 60 / 60 / 1000; // hours difference
    }

    public static Calendar getDatePlusWaitingPeriod(Calendar date, int waitingPeriod) {
        // The copy leaves the caller's Calendar unchanged; adding to DAY_OF_YEAR rolls into later
        // months and years.
        Calendar closingDate = Calendar.getInstance();
        closingDate.setTime(date.getTime());
        closingDate.add(Calendar.DAY_OF_YEAR, waitingPeriod);

        return closingDate;
    }

    public static int getDiffYearsFromNow(Calendar birthday) {
        Calendar today = Calendar.getInstance();
        int yearDiff = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);

        // One is subtracted while this year's birthday has not yet come, giving completed years.
        if (birthday.get(Calendar.MONTH) > today.get(Calendar.MONTH) ||
                (birthday.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && birthday.get(Calendar.DATE) > today.get(Calendar.DATE))) {
            yearDiff--;
        }

        return yearDiff;
    }
}
