/*
 * Collects string helpers for money, phone numbers, email, joining text and HTML. Cent amounts are
 * printed through one cached two-decimal DecimalFormat with US symbols, held by a weak reference
 * and rebuilt when collected. Phone helpers branch on API level: on Lollipop and above they use
 * PhoneNumberUtils with the US region, and below it a hand-written normalizer.
 */
package com.lorrenix.subscriber.utils;

import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    /**
     * The weak reference lets the formatter be garbage-collected when unused; getDecimalFormat
     * rebuilds it on demand.
     */
    private static WeakReference<DecimalFormat> wrDecimalFormat;

    public static DecimalFormat getDecimalFormat() {
        // Reading get() once into a local keeps the instance reachable between the null check and
        // the return.
        DecimalFormat df = wrDecimalFormat == null ? null : wrDecimalFormat.get();
        if (df == null) {
            df = new DecimalFormat();
            df.setMinimumFractionDigits(2);
            df.setMaximumFractionDigits(2);
            df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));

            wrDecimalFormat = new WeakReference<>(df);
        }

        return df;
    }

    public static String stringAppender(String separator, @Nullable Integer limit, String... parts) {
        StringBuilder stringBuilder = new StringBuilder();
        // A null limit means no cap; the limit counts only non-empty parts, because empty ones are
        // skipped first. E.g. (", ", 2, "a", "", "b", "c") gives "a, b".
        boolean isLimit = limit != null;
        int count = 0;

        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }

            if (isLimit && count == limit) {
                break;
            }

            count++;

            // The separator goes only between parts, never before the first.
            if (!TextUtils.isEmpty(stringBuilder.toString())) {
                stringBuilder.append(separator).append(part);
            } else {
                stringBuilder.append(part);
            }
        }

        // trim strips outer whitespace of the joined text, including a leading space in the first
        // part or a trailing one in the last.
        return stringBuilder.toString().trim();
    }

    public static String capitalizeFirstLetter(String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }

        String firstLetter = String.valueOf(string.charAt(0));

        // The first match of the quoted first character is the one at index 0, so only it changes;
        // quoting stops regex metacharacters and "$" or "\" from being interpreted.
        return string.replaceFirst(Pattern.quote(firstLetter), Matcher.quoteReplacement(firstLetter.toUpperCase()));
    }

    @Nullable
    public static String formatPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return phoneNumber;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return PhoneNumberUtils.formatNumber(phoneNumber, "US"); // pass on country code
        }

        return PhoneNumberUtils.formatNumber(phoneNumber);
    }

    /**
     * Normalizes a phone number by removing all characters other than digits,
     * and leading plus sign character. Uses
     * {@link PhoneNumberUtils#normalizeNumber} on API 21 and above; below that,
     * keypad letters are converted to digits and the number is normalized again.
     */
    public static String normalizePhoneNumber(String phoneNumber) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return PhoneNumberUtils.normalizeNumber(phoneNumber);
        }


        return normalizePhoneNumber_19(phoneNumber);
    }

    private static String normalizePhoneNumber_19(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        int len = phoneNumber.length();
        for (int i = 0; i < len; i++) {
            char c = phoneNumber.charAt(i);
            // Character.digit() supports ASCII and Unicode digits (fullwidth, Arabic-Indic, etc.)
            int digit = Character.digit(c, 10);
            if (digit != -1) {
                // append(int) writes the digit value, so non-ASCII digits come out as 0 to 9.
                sb.append(digit);
            } else if (sb.length() == 0 && c == '+') {
                sb.append(c);
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                // On the first letter the whole original input is converted from keypad letters
                // and normalized again; e.g. "(555) 12-AB" becomes "(555) 12-22" and then
                // "5551222".
                return normalizePhoneNumber_19(PhoneNumberUtils.convertKeypadLettersToDigits(phoneNumber));
            }
        }
        return sb.toString();
    }

    public static boolean isValidEmail(String target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Check ten digit US phone number, optionally separated by non-digit characters
     * @param target Input value
     * @return is phone number valid
     */
    public static boolean isValidPhone(String target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        }

        // matches() needs the whole string to fit: an area code starting 2 to 9, at most one
        // non-digit before it, up to two after it, and at most one before the last four digits. So
        // "(212) 555-1234" passes and "1-212-555-1234" does not.
        return Pattern.compile("^\\D?([2-9][0-9]{2})\\D?\\D?(\\d{3})\\D?(\\d{4})").matcher(target).matches();
    }

    @NonNull
    public static String formatDollarValue(Integer value) {
        return formatDollarValue(value, true);
    }

    /**
     * Format dollars value to string. 5000 -> $50.00
     * @param value value in cents
     * @param showDollarSign with or without $ symbol
     * @return formatted string
     */
    @NonNull
    public static String formatDollarValue(Integer value, boolean showDollarSign) {
        String prefix = showDollarSign ? "$" : "";
        // Null and zero return a bare "0" without decimals, while other values always carry two,
        // e.g. 1999 gives "$19.99".
        if (value == null || value == 0) {
            return prefix + "0";
        }

        //noinspection IntegerDivisionInFloatingPointContext
        return prefix + getDecimalFormat().format(((double) value) / 100);
    }

    public static Spanned getHtmlSpannedText(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Compact mode separates block-level elements with single line breaks; older releases
            // use the one-argument call.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT);
        } else {
            //noinspection deprecation
            return Html.fromHtml(html);
        }
    }

}
