package com.lorrenix.subscriber.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import java.io.File;

import timber.log.Timber;

/**
 * Wraps Resources lookups so a missing resource is logged and answered with a fallback (0, 0f,
 * false or null) instead of an exception. Callers cannot tell a missing resource from one whose
 * real value equals the fallback.
 */
public class ResourcesUtil {

    private static final String RESOURCE_PATH_PREFIX = "android.resource://";

    // resource definition types
    public enum DefTypes {
        ANIM("anim"),
        ANIMATOR("animator"),
        ARRAY("array"),
        ATTR("attr"),
        BOOL("bool"),
        COLOR("color"),
        DIMEN("dimen"),
        DRAWABLE("drawable"),
        ID("id"),
        INTEGER("integer"),
        INTERPOLATOR("interpolator"),
        FRACTION("fraction"),
        LAYOUT("layout"),
        MENU("menu"),
        MIPMAP("mipmap"),
        PLURALS("plurals"),
        RAW("raw"),
        STRING("string"),
        STYLE("style"),
        TRANSITION("transition"),
        XML("xml");

        /**
         * Passed as the defType of getIdentifier, so each value must equal a resource type name as
         * used under res/. For example, STRING resolves entries of R.string.
         */
        private final String value;

        DefTypes(String value) {
            this.value = value;
        }
    }

    /**
     * Fetch the resource id corresponding to the given resource name.
     *
     * @param context The application context
     * @param resName The resource name (e.g. "greeting_text")
     * @param defType The resource definition type (e.g. DefTypes.STRING)
     * @return The handle of the resource, or zero when the resource is not found.
     */
    public static int getIdForResName(Context context, String resName, DefTypes defType) {
        try {
            // getIdentifier returns 0 for an unknown name rather than throwing, so a miss usually
            // comes back through the return value, not the catch. 0 is never a valid resource id.
            return context.getResources().getIdentifier(resName, defType.value, context.getPackageName());
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return 0;
        }
    }

    /**
     * Fetch the resource id corresponding to the given resource name.
     *
     * @param context     The application context
     * @param resName     The resource name (e.g. "greeting_text")
     * @param defType     The resource definition type (e.g. DefTypes.STRING)
     * @param packageName The alternate package name to search in.
     * @return The handle of the resource, or zero when the resource is not found.
     */
    public static int getIdForResName(Context context, String resName, DefTypes defType, String packageName) {
        try {
            // The name is looked up in the given package's resources, not this app's, so it must
            // exist there.
            return context.getResources().getIdentifier(resName, defType.value, packageName);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return 0;
        }
    }

    /**
     * Fetch the dimension resource corresponding to the given resourceId, as an integer pixel size.
     * <b>Note:</b> result is rounded, and never 0 for non-0 dimensions.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @return The converted pixel size
     */
    public static int getDimensionPixelSize(Context context, int resourceId) {
        try {
            // Non-zero sizes round to at least one pixel. A missing resource still gives 0.
            return context.getResources().getDimensionPixelSize(resourceId);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return 0;
        }
    }

    /**
     * Fetch the dimension resource corresponding to the given resourceId, as an integer pixel offset.
     * <b>Note:</b> result is truncated, and can be 0 for non-0 dimensions.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @return The converted pixel offset
     */
    public static int getDimensionPixelOffset(Context context, int resourceId) {
        try {
            return context.getResources().getDimensionPixelOffset(resourceId);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return 0;
        }
    }

    /**
     * Fetch the dimension resource corresponding to the given resourceId.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @return The dimension value
     */
    public static float getDimension(Context context, int resourceId) {
        try {
            // The value is already scaled to pixels for the current display metrics. A missing
            // resource gives 0f.
            return context.getResources().getDimension(resourceId);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return 0;
        }
    }

