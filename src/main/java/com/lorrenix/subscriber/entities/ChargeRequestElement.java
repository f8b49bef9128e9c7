/*
 * Describes one line of a charge request: its costs, coverage text, charge status and an optional
 * five-level repair item path. The nested Levels type turns that path into a single string.
 * getRepairItemLabel uses that string first and falls back to the custom item name only when the
 * path is empty.
 */
package com.lorrenix.subscriber.entities;

import com.lorrenix.subscriber.utils.StringUtil;

import java.io.Serializable;

public class ChargeRequestElement implements Serializable {
    private int id;
    private int totalCost;
    private int outOfPocket;
    private String covered;
    private String customRepairItem;
    private Levels repairItemLevels;
    private String chargeStatus;

    public int getTotalCost() {
        return totalCost;
    }

    public int getOutOfPocket() {
        return outOfPocket;
    }

    public String getCovered() {
        return covered;
    }

    public String getCustomRepairItem() {
        return customRepairItem;
    }

    public String getChargeStatus() {
        return chargeStatus;
    }

    /**
     * Uses the joined levels when that string is non-empty. Otherwise it returns customRepairItem,
     * or "[Custom]" when that is null. repairItemLevels itself must be non-null, or the toString
     * call throws.
     */
    public String getRepairItemLabel() {
        if (repairItemLevels.toString().isEmpty()) {
            return (customRepairItem == null ? "[Custom]" : customRepairItem);
        } else {
            return repairItemLevels.toString();
        }
    }

    public boolean isPending() {
        return "pending".equalsIgnoreCase(chargeStatus);
    }

    public boolean isPaid() {
        return "paid".equalsIgnoreCase(chargeStatus);
    }

    /**
     * Five repair item levels, read from level1 to level5, that make up one path.
     */
    public static class Levels implements Serializable {
        String level1;
        String level2;
        String level3;
        String level4;
        String level5;

        @Override
        public String toString() {
            // Passes the five levels in order to StringUtil.stringAppender, with " / " and null as
            // the first two arguments.
            return StringUtil.stringAppender(" / ", null, level1, level2, level3, level4, level5);
        }
    }
}
