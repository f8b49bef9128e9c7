/*
 * Confirms acceptance of a charge request, optionally collecting a card CVC first. init sets the
 * icon, title and action button, then inflates the CVC input into the extra container and binds
 * it. Whether showInputField has hidden the input decides what the action button does: a hidden
 * input proceeds without a CVC, a shown one requires a valid CVC. Results go to the listener set
 * with setOnAcceptActionListener, and the button does nothing until one is set.
 */
package com.lorrenix.subscriber.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.utils.CreditCardUtil;
import com.lorrenix.subscriber.utils.Util;

public class OopAcceptDialog extends SuperPopupDialog {

    public interface OnAcceptActionListener {

        void onProceedWithoutCvc();

        void onCvcSelected(String cvc);
    }

    private EditText etInput;
    private TextView tvInputError;
    private MaterialCardView inputContainer;

    private OnAcceptActionListener callback;

    public OopAcceptDialog(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        setIcon(R.drawable.ic_accept_oop_charge_request);
        setTitle(R.string.aocr_accept_oop_dialog_title);

        setActionButton(R.string.aocr_accept_oop_dialog_action, dialog -> {
            if (callback != null) {
                // Only GONE skips the CVC step; a visible field is always validated, even when
                // empty.
                if (inputContainer.getVisibility() == View.GONE) {
                    showProgress();
                    callback.onProceedWithoutCvc();
                    return;
                }
                String val = etInput.getText().toString();
                if (CreditCardUtil.isValidCVCNumber(val)) {
                    // Disabling the field keeps the submitted CVC from being edited while the
                    // listener's work is in progress.
                    etInput.setEnabled(false);
                    showProgress();
                    callback.onCvcSelected(val);
                } else {
                    // An invalid CVC leaves the field enabled, so the user can correct it and tap
                    // again.
                    Util.showCardViewErrorMessage(getContext(), true, inputContainer, tvInputError);
                    tvInputError.setText(R.string.error_cc_cvc_invalid);
                }
            }
        });

        // The two-argument inflate attaches the layout to llExtraContainer, so the findViewById
        // calls below can only run after it.
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_oop_accept_extra, llExtraContainer);

        etInput = findViewById(R.id.dsp_et_cvc);
        tvInputError = findViewById(R.id.dsp_input_error_message);
        inputContainer = findViewById(R.id.dsp_cv_input_container);

        etInput.setHint(R.string.aocr_accept_oop_dialog_hint);

        etInput.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> {
            // count is the number of characters just inserted, so typing clears the error while
            // deleting leaves it shown.
            if (count > 0) {
                Util.showCardViewErrorMessage(getContext(), false, inputContainer, tvInputError);
            }
        });
    }

    public void showInputField(boolean show) {
        inputContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setOnAcceptActionListener(OnAcceptActionListener listener) {
        this.callback = listener;
    }
}
