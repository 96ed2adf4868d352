/*
 * Holds the carrier, SIM, device serial, signal and band readings shared by mobile modem details,
 * filled in through a chaining Builder that subclasses extend. Builder setters normalise input as
 * it arrives: carrier strings turn empty into null, identifier strings are trimmed, and the
 * deprecated string setter parses numbers and keeps the old value when parsing fails. The
 * package-private constructor copies the finished builder fields, and equals compares all of them,
 * including the band list element by element.
 */
package com.dralenia.android.routerutility.entity.data;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.Objects;

public abstract class BaseMobileDetails {
    // Carrier details
    private final String carrierName, carrierCountry;

    // SIM Details
    private final String imsi, iccid;

    // Device Details
    private final String esn;

    // Signal Information
    private final int signalLevel;
    private final int signalStrength;

    // Band Details
    protected final List<BandDetails> bandDetailsList;

    /**
     * Package-private, so only classes in this package, such as GobiDetails, can create instances
     * by passing their own Builder subclass. The band list is stored by reference.
     */
    BaseMobileDetails(BaseMobileDetails.Builder builder) {
        this.bandDetailsList = builder.bandDetailsList;

        this.imsi = builder.imsi;
        this.iccid = builder.iccid;
        this.esn = builder.esn;

        this.carrierName = builder.carrierName;
        this.carrierCountry = builder.carrierCountry;

        this.signalLevel = builder.signalLevel;
        this.signalStrength = builder.signalStrength;
    }

    /**
     * A null argument yields false before any field is read. The band lists go through
     * Objects.equals, which uses List.equals and so calls BandDetails.equals on each pair in
     * order, meaning the same bands in a different order do not match.
     */
    public boolean equals(BaseMobileDetails details) {
        return (details != null
                && Objects.equals(this.bandDetailsList, details.bandDetailsList)
                && TextUtils.equals(this.imsi, details.imsi)
                && TextUtils.equals(this.iccid, details.iccid)
                && TextUtils.equals(this.esn, details.esn)
                && TextUtils.equals(this.carrierName, details.carrierName)
                && TextUtils.equals(this.carrierCountry, details.carrierCountry)
                && this.signalLevel == details.signalLevel
                && this.signalStrength == details.signalStrength
        );
    }

    public List<BandDetails> getBandDetailsList() {
        return this.bandDetailsList;
    }

    @Nullable
    public String getIMSI() {
        return this.imsi;
    }

    @Nullable
    public String getICCID() {
        return this.iccid;
    }

    @Nullable
    public String getESN() {
        return this.esn;
    }

    /**
     * @return The name of the cellular carrier
     */
    @Nullable
    public String getCarrierName() {
        return this.carrierName;
    }

    /**
     * @return The code of the cellular carrier country
     */
    @Nullable
    public String getCarrierCountry() {
        return this.carrierCountry;
    }

    /**
     * @return The signal level of the modem connection to the cellular network
     */
    public int getSignalLevel() {
        return this.signalLevel;
    }

    /**
     * @return The signal strength of the modem connection to the cellular network
     */
    public int getSignalStrength() {
        return this.signalStrength;
    }

    public static class Builder {
        // Carrier details
        String carrierName = null, carrierCountry = null;

        // SIM Details
        String imsi = null, iccid = null;

        // Device Details
        String esn = null;

        // Signal Information
        int signalLevel = 0, signalStrength = 0;

        // Band Details
        List<BandDetails> bandDetailsList = null;

        public Builder() { /* Blank */ }

        /**
         * Stores the list by reference, and null is kept, so getBandDetailsList can return null.
         */
        public Builder setBandDetailsList(@Nullable List<BandDetails> bandDetailsList) {
            this.bandDetailsList = bandDetailsList;
            return this;
        }

        /**
         * An empty name or country is stored as null, so callers only see a real value or null;
         * for example ("", "US") gives a null carrierName and a carrierCountry of "US".
         */
        public Builder setCarrierInfo(@Nullable String name, @Nullable String country) {
            this.carrierName = name != null && !name.isEmpty() ? name : null;
            this.carrierCountry = country != null && !country.isEmpty() ? country : null;
            return this;
        }

        /**
         * Trims without turning blanks into null: " 1234 " becomes "1234", while "  " becomes "".
         */
        public Builder setSimDetails(@Nullable String imsi, @Nullable String iccid) {
            this.imsi = imsi != null ? imsi.trim() : null;
            this.iccid = iccid != null ? iccid.trim() : null;
            return this;
        }

        public Builder setESN(@Nullable String esn) {
            this.esn = esn != null ? esn.trim() : null;
            return this;
        }

        public Builder setSignalLevel(int level) {
            this.signalLevel = level;
            return this;
        }

        /**
         * Each value is parsed on its own; null or non-numeric input leaves the previous value (0
         * by default), so ("3", "abc") sets the level to 3 and keeps the strength. This is the
         * only setter here that fills signalStrength.
         */
        @Deprecated
        public Builder setSignal(@Nullable String level, @Nullable String strength) {
            if (level != null) {
                try {
                    this.signalLevel = Integer.parseInt(level);
                } catch (NumberFormatException ignored) { /* Blank */ }
            }
            if (strength != null) {
                try {
                    this.signalStrength = Integer.parseInt(strength);
                } catch (NumberFormatException ignored) { /* Blank */ }
            }
            return this;
        }
    }
}
