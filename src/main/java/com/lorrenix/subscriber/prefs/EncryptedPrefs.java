package com.lorrenix.subscriber.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import com.lorrenix.subscriber.encryptions.CryptoManager;
import com.lorrenix.subscriber.utils.Util;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Enable saving in a secure way the user's confidential info to the shared preferences.
 */
public class EncryptedPrefs {
    /**
     * Set once by init() and shared by every static method. It stays null until then, and
     * getPreferences() throws while it is null.
     */
    private static SharedPreferences sharedPreferences;

    private static final String SHARED_PREFERENCES_FILE = "com.lorrenix.subscriber_preferences";

    /**
     * Every encrypt and decrypt call uses this one alias, so entries written under it are read
     * back through it.
     */
    private static final String ENCRYPTION_ALIAS = "QeQXu+LlO0z";

    /**
     * @param context An instance of Context. Can use the app context.
     */
    public static void init(Context context) {
        // Must run before any other method here. MODE_PRIVATE limits the file to this app.
        sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getPreferences() {
        if (sharedPreferences == null) {
            throw new RuntimeException("SharedPreferences class not correctly instantiated. " +
                    "Please call init() in the Application class onCreate() method.");
        }
        return sharedPreferences;
    }

    /**
     * Keys are encrypted as well as values, so a getter finds an entry only if encrypting the same
     * key again gives the same text. That holds only while encryptText returns the same output for
     * the same alias and input. Null or empty input is returned unchanged, without calling
     * CryptoManager.
     */
    private static String getEncryptedValue(String key) {
        return TextUtils.isEmpty(key) ? key :
                CryptoManager.getInstance().encryptText(ENCRYPTION_ALIAS, key);
    }

    /**
     * Builds a new set instead of changing the caller's, and LinkedHashSet keeps the input's
     * iteration order. Sets that Util.isSetEmpty reports as empty are returned unchanged.
     */
    private static Set<String> getEncryptedStringSet(Set<String> set) {
        if (Util.isSetEmpty(set)) {
            return set;
        }
        Set<String> newSet = new LinkedHashSet<>();
        for (String val : set) {
            newSet.add(getEncryptedValue(val));
        }
        return newSet;
    }

    /**
     * Inverse of getEncryptedValue. Null or empty text comes back unchanged.
     */
    private static String getDecryptedValue(String key) {
        return TextUtils.isEmpty(key) ? key :
                CryptoManager.getInstance().decryptText(ENCRYPTION_ALIAS, key);
    }

    /**
     * Write a boolean value to the shared preferences.
     *
     * @param key the key to associate in the shared preference with the value.
     * @param value the boolean value.
     */
    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(getEncryptedValue(key), value);
        // apply() updates the in-memory map at once and writes the file in the background, so an
        // immediate getter already sees the new value.
        editor.apply();
    }

