/*
 * Read-only holder for a list of image strings and a list of Answer objects; it has no setters.
 */
package com.lorrenix.subscriber.entities.responses;

import com.lorrenix.subscriber.entities.Answer;

import java.util.List;

public class AnswerResponse {
    private List<String> images;
    private List<Answer> answers;

    public List<String> getImages() {
        return images;
    }

    public List<Answer> getAnswers() {
        return answers;
    }
}
