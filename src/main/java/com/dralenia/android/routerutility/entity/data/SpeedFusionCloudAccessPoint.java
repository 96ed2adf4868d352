/*
 * Represents an access point assigned to a cloud profile: an SSID and a reference SSID, plus
 * mutable extras for status, a tag and a warning resource id. Equality needs both SSIDs to match,
 * while ordering compares the SSID alone, so two points that sort as equal can still be unequal.
 */
package com.dralenia.android.routerutility.entity.data;

public abstract class SpeedFusionCloudAccessPoint implements Comparable<SpeedFusionCloudAccessPoint> {
    private final String ssid;
    private final String referenceSSID;

    private WiFiAPStatus wiFiAPStatus = null;
    private Object tag = null;
    private int warningMessageResId = 0;

    public SpeedFusionCloudAccessPoint(String ssid, String referenceSSID) {
        this.ssid = ssid;
        this.referenceSSID = referenceSSID;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SpeedFusionCloudAccessPoint) {
            SpeedFusionCloudAccessPoint another = (SpeedFusionCloudAccessPoint) obj;
            // Both SSIDs must be non-null, because String.equals is called on this object's
            // values.
            return this.ssid.equals(another.ssid) && this.referenceSSID.equals(another.referenceSSID);
        } else {
            return false;
        }
    }

    @Override
    public int compareTo(SpeedFusionCloudAccessPoint accessPoint) {
        // Case-sensitive String order, so uppercase SSIDs sort before lowercase ones.
        return this.ssid.compareTo(accessPoint.ssid);
    }

    public String getSSID() {
        return ssid;
    }

    public String getReferenceSSID() {
        return referenceSSID;
    }

    public WiFiAPStatus getWiFiAPStatus() {
        return wiFiAPStatus;
    }

    public void setWiFiAPStatus(WiFiAPStatus wiFiAPStatus) {
        this.wiFiAPStatus = wiFiAPStatus;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public int getWarningMessageResId() {
        return warningMessageResId;
    }

    public void setWarningMessageResId(int warningMessageResId) {
        this.warningMessageResId = warningMessageResId;
    }
}
