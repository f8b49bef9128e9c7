/*
 * Holds the folder name and image name returned for an uploaded image; both are read-only.
 */
package com.lorrenix.subscriber.entities.responses;

public class UploadImageResponse {

    private String folderName;
    private String imageName;

    public String getFolderName() {
        return folderName;
    }

    public String getImageName() {
        return imageName;
    }
}
