/*
 * Holds one band's signal readings, keyed by its name, and is built through the nested Builder so
 * that any reading never set stays null. Two instances are equal when the name and every reading
 * match, with null matching only null.
 */
package com.dralenia.android.routerutility.entity.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

public class BandDetails {
    private final String name;
    private final Integer rssi;
    private final Double sinr;
    private final Double snr;
    private final Double ecio;
    private final Integer rsrp;
    private final Double rsrq;

    /**
     * Copies each builder field as it is, so readings the builder never set stay null here.
     */
    public BandDetails(Builder builder) {
        this.name = builder.name;
        this.rssi = builder.rssi;
        this.sinr = builder.sinr;
        this.snr = builder.snr;
        this.ecio = builder.ecio;
        this.rsrp = builder.rsrp;
        this.rsrq = builder.rsrq;
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof BandDetails)) {
            return false;
        }
        BandDetails other = (BandDetails) object;
        // TextUtils.equals and Objects.equals treat two nulls as equal, so two bands that both
        // lack the same readings still compare equal.
        return (TextUtils.equals(other.name, this.name)
                && Objects.equals(other.rssi, this.rssi)
                && Objects.equals(other.sinr, this.sinr)
                && Objects.equals(other.snr, this.snr)
                && Objects.equals(other.ecio, this.ecio)
                && Objects.equals(other.rsrp, this.rsrp)
                && Objects.equals(other.rsrq, this.rsrq)
        );
    }

    public String getName() {
        return this.name;
    }

    // Data fields - may or may not be present
    @Nullable
    public Integer getRSSI() {
        return this.rssi;
    }

    @Nullable
    public Double getSINR() {
        return this.sinr;
    }

    @Nullable
    public Double getSNR() {
        return this.snr;
    }

    @Nullable
    public Double getECIO() {
        return this.ecio;
    }

    @Nullable
    public Integer getRSRP() {
        return this.rsrp;
    }

    @Nullable
    public Double getRSRQ() {
        return this.rsrq;
    }

    public static class Builder {
        // Key
        private final String name;

        // Data fields
        private Integer rssi = null;
        private Integer rsrp = null;
        private Double sinr = null, snr = null;
        private Double ecio = null, rsrq = null;

        public Builder(@NonNull String name) {
            this.name = name;
        }

        /**
         * Takes a primitive int, so once RSSI is set through this setter it cannot be cleared back
         * to null, unlike the readings that have Double setters.
         */
        public void setRSSI(int rssi) {
            this.rssi = rssi;
        }

        public void setSINR(@Nullable Double sinr) {
            this.sinr = sinr;
        }

        public void setSNR(@Nullable Double snr) {
            this.snr = snr;
        }

        public void setECIO(@Nullable Double ecio) {
            this.ecio = ecio;
        }

        /**
         * Like setRSSI, this boxes the int, so an RSRP set here is never null.
         */
        public void setRSRP(int rsrp) {
            this.rsrp = rsrp;
        }

        public void setRSRQ(@Nullable Double rsrq) {
            this.rsrq = rsrq;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * yield several snapshots.
         */
        public BandDetails build() {
            return new BandDetails(this);
        }
    }
}
