/*
 * String constants used as keys, each value being its own field name in lower case, so code that
 * stores a value under one of them and code that reads it back agree on the same text. The class
 * holds only static final fields and no state, so members are read straight from the class.
 */
package com.lorrenix.subscriber.constants;

public class BundleKeys {
    public static final String URL = "url";
    public static final String MESSAGE = "message";
    public static final String IMAGE_UPLOAD_STATUS = "image_upload_status";
    public static final String OCR_METADATA = "ocr_metadata";
    public static final String TIME_SLOTS = "time_slots";
    public static final String SHOW_MESSAGE = "show_message";
    public static final String DISPATCH_WRAPPER = "dispatch_wrapper";
    public static final String REQUEST_CODE = "request_code";
    public static final String TITLE = "title";
    public static final String ADD_AUTH = "add_auth";
    public static final String CREDIT_CARD = "credit_card";
    public static final String CREDIT_CARD_CODE = "credit_card_code";
    public static final String PUSH_DATA = "push_data";
    /**
     * DISPATCH, DISPATCH_ACTION, DISPATCHES and DISPATCH_WRAPPER are four separate strings despite
     * the shared prefix; every value here must stay distinct from the others, or two entries
     * stored in the same container would overwrite each other.
     */
    public static final String DISPATCH = "dispatch";
    public static final String DISPATCH_ACTION = "dispatch_action";
    public static final String DISPATCHES = "dispatches";
    public static final String REPORT_TYPE_APPLIANCE = "report_type_appliance";
    public static final String COVERED_ITEMS_TOC_LIST = "covered_items_toc_list";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String LABEL = "label";
    public static final String QUESTION = "question";
    public static final String EMAIL = "email";
    public static final String SUBSCRIPTION = "subscription";
    public static final String MARKETPLACE_ITEM = "marketplace_item";
    public static final String REALTOR = "realtor";
    public static final String ESTIMATE = "estimate";
    public static final String SUBSCRIBER = "subscriber";
    public static final String TOKEN = "token";
    public static final String ASSIGN_ON_DELETED_ONLY = "assign_on_deleted_only";
    public static final String RATING = "rating";
}
