/*
 * Renders one question as a label, a spinner of options and an error line inside a card.
 * setQuestion fills the label, marks questions that are not required as optional, loads the
 * options behind a placeholder entry and stores the question as the view's tag. getSelectedOption
 * turns the placeholder into null. checkValidity uses that null to switch the card's red stroke
 * and error text on or off through showErrorMessage. The constructors set up the views and adapter
 * once, and every other method relies on init having run.
 */
package com.lorrenix.subscriber.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.adapters.SpinnerAdapter;
import com.lorrenix.subscriber.entities.TaxonomyQuestion;
import com.lorrenix.subscriber.entities.TaxonomyQuestionOption;
import com.lorrenix.subscriber.helpers.SimpleOnItemSelectedListener;
import com.lorrenix.subscriber.utils.ResourcesUtil;

import java.util.List;

public class SpinnerQuestionView extends LinearLayout implements ErrorQuestionView {

    private TextView tvLabel;
    private TextView tvErrorMessage;
    private MaterialCardView mcvContainer;
    private Spinner spinner;
    private TaxonomyQuestionOption selectOption; // This is just a place-holder, Select one option.
    private ArrayAdapter<TaxonomyQuestionOption> adapter;

    public SpinnerQuestionView(Context context) {
        this(context, null);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public SpinnerQuestionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // attachToRoot is true, so the inflated views become children of this LinearLayout;
        // initViews must follow this call to find them by id.
        LayoutInflater.from(getContext()).inflate(R.layout.item_question_spinner, this, true);
        setOrientation(VERTICAL);
        int padding = ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.default_margin);
        setPadding(padding, 0, padding, 0);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);

        // Lets children draw over the side padding set above instead of being clipped at it.
        setClipToPadding(false);

        initViews();
    }

    private void initViews() {
        tvLabel = findViewById(R.id.iqs_label);
        spinner = findViewById(R.id.iqs_spinner);
        mcvContainer = findViewById(R.id.iqs_card);
        tvErrorMessage = findViewById(R.id.iqs_error_message);

        adapter = new SpinnerAdapter<>(getContext());
        // Placeholder with id -1 that setOptions puts at position 0; it never counts as an answer,
        // so getSelectedOption reports it as null.
        selectOption = new TaxonomyQuestionOption(-1, getContext().getString(R.string.select_option));
        spinner.setAdapter(adapter);
    }

    public void setQuestion(TaxonomyQuestion question) {
        setLabel(question.getLabel());

        if (!question.isRequired()) {
            appendLabel(" ");
            appendLabel(getContext().getString(R.string.optional_in_brackets));
        }

        setOptions(question.getOptions());

        setTag(question);
    }

    public void setLabel(@StringRes int labelResId) {
        tvLabel.setText(labelResId);
    }

    public void setLabel(String label) {
        tvLabel.setText(label);
    }

    public void appendLabel(String label) {
        tvLabel.append(label);
    }

    /**
     * Rebuilds the list as placeholder plus options: with 3 options the adapter holds 4 items, and
     * positions 1 to 3 map to options 0 to 2. Clearing first keeps repeated calls from stacking
     * old entries.
     */
    public void setOptions(List<TaxonomyQuestionOption> options) {
        adapter.clear();
        adapter.add(selectOption);
        adapter.addAll(options);
    }

    public void setSelectedOption(TaxonomyQuestionOption option) {
        // ArrayAdapter finds the position by equals, so an equal option matches even if it is
        // another instance; a missing option leaves the current selection unchanged.
        int position = adapter.getPosition(option);
        if (position == -1) {
            return; // not found !!
        }
        spinner.setSelection(position);
    }

    public void setDefaultSelectedOption() {
        // Once setOptions has run, position 0 holds the placeholder, so this resets the question
        // to unanswered.
        spinner.setSelection(0);
    }

    public TaxonomyQuestionOption getSelectedOption() {
        // Spinner reports -1 when nothing is selected, e.g. while the adapter is empty, so any
        // position outside 0 to count-1 counts as no answer.
        if(spinner.getSelectedItemPosition() < 0 || spinner.getSelectedItemPosition() >= adapter.getCount()) {
            return null; // not a valid option return null.
        }
        TaxonomyQuestionOption option = adapter.getItem(spinner.getSelectedItemPosition());
        // The placeholder is matched by equals and returned as null, so callers only ever see a
        // real option or null.
        return selectOption.equals(option) ? null : option;
    }

    public void setOnItemSelectedListener(SimpleOnItemSelectedListener onItemSelectedListener) {
        spinner.setOnItemSelectedListener(onItemSelectedListener);
    }

    public void setErrorMessage(String errorMessage) {
        tvErrorMessage.setText(errorMessage);
    }

    public void setErrorMessage(@StringRes int errorMessageRes) {
        tvErrorMessage.setText(getContext().getString(errorMessageRes));
    }

    public void showErrorMessage(boolean show) {
        if(show) {
            mcvContainer.setStrokeWidth(ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.default_divider));
            mcvContainer.setStrokeColor(ContextCompat.getColor(getContext(), R.color.red));
            tvErrorMessage.setVisibility(VISIBLE);
        } else {
            mcvContainer.setStrokeWidth(0);
            mcvContainer.setStrokeColor(ContextCompat.getColor(getContext(), R.color.white));
            tvErrorMessage.setVisibility(GONE);
        }
    }

    @Override
    public boolean checkValidity() {
        TaxonomyQuestionOption selectedOption = getSelectedOption();
        if(selectedOption == null) {
            setErrorMessage(R.string.error_selection_required);
            showErrorMessage(true);
            return false;
        }
        showErrorMessage(false);
        return true;
    }
}
