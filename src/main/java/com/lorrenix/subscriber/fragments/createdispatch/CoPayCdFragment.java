/*
 * Runs the co-pay step: it reads the co-pay amount and the subscriber's account credits and
 * maintenance rewards from the shared dispatch wrapper, shows them with a per-field maximum hint,
 * and lets the user type how much of each to deduct. Each text change reparses both fields,
 * redraws the payment summary and revalidates, and the result is kept in isInputValid. Card choice
 * is handled by HandleCardCdFragment, which calls back into onCardSelectionFinished so the summary
 * tracks the selected card. Next checks the card first, then validity, and only then writes the
 * deductions into the dispatch and opens ReviewCdFragment.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.UpdatePaymentActivity;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.ReportType;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.utils.ResourcesUtil;
import com.lorrenix.subscriber.utils.StringUtil;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;

import timber.log.Timber;

/**
 * A step for the {@link com.lorrenix.subscriber.activities.CreateDispatchActivity} Activity that
 * asks for user credit card and credits/loyalty points options.
 */
public class CoPayCdFragment extends HandleCardCdFragment implements OnTextChangedWatcher {

	private TextView tvCopayTitle;
	private TextView tvAvailableCredits;
	private TextView tvAvailableRewards;
	private EditText etUseCredits;
	private EditText etUseRewards;
	private TextView btnNext;
	private ViewGroup creditContainer;
	private ViewGroup rewardsContainer;
	private MaterialCardView creditsCardView;
	private MaterialCardView rewardsCardView;
	private TextView tvCreditsErrorMessage;
	private TextView tvRewardsErrorMessage;
	private ViewGroup summaryContainer;
	private TextView tvCardSummary;
	private TextView tvCreditsSummary;
	private TextView tvRewardsSummary;
	/**
	 * Pixel margin restored around the Next button when the keyboard closes; read once in
	 * initViews.
	 */
	private int defaultMargin;

	/**
	 * Co-pay in hundredths, the same scale as the deductions, since typed values are multiplied by
	 * 100 before being compared with it.
	 */
	private int copayAmount;
	private int availableAccountCredits;
	private int availableMaintenanceRewards;
	/**
	 * Deductions parsed from the two fields, in hundredths; they reach the dispatch only when Next
	 * succeeds.
	 */
	private int accountCreditsDeduction = 0;
	private int maintenanceRewardDeduction = 0;
	/**
	 * Starts true, so Next works before any typing; validateInput keeps it current after each text
	 * change.
	 */
	private boolean isInputValid = true;

	@Override
	protected int getLayoutRes() {
		return R.layout.fragment_co_pay;
	}

	@Override
	protected void initViews(View view) {
		tvCopayTitle = view.findViewById(R.id.fcp_tv_copay_title);
		tvCreditCard = view.findViewById(R.id.fcp_credit_card_label);
		btnAddCard = view.findViewById(R.id.fcp_credit_card_button);
		tvAvailableCredits = view.findViewById(R.id.fcp_tv_available_credits);
		etUseCredits = view.findViewById(R.id.fcp_et_account_credits);
		tvAvailableRewards = view.findViewById(R.id.fcp_tv_available_rewards);
		etUseRewards = view.findViewById(R.id.fcp_et_maintenance_rewards);
		creditContainer = view.findViewById(R.id.fcp_account_credits_container);
		rewardsContainer = view.findViewById(R.id.fcp_maintenance_rewards_container);
		creditsCardView = view.findViewById(R.id.fcp_mcv_credits);
		tvCreditsErrorMessage = view.findViewById(R.id.fcp_tv_credits_error_message);
		tvRewardsErrorMessage = view.findViewById(R.id.fcp_tv_rewards_error_message);
		rewardsCardView = view.findViewById(R.id.fcp_mcv_rewards);
		summaryContainer = view.findViewById(R.id.fcp_summary_container);
		tvCardSummary = view.findViewById(R.id.fcp_tv_card_summary);
		tvCreditsSummary = view.findViewById(R.id.fcp_tv_credits_summary);
		tvRewardsSummary = view.findViewById(R.id.fcp_tv_rewards_summary);
		btnNext = view.findViewById(R.id.fcp_next);
		// initViews runs before onCreateViewFinished in the base onCreateView, so every field used
		// below is already bound.
		defaultMargin = ResourcesUtil.getDimensionPixelSize(view.getContext(), R.dimen.default_margin);
		// The keyboard listener is registered on the host activity until this view is destroyed,
		// and reshapes the Next button when the keyboard opens or closes.
		KeyboardVisibilityEvent.setEventListener(getActivity(), getViewLifecycleOwner(), this::onVisibilityChanged);
	}

