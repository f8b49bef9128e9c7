/*
 * Orders time slots by day, and within the same day by earlier end time, then by later start time.
 */
package com.lorrenix.subscriber.helpers;

import com.lorrenix.subscriber.entities.TimeSlot;
import com.lorrenix.subscriber.utils.CalendarUtils;

import java.util.Calendar;
import java.util.Comparator;

public class TimeSlotSorter implements Comparator<TimeSlot> {

    @Override
    public int compare(TimeSlot o1, TimeSlot o2) {
        Calendar c1 = o1.getDay();
        Calendar c2 = o2.getDay();
        if (CalendarUtils.isSameDay(c1, c2)) {
            if (o1.getEndTime().before(o2.getEndTime())) {
                return -1;
            } else if (o1.getEndTime().after(o2.getEndTime())) {
                return 1;
            } else if (o1.getStartTime().after(o2.getStartTime())) {
                return -1;
            } else if (o1.getStartTime().before(o2.getStartTime())) {
                return 1;
            }
            return 0;
        }
        // On different days the earlier day comes first; here two slots never compare equal.
        return c1.before(c2) ? -1 : 1;
    }

}
