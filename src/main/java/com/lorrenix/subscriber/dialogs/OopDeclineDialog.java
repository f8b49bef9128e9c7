/*
 * Collects a decline reason for a charge request from a spinner, plus free text when the chosen
 * reason asks for it. setSpinnerOptions fills the spinner with a placeholder entry followed by the
 * reasons, and the action button checks the selection before handing the reason id and text to the
 * listener set with setOnDeclineActionListener. A reason whose action is "require_input" shows the
 * text card and must have non-empty text; any other reason is sent with an empty string.
 */
package com.lorrenix.subscriber.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.SpinnerAdapter;
import com.lorrenix.subscriber.entities.DeclineReason;
import com.lorrenix.subscriber.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.utils.Util;

import java.util.Collections;
import java.util.List;

public class OopDeclineDialog extends SuperPopupDialog {

    public interface OnDeclineActionListener {

        void onReasonSelected(int id, String extra);
    }

    private MaterialCardView cvSpinner;
    private MaterialCardView cvInput;
    private TextView tvSpinnerError;
    private TextView tvInputError;
    private TextView tvLabel;
    private Spinner spinner;
    private EditText etInput;

    private OnDeclineActionListener callback;

    public OopDeclineDialog(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();

        setIcon(R.drawable.ic_decline_oop_charge_request);
        setTitle(R.string.aocr_decline_oop_dialog_title);
        setMessage(R.string.aocr_decline_oop_dialog_description);
        setActionButton(R.string.aocr_decline_oop_dialog_action, dialog -> {
            if (callback == null) {
                return;
            }

            DeclineReason item = (DeclineReason) spinner.getSelectedItem();
            // Position 0 holds the placeholder with id -1 added in setSpinnerOptions, so id -1
            // means no reason has been chosen yet.
            if (item.getId() == -1) {
                Util.showCardViewErrorMessage(getContext(), true, cvSpinner, tvSpinnerError);
                return;
            }
            declineAction(item);
        });
        setActionButtonRed();

        // Attached to llExtraContainer here, so the lookups below find the inflated spinner and
        // input views.
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_oop_decline_extra, llExtraContainer);

        tvLabel = findViewById(R.id.dsp_spinner_label);
        spinner = findViewById(R.id.dsp_spinner);
        etInput = findViewById(R.id.dsp_edit_text);
        cvSpinner = findViewById(R.id.dsp_cv_spinner);
        cvInput = findViewById(R.id.dsp_cv_edit_text);
        tvSpinnerError = findViewById(R.id.dsp_spinner_error_message);
        tvInputError = findViewById(R.id.dsp_input_error_message);

        etInput.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> {
            if (count > 0) {
                Util.showCardViewErrorMessage(getContext(), false, cvInput, tvInputError);
            }
        });
    }

    public void setSpinnerOptions(List<DeclineReason> items) {
        if (items == null) {
            return;
        }

        SpinnerAdapter adapter = new SpinnerAdapter<>(getContext());
        // The placeholder is added first so it sits at position 0 and is the spinner's initial
        // selection.
        adapter.add(new DeclineReason(-1, getContext().getString(R.string.select)));

        // Sorts the caller's own list in place by ascending order, e.g. orders 3, 1, 2 become 1,
        // 2, 3, all shown after the placeholder.
        Collections.sort(items, (o1, o2) -> o1.getOrder() - o2.getOrder());

        adapter.addAll(items);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view, position, id) -> {
            // Any new selection clears both error states, so an error does not outlive the choice
            // that caused it.
            Util.showCardViewErrorMessage(getContext(), false, cvSpinner, tvSpinnerError);
            Util.showCardViewErrorMessage(getContext(), false, cvInput, tvInputError);
            if ("require_input".equals(((DeclineReason) spinner.getSelectedItem()).getAction())) {
                cvInput.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the card's space in the layout, so the layout does not shift
                // when switching between reasons.
                cvInput.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void declineAction(DeclineReason item) {
        if ("require_input".equals(item.getAction())) {
            String val = etInput.getText().toString();
            // Only an empty string is rejected; text made only of spaces is passed on.
            if (val.isEmpty()) {
                Util.showCardViewErrorMessage(getContext(), true, cvInput, tvInputError);
            } else {
                showProgress();
                callback.onReasonSelected(item.getId(), val);
            }
        } else {
            showProgress();
            // Reasons without the input action send an empty extra rather than null.
            callback.onReasonSelected(item.getId(), "");
        }
    }

    public void setOnDeclineActionListener(OnDeclineActionListener callback) {
        this.callback = callback;
    }
}
