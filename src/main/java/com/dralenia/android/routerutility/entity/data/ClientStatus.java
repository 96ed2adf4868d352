package com.dralenia.android.routerutility.entity.data;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dralenia.android.routerutility.R;

public class ClientStatus {
    /**
     * The value field holds the router's numeric code and the name field holds the string code;
     * each parse method maps an unmatched input to UNKNOWN.
     */
    public enum Type {
        ETHERNET    (0, "ethernet"),
        WIRELESS    (1, "wireless"), // Wi-Fi
        PPTP        (2, "pptp"),
        STATIC_ROUTE(3, "static_route"),
        PEPVPN      (4, "mvpn"), // PepVPN (SpeedFusion)
        L2TP        (5, "l2tp"),
        OPENVPN     (6, "openvpn"),
        UNKNOWN     (-1, "unknown");

        public final int value;
        public final String name;

        Type(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * For example, 4 gives PEPVPN and 9 gives UNKNOWN.
         */
        static Type parse(int value) {
            for (Type val : values()) {
                if (val.value == value) {
                    return val;
                }
            }
            return UNKNOWN;
        }

        /**
         * The match is exact and case-sensitive, so "Ethernet" gives UNKNOWN.
         */
        static Type parse(@Nullable String name) {
            if (name != null) {
                for (Type val : values()) {
                    if (val.name.equals(name)) {
                        return val;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * Tests whether a MAC address is private depending on its second character
     *
     * @param mac The MAC to be tested
     * @return Whether the second character of the MAC denotes private or not
     */
    private static boolean isPrivateMAC(String mac) {
        // Addresses shorter than 12 characters are never reported as private. Only the second
        // character is read, so colon-separated and bare forms both work: "02:..." and "02AB..."
        // both give '2'.
        if (mac.length() >= 12) {
            char secondByte = Character.toUpperCase(mac.charAt(1));

            // These are the hex digits with bit 0x2 set and bit 0x1 clear, the locally
            // administered unicast pattern.
            return secondByte == '2' || secondByte == '6' || secondByte == 'A' || secondByte == 'E';
        }

        return false;
    }

    /**
     * The raw type code is kept beside the parsed Type, so codes that map to UNKNOWN are still
     * available.
     */
    private final int type;             // Client Type: Wi-Fi, Ethernet, PepVPN, Static
    @NonNull private final Type typeType;

    private final long ipn;             // IP Number
    private final String ip;            // IP Address
    private final int ipId;             // IP Type Identifier: 1 means DHCP

    private final int lease;            // Lease Time
    private final String mac;           // MAC Address
    @Nullable private final String name;             // Device Name
    private final boolean isActive;     // Whether it has an active connection

    private final int rateUp;           // Upload speed rate
    private final int rateDown;         // Download speed rate
    @Nullable private final String ssid;             // SSID for Wi-Fi clients

    private final int signal;           // Signal strength of clients, if Wi-Fi
    private final int signalLevel;      // Signal "level", if Wi-Fi

    private final boolean isPrivateMAC; // Whether the device is using a private MAC
    @Nullable private String warningMessage = null;

    /**
     * mac must not be null: isPrivateMAC reads its length right away.
     */
    public ClientStatus(int type,
                         long ipn, String ip, int ipId,
                         int lease, String mac, @Nullable String name, boolean isActive,
                         int rateUp, int rateDown, @Nullable String ssid,
                         int signal, int signalLevel) {
        this.type = type;
        this.typeType = Type.parse(type);

        this.ipn = ipn;
        this.ip = ip;
        this.ipId = ipId;

        this.lease = lease;
        this.mac = mac;
        this.isPrivateMAC = isPrivateMAC(mac);
        this.name = name;
        this.isActive = isActive;

        this.rateUp = rateUp;
        this.rateDown = rateDown;
        this.ssid = ssid;

        this.signal = signal;
        this.signalLevel = signalLevel;
    }

    /**
     * Dummy Ethernet client with empty and zero values except MAC address
     *
     * @param mac The MAC address of the client
     */
    public ClientStatus(String mac) {
        // The placeholder's ip is "" rather than null, so contains() and getDisplayName() work on
        // it without null checks.
        this.type = Type.ETHERNET.value;
        this.typeType = Type.parse(this.type);

        this.ipn = 0L;
        this.ip = "";
        this.ipId = 0;

        this.lease = 0;
        this.mac = mac;
        this.isPrivateMAC = isPrivateMAC(mac);
        this.name = null;
        this.isActive = false;

        this.rateUp = 0;
        this.rateDown = 0;
        this.ssid = null;

        this.signal = 0;
        this.signalLevel = 0;
    }

    /**
     * This overloads rather than overrides equals(Object). The warning message is compared too, so
     * setWarningMessage changes equality.
     */
    public boolean equals(ClientStatus other) {
        return (other != null
                && this.type == other.type && this.typeType == other.typeType
                && this.ipn == other.ipn && TextUtils.equals(this.ip, other.ip) && this.ipId == other.ipId
                && this.lease == other.lease
                && TextUtils.equals(this.mac, other.mac) && TextUtils.equals(this.name, other.name)
                && this.isActive == other.isActive
                && this.rateUp == other.rateUp && this.rateDown == other.rateDown
                && TextUtils.equals(this.ssid, other.ssid)
                && this.signal == other.signal && this.signalLevel == other.signalLevel
                && TextUtils.equals(this.warningMessage, other.warningMessage)
        );
    }

    /**
     * Tests if a query string exists within any of the identifying information of this client
     * Accepts null arguments for ease of filtering code
     *
     * @param query The query string to search within identifying information of this client
     * @return Whether a match has been made
     */
    public boolean contains(@Nullable String query) {
        // A null query matches every client, so filtering with no search text keeps everything.
        if (query == null) {
            return true;
        }
        query = query.toLowerCase();

        boolean matched = false;
        // The IP is matched without lowercasing; IP text has no letters, so this only matters for
        // unusual forms.
        matched |= this.ip.contains(query);
        matched |= this.mac.toLowerCase().contains(query);
        // name and ssid may be null and count as no match. mac and ip must not be null.
        matched |= this.name != null && this.name.toLowerCase().contains(query);
        matched |= this.ssid != null && this.ssid.toLowerCase().contains(query);

        return matched;
    }

    public int getType() {
        return this.type;
    }

    @NonNull
    public Type getTypeType() {
        return this.typeType;
    }

    public long getIpNumber() {
        return this.ipn;
    }

    public String getIP() {
        return this.ip;
    }

    public int getLease() {
        return this.lease;
    }

    public String getMAC() {
        return this.mac;
    }

    /**
     * Only addresses flagged private get the formatted label; all others are shown unchanged.
     */
    public String getDisplayMAC(Resources resources) {
        return this.isPrivateMAC
                ? String.format(resources.getString(R.string.mac_private_fmt), this.mac)
                : this.mac;
    }

    public boolean isPrivateMAC() {
        return this.isPrivateMAC;
    }

    @Nullable
    public String getName() {
        return this.name;
    }

    public String getDisplayName() {
        return this.name != null && !this.name.isEmpty()
                ? this.name
                : "[" + this.ip + "]";
    }

    /**
     * @return Device name, fall back to MAC if the name is empty
     */
    public String getSpeedFusionCloudName() {
        // Unlike getDisplayName, this falls back to the MAC rather than the IP.
        return TextUtils.isEmpty(this.name) ? this.mac : this.name;
    }

    public boolean isActive() {
        return this.isActive;
    }

    public int getRateUp() {
        return this.rateUp;
    }

    public int getRateDown() {
        return this.rateDown;
    }

    @Nullable
    public String getSSID() {
        return this.ssid;
    }

    public int getSignal() {
        return this.signal;
    }

    public int getSignalLevel() {
        return this.signalLevel;
    }

    @Nullable
    public String getWarningMessage() {
        return this.warningMessage;
    }

    public void setWarningMessage(@Nullable String warningMessage) {
        this.warningMessage = warningMessage;
    }

    /**
     * An ipId of 1 is the only value treated as a DHCP lease.
     */
    public boolean isDHCP() {
        return this.ipId == 1;
    }
}
