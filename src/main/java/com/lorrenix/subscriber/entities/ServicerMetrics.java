/*
 * Holds a servicer's dispatch count and average rating; both getters turn a null field into zero,
 * so callers read 0 and 0.0 instead of null, even after setAverageRating(null).
 */
package com.lorrenix.subscriber.entities;

public class ServicerMetrics {
    private Integer numberOfDispatches;
    private Double averageRating;

    public ServicerMetrics() {}

    public Integer getNumberOfDispatches() {
        return numberOfDispatches == null ? 0 : numberOfDispatches;
    }

    public Double getAverageRating() {
        return averageRating == null ? 0d : averageRating;
    }

    public void setAverageRating(final Double averageRating) {
        this.averageRating = averageRating;
    }
}
