/*
 * Integer codes in four groups: job IDs, dispatch actions, result codes and request codes.
 */
package com.lorrenix.subscriber.constants;

public class Codes {
    public static final int JOB_ID_HANDLE_PUSH_DISPATCH = 1000;
    public static final int JOB_ID_UPDATE_PUSH_TOKEN = 1001;
    //Dispatch actions
    public static final int DISPATCH_ACTION_TRACK_PRO = 100;
    public static final int DISPATCH_ACTION_OOP_CHARGE_REQUEST = 101;

    /**
     * Result codes 100 and 101 reuse the numbers of the two dispatch actions, so a value only has
     * meaning together with the group it was passed as; the request codes start at 2000 and do not
     * collide with them.
     */
    public static final int RESULT_CODE_REFRESH = 100;
    public static final int RESULT_CODE_CARD_SAVED = 101;
    public static final int RESULT_NO_ACTIVE_SUBSCRIPTION = 102;
    public static final int RESULT_CHOOSE_EXISTING = 103;
    public static final int RESULT_SUBSCRIPTION_UNSUSPENDED = 104;
    public static final int RESULT_OPEN_MARKETPLACE = 105;

    public static final int REQUEST_CODE_CREATE_NEW_CARD = 2000;
    public static final int REQUEST_CODE_UPDATE_EXPIRED_CARD = 2001;
    public static final int REQUEST_CODE_CHANGE_CARD = 2002;
    public static final int REQUEST_CODE_SUSPENDED_CHANGE_CARD = 2003;
}
