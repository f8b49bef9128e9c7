/*
 * Reuses EditProfileActivity's form to edit a subscription's secondary contact, adding an email
 * field and a remove button. Save checks the email and builds a new Contact; remove sends an empty
 * Contact. Both go through updateContact, which hides the buttons, shows progress, writes the
 * contact into the local subscription and calls the API. On success the callback returns that
 * subscription to the caller with RESULT_CODE_REFRESH. On an error it restores the buttons so the
 * user can try again.
 */
package com.lorrenix.subscriber.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.Contact;
import com.lorrenix.subscriber.entities.Subscription;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.StringUtil;
import com.lorrenix.subscriber.utils.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SecondContactActivity extends EditProfileActivity {

    private Subscription subscription;
    private View btnRemove;

    public static void open(Activity activity, int code, Subscription subscription) {
        Intent intent = new Intent(activity, SecondContactActivity.class);
        intent.putExtra("subscription", subscription);
        activity.startActivityForResult(intent, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The subscription is read before super.onCreate, so it is set if the base class calls the
        // overridden populateFields from there.
        subscription = getIntent().getParcelableExtra("subscription");
        super.onCreate(savedInstanceState);
        // This overrides whatever title the base class set.
        getSupportActionBar().setTitle(R.string.secondary_contact);
    }

    @Override
    protected void initViews() {
        super.initViews();
        ((TextView) findViewById(R.id.aep_label)).setText(R.string.secondary_contact_details);
        findViewById(R.id.aep_email_container).setVisibility(View.VISIBLE);
        etEmail.addTextChangedListener(new EmptyTextWatcher());
        // Both save buttons start disabled; updateSaveButton enables them once the required fields
        // are filled.
        btnSave.setEnabled(false);
        btnBottomSave.setEnabled(false);

        btnRemove = findViewById(R.id.aep_remove);
        // Removing sends a blank Contact through the same update path as saving.
        btnRemove.setOnClickListener(v -> updateContact(new Contact()));
        btnRemove.setVisibility(View.VISIBLE);
    }

    @Override
    protected void populateFields() {
        Contact contact = subscription.getSecondaryContact();
        // Visibility set in initViews is replaced here: with no existing contact there is nothing
        // to remove, so the button is hidden. getSecondaryContact must not return null.
        if (!contact.isEmpty()) {
            etFirstName.setText(contact.getFirstName());
            etLastName.setText(contact.getLastName());
            etPhone.setText(contact.getPhone());
            etEmail.setText(contact.getEmail());
            btnRemove.setVisibility(View.VISIBLE);
        } else {
            btnRemove.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveClicked(View view) {
        Util.closeSoftKeyboard(this);
        // updateSaveButton only checks that the email is non-empty, so the format check happens
        // here; for example, "a@" enables Save but stops here with a toast and focus on the field.
        if (!StringUtil.isValidEmail(etEmail.getText().toString())) {
            SuperToast.show(this, R.string.error_email_not_valid, R.style.ToastError);
            etEmail.requestFocus();
            return;
        }
        Contact newContact = new Contact();
        newContact.setFirstName(etFirstName.getText().toString());
        newContact.setLastName(etLastName.getText().toString());
        // Only the phone is normalized before sending; the other fields go as typed.
        newContact.setPhone(StringUtil.normalizePhoneNumber(etPhone.getText().toString()));
        newContact.setEmail(etEmail.getText().toString());
        updateContact(newContact);
    }

    private void updateContact(Contact newContact) {
        // All three buttons are hidden while the request runs, so it cannot be sent twice.
        btnSave.setVisibility(View.GONE);
        btnBottomSave.setVisibility(View.GONE);
        btnRemove.setVisibility(View.GONE);
        vProgress.setVisibility(View.VISIBLE);
        // The local subscription is changed before the response arrives; it is the object put in
        // the result intent on success.
        subscription.setSecondaryContact(newContact);
        ServiceBuilder.getSubscriptionWS().updateSecondaryContact(subscription.getId(), newContact)
                .enqueue(new UpdateSecondContactCallback());
    }

    @Override
    protected void updateSaveButton() {
        // All four fields must be filled and the phone must pass isValidPhone; the email is only
        // checked for being non-empty at this stage.
        boolean enabled = etFirstName.getText().length() > 0
                && etLastName.getText().length() > 0
                && StringUtil.isValidPhone(etPhone.getText().toString())
                && etEmail.getText().length() > 0;
        btnSave.setEnabled(enabled);
        btnBottomSave.setEnabled(enabled);
    }

    private class UpdateSecondContactCallback implements Callback<Subscription> {

        @Override
        public void onResponse(Call<Subscription> call, Response<Subscription> response) {
            vProgress.setVisibility(View.GONE);
            // On a handled error the buttons come back, so the user can retry or remove.
            if (ErrorResponseHelper.handleError(SecondContactActivity.this, response)) {
                btnSave.setVisibility(View.VISIBLE);
                btnBottomSave.setVisibility(View.VISIBLE);
                btnRemove.setVisibility(View.VISIBLE);
                return;
            }
            SuperToast.show(SecondContactActivity.this, R.string.success_secondary_connect_updated, R.style.ToastSuccess);
            Intent intent = new Intent();
            // The result carries the locally updated subscription, not the response body.
            intent.putExtra("subscription", subscription);
            setResult(Codes.RESULT_CODE_REFRESH, intent);
            finish();
        }

        @Override
        public void onFailure(Call<Subscription> call, Throwable t) {
            // A network failure restores the same buttons as a handled error does.
            vProgress.setVisibility(View.GONE);
            btnSave.setVisibility(View.VISIBLE);
            btnBottomSave.setVisibility(View.VISIBLE);
            btnRemove.setVisibility(View.VISIBLE);
            ErrorResponseHelper.handleFailure(SecondContactActivity.this, t);
        }
    }
}
