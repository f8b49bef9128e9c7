/*
 * Declares a pair of string cipher operations whose results are Base64 text, letting CryptoManager
 * hold either implementation behind one type. decryptText must reverse encryptText for the same
 * key.
 */
package com.lorrenix.subscriber.encryptions;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface SuperCrypto {

    /**
     * Interface fields are implicitly public static final, so implementations use this name for
     * getBytes and new String without declaring it again.
     */
    String UTF_8 = "UTF-8";

    /**
     * @param key           - The key to encode the text
     * @param textToEncode  - The text to encode
     */
    String encryptText(String key, String textToEncode) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, NoSuchProviderException,
            KeyStoreException, UnrecoverableEntryException;

    /**
     * The key is a password in SuperCryptoImpl but a keystore alias in SuperCrypto23Impl, so
     * output from one implementation cannot be read by the other.
     */
    String decryptText(String key, String encryptedText) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException, UnrecoverableEntryException, KeyStoreException;

}
