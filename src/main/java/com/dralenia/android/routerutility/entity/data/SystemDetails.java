/*
 * Holds facts about a router: model and router names, hardware revision, firmware version, serial
 * number and modem support version, plus a product type and WAN UI type derived from them. The
 * full constructor parses the version string and works out both types. The two-argument
 * constructor sets only the model and serial, which leaves the Balance and Legacy defaults and a
 * null version. Capability flags live in a separate object that the full constructor takes over
 * from a previous instance, so feature checks carry across a refresh.
 */
package com.dralenia.android.routerutility.entity.data;

import android.text.TextUtils;

import com.dralenia.android.routerutility.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemDetails {
    public enum ProductType {
        Balance,
        MAX;

        static ProductType parse(String modelName) {
            // Any model name containing "dralenia", case-insensitively, is Balance; null or other
            // names are MAX.
            return modelName != null && modelName.toLowerCase().contains("dralenia") ? ProductType.Balance : ProductType.MAX;
        }
    }

    public enum WanUiType {
        Legacy,
        MAX;

        static WanUiType parse(ProductType productType, Version netVersion) {
            // Legacy applies only to a Balance product below 8.3.0. Example: Balance at 8.2.5
            // gives Legacy, while Balance at 8.3.0 or any MAX product gives MAX. netVersion must
            // not be null.
            if (!netVersion.greaterOrEqualTo(8, 3, 0) && productType != ProductType.MAX) {
                return WanUiType.Legacy;
            } else {
                return WanUiType.MAX;
            }
        }
    }

    /**
     * The flags change only through the setters below, so a fresh instance reports every feature
     * as absent.
     */
    private static class Capability {
        boolean hasSpeedFusionCloudClientLicense = false;
        boolean hasSpeedFusion = false;
        boolean hasFirewall = false;
    }

    public static class Version {
        private int major = 0;
        private int minor = 0;
        private int patch = 0;
        private String extra = null;
        private int build = 0;

        /**
         * Full version String
         */
        private String fullVersion;

        Version(String version) {
            this.fullVersion = version;

            // Matches strings such as "8.3.0 build 1234": three dot-separated numbers, an optional
            // suffix with no spaces, then "build" with an optional space and digits. Example:
            // "8.1.2s001 build 99" gives 8, 1, 2, extra "s001" and build 99.
            String pattern = "(\\d+)[.](\\d+)[.](\\d+)([^ ]*) build ?(\\d*)";
            Matcher m = Pattern.compile(pattern).matcher(version);
            // The whole string must match; otherwise every number stays 0 and extra stays null,
            // while toString still returns the raw string.
            if (m.matches()) {
                major = StringUtil.parseInt(m.group(1), 0);
                minor = StringUtil.parseInt(m.group(2), 0);
                patch = StringUtil.parseInt(m.group(3), 0);
                build = StringUtil.parseInt(m.group(5), 0);
                String extra = m.group(4);
                // An empty suffix is stored as null, so callers see either a real suffix or null.
                this.extra = !TextUtils.isEmpty(extra) ? extra : null;
            }
        }

        /**
         * A version built this way has build 0, no extra and a null fullVersion, so toString
         * returns null.
         */
        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        public int getMajor() {
            return major;
        }

        public int getMinor() {
            return minor;
        }

        public int getPatch() {
            return patch;
        }

        public String getExtra() {
            return extra;
        }

        public int getBuild() {
            return build;
        }

        /**
         * Compares major, minor and patch only; this and every other comparison below ignore build
         * and extra.
         */
        public boolean equals(int major, int minor, int patch) {
            return this.major == major
                    && this.minor == minor
                    && this.patch == patch;
        }

        /**
         * A higher major wins outright, then minor, then patch. Example: 8.3.0 is greater than
         * 8.2.9 because minor 3 beats 2, whatever the patch.
         */
        public boolean greaterThan(int major, int minor, int patch) {
            return this.major > major
                    || (this.major == major && this.minor > minor)
                    || (this.major == major && this.minor == minor && this.patch > patch);
        }

        public boolean greaterOrEqualTo(int major, int minor, int patch) {
            return greaterThan(major, minor, patch) || equals(major, minor, patch);
        }

        public boolean greaterOrEqualTo(Version v) {
            // A null argument yields false rather than an exception.
            return v != null && greaterOrEqualTo(v.major, v.minor, v.patch);
        }

        public boolean smallerThan(int major, int minor, int patch) {
            return this.major < major
                    || (this.major == major && this.minor < minor)
                    || (this.major == major && this.minor == minor && this.patch < patch);
        }

        public boolean smallerOrEqualTo(int major, int minor, int patch) {
            return smallerThan(major, minor, patch) || equals(major, minor, patch);
        }

        @Override
        public String toString() {
            return fullVersion;
        }
    }

    private String modelName = null;
    private String routerName = null;
    private String hardwareRevision = null;
    private Version version = null;
    private SerialNumber serialNumber = null;
    private String modemSupportVersion = null;

    private ProductType productType = ProductType.Balance;
    private WanUiType wanUiType = WanUiType.Legacy;

    private Capability capability = new Capability();

    public SystemDetails() {
    }

    /**
     * A null or empty model name keeps the Balance default and a null modelName, and a null or
     * empty serial leaves serialNumber null. The version stays null, so isCapabilityRequired
     * returns false.
     */
    public SystemDetails(String modelName, String serialNumberStr) {
        if (modelName != null && !modelName.isEmpty()) {
            this.modelName = modelName;
            productType = ProductType.parse(modelName);
        }

        if (serialNumberStr != null && !serialNumberStr.isEmpty()) {
            serialNumber = new SerialNumber(serialNumberStr);
        }
    }

    public SystemDetails(String modelName, String routerName, String hardwareRevision,
                         String fmVersionStr, String serialNumberStr,
                         String lteModemSupportVersion,
                         SystemDetails previousSystemDetail) {
        this.modelName = modelName;
        this.routerName = routerName;
        this.hardwareRevision = hardwareRevision;
        version = new SystemDetails.Version(fmVersionStr);
        serialNumber = new SerialNumber(serialNumberStr);
        modemSupportVersion = lteModemSupportVersion;
        productType = ProductType.parse(modelName);
        wanUiType = WanUiType.parse(productType, version);

        // The Capability object is shared, not copied, so a setter called on either instance
        // changes both.
        if (previousSystemDetail != null) {
            capability = previousSystemDetail.capability;
        }
    }

    public boolean isCapabilityRequired() {
        // False when no version is known, as after the two-argument constructor.
        return version != null && version.greaterOrEqualTo(8, 1, 0);
    }

    public String getModelName() {
        return modelName;
    }

    public String getRouterName() {
        return routerName;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public String getFullModelName() {
        // Example: model "ModelA" with revision "2" gives "ModelA HW2"; the result is null if
        // either part is missing.
        return this.modelName != null && this.hardwareRevision != null ?
                String.format("%s HW%s", this.modelName, this.hardwareRevision) : null;
    }

    public Version getVersion() {
        return version;
    }

    public String getVersionString() {
        return version != null ? version.toString() : null;
    }

    public SerialNumber getSerialNumber() {
        return serialNumber;
    }

    public String getSerialNumberDisplayString() {
        return serialNumber != null ? serialNumber.getDisplayString() : null;
    }

    public String getModemSupportVersion() {
        return modemSupportVersion;
    }

    public ProductType getProductType() {
        return productType;
    }

    public boolean isMaxUi() {
        return wanUiType == WanUiType.MAX;
    }

    public boolean hasSpeedFusionCloudClientLicense() {
        return capability.hasSpeedFusionCloudClientLicense;
    }

    public void setHasSpeedFusionCloudClientLicense(boolean b) {
        capability.hasSpeedFusionCloudClientLicense = b;
    }

    public boolean isSpeedFusionSupported() {
        return capability.hasSpeedFusion;
    }

    public void setSpeedFusionSupported(boolean supported) {
        capability.hasSpeedFusion = supported;
    }

    public boolean isFirewallSupported() {
        return capability.hasFirewall;
    }

    public void setFirewallSupported(boolean supported) {
        capability.hasFirewall = supported;
    }
}
