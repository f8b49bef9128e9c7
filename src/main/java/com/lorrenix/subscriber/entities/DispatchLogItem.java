package com.lorrenix.subscriber.entities;

/**
 * One entry of a dispatch's activity log. createdAt is the server's text timestamp (e.g.
 * "2021-03-04T10:05:00.000", UTC), read with CalendarUtils.parcelableTimestampToCalendar. Empty
 * texts leave the app's own step texts in place.
 */
public class DispatchLogItem {

    private DispatchStatus status;
    private String title;
    private String description;
    private String warningMessage;
    private String createdAt;

    public DispatchStatus getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getWarningMessage() {
        return warningMessage;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
