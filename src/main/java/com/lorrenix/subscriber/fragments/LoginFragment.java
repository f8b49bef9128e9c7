/*
 * Runs the email and password sign-in screen: input is validated locally, then sent as a
 * LoginRequest through the subscriber web service, with this fragment as the callback. A
 * successful login stores the subscriber id, sets the analytics identifier, starts the push-token
 * registration service and requests past dispatches. GetUnratedDispatchesCallback then opens
 * RateDispatchActivity for the first unrated dispatch, or HomeActivity when there is none, and
 * finishes the activity. The dispatches request is cancelled in onStop and sent again as a clone
 * in onStart; the login request is cancelled in onDestroy. The password field switches between
 * masked and plain text when its right icon is tapped, and that icon appears only while the field
 * holds text.
 */
package com.lorrenix.subscriber.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.HomeActivity;
import com.lorrenix.subscriber.activities.LoginActivity;
import com.lorrenix.subscriber.activities.RateDispatchActivity;
import com.lorrenix.subscriber.analytics.AnalyticsHelper;
import com.lorrenix.subscriber.entities.Dispatch;
import com.lorrenix.subscriber.entities.Subscriber;
import com.lorrenix.subscriber.entities.requests.LoginRequest;
import com.lorrenix.subscriber.entities.responses.DispatchesResponse;
import com.lorrenix.subscriber.helpers.DrawableClickListener;
import com.lorrenix.subscriber.helpers.NoInternetException;
import com.lorrenix.subscriber.helpers.SimpleTransformationMethod;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.RetrofitCallHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;
import com.lorrenix.subscriber.prefs.SubscriberPrefs;
import com.lorrenix.subscriber.services.RegisterPushTokenService;
import com.lorrenix.subscriber.utils.DispatchUtils;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class LoginFragment extends Fragment implements Callback<Subscriber> {

	/**
	 * Fraction of the screen height used as the logo's top margin; for example, 0.18 × 1920 =
	 * 345.6, which the int cast in addTopMargin truncates to 345 px.
	 */
	private static final float TOP_OFFSET_PERCENTS = 0.18F;

	private ScrollView scrollView;
	private EditText etEmail;
	private EditText etPassword;
	/**
	 * Starts false, so the password is masked. togglePassword flips it, and both togglePassword
	 * and PasswordTextWatcher use it to pick the icon.
	 */
	private boolean passwordVisible;
	private TextView tvForgot;
	private View btnLogin;
	private int sideMargin;
	private ProgressBar progressBar;
	private TextView tvErrorMessage;
	private View vSpacer;

	//some calls that may be cancelled
	private Call<Subscriber> loginCall;
	/**
	 * Stays null until a login succeeds, so onStart and onStop do nothing before then.
	 */
	private Call<DispatchesResponse> getUnratedDispatchesCall;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		sideMargin = ResourcesUtil.getDimensionPixelSize(getActivity(), R.dimen.fl_side_margin);

		//keep initial focus off the input fields
		view.requestFocus();

		initViews(view);
		// The layout's root must be a ScrollView, or this cast throws a ClassCastException.
		scrollView = (ScrollView) view;

		return view;
	}

	private void initViews(View view) {
		addTopMargin(view);
		setupEmailField(view);
		setupPasswordField(view);
		tvForgot = view.findViewById(R.id.fl_forgot_password);
		tvForgot.setOnClickListener(v -> onForgotPasswordClicked());
		btnLogin = view.findViewById(R.id.fl_btn_login);
		btnLogin.setOnClickListener(v -> onLoginClicked());
		progressBar = view.findViewById(R.id.fl_progress);
		tvErrorMessage = view.findViewById(R.id.fl_error_message);
		vSpacer = view.findViewById(R.id.fl_spacer);
	}

	private void addTopMargin(View view) {
		int screenHeight = Util.getScreenHeight(view.getContext());
		int margin = (int) (TOP_OFFSET_PERCENTS * screenHeight);
		View logo = view.findViewById(R.id.fl_logo);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) logo.getLayoutParams();
		layoutParams.topMargin = margin;
	}

	private void setupEmailField(View view) {
		etEmail = view.findViewById(R.id.fl_et_email);
		etEmail.addTextChangedListener((OnTextChangedWatcher) (s, start, before, count) -> tvErrorMessage.setVisibility(View.GONE));
	}

	private void setupPasswordField(View view) {
		etPassword = view.findViewById(R.id.fl_et_password);
		etPassword.addTextChangedListener(new PasswordTextWatcher());
		// Taps on the field's right drawable toggle password visibility through
		// ShowPasswordClickListener.
		etPassword.setOnTouchListener(new ShowPasswordClickListener());
		etPassword.setOnEditorActionListener((v, actionId, event) -> {
			// The keyboard's Done action works like the login button, and returning true consumes
			// the action even when no login is started.
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// Like the button, which is hidden while a login is in flight.
				if (btnLogin.getVisibility() == View.VISIBLE) {
					onLoginClicked();
				}
				return true;
			}
			return false;
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Sends the dispatches request again if onStop cancelled it before it was answered.
		if (getUnratedDispatchesCall != null && getUnratedDispatchesCall.isCanceled()) {
			// A Retrofit Call can be executed only once, so the cancelled call is cloned to get a
			// fresh call with the same request, using a new callback.
			getUnratedDispatchesCall = getUnratedDispatchesCall.clone();
			getUnratedDispatchesCall.enqueue(new GetUnratedDispatchesCallback());
		}
	}

	@Override
	public void onStop() {
		// Stops the dispatches request once the fragment is stopped; onStart sends it again. The
		// field stays null until a login has succeeded.
		RetrofitCallHelper.cancelCalls(getUnratedDispatchesCall);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		RetrofitCallHelper.cancelCalls(loginCall);
		super.onDestroy();
	}

	/**
	 * Toggles password visibility and updates the right icon of the password field.
	 */
	private void togglePassword() {
		passwordVisible = !passwordVisible;

		//set icon
		int drawableResId = passwordVisible ? R.drawable.ic_hide_password : R.drawable.ic_show_password;
		etPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableResId, 0);

		//toggle visibility
		etPassword.setTransformationMethod(passwordVisible ? new SimpleTransformationMethod() : new PasswordTransformationMethod());

		//keep cursor at the end of text
		etPassword.setSelection(etPassword.length());
	}

	private void onLoginClicked() {
		Util.closeSoftKeyboard(getActivity());

		// The progress bar replaces the button before validation, so the invalid path must swap
		// them back before returning.
		progressBar.setVisibility(View.VISIBLE);
		btnLogin.setVisibility(View.GONE);

		//block if data is invalid
		if (!validateData()) {
			progressBar.setVisibility(View.GONE);
			btnLogin.setVisibility(View.VISIBLE);
			return;
		}

		// Email and password are sent exactly as typed, after the checks in validateData.
		LoginRequest params = new LoginRequest(etEmail.getText().toString(), etPassword.getText().toString());
		loginCall = ServiceBuilder.getSubscriberWS().login(params);
		loginCall.enqueue(this);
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

		//validate password
		if (TextUtils.isEmpty(etPassword.getText())) {
			tvErrorMessage.setText(R.string.error_password_empty);
			tvErrorMessage.setVisibility(View.VISIBLE);
			return false;
		}

		return true;
	}

	private void onForgotPasswordClicked() {
		if (getActivity() instanceof LoginActivity) {
			((LoginActivity) getActivity()).showForgotPassword();
		}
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
				// Scrolling to the ScrollView's own height asks for more than needed, and the
				// scroll is capped at the bottom of the content, so it ends fully scrolled down.
				scrollView.smoothScrollTo(0, scrollView.getHeight());
			});

			//stretch button to full width
			((FrameLayout.LayoutParams) btnLogin.getLayoutParams()).leftMargin = 0;
			((FrameLayout.LayoutParams) btnLogin.getLayoutParams()).rightMargin = 0;
			btnLogin.setBackgroundResource(R.drawable.selector_white);
		} else {
			//restore button margins
			((FrameLayout.LayoutParams) btnLogin.getLayoutParams()).leftMargin = sideMargin;
			((FrameLayout.LayoutParams) btnLogin.getLayoutParams()).rightMargin = sideMargin;
			btnLogin.setBackgroundResource(R.drawable.selector_rounded_light);
			vSpacer.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResponse(Call<Subscriber> call, Response<Subscriber> response) {
		// On success, the progress bar stays visible and the button stays hidden, because the flow
		// continues with the dispatches request and then leaves this screen.
		if (response.isSuccessful() && (response.body() != null)) {
			SubscriberPrefs.putSubscriberId(response.body().getId());
			AnalyticsHelper.getInstance().setIdentifier(response.body().getEmail());

			//register push token
			getActivity().startService(new Intent(getActivity(), RegisterPushTokenService.class));

			//get unrated dispatches
			getUnratedDispatchesCall = ServiceBuilder.getDispatchWS().getPastDispatches();
			getUnratedDispatchesCall.enqueue(new GetUnratedDispatchesCallback());
		} else {
			if (response.errorBody() != null) {
				tvErrorMessage.setText(ErrorResponseHelper.parseErrorBody(response).getUiErrorMessage(getActivity()));
			} else {
				tvErrorMessage.setText(R.string.error_wrong_email_password);
			}
			tvErrorMessage.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			btnLogin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFailure(Call<Subscriber> call, Throwable t) {
		Timber.d(t);
		if (t instanceof NoInternetException) {
			tvErrorMessage.setText(R.string.error_no_internet);
		} else {
			tvErrorMessage.setText(R.string.error_general);
		}
		tvErrorMessage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		btnLogin.setVisibility(View.VISIBLE);
	}

	/**
	 * A null or empty list opens HomeActivity; otherwise only the first unrated dispatch is passed
	 * under the "dispatch" key, so with three unrated dispatches just the first one is opened for
	 * rating.
	 */
	private void goToNextScreen(List<Dispatch> unratedDispatches) {
		Intent intent;
		if (!Util.isListEmpty(unratedDispatches)) {
			intent = new Intent(getActivity(), RateDispatchActivity.class);
			intent.putExtra("dispatch", unratedDispatches.get(0));
		} else {
			intent = new Intent(getActivity(), HomeActivity.class);
		}
		startActivity(intent);
		// Finishing the host activity keeps the back button from returning to the login screen
		// after navigation.
		getActivity().finish();
	}

	//region listeners and callbacks
	private class GetUnratedDispatchesCallback implements Callback<DispatchesResponse> {
		@Override
		public void onResponse(Call<DispatchesResponse> call, Response<DispatchesResponse> response) {
			// If handleError reports that it dealt with the response, or the body is null, the
			// user still moves on, to HomeActivity.
			boolean errorHandled = ErrorResponseHelper.handleError(getContext(), response, false);
			if (!errorHandled && (response.body() != null)) {
				List<Dispatch> unratedDispatches = DispatchUtils.extractUnratedDispatches(response.body().getDispatches());
				goToNextScreen(unratedDispatches);
			} else {
				goToNextScreen(null);
			}
		}

		@Override
		public void onFailure(Call<DispatchesResponse> call, Throwable t) {
			// Cancelled by onStop: onStart sends the request again.
			if (call.isCanceled()) {
				return;
			}
			goToNextScreen(null);
		}
	}

	//region listeners
	private class ShowPasswordClickListener extends DrawableClickListener {
		public ShowPasswordClickListener() {
			//react to clicks on the right drawable
			super(DRAWABLE_RIGHT);
		}

		@Override
		public void onDrawableClick() {
			togglePassword();
		}
	}

	/**
	 * While the password is empty, the toggle icon is removed and the forgot-password link is
	 * shown. Once it has text, the link is hidden and the icon matching passwordVisible is set, so
	 * the toggle only appears when there is something to reveal.
	 */
	private class PasswordTextWatcher implements OnTextChangedWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			tvErrorMessage.setVisibility(View.GONE);
			if (TextUtils.isEmpty(etPassword.getText())) {
				etPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				tvForgot.setVisibility(View.VISIBLE);
			} else {
				tvForgot.setVisibility(View.GONE);
				int drawableResId = passwordVisible ? R.drawable.ic_hide_password : R.drawable.ic_show_password;
				etPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableResId, 0);
			}
		}
	}
	//endregion
	//endregion
}
