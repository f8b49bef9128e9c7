/*
 * A labelled single-field answer form for a TaxonomyQuestion: init inflates the layout into this
 * vertical LinearLayout and looks up the label, input, error text and card, setQuestion fills
 * label and hint from the question and stores it as the tag, and checkValidity, required by
 * ErrorQuestionView, marks the card red with a message when the input is empty.
 */
package com.lorrenix.subscriber.customviews;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.entities.TaxonomyQuestion;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;
import com.lorrenix.subscriber.utils.ResourcesUtil;

public class EditTextQuestionView extends LinearLayout implements ErrorQuestionView {

    private TextView tvLabel;
    private EditText editText;
    private TextView tvErrorMessage;
    private MaterialCardView mcvContainer;

    public EditTextQuestionView(final Context context) {
        this(context, null);
    }

    public EditTextQuestionView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditTextQuestionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EditTextQuestionView(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    private void init(final AttributeSet attrs) {
        // attachToRoot true makes the inflated views children of this layout, which initViews
        // relies on when it searches for them by id.
        LayoutInflater.from(getContext()).inflate(R.layout.item_question_edit_text, this, true);
        setOrientation(LinearLayout.VERTICAL);

        int padding = ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.default_margin);
        setPadding(padding, 0, padding, 0);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Lets children draw into the side padding instead of being clipped at it.
        setClipToPadding(false);

        initViews();
    }

    private void initViews() {
        tvLabel = findViewById(R.id.iqet_label);
        editText = findViewById(R.id.iqet_edit_text);
        tvErrorMessage = findViewById(R.id.iqet_error_message);
        mcvContainer = findViewById(R.id.iqet_card);
    }

    /**
     * Expects a non-null question with a non-null label; optional questions get a space and the
     * bracketed optional text appended to the label.
     */
    public void setQuestion(final TaxonomyQuestion question) {
        setLabel(question.getLabel());

        if (!question.isRequired()) {
            appendLabel(" ");
            appendLabel(getContext().getString(R.string.optional_in_brackets));
        }

        // Hints are picked by case-insensitive substring match on the label; when it contains both
        // words the serial hint, set second, wins, and when it contains neither the hint is left
        // as it was.
        if (question.getLabel().toLowerCase().contains("model")) {
            setHint(getResources().getString(R.string.enter_model_number));
        }

        if (question.getLabel().toLowerCase().contains("serial")) {
            setHint(getResources().getString(R.string.enter_serial_number));
        }

        // The question is kept as the view's tag so code holding the view can read it back with
        // getTag.
        setTag(question);
    }

    public void setLabel(final @StringRes int label) {
        tvLabel.setText(label);
    }

    public void setLabel(final String label) {
        tvLabel.setText(label);
    }

    public void appendLabel(String label) {
        tvLabel.append(label);
    }

    public void setText(final String text) {
        editText.setText(text);
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void setHint(final String hint) {
        editText.setHint(hint);
    }

    public void addOnTextChangeListener(final OnTextChangedWatcher onTextChangedWatcher) {
        editText.addTextChangedListener(onTextChangedWatcher);
    }

    public void setErrorMessage(final String message) {
        tvErrorMessage.setText(message);
    }

    public void setErrorMessage(final @StringRes int message) {
        tvErrorMessage.setText(getContext().getString(message));
    }

    /**
     * The error state adds a red border of divider width; clearing it sets the width to 0 and
     * hides the message with GONE so it takes no space.
     */
    public void showErrorMessage(boolean isError) {
        if (isError) {
            mcvContainer.setStrokeWidth(ResourcesUtil.getDimensionPixelSize(getContext(), R.dimen.default_divider));
            mcvContainer.setStrokeColor(ContextCompat.getColor(getContext(), R.color.red));
            tvErrorMessage.setVisibility(View.VISIBLE);
        } else {
            mcvContainer.setStrokeWidth(0);
            mcvContainer.setStrokeColor(ContextCompat.getColor(getContext(), R.color.white));
            tvErrorMessage.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean checkValidity() {
        // Only emptiness is checked, whatever isRequired says, so text made only of spaces passes;
        // a failure sets the required-explanation message before showing it.
        if (getText().isEmpty()) {
            setErrorMessage(R.string.error_explanation_required);
            showErrorMessage(true);
            return false;
        }

        showErrorMessage(false);
        return true;
    }

}
