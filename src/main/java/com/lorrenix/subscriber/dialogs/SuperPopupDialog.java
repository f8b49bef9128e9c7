/*
 * Shows a popup message dialog with an icon, title, message, a primary action button, a secondary
 * text button and a progress view, all taken from one layout in init. Setters fill a view and show
 * it, and the String and Drawable overloads hide the view when given null. Both buttons report
 * through the same OnClickListener type, so callers tell them apart by passing separate listeners.
 * setActionButtonRed restyles the primary button, and showProgress swaps that button for the
 * progress view.
 */
package com.lorrenix.subscriber.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.TextViewCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.utils.Util;

public class SuperPopupDialog extends Dialog {

    protected TextView tvTitle;
    protected TextView btnAction;
    protected TextView tvMessage;

    /**
     * Secondary button. It calls back through the same interface as btnAction, passing the dialog.
     */
    protected TextView btnText;

    protected ImageView ivIcon;
    protected LinearLayout llContentContainer;
    protected LinearLayout llExtraContainer;

    protected View vProgress;

    public interface OnClickListener {
        void onActionButtonClick(SuperPopupDialog dialog);
    }

    public SuperPopupDialog(Context context) {
        super(context, R.style.DialogTheme);
        init();
    }

    protected void init() {
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, instead of covering the
        // content.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_super_popup);

        findViewById(R.id.dsp_close).setOnClickListener((view) -> dismiss());

        ivIcon = (ImageView) findViewById(R.id.dsp_icon);
        tvTitle = (TextView) findViewById(R.id.dsp_title);
        tvMessage = (TextView) findViewById(R.id.dsp_message);
        btnAction = (TextView) findViewById(R.id.dsp_action_button);
        btnText = (TextView) findViewById(R.id.dsp_text_button);
        llContentContainer = (LinearLayout) findViewById(R.id.dsp_content_container);
        llExtraContainer = (LinearLayout) findViewById(R.id.dsp_extra_container);
        vProgress = findViewById(R.id.dsp_progress);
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

    /**
     * Overrides Dialog.setTitle so the text lands in the layout's title view, since init removed
     * the window title bar.
     */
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

    public void setMessage(@StringRes int messageId) {
        tvMessage.setText(messageId);
        tvMessage.setVisibility(View.VISIBLE);
    }

    /**
     * message must be non-null HTML, parsed in legacy mode. LinkMovementMethod is what makes the
     * link spans respond to taps.
     */
    public void setHtmlMessage(String message) {
        tvMessage.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
        Util.addLinks(tvMessage);
        Util.stripUnderlines(tvMessage);
        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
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

    /**
     * A null listener keeps whatever listener was set before, and the button is shown either way.
     */
    public void setActionButton(@StringRes int textId, final OnClickListener listener) {
        btnAction.setText(textId);
        if (listener != null) {
            btnAction.setOnClickListener((view) -> listener.onActionButtonClick(SuperPopupDialog.this));
        }
        btnAction.setVisibility(View.VISIBLE);
    }

    public void setActionButton(String text, final OnClickListener listener) {
        if (text != null) {
            btnAction.setText(text);
            if (listener != null) {
                btnAction.setOnClickListener((view) -> listener.onActionButtonClick(SuperPopupDialog.this));
            }
            btnAction.setVisibility(View.VISIBLE);
        } else {
            btnAction.setVisibility(View.GONE);
        }
    }

    /**
     * Both calls are needed. setTextAppearance changes only text attributes such as colour and
     * size, so the red rounded background has to be set separately.
     */
    public void setActionButtonRed() {
        TextViewCompat.setTextAppearance(btnAction, R.style.DefaultButton_Red);
        btnAction.setBackgroundResource(R.drawable.selector_rounded_red);
    }

    /**
     * Same rules as setActionButton: a null listener keeps any earlier listener, and the button is
     * always made visible.
     */
    public void setTextButton(@StringRes int textId, final OnClickListener listener) {
        btnText.setText(textId);
        if (listener != null) {
            btnText.setOnClickListener((view) -> listener.onActionButtonClick(SuperPopupDialog.this));
        }
        btnText.setVisibility(View.VISIBLE);
    }

    /**
     * A null text hides the text button without touching its listener.
     */
    public void setTextButton(String text, final OnClickListener listener) {
        if (text != null) {
            btnText.setText(text);
            if (listener != null) {
                btnText.setOnClickListener((view) -> listener.onActionButtonClick(SuperPopupDialog.this));
            }
            btnText.setVisibility(View.VISIBLE);
        } else {
            btnText.setVisibility(View.GONE);
        }
    }

    public void hideCancelButton() {
        findViewById(R.id.dsp_close).setVisibility(View.GONE);
    }

    public void hideActionButton() {
        btnAction.setVisibility(View.GONE);
    }

    public void hideTextButton() {
        btnText.setVisibility(View.GONE);
    }

    /**
     * Hides the action button while the progress view shows. Nothing in this class hides vProgress
     * again. A later setActionButton makes the button visible but leaves the progress view
     * showing.
     */
    public void showProgress() {
        vProgress.setVisibility(View.VISIBLE);
        btnAction.setVisibility(View.GONE);
    }
}
