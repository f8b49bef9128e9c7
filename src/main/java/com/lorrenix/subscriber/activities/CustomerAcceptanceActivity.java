/*
 * Asks the customer whether a dispatch's job was completed and sends the answer to the dispatch
 * web service. The first spinner holds a placeholder, Yes and No. The second holds a placeholder
 * followed by reasons loaded from the server, and it is shown only for No. A free-text description
 * field is shown only when the chosen reason allows free text. Submit builds a
 * `CompletionUpdateRequest` from these selections. On success it broadcasts
 * "dispatch_status_updated", shows a toast, may open the rating screen, returns RESULT_OK and
 * finishes. A keyboard listener restyles the submit button so it stays reachable while typing.
 */
package com.lorrenix.subscriber.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.SpinnerAdapter;
import com.lorrenix.subscriber.entities.CustomerAcceptanceAnswer;
import com.lorrenix.subscriber.entities.CustomerAcceptanceStatus;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.requests.CompletionUpdateRequest;
import com.lorrenix.subscriber.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.ResourcesUtil;

import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomerAcceptanceActivity extends CollapsingToolbarActivity implements
        KeyboardVisibilityEventListener {
    /**
     * Positions in `completedAdapter`, which follow the add order: 0 is the placeholder, 1 is Yes,
     * 2 is No.
     */
    private static final int COMPLETED_YES_POSITION = 1;
    private static final int COMPLETED_NO_POSITION = 2;

    private Dispatch dispatch;

    // views
    private TextView tvTitle;
    private Spinner spinnerCompleted;
    private Spinner spinnerAnswers;
    private EditText etDescription;
    private TextView btnSubmit;
    private View progress;
    private NestedScrollView scrollView;

    // adapters
    private ArrayAdapter<String> completedAdapter;
    private ArrayAdapter<CustomerAcceptanceAnswer> answersAdapter;

    // spinner values
    private String selectCompletedValue;
    /**
     * Placeholder reason kept at position 0 of `answersAdapter`.
     */
    private CustomerAcceptanceAnswer selectAnswer;
    /**
     * Pixel margin given back to the submit button when the keyboard hides.
     */
    private int btnSubmitMargin;

    public static final void open(Fragment fragment, int requestCode, Dispatch dispatch) {
        Intent intent = new Intent(fragment.getActivity(), CustomerAcceptanceActivity.class);
        // `onCreate` reads this extra without a null check, so callers must supply it.
        intent.putExtra("dispatch", dispatch);
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_acceptance);

        dispatch = getIntent().getParcelableExtra("dispatch");
        // The toolbar title is the dispatch's `toString()` text.
        setupToolbar(dispatch.toString());
        btnSubmitMargin = ResourcesUtil.getDimensionPixelSize(this, R.dimen.secondary_margin);

        // disable back button
        toolbar.setNavigationIcon(null);
        toolbar.setNavigationOnClickListener(null);

        initViews();
        // Keyboard show and hide events are routed to `onVisibilityChanged` below.
        KeyboardVisibilityEvent.setEventListener(this, this::onVisibilityChanged);
    }

    private void initViews() {
        findViewById(R.id.ct_close).setVisibility(View.VISIBLE);
        // This close button finishes without calling `setResult`, so the caller gets Android's
        // default cancelled result.
        findViewById(R.id.ct_close).setOnClickListener(view -> finish());

        scrollView = findViewById(R.id.aca_scroll_view);
        tvTitle = findViewById(R.id.aca_title);
        // The title is formatted with the dispatch's confirmation number.
        tvTitle.setText(getString(R.string.aca_title, dispatch.getConfirmationNumber()));

        setupCompletedSpinner();
        setupAnswersViews();

        etDescription = findViewById(R.id.aca_description_edit_text);
        btnSubmit = findViewById(R.id.aca_submit_btn);
        progress = findViewById(R.id.aca_progress);
    }

    private void setupCompletedSpinner() {
        spinnerCompleted = findViewById(R.id.aca_is_completed_spinner);
        completedAdapter = new SpinnerAdapter<>(this);

        selectCompletedValue = getString(R.string.select_option);
        completedAdapter.add(selectCompletedValue);
        completedAdapter.add(getString(R.string.yes));
        completedAdapter.add(getString(R.string.no));

        spinnerCompleted.setAdapter(completedAdapter);
        // Selecting the placeholder (position 0) matches neither branch in `onCompletedSelected`,
        // so the views and the submit state stay unchanged.
        spinnerCompleted.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view, position, id) -> onCompletedSelected(position));

        // set initial value for updating status if dispatch has customerAcceptance
        if (dispatch.getCustomerAcceptance() != null
                && dispatch.getCustomerAcceptance().getStatus() == CustomerAcceptanceStatus.NO)
            spinnerCompleted.setSelection(COMPLETED_NO_POSITION);
    }

    private void setupAnswersViews() {
        spinnerAnswers = findViewById(R.id.aca_answers_spinner);
        // The placeholder has id -1 and is not free text, so selecting it hides the description.
        selectAnswer = new CustomerAcceptanceAnswer(-1, getString(R.string.select_option), false, -1);
        answersAdapter = new SpinnerAdapter<>(this);
        // Added first, so server reasons start at position 1 and `position > 0` means a real
        // reason was chosen.
        answersAdapter.add(selectAnswer);
        spinnerAnswers.setAdapter(answersAdapter);
        spinnerAnswers.setOnItemSelectedListener((SimpleOnItemSelectedListener) (parent, view, position, id) -> onAnswerSelected(position));

        // load answers
        ServiceBuilder.getDispatchWS().getCustomerAcceptanceAnswers().enqueue(new GetAnswersCallback());
    }

    private void onCompletedSelected(int position) {
        if (position == COMPLETED_NO_POSITION) {
            showAnswers();
            // Going back to No enables submit only if a real reason was already picked. For
            // example, position 0 gives false and position 2 gives true.
            this.btnSubmit.setEnabled(spinnerAnswers.getSelectedItemPosition() > 0);
        } else if (position == COMPLETED_YES_POSITION) {
            hideAnswers();
            // Yes needs no reason, so submit is enabled at once.
            this.btnSubmit.setEnabled(true);
        }
    }

    private void onAnswerSelected(int position) {
        // Position 0 is the placeholder, so submit stays disabled until a real reason is chosen.
        btnSubmit.setEnabled(position > 0);

        // The reason's free-text flag decides whether the description field is shown.
        if (answersAdapter.getItem(position).isFreeText()) {
            showDescription();
        } else {
            hideDescription();
        }
    }

    private void showAnswers() {
        findViewById(R.id.aca_answers_label).setVisibility(View.VISIBLE);
        findViewById(R.id.aca_answers_spinner_container).setVisibility(View.VISIBLE);

        // This restores the description field when No is chosen again and the remembered reason is
        // free text. No hide branch is needed because `hideAnswers` already hid the field.
        if (answersAdapter.getItem(spinnerAnswers.getSelectedItemPosition()).isFreeText()) {
            showDescription();
        }
    }

    private void hideAnswers() {
        findViewById(R.id.aca_answers_label).setVisibility(View.GONE);
        findViewById(R.id.aca_answers_spinner_container).setVisibility(View.GONE);
        // Hiding the reasons also hides the description, so choosing Yes never leaves the field
        // visible.
        hideDescription();
    }

    private void showDescription() {
        findViewById(R.id.aca_description_label).setVisibility(View.VISIBLE);
        findViewById(R.id.aca_description_container).setVisibility(View.VISIBLE);
    }

    private void hideDescription() {
        findViewById(R.id.aca_description_label).setVisibility(View.GONE);
        findViewById(R.id.aca_description_container).setVisibility(View.GONE);
    }

    public void onSubmitClicked(View view) {
        // The button is swapped for the progress view while the request runs. Both callbacks swap
        // them back on failure.
        btnSubmit.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);

        // update dispatch status
        String description = null;
        CompletionUpdateRequest request;

        // Any position other than No builds a YES request without a reason.
        if (spinnerCompleted.getSelectedItemPosition() == COMPLETED_NO_POSITION) {
            CustomerAcceptanceAnswer answer = answersAdapter.getItem(spinnerAnswers.getSelectedItemPosition());
            if (answer.isFreeText()) {
                // Text is sent only for free-text reasons; for other reasons `description` stays
                // null.
                description = etDescription.getText().toString();
            }

            // For example, a free-text reason with id 5 sends NO, 5 and the typed text, while a
            // fixed reason sends NO, its id and null.
            request = new CompletionUpdateRequest(CustomerAcceptanceStatus.NO, answer.getId(), description);

        } else {
            request = new CompletionUpdateRequest(CustomerAcceptanceStatus.YES);
        }

        // The request is addressed by the dispatch's confirmation number.
        ServiceBuilder.getDispatchWS().updateDispatchCompletionStatus(dispatch.getConfirmationNumber(), request)
                .enqueue(new UpdateCompletionCallback());
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // While the keyboard is visible, the button spans the full bottom edge with a square
        // background. When the keyboard hides, the margins and rounded background come back.
        if (visible) {
            // scroll view to bottom so the submit button will always be visible
            scrollView.post(() -> scrollView.smoothScrollTo(0, scrollView.getHeight()));

            // attach to the bottom stretched
            ((FrameLayout.LayoutParams) btnSubmit.getLayoutParams()).leftMargin = 0;
            ((FrameLayout.LayoutParams) btnSubmit.getLayoutParams()).rightMargin = 0;
            ((FrameLayout.LayoutParams) btnSubmit.getLayoutParams()).bottomMargin = 0;
            // The margins were changed directly on the existing params object, so a new layout
            // pass must be requested for them to apply.
            btnSubmit.requestLayout();
            btnSubmit.setBackgroundResource(R.drawable.selector_dark);
        } else {
            // restore the default margins
            ((FrameLayout.LayoutParams) btnSubmit.getLayoutParams()).leftMargin = btnSubmitMargin;
            ((FrameLayout.LayoutParams) btnSubmit.getLayoutParams()).rightMargin = btnSubmitMargin;
            ((FrameLayout.LayoutParams) btnSubmit.getLayoutParams()).bottomMargin = btnSubmitMargin;
            btnSubmit.requestLayout();
            btnSubmit.setBackgroundResource(R.drawable.selector_rounded_dark);
        }
    }

    private class GetAnswersCallback implements Callback<List<CustomerAcceptanceAnswer>> {

        @Override
        public void onResponse(Call<List<CustomerAcceptanceAnswer>> call, Response<List<CustomerAcceptanceAnswer>> response) {
            // On error only the placeholder stays in the list, so No can never enable submit.
            if (ErrorResponseHelper.handleError(CustomerAcceptanceActivity.this, response)) {
                return;
            }

            // Server reasons are appended after the placeholder at position 0.
            answersAdapter.addAll(response.body());
        }

        @Override
        public void onFailure(Call<List<CustomerAcceptanceAnswer>> call, Throwable t) {
            ErrorResponseHelper.handleFailure(CustomerAcceptanceActivity.this, t);
        }
    }

    private class UpdateCompletionCallback implements Callback<Dispatch> {

        @Override
        public void onResponse(Call<Dispatch> call, Response<Dispatch> response) {
            if (ErrorResponseHelper.handleError(CustomerAcceptanceActivity.this, response)) {
                // The submit button is restored so the user can try again.
                btnSubmit.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                return;
            }

            // Tells other screens listening for this action that the dispatch status changed.
            LocalBroadcastManager.getInstance(CustomerAcceptanceActivity.this)
                    .sendBroadcast(new Intent("dispatch_status_updated"));

            // Show success toast, open rate dispatch activity if job was completed, return to previous screen
            boolean completed = spinnerCompleted.getSelectedItemPosition() == COMPLETED_YES_POSITION;

            int message = completed ? R.string.aca_completed_success_message : R.string.aca_not_completed_success_message;
            SuperToast.show(CustomerAcceptanceActivity.this, message, R.style.ToastSuccess);

            // The rating screen is opened with the updated dispatch from the response, and only
            // for a completed job whose dispatch reports that the servicer can solve the issue.
            if (completed && dispatch.isServicerCanSolveIssue()) {
                RateDispatchActivity.open(CustomerAcceptanceActivity.this, response.body());
            }

            // The result is set and this screen is finished after the rating screen is started.
            setResult(RESULT_OK);
            finish();
        }

        @Override
        public void onFailure(Call<Dispatch> call, Throwable t) {
            ErrorResponseHelper.handleFailure(CustomerAcceptanceActivity.this, t);
            btnSubmit.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }
}