    /**
     * Write an int value to the shared preferences.
     *
     * @param key the key to associate in the shared preference with the value.
     * @param value the integer value.
     */
    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(getEncryptedValue(key), value);
        editor.apply();
    }

    /**
     * Write a long value to the shared preferences.
     *
     * @param key the key to associate in the shared preference with the value.
     * @param value the long value.
     */
    public static void putLong(String key, long value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong(getEncryptedValue(key), value);
        editor.apply();
    }

    /**
     * Writes a float value to the shared preferences.
     *
     * @param key the key to associate in the shared preference with the value.
     * @param value the float value.
     */
    public static void putFloat(String key, float value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putFloat(getEncryptedValue(key), value);
        editor.apply();
    }

    /**
     * Writes a double value to the shared preferences.
     *
     * @param key the key to associate in the shared preference with the value.
     * @param value the double value.
     */
    public static void putDouble(String key, double value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // SharedPreferences has no double type, so the 64 raw bits are stored as a long and must
        // be read through getDouble. For example, 1.0 is stored as 0x3FF0000000000000.
        editor.putLong(getEncryptedValue(key), Double.doubleToRawLongBits(value));
        editor.apply();
    }

    /**
     * Writes a string value to the shared preferences.
     *
     * @param key the key to associate in the shared preference with the value.
     * @param value the string value.
     */
    public static void putString(String key, String value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        // A null value passes through unencrypted, and putString with null removes the entry.
        // logout() relies on this.
        editor.putString(getEncryptedValue(key), getEncryptedValue(value));
        editor.apply();
    }

    /**
     * Writes a set of string values to the shared preferences.
     *
     * @param key the key to associate in the shared preference with the value.
     * @param values the set of string values.
     */
    public static void putStringSet(String key, Set<String> values) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putStringSet(getEncryptedValue(key), getEncryptedStringSet(values));
        editor.apply();
    }

    /**
     * Writes bulk values to the shared preferences.
     *
     * @param pairs a list of pairs (key, value) that we want to associate and save in the shared preference.
     */
    public static void put(List<Pair<String, Object>> pairs) {
        // All pairs go through one editor and a single apply(), so they are written together.
        if (Util.isEmpty(pairs)) {
            return;
        }

        SharedPreferences.Editor editor = getPreferences().edit();
        for (Pair<String, Object> pair : pairs) {
            // The boxed runtime type picks the editor method, and values of any other type are
            // skipped silently. For example, an Integer 5 is stored with putInt and must be read
            // with getInt, not getLong.
            if (pair.second instanceof Boolean) {
                editor.putBoolean(getEncryptedValue(pair.first), (boolean) pair.second);
            } else if (pair.second instanceof Integer) {
                editor.putInt(getEncryptedValue(pair.first), (int) pair.second);
            } else if (pair.second instanceof Long) {
                editor.putLong(getEncryptedValue(pair.first), (long) pair.second);
            } else if (pair.second instanceof Float) {
                editor.putFloat(getEncryptedValue(pair.first), (float) pair.second);
            } else if (pair.second instanceof Double) {
                editor.putLong(getEncryptedValue(pair.first), Double.doubleToRawLongBits((double) pair.second));
            } else if (pair.second instanceof String) {
                editor.putString(getEncryptedValue(pair.first), getEncryptedValue((String) pair.second));
            } else if (pair.second instanceof Set) {
                // The cast is unchecked. A set holding non-String elements throws
                // ClassCastException while being encrypted; it is logged, only this pair is
                // skipped, and the rest are still applied.
                try {
                    Set<String> set = (Set<String>) pair.second;
                    editor.putStringSet(getEncryptedValue(pair.first), getEncryptedStringSet(set));
                } catch (Exception e) {
                    Timber.d(e, e.getMessage());
                }
            }
        }
        editor.apply();
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @return the boolean associated with the key. If no value found then it returns false.
     */
    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @param defValue the default value to return if no value is found.
     * @return the boolean associated with the key. If no value found then it returns the default value.
     */
    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(getEncryptedValue(key), defValue);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @return the int associated with the key. If no value found then it returns 0.
     */
    public static int getInt(String key) {
        return getInt(key, 0);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @param defValue the default value to return if no value is found.
     * @return the int associated with the key. If no value found then it returns the default value.
     */
    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(getEncryptedValue(key), defValue);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @return the long associated with the key. If no value found then it returns 0.
     */
    public static long getLong(String key) {
        return getLong(key, 0L);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @param defValue the default value to return if no value is found.
     * @return the long associated with the key. If no value found then it returns the default value.
     */
    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(getEncryptedValue(key), defValue);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @return the float associated with the key. If no value found then it returns 0.0.
     */
    public static float getFloat(String key) {
        return getFloat(key, 0.0F);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @param defValue the default value to return if no value is found.
     * @return the float associated with the key. If no value found then it returns the default value.
     */
    public static float getFloat(String key, float defValue) {
        return getPreferences().getFloat(getEncryptedValue(key), defValue);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @return the double associated with the key. If no value found then it returns 0.0.
     */
    public static double getDouble(String key) {
        return getDouble(key, 0.0);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @param defValue the default value to return if no value is found.
     * @return the double associated with the key. If no value found then it returns the default value.
     */
    public static double getDouble(String key, double defValue) {
        // The default is turned into bits the same way, so an absent key converts back to
        // defValue.
        return Double.longBitsToDouble(getPreferences().getLong(getEncryptedValue(key), Double.doubleToLongBits(defValue)));
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @return the string associated with the key. If no value found then it returns an empty string.
     */
    public static String getString(String key) {
        return getString(key, "");
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @param defValue the default value to return if no value is found.
     * @return the string associated with the key. If no value found then it returns the default value.
     */
    public static String getString(String key, String defValue) {
        // The key is encrypted for the lookup and the stored value is decrypted. An absent key
        // gives defValue as it is; a null or empty result is returned without decryption.
        String value = getPreferences().getString(getEncryptedValue(key), null);
        return value == null ? defValue : getDecryptedValue(value);
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @return the set of strings associated with the key.
     */
    public static Set<String> getStringSet(String key) {
        return getStringSet(key, new HashSet<>());
    }

    /**
     * Get the value of a key previously saved in the shared preferences.
     *
     * @param key the key of the value that we want to read.
     * @param defValues the default set of values to return if none values found.
     * @return the set of strings associated with the key. If no value found then it returns the default values.
     */
    public static Set<String> getStringSet(String key, Set<String> defValues) {
        // Elements are decrypted into a HashSet, so the order written by putStringSet is not kept.
        // An absent key gives defValues as they are; sets that Util.isEmpty reports as empty are
        // returned as read.
        Set<String> set = getPreferences().getStringSet(getEncryptedValue(key), null);
        if (Util.isEmpty(set)) {
            return set == null ? defValues : set;
        }

        Set<String> newSet = new HashSet<>();
        for (String val : set) {
            newSet.add(getDecryptedValue(val));
        }
        return newSet;
    }

}
