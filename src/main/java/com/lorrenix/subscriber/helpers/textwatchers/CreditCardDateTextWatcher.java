/*
 * Reformats an expiry-date field as the user types into two month digits, a slash and the year
 * digits. onTextChanged records whether the edit only removed text, then afterTextChanged strips
 * slashes, splits and corrects the month, and writes the result back. Writing back fires the
 * watcher again, so the skip flag makes that nested call reset itself and return. The constructor
 * does not register the watcher, so callers must add it to the field.
 */
package com.lorrenix.subscriber.helpers.textwatchers;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import timber.log.Timber;

public class CreditCardDateTextWatcher implements TextWatcher {

    private boolean isDelete;

    private boolean skip;

    private EditText editText;

    public CreditCardDateTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        isDelete = before > 0 && count == 0;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (skip || s.length() == 0) {
            skip = false;
            return;
        }

        String dateString = s.toString();

        String delimiter = "/";
        dateString = dateString.replace(delimiter, "");

        String month, year;
        if (dateString.length() > 2) {
            month = dateString.substring(0, 2);
            year = dateString.substring(2);
        } else {
            month = dateString;
            year = "";
        }

        if (isDelete) {
            if (editText.getSelectionStart() >= 3) {
                return;
            }
            // On a deletion with the cursor before index 3, the month is cut at the cursor and no
            // slash is re-added, so removing the slash from "12/" leaves "12".
            month = dateString.substring(0, editText.getSelectionStart());
            year = "";
        }

        try {
            int monthNumber = Integer.valueOf(month);
            // Month correction by example: "3" becomes "03", "00" becomes "01" and "15" becomes
            // "12", while a lone "1" stays so that "10" to "12" can still be typed.
            if (month.length()==1 && monthNumber > 1) {
                month = "0" + month;
            } else if (month.length() > 1 && monthNumber == 0) {
                month = "01";
            } else if (monthNumber > 12) {
                month = "12";
            }

        } catch (NumberFormatException e) {
            Timber.e(e);
        }

        StringBuilder sb = new StringBuilder(month);
        if ((!TextUtils.isEmpty(year) || month.length()>1) && !isDelete) {
            sb.append(delimiter);
            sb.append(year);
        }

        skip = true;
        s.replace(0, s.length(), sb);
        editText.setSelection(Math.max(sb.length(), editText.getSelectionEnd()));
    }
}
