/*
 * Groups dispatch log entries under one DispatchStatus. The list of entries decides hasHappened,
 * and the current flag is set only from outside through setCurrent. Use the status constructor for
 * a step with no entries yet, or the item constructor to start a group from its first log entry.
 */
package com.lorrenix.subscriber.entities;

import java.util.ArrayList;
import java.util.List;

public class DispatchStatusWrapper {

    private DispatchStatus status;
    private List<DispatchLogItem> items;
    private boolean current;

    public DispatchStatusWrapper(DispatchStatus status) {
        this.status = status;
        items = new ArrayList<>();
    }

    /**
     * Takes the status from the first item; addItem later appends without checking that further
     * items share this status.
     */
    public DispatchStatusWrapper(DispatchLogItem item) {
        this.status = item.getStatus();
        items = new ArrayList<>();
        items.add(item);
    }

    public DispatchStatus getStatus() {
        return status;
    }

    public List<DispatchLogItem> getItems() {
        return items;
    }

    public void addItem(DispatchLogItem item) {
        items.add(item);
    }

    /**
     * True as soon as at least one log item has been added, whichever constructor was used.
     */
    public boolean hasHappened() {
        return !items.isEmpty();
    }

    public void setCurrent(boolean isCurrent) {
        this.current = isCurrent;
    }

    public boolean isCurrent() {
        return current;
    }
}