	@Override
	protected void onCreateViewFinished() {
		super.onCreateViewFinished();
		// The super call lets HandleCardCdFragment attach the add-card click listener before this
		// step's data is loaded.
		copayAmount = getDispatch().getCopayValue();
		availableMaintenanceRewards = getDispatch().getSubscription().getSubscriber().getBonusServiceRewards();
		availableAccountCredits = getDispatch().getSubscription().getSubscriber().getAccountCredits();
		populateData();
		// populateCreditCard must run before populateSummary, because the summary reads the
		// inherited creditCard field that it sets.
		populateCreditCard();
		populateSummary();
		setClickListeners();
		// Text watchers are attached last, after the fields and summary have their initial state.
		setOnEditTextListeners();
	}

	private void populateData() {
		tvCopayTitle.setText(getString(
				R.string.fcp_copay_title,
				StringUtil.formatDollarValue(copayAmount)));
		tvAvailableCredits.setText(getString(
				R.string.fcp_available_credits,
				StringUtil.formatDollarValue(availableAccountCredits)
		));
		tvAvailableRewards.setText(getString(
				R.string.fcp_available_rewards,
				StringUtil.formatDollarValue(availableMaintenanceRewards)
		));
		// set the edit text placeholders
		int creditsMax = Math.min(copayAmount, availableAccountCredits);
		// Hint shows the smaller of co-pay and balance; with a co-pay of 5000 and 3000 in credits,
		// the credits hint shows 3000 formatted as dollars.
		int rewardsMax = Math.min(copayAmount, availableMaintenanceRewards);
		etUseCredits.setHint(getString(R.string.fcp_max_amount_placeholder,
				StringUtil.formatDollarValue(creditsMax)));
		etUseRewards.setHint(getString(R.string.fcp_max_amount_placeholder,
				StringUtil.formatDollarValue(rewardsMax)));
		// hide bottom views if no availability
		if (availableAccountCredits == 0) {
			creditContainer.setVisibility(View.GONE);
		}
		// The rewards section appears only for MAINTENANCE reports with a non-zero reward balance.
		if (getDispatch().getReportType() != ReportType.MAINTENANCE ||
				availableMaintenanceRewards == 0) {
			rewardsContainer.setVisibility(View.GONE);
		}
	}

	//region CLICK LISTENER
	// ############################################################################

	private void setClickListeners() {
		btnNext.setOnClickListener(v -> moveToNextScreen());
	}

	private void moveToNextScreen() {
		// The card is read fresh from the dispatch, not from the inherited field, so a card just
		// chosen in a dialog is seen.
		CreditCard creditCard = getDispatch().getCreditCard();
		// The request codes route the payment screen's result back through
		// HandleCardCdFragment.onActivityResult.
		if (creditCard == null || creditCard.isEmpty()) {
			// open the select/add credit card screen
			UpdatePaymentActivity.start(this, getDispatch().getSubscription(),
					true,
					R.string.aup_need_card_message,
					R.string.add_card_and_request_service,
					Codes.REQUEST_CODE_CREATE_NEW_CARD /* for result */);
		} else if (creditCard.isExpired()) {
			// open the select/add credit card screen
			UpdatePaymentActivity.start(this, getDispatch().getSubscription(),
					true,
					R.string.aup_expired_card_message,
					R.string.update_card_and_request_service,
					Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD /* for result */);
		} else if (isInputValid) {
			// With a valid card but invalid amounts, nothing happens here; the red error messages
			// are already on screen from validateInput.
			getDispatch().setAccountCreditsDeduction(accountCreditsDeduction);
			getDispatch().setMaintenanceRewardDeduction(maintenanceRewardDeduction);
			openNextScreen(ReviewCdFragment.class, null);
		}
	}
	//endregion

