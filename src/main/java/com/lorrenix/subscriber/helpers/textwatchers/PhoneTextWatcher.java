/*
 * Keeps a phone field formatted as the user types, working in onTextChanged. If the normalized
 * input is longer than SuperConfig.PHONE_NUMBER_MAX_DIGITS, the text is cut back to that many
 * characters. Otherwise a non-empty result from StringUtil.formatPhoneNumber replaces the text,
 * and the cursor moves to the end.
 */
package com.lorrenix.subscriber.helpers.textwatchers;

import android.text.TextUtils;
import android.widget.EditText;

import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.utils.StringUtil;

public class PhoneTextWatcher implements OnTextChangedWatcher {

    private EditText editText;

    private boolean skip;

    public PhoneTextWatcher(EditText editText) {
        this.editText = editText;
        editText.addTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (skip) {
            skip = false;
            return;
        }

        String phone = StringUtil.normalizePhoneNumber(s.toString());
        if (phone.length() > SuperConfig.PHONE_NUMBER_MAX_DIGITS) {
            editText.setText(phone.subSequence(0, SuperConfig.PHONE_NUMBER_MAX_DIGITS));
            return;
        }

        String formattedPhone = StringUtil.formatPhoneNumber(s.toString());
        if (!TextUtils.isEmpty(formattedPhone)) {
            // setText re-enters onTextChanged, so skip makes that one nested call return. The
            // truncating setText sets no skip, so its nested call formats the shortened text.
            skip = true;
            editText.setText(formattedPhone);
            editText.setSelection(editText.length());
        }
    }
}
