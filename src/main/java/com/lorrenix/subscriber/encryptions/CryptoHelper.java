/*
 * Derives an AES key from a password and holds the algorithm names and fixed IV for use within the
 * encryptions package.
 */
package com.lorrenix.subscriber.encryptions;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.spec.SecretKeySpec;

class CryptoHelper {

    static final String PROVIDER = "AndroidKeyStore";
    static final String HASH_ALGORITHM = "SHA-256";
    static final String AES_ALGORITHM = "AES";
    static final String TRANSFORMATION = "AES/GCM/NoPadding";
    static final String UTF_8 = "UTF-8";
    static final byte[] DEFAULT_IV = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Hashes the UTF-8 bytes of the password with SHA-256; the digest is always 32 bytes, so a
     * password of any length gives an AES-256 key.
     */
    static SecretKeySpec generateKey(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        final MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] bytes = password.getBytes(UTF_8);
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, AES_ALGORITHM);
    }
}
