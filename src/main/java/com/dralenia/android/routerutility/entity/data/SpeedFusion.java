package com.dralenia.android.routerutility.entity.data;

import java.util.ArrayList;

public class SpeedFusion {
    public enum Type {
        /**
         * NA is the fallback for null or unrecognised notations; its empty notation also matches
         * an empty input string.
         */
        LAYER_2("l2"), LAYER_3("l3"), NAT_CLIENT("natc"), NAT_SERVER("nats"), NA("");

        private String notation;

        Type(String notation) {
            this.notation = notation;
        }

        /**
         * Matching is exact and case-sensitive, so "L2" parses as NA.
         */
        public static Type parse(String notation) {
            if (notation != null) {
                for (Type type : Type.values()) {
                    if (type.notation.equals(notation)) {
                        return type;
                    }
                }
            }
            return NA;
        }
    }

    public static enum Status {
        /**
         * The profile is in the process of starting up as a TCP server.
         */
        STARTING("START"),

        /**
         * The profile has started as a TCP server. Authenticating or waiting for the connection
         * from the client.
         */
        AUTHENTICATING("AUTHEN"),

        /**
         * The authentication is complete and the Tunnel is being created.
         */
        CREATING_TUNNEL("TUNNEL"),

        /**
         * The tunnel has been created and the route is being established.
         */
        UPDATING_ROUTE("ROUTE"),

        /**
         * Shared by both firmware generations that report this exact text.
         */
        CONNECTED("CONNECTED"),

        CONFLICT("CONFLICT"),

        /**
         * The client profile has started, but not trying to connect to the remote server; or the profile
         * is disabled.
         */
        DISABLED(""),

        /**
         * Firmware v7.0.0+ equivalent to STARTING.
         */
        CONNECTING_700("Connecting..."),

        /**
         * Firmware v7.0.0+ equivalent to STARTING.
         */
        STARTING_700("Starting..."),

        /**
         * Firmware v7.0.0+ equivalent to AUTHENTICATING.
         */
        AUTHENTICATING_700("Authenticating..."),

        /**
         * Firmware v7.0.0+ equivalent to CREATING_TUNNEL.
         */
        CREATING_TUNNEL_700("Creating Tunnel..."),

        /**
         * Firmware v7.0.0+ equivalent to UPDATING_ROUTE.
         */
        UPDATING_ROUTE_700("Updating Routes..."),

        /**
         * Status of the Bonding Tunnel in firmware below v7.0
         * The Bonding Tunnel is listening on the specified port.
         */
        STARTING_600("Listening"),

        /**
         * Status of the Bonding Tunnel in firmware below v7.0
         * Connecting to the peer upon creating the Bonding Tunnel.
         */
        CONNECTING_600("Connecting"),

        /**
         * Status of the Bonding Tunnel in firmware below v7.0
         * The links are handshaking with the peer.
         */
        CREATING_TUNNEL_600("Handshaking"),

        /**
         * Status of the Bonding Tunnel profile in firmware below v7.0
         * The Bonding Tunnel has been established with the peer.
         */
        CONNECTED_600("Established"),

        /**
         * Status of the Bonding Tunnel profile in firmware below v7.0
         * The profile is disabled.
         */
        DISABLED_600("Disabled"),

        /**
         * Status of the Bonding Tunnel profile in firmware below v7.0
         * The profile encountered some problems.
         */
        ERROR_600("Unknown");

        /**
         * Each message must be unique across constants, since parse returns the first match in
         * declaration order.
         */
        private String message;

        Status(String message) {
            this.message = message;
        }

        /**
         * Exact, case-sensitive match on the raw status text from either firmware generation; null
         * or unknown text falls back to DISABLED, so an unrecognised status reads the same as a
         * disabled profile, and an empty string matches DISABLED directly.
         */
        public static Status parse(String message) {
            for (Status status : Status.values()) {
                if (status.message.equals(message)) {
                    return status;
                }
            }
            return SpeedFusion.Status.DISABLED;
        }
    }

    /**
     * One remote peer of a profile, with its parsed tunnel type and status.
     */
    public static class Peer {
        private final String peerId;
        private final String name;
        private final String serialNumber;
        private final int profileId;
        private final Type type;
        private final Status status;
        private final boolean isUserSecure;
        private final String username;
        private final String server;
        private final String client;
        private final ArrayList<String> routeArrayList;

        public Peer(String peerId, String name, String serialNumber, int profileId, String typeString, String status,
                    boolean isUserSecure, String username, String server, String client, ArrayList<String> routeArrayList) {
            this.peerId = peerId;
            this.name = name;
            this.serialNumber = serialNumber;
            this.profileId = profileId;
            // Type and status are parsed once here; unknown values become NA and DISABLED rather
            // than failing.
            this.type = Type.parse(typeString);
            this.status = Status.parse(status);
            this.isUserSecure = isUserSecure;
            this.username = username;
            this.server = server;
            this.client = client;
            // The list is held by reference, so later changes by the caller or by users of the
            // getter show through.
            this.routeArrayList = routeArrayList;
        }

        public String getPeerId() {
            return peerId;
        }

        public String getName() {
            return name;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public int getProfileId() {
            return profileId;
        }

        public Type getType() {
            return type;
        }

        public Status getStatus() {
            return status;
        }

        public boolean isUserSecure() {
            return isUserSecure;
        }

        public String getUsername() {
            return username;
        }

        public String getServer() {
            return server;
        }

        public String getClient() {
            return client;
        }

        public ArrayList<String> getRouteArrayList() {
            return routeArrayList;
        }
    }

    /**
     * Summary of one profile as reported by the router; fields are set only in the constructor.
     */
    public static class ProfileStatus {
        private int id;
        private String name;
        private Type type;
        private Status status;
        private int peerCount;
        private boolean isMaster;
        private boolean isUserShared;

        public ProfileStatus(int id, String name, String typeNotation, String status, int peerCount,
                             boolean isMaster, boolean isUserShared) {
            // Delegates after parsing the notation, so both constructors parse the status text the
            // same way.
            this(id, name, Type.parse(typeNotation), status, peerCount, isMaster, isUserShared);
        }

        public ProfileStatus(int id, String name, Type type, String status, int peerCount,
                             boolean isMaster, boolean isUserShared) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.status = Status.parse(status);
            this.peerCount = peerCount;
            this.isMaster = isMaster;
            this.isUserShared = isUserShared;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        public Status getStatus() {
            return status;
        }

        public int getPeerCount() {
            return peerCount;
        }

        public boolean isMaster() {
            return isMaster;
        }

        public boolean isUserShared() {
            return isUserShared;
        }
    }

    @Deprecated
    public static class Link {
        private final int id;
        private final String name;
        private final boolean enabled;

        public Link(int id, String name, boolean enabled) {
            this.id = id;
            this.name = name;
            this.enabled = enabled;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
