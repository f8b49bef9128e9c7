/*
 * Applies business rules to dispatches and subscriptions. It picks completed dispatches still
 * awaiting a subscriber rating and works out the date coverage starts, formatting it as a warning
 * while that date is ahead. It decides whether an HVAC cooling request needs extra handling and
 * tells recalls from normal dispatches. The cooling warning needs three things at once: no
 * enhanced HVAC optional coverage item, a plan year at or after 2022 parsed from the end of the
 * Stripe plan id, and plan coverage other than LUX. Date arithmetic and formatting go through
 * CalendarUtils.
 */
package com.lorrenix.subscriber.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.entities.Coverage;
import com.lorrenix.subscriber.entities.CreateDispatchWrapper;
import com.lorrenix.subscriber.entities.CustomerAcceptanceStatus;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.DispatchStatus;
import com.lorrenix.subscriber.entities.OptionalCoverageItem;
import com.lorrenix.subscriber.entities.ReportType;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.entities.WarrantyType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DispatchUtils {

    private static final String DISPATCH_TYPE_RECALL = "recall";

    private static final int COVERAGE_STARTING_YEAR_DEFAULT = 2021;
    private static final int COVERAGE_STARTING_YEAR_R22 = 2022;

    private static final String TAXONOMY_HVAC = "HVAC";
    private static final String TAXONOMY_COOLING = "Cooling";
    private static final String COVERAGE_ENHANCED_HVAC = "Enhanced HVAC Incompatibility Coverage";

    public static List<Dispatch> extractUnratedDispatches(List<Dispatch> dispatches) {
        // Null or empty input gives null, while a non-empty list with no match gives an empty
        // list, so callers must handle both.
        if (Util.isListEmpty(dispatches)) {
            return null;
        }

        List<Dispatch> filteredDispatches = new ArrayList<>();

        for (Dispatch dispatch : dispatches) {
            // Every condition must hold; a rating of null or 0 both count as unrated, and the
            // acceptance null check has to come before the two status reads.
            if (dispatch.getStatus() == DispatchStatus.COMPLETED
                    && dispatch.getCreatedAt().getTimeInMillis() > SuperConfig.NEW_DISPATCH_RATING_TIMESTAMP // 2020-01-22 00:00
                    && (dispatch.getSubscriberRating() == null || dispatch.getSubscriberRating() == 0)
                    && !dispatch.isSubscriberRatingDismissed()
                    && dispatch.isServicerCanSolveIssue() // skip dispatches where servicer can't solve issue
                    && dispatch.getCustomerAcceptance() != null // skip dispatches without customer acceptance
                    && (dispatch.getCustomerAcceptance().getStatus() == CustomerAcceptanceStatus.YES
                        || dispatch.getCustomerAcceptance().getStatus() == CustomerAcceptanceStatus.EXPIRED)) {

                    filteredDispatches.add(dispatch);
            }
        }

        return filteredDispatches;
    }

    public static String getCoverageWarning(ReportType reportType, Subscription subscription) {
        Calendar coverageApplicableDate;

        // Trial plans use the closing date; all others use the start date plus the waiting period
        // in days.
        if ((subscription.getPlan() != null) && (subscription.getPlan().getWarrantyType() == WarrantyType.TRIAL)) {
            coverageApplicableDate = subscription.getClosingDate();
        } else {
            coverageApplicableDate = CalendarUtils.getDatePlusWaitingPeriod(subscription.getStartDate(), subscription.getWaitingPeriod());
        }

        // A warning appears only while the coverage date is still in the future; MAINTENANCE never
        // warns, and the null type passed by the one-argument overload counts as non-maintenance.
        if ((reportType != ReportType.MAINTENANCE) && coverageApplicableDate.after(Calendar.getInstance())) {
            return CalendarUtils.getFormatted(coverageApplicableDate);
        } else {
            return null;
        }
    }

    public static String getCoverageWarning(Subscription subscription) {
        return getCoverageWarning(null, subscription);
    }

    public static boolean shouldMakeAdditionalCallsForR22(Dispatch dispatch) {
        // Both overloads compare exact, case-sensitive names; a null level or name throws
        // NullPointerException.
        return (dispatch.getDispatchTaxonomy().getLevel1().equals(TAXONOMY_HVAC)
                && dispatch.getDispatchTaxonomy().getLevel2().equals(TAXONOMY_COOLING));
    }

    public static boolean shouldMakeAdditionalCallsForR22(CreateDispatchWrapper createDispatchWrapper) {
        return (createDispatchWrapper.getLevel1Taxonomy().getName().equals(TAXONOMY_HVAC)
                && createDispatchWrapper.getLevel2Taxonomy().getName().equals(TAXONOMY_COOLING));
    }

    public static boolean shouldShowHvacCoolingWarning(Subscription subscription, @Nullable List<OptionalCoverageItem> optionalCoverageItems) {
        if ((subscription == null) || (subscription.getPlan() == null)) {
            return false;
        }

        // A plan id without a numeric four-character suffix counts as 2021 and so never triggers
        // the warning.
        return !hasEnhancedHvacCovered(optionalCoverageItems)
                && (getYearFromStripePlanId(subscription.getPlan().getStripePlanId()) >= COVERAGE_STARTING_YEAR_R22)
                && (subscription.getPlan().getCoverage() != Coverage.LUX);
    }

    private static boolean hasEnhancedHvacCovered(@Nullable List<OptionalCoverageItem> optionalCoverageItems) {
        if (optionalCoverageItems == null) {
            return false;
        }

        for (OptionalCoverageItem coverageItem : optionalCoverageItems) {
            // Matching is by exact name; an item with a null name throws.
            if (coverageItem.getName().equals(COVERAGE_ENHANCED_HVAC)) {
                return true;
            }
        }

        return false;
    }

    private static int getYearFromStripePlanId(String stripePlanId) {
        int year = COVERAGE_STARTING_YEAR_DEFAULT;

        try {
            // The id must be longer than four characters; an id ending in "2023" yields 2023,
            // while one ending in letters hits the ignored NumberFormatException and keeps the
            // default. A null id throws NullPointerException, which is not caught.
            if (stripePlanId.length() > 4) {
                year = Integer.parseInt(stripePlanId.substring(stripePlanId.length() - 4));
            }
        } catch (NumberFormatException ignored) {}
        return year;
    }

    public static boolean isDispatchRecall(Dispatch dispatch) {
        // dispatch is not recall if original dispatch doesn't exist
        if (dispatch.getOriginalDispatch() == null) {
            return false;
        }

        // dispatch is not recall if confirmation number is empty
        if (TextUtils.isEmpty(dispatch.getOriginalDispatch().getConfirmationNumber())) {
            return false;
        }

        // Putting the constant first makes a null dispatch type give false.
        return DISPATCH_TYPE_RECALL.equals(dispatch.getDispatchType());
    }
}
