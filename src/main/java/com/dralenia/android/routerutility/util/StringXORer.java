package com.dralenia.android.routerutility.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Obfuscates text as Base64 of its UTF-8 bytes XORed with a fixed key. Used for saved passwords
 * and device list exports; decode(encode(s)) gives s back.
 */
public final class StringXORer {

    /**
     * Changing this key makes every value already saved with it decode to different text.
     */
    private static final byte[] KEY = "RouterUtility-Profiles".getBytes(StandardCharsets.UTF_8);

    private StringXORer() {
    }

    public static String encode(String plain) {
        if (plain == null) {
            return null;
        }
        // NO_WRAP keeps the output on one line, so it fits in a single attribute or line of the
        // saved file.
        return Base64.encodeToString(xor(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * @throws IllegalArgumentException if the input is not valid Base64
     */
    public static String decode(String encoded) {
        if (encoded == null) {
            return null;
        }
        // DEFAULT also accepts line breaks in the input. Bytes that are not valid UTF-8 after the
        // XOR become replacement characters instead of raising an error.
        return new String(xor(Base64.decode(encoded, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    /**
     * Changes data in place and returns the same array. Both callers pass arrays created just for
     * this call. The key repeats every KEY.length bytes.
     */
    private static byte[] xor(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ KEY[i % KEY.length]);
        }
        return data;
    }
}
