package com.dralenia.android.routerutility.util;

import android.content.Context;

import com.dralenia.android.routerutility.BuildConfig;
import com.dralenia.android.routerutility.R;

import java.util.List;
import java.util.Objects;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Version name, then the version code in brackets, e.g. "1.2 (5)"; tests compare against this
     * exact text.
     */
    public static String getVersion() {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /**
     * Returns defaultValue when s is null, empty or not a valid int.
     */
    public static int parseInt(String s, int defaultValue) {
        // Surrounding spaces are not trimmed, so " 5" gives defaultValue.
        if (s == null || s.isEmpty()) {
            return defaultValue;
        }
        try {
            // Values beyond int range, e.g. "3000000000", throw here and give defaultValue.
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Ordered comparison; either list and any element may be null.
     */
    public static boolean equals(List<String> a, List<String> b) {
        // List.equals compares size and elements pairwise in order; two null lists are equal.
        return Objects.equals(a, b);
    }

    /**
     * Wi-Fi signal in dBm, e.g. -57 becomes "-57 dBm".
     */
    public static String formatSignal(Context context, int signal) {
        return context.getString(R.string.signal_dbm_fmt, signal);
    }
}
