/*
 * Shows a full-screen message dialog built from a fixed layout: an icon, title, subtitle, message
 * and one action button, plus a close control that dismisses it. Callers create it and then call
 * setters in any order before showing it; each setter writes to its view and sets that view's
 * visibility. The resource-id overloads always make their view visible. The String and Drawable
 * overloads hide the view when given null. The action button reports clicks through
 * OnClickListener, which receives the dialog so the handler can dismiss or update it.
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

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.utils.Util;

public class SuperFullScreenDialog extends Dialog {

    protected TextView tvTitle;
    protected TextView btnAction;
    protected TextView tvSubtitle;
    protected TextView tvMessage;

    protected ImageView ivIcon;

    protected LinearLayout llExtraContainer;

    protected View vProgress;

    /**
     * Callback for the action button. It is handed the dialog instance rather than the clicked
     * view.
     */
    public interface OnClickListener {
        void onActionButtonClick(SuperFullScreenDialog dialog);
    }

    public SuperFullScreenDialog(Context context) {
        super(context, R.style.DialogTheme);
        init();
    }

    protected void init() {
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With ADJUST_RESIZE the window shrinks when the soft keyboard opens, instead of being
        // covered by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_super_full_screen);

        findViewById(R.id.dsfs_close).setOnClickListener((view) -> dismiss());

        ivIcon = (ImageView) findViewById(R.id.dsfs_icon);
        tvTitle = (TextView) findViewById(R.id.dsfs_title);
        tvSubtitle = (TextView) findViewById(R.id.dsfs_subtitle);
        tvMessage = (TextView) findViewById(R.id.dsfs_message);
        btnAction = (TextView) findViewById(R.id.dsfs_action_button);
        llExtraContainer = (LinearLayout) findViewById(R.id.dsfs_extra_container);
        vProgress = findViewById(R.id.dsfs_progress);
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
     * Overrides Dialog.setTitle so the title goes to the layout's own text view, since init
     * removed the window title bar.
     */
    @Override
    public void setTitle(@StringRes int titleId) {
        tvTitle.setText(titleId);
        tvTitle.setVisibility(View.VISIBLE);
    }

    public void setSubtitle(@StringRes int subtitleId) {
        tvSubtitle.setText(subtitleId);
        tvSubtitle.setVisibility(View.VISIBLE);
    }

    public void setTitle(String title) {
        if (title != null) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
    }

    public void setSubtitle(String subtitle) {
        if (subtitle != null) {
            tvSubtitle.setText(subtitle);
            tvSubtitle.setVisibility(View.VISIBLE);
        } else {
            tvSubtitle.setVisibility(View.GONE);
        }
    }

    public void setMessage(@StringRes int messageId) {
        tvMessage.setText(messageId);
        tvMessage.setVisibility(View.VISIBLE);
    }

    /**
     * message must be non-null HTML. Legacy mode puts blank lines between block elements.
     * LinkMovementMethod makes tapped link spans fire; without it, links would render but not
     * respond.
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

    public void setActionButton(@StringRes int textId, final OnClickListener listener) {
        btnAction.setText(textId);
        // A null listener leaves any listener set earlier in place rather than clearing it, and
        // the button is still shown.
        if (listener != null) {
            btnAction.setOnClickListener((view) -> listener.onActionButtonClick(SuperFullScreenDialog.this));
        }
        btnAction.setVisibility(View.VISIBLE);
    }

    public void setActionButton(String text, final OnClickListener listener) {
        // A null text hides the button and skips the listener entirely.
        if (text != null) {
            btnAction.setText(text);
            if (listener != null) {
                btnAction.setOnClickListener((view) -> listener.onActionButtonClick(SuperFullScreenDialog.this));
            }
            btnAction.setVisibility(View.VISIBLE);
        } else {
            btnAction.setVisibility(View.GONE);
        }
    }

    public void hideCancelButton() {
        // The close control is looked up again here rather than kept in a field.
        findViewById(R.id.dsfs_close).setVisibility(View.GONE);
    }

    public void hideActionButton() {
        btnAction.setVisibility(View.GONE);
    }
}
