package com.lorrenix.subscriber.customviews;

/**
 * Interface which is used to check and mark question custom views which has incorrect values(wrong answers for some question)
 */
public interface ErrorQuestionView {

    /**
     * This method is used to check answer to validate it
     * */
    boolean checkValidity();
}
