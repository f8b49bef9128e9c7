/*
 * Lets the user set a new password by entering the current one, the new one and a confirmation,
 * and sends all three in one request. Save stays disabled until all three fields hold text. When
 * save is pressed, validate() checks the new password's length and that the confirmation matches
 * before the request is enqueued. The keyboard listener picks which of two save buttons shows, and
 * while a request runs both are hidden behind a progress view until the callback restores them. A
 * successful response shows a toast and closes the screen with no result set.
 */
package com.lorrenix.subscriber.activities;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.Subscriber;
import com.lorrenix.subscriber.entities.requests.ChangePasswordRequest;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordActivity extends CollapsingToolbarActivity implements Callback<Subscriber> {

    /**
     * Minimum length of the new password, checked only in validate(); the current password has no
     * local length check.
     */
    private static final int        MIN_PASSWORD_LENGTH = 8;

    private EditText                etCurrent;
    private EditText                etNew;
    private EditText                etVerify;
    private View                    btnSave;
    private View                    btnBottomSave;
    private View                    vProgress;

    /**
     * Last keyboard state reported by KeyboardVisibilityEvent; it picks which save button shows.
     */
    private boolean                 isKeyboardOpen;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setupToolbar(R.string.change_password);

        initViews();

        KeyboardVisibilityEvent.setEventListener(this, isOpen -> onKeyboardToggleEvent(isOpen));
    }

    private void initViews() {
        etCurrent = (EditText) findViewById(R.id.acp_current_password);
        etCurrent.addTextChangedListener(new EmptyTextWatcher());

        etNew = (EditText) findViewById(R.id.acp_new_password);
        etNew.addTextChangedListener(new EmptyTextWatcher());

        etVerify = (EditText) findViewById(R.id.acp_verify_password);
        etVerify.addTextChangedListener(new EmptyTextWatcher());
        // Done on the confirmation field runs the same save path, validation included, even while
        // the buttons are disabled.
        etVerify.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onSaveClicked(btnSave);
                return true;
            }

            return false;
        });

        btnSave = findViewById(R.id.acp_btn_save);
        btnBottomSave = findViewById(R.id.acp_btn_save_bottom);

        vProgress = findViewById(R.id.acp_progress);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.closeSoftKeyboard(this);
    }

    private void onKeyboardToggleEvent(boolean isOpen) {
        isKeyboardOpen = isOpen;
        // While a request runs both buttons stay hidden; its callbacks show the right one.
        if (vProgress.getVisibility() != View.VISIBLE) {
            showAppropriateSaveButton();
        }
    }

    private void showAppropriateSaveButton() {
        btnSave.setVisibility(isKeyboardOpen ? View.GONE : View.VISIBLE);
        btnBottomSave.setVisibility(isKeyboardOpen ? View.VISIBLE : View.GONE);
    }

    /**
     * Only non-emptiness is checked here. Length and match are left to validate(), which reports
     * them with a toast when save is pressed.
     */
    private void updateSaveButton() {
        boolean isDataReady = etCurrent.getText().length() > 0 && etNew.getText().length() > 0 &&
                etVerify.getText().length() > 0;
        btnSave.setEnabled(isDataReady);
        btnBottomSave.setEnabled(isDataReady);
    }

    /**
     * Hiding both buttons before the call keeps a second tap from sending a duplicate request
     * until onResponse or onFailure shows one again.
     */
    public void onSaveClicked(View v) {
        if (!validate()) {
            return;
        }

        Util.closeSoftKeyboard(this);

        btnSave.setVisibility(View.GONE);
        btnBottomSave.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);

        ChangePasswordRequest request = new ChangePasswordRequest();
        request.setOldPassword(etCurrent.getText().toString());
        request.setPassword(etNew.getText().toString());
        request.setPasswordConfirmation(etVerify.getText().toString());
        ServiceBuilder.getSubscriberWS().changePassword(request).enqueue(this);
    }

    /**
     * Validation stops at the first failed rule and focuses that field. For example, a 7-character
     * new password fails the length check, and the match check never runs.
     */
    private boolean validate() {
        if (etNew.getText().length() < MIN_PASSWORD_LENGTH) {
            SuperToast.show(this, R.string.error_password_too_short, R.style.ToastError);
            etNew.requestFocus();
            return false;
        }

        // The two fields are compared as strings, so a trailing space in only one of them counts
        // as a mismatch.
        if (!etNew.getText().toString().equals(etVerify.getText().toString())) {
            SuperToast.show(this, R.string.error_passwords_dont_match, R.style.ToastError);
            etVerify.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public void onResponse(Call<Subscriber> call, Response<Subscriber> response) {
        // The buttons are restored before the error check, so a rejected request leaves the form
        // ready for another attempt.
        showAppropriateSaveButton();
        vProgress.setVisibility(View.GONE);

        if (ErrorResponseHelper.handleError(this, response)) {
            return;
        }

        SuperToast.show(this, R.string.success_password_updated, R.style.ToastSuccess);
        // No result is set, so the caller receives the default cancelled result even on success.
        finish();
    }

    @Override
    public void onFailure(Call<Subscriber> call, Throwable t) {
        showAppropriateSaveButton();
        vProgress.setVisibility(View.GONE);

        ErrorResponseHelper.handleFailure(ChangePasswordActivity.this, t);
    }



    /**
     * Each field gets its own instance that tracks only that field's emptiness, so
     * updateSaveButton runs only when a field flips between empty and non-empty, not on every
     * keystroke.
     */
    private class EmptyTextWatcher implements OnTextChangedWatcher {

        /**
         * Starts true to match an empty field; the first character typed flips it.
         */
        private boolean isEmpty = true;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (isEmpty && s.length() > 0) {
                isEmpty = false;
                updateSaveButton();
            }

            if (!isEmpty && s.length() == 0) {
                isEmpty = true;
                updateSaveButton();
            }
        }
    }

}
