/*
 * Groups the digits of a card-number field with spaces as they are entered, and the constructor
 * registers the watcher on the field. Each change strips spaces and asks
 * CreditCardUtil.predictType for the card type. setType updates the field's length limit and
 * leading icon only when the type changes. addSpaces then writes the regrouped text back, and the
 * skip flag makes the nested callback this triggers return early.
 */
package com.lorrenix.subscriber.helpers.textwatchers;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;

import com.lorrenix.subscriber.entities.CreditCardType;
import com.lorrenix.subscriber.utils.CreditCardUtil;

import java.util.ArrayList;
import java.util.List;

public class CreditCardNumberTextWatcher implements TextWatcher {

    private final EditText etCreditCardNumber;

    private boolean skip;

    private CreditCardType type;

    public CreditCardNumberTextWatcher(EditText etCreditCardNumber) {
        this.etCreditCardNumber = etCreditCardNumber;
        etCreditCardNumber.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // nothing to do here
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // nothing to do here
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (skip){
            skip = false;
            return;
        }
        String number = s.toString().replace(" ", "");
        setType(CreditCardUtil.predictType(number));
        addSpaces(s, number);
    }

    public void setType(CreditCardType type) {
        if(this.type == type){
            return;
        }

        this.type = type;
        setMaxLength();
        etCreditCardNumber.setCompoundDrawablesWithIntrinsicBounds(type.iconRes, 0, 0, 0);
    }

    private void setMaxLength() {
        InputFilter[] inputFilters = etCreditCardNumber.getFilters();
        List<InputFilter> filterList = new ArrayList<>();
        for(InputFilter filter: inputFilters){
            if(!(filter instanceof InputFilter.LengthFilter)){
                filterList.add(filter);
            }
        }
        // Any existing LengthFilter is removed first so that limits never stack, and other filters
        // are kept. The limit applies to the whole field text, so it counts the spaces that
        // addSpaces inserts.
        filterList.add(new InputFilter.LengthFilter(type.maxLength));
        inputFilters = filterList.toArray(new InputFilter[filterList.size()]);
        etCreditCardNumber.setFilters(inputFilters);
    }

    private void addSpaces(Editable s, String number) {
        char[] numberChars = number.toCharArray();
        StringBuilder builder = new StringBuilder();
        for(int i=0; i<numberChars.length; i++){
            builder.append(numberChars[i]);
            // AMEX numbers get spaces after the 4th and 10th digits. Other types get a space after
            // every fourth digit except the sixteenth, so 16 digits give "1234 5678 9012 3456".
            if (type==CreditCardType.AMEX){
                if(i == 3 || i == 9){
                    builder.append(" ");
                }
            } else {
                if (i%4 == 3 && i!=15) {
                    builder.append(" ");
                }
            }
        }

        // When the regrouped text ends in a space, for example after exactly four digits, the
        // field is left as typed, so "1234" is not turned into "1234 ".
        if(builder.lastIndexOf(" ") == (builder.length()-1)){
            return;
        }

        skip = true;
        s.replace(0, s.length(), builder);
    }
}
