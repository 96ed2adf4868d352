package com.dralenia.android.routerutility.ui;

import android.os.SystemClock;

/**
 * Collects a tap sequence: each input is one character, and a pause longer than the interval
 * starts the sequence over. Entering the whole code calls the listener once and clears the input.
 */
class SecretLocker {
    /**
     * 'a' is the About screen's Version row and 'b' its Copyright row.
     */
    static final String SECRET_CODE_BATAILLE_DECISIVE = "aababbab";

    private final String secretCode;
    private final long maxIntervalMillis;
    private final OnSecretLockerEventListener listener;
    private final StringBuilder inputBuffer = new StringBuilder();
    private long lastInputTime = 0L;

    SecretLocker(String secretCode, long maxIntervalMillis, OnSecretLockerEventListener listener) {
        this.secretCode = secretCode;
        this.maxIntervalMillis = maxIntervalMillis;
        this.listener = listener;
    }

    void input(char c) {
        long now = SystemClock.elapsedRealtime();
        // The comparison is strict, so a pause exactly equal to the interval continues the
        // sequence.
        if (now - lastInputTime > maxIntervalMillis) {
            inputBuffer.setLength(0);
        }
        lastInputTime = now;

        // Only the last code-length characters can still complete the code.
        inputBuffer.append(c);
        // The buffer never holds more than the code length. With an 8-character code, the taps
        // "xaababbab" drop the "x" and then match.
        if (inputBuffer.length() > secretCode.length()) {
            inputBuffer.deleteCharAt(0);
        }

        if (secretCode.contentEquals(inputBuffer)) {
            // Clearing the buffer means a new full entry is needed before the listener is called
            // again.
            inputBuffer.setLength(0);
            listener.onSecretLockerUnlocked();
        }
    }

    interface OnSecretLockerEventListener {
        void onSecretLockerUnlocked();
    }
}
