/*
 * The password becomes a 256-bit AES key once, in the constructor, and that key then encrypts and
 * decrypts strings. Each encrypt draws a fresh IV, so the same text gives a different output every
 * time. Decrypt reads the IV back from the front of the decoded bytes.
 */
package com.miverel.esafemepro.utils;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in GCM mode with the SHA-256 of the password as key. The text is Base64 of a random 12-byte
 * IV followed by the cipher text; decrypt throws when the password is not the one used.
 */
public class AESCrypt {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH = 128;

    private final SecretKeySpec key;

    public AESCrypt(String password) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // SHA-256 always yields 32 bytes whatever the password length, so the key is always
        // AES-256.
        key = new SecretKeySpec(digest.digest(password.getBytes(StandardCharsets.UTF_8)), "AES");
    }

    public String encrypt(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, iv));
        // doFinal appends the 16-byte tag (TAG_LENGTH is in bits). For "hi": 2 + 16 = 18 bytes, 30
        // bytes with the IV, which is 40 Base64 characters.
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(ByteBuffer.allocate(iv.length + cipherText.length).put(iv).put(cipherText).array(), Base64.NO_WRAP);
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] bytes = Base64.decode(encrypted, Base64.NO_WRAP);
        // Input shorter than the IV cannot be split. A body that was altered or cut short fails
        // later, in doFinal, with AEADBadTagException.
        if (bytes.length < IV_LENGTH)
            throw new GeneralSecurityException("too short");
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH, bytes, 0, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
