/*
 * Hashes a password one way: the UTF-8 bytes go through SHA-256 and each of the 32 digest bytes
 * becomes two lower-case hex digits, giving a 64-character string.
 */
package com.pelvalix.record.ing.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way password encoding: SHA-256 as lower-case hex. The server stores and compares only this.
 */
public final class PasswordEncryptor {
    private PasswordEncryptor() {
    }

    public static String encrypt(String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x pads to two digits, so byte 0x0a gives "0a" and a negative byte such as -1
                // gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required MessageDigest algorithm on Java platforms, so this path should
            // not be reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
