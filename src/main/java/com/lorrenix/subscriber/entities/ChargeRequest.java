package com.lorrenix.subscriber.entities;

import java.util.List;

/**
 * One charge of a dispatch, with the charge requests made for it.
 */
public class ChargeRequest {

    private List<ChargeRequestDetails> chargeRequests;

    public List<ChargeRequestDetails> getChargeRequests() {
        return chargeRequests;
    }
}
