/*
 * Accept request that carries only the CVC update token info string.
 */
package com.lorrenix.subscriber.entities.requests;

public class OopChargeAcceptRequest {
    private final String cvcUpdateTokenInfo;

    public OopChargeAcceptRequest(String cvcUpdateTokenInfo) {
        this.cvcUpdateTokenInfo = cvcUpdateTokenInfo;
    }
}
