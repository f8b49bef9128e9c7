/*
 * Identifies an uploaded image to delete by its name, the taxonomy question it belongs to, and its
 * folder name.
 */
package com.lorrenix.subscriber.entities.requests;

public class DeleteImageRequest {
    private final String imageName;
    private final int taxonomyQuestionId;
    private final String folderName;

    public DeleteImageRequest(String imageName, int taxonomyQuestionId, String folderName) {
        this.imageName = imageName;
        this.taxonomyQuestionId = taxonomyQuestionId;
        this.folderName = folderName;
    }
}
