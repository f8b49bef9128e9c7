package com.lorrenix.subscriber.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.card.MaterialCardView;
import com.lorrenix.subscriber.R;
import com.lorrenix.subscriber.constants.SuperConfig;
import com.lorrenix.subscriber.helpers.GravityCompoundDrawable;
import com.lorrenix.subscriber.helpers.URLSpanNoUnderline;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Util {

    /**
     * Icon of a maintenance marketplace item by its marketplace designation. get never returns
     * null: a designation missing from the map (or null) gives the generic marketplace icon.
     */
    public static final Map<String, Integer> MAINTENANCE_ITEM_ICON_MAP = new HashMap<String, Integer>() {
        {
            put("appliance", R.drawable.ic_appliance);
            put("home", R.drawable.ic_marketplace_house);
            put("hvac", R.drawable.ic_maintenance_hvac);
            put("plumbing", R.drawable.ic_maintenance_plumbing);
            put("electrical", R.drawable.ic_maintenance_electrical);
            put("pest_control", R.drawable.ic_maintenance_pest_control);
            put("cleaning", R.drawable.ic_maintenance_cleaning);
        }

        @Override
        public Integer get(Object key) {
            Integer icon = super.get(key);
            return icon != null ? icon : R.drawable.ic_maintenance_marketplace;
        }
    };

    private Util() {
    }

    //region Collections

    /**
     * True for null or empty.
     */
    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    public static boolean isSetEmpty(Set<?> set) {
        return set == null || set.isEmpty();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static <T> boolean isArrayEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    //endregion

    //region Keyboard

    /**
     * Hides the soft keyboard from the focused view, or from the window when nothing has focus.
     */
    public static void closeSoftKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focuses the view and shows the soft keyboard for it.
     */
    public static void openSoftKeyboard(View view) {
        if (view == null) {
            return;
        }

        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Shows the soft keyboard for whatever view has the focus.
     */
    public static void openSoftKeyboard(Context context) {
        if (context == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    //endregion

    //region Views

    /**
     * Uses the system display metrics, so no Context is needed. Rounded to the nearest pixel.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Moves the start (or left) compound drawable of a multi-line text from the vertical centre
     * to the first line.
     */
    public static void alignDrawable(Context context, TextView textView) {
        alignDrawable(context, textView, 0);
    }

    /**
     * Same as alignDrawable(Context, TextView), with the drawable moved down by topOffset pixels
     * from the top. A text view without a start or left drawable is left unchanged.
     */
    public static void alignDrawable(Context context, TextView textView, int topOffset) {
        Drawable[] relative = textView.getCompoundDrawablesRelative();
        if (relative[0] != null) {
            textView.setCompoundDrawablesRelative(wrapForTopGravity(relative[0], topOffset),
                    relative[1], relative[2], relative[3]);
            return;
        }

        Drawable[] absolute = textView.getCompoundDrawables();
        if (absolute[0] != null) {
            textView.setCompoundDrawables(wrapForTopGravity(absolute[0], topOffset),
                    absolute[1], absolute[2], absolute[3]);
        }
    }

    private static Drawable wrapForTopGravity(Drawable innerDrawable, int topOffset) {
        int width = innerDrawable.getIntrinsicWidth();
        int height = innerDrawable.getIntrinsicHeight();
        // GravityCompoundDrawable places the drawable by half of max(height, minHeight), so two
        // offsets more than the height move it down by one offset.
        GravityCompoundDrawable gravityDrawable = new GravityCompoundDrawable(innerDrawable,
                topOffset > 0 ? height + 2 * topOffset : 0);
        innerDrawable.setBounds(0, 0, width, height);
        gravityDrawable.setBounds(0, 0, width, height);
        return gravityDrawable;
    }

    /**
     * Adds Linkify.ALL's links to the text view and keeps the links its text already carries, such
     * as an HTML message's own, which Linkify drops when it finds others.
     */
    public static void addLinks(TextView textView) {
        Spanned text = new SpannableString(textView.getText());
        Linkify.addLinks(textView, Linkify.ALL);
        Spannable linked = new SpannableString(textView.getText());
        for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            linked.setSpan(link, text.getSpanStart(link), text.getSpanEnd(link), text.getSpanFlags(link));
        }
        textView.setText(linked);
    }

    /**
     * Replaces every URLSpan of the text with one drawn without an underline. The links keep
     * their targets and positions.
     */
    public static void stripUnderlines(TextView textView) {
        Spannable spannable = new SpannableString(textView.getText());
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            int flags = spannable.getSpanFlags(span);
            spannable.removeSpan(span);
            spannable.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
        }
        textView.setText(spannable);
    }

    /**
     * Error state of a card-wrapped field: a red border and the message shown, or no border and
     * the message gone.
     */
    public static void showCardViewErrorMessage(Context context, boolean isError,
                                                MaterialCardView cardView, TextView tvErrorMessage) {
        if (isError) {
            cardView.setStrokeWidth(ResourcesUtil.getDimensionPixelSize(context, R.dimen.default_divider));
            cardView.setStrokeColor(ContextCompat.getColor(context, R.color.red));
            tvErrorMessage.setVisibility(View.VISIBLE);
        } else {
            cardView.setStrokeWidth(0);
            cardView.setStrokeColor(ContextCompat.getColor(context, R.color.white));
            tvErrorMessage.setVisibility(View.GONE);
        }
    }

    //endregion

    //region Numbers

    /**
     * Half up to one decimal, e.g. 4.25 gives 4.3 and 4.24 gives 4.2.
     */
    public static double roundToOneDecimal(double value) {
        return Math.round(value * 10) / 10.0;
    }

    //endregion

    //region Images

    /**
     * The bitmap as JPEG (quality SuperConfig.UPLOAD_IMAGE_QUALITY) in Base64, without line
     * breaks.
     */
    public static String encodeImage(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, SuperConfig.UPLOAD_IMAGE_QUALITY, outputStream);
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * The file extension of the content, e.g. "jpg": taken from the MIME type the content
     * resolver reports for content URIs, and from the path of other URIs. Null when unknown.
     */
    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        }

        return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
    }

    //endregion
}
