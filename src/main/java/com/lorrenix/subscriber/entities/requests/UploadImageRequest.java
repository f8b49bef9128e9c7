/*
 * Image upload body with the image string, the taxonomy question it answers, an optional folder
 * name and the file extension.
 */
package com.lorrenix.subscriber.entities.requests;

public class UploadImageRequest {
    private final String image;
    private final int taxonomyQuestionId;
    private final String folderName;
    private final String extension;

    /**
     * Form without a folder, so folderName stays null; the four-argument form takes the folder
     * name explicitly.
     */
    public UploadImageRequest(String image, int taxonomyQuestionId, String extension) {
        this.image = image;
        this.taxonomyQuestionId = taxonomyQuestionId;
        this.folderName = null;
        this.extension = extension;
    }

    public UploadImageRequest(String image, int taxonomyQuestionId, String folderName, String extension) {
        this.image = image;
        this.taxonomyQuestionId = taxonomyQuestionId;
        this.folderName = folderName;
        this.extension = extension;
    }
}
