/*
 * Decline request that holds a decline reason id and additional reason text, both set only in the
 * constructor.
 */
package com.lorrenix.subscriber.entities.requests;

public class OopChargeDeclineRequest {
    private int declineReasonId;
    private String declineReasonAdditional;

    public OopChargeDeclineRequest(int declineReasonId, String declineReasonAdditional) {
        this.declineReasonId = declineReasonId;
        this.declineReasonAdditional = declineReasonAdditional;
    }
}