	//region LISTENERS
	// ############################################################################

	private void setOnEditTextListeners() {
		etUseCredits.addTextChangedListener(this);
		etUseRewards.addTextChangedListener(this);
	}
	//endregion

	//region HELPER METHODS
	// ############################################################################

	private void populateSummary() {
		// Amount left for the card, e.g. co-pay 5000 minus 1000 credits and 500 rewards gives
		// 3500.
		int finalAmount = copayAmount - accountCreditsDeduction - maintenanceRewardDeduction;
		// The card line is shown only when the inherited creditCard field is non-null; the
		// deduction lines below are set either way.
		if (creditCard != null) {
			summaryContainer.setVisibility(View.VISIBLE);
			tvCardSummary.setText(StringUtil.getHtmlSpannedText(getString(R.string.fcp_summary_placeholder,
					creditCard.getCreditCardType().rawValue,
					creditCard.getLastFour(),
					StringUtil.formatDollarValue(finalAmount))));
		} else {
			summaryContainer.setVisibility(View.GONE);
		}
		tvCreditsSummary.setText(StringUtil.getHtmlSpannedText(getString(R.string.fcp_credits_deduction_placeholder,
				StringUtil.formatDollarValue(accountCreditsDeduction))));
		// Each deduction line is hidden while its deduction is zero.
		tvCreditsSummary.setVisibility(accountCreditsDeduction > 0 ? View.VISIBLE : View.GONE);
		tvRewardsSummary.setText(StringUtil.getHtmlSpannedText(getString(R.string.fcp_rewards_deduction_placeholder,
				StringUtil.formatDollarValue(maintenanceRewardDeduction))));
		tvRewardsSummary.setVisibility(maintenanceRewardDeduction > 0 ? View.VISIBLE : View.GONE);
	}
	//endregion

	//region MESSAGE RECEIVER
	//##############################################################################################

	@Override
	protected void onCardSelectionFinished() {
		// Called by the base class after a card is picked or saved, so the card summary names the
		// new card.
		populateSummary();
	}
	//endregion

	//region LISTENERS
	//##############################################################################################

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {
		// Both fields are reparsed on every change to either one; an empty field counts as 0.
		double creditsFieldValue = 0, rewardsFieldValue = 0;
		try {
			String creditsText = etUseCredits.getText().toString();
			// A parse failure skips the remaining parses, so the failing field and any not yet
			// parsed stay at 0.
			creditsFieldValue = creditsText.isEmpty() ? 0 : Double.parseDouble(creditsText);
			String rewardsText = etUseRewards.getText().toString();
			rewardsFieldValue = rewardsText.isEmpty() ? 0 : Double.parseDouble(rewardsText);
		} catch (NumberFormatException e) {
			Timber.e("nfe - %s", e.getMessage());
		}
		// Rounds to the nearest hundredth and then narrows to int, capped at Integer.MAX_VALUE. For
		// example, 12.5 * 100 becomes 1250.
		accountCreditsDeduction = (int) Math.min(Math.round(creditsFieldValue * 100), Integer.MAX_VALUE);
		maintenanceRewardDeduction = (int) Math.min(Math.round(rewardsFieldValue * 100), Integer.MAX_VALUE);
		populateSummary();
		validateInput();
	}
	//endregion

	//region HELPERS
	//##############################################################################################

