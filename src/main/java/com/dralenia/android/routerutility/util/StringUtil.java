package com.dralenia.android.routerutility.util;

import android.content.Context;
import android.text.TextUtils;

import com.dralenia.android.routerutility.BuildConfig;
import com.dralenia.android.routerutility.R;

import java.util.List;

public final class StringUtil {

    private StringUtil() {
    }

    public static String getVersion() {
        return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
    }

    /**
     * Returns defaultValue when s is null, empty or not a valid int.
     */
    public static int parseInt(String s, int defaultValue) {
        if (s == null || s.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Ordered comparison; either list and any element may be null.
     */
    public static boolean equals(List<String> a, List<String> b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!TextUtils.equals(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wi-Fi signal in dBm, e.g. -57 becomes "-57 dBm".
     */
    public static String formatSignal(Context context, int signal) {
        return context.getString(R.string.signal_dbm_fmt, signal);
    }
}
