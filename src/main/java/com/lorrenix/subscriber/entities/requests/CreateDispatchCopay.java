/*
 * Immutable pair of copay amounts in account credits and service rewards, which
 * CreateDispatchRequest builds from the wrapper's deductions.
 */
package com.lorrenix.subscriber.entities.requests;

public class CreateDispatchCopay {
    private final int copayAccountCredits;
    private final int copayServiceRewards;

    public CreateDispatchCopay(int copayAccountCredits, int copayServiceRewards) {
        this.copayAccountCredits = copayAccountCredits;
        this.copayServiceRewards = copayServiceRewards;
    }
}
