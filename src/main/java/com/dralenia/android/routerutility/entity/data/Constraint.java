/*
 * Names the sort keys, filters and orders that ClientStatusArrayList.sort and the filter task
 * switch on, plus UNKNOWN as a fallback.
 */
package com.dralenia.android.routerutility.entity.data;

import androidx.annotation.NonNull;

public enum Constraint {
    // Sort by
    NAME,
    IP,
    SSID,
    SIGNAL,
    DOWNLOAD,
    UPLOAD,
    // Filter by
    ALL,
    ONLINE,
    DHCP,
    ONLINE_DHCP,
    // Order
    NATURAL_ORDER,
    REVERSE_ORDER,
    // Unknown
    UNKNOWN;

    /**
     * Matches by declaration position, so reordering the constants changes what stored numbers
     * mean; parse(1) gives IP, and any number outside the range gives UNKNOWN.
     */
    public static @NonNull Constraint parse(int ordinal) {
        for (Constraint constraint : values()) {
            if (constraint.ordinal() == ordinal) {
                return constraint;
            }
        }
        return UNKNOWN;
    }
}
