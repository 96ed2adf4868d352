/*
 * Describes a cellular modem by adding hardware identity and carrier dial-up settings to the
 * fields of BaseMobileDetails. Values go through the Builder, which extends the base builder, so
 * one builder fills both the base fields and the ones here. The private constructor then copies
 * them across. The setters turn empty strings into null for names, APN and credentials, but only
 * trim the IDs and dial number. equals compares the two objects field by field, so this
 * normalization decides which inputs count as the same modem.
 */
package com.dralenia.android.routerutility.entity.data;

import android.text.TextUtils;

public class ModemDetails extends BaseMobileDetails {
    private final String adaptorType;
    private final String vendorId;
    private final String productId;
    private final String manufacturer;
    private final String modemName;
    private final String cellularStandard;
    private final String carrierAPN;
    private final String carrierUsername;
    private final String carrierPassword;
    private final String carrierDialNumber;

    /**
     * Runs only through Builder.build(); super(builder) takes the base-class fields from the same
     * builder before the modem fields are copied.
     */
    private ModemDetails(Builder builder) {
        super(builder);
        this.adaptorType = builder.adaptorType;
        this.vendorId = builder.vendorId;
        this.productId = builder.productId;
        this.manufacturer = builder.manufacturer;
        this.modemName = builder.modemName;
        this.cellularStandard = builder.cellularStandard;
        this.carrierAPN = builder.carrierAPN;
        this.carrierUsername = builder.carrierUsername;
        this.carrierPassword = builder.carrierPassword;
        this.carrierDialNumber = builder.carrierDialNumber;
    }

    /**
     * This overloads Object.equals rather than overriding it, so it runs only when the argument's
     * static type is ModemDetails. It requires the base-class comparison and then null-safe
     * TextUtils.equals on each of the ten fields, where two nulls count as equal.
     */
    public boolean equals(ModemDetails modemDetails) {
        return modemDetails != null &&
               super.equals(modemDetails) &&
               TextUtils.equals(this.adaptorType, modemDetails.adaptorType) &&
               TextUtils.equals(this.cellularStandard, modemDetails.cellularStandard) &&
               TextUtils.equals(this.vendorId, modemDetails.vendorId) &&
               TextUtils.equals(this.productId, modemDetails.productId) &&
               TextUtils.equals(this.modemName, modemDetails.modemName) &&
               TextUtils.equals(this.manufacturer, modemDetails.manufacturer) &&
               TextUtils.equals(this.carrierAPN, modemDetails.carrierAPN) &&
               TextUtils.equals(this.carrierUsername, modemDetails.carrierUsername) &&
               TextUtils.equals(this.carrierPassword, modemDetails.carrierPassword) &&
               TextUtils.equals(this.carrierDialNumber, modemDetails.carrierDialNumber);
    }

    public String getAdaptorType() {
        return adaptorType;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getProductId() {
        return productId;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModemName() {
        return modemName;
    }

    public String getCellularStandard() {
        return cellularStandard;
    }

    public String getCarrierAPN() {
        return carrierAPN;
    }

    public String getCarrierUsername() {
        return carrierUsername;
    }

    public String getCarrierPassword() {
        return carrierPassword;
    }

    public String getCarrierDialNumber() {
        return carrierDialNumber;
    }

    public static class Builder extends BaseMobileDetails.Builder {
        /**
         * Has no default value; each of the two constructors sets it.
         */
        String adaptorType;
        String vendorId = null;
        String productId = null;
        String manufacturer = null;
        String modemName = null;
        String cellularStandard = null;
        String carrierAPN = null;
        String carrierUsername = null;
        String carrierPassword = null;
        String carrierDialNumber = null;

        @Deprecated
        public Builder(String adaptorType) {
            // An empty adaptor type becomes null here, and every other modem field stays null
            // until a setter fills it.
            this.adaptorType = adaptorType == null || adaptorType.isEmpty() ? null : adaptorType;
        }

        public Builder(String vendorId, String productId, String manufacturer, String modemName) {
            // This constructor stores "" rather than null, so its objects differ in equals from
            // ones made by the deprecated constructor with an empty type.
            this.adaptorType = "";
            // The IDs are only trimmed, never turned into null: "  " becomes "", which is not
            // equal to null under TextUtils.equals.
            this.vendorId = vendorId == null ? null : vendorId.trim();
            this.productId = productId == null ? null : productId.trim();
            this.manufacturer = manufacturer == null || manufacturer.isEmpty() ? null : manufacturer;
            this.modemName = modemName == null || modemName.isEmpty() ? null : modemName;
        }

        /**
         * Applies the same normalization as the four-argument constructor, overwrites any earlier
         * values and leaves adaptorType untouched.
         */
        public Builder setModemDetails(String vendorId, String productId, String manufacturer, String modemName) {
            this.vendorId = vendorId == null ? null : vendorId.trim();
            this.productId = productId == null ? null : productId.trim();
            this.manufacturer = manufacturer == null || manufacturer.isEmpty() ? null : manufacturer;
            this.modemName = modemName == null || modemName.isEmpty() ? null : modemName;
            return this;
        }

        /**
         * APN, username and password keep their spacing, and only an empty string becomes null.
         * The dial number is trimmed instead, so a blank one stays "" and not null.
         */
        public Builder setCarrierDetails(String carrierAPN, String carrierUsername, String carrierPassword, String carrierDialNumber) {
            this.carrierAPN = carrierAPN == null || carrierAPN.isEmpty() ? null : carrierAPN;
            this.carrierUsername = carrierUsername == null || carrierUsername.isEmpty() ? null : carrierUsername;
            this.carrierPassword = carrierPassword == null || carrierPassword.isEmpty() ? null : carrierPassword;
            this.carrierDialNumber = carrierDialNumber == null ? null : carrierDialNumber.trim();
            return this;
        }

        public Builder setCellularStandard(String cellularStandard) {
            this.cellularStandard = cellularStandard == null || cellularStandard.isEmpty() ? null : cellularStandard;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current values, so a builder can be
         * changed and built again.
         */
        public ModemDetails build() {
            return new ModemDetails(this);
        }
    }
}
