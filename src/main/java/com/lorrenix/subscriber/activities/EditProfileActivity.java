/*
 * Edits a subscriber's first name, last name and phone, then sends them to the profile service.
 * The subscriber arrives as a parcelable "subscriber" extra, fills the fields, and is returned in
 * the result intent after a successful save. Text watchers on the three editable fields decide
 * whether saving is allowed, and the two save buttons trade places as the soft keyboard opens and
 * closes. A save hides both buttons and shows a progress view. The Retrofit callbacks then hide
 * the progress and either finish with a refresh result or bring the buttons back.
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
import com.lorrenix.subscriber.entities.requests.UpdateProfileRequest;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.helpers.textwatchers.PhoneTextWatcher;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EditProfileActivity extends CollapsingToolbarActivity implements Callback<Subscriber> {

    protected EditText etFirstName;
    protected EditText etLastName;
    protected EditText etPhone;
    protected EditText etEmail;
    protected View btnSave;
    protected View btnBottomSave;
    protected View vProgress;

    private Subscriber subscriber;

    /**
     * The caller gets the edited subscriber in onActivityResult, with Codes.RESULT_CODE_REFRESH
     * and the requestCode passed here.
     */
    public static void startEditProfile(Activity activity, int requestCode, Subscriber subscriber) {
        Intent intent = new Intent(activity, EditProfileActivity.class);
        intent.putExtra("subscriber", subscriber);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        setupToolbar(R.string.edit_profile);
        initViews();
        populateFields();

        // Registered after initViews because the listener reads vProgress and both buttons.
        KeyboardVisibilityEvent.setEventListener(this, this::onKeyboardToggleEvent);
    }

    private void onKeyboardToggleEvent(boolean isOpen) {
        // While a request runs both buttons stay hidden; its callbacks bring them back.
        if (vProgress.getVisibility() == View.VISIBLE) {
            return;
        }

        // Only one button shows at a time: isOpen true gives btnSave GONE and btnBottomSave
        // VISIBLE, and isOpen false gives the reverse.
        btnSave.setVisibility(isOpen ? View.GONE : View.VISIBLE);
        btnBottomSave.setVisibility(isOpen ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.closeSoftKeyboard(this);
    }

    protected void initViews() {
        etFirstName = findViewById(R.id.aep_first_name);
        etFirstName.addTextChangedListener(new EmptyTextWatcher());

        etLastName = findViewById(R.id.aep_last_name);
        etLastName.addTextChangedListener(new EmptyTextWatcher());

        etPhone = findViewById(R.id.aep_phone);
        // The instance is not stored; etPhone is handed to the PhoneTextWatcher constructor.
        new PhoneTextWatcherImpl(etPhone);
        // Pressing Done on the phone keyboard runs the same save path as the buttons, while they
        // are enabled.
        etPhone.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE && btnSave.isEnabled()) {
                onSaveClicked(btnSave);
                return true;
            }
            return false;
        });

        // Email is filled in but never copied into the request, and it has no watcher, so it does
        // not affect whether saving is enabled.
        etEmail = findViewById(R.id.aep_email);

        btnSave = findViewById(R.id.aep_btn_save);
        btnBottomSave = findViewById(R.id.aep_btn_save_bottom);

        vProgress = findViewById(R.id.aep_progress);
    }

    protected void populateFields() {
        // getParcelableExtra returns null when the extra is absent, which leaves the fields empty
        // and subscriber null.
        subscriber = getIntent().getParcelableExtra("subscriber");

        if (subscriber != null) {
            etFirstName.setText(subscriber.getFirstName());
            etLastName.setText(subscriber.getLastName());
            etPhone.setText(subscriber.getPhone());
            etEmail.setText(subscriber.getEmail());
        }
    }

    /**
     * Takes a View so it can act as a click handler; the Done action on the phone field calls it
     * with btnSave.
     */
    public void onSaveClicked(View view) {
        Util.closeSoftKeyboard(this);

        btnSave.setVisibility(View.GONE);
        btnBottomSave.setVisibility(View.GONE);
        // While vProgress is visible, onKeyboardToggleEvent ignores keyboard changes until a
        // callback hides it.
        vProgress.setVisibility(View.VISIBLE);

        UpdateProfileRequest request = new UpdateProfileRequest();
        request.setFirstName(etFirstName.getText().toString());
        request.setLastName(etLastName.getText().toString());
        request.setPhone(StringUtil.normalizePhoneNumber(etPhone.getText().toString()));

        // The local subscriber takes the typed values before the server answers, so on success the
        // caller receives these values rather than the response body.
        subscriber.updateFields(request);

        //noinspection ConstantConditions
        ServiceBuilder.getSubscriberWS()
                .updateProfile(request)
                .enqueue(this);
    }

    /**
     * Requires non-empty first and last names and a phone accepted by StringUtil.isValidPhone; for
     * example "Ann", an empty last name and a valid phone disable both buttons.
     */
    protected void updateSaveButton() {
        boolean enabled = etFirstName.getText().length() > 0
                && etLastName.getText().length() > 0
                && StringUtil.isValidPhone(etPhone.getText().toString());

        btnSave.setEnabled(enabled);
        btnBottomSave.setEnabled(enabled);
    }

    @Override
    public void onResponse(Call<Subscriber> call, Response<Subscriber> response) {
        vProgress.setVisibility(View.GONE);

        // When handleError reports an error, the buttons return so the user can try again, and the
        // activity stays open.
        if (ErrorResponseHelper.handleError(this, response)) {
            btnSave.setVisibility(View.VISIBLE);
            btnBottomSave.setVisibility(View.VISIBLE);

            return;
        }

        onSuccess();
    }

    private void onSuccess() {
        SuperToast.show(this, R.string.success_profile_updated, R.style.ToastSuccess);

        Intent intent = new Intent();
        intent.putExtra("subscriber", subscriber);
        setResult(Codes.RESULT_CODE_REFRESH, intent);

        finish();
    }

    @Override
    public void onFailure(Call<Subscriber> call, Throwable throwable) {
        btnSave.setVisibility(View.VISIBLE);
        btnBottomSave.setVisibility(View.VISIBLE);
        vProgress.setVisibility(View.GONE);

        ErrorResponseHelper.handleFailure(this, throwable);
    }

    /**
     * Attached to both name fields; only the change notification matters, and the arguments are
     * ignored.
     */
    protected class EmptyTextWatcher implements OnTextChangedWatcher {
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            updateSaveButton();
        }
    }

    private class PhoneTextWatcherImpl extends PhoneTextWatcher {
        public PhoneTextWatcherImpl(EditText editText) {
            super(editText);
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The superclass handling runs first, then the save state is checked again against the
            // field's current text.
            super.onTextChanged(charSequence, i, i1, i2);
            updateSaveButton();
        }
    }
}
