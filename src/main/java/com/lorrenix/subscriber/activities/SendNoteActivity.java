/*
 * Lets the user write a note and send it as an email-reply support ticket. The title comes from an
 * optional int "title" extra and defaults to send_us_a_note. Send is enabled only while the note
 * is non-empty. Sending swaps the button for a progress view and keeps the call so onDestroy can
 * cancel it. On success a toast is shown and the screen finishes; on an error the button comes
 * back.
 */
package com.lorrenix.subscriber.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.ReplyType;
import com.lorrenix.subscriber.entities.requests.CreateSupportTickerRequest;
import com.lorrenix.subscriber.entities.responses.ResponseMessage;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendNoteActivity extends CollapsingToolbarActivity implements Callback<ResponseMessage> {

    private EditText etNote;
    private View btnSend;
    private View vSendProgress;
    private Call<ResponseMessage> createSupportServiceTicketCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_note);
        // getIntExtra falls back to send_us_a_note when the caller passed no title.
        setupToolbar(getIntent().getIntExtra("title", R.string.send_us_a_note));
        toolbar.setNavigationIcon(R.drawable.ic_toolbar_close);

        initViews();
    }

    private void initViews() {
        etNote = findViewById(R.id.asn_edit_text_note);
        // The listener reads btnSend only when the text changes, which happens after initViews has
        // assigned it; before any typing, the button's state comes from the layout.
        etNote.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> btnSend.setEnabled(etNote.getText().length() > 0));
        btnSend = findViewById(R.id.asn_send);
        vSendProgress = findViewById(R.id.asn_progress);
    }

    public void sendNoteClicked(View view) {
        vSendProgress.setVisibility(View.VISIBLE);
        // Hiding the button while the ticket call runs keeps a second ticket from being created.
        btnSend.setVisibility(View.GONE);
        String message = etNote.getText().toString();
        createSupportServiceTicketCall = ServiceBuilder.getDispatchWS().createSupportServiceTicket(new CreateSupportTickerRequest(ReplyType.EMAIL, message));
        createSupportServiceTicketCall.enqueue(this);
    }

    @Override
    protected void onDestroy() {
        // This cancels the pending ticket call when the activity is destroyed before a response
        // arrives.
        RetrofitCallHelper.cancelCalls(createSupportServiceTicketCall);
        super.onDestroy();
    }

    @Override
    public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
        // The button and progress view are reset before the error check, so both paths leave the
        // screen usable.
        vSendProgress.setVisibility(View.GONE);
        btnSend.setVisibility(View.VISIBLE);
        if (ErrorResponseHelper.handleError(SendNoteActivity.this, response)) {
            return;
        }

        SuperToast.show(SendNoteActivity.this, R.string.note_sent_message, R.style.ToastSuccess);
        finish();
    }

    @Override
    public void onFailure(Call<ResponseMessage> call, Throwable t) {
        vSendProgress.setVisibility(View.GONE);
        btnSend.setVisibility(View.VISIBLE);
        ErrorResponseHelper.handleFailure(SendNoteActivity.this, t);
    }
}
