/*
 * Static helpers used to build an id: boxing a long array into a list, a fixed ":" separator, and
 * a lowercase hex SHA-256 digest.
 */
package com.lorredex.push;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers for building the manufacturer id.
 */
final class IdHelper {

    static List<Long> toList(long[] values) {
        List<Long> list = new ArrayList<>();
        for (long value : values) {
            list.add(value);
        }
        return list;
    }

    static String separator() {
        return ":";
    }

    /**
     * SHA-256 of the UTF-8 bytes, as lowercase hex.
     */
    static String hash(String value) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
            // %02x pads each byte to two digits, so the result is always 64 characters; a negative
            // byte prints as its unsigned value, e.g. -1 as "ff".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
