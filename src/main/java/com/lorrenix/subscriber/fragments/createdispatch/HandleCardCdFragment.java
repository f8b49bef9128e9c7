/*
 * Base for steps that need a payment card. The card lives in the dispatch wrapper;
 * populateCreditCard copies it into creditCard and styles the label and button by its state. A
 * click opens UpdatePaymentActivity or CreditCardsDialog, depending on whether the card is missing
 * or expired and how many cards are cached. Results come back through onActivityResult or
 * onCardSelected; both store the card, redraw it and call onCardSelectionFinished. For create and
 * expired-update requests, onCardSelected also sends the choice to the server, and
 * SetCreditCardImpl reports the outcome.
 */
package com.lorrenix.subscriber.fragments.createdispatch;

import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.activities.UpdatePaymentActivity;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.dialogs.CreditCardsDialog;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.entities.requests.ReplaceCreditCardRequest;
import com.lorrenix.subscriber.entities.requests.SetCreditCardRequest;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;
import com.lorrenix.subscriber.helpers.SuperToast;
import com.lorrenix.subscriber.network.CreditCardWS;
import com.lorrenix.subscriber.network.ErrorResponseHelper;
import com.lorrenix.subscriber.network.ServiceBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base class for the CreditCard steps in the CreateDispatch Flow
 */
