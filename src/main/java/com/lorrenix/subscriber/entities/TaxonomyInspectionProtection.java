package com.lorrenix.subscriber.entities;

/**
 * How a property's inspection protection covers one taxonomy node, with a note for the
 * subscriber.
 */
public class TaxonomyInspectionProtection {

    private TaxonomyCoverageStatus coverageStatus;
    private String note;

    public TaxonomyCoverageStatus getCoverageStatus() {
        return coverageStatus;
    }

    public String getNote() {
        return note;
    }
}
