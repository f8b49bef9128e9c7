/*
 * Shows a dialog with an icon, title, a message that can hold one tappable link, a question and a
 * free-text answer field with a submit button. The answer field drives the button: while the
 * trimmed text is empty the button reads ok_got_it, and otherwise it shows the submit label. A
 * click passes the trimmed answer to OnActionClickListener. The link inside the message is wired
 * by setMessage(int, OnLinkClickListener), which calls OnLinkClickListener when tapped. init
 * builds the views and listeners once, from the constructor; the setters only fill views and show
 * or hide them.
 */
package com.lorrenix.subscriber.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.helpers.SuperClickableSpan;
import com.lorrenix.subscriber.helpers.textwatchers.OnTextChangedWatcher;

public class TaxonomySuspendedDialog extends Dialog {

    /**
     * Receives the dialog and the answer trimmed at click time. "  yes " arrives as "yes", and a
     * blank field arrives as "".
     */
    public interface OnActionClickListener {
        void onSubmitButtonClick(TaxonomySuspendedDialog dialog, String answer);
    }

    /**
     * Fired when the link span inside the message is tapped.
     */
    public interface OnLinkClickListener {
        void onMaintenanceButtonClick(TaxonomySuspendedDialog dialog);
    }

    protected TextView tvTitle;
    protected TextView tvQuestion;
    protected TextView btnAction;
    protected TextView tvMessage;

    protected ImageView ivIcon;

    protected View vProgress;

    protected EditText etAnswer;
    protected ScrollView svContainer;

    public TaxonomySuspendedDialog(Context context) {
        super(context, R.style.DialogTheme);
        init();
    }

    protected void init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, leaving the scroll view able
        // to bring the answer field back into view.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_temporary_disabled);

        findViewById(R.id.dts_close).setOnClickListener((view) -> dismiss());

        svContainer = (ScrollView) findViewById(R.id.dts_scroll_view);

        ivIcon = (ImageView) findViewById(R.id.dts_icon);
        tvTitle = (TextView) findViewById(R.id.dts_title);
        tvMessage = (TextView) findViewById(R.id.dts_message);
        tvQuestion = (TextView) findViewById(R.id.dts_question);
        btnAction = (TextView) findViewById(R.id.dts_action_button);

        etAnswer = (EditText) findViewById(R.id.dts_edit_text_answer);
        // Runs on every text change and overwrites the button label, including any label set
        // through setActionButton. Blank or whitespace-only text gives ok_got_it, and anything
        // else gives the submit label.
        etAnswer.addTextChangedListener((OnTextChangedWatcher) (charSequence, start, before, count) ->
            btnAction.setText(
                charSequence.toString().trim().isEmpty() ? R.string.ok_got_it : R.string.ft_cs_taxonomy_disabled_submit
            )
        );
        // scroll to the bottom shortly after the answer field gains focus so it stays visible
        etAnswer.setOnFocusChangeListener((view, hasFocus) -> {
            // hasFocus is the value captured when focus changed, so losing focus still posts a
            // runnable, but it does nothing. The scroll runs on the main thread after a 200 ms
            // delay.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (hasFocus) {
                    svContainer.fullScroll(View.FOCUS_DOWN);
                }
            }, 200);
        });
    }

    public void setIcon(@DrawableRes int drawableId) {
        ivIcon.setImageResource(drawableId);
        ivIcon.setVisibility(View.VISIBLE);
    }

    public void setIcon(Drawable drawable) {
        if (drawable != null) {
            ivIcon.setImageDrawable(drawable);
            ivIcon.setVisibility(View.VISIBLE);
        } else {
            ivIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTitle(@StringRes int titleId) {
        tvTitle.setText(titleId);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        if (title != null) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a Spannable of the full message and marks the first occurrence of the link text with
     * a click span and a colour span over the same range. For the message "See our maintenance
     * page" and the link "maintenance page", start is 8 and end is 24.
     */
    public void setMessage(@StringRes int messageId, final OnLinkClickListener listener) {
        String messageText = getContext().getString(messageId);
        String linkPart = getContext().getString(R.string.ft_cs_taxonomy_disabled_description_link);

        Spannable spannableValue = new SpannableString(messageText);

        int start = messageText.indexOf(linkPart);
        int end = start + linkPart.length();

        spannableValue.setSpan(new SuperClickableSpan() {
            @Override
            public void onClick(View widget) {
                // With a null listener the link stays styled, but tapping it does nothing.
                if (listener != null) {
                    listener.onMaintenanceButtonClick(TaxonomySuspendedDialog.this);
                }
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableValue.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.selector_dodger_blue)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // BufferType.SPANNABLE keeps the spans editable on the view. LinkMovementMethod routes
        // taps to the click span.
        tvMessage.setText(spannableValue, TextView.BufferType.SPANNABLE);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
        // A transparent highlight removes the background colour that otherwise flashes over a
        // tapped link.
        tvMessage.setHighlightColor(Color.TRANSPARENT);
        tvMessage.setVisibility(View.VISIBLE);
    }

    public void setMessage(String message) {
        if (message != null) {
            tvMessage.setText(message);
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            tvMessage.setVisibility(View.GONE);
        }
    }

    public void setQuestion(@StringRes int messageId) {
        tvQuestion.setText(messageId);
        tvQuestion.setVisibility(View.VISIBLE);
    }

    /**
     * A null question hides the view, and the answer field stays as it is.
     */
    public void setQuestion(String question) {
        if (question != null) {
            tvQuestion.setText(question);
            tvQuestion.setVisibility(View.VISIBLE);
        } else {
            tvQuestion.setVisibility(View.GONE);
        }
    }

    public void setActionButton(@StringRes int textId, final OnActionClickListener listener) {
        btnAction.setText(textId);
        if (listener != null) {
            // The answer is read when the button is clicked, not when the listener is set, so it
            // reflects the latest input.
            btnAction.setOnClickListener((view) -> listener.onSubmitButtonClick(TaxonomySuspendedDialog.this, etAnswer.getText().toString().trim()));
        }
        btnAction.setVisibility(View.VISIBLE);
    }

    public void setActionButton(String text, final OnActionClickListener listener) {
        if (text != null) {
            btnAction.setText(text);
            // A null listener leaves any earlier click handler in place, and the button is still
            // shown with the given text.
            if (listener != null) {
                btnAction.setOnClickListener((view) -> listener.onSubmitButtonClick(TaxonomySuspendedDialog.this, etAnswer.getText().toString().trim()));
            }
            btnAction.setVisibility(View.VISIBLE);
        } else {
            btnAction.setVisibility(View.GONE);
        }
    }

    public void hideCancelButton() {
        // The close control is looked up again here rather than stored in a field.
        findViewById(R.id.dts_close).setVisibility(View.GONE);
    }

    public void hideActionButton() {
        btnAction.setVisibility(View.GONE);
    }
}
