/*
 * Holds the choices a user makes while building a dispatch request: subscription, product details,
 * up to four taxonomy levels with their problem, questions and answers, time slots, payment card
 * and amounts, and an optional related dispatch. Helpers read the taxonomy chain to give the
 * deepest chosen level, a joined text description and a question lookup by id. resetTaxonomies
 * drops the taxonomy-dependent choices so a new path can be picked while the rest stays. The
 * object travels between Android components as a Parcelable, so the parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package com.lorrenix.subscriber.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorrenix.subscriber.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper class designed to temporary gather data.
 */
public class CreateDispatchWrapper implements Parcelable {
    private Subscription subscription;
    private ReportType reportType;
    private Product product;
    private ProductBrand productBrand;
    private ProductProblem productProblem;
    private SubscriptionSystem subscriptionSystem;
    private String problemDescription;
    private TimeSlot[] selectedTimeSlots;

    /**
     * Levels run from 1 (top) to 4 (deepest). The helpers below treat the deepest non-null level
     * as the current node and skip any null level between set ones.
     */
    private Taxonomy level1Taxonomy;
    private Taxonomy level2Taxonomy;
    private Taxonomy level3Taxonomy;
    private Taxonomy level4Taxonomy;

    private TaxonomyProblem taxonomyProblem;
    private List<TaxonomyQuestion> taxonomyQuestions;
    private List<TaxonomyAnswer> taxonomyAnswers;
    private String folderName;
    private List<ImageAnswer> imageAnswers;

    private String noteToServicer;

    private CreditCard creditCard;
    /**
     * Raw copay amount. getCopayValue hides it when relatedDispatch is set, while
     * getPotentialCopayValue always returns it.
     */
    private int copayValue;
    private int accountCreditsDeduction;
    private int maintenanceRewardDeduction;

    /**
     * When non-null, the copay is reported as 0 by getCopayValue.
     */
    private Dispatch relatedDispatch;

    public CreateDispatchWrapper() {

    }

    /**
     * Joins the non-null level names with " / " when slash is true, or with " • " otherwise. The
     * bullet form also appends the problem text. Example: with levels A and B and a problem P that
     * needs no free text, slash gives "A / B" and bullets give "A • B • P". level1Taxonomy must be
     * set, since the builder starts from it.
     */
    public String getTaxonomyDescription(boolean slash) {
        final String separator = slash ? " / " : " • ";

        final StringBuilder descriptionBuilder = new StringBuilder(level1Taxonomy.toString());
        if (level2Taxonomy != null)
            descriptionBuilder.append(separator).append(level2Taxonomy.toString());
        if (level3Taxonomy != null)
            descriptionBuilder.append(separator).append(level3Taxonomy.toString());
        if (level4Taxonomy != null)
            descriptionBuilder.append(separator).append(level4Taxonomy.toString());

        // The slash form ends after the levels and never includes the problem.
        if (slash) return descriptionBuilder.toString();

        descriptionBuilder.append(separator);
        // With no chosen problem, or one that asks for free text, the user's own
        // problemDescription is shown in place of the problem's name.
        if (taxonomyProblem == null || taxonomyProblem.isFreeTextInputRequired())
            descriptionBuilder.append(problemDescription);
        else
            descriptionBuilder.append(taxonomyProblem.toString());

        return descriptionBuilder.toString();
    }

    /**
     * Linear search that returns the first question whose id equals the argument. It returns null
     * both when Util.isListEmpty reports the list empty and when nothing matches.
     */
    public TaxonomyQuestion getTaxonomyQuestionById(int id) {
        if (Util.isListEmpty(taxonomyQuestions))
            return null;

        for (TaxonomyQuestion taxonomyQuestion : taxonomyQuestions) {
            if (taxonomyQuestion.getId() == id)
                return taxonomyQuestion;
        }

        return null;
    }

    /**
     * @return the top node taxonomy id.
     */
    public int getTopTaxonomyId() {
        // Checks the deepest level first, so the id of the most specific choice wins. It returns
        // -1 when no level is set.
        if (level4Taxonomy != null)
            return level4Taxonomy.getId();
        if (level3Taxonomy != null)
            return level3Taxonomy.getId();
        if (level2Taxonomy != null)
            return level2Taxonomy.getId();
        if (level1Taxonomy != null)
            return level1Taxonomy.getId();
        return -1;
    }

    /**
     * @return the top node taxonomy object.
     */
    public Taxonomy getTopTaxonomy() {
        // Same order as getTopTaxonomyId, but the final fallback is level1Taxonomy itself, so the
        // result is null when no level is set.
        if (level4Taxonomy != null)
            return level4Taxonomy;
        if (level3Taxonomy != null)
            return level3Taxonomy;
        if (level2Taxonomy != null)
            return level2Taxonomy;
        return level1Taxonomy;
    }

