/*
 * Holds the fixed values of one Wi-Fi access point entry: a numeric id, its SSID, a security type
 * string and whether a PSK is used, all set once by the constructor.
 */
package com.dralenia.android.routerutility.entity.data;

public class WiFiAPStatus {

    private final int id;
    private final String ssid;
    private final String securityType;
    private final boolean usePSK;
    
    public WiFiAPStatus(int id, String ssid, String securityType, boolean usePSK) {
        super();
        this.id = id;
        this.ssid = ssid;
        this.securityType = securityType;
        this.usePSK = usePSK;
    }

    public int getId() {
        return id;
    }

    public String getSSID() {
        return ssid;
    }

    public String getSecurityType() {
        return securityType;
    }

    public boolean isUsePSK() {
        return usePSK;
    }

}
