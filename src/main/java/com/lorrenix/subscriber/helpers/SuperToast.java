/*
 * Shows styled toasts from a Fragment or a Context, with the text given as a string resource or a
 * plain string and the look chosen from four toast styles. Fragment calls go through only while
 * the fragment is visible, and then use its activity. Context calls drop the toast when the
 * context is null or is a finishing or destroyed activity.
 */
package com.lorrenix.subscriber.helpers;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrenix.subscriber.R;

import io.github.muddz.styleabletoast.StyleableToast;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SuperToast {

    /**
     * The type values are style resource ids, passed straight to StyleableToast as its style.
     */
    public static final int TOAST_ERROR = R.style.ToastError;
    public static final int TOAST_INFO = R.style.ToastInfo;
    public static final int TOAST_SUCCESS = R.style.ToastSuccess;
    public static final int TOAST_WARNING = R.style.ToastWarning;

    @IntDef(value = {
            TOAST_ERROR, TOAST_INFO, TOAST_SUCCESS, TOAST_WARNING
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ToastType{}

    public static void show (@Nullable Fragment fragment, int stringRes, @ToastType int type) {
        // Visibility is checked first, so a hidden fragment, or one not added to an activity,
        // shows nothing.
        if (fragment != null && fragment.isVisible()) {
            show(fragment.getActivity(), stringRes, type);
        }
    }

    public static void show (@Nullable Fragment fragment, String string, @ToastType int type) {
        if (fragment != null && fragment.isVisible()) {
            show(fragment.getActivity(), string, type);
        }
    }

    public static void show (@Nullable Context context, int stringRes, @ToastType int type) {
        if (isContextValid(context)) {
            StyleableToast.makeText(context, context.getString(stringRes), type).show();
        }
    }

    public static void show (@Nullable Context context, String string, @ToastType int type) {
        if (isContextValid(context)) {
            StyleableToast.makeText(context, string, type).show();
        }
    }

    /**
     * Contexts that are not activities, such as the application context, always count as valid.
     */
    private static boolean isContextValid(@Nullable Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

}
