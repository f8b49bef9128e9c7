/*
 * Shows a dialog with an optional icon, title, message and one action button, where a long message
 * scrolls and a scroll-down button jumps to its end. The constructor calls init, which sets up the
 * window and binds the views, and the setters then fill those views. Each String or Drawable
 * setter shows its view for a non-null value and hides it for null, while each resource-id setter
 * always shows it. The scroll-down button is hidden once the scroll view can no longer move down,
 * whether the user scrolls there or taps the button.
 */
package com.lorrenix.subscriber.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.core.text.HtmlCompat;

import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.utils.Util;

public class LongTextDialog extends Dialog {

    /**
     * Callback for the action button; it receives the dialog itself, so the listener can dismiss
     * or update it.
     */
    public interface OnClickListener {
        void onActionButtonClick(LongTextDialog d);
    }

    protected ImageView ivIcon;
    protected TextView tvTitle;
    protected TextView tvMessage;
    protected TextView btnAction;
    protected View btnScrollDown;

    private ScrollView scrollView;

    public LongTextDialog(Context context) {
        super(context, R.style.DialogTheme);
        init();
    }

    protected void init() {
        // Android accepts window features only before content is set, so this must stay ahead of
        // setContentView; with the window title removed, titles go to the layout's own title view.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window resizes when the soft keyboard opens, so the scroll view shrinks instead of
        // being covered by it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.dialog_long_text);
        ivIcon = findViewById(R.id.dlt_icon);
        tvTitle = findViewById(R.id.dlt_title);
        tvMessage = findViewById(R.id.dlt_message);
        btnAction = findViewById(R.id.dlt_action_button);
        // Must run after setContentView, because it looks up the scroll view and the scroll-down
        // button in that layout.
        setupScrollViews();
    }

    private void setupScrollViews() {
        scrollView = findViewById(R.id.dlt_scroll_view);
        // View.OnScrollChangeListener exists only from API 23; older versions fall back to the
        // view tree's scroll callback, which carries no positions, so both paths just re-run the
        // bottom check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener((View.OnScrollChangeListener)
                    (v, scrollX, scrollY, oldScrollX, oldScrollY) -> scrollButtonCheck());
        } else {
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this::scrollButtonCheck);
        }
        btnScrollDown = findViewById(R.id.dlt_scroll_button);
        btnScrollDown.setOnClickListener(v -> {
            // Posted so the scroll runs after any pending layout of the message; FOCUS_DOWN moves
            // to the very end of the content.
            scrollView.post(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN));
            // Hidden at once instead of waiting for the scroll callback; nothing in this class
            // shows the button again.
            btnScrollDown.setVisibility(View.GONE);
        });
    }

    // Hides the scroll-down button once the bottom of the content is reached
    private void scrollButtonCheck() {
        // Direction 1 means downward, so false here means the content is at its bottom or too
        // short to scroll at all.
        if (!scrollView.canScrollVertically(1)) {
            btnScrollDown.setVisibility(View.GONE);
        }
    }

    public void setIcon(@DrawableRes int resId) {
        ivIcon.setImageResource(resId);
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
     * Overrides Dialog's title so the text goes into the layout's title view, since init removed
     * the window title bar.
     */
    @Override
    public void setTitle(@StringRes int resId) {
        tvTitle.setText(resId);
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

    public void setMessage(@StringRes int resId) {
        tvMessage.setText(resId);
        tvMessage.setVisibility(View.VISIBLE);
    }

    public void setHtmlMessage(String html) {
        // Legacy mode separates block-level HTML elements with blank lines.
        tvMessage.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        Util.addLinks(tvMessage);
        Util.stripUnderlines(tvMessage);
        // Without LinkMovementMethod the link spans would be drawn but would not respond to taps.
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

    public void setActionButton(@StringRes int resId, OnClickListener clickListener) {
        btnAction.setText(resId);
        // A null listener leaves any listener set earlier in place rather than clearing it.
        if (clickListener != null) {
            btnAction.setOnClickListener(v -> clickListener.onActionButtonClick(this));
        }
        btnAction.setVisibility(View.VISIBLE);
    }

    public void setActionButton(String text, OnClickListener clickListener) {
        // Unlike the resource-id overload, null text hides the button and the listener argument is
        // then ignored.
        if (text != null) {
            btnAction.setText(text);
            if (clickListener != null) {
                btnAction.setOnClickListener(v -> clickListener.onActionButtonClick(this));
            }
            btnAction.setVisibility(View.VISIBLE);
        } else {
            btnAction.setVisibility(View.GONE);
        }
    }

    public void hideActionButton() {
        btnAction.setVisibility(View.GONE);
    }
}
