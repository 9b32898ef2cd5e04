/*
 * Produces hex-encoded SHA-256 digests and HMAC-SHA256 signatures over UTF-8 text, plus a string
 * comparison whose running time does not depend on where the inputs first differ; a null string is
 * encoded as zero bytes throughout.
 */
package com.rallavex.can.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import cn.hutool.core.util.HexUtil;

public final class Sha256Utils {
    private Sha256Utils() {
    }

    public static String sha256Hex(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexUtil.encodeHexStr(digest.digest(bytes(text)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is an algorithm every Java platform must provide; the checked exception is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static String hmacSha256Hex(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(bytes(key), "HmacSHA256"));
            return HexUtil.encodeHexStr(mac.doFinal(bytes(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean constantTimeEquals(String a, String b) {
        // A null never compares equal, not even to another null.
        if (a == null || b == null) {
            return false;
        }
        return MessageDigest.isEqual(bytes(a), bytes(b));
    }

    private static byte[] bytes(String text) {
        return (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
    }
}
