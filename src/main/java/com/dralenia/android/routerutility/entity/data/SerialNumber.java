/*
 * Turns a raw serial string into one canonical form of 12 uppercase hex digits. From that form it
 * makes a dashed display string and an int ID from the first eight digits. Any input that fails
 * the pattern is replaced by one fixed zero string, and equality and hashing use only the
 * canonical digits.
 */
package com.dralenia.android.routerutility.entity.data;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class SerialNumber {
    private final String displayString;
    private final String dataString;
    private final int uniqueID;

    /**
     * Returns false when the first argument is null, even if the second is also null.
     */
    public static boolean equals(SerialNumber serialNumber0, SerialNumber serialNumber1) {
        return serialNumber0 != null && serialNumber0.equals(serialNumber1);
    }

    public SerialNumber(String serialString) {
        Pattern serialNumberPattern = Pattern.compile("^[0-9a-fA-F]{12}$");
        // Dashes are removed before trimming, so "1a2b-3c4d-5e6f" becomes "1a2b3c4d5e6f" and then
        // "1A2B3C4D5E6F", shown as "1A2B-3C4D-5E6F".
        String purifiedSerialString = serialString == null ? "" : serialString.replaceAll("-", "").trim();

        if (serialNumberPattern.matcher(purifiedSerialString).matches()) {
            purifiedSerialString = purifiedSerialString.toUpperCase();
        } else {
            // Null, wrong-length and non-hex input all share this one value, so they compare equal
            // to each other.
            purifiedSerialString = "000000000000";
        }

        this.displayString = TextUtils.join("-", new String[]{
                purifiedSerialString.substring(0, 4),
                purifiedSerialString.substring(4, 8),
                purifiedSerialString.substring(8)
        });
        this.dataString = purifiedSerialString;
        // Eight hex digits can reach 0xFFFFFFFF, which fits a long but not an int, so the cast
        // wraps: "1A2B3C4D" gives 439041101, while "FFFFFFFF" gives -1. Serials that differ only
        // in the last four digits share an ID.
        this.uniqueID = (int) Long.parseLong(this.dataString.substring(0, 8), 16);
    }

    @Override
    public boolean equals(Object other) {
        // Sends Object-typed comparisons to the typed overload, which matches hashCode by using
        // dataString.
        return other instanceof SerialNumber && equals((SerialNumber) other);
    }

    public boolean equals(SerialNumber other) {
        return other != null && this.dataString.equals(other.dataString);
    }

    @Override
    public int hashCode() {
        return dataString.hashCode();
    }

    public String getDisplayString() {
        return displayString;
    }

    public String getDataString() {
        return dataString;
    }

    public int getUniqueID() {
        return uniqueID;
    }
}
