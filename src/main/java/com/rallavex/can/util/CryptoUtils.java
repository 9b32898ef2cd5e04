/*
 * Encrypts and decrypts strings with AES-GCM under one key derived when the class loads. Output is
 * PREFIX plus the Base64 of the 12-byte IV followed by the ciphertext and tag. The prefix lets
 * encrypt skip text that is already encrypted and lets decrypt pass plain text through, so both
 * can be applied to a value whose state is unknown.
 */
package com.rallavex.can.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with a fixed key, so stored passwords survive a restart. Ciphertext is marked with
 * PREFIX; decrypt gives back any other text unchanged and never throws.
 */
public final class CryptoUtils {
    private static final String PREFIX = "ENC:";
    private static final int IV_LENGTH = 12;
    /**
     * Built when the class loads; a failure there surfaces as a class initialization error on
     * first use.
     */
    private static final SecretKeySpec KEY = buildKey();

    private CryptoUtils() {
    }

    public static String encrypt(String plain) {
        // Null, empty or already-prefixed text is returned unchanged, so a second encrypt leaves a
        // value as it is.
        if (plain == null || plain.isEmpty() || plain.startsWith(PREFIX)) {
            return plain;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A fresh random IV on each call means the same input encrypts differently each time,
            // and GCM needs an IV that is not reused under the same key.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // Layout is IV first, then ciphertext with tag, e.g. 12 + 5 + 16 = 33 bytes for a
            // 5-byte input.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return PREFIX + Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("加密失败", e);
        }
    }

    public static String decrypt(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        try {
            byte[] data = Base64.getDecoder().decode(text.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches encrypt, and the IV is read from the first 12 bytes.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, a wrong key or a failed tag check all return the input unchanged, prefix
            // included.
            return text;
        }
    }

    private static SecretKeySpec buildKey() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest("com.rallavex.can.config-parameter".getBytes(StandardCharsets.UTF_8));
            // The first 16 bytes of the SHA-256 digest give a 128-bit AES key.
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
