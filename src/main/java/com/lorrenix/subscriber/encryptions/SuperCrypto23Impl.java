/*
 * Encrypts strings with AES-GCM keys kept in the Android Keystore, where the key argument is an
 * alias, not key material. The constructor loads the keystore, encryptText creates the alias's key
 * on first use, and both methods then fetch that same entry. Each output is Base64 of the cipher's
 * 12-byte IV followed by the ciphertext and tag, so decryptText needs only the alias and the
 * string.
 */
package com.lorrenix.subscriber.encryptions;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class SuperCrypto23Impl implements SuperCrypto {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    // AndroidKeyStore's GCM IV, written ahead of each ciphertext
    private static final int IV_LENGTH = 12;
    /**
     * Overwritten on each encrypt with that call's IV; decryptText reads the IV from the message
     * instead of this field.
     */
    private byte[] iv;
    private KeyStore keyStore;

    public SuperCrypto23Impl() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        initKeyStore();
    }

    private void initKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // A KeyStore must be loaded before any lookup; AndroidKeyStore takes null because it has
        // no file or password.
        keyStore.load(null);
    }

    @Override
    public String encryptText(String key, String textToEncode)throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException, UnsupportedEncodingException, NoSuchProviderException,
            InvalidAlgorithmParameterException, KeyStoreException, UnrecoverableEntryException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher makes a fresh one for each call, and the next line reads
        // it back.
        cipher.init(Cipher.ENCRYPT_MODE, getEncodingSecretKey(key));
        iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(textToEncode.getBytes(UTF_8));
        // Layout is IV then ciphertext with tag: with a 128-bit tag, the 3-byte text "abc" gives
        // 19 encrypted bytes and a 31-byte message.
        byte[] message = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, message, 0, iv.length);
        System.arraycopy(encrypted, 0, message, iv.length, encrypted.length);
        return Base64.encodeToString(message, Base64.DEFAULT);
    }

    private SecretKey getEncodingSecretKey(String key) throws NoSuchProviderException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, KeyStoreException, UnrecoverableEntryException {
        // Reusing the stored key for an existing alias keeps earlier ciphertexts decryptable.
        if (keyStore.containsAlias(key)) {
            return getDecodeSecretKey(key);
        }
        // The key is generated inside the keystore and stays there; it is limited to GCM with no
        // padding, which matches TRANSFORMATION.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(
                new KeyGenParameterSpec.Builder(key,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build());
        return keyGenerator.generateKey();
    }

    @Override
    public String decryptText(String key, String encryptedText) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            UnsupportedEncodingException, UnrecoverableEntryException, KeyStoreException,
            BadPaddingException, IllegalBlockSizeException {
        final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        final byte[] message = Base64.decode(encryptedText, Base64.NO_WRAP);
        // Takes the IV from bytes 0 to 11 and expects a 128-bit tag at the end, matching the
        // layout that encryptText writes.
        final GCMParameterSpec spec = new GCMParameterSpec(128, message, 0, IV_LENGTH);
        cipher.init(Cipher.DECRYPT_MODE, getDecodeSecretKey(key), spec);
        // doFinal checks the tag over the bytes after the IV; an altered message or another
        // alias's key throws AEADBadTagException, a subclass of BadPaddingException.
        return new String(cipher.doFinal(message, IV_LENGTH, message.length - IV_LENGTH), UTF_8);
    }

    private SecretKey getDecodeSecretKey(String key) throws NoSuchAlgorithmException,
            UnrecoverableEntryException, KeyStoreException {
        // getEntry returns null for an unknown alias, so getSecretKey then throws
        // NullPointerException; encryptText avoids this by checking containsAlias first.
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry)
                keyStore.getEntry(key, null);
        return secretKeyEntry.getSecretKey();
    }
}
