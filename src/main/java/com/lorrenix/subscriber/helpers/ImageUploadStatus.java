/*
 * Stages an image upload can be in: started, finished or cancelled.
 */
package com.lorrenix.subscriber.helpers;

public enum ImageUploadStatus {
    STARTED, FINISHED, CANCELLED
}
