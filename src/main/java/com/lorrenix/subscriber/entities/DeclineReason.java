package com.lorrenix.subscriber.entities;

/**
 * A reason the subscriber can give for declining an out-of-pocket charge request. The action
 * tells what the reason needs, e.g. "require_input" asks for extra text, and the reasons are
 * listed by ascending order. toString is the label a spinner shows.
 */
public class DeclineReason {

    private int id;
    private String label;
    private String action;
    private int order;

    public DeclineReason() {
    }

    public DeclineReason(int id, String label) {
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return label;
    }

    public int getId() {
        return id;
    }

    public String getAction() {
        return action;
    }

    public int getOrder() {
        return order;
    }
}
