/*
 * Each WANStatus describes one WAN connection: its name, status text and LED colour, enable flags,
 * connection type, IP settings and type-specific details. It is assembled through the nested
 * Builder, whose setters parse and tidy raw strings (id, colour, type name, space-separated
 * address lists, MTU), and whose build() hands every collected field to the constructor. Once
 * built, only the modem details can still change, through setModemDetails. Type and LED turn text
 * into enum constants through lookup maps filled in static blocks, falling back to OTHER and
 * EMPTY. Static helpers convert between 1-based priority numbers and 0-based group ids, with -1
 * meaning disabled on both scales.
 */
package com.dralenia.android.routerutility.entity.data;

import android.text.TextUtils;

import com.dralenia.android.routerutility.cmd.Utils;
import com.dralenia.android.routerutility.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class WANStatus implements Serializable {
    private static final long serialVersionUID = 2999585879359667652L;
    /**
     * Lowest possible int; getGroupId treats it like any value below 1 and maps it to
     * PRIORITY_GROUP_DISABLED.
     */
    public static final int PRIORITY_NA = Integer.MIN_VALUE;
    public static final int PRIORITY_DISABLED = -1;

    /**
     * Group ids are 0-based while priorities are 1-based, so PRIORITY_GROUP_ONE (0) corresponds to
     * PRIORITY_ONE (1); both scales use -1 for disabled.
     */
    public static final int PRIORITY_GROUP_DISABLED = -1;
    public static final int PRIORITY_GROUP_ONE = 0;

    public static final int PRIORITY_ONE = 1;

    public enum Type {
        ETHERNET("ethernet", null),
        GOBI("gobi", "cellular"),
        WIFI("wifi", "wireless"),
        MODEM("modem", null),
        OTHER("", null);

        private final String value;
        private final String altValue;
        /**
         * Filled once by the static block below with both value and altValue keys, so two strings
         * can map to one constant.
         */
        static HashMap<String, Type> stringTypeHashMap;

        Type(String value, String altValue) {
            this.value = value;
            this.altValue = altValue;
        }

        public String getValue() {
            return value;
        }

        public static Type parse(String typeString) {
            Type type = null;
            // Exact, case-sensitive lookup: "cellular" and "gobi" both give GOBI, while "Gobi",
            // null or any unknown text falls through to OTHER.
            if (typeString != null) type = stringTypeHashMap.get(typeString);
            if (type == null) type = OTHER;
            return type;
        }

        static {
            // Enum constants are constructed before the enum's static initialisers run, and an
            // enum constructor cannot reference non-constant static fields, so the map has to be
            // filled here.
            stringTypeHashMap = new HashMap<>();
            for (Type type : Type.values()) {
                stringTypeHashMap.put(type.value, type);
                if (type.altValue != null) {
                    stringTypeHashMap.put(type.altValue, type);
                }
            }
        }
    }

    public enum LED {
        RED("red", 11),
        GREEN("green", 13),
        YELLOW("yellow", 12),
        GRAY("gray", 10),
        FLASH("flash", 1),
        EMPTY("empty", 0),;

        private final String string;
        private final int id;
        private static final HashMap<String, LED> stringLEDHashMap;

        LED(String string, int id) {
            this.string = string;
            this.id = id;
        }

        public String getString() {
            return string;
        }

        public int getId() {
            return id;
        }

        /**
         * Used by Builder.setStatus; null or an unknown colour yields EMPTY, not the builder's
         * default GRAY, so setStatus with an unrecognised colour replaces GRAY with EMPTY.
         */
        static LED parse(String colorString) {
            LED color = null;
            if (colorString != null) color = stringLEDHashMap.get(colorString);
            if (color == null) color = EMPTY;
            return color;
        }

        static {
            // Keyed only by the lowercase name strings, so colour lookups are case-sensitive.
            stringLEDHashMap = new HashMap<>();
            for (LED led : LED.values()) {
                stringLEDHashMap.put(led.string, led);
            }
        }
    }

    private final String wanName;
    private final String statusString;
    private final LED led;
    private final String idString;
    private final int id;
    private final int priority;
    private final boolean asLAN;
    private final boolean enabled;
    private final boolean scheduledOff;
    private final boolean locked;
    private final Type type;
    private final String method;
    /**
     * Filled only through the Builder's addIP, so it holds no duplicates and keeps first-added
     * order; null when no address was added.
     */
    private final List<String> ipList;
    private final String subnetMask;
    private final String defaultGateway;
    /**
     * Null until a DNS method runs; addDNS entries are trimmed and de-duplicated, while addDNSs
     * entries are appended exactly as given.
     */
    private final List<String> dnsList;
    private final int mtu;

    private final GobiDetails gobiDetails;
    private final WiFiDetails wiFiDetails;

    /**
     * Not final, unlike the other fields: it can be attached or replaced after build() through
     * setModemDetails, and equals takes it into account.
     */
    private ModemDetails modemDetails;

    public String getWanName() {
        return wanName;
    }

    public String getStatusString() {
        return statusString;
    }

    public LED getLed() {
        return led;
    }

    public int getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isScheduledOff() {
        return scheduledOff;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Returns the first address in insertion order, or null when the list is null or empty.
     */
    public String getIP() {
        if (ipList != null && ipList.size() > 0) return ipList.get(0);
        else return null;
    }

    public List<String> getIPList() {
        return ipList;
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public List<String> getDNSList() {
        return dnsList;
    }

    public int getMTU() {
        return mtu;
    }

    public GobiDetails getGobiDetails() {
        return gobiDetails;
    }

    public WiFiDetails getWiFiDetails() {
        return wiFiDetails;
    }

    public void setModemDetails(ModemDetails modemDetails) {
        this.modemDetails = modemDetails;
    }

    public ModemDetails getModemDetails() {
        return modemDetails;
    }

    /**
     * Return the group id related to the priority number in interface,
     * when it is in Priority group 1 or in group disabled.
     */
    public static int getGroupId(int priority) {
        // Example: priority 1 gives group 0 and priority 3 gives group 2; 0, PRIORITY_DISABLED and
        // PRIORITY_NA all give -1.
        if (priority >= 1) return priority - 1;
        else return PRIORITY_GROUP_DISABLED;
    }

    /**
     * Return the priority number in interface related to the group id
     */
    public static int getPriority(int groupId) {
         // Inverse of getGroupId for groups 0 and up: group 0 gives priority 1, group 2 gives 3,
         // and any negative id gives PRIORITY_DISABLED.
         if (groupId >= 0) return groupId + 1;
         else return PRIORITY_DISABLED;
    }

    /**
     * Parse the priority from the enable status and priority string
     */
    @Deprecated
    public static int parsePriority(String isDisabledString, String priorityString) {
        // The exact text "Disabled" or a null priority string goes straight to PRIORITY_DISABLED.
        if (!"Disabled".equals(isDisabledString) && priorityString != null) {
            try {
                // The string is read as a 0-based group id and converted with getPriority, so "0"
                // returns 1 and "2" returns 3; negative or non-numeric text falls through to
                // PRIORITY_DISABLED.
                int priority = Integer.parseInt(priorityString, 10);
                if (priority >= 0) {
                    return getPriority(priority);
                }
            } catch (NumberFormatException e) {
                // ignore
            }
        }

        return PRIORITY_DISABLED;
    }

    public WANStatus(Builder builder) {
        this.idString = builder.idString;
        this.id = builder.idValue;
        this.priority = builder.priority;

        this.wanName = builder.wanName;
        this.statusString = builder.statusMessage;
        this.led = builder.led;
        this.asLAN = builder.asLAN;
        this.enabled = builder.enabled;
        this.scheduledOff = builder.scheduledOff;

        this.locked = builder.locked;
        this.type = builder.type;
        this.method = builder.method;
        // The lists are the builder's own ArrayList objects, not copies, so later add calls on the
        // same builder also show up in this instance.
        this.ipList = builder.ipList;
        this.subnetMask = builder.subnetMask;
        this.defaultGateway = builder.gateway;
        this.dnsList = builder.dnsArrayList;
        this.mtu = builder.mtu;
        this.gobiDetails = builder.gobiDetails;
        this.wiFiDetails = builder.wiFiDetails;
        this.modemDetails = builder.modemDetails;
    }

    public static class Builder {
        final String idString;
        final int idValue;
        final int priority;
        /**
         * Defaults used when the matching setter is never called: type OTHER, LED GRAY, all flags
         * false, MTU 0 and null strings, lists and details.
         */
        Type type = Type.OTHER;
        String wanName = null;
        String statusMessage = null;
        String ledColor = null;
        LED led = LED.GRAY;
        boolean asLAN = false;
        boolean enabled = false;
        boolean scheduledOff = false;
        boolean locked = false;
        ArrayList<String> dnsArrayList = null;
        ArrayList<String> ipList = null;
        String subnetMask = null;
        String gateway = null;
        int mtu = 0;
        String method = null;
        WiFiDetails wiFiDetails = null;
        GobiDetails gobiDetails = null;
        ModemDetails modemDetails = null;

        public Builder(String idStr) {
            this(idStr, PRIORITY_ONE);
        }

        public Builder(String idStr, int priority) {
            int id = 0;
            if (idStr != null) {
                try {
                    // A null or non-decimal id string leaves idValue at 0 while idString keeps the
                    // raw text, e.g. "3" gives 3 but "wan3" gives 0.
                    id = Integer.parseInt(idStr, 10);
                } catch (NumberFormatException e) {
                    // ignore
                }
            }
            idString = idStr;
            idValue = id;
            this.priority = priority;
        }

        public WANStatus build() {
            return new WANStatus(this);
        }

        public Builder setWANName(String wanName) {
            this.wanName = wanName;
            return this;
        }

        public Builder setStatus(String message, String colorString) {
            this.statusMessage = message;
            this.ledColor = colorString;
            this.led = LED.parse(this.ledColor);
            return this;
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder setScheduledOff(boolean scheduledOff) {
            this.scheduledOff = scheduledOff;
            return this;
        }

        /**
         * asWAN is stored as the enabled flag; this overload also overwrites scheduledOff and
         * locked in one call.
         */
        public Builder setEnabled(boolean asLAN, boolean asWAN, boolean scheduledOff, boolean locked) {
            this.asLAN = asLAN;
            this.enabled = asWAN;
            this.scheduledOff = scheduledOff;
            this.locked = locked;
            return this;
        }

        public Builder setNetwork(String ip, int prefix, String gateway, String mtuString) {
            // Converts the prefix length with Utils.getSubnetMask and delegates, so IPs, gateway
            // and MTU get the same handling as the string overload.
            setNetwork(ip, Utils.getSubnetMask(prefix), gateway, mtuString);
            return this;
        }

        public Builder setNetwork(String ips, String subnetMask, String gateway, String mtuString) {
            // Adds to any addresses already collected rather than replacing them.
            addIPs(ips);
            this.subnetMask = subnetMask == null ? null : subnetMask.trim();
            this.gateway = gateway == null ? null : gateway.trim();
            try {
                // Integer.parseInt throws NumberFormatException for null or non-numeric text, so
                // such input keeps the previous MTU (0 if never set).
                this.mtu = Integer.parseInt(mtuString, 10);
            } catch (NumberFormatException e) {
                // ignore
            }
            return this;
        }

        public Builder setNetwork(int prefix, String gateway, int mtu) {
            // Unlike the other overloads, this one leaves the IP list untouched and stores the
            // gateway without trimming.
            this.subnetMask = Utils.getSubnetMask(prefix);
            this.gateway = gateway;
            this.mtu = mtu;
            return this;
        }

        public Builder addIP(String ip) {
            // Null and empty strings are skipped and duplicates dropped, keeping first-seen order;
            // entries are not trimmed.
            if (ip != null && !ip.isEmpty()) {
                if (ipList == null) ipList = new ArrayList<>();
                if (!ipList.contains(ip)) ipList.add(ip);
            }
            return this;
        }

        public Builder addIPs(String[] ips) {
            if (ips != null) for (String ip : ips) {
                addIP(ip);
            }
            return this;
        }

        public Builder addIPs(String ips) {
            // Splits on single spaces, so "a  b" yields "a", "" and "b", and addIP discards the
            // empty token.
            if (ips != null) for (String ip : ips.split(" ")) {
                addIP(ip);
            }
            return this;
        }

        public Builder addDNS(String dns) {
            if (dns != null) addDNS(dns.split(" "));
            return this;
        }

        public Builder addDNS(List<String> list) {
            if (list != null) addDNS(list.toArray(new String[0]));
            return this;
        }

        private void addDNS(String[] array) {
            // The list is created even when every entry turns out empty, so dnsList becomes an
            // empty list rather than null once this runs.
            if (dnsArrayList == null) dnsArrayList = new ArrayList<>();
            for (String dns : array) {
                // Each entry is trimmed before the emptiness and duplicate checks, so " x" and "x"
                // count as one server.
                dns = dns.trim();
                if (!dns.isEmpty()) {
                    if (!dnsArrayList.contains(dns)) dnsArrayList.add(dns);
                }
            }
        }

        public Builder addDNSs(String[] array) {
            if (array != null) {
                if (dnsArrayList == null) dnsArrayList = new ArrayList<>();
                // Appends the array as given: no trimming, no emptiness check and no duplicate
                // removal, unlike addDNS.
                dnsArrayList.addAll(Arrays.asList(array));
            }
            return this;
        }

        public Builder setType(Type type, String method) {
            this.type = type;
            this.method = method == null ? null : method.trim();
            return this;
        }

        public Builder setType(String typeString, String method) {
            // Unknown or null type text becomes Type.OTHER through Type.parse.
            this.type = Type.parse(typeString);
            this.method = method == null ? null : method.trim();
            return this;
        }

        public Builder setTypeEthernet(String method) {
            this.type = Type.ETHERNET;
            this.method = method == null ? null : method.trim();
            return this;
        }

        public Builder setTypeWiFi(WiFiDetails wiFiDetails) {
            // A null argument leaves both type and details unchanged. Each type-specific setter
            // only writes its own details field, so setTypeWiFi followed by setTypeGobi leaves
            // type GOBI with the WiFi details still set.
            if (wiFiDetails != null) {
                this.type = Type.WIFI;
                this.wiFiDetails = wiFiDetails;
            }
            return this;
        }

        public Builder setTypeGobi(GobiDetails gobiDetails) {
            if (gobiDetails != null) {
                this.type = Type.GOBI;
                this.gobiDetails = gobiDetails;
            }
            return this;
        }

        public Builder setTypeModem(ModemDetails modemDetails) {
            if (modemDetails != null) {
                this.type = Type.MODEM;
                this.modemDetails = modemDetails;
            }
            return this;
        }
    }

    public boolean equals(WANStatus object) {
        if (object == null) return false;
        // Priority is checked first; the rest compares every field, strings through null-safe
        // TextUtils.equals, lists through StringUtil.equals, and each details object by identity
        // or its own equals, so null on one side and non-null on the other counts as unequal.
        if (this.priority != object.priority) return false;
        return (TextUtils.equals(this.wanName, object.wanName) &&
                TextUtils.equals(this.statusString, object.statusString) && this.led == object.led) &&
                TextUtils.equals(this.idString, object.idString) && this.id == object.id &&
                this.asLAN == object.asLAN && this.enabled == object.enabled && this.scheduledOff == object.scheduledOff &&
                this.locked == object.locked && this.type == object.type && TextUtils.equals(this.method, object.method) &&
                StringUtil.equals(this.ipList, object.ipList) && TextUtils.equals(this.subnetMask, object.subnetMask) &&
                TextUtils.equals(this.defaultGateway, object.defaultGateway) && StringUtil.equals(this.dnsList, object.dnsList) &&
                this.mtu == object.mtu && (this.gobiDetails == object.gobiDetails || (this.gobiDetails != null && this.gobiDetails.equals(object.gobiDetails))) &&
                (this.wiFiDetails == object.wiFiDetails || (this.wiFiDetails != null && this.wiFiDetails.equals(object.wiFiDetails))) &&
                (this.modemDetails == object.modemDetails || (this.modemDetails != null && this.modemDetails.equals(object.modemDetails)));
    }
}
