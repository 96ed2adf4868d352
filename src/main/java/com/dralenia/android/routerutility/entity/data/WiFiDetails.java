/*
 * Pairs an SSID with a signal strength, both fixed at construction.
 */
package com.dralenia.android.routerutility.entity.data;

public class WiFiDetails {
    private final String ssid;
    private final int signalStrength;
    
    @Deprecated
    public WiFiDetails(String ssid, String signalStrength) {
        this.ssid = ssid;
        // A null or non-decimal string becomes Integer.MIN_VALUE instead of throwing, so "-60"
        // gives -60 but "abc" gives Integer.MIN_VALUE.
        int strength;
        if (signalStrength != null) {
            try {
                strength = Integer.parseInt(signalStrength);
            } catch (NumberFormatException e) {
                strength = Integer.MIN_VALUE;
            }
        } else {
            strength = Integer.MIN_VALUE;
        }
        this.signalStrength = strength;
    }
    
    public WiFiDetails(String ssid, int signalStrength) {
        this.ssid = ssid;
        this.signalStrength = signalStrength;
    }

    public String getSsid() {
        return ssid;
    }

    public int getSignalStrength() {
        return signalStrength;
    }
}
