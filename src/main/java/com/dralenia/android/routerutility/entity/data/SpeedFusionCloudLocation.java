/*
 * Base class for cloud locations: a fixed kind, city code, names and latency, plus a sorting index
 * that the owning container sets. It supplies the name and latency comparators used to order
 * location lists. It also has helpers that pick display text from whichever name fields are
 * present, and a test that treats null or either auto constant as an automatic city code. A
 * missing latency is stored as Integer.MAX_VALUE, which marks it unknown and sorts it last.
 */
package com.dralenia.android.routerutility.entity.data;

import java.util.Comparator;

abstract class SpeedFusionCloudLocation {
    protected static final String autoCityCode = "";
    protected static final String autoCityCodeLegacy = "auto";
    protected static final String autoCityName = "Automatic";
    protected static final String defaultAutoProfileName = "SFC";
    protected static final String defaultProfileNameFormat = "SFC-%s";

    protected static final Comparator<SpeedFusionCloudLocation> nameComparator = new Comparator<SpeedFusionCloudLocation>() {
        @Override
        public int compare(SpeedFusionCloudLocation location1, SpeedFusionCloudLocation location2) {
            // Plain String.compareTo, so the order is case-sensitive.
            return location1.countryCityName.compareTo(location2.countryCityName);
        }
    };

    protected static final Comparator<SpeedFusionCloudLocation> latencyComparator = new Comparator<SpeedFusionCloudLocation>() {
        @Override
        public int compare(SpeedFusionCloudLocation location1, SpeedFusionCloudLocation location2) {
            // Integer.compare avoids the overflow a subtraction would cause against the
            // Integer.MAX_VALUE sentinel.
            return Integer.compare(location1.latency, location2.latency);
        }
    };

    enum Type {
        Auto, Relay, Builtin, Custom
    }

    protected final Type type;
    protected final String cityCode;
    protected final String countryCityName;
    protected final String cityName;
    protected final String name;
    protected final int latency;

    /**
     * Stays -1 until the container assigns this location's position in its grouped ordering.
     */
    protected int profileSortingIndex = -1;

    public static boolean isAutomaticCityCode(String cityCode) {
        // Null counts as automatic, as does either the current or the legacy auto code.
        return (cityCode == null || cityCode.equals(autoCityCode) || cityCode.equals(autoCityCodeLegacy));
    }

    public SpeedFusionCloudLocation(Type type,
                                    String cityCode,
                                    String countryCityName,
                                    String cityName,
                                    String name,
                                    Integer latency) {
        this.type = type;
        this.cityCode = cityCode;
        this.countryCityName = countryCityName;
        this.cityName = cityName;
        this.name = name;
        this.latency = (latency != null) ? latency : Integer.MAX_VALUE;
    }

    public String getCityCode() {
        return cityCode;
    }

    /**
     * Prefers the explicit name. Without one it falls back to the country-city name, except for
     * relay locations, which get no such fallback.
     */
    public String getDisplayName() {
        String displayName = (type != Type.Relay) ? countryCityName : "";
        return (name != null) ? name : displayName;
    }

    /**
     * Falls back from city name to name to country-city name, treating null and empty the same at
     * each step.
     */
    public String getCityName() {
        String displayCityName;
        if (cityName == null || cityName.isEmpty()) {
            if (name != null && !name.isEmpty()) {
                displayCityName = name;
            } else {
                displayCityName = countryCityName;
            }
        } else {
            displayCityName = cityName;
        }
        return displayCityName;
    }

    /**
     * Decided by city code rather than by type, so it always agrees with isAutomaticCityCode.
     */
    public boolean isAutomatic() {
        return isAutomaticCityCode(cityCode);
    }

    public boolean isCustom() {
        return type == Type.Custom;
    }

    public boolean isBuiltin() {
        return type == Type.Builtin;
    }

    public int getLatency() {
        return latency;
    }

    public boolean hasLatency() {
        return latency != Integer.MAX_VALUE;
    }

    public boolean isRelay() {
        return type == Type.Relay;
    }

    /**
     * An automatic city code gets the fixed default name; any other code is substituted into
     * defaultProfileNameFormat.
     */
    public String getDefaultProfileName() {
        String profileName;
        if (isAutomaticCityCode(cityCode)) {
            profileName = defaultAutoProfileName;
        } else {
            profileName = String.format(defaultProfileNameFormat, cityCode);
        }
        return profileName;
    }
}
