/*
 * Holds three integer savings figures; only coveredBySuper and savedAmount have getters.
 */
package com.lorrenix.subscriber.entities.responses;

public class SavingsResponse {

    private int coveredBySuper;
    private int savings;
    private int savedAmount;

    public int getCoveredBySuper() {
        return coveredBySuper;
    }

    public int getSavedAmount() {
        return savedAmount;
    }

}
