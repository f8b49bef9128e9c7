/*
 * Presents a fixed cash-out dialog: init sets the icon, title and description and inflates the
 * extra layout into llExtraContainer, while no action button or listener is set here.
 */
package com.lorrenix.subscriber.dialogs;

import android.content.Context;
import android.view.LayoutInflater;

import com.lorrenix.subscriber.R;

public class OopCashOutDialog extends SuperPopupDialog {

    public OopCashOutDialog(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        setIcon(R.drawable.ic_cash_out);
        setTitle(R.string.aocr_cash_out_dialog_title);
        setMessage(R.string.aocr_cash_out_dialog_description);

        LayoutInflater.from(getContext()).inflate(R.layout.dialog_oop_request_cash_out_extra, llExtraContainer);
    }
}
