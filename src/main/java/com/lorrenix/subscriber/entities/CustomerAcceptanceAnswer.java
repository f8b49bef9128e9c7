package com.lorrenix.subscriber.entities;

/**
 * A reason the subscriber can pick when saying the service is not complete. A free-text answer
 * also sends what the subscriber typed. toString is the label a spinner shows.
 */
public class CustomerAcceptanceAnswer {

    private int id;
    private String label;
    private boolean freeText;
    private int order;

    public CustomerAcceptanceAnswer() {
    }

    public CustomerAcceptanceAnswer(int id, String label, boolean freeText, int order) {
        this.id = id;
        this.label = label;
        this.freeText = freeText;
        this.order = order;
    }

    @Override
    public String toString() {
        return label;
    }

    public int getId() {
        return id;
    }

    public boolean isFreeText() {
        return freeText;
    }
}
