/*
 * Extends the shared mobile details with modem identifiers (IMEI and both MEID forms), cell tower
 * numbers and an optional list of per-SIM settings. Instances come only from Builder.build,
 * because the constructor is private. The builder trims the identifiers, keeps the SIM list only
 * when it has entries, and can write APN settings onto the first SIM once that list is set.
 * Equality runs the base comparison first, then compares the SIM list, the identifiers and the
 * tower numbers.
 */
package com.dralenia.android.routerutility.entity.data;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Objects;

public class GobiDetails extends BaseMobileDetails {
    /**
     * A mutable record of one SIM slot: id and status are fixed, while the rest are public fields
     * that callers and the deprecated builder setter change in place.
     */
    public static class SimInfo {
        // Fundamental SIM info
        public final String id, status;
        public boolean hasSim, active;
        public String imsi, iccid;

        public boolean autoAPN = false;
        public String apn = null;
        public String username = null;
        public String password = null;
        public String dialNumber = null;

        /**
         * This short form leaves status null and the APN fields at their defaults, with autoAPN
         * false and the rest null.
         */
        public SimInfo(@NonNull String id, boolean hasSim, boolean active, String imsi, String iccid) {
            this.id = id;
            this.status = null;

            this.hasSim = hasSim;
            this.active = active;
            this.imsi = imsi;
            this.iccid = iccid;
        }

        public SimInfo(@NonNull String id,
                       @Nullable String status,
                       boolean hasSim, boolean active,
                       String imsi, String iccid,
                       boolean autoAPN,
                       @Nullable String apn,
                       @Nullable String username,
                       @Nullable String password,
                       @Nullable String dialNumber) {
            this.id = id;
            this.status = status;
            this.hasSim = hasSim;
            this.active = active;
            this.imsi = imsi;
            this.iccid = iccid;
            this.autoAPN = autoAPN;
            this.apn = apn;
            this.username = username;
            this.password = password;
            this.dialNumber = dialNumber;
        }

        /**
         * Routes Object comparisons, such as those made by List.equals, to the typed overload
         * below, so SIM lists compare element by element.
         */
        @Override
        public boolean equals(Object object) {
            if (!(object instanceof SimInfo)) {
                return false;
            }
            return this.equals((SimInfo) object);
        }

        /**
         * id is compared with String.equals, so this relies on the non-null id that both
         * constructors require; every other string goes through the null-safe TextUtils.equals.
         */
        public boolean equals(SimInfo other) {
            return other != null
                    && ((this.id.equals(other.id)) && TextUtils.equals(this.status, other.status))
                    && ((this.hasSim == other.hasSim) && (this.active == other.active))
                    && (TextUtils.equals(this.imsi, other.imsi) && TextUtils.equals(this.iccid, other.iccid))
                    && (this.autoAPN == other.autoAPN)
                    && (TextUtils.equals(this.apn, other.apn)
                        && TextUtils.equals(this.username, other.username)
                        && TextUtils.equals(this.password, other.password)
                        && TextUtils.equals(this.dialNumber, other.dialNumber)
            );
        }
    }

    // Device Details
    @Nullable protected List<SimInfo> simInfoList;
    private final String imei, meidHex, meidDec;

    // Tower Details
    private final int cellID, cellUTRANID, cellPLMN, cellTAC;

    /**
     * super(builder) copies the shared fields from the same builder, so one build call fills both
     * the base and the subclass fields.
     */
    private GobiDetails(Builder builder) {
        super(builder);
        this.simInfoList = builder.simInfoList;

        this.imei = builder.imei;
        this.meidHex = builder.meidHex;
        this.meidDec = builder.meidDec;

        this.cellID = builder.cellID;
        this.cellPLMN = builder.cellPLMN;
        this.cellTAC = builder.cellTAC;
        this.cellUTRANID = builder.cellUTRANID;
    }

