package com.lorrenix.subscriber.helpers.textwatchers;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Implementers override only onTextChanged, and the other two callbacks do nothing.
 */
public interface OnTextChangedWatcher extends TextWatcher {

    @Override
    default void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do here
    }

    @Override
    default void afterTextChanged(Editable s) {
        // nothing to do here
    }
}