public abstract class HandleCardCdFragment extends CreateDispatchFragment
		implements CreditCardsDialog.CreditCardPickerCallback {

	/**
	 * Tag for the card picker dialog in the child fragment manager.
	 */
	private static final String CREDIT_CARDS_TAG = "credit_cards_tag";

	protected TextView tvCreditCard;
	protected TextView btnAddCard;
	/**
	 * Snapshot of the dispatch card, refreshed only by populateCreditCard; subclasses read it
	 * after that call.
	 */
	protected CreditCard creditCard;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reopening with the same request code makes the later onCardSelected take the same server
		// branch as the original request.
		if (resultCode == Codes.RESULT_CHOOSE_EXISTING) {
			// reopen the card dialog for the same request
			openCardsDialog(requestCode);
		}
		// Result 101 carries the card saved in UpdatePaymentActivity in the "credit_card" extra.
		// The card label and the step's summary are both refreshed from it.
		if (resultCode == Codes.RESULT_CODE_CARD_SAVED && data != null) {
			getDispatch().setCreditCard(data.getParcelableExtra("credit_card"));
			populateCreditCard();
			onCardSelectionFinished();
		}
	}

	@Override
	protected void onCreateViewFinished() {
		super.onCreateViewFinished();
		// Subclasses call this through super.onCreateViewFinished, after initViews has bound
		// btnAddCard.
		btnAddCard.setOnClickListener(v -> onCardClicked());
	}

	//region HELPER METHODS
	//##############################################################################################

	protected void populateCreditCard() {
		creditCard = getDispatch().getCreditCard();
		if (creditCard == null || creditCard.isEmpty()) {
			tvCreditCard.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_credit_card, 0, 0, 0);
			tvCreditCard.setText(R.string.no_card_on_file);
			tvCreditCard.setTextColor(ContextCompat.getColorStateList(getActivity(),
					R.color.outer_space_hint));
			btnAddCard.setText(R.string.add_card);
		} else {
			tvCreditCard.setCompoundDrawablesWithIntrinsicBounds(
					creditCard.getCreditCardType().iconRes, 0, 0, 0);
			tvCreditCard.setText(creditCard.toString());
			// Expiry is checked before invalidity, so an expired card gets the red label, a bold
			// "expired" suffix and the Update button, even when it is also invalid.
			if (creditCard.isExpired()) {
				tvCreditCard.setTextColor(ContextCompat.getColorStateList(getActivity(),
						R.color.red));
				tvCreditCard.append(" ");
				SpannableStringBuilder expiredText = new SpannableStringBuilder(getString(R.string.expired));
				expiredText.setSpan(new StyleSpan(Typeface.BOLD), 0, expiredText.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				tvCreditCard.append(expiredText);

				btnAddCard.setText(R.string.update);
			} else if (creditCard.isInvalid()) {
				tvCreditCard.setTextColor(ContextCompat.getColorStateList(getActivity(),
						R.color.red));
				btnAddCard.setText(R.string.edit_card);
			} else {
				tvCreditCard.setTextColor(ContextCompat.getColorStateList(getActivity(),
						R.color.outer_space));
				btnAddCard.setText(R.string.change);
			}
		}
	}

	protected void openCardsDialog(int requestCode) {
		// The current dispatch card is passed so the dialog can know the present selection.
		CreditCardsDialog.newInstance(this, requestCode,
				getDispatch().getCreditCard()).show(getChildFragmentManager(), CREDIT_CARDS_TAG);
	}
	//endregion

	//region LISTENERS
	//##############################################################################################

	protected void onCardClicked() {
		CreditCard creditCard = getDispatch().getCreditCard();
		if (creditCard == null || creditCard.isEmpty()) {
			// if there is no card available, open the select/add credit card screen
			UpdatePaymentActivity.start(this, getDispatch().getSubscription(),
					true,
					R.string.aup_need_card_message,
					R.string.add_card,
					Codes.REQUEST_CODE_CREATE_NEW_CARD /* for result */);
		} else if (creditCard.isExpired()) {
			// if there is card available && expired, open the add credit card screen
			UpdatePaymentActivity.start(this, getDispatch().getSubscription(),
					true,
					R.string.aup_expired_card_message,
					R.string.update_card,
					Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD /* for result */);
		} else {
			// One cached card or none sends the user to the payment screen; two or more open the
			// picker. Both use REQUEST_CODE_CHANGE_CARD, so onCardSelected makes no server call
			// for them.
			if (CreditCardsSingleton.getInstance().isEmpty()
					|| CreditCardsSingleton.getInstance().getAll().size() < 2) {
				// open the add credit card screen if there is no cached cards
				// or only the subscription attached card is available
				UpdatePaymentActivity.start(this, getDispatch().getSubscription(),
						true,
						R.string.aup_need_card_message,
						R.string.add_card,
						Codes.REQUEST_CODE_CHANGE_CARD /* for result */);
			} else {
				// at least 1 card (other than the subscription one) in the list
				// -> open the card select dialog
				openCardsDialog(Codes.REQUEST_CODE_CHANGE_CARD);
			}
		}
	}
	//endregion

	//region MESSAGE RECEIVER
	//##############################################################################################

	@Override
	public void onCardSelected(int requestCode, CreditCard card) {
		// The card is stored and the UI is refreshed before any server call, and this is not
		// undone if the call fails.
		getDispatch().setCreditCard(card);
		populateCreditCard();
		onCardSelectionFinished();
		if (requestCode == Codes.REQUEST_CODE_CHANGE_CARD) {
			// nothing to do here
			return;
		}
		Call<CreditCard> call = null;
		CreditCardWS creditCardWS = ServiceBuilder.getCreditCardWS();
		// A create request attaches the card to the subscription by subscription id; an
		// expired-card update replaces the subscriber's current card id with the chosen card.
		switch (requestCode) {
			case Codes.REQUEST_CODE_CREATE_NEW_CARD:
				call = creditCardWS.setCreditCardForSubscription(
						getDispatch().getSubscription().getId(),
						new SetCreditCardRequest(card.getId())
				);
				break;
			case Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD:
				call = creditCardWS.replaceCreditCard(
						getDispatch().getSubscription().getSubscriberCreditCardId(),
						new ReplaceCreditCardRequest(card.getId()));
				break;
		}
		call.enqueue(new SetCreditCardImpl(requestCode));
	}

	@Override
	public void onAddNewCardClicked(int requestCode) {
		// The incoming request code is passed on, so the saved card comes back through
		// onActivityResult under the same request.
		if (requestCode == Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD) {
			UpdatePaymentActivity.start(this, getDispatch().getSubscription(),
					true,
					R.string.aup_expired_card_message,
					R.string.update_card,
					requestCode);
		} else {
			UpdatePaymentActivity.start(this, getDispatch().getSubscription(),
					true,
					R.string.aup_need_card_message,
					R.string.add_card,
					requestCode);
		}
	}
	//endregion

	//region HELPERS
	//##############################################################################################

	protected abstract void onCardSelectionFinished();

	//endregion

	//region IMPL
	//##############################################################################################

	/**
	 * Standard implementation for sending a new card/ replace bad card service calls
	 */
	protected class SetCreditCardImpl implements Callback<CreditCard> {

		/**
		 * Request code of the call, used only to choose the success message.
		 */
		private final int requestCode;

		public SetCreditCardImpl(int requestCode) {
			this.requestCode = requestCode;
		}

		@Override
		public void onResponse(Call<CreditCard> call, Response<CreditCard> response) {
			// When handleError returns true, the callback ends without a success toast.
			if (ErrorResponseHelper.handleError(getActivity(), response)) {
				return;
			}
			// card_added is the default, used for create requests; the change and update codes
			// pick their own messages.
			@StringRes int message = R.string.card_added;
			if (requestCode == Codes.REQUEST_CODE_CHANGE_CARD) {
				message = R.string.card_changed;
			} else if (requestCode == Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD) {
				message = R.string.card_updated;
			}
			SuperToast.show(getContext(), message, R.style.ToastSuccess);
		}

		@Override
		public void onFailure(Call<CreditCard> call, Throwable t) {
			// Network or conversion failures go to the shared failure handler; no toast is shown
			// here.
			ErrorResponseHelper.handleFailure(getActivity(), t);
		}
	}
	//endregion
}
