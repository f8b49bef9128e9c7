/*
 * Lets the user change the account email by typing a new address and the password, then sending
 * both in one request. The caller passes the current email through start(). The save buttons stay
 * disabled until both fields hold text and the email differs from it, and validate() runs before
 * each request. While the request runs, both save buttons are hidden behind a progress view, and
 * keyboard events only record their state. On success the screen returns RESULT_CODE_REFRESH with
 * the new address under the "email" extra and closes; on error the form is restored.
 */
package com.lorrenix.subscriber.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.Subscriber;
import com.lorrenix.subscriber.entities.requests.ChangeEmailRequest;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeEmailActivity extends CollapsingToolbarActivity implements Callback<Subscriber> {

    /**
     * Passwords shorter than this are refused by validate() before any request is sent.
     */
    private static final int    MIN_PASSWORD_LENGTH = 8;

    private EditText            etEmail;
    private EditText            etPassword;
    private View                btnSave;
    private View                btnBottomSave;
    private View                vProgress;

    /**
     * Last value reported by the keyboard listener; it decides which of the two save buttons is
     * visible.
     */
    private boolean             isKeyboardOpen;
    /**
     * Email the screen opened with; while the email text equals it, save stays disabled. It must
     * be set before the email field changes, since the text watchers call equals on it.
     */
    private String              originalEmail;



    /**
     * Starts the screen for a result under requestCode, so the caller gets RESULT_CODE_REFRESH and
     * the new address back in onActivityResult.
     */
    public static void start(Activity activity, int requestCode, String currentEmail) {
        Intent intent = new Intent(activity, ChangeEmailActivity.class);
        intent.putExtra("email", currentEmail);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);
        setupToolbar(R.string.change_email);

        initViews();

        // Read before setText below, because setting the text fires the watchers, which compare
        // against this value.
        originalEmail = getIntent().getStringExtra("email");
        // Prefilling fires EmailTextWatcher once. The field becomes non-empty and equals
        // originalEmail, so updateSaveButton leaves both buttons disabled while the password is
        // empty.
        etEmail.setText(originalEmail);

        KeyboardVisibilityEvent.setEventListener(this, isOpen -> onKeyboardToggleEvent(isOpen));
    }

    private void initViews() {
        etEmail = (EditText) findViewById(R.id.ace_new_email);
        etEmail.addTextChangedListener(new EmailTextWatcher());

        etPassword = (EditText) findViewById(R.id.ace_password);
        etPassword.addTextChangedListener(new EmailTextWatcher());
        // Done on the keyboard takes the same path as tapping save, including validation, whether
        // or not the buttons are enabled.
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                onSaveClicked(btnSave);
                return true;
            }

            return false;
        });

        btnSave = findViewById(R.id.ace_btn_save);
        btnBottomSave = findViewById(R.id.ace_btn_save_bottom);

        vProgress = findViewById(R.id.ace_progress);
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
     * Both buttons are enabled only when both fields are non-empty and the email text differs from
     * originalEmail. For example, the prefilled email plus any password stays disabled until one
     * character of the email is edited.
     */
    private void updateSaveButton() {
        boolean isDataReady = etEmail.getText().length() > 0 && etPassword.getText().length() > 0 &&
                !originalEmail.equals(etEmail.getText().toString());
        btnSave.setEnabled(isDataReady);
        btnBottomSave.setEnabled(isDataReady);
    }

    /**
     * Both save buttons are hidden and progress is shown before enqueueing, so a second tap cannot
     * send another request until this activity's Retrofit callback restores them.
     */
    public void onSaveClicked(View v) {
        if (!validate()) {
            return;
        }

        Util.closeSoftKeyboard(this);

        btnSave.setVisibility(View.GONE);
        btnBottomSave.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);

        // Both fields are sent as typed, with no trimming.
        ChangeEmailRequest changeEmailRequest = new ChangeEmailRequest(etEmail.getText().toString(), etPassword.getText().toString());
        ServiceBuilder.getSubscriberWS().changeEmail(changeEmailRequest).enqueue(this);
    }

    private boolean validate() {
        if (!StringUtil.isValidEmail(etEmail.getText().toString())) {
            SuperToast.show(this, R.string.error_email_not_valid, R.style.ToastError);
            etEmail.requestFocus();
            return false;
        }

        if (etPassword.getText().length() < MIN_PASSWORD_LENGTH) {
            SuperToast.show(this, R.string.error_password_too_short, R.style.ToastError);
            etPassword.requestFocus();
            return false;
        }

        return true;
    }

    @Override
    public void onResponse(Call<Subscriber> call, Response<Subscriber> response) {
        // The buttons come back before the error check, so the form stays usable when the request
        // fails.
        showAppropriateSaveButton();
        vProgress.setVisibility(View.GONE);

        // When handleError returns true, the response was an error and has already been reported;
        // the screen then stays open for another try.
        if (ErrorResponseHelper.handleError(this, response)) {
            return;
        }

        SuperToast.show(this, R.string.success_email_changed, R.style.ToastSuccess);

        // The result carries the address as typed, not one read from the response body.
        Intent intent = new Intent();
        intent.putExtra("email", etEmail.getText().toString());
        setResult(Codes.RESULT_CODE_REFRESH, intent);

        finish();
    }

    @Override
    public void onFailure(Call<Subscriber> call, Throwable t) {
        showAppropriateSaveButton();
        vProgress.setVisibility(View.GONE);

        ErrorResponseHelper.handleFailure(ChangeEmailActivity.this, t);
    }



    /**
     * Attached to both the email and the password field, with separate flags for each. It calls
     * updateSaveButton when a field turns empty or non-empty, and when the text starts or stops
     * matching originalEmail.
     */
    private class EmailTextWatcher implements OnTextChangedWatcher {

        private boolean isEmpty = true;
        /**
         * Whether this field's text last differed from originalEmail; it lets repeated edits of an
         * already changed text skip the update.
         */
        private boolean isEmailChanged = false;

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

            // A match always re-runs the update, but a mismatch only does when it is new. For
            // example, typing "a" after the original address updates once, and a following "b"
            // does not.
            if (originalEmail.equals(s.toString())) {
                isEmailChanged = false;
                updateSaveButton();
            } else if (!isEmailChanged) {
                isEmailChanged = true;
                updateSaveButton();
            }
        }
    }

}
