/*
 * Holds one charge request. It carries a status, an amount, credit, reward and concession figures,
 * decline details and a snapshot list of line elements. The class is Serializable, and so is
 * ChargeRequestElement, so a whole request with its snapshot can be serialized together.
 */
package com.lorrenix.subscriber.entities;

import java.io.Serializable;
import java.util.List;

public class ChargeRequestDetails implements Serializable {
    private int id;
    private String status;
    private int amount;

    private int accountCredits;
    private int serviceRewards;
    private int concession;
    private int chargeId;

    private String declineReasonID;
    private String declineReason;
    private String email;
    private String declineReasonAction;

    private List<ChargeRequestElement> snapshot;

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public int getAmount() {
        return amount;
    }

    public int getAccountCredits() {
        return accountCredits;
    }

    public int getServiceRewards() {
        return serviceRewards;
    }

    public int getConcession() {
        return concession;
    }

    public String getDeclineReasonAction() {
        return declineReasonAction;
    }

    public List<ChargeRequestElement> getSnapshot() {
        return snapshot;
    }

    /**
     * Calls equalsIgnoreCase on the literal rather than on the field. So "PENDING" returns true,
     * and a null status returns false instead of throwing.
     */
    public boolean isPending() {
        return "pending".equalsIgnoreCase(status);
    }
}
