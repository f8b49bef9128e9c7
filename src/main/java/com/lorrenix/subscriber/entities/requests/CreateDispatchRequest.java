/*
 * Flattens a CreateDispatchWrapper into the fields of a dispatch creation request, with a fixed
 * creationSource. The constructor reads the wrapper in one pass: the three chosen time slots, the
 * problem text and taxonomy data, answers, notes, the credit card id and the copay deductions.
 * When the wrapper has a related dispatch, the constructor wraps it in a new Dispatch. A null
 * wrapper field is copied through as null, except in the few guarded cases.
 */
package com.lorrenix.subscriber.entities.requests;

import android.text.TextUtils;

import com.lorrenix.subscriber.entities.CreateDispatchWrapper;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.ReportType;
import com.lorrenix.subscriber.entities.TaxonomyAnswer;

import java.util.List;

public class CreateDispatchRequest {
    private final String creationSource = "subscriber-android";
    private ReportType reportType;
    private int preferredTimeSlot1Id;
    private int preferredTimeSlot2Id;
    private int preferredTimeSlot3Id;
    private String problem;
    private Integer problemId;
    private int taxonomyId;
    private String product;
    private String problemReportAnswerFolderName;
    private List<TaxonomyAnswer> answers;
    private String subscriberNotes;
    private final int subscriberCreditCardId;
    private CreateDispatchCopay copay;
    private Dispatch chosenRelatedDispatch;

    public CreateDispatchRequest(CreateDispatchWrapper wrapper) {
        reportType = wrapper.getReportType();
        // The wrapper must hold at least three selected time slots. With fewer, indexing throws
        // ArrayIndexOutOfBoundsException, and a null slot throws NullPointerException on getId().
        preferredTimeSlot1Id = wrapper.getSelectedTimeSlots()[0].getId();
        preferredTimeSlot2Id = wrapper.getSelectedTimeSlots()[1].getId();
        preferredTimeSlot3Id = wrapper.getSelectedTimeSlots()[2].getId();
        problem = wrapper.getProblemDescription();
        if (wrapper.getTaxonomyProblem() != null) {
            problemId = wrapper.getTaxonomyProblem().getId();
            // The user's own description comes first. The taxonomy problem's description is used
            // only when that text is null or empty.
            if (TextUtils.isEmpty(problem)) {
                problem = wrapper.getTaxonomyProblem().getDescription();
            }
        }
        taxonomyId = wrapper.getTopTaxonomyId();
        product = wrapper.getTaxonomyDescription(true);
        problemReportAnswerFolderName = wrapper.getFolderName();
        answers = wrapper.getTaxonomyAnswers();
        // An empty note leaves subscriberNotes null instead of an empty string.
        if (!TextUtils.isEmpty(wrapper.getNoteToServicer())) {
            subscriberNotes = wrapper.getNoteToServicer();
        }
        // getCreditCard() must be non-null here, or construction fails.
        subscriberCreditCardId = wrapper.getCreditCard().getId();
        copay = new CreateDispatchCopay(wrapper.getAccountCreditsDeduction(),
                wrapper.getMaintenanceRewardDeduction());
        if (wrapper.getRelatedDispatch() != null)
            chosenRelatedDispatch = new Dispatch(wrapper.getRelatedDispatch());
    }
}
