/*
 * Hashes text with SHA-256 into 64 lower-case hex characters. Random tokens are made by hashing a
 * seed joined with a random UUID.
 */
package com.qq.ads.rewarded;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class SHAUtil {

    /**
     * SHA-256 of the UTF-8 text, as lower-case hex.
     */
    public static String getSHA256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x keeps leading zeros and prints negative bytes as their unsigned value, so
                // each byte gives exactly two characters, e.g. 0x0a gives "0a" and -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fresh random token on each call, derived from seed.
     */
    public static String getRandomStr(String seed) {
        return getSHA256(seed + ":" + UUID.randomUUID());
    }
}
