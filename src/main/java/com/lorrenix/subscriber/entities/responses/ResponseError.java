/*
 * Holds an error code, an error message and an optional message array from a failed request, and
 * picks the text to show the user.
 */
package com.lorrenix.subscriber.entities.responses;

import android.content.Context;
import android.text.TextUtils;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.utils.Util;

/**
 * Response received when an error occurs
 */
public class ResponseError {

    private final String errorCode;
    private final String errorMessage;
    private final String[] messages;

    public ResponseError(String errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        messages = null;
    }

    /**
     * Prefers the first entry of messages, then a non-empty errorMessage, then the generic error
     * string. For example, null messages with errorMessage "" fall through to
     * R.string.error_general.
     */
    public String getUiErrorMessage(Context context) {
        if (!Util.isArrayEmpty(messages)) {
            return messages[0];
        }
        if (!TextUtils.isEmpty(errorMessage)) {
            return errorMessage;
        }
        return context.getString(R.string.error_general);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String[] getMessages() {
        return messages;
    }
}
