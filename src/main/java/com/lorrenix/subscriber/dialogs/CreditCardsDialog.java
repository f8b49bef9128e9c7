/*
 * Shows the saved credit cards in a bottom sheet and reports the user's choice to a
 * CreditCardPickerCallback, passing along the request code it was opened with. The list comes from
 * CreditCardsSingleton and is rebuilt on every onResume; the preselected card gets a check and
 * expired cards are greyed out. Picking a card, or pressing add or update, calls the callback and
 * then dismisses the sheet. An empty list dismisses it at once.
 */
package com.lorrenix.subscriber.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.Codes;
import com.lorrenix.subscriber.entities.CreditCard;
import com.lorrenix.subscriber.helpers.CreditCardsSingleton;
import com.lorrenix.subscriber.utils.Util;

import java.util.List;

/**
 * A dialog to list all cards and let the user select one to proceed with.
 */

public class CreditCardsDialog extends BottomSheetDialogFragment {

    private ViewGroup vgCardsContainer;
    private View btnAddNew, btnUpdate;
    private CreditCardPickerCallback callback;
    private int requestCode;
    private CreditCard selectedCreditCard;

    public static CreditCardsDialog newInstance(CreditCardPickerCallback creditCardsCallback,
                                                int requestCode,
                                                CreditCard selectedCreditCard) {

        return new CreditCardsDialog(creditCardsCallback, requestCode, selectedCreditCard);
    }

    /**
     * Used when the framework re-creates the sheet, e.g. after a rotation; onCreate takes the
     * callback back from the fragment or activity that showed it.
     */
    public CreditCardsDialog() {
    }

    /**
     * Request code and selected card are kept in the arguments, so they outlive a re-creation.
     * They are passed back unchanged to the callback.
     */
    public CreditCardsDialog(CreditCardPickerCallback creditCardsCallback,
                             int requestCode,
                             CreditCard selectedCreditCard) {
        // The callback lives only in this field, so a re-created sheet loses it and onCreate has
        // to find it again.
        callback = creditCardsCallback;
        Bundle arguments = new Bundle();
        arguments.putInt("request_code", requestCode);
        arguments.putParcelable("selected_credit_card", selectedCreditCard);
        setArguments(arguments);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws if the sheet was built through the empty constructor without
        // arguments; after a re-creation the framework restores the Bundle set by the other
        // constructor.
        requestCode = requireArguments().getInt("request_code");
        selectedCreditCard = requireArguments().getParcelable("selected_credit_card");
        if (callback == null) {
            // The parent fragment takes precedence over the activity; whichever hosts the sheet
            // must implement CreditCardPickerCallback, or this cast throws ClassCastException.
            callback = (CreditCardPickerCallback) (getParentFragment() != null ? getParentFragment() : getActivity());
        }
        // setStyle has to run here, before the framework builds the dialog, for the bottom sheet
        // theme to apply.
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_credit_cards, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        vgCardsContainer = view.findViewById(R.id.dcc_cards_container);

        // Setting on click listeners
        view.findViewById(R.id.dcc_close).setOnClickListener(v -> dismiss());
        btnAddNew = view.findViewById(R.id.dcc_add_new);
        btnAddNew.setOnClickListener(v -> {
            callback.onAddNewCardClicked(requestCode);
            dismiss();
        });

        btnUpdate = view.findViewById(R.id.dcc_update_card);
        // Same report as the add button; the callback can tell an update apart only by
        // requestCode, which also decides below which of the two buttons is shown.
        btnUpdate.setOnClickListener(v -> {
            callback.onAddNewCardClicked(requestCode);
            dismiss();
        });

        // Request code 2001: show "update card" instead of "add new"
        if (requestCode == Codes.REQUEST_CODE_UPDATE_EXPIRED_CARD) {
            btnAddNew.setVisibility(View.GONE);
            btnUpdate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just once, so the list matches the singleton's contents each
        // time the sheet comes to the front.
        loadCardsAndPopulate();
    }

    private void loadCardsAndPopulate() {
        List<CreditCard> cards = CreditCardsSingleton.getInstance().getAll();
        if (Util.isListEmpty(cards)) {
            // With nothing to pick, the sheet closes without calling the callback.
            dismiss();
            return;
        }
        // Cleared first because this runs on every resume; otherwise each resume would add another
        // copy of every card.
        vgCardsContainer.removeAllViews();
        for (CreditCard cc : cards) {
            addCardViews(cc);
        }
    }

    /**
     * Inflate and initialize the views for a card.
     * Also, display a check if selected, and if expired, adjust aspect.
     */
    private void addCardViews(final CreditCard cc) {
        TextView tvCard = (TextView) LayoutInflater.from(getContext())
                .inflate(R.layout.item_credit_card, vgCardsContainer, false);
        // The start drawable is the card type's icon; the end drawable is the check, set only for
        // the card equal to selectedCreditCard.
        tvCard.setCompoundDrawablesRelativeWithIntrinsicBounds(cc.getCreditCardType().iconRes, 0, cc.equals(selectedCreditCard) ? R.drawable.ic_credit_card_check : 0, 0);
        tvCard.setText(cc.toString());
        tvCard.setOnClickListener(v -> {
            callback.onCardSelected(requestCode, cc);
            dismiss();
        });

        // An expired card gets a space and a bold expired suffix, red text and half opacity, and
        // stops taking clicks.
        if (cc.isExpired()) {
            tvCard.append(" ");
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(getString(R.string.expired));
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvCard.append(spannableStringBuilder);
            tvCard.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            tvCard.setAlpha(0.5f);
            // Must come after setOnClickListener, which makes the view clickable; once clickable
            // is false, touches no longer reach the listener.
            tvCard.setClickable(false);
        }
        vgCardsContainer.addView(tvCard);
    }




    public interface CreditCardPickerCallback {
        void onCardSelected(int creditCardPickerRequestCode, CreditCard selectedCard);

        void onAddNewCardClicked(int creditCardPickerRequestCode);
    }
}