    /**
     * @param other The other GobiDetails instance to check for equality
     * @return Whether the two instances are equal or not
     */
    public boolean equals(GobiDetails other) {
        // The base comparison runs first and returns false for null, so a null argument never
        // reaches the field reads that follow.
        return (super.equals(other)
                && other != null
                && Objects.equals(this.simInfoList, other.simInfoList)
                && TextUtils.equals(this.imei, other.imei)
                && TextUtils.equals(this.meidHex, other.meidHex)
                && TextUtils.equals(this.meidDec, other.meidDec)
                && (this.cellID == other.cellID
                        && this.cellUTRANID == other.cellUTRANID
                        && this.cellPLMN == other.cellPLMN
                        && this.cellTAC == other.cellTAC)
        );
    }

    @Nullable
    public List<SimInfo> getSimInfoList() {
        return this.simInfoList;
    }

    public String getIMEI() {
        return this.imei;
    }

    public String getMEIDHex() {
        return this.meidHex;
    }

    public String getMEIDDec() {
        return this.meidDec;
    }

    public int getCellID() {
        return this.cellID;
    }

    public int getCellUTRANID() {
        return this.cellUTRANID;
    }

    public int getCellPLMN() {
        return this.cellPLMN;
    }

    public int getCellTAC() {
        return this.cellTAC;
    }

    public static class Builder extends BaseMobileDetails.Builder {
        // Device Details
        @Nullable List<SimInfo> simInfoList = null;
        String imei, meidHex, meidDec;

        // Tower Details
        int cellID = 0, cellUTRANID = 0;
        int cellPLMN = 0, cellTAC = 0;

        public Builder(@Nullable String imei, @Nullable String meidHex, @Nullable String meidDec) {
            super();

            // Each identifier is trimmed, but a blank one becomes an empty string rather than
            // null.
            this.imei = imei != null ? imei.trim() : null;
            this.meidHex = meidHex != null ? meidHex.trim() : null;
            this.meidDec = meidDec != null ? meidDec.trim() : null;
        }

        /**
         * A null or empty list is ignored rather than stored, so an earlier list stays in place,
         * and simInfoList stays null until a non-empty list arrives. The list is kept by
         * reference, so later changes made by the caller show through.
         */
        public GobiDetails.Builder setSimInfoList(@Nullable List<SimInfo> simInfoList) {
            if (simInfoList != null && simInfoList.size() > 0) {
                this.simInfoList = simInfoList;
            }
            return this;
        }

        /**
         * {@deprecated Use {@link SimInfo#SimInfo(String, String, boolean, boolean, String, String, boolean, String, String, String, String)}}
         *
         * @param apn The Access Point Name
         * @param username The username to authenticate the cellular connection
         * @param password The password to authenticate the cellular connection
         * @param dialNumber The dial number of the cellular network
         * @return The instance of the Builder for method chaining
         */
        @Deprecated
        public GobiDetails.Builder setCarrierDetails(@Nullable String apn,
                                       @Nullable String username, @Nullable String password, @Nullable String dialNumber) {
            // Acts only when setSimInfoList has already stored a non-empty list; if called before
            // that, the values are dropped. It writes onto the first SimInfo in place, so the
            // caller's own object changes too, and an empty string is stored as null, so an apn of
            // "" gives null.
            if (this.simInfoList != null && !this.simInfoList.isEmpty()) {
                SimInfo subscriberIdentityModule = this.simInfoList.get(0);
                subscriberIdentityModule.apn = TextUtils.isEmpty(apn) ? null : apn;
                subscriberIdentityModule.username =  TextUtils.isEmpty(username) ? null : username;
                subscriberIdentityModule.password = TextUtils.isEmpty(password) ? null : password;
                subscriberIdentityModule.dialNumber = TextUtils.isEmpty(dialNumber) ? null : dialNumber;
            }
            return this;
        }

        /**
         * Stores the four numbers as given; any left unset stays 0.
         */
        public GobiDetails.Builder setTowerCellDetails(int cellID, int cellUTRANID, int cellPLMN, int cellTAC) {
            this.cellID = cellID;
            this.cellUTRANID = cellUTRANID;
            this.cellPLMN = cellPLMN;
            this.cellTAC = cellTAC;
            return this;
        }

        /**
         * @return A new GobiDetails instance from the builder
         */
        public GobiDetails build() {
            // The private constructor reads the builder's current fields, so later builder changes
            // do not reach this instance, except through the SIM and band list objects that both
            // share.
            return new GobiDetails(this);
        }
    }
}
