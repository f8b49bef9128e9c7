/*
 * Mutable holder for a single integer copay amount, which defaults to 0.
 */
package com.lorrenix.subscriber.entities.responses;

public class CopayResponse {
    private int copay;

    public int getCopay() {
        return copay;
    }

    public void setCopay(int copay) {
        this.copay = copay;
    }
}