    /**
     * Clears the levels, the problem, the answers, the folder name and the image answers.
     * taxonomyQuestions, problemDescription and all non-taxonomy fields are kept.
     */
    public void resetTaxonomies() {
        level1Taxonomy = null;
        level2Taxonomy = null;
        level3Taxonomy = null;
        level4Taxonomy = null;
        taxonomyProblem = null;
        taxonomyAnswers = null;
        folderName = null;
        imageAnswers = null;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public ReportType getReportType() {
        return reportType;
    }

    public void setReportType(ReportType reportType) {
        this.reportType = reportType;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public ProductBrand getProductBrand() {
        return productBrand;
    }

    public void setProductBrand(ProductBrand productBrand) {
        this.productBrand = productBrand;
    }

    public ProductProblem getProductProblem() {
        return productProblem;
    }

    public void setProductProblem(ProductProblem productProblem) {
        this.productProblem = productProblem;
    }

    public SubscriptionSystem getSubscriptionSystem() {
        return subscriptionSystem;
    }

    public void setSubscriptionSystem(SubscriptionSystem subscriptionSystem) {
        this.subscriptionSystem = subscriptionSystem;
    }

    public String getProblemDescription() {
        return problemDescription;
    }

    public void setProblemDescription(String problemDescription) {
        this.problemDescription = problemDescription;
    }

    public TimeSlot[] getSelectedTimeSlots() {
        return selectedTimeSlots;
    }

    public void setSelectedTimeSlots(TimeSlot[] selectedTimeSlots) {
        this.selectedTimeSlots = selectedTimeSlots;
    }

    public Taxonomy getLevel1Taxonomy() {
        return level1Taxonomy;
    }

    public void setLevel1Taxonomy(Taxonomy level1Taxonomy) {
        this.level1Taxonomy = level1Taxonomy;
    }

    public Taxonomy getLevel2Taxonomy() {
        return level2Taxonomy;
    }

    public void setLevel2Taxonomy(Taxonomy level2Taxonomy) {
        this.level2Taxonomy = level2Taxonomy;
    }

    public Taxonomy getLevel3Taxonomy() {
        return level3Taxonomy;
    }

    public void setLevel3Taxonomy(Taxonomy level3Taxonomy) {
        this.level3Taxonomy = level3Taxonomy;
    }

    public Taxonomy getLevel4Taxonomy() {
        return level4Taxonomy;
    }

    public void setLevel4Taxonomy(Taxonomy level4Taxonomy) {
        this.level4Taxonomy = level4Taxonomy;
    }

    public TaxonomyProblem getTaxonomyProblem() {
        return taxonomyProblem;
    }

    public void setTaxonomyProblem(TaxonomyProblem taxonomyProblem) {
        this.taxonomyProblem = taxonomyProblem;
    }

    public List<TaxonomyQuestion> getTaxonomyQuestions() {
        return taxonomyQuestions;
    }

    public void setTaxonomyQuestions(List<TaxonomyQuestion> taxonomyQuestions) {
        this.taxonomyQuestions = taxonomyQuestions;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public List<TaxonomyAnswer> getTaxonomyAnswers() {
        return taxonomyAnswers;
    }

    public void setTaxonomyAnswers(List<TaxonomyAnswer> taxonomyAnswers) {
        this.taxonomyAnswers = taxonomyAnswers;
    }

    public List<ImageAnswer> getImageAnswers() {
        return imageAnswers;
    }

    public void setImageAnswers(List<ImageAnswer> imageAnswers) {
        this.imageAnswers = imageAnswers;
    }

    public String getNoteToServicer() {
        return noteToServicer;
    }

    public void setNoteToServicer(String noteToServicer) {
        this.noteToServicer = noteToServicer;
    }

    public CreditCard getCreditCard() {
        return creditCard;
    }

    public void setCreditCard(CreditCard creditCard) {
        this.creditCard = creditCard;
    }

    public int getCopayValue() {
        // A dispatch linked to an existing one is shown with no copay.
        if (relatedDispatch != null)
            return 0;
        return copayValue;
    }

    /**
     * Returns the stored copay whether or not a related dispatch is set.
     */
    public int getPotentialCopayValue() {
        return copayValue;
    }

    public void setCopayValue(int copayValue) {
        this.copayValue = copayValue;
    }

    public int getAccountCreditsDeduction() {
        return accountCreditsDeduction;
    }

    public void setAccountCreditsDeduction(int accountCreditsDeduction) {
        this.accountCreditsDeduction = accountCreditsDeduction;
    }

    public int getMaintenanceRewardDeduction() {
        return maintenanceRewardDeduction;
    }

    public void setMaintenanceRewardDeduction(int maintenanceRewardDeduction) {
        this.maintenanceRewardDeduction = maintenanceRewardDeduction;
    }

    public Dispatch getRelatedDispatch() {
        return relatedDispatch;
    }

    public void setRelatedDispatch(Dispatch relatedDispatch) {
        this.relatedDispatch = relatedDispatch;
    }

    /**
     * Rebuilds the wrapper from a parcel. Each read mirrors one write in writeToParcel, in the
     * same position, so adding a field means adding it at the same spot in both.
     */
    protected CreateDispatchWrapper(Parcel in) {
        subscription = (Subscription) in.readValue(Subscription.class.getClassLoader());
        // The report type travels as its raw string; writeToParcel sends "" for a null type.
        // ReportType.getTypeByRawValue turns the string back into a type.
        reportType = ReportType.getTypeByRawValue(in.readString());
        product = (Product) in.readValue(Product.class.getClassLoader());
        productBrand = (ProductBrand) in.readValue(ProductBrand.class.getClassLoader());
        productProblem = (ProductProblem) in.readValue(ProductProblem.class.getClassLoader());
        subscriptionSystem = (SubscriptionSystem) in.readValue(SubscriptionSystem.class.getClassLoader());
        problemDescription = in.readString();
        // Uses TimeSlot.CREATOR to rebuild each element of the array written by writeTypedArray.
        selectedTimeSlots = in.createTypedArray(TimeSlot.CREATOR);
        level1Taxonomy = (Taxonomy) in.readValue(Taxonomy.class.getClassLoader());
        level2Taxonomy = (Taxonomy) in.readValue(Taxonomy.class.getClassLoader());
        level3Taxonomy = (Taxonomy) in.readValue(Taxonomy.class.getClassLoader());
        level4Taxonomy = (Taxonomy) in.readValue(Taxonomy.class.getClassLoader());
        taxonomyProblem = (TaxonomyProblem) in.readValue(TaxonomyProblem.class.getClassLoader());
        // A leading byte of 0x01 means a list follows. Any other value leaves the field null, so a
        // null list and an empty list stay distinct after the round trip.
        if (in.readByte() == 0x01) {
            taxonomyQuestions = new ArrayList<>();
            in.readList(taxonomyQuestions, TaxonomyQuestion.class.getClassLoader());
        } else {
            taxonomyQuestions = null;
        }
        folderName = in.readString();
        // Same flag-byte scheme as taxonomyQuestions, read after folderName because that is where
        // writeToParcel places it.
        if (in.readByte() == 0x01) {
            taxonomyAnswers = new ArrayList<>();
            in.readList(taxonomyAnswers, TaxonomyAnswer.class.getClassLoader());
        } else {
            taxonomyAnswers = null;
        }
        // Flag byte for imageAnswers, third and last of the optional lists.
        if (in.readByte() == 0x01) {
            imageAnswers = new ArrayList<>();
            in.readList(imageAnswers, ImageAnswer.class.getClassLoader());
        } else {
            imageAnswers = null;
        }
        noteToServicer = in.readString();
        creditCard = (CreditCard) in.readValue(CreditCard.class.getClassLoader());
        // The three amounts are plain ints in the same order as writeToParcel, copay first.
        copayValue = in.readInt();
        accountCreditsDeduction = in.readInt();
        maintenanceRewardDeduction = in.readInt();
        // Pairs with writeParcelable, which records the concrete class so the Dispatch class
        // loader can rebuild it.
        relatedDispatch = in.readParcelable(Dispatch.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(subscription);
        // A null reportType is written as the empty string, so the reading side always gets a
        // string to look up.
        dest.writeString(reportType != null ? reportType.rawValue : "");
        dest.writeValue(product);
        dest.writeValue(productBrand);
        dest.writeValue(productProblem);
        dest.writeValue(subscriptionSystem);
        dest.writeString(problemDescription);
        // Flag 0 is passed as the write flags for each time slot element.
        dest.writeTypedArray(selectedTimeSlots, 0);
        dest.writeValue(level1Taxonomy);
        dest.writeValue(level2Taxonomy);
        dest.writeValue(level3Taxonomy);
        dest.writeValue(level4Taxonomy);
        dest.writeValue(taxonomyProblem);
        // Writes 0x00 for a null list, or 0x01 followed by the list. The constructor checks this
        // byte before calling readList.
        if (taxonomyQuestions == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(taxonomyQuestions);
        }
        dest.writeString(folderName);
        if (taxonomyAnswers == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(taxonomyAnswers);
        }
        // Image answers use the same null-flag scheme and must stay after taxonomyAnswers to match
        // the read order.
        if (imageAnswers == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(imageAnswers);
        }
        dest.writeString(noteToServicer);
        dest.writeValue(creditCard);
        dest.writeInt(copayValue);
        dest.writeInt(accountCreditsDeduction);
        dest.writeInt(maintenanceRewardDeduction);
        // The received flags are passed on to the nested Dispatch.
        dest.writeParcelable(relatedDispatch, flags);
    }

    /**
     * Android uses this creator to rebuild wrappers, and arrays of them, from a parcel.
     */
    public static final Parcelable.Creator<CreateDispatchWrapper> CREATOR = new Parcelable.Creator<CreateDispatchWrapper>() {
        @Override
        public CreateDispatchWrapper createFromParcel(Parcel in) {
            return new CreateDispatchWrapper(in);
        }

        @Override
        public CreateDispatchWrapper[] newArray(int size) {
            return new CreateDispatchWrapper[size];
        }
    };
}
