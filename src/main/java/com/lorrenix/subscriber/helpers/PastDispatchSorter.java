/*
 * Orders dispatches by start time, newest first, with dispatches lacking a start time placed after
 * all timed ones. Between two untimed dispatches a completed one comes first; otherwise they
 * compare equal and keep their relative order under a stable sort.
 */
package com.lorrenix.subscriber.helpers;

import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;

import java.util.Calendar;
import java.util.Comparator;

public class PastDispatchSorter implements Comparator<Dispatch> {

    @Override
    public int compare(Dispatch o1, Dispatch o2) {
        Calendar c1 = o1.getStarting();
        Calendar c2 = o2.getStarting();
        if (c1 == null && c2 == null) {
            if (o1.getStatus() == DispatchStatus.COMPLETED && o2.getStatus() != DispatchStatus.COMPLETED) {
                return -1;
            } else if (o2.getStatus() == DispatchStatus.COMPLETED && o1.getStatus() != DispatchStatus.COMPLETED) {
                return 1;
            } else {
                return 0;
            }
        } else if (c1 == null) {
            return 1;
        } else if (c2 == null) {
            return -1;
        }
        // The arguments are reversed to sort descending, so a later start sorts earlier.
        return c2.compareTo(c1);
    }

}
