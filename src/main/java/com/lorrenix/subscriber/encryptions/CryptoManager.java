/*
 * Lazily creates one shared instance that encrypts and decrypts strings with a password through
 * SuperCryptoImpl. The constructor runs a single round trip, and if that fails, both methods pass
 * text through unchanged for the life of the process.
 */
package com.lorrenix.subscriber.encryptions;

import timber.log.Timber;

public class CryptoManager {

    private static CryptoManager instance;
    private static final Object LOCK = new Object();
    private boolean encryptionPossible = true;
    private SuperCrypto superCrypto = new SuperCryptoImpl();

    private CryptoManager() {
        // Self-test: disable encryption if a round trip does not return the original text
        String testString = "Testing if it works +123 =";
        // Runs while encryptionPossible still holds its initial true, so the real cipher is
        // exercised; an exception in either call becomes null, and a null makes the comparison
        // false.
        String encoded = encryptText("Super123", testString);
        encryptionPossible = testString.equals(decryptText("Super123", encoded));

    }

    public static CryptoManager getInstance() {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new CryptoManager();
                }
            }
        }
        return instance;
    }

    /**
     * On an exception the error is logged at debug level and null is returned, so callers must
     * handle null as well as passthrough text.
     */
    public String decryptText(String key, String encryptedText) {
        if (!encryptionPossible) {
            return encryptedText;
        }
        try {
            return superCrypto.decryptText(key, encryptedText);
        } catch (Exception e) {
            Timber.d(e);
        }
        return null;
    }

    /**
     * Same contract as decryptText: passthrough when disabled, null after a logged exception.
     */
    public String encryptText(String key, String textToEncode) {
        if (!encryptionPossible) {
            return textToEncode;
        }
        try {
            return superCrypto.encryptText(key, textToEncode);
        } catch (Exception e) {
            Timber.d(e);
        }
        return null;
    }
}
