package com.dralenia.android.routerutility.util;

import java.util.Locale;

public final class UnitConvertor {

    private UnitConvertor() {
    }

    /**
     * Formats a bit rate in bit/s with no decimals, e.g. 5000 becomes "5 kbps" (si) and 1500000
     * becomes "2 Mbps". Without si the prefixes are 1024-based (Ki, Mi, ...).
     */
    public static String StringByteCountNoDecimal(long value, boolean si) {
        int unit = si ? 1000 : 1024;
        // Values below one unit, including zero and negative values, are shown as plain bps.
        if (value < unit) {
            return value + " bps";
        }
        // exp is the largest power of unit not above value, e.g. 1500000 with si gives 2 (M).
        int exp = (int) (Math.log(value) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // %.0f rounds half up, so 1.5 Mbps prints as "2 Mbps" and 1999 bps prints as "2 kbps".
        return String.format(Locale.US, "%.0f %sbps", value / Math.pow(unit, exp), pre);
    }
}