    /**
     * Fetch the color resource corresponding to the given resourceId.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @return The color value
     */
    @ColorInt
    public static int getColor(Context context, @ColorRes int resourceId) {
        try {
            // A missing color gives 0, which as ARGB is fully transparent black and draws nothing.
            return ContextCompat.getColor(context, resourceId);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return 0;
        }
    }

    /**
     * Fetch the boolean resource corresponding to the given resourceId.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @return The boolean value
     */
    public static boolean getBoolean(Context context, int resourceId) {
        try {
            // A missing bool reads as false, the same as a declared false.
            return context.getResources().getBoolean(resourceId);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return false;
        }
    }

    /**
     * Fetch the integer resource corresponding to the given resourceId.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @return The integer value
     */
    public static int getInteger(Context context, int resourceId) {
        try {
            return context.getResources().getInteger(resourceId);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return 0;
        }
    }

    /**
     * Return a compiled representation of an XML file that defines property
     * animation.  This file is a compiled version of an XML file containing
     * {@link android.animation.ValueAnimator},
     * {@link android.animation.ObjectAnimator} or {@link android.animation.AnimatorSet}
     * objects.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @return The XmlResourceParser instance
     */
    public static XmlResourceParser getAnimation(Context context, int resourceId) {
        try {
            // Returns null for a missing resource. A returned parser should be closed by the
            // caller once read.
            return context.getResources().getAnimation(resourceId);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return null;
        }
    }

    /**
     * Return a compiled representation of an XML file that defines layout.
     * This file is a compiled version of an XML file containing
     * {@link android.view.ViewGroup}.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @return The XmlResourceParser instance
     */
    public static XmlResourceParser getLayout(Context context, int resourceId) {
        try {
            // Returns null for a missing layout. A returned parser should be closed by the caller
            // once read.
            return context.getResources().getLayout(resourceId);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return null;
        }
    }

    /**
     * Retrieves a string value for the active language. You can use this method if you
     * have multiple language translations for a string value in your  localized string files.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @param quantity   The number used to get the correct string for the current language's
     *                   plural rules.
     * @return The string data associated with the plural, or null
     * if no such resource can be found.
     */
    public static String getPluralString(Context context, int resourceId, int quantity) {
        try {
            // No formatting is applied, so any format specifiers in the plural text come back as
            // written.
            return context.getResources().getQuantityString(resourceId, quantity);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return null;
        }
    }

    /**
     * Retrieves a string value for the active language. You can use this method if you
     * have multiple language translations for a string value in your  localized string files.
     *
     * @param context    The application context
     * @param resourceId The resource unique identifier
     * @param quantity   The number used to get the correct string for the current language's
     *                   plural rules.
     * @param formatArgs The optional arguments to be replaced in the formatted String. This is done using
     * {@link String#format(String, Object...)}
     * @return The string data associated with the plural, or null
     * if no such resource can be found.
     */
    public static String getPluralString(Context context, int resourceId, int quantity, Object... formatArgs) {
        try {
            // formatArgs fill the chosen plural text. For example, quantity 3 with argument 3 on
            // "%d items" gives "3 items".
            return context.getResources().getQuantityString(resourceId, quantity, formatArgs);
        } catch (Resources.NotFoundException exc) {
            Timber.e(exc, exc.getMessage());
            return null;
        }
    }

    /**
     * Generates a URI string that identifies the raw resource <var>id</var>.
     * @param id the raw resource whose URI to generate
     * @return the path to raw resource
     */
    public static String getRawResourcePath(Context context, int id) {
        return TextUtils.concat(RESOURCE_PATH_PREFIX + context.getPackageName(),
                File.separator, String.valueOf(id)).toString();
    }

    /**
     * Generates a URI that identifies the raw resource <var>id</var>.
     * @param id the raw resource whose URI to generate
     * @return the URI of the raw resource
     */
    public static Uri getRawResourceUriPath(Context context, int id) {
        return Uri.parse(getRawResourcePath(context, id));
    }
}
