/*
 * Encrypts strings with AES in CBC mode under a key derived from a password by SHA-256, using one
 * fixed IV for every call. Nothing is kept between calls: each method derives the key again.
 * Because the IV is a constant, it is not written into the output, which is plain Base64 without
 * line breaks.
 */
package com.lorrenix.subscriber.encryptions;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SuperCryptoImpl implements SuperCrypto {

    // Using Advanced Encryption Standard
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";

    // Using Secure Hash Algorithm to derive the key
    private static final String HASH_ALGORITHM = "SHA-256";

    // Placing all 0 in initialization vector
    private static final byte[] IV_BYTES = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * The 32-byte SHA-256 digest of the UTF-8 password becomes an AES-256 key, so the same
     * password always yields the same key.
     */
    private static SecretKeySpec generateKey(String password) throws NoSuchAlgorithmException,
            UnsupportedEncodingException {
        final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] bytes = password.getBytes(UTF_8);
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, "AES");
    }

    @Override
    public String encryptText(String password, String textToEncode) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        SecretKeySpec key = generateKey(password);
        // PKCS7 pads up to the next 16-byte block: a 3-byte text gives 16 encrypted bytes (24
        // Base64 characters), and a 16-byte text gives 32, because a full block of padding is
        // added.
        byte[] res = encrypt(key, IV_BYTES, textToEncode.getBytes(UTF_8));
        return Base64.encodeToString(res, Base64.NO_WRAP);
    }

    private byte[] encrypt(SecretKeySpec key, byte[] iv, final byte[] clear) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        final Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        return cipher.doFinal(clear);
    }

    @Override
    public String decryptText(String password, String encryptedText) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {
        SecretKeySpec key = generateKey(password);
        // NO_WRAP matches the flag that encryptText uses.
        byte[] encrypted = Base64.decode(encryptedText, Base64.NO_WRAP);
        byte[] result = decrypt(key, IV_BYTES, encrypted);
        return new String(result, UTF_8);
    }

    private byte[] decrypt(SecretKeySpec key, byte[] iv, byte[] encrypted) throws
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        final Cipher cipher = Cipher.getInstance(AES_MODE);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        // A wrong password or damaged input usually fails the padding check with
        // BadPaddingException, and a length that is not a multiple of 16 throws
        // IllegalBlockSizeException; CryptoManager turns either into null.
        return cipher.doFinal(encrypted);
    }
}
