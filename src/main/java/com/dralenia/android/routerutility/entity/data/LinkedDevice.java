/*
 * Holds the details of one device linked to the router account, built through the nested Builder.
 * The builder turns a seconds timestamp into a Date and reduces blank names and versions to null.
 * The platform and model checks then sort the device into iPhone, iPad or Android, and
 * getDisplayName joins model and name for display.
 */
package com.dralenia.android.routerutility.entity.data;

import java.util.Date;

public class LinkedDevice {
    private final String token;
    private final String platform;
    private final String model;
    private final String name;
    private final String version;
    private final Date lastUpdate;

    private LinkedDevice(String token, String platform, String model, String name, String version, Date lastUpdate) {
        this.token = token;
        this.platform = platform;
        this.model = model;
        this.name = name;
        this.version = version;
        this.lastUpdate = lastUpdate;
    }

    public String getToken() {
        return token;
    }

    /**
     * Any "ios" device whose model is not exactly "iPad" counts as an iPhone; platform and model
     * must be non-null or equals throws a NullPointerException.
     */
    public boolean isIPhone() {
        return platform.equals("ios") && !model.equals("iPad");
    }

    public boolean isIPad() {
        return platform.equals("ios") && model.equals("iPad");
    }

    public boolean isAndroid() {
        return platform.equals("android");
    }

    public String getModel() {
        return model;
    }

    /**
     * With model "X1" and name "Office" this gives "X1 (Office)"; with no name it gives just "X1".
     */
    public String getDisplayName() {
        if (name == null || name.isEmpty()) {
            return model;
        } else {
            return model + " (" + name + ")";
        }
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public static class Builder {
        private final String token;
        private final String platform;
        private final String model;
        private final Date lastUpdate;
        private String name = null;
        private String version = null;

        /**
         * lastUpdate is in seconds since the epoch, while Date wants milliseconds.
         */
        public Builder(String token, String platform, String model, long lastUpdate) {
            this.token = token;
            this.platform = platform;
            this.model = model;
            // Multiplying by the long 1000L keeps the product from overflowing int: 1500 seconds
            // becomes 1,500,000 ms.
            this.lastUpdate = new Date(lastUpdate * 1000L);
        }

        public Builder setName(String name) {
            // A whitespace-only name becomes null, so getDisplayName falls back to the bare model;
            // other names are stored trimmed.
            this.name = name == null || name.trim().isEmpty() ? null : name.trim();
            return this;
        }

        public Builder setVersion(String version) {
            // Like setName, blank input becomes null and anything else is trimmed.
            this.version = version == null || version.trim().isEmpty() ? null : version.trim();
            return this;
        }

        public LinkedDevice build() {
            return new LinkedDevice(this.token, this.platform, this.model, this.name, this.version, this.lastUpdate);
        }
    }
}
