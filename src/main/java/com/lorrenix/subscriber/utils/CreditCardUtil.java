/*
 * Guesses a card network from the leading digits of a card number, parses an "MM/YY" expiry into a
 * not-yet-past month and four-digit year, and checks that a CVC is three or four digits.
 * predictType tests prefixes of growing length (one, two, three, four, then six digits) and
 * returns at the first match. Before each longer prefix it requires the number to be that long,
 * otherwise it returns UNKNOWN, so partially typed numbers resolve as soon as enough digits exist.
 */
package com.lorrenix.subscriber.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lorrenix.subscriber.entities.CreditCardType;

import java.util.Calendar;
import java.util.regex.Pattern;

import timber.log.Timber;

public class CreditCardUtil {

    public static CreditCardType predictType(String cardNumber) {
        if (TextUtils.isEmpty(cardNumber)) {
            return CreditCardType.UNKNOWN;
        }

        // Visa needs only the first digit, so it is decided before any length check or number
        // parsing.
        if (cardNumber.startsWith("4")) {
            return CreditCardType.VISA;
        }

        String firstTwoDigits;
        Integer firstTwoDigitsInt;

        if (cardNumber.length() < 2) {
            return CreditCardType.UNKNOWN;
        } else {
            firstTwoDigits = cardNumber.substring(0, 2);
            // Integer.valueOf throws NumberFormatException, which is not caught here, when the
            // prefix holds a non-digit.
            firstTwoDigitsInt = Integer.valueOf(firstTwoDigits);

            if (firstTwoDigitsInt == 34 || firstTwoDigitsInt == 37) {
                return CreditCardType.AMEX;
            } else if (firstTwoDigitsInt == 36 || firstTwoDigitsInt == 38 || firstTwoDigitsInt == 39) {
                return CreditCardType.DINERS;
            }

            if (isBetween(firstTwoDigitsInt, 50, 55)) {
                return CreditCardType.MASTER;
            }

            if (firstTwoDigitsInt == 65) {
                return CreditCardType.DISCOVER;
            }
        }

        String firstThreeDigits;
        Integer firstThreeDigitsInt;

        if (cardNumber.length() < 3) {
            return CreditCardType.UNKNOWN;
        } else {
            firstThreeDigits = cardNumber.substring(0, 3);
            firstThreeDigitsInt = Integer.valueOf(firstThreeDigits);

            if (isBetween(firstThreeDigitsInt, 300, 305) || firstThreeDigitsInt == 309) {
                return CreditCardType.DINERS;
            }

            if (isBetween(firstThreeDigitsInt, 644, 649)) {
                return CreditCardType.DISCOVER;
            }
        }

        String firstFourDigits;
        Integer firstFourDigitsInt;

        // For example "6011..." misses 60 and 601 and is matched as DISCOVER only at this step, so
        // it needs at least four digits.
        if (cardNumber.length() < 4) {
            return CreditCardType.UNKNOWN;
        } else {
            firstFourDigits = cardNumber.substring(0, 4);
            firstFourDigitsInt = Integer.valueOf(firstFourDigits);

            if (isBetween(firstFourDigitsInt, 3528, 3589)) {
                return CreditCardType.JCB;
            }

            if (firstFourDigitsInt == 6011) {
                return CreditCardType.DISCOVER;
            }
        }

        String firstSixDigits;
        Integer firstSixDigitsInt;

        if (cardNumber.length() < 6) {
            return CreditCardType.UNKNOWN;
        } else {
            firstSixDigits = cardNumber.substring(0, 6);
            firstSixDigitsInt = Integer.valueOf(firstSixDigits);

            if (isBetween(firstSixDigitsInt, 622126, 622925)) {
                return CreditCardType.DISCOVER;
            }
        }

        return CreditCardType.UNKNOWN;
    }

    /**
     * Inclusive on both ends.
     */
    private static boolean isBetween(int a, int b, int c) {
        return b <= a && a <= c;
    }

    public static @Nullable int[] getDates(String cardExpiry) {
        // Empty input or input without a slash skips everything and returns null.
        if (!TextUtils.isEmpty(cardExpiry) && cardExpiry.contains("/")) {
            String[] exploded = cardExpiry.split("/");

            // Anything but exactly one split piece on each side gives null; split drops trailing
            // empty strings, so "12/" yields one element.
            if (exploded == null || exploded.length != 2) {
                return null;
            }

            int month;
            int year;

            try {
                month = Integer.valueOf(exploded[0]);
                year = Integer.valueOf(exploded[1]);
            } catch (NumberFormatException e) {
                Timber.d(e);
                return null;
            }

            // Calendar.MONTH is zero-based, while the parsed month is as written (1-12).
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);
            int modulus = currentYear % 100;
            int century;

            // A two-digit year below the current year's last two digits is read as next century,
            // otherwise as this one; e.g. in 2030, "05/31" has 31 not below 30, century 20, year
            // 2031.
            if (modulus > year) {
                century = currentYear / 100 + 1;
            } else {
                century = currentYear / 100;
            }

            year += century * 100;

            // Only a later year, or the current year with a month not yet passed, returns {month,
            // year}; the current month still counts.
            if (currentYear < year || (currentYear == year && currentMonth <= month)) {
                return new int[]{month, year};
            }
        }

        return null;
    }

    public static boolean isValidCVCNumber(String CVCNumber) {
        if (TextUtils.isEmpty(CVCNumber)) {
            return false;
        }

        // The whole string must be three or four ASCII digits; the card type plays no part.
        final String VISA_MASTERCARD_DISCOVER_PATTERN = "^[0-9]{3,4}$";

        return (Pattern.compile(VISA_MASTERCARD_DISCOVER_PATTERN)).matcher(CVCNumber).matches();
    }
}