	private void validateInput() {
		// -1 means no error for that field; the message id is used only when the matching flag is
		// true.
		int creditsError = -1, rewardsError = -1;
		// credits error
		if (accountCreditsDeduction > copayAmount) {
			creditsError = R.string.fcp_credits_copay_error_message;
		}
		// Checked after the co-pay check, so exceeding the balance replaces the co-pay message;
		// with co-pay 5000 and 3000 available, entering 40 gives 4000 and shows the
		// available-credits message.
		if (accountCreditsDeduction > availableAccountCredits) {
			creditsError = R.string.fcp_credits_available_error_message;
		}
		// rewards error
		if (maintenanceRewardDeduction > copayAmount) {
			rewardsError = R.string.fcp_rewards_copay_error_message;
		}
		if (maintenanceRewardDeduction > availableMaintenanceRewards) {
			rewardsError = R.string.fcp_rewards_available_error_message;
		}
		// The sum is checked only when both deductions are positive; a single field over the
		// co-pay is already caught above. For example, 20 and 40 against a 5000 co-pay sum to 6000
		// and put the sum message on both fields.
		if (accountCreditsDeduction > 0 && maintenanceRewardDeduction > 0) {
			// general error
			if (accountCreditsDeduction + maintenanceRewardDeduction > copayAmount) {
				creditsError = R.string.fcp_sum_copay_error_message;
				rewardsError = R.string.fcp_sum_copay_error_message;
			}
		}
		// show the error messages
		showCardViewErrorMessage(getContext(),
				creditsError != -1,
				creditsCardView,
				tvCreditsErrorMessage,
				creditsError);
		showCardViewErrorMessage(getContext(),
				rewardsError != -1,
				rewardsCardView,
				tvRewardsErrorMessage,
				rewardsError);

		// The step is valid only when neither field has a message; this gates moveToNextScreen.
		isInputValid = (creditsError == -1 && rewardsError == -1);
	}

	/**
	 * Marks a card view as in error with a red stroke of divider width and a visible message, or
	 * clears it with a zero-width white stroke and hides the message.
	 */
	public static void showCardViewErrorMessage(Context context,
												boolean isDisplayed,
												MaterialCardView cardView,
												TextView tvErrorMessage,
												@StringRes int errorMessageRes) {
		if (isDisplayed) {
			cardView.setStrokeWidth(ResourcesUtil.getDimensionPixelSize(context, R.dimen.default_divider));
			cardView.setStrokeColor(ContextCompat.getColor(context, R.color.red));
			tvErrorMessage.setVisibility(View.VISIBLE);
			tvErrorMessage.setText(errorMessageRes);
		} else {
			cardView.setStrokeWidth(0);
			cardView.setStrokeColor(ContextCompat.getColor(context, R.color.white));
			tvErrorMessage.setVisibility(View.GONE);
		}
	}
	//endregion

	//region KEYBOARD
	//##############################################################################################

	public void onVisibilityChanged(boolean isOpen) {
		// The button's layout params are cast to LinearLayout.LayoutParams, so its parent must be
		// a LinearLayout. With the keyboard open the button runs edge to edge with square corners;
		// when it closes, the margins and rounded background return.
		if (isOpen) {
			((LinearLayout.LayoutParams)btnNext.getLayoutParams()).leftMargin = 0;
			((LinearLayout.LayoutParams)btnNext.getLayoutParams()).rightMargin = 0;
			((LinearLayout.LayoutParams)btnNext.getLayoutParams()).bottomMargin = 0;
			btnNext.requestLayout();
			btnNext.setBackgroundResource(R.drawable.selector_dark);
		} else {
			((LinearLayout.LayoutParams)btnNext.getLayoutParams()).leftMargin = defaultMargin;
			((LinearLayout.LayoutParams)btnNext.getLayoutParams()).rightMargin = defaultMargin;
			((LinearLayout.LayoutParams)btnNext.getLayoutParams()).bottomMargin = defaultMargin;
			btnNext.requestLayout();
			btnNext.setBackgroundResource(R.drawable.selector_rounded_dark);
		}
	}

	//endregion
}
