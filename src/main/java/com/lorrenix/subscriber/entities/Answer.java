/*
 * Holds the text of one question paired with the text of its answer, both read-only.
 */
package com.lorrenix.subscriber.entities;

public class Answer {
    private String questionText;
    private String answerText;

    public String getQuestionText() {
        return questionText;
    }

    public String getAnswerText() {
        return answerText;
    }
}
