/*
 * OCR request whose path comes from formatting SuperConfig.OCR_URL_PLACEHOLDER with the subscriber
 * id, then the folder name. The confirmation number stays null.
 */
package com.lorrenix.subscriber.entities.requests;

import com.lorrenix.subscriber.constants.SuperConfig;

public class OcrRequest {
    private final String confirmationNumber = null;
    private final String subscriberAtAddress;
    private final String path;

    public OcrRequest(String subscriberId, String folderName) {
        this.subscriberAtAddress = "";
        this.path = String.format(SuperConfig.OCR_URL_PLACEHOLDER, subscriberId, folderName);
    }
}
