/*
 * Shows a password-reset screen where the user enters an email, which is checked locally and then
 * sent as a ResetPasswordRequest through the subscriber web service, with this fragment as the
 * Retrofit callback. While a request is pending, the send button is hidden and the progress bar is
 * shown. onResponse and onFailure swap them back, then either open a success dialog or put a
 * message in the error text. The email watcher hides that text again as soon as the user types.
 * The host activity calls onKeyboardToggleEvent when the soft keyboard opens or closes, and
 * onDestroy cancels the pending request.
 */
package com.lorrenix.subscriber.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.LoginActivity;
import com.lorrenix.subscriber.dialogs.SuperPopupDialog;
import com.lorrenix.subscriber.entities.requests.ResetPasswordRequest;
import com.lorrenix.subscriber.entities.responses.ResponseMessage;
import com.lorrenix.subscriber.helpers.NoInternetException;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.Util;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class ForgotPasswordFragment extends Fragment implements Callback<ResponseMessage> {

	/**
	 * Fraction of the screen height used as the title's top margin; for example, 0.25 of a 1334 px
	 * screen gives 333.5, which the int cast in addTopMargin truncates to 333.
	 */
	private static final float TOP_OFFSET_PERCENTS = 0.25F;

	private ScrollView scrollView;
	private EditText etEmail;
	private View btnSend;
	private View vSpacer;
	/**
	 * Horizontal margin of the send button in pixels, read once in onCreateView and put back when
	 * the keyboard closes.
	 */
	private int sideMargin;
	private ProgressBar progressBar;
	private TextView tvErrorMessage;
	/**
	 * Most recent reset request, null until the first valid send; each send replaces it, so
	 * onDestroy cancels only the latest one.
	 */
	private Call<ResponseMessage> resetPasswordCall;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		// Must be set before any keyboard event, since closing the keyboard restores the button
		// margins from this value.
		sideMargin = ResourcesUtil.getDimensionPixelSize(getActivity(), R.dimen.ffp_side_margin);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		view.findViewById(R.id.ffp_back).setOnClickListener(v -> goToLogin());
		scrollView = view.findViewById(R.id.ffp_scroll_view);
		addTopMargin(view);
		etEmail = view.findViewById(R.id.ffp_et_email);
		// The lambda reads tvErrorMessage, which is assigned later in initViews; this works
		// because the watcher only runs on a text change, after initViews has finished.
		etEmail.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> tvErrorMessage.setVisibility(View.GONE));
		btnSend = view.findViewById(R.id.ffp_btn_send);
		btnSend.setOnClickListener(v -> onSendClicked());
		progressBar = view.findViewById(R.id.ffp_progress);
		vSpacer = view.findViewById(R.id.ffp_spacer);
		tvErrorMessage = view.findViewById(R.id.ffp_error_message);
	}

	private void goToLogin() {
		if (getActivity() instanceof LoginActivity) {
			((LoginActivity) getActivity()).showLogin();
		}
	}

	private void addTopMargin(View view) {
		int screenHeight = Util.getScreenHeight(view.getContext());
		int margin = (int) (TOP_OFFSET_PERCENTS * screenHeight);
		View titleView = view.findViewById(R.id.ffp_title);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
		// The existing params object is changed in place on a freshly inflated view, so the new
		// margin takes effect at its first layout.
		layoutParams.topMargin = margin;
	}

	/**
	 * Updates view position/dimensions when keyboard toggles.
	 *
	 * @param keyboardOpen True if keyboard is opened.
	 */
	public void onKeyboardToggleEvent(final boolean keyboardOpen) {
		if (keyboardOpen) {
			//scroll to bottom to show full button
			scrollView.post(() -> {
				vSpacer.setVisibility(View.VISIBLE);
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			});

			//stretch button to full width
			((FrameLayout.LayoutParams) btnSend.getLayoutParams()).leftMargin = 0;
			((FrameLayout.LayoutParams) btnSend.getLayoutParams()).rightMargin = 0;
			btnSend.setBackgroundResource(R.drawable.selector_white);
			btnSend.requestLayout();
		} else {
			//restore button margins
			((FrameLayout.LayoutParams) btnSend.getLayoutParams()).leftMargin = sideMargin;
			((FrameLayout.LayoutParams) btnSend.getLayoutParams()).rightMargin = sideMargin;
			btnSend.setBackgroundResource(R.drawable.selector_rounded_light);
			btnSend.requestLayout();
			vSpacer.setVisibility(View.GONE);
		}
	}

	private void onSendClicked() {
		Util.closeSoftKeyboard(getActivity());

		// The progress bar replaces the button before validation, so every return path below must
		// swap them back.
		progressBar.setVisibility(View.VISIBLE);
		btnSend.setVisibility(View.GONE);

		if (!validateData()) {
			progressBar.setVisibility(View.GONE);
			btnSend.setVisibility(View.VISIBLE);
			return;
		}

		ResetPasswordRequest params = new ResetPasswordRequest(etEmail.getText().toString());
		// The email is sent exactly as typed; only the format check in validateData runs first.
		resetPasswordCall = ServiceBuilder.getSubscriberWS().resetPassword(params);
		resetPasswordCall.enqueue(this);
	}

	@Override
	public void onDestroy() {
		RetrofitCallHelper.cancelCalls(resetPasswordCall);
		super.onDestroy();
	}

	private boolean validateData() {
		//validate email
		String email = etEmail.getText().toString();
		if (TextUtils.isEmpty(email)) {
			tvErrorMessage.setText(R.string.error_email_empty);
			tvErrorMessage.setVisibility(View.VISIBLE);
			return false;
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			tvErrorMessage.setText(R.string.error_email_not_valid);
			tvErrorMessage.setVisibility(View.VISIBLE);
			return false;
		}

		return true;
	}

	@Override
	public void onResponse(Call<ResponseMessage> call, Response<ResponseMessage> response) {
		progressBar.setVisibility(View.GONE);
		btnSend.setVisibility(View.VISIBLE);

		// Success needs both a 2xx status and a non-null body; the body's content is not read.
		if (response.isSuccessful() && (response.body() != null)) {
			showSuccessDialog();
		} else {
			// A non-2xx reply with an error body gets its message from ErrorResponseHelper;
			// otherwise a fixed string resource is shown.
			if (response.errorBody() != null) {
				tvErrorMessage.setText(ErrorResponseHelper.parseErrorBody(response).getUiErrorMessage(getActivity()));
			} else {
				tvErrorMessage.setText(R.string.error_wrong_email_password);
			}
			tvErrorMessage.setVisibility(View.VISIBLE);
		}
	}

	private void showSuccessDialog() {
		SuperPopupDialog dialog = new SuperPopupDialog(getActivity());
		dialog.setIcon(R.drawable.ic_dialog_email);
		dialog.setTitle(R.string.ffp_success_title);
		dialog.setMessage(R.string.ffp_success_message);
		// The Done button closes the dialog and returns to the login screen; goToLogin does
		// nothing if the host is not a LoginActivity.
		dialog.setActionButton(R.string.done, popup -> {
			popup.dismiss();
			goToLogin();
		});
		dialog.show();
	}

	@Override
	public void onFailure(Call<ResponseMessage> call, Throwable t) {
		Timber.e(t);
		if (t instanceof NoInternetException) {
			tvErrorMessage.setText(R.string.error_no_internet);
		} else {
			tvErrorMessage.setText(R.string.error_general);
		}
		tvErrorMessage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		btnSend.setVisibility(View.VISIBLE);
	}

}
