/*
 * Models one cloud tunnel profile and tracks edits to its connected clients, access points and
 * services. Each of the three kinds has a current collection and a pending copy. resetPendingData
 * copies current into pending, callers then edit the pending collections through their getters,
 * and the createPending methods work out the differences to send as additions and removals.
 * Profiles whose tunnel id is above 1 take their enabled state from tunnelParentProfile when one
 * is set, and compareTo orders profiles by location, parent tunnel and id.
 */
package com.dralenia.android.routerutility.entity.data;

import android.text.TextUtils;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Locale;

abstract class SpeedFusionCloudProfile implements Comparable<SpeedFusionCloudProfile> {
    private final int id;
    private final String name;
    private final String cityCode;
    private final boolean mainTunnelEnabled;
    private final boolean isRelay;
    private final String relayJoinCode;
    private final String tunnelName;
    private final int tunnelId;
    /**
     * Exposed through getTunnelChain only for main profiles; in getDisplayName a non-null chain is
     * what makes tunnel 1 show its subtitle.
     */
    private final Integer[] tunnelChain;

    /**
     * Derived once in the constructor from cityCode and tunnelId and never reassigned, so it stays
     * tied to the values the profile was built with.
     */
    protected final String keyString;

    /**
     * Left at 0 and null here; these protected fields are set outside this class, and isEnabled
     * and compareTo read them.
     */
    protected int tunnelParentId = 0;
    protected SpeedFusionCloud.Profile tunnelParentProfile = null;

    protected SpeedFusionCloud.Location location = null;

    /**
     * The current set may be null until it is assigned, while the pending copy is final and never
     * null, so the create methods treat a null current set as empty.
     */
    protected ArraySet<String> clientMacArraySet = null;
    protected final ArraySet<String> pendingClientMacArraySet = new ArraySet<>();

    protected ArrayList<SpeedFusionCloud.AccessPoint> accessPointArrayList = null;
    protected final ArrayList<SpeedFusionCloud.AccessPoint> pendingAccessPointArrayList = new ArrayList<>();

    /**
     * Unlike the client and access point lists, the current service list is final and never null.
     */
    protected final ArrayList<SpeedFusionCloud.Service> serviceArrayList = new ArrayList<>();
    protected final ArrayList<SpeedFusionCloud.Service> pendingServiceArrayList = new ArrayList<>();


    public SpeedFusionCloudProfile(int id, String name,
                                   String cityCode,
                                   boolean mainTunnelEnabled,
                                   boolean isRelay, String relayJoinCode,
                                   String tunnelName, int tunnelId,
                                   Integer[] tunnelChain) {
        this.id = id;
        this.name = name;
        this.cityCode = cityCode;
        this.mainTunnelEnabled = mainTunnelEnabled;
        this.isRelay = isRelay;
        this.relayJoinCode = relayJoinCode;
        this.tunnelName = tunnelName;
        this.tunnelId = tunnelId;
        this.tunnelChain = tunnelChain;

        this.keyString = SpeedFusionCloud.createProfileKey(cityCode, tunnelId);
    }

    @Override
    public int compareTo(SpeedFusionCloudProfile o) {
        int c;
        if (o == null)
            return -1;

        // Profiles with a location sort before those without; two located profiles order by
        // profileSortingIndex, then tunnelParentId, then id. Example: index 2 against index 5
        // gives 2 - 5 = -3, so the first comes first. With equal indexes, or with both locations
        // null, parent ids and then ids decide. A null argument returns -1.
        if ((this.location != null && o.location == null))
            return -1;
        else if (this.location == null && o.location != null)
            return 1;
        else if (this.location != null && this.location.profileSortingIndex != o.location.profileSortingIndex)
            c = this.location.profileSortingIndex - o.location.profileSortingIndex;
        else if (this.tunnelParentId != o.tunnelParentId) {
            c = this.tunnelParentId - o.tunnelParentId;
        } else
            c = this.id - o.id;

        return c;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // && binds tighter than ||, so the subtitle appears for any tunnel above 1, and for tunnel
        // 1 only when it has a chain. Example: name "Tokyo", tunnel 2, tunnelName "Backup" gives
        // "Tokyo (2 - Backup)", an empty tunnelName gives "Tokyo (2)", and tunnel 0 gives just
        // "Tokyo".
        if (tunnelId == 1 && tunnelChain != null || tunnelId > 1) {
            String subTitle = TextUtils.isEmpty(tunnelName) ? String.valueOf(tunnelId) : String.format(Locale.ENGLISH, "%d - %s", tunnelId, tunnelName);
            return String.format(Locale.ENGLISH, "%s (%s)", name, subTitle);
        }

        return name;
    }

    public String getCityCode() {
        return cityCode;
    }

    public boolean isEnabled() {
        // A sub-tunnel follows its parent's state when a parent is linked; a main profile, or a
        // sub-tunnel with no parent, returns its own mainTunnelEnabled flag.
        if (!isMainProfile() && tunnelParentProfile != null)
            return tunnelParentProfile.isEnabled();

        return mainTunnelEnabled;
    }

    public boolean isRelay() {
        return isRelay;
    }

    public String getRelayJoinCode() { return relayJoinCode; }

    public boolean isMainProfile() {
        // Ids 0 and 1, and any lower value, count as main; only ids of 2 or more are sub-tunnels.
        return tunnelId <= 1;
    }

    public int getTunnelId() {
        return tunnelId;
    }

    public Integer[] getTunnelChain() {
        // Sub-tunnels report null here even if a chain was passed to the constructor.
        return isMainProfile() ? tunnelChain : null;
    }

    public SpeedFusionCloud.Location getLocation() {
        return location;
    }

    public String getCityName() {
        // Returns an empty string rather than null when no location has been linked.
        return this.location != null ? this.location.getCityName() : "";
    }

    public String getKeyString() {
        return keyString;
    }

    public ArraySet<String> getClientMacArraySet() {
        // Returns the live set, which may be null; edits belong in the set from
        // getPendingClientMacArraySet.
        return clientMacArraySet;
    }

    public ArraySet<String> getPendingClientMacArraySet() {
        return pendingClientMacArraySet;
    }

    private void resetPendingClientMacArraySet() {
        // Clearing first makes pending an exact copy of current; a null current set leaves pending
        // empty.
        pendingClientMacArraySet.clear();

        if (clientMacArraySet != null) {
            pendingClientMacArraySet.addAll(clientMacArraySet);
        }
    }

    /**
     * Create array set of MAC address to connect
     *
     * @return array set of MAC address to connect. Return null if no MAC address to be added
     */
    public ArraySet<String> createPendingAdditionalClientSet() {
        // Additions are pending minus current. Example: current {A, B} and pending {B, C} give
        // {C}. An empty pending set has nothing to add, so null is returned at once.
        if (pendingClientMacArraySet.isEmpty())
            return null;

        ArraySet<String> clonedSet = new ArraySet<>(pendingClientMacArraySet);
        if (clientMacArraySet != null) {
            for (String s : clientMacArraySet) {
                clonedSet.remove(s);
            }
        }

        return clonedSet.isEmpty() ? null : clonedSet;
    }

    /**
     * Create array set of MAC address to disconnect
     *
     * @return array set of MAC address to disconnect. Return null if no MAC address to be removed
     */
    public ArraySet<String> createPendingRemovalClientSet() {
        // Removals are current minus pending; with current {A, B} and pending {B, C} this gives
        // {A}. A null or empty current set has nothing to remove.
        if (clientMacArraySet == null || clientMacArraySet.isEmpty())
            return null;

        ArraySet<String> clonedSet = new ArraySet<>(clientMacArraySet);
        for (String s : pendingClientMacArraySet) {
            clonedSet.remove(s);
        }

        return clonedSet.isEmpty() ? null : clonedSet;
    }

    public ArrayList<SpeedFusionCloud.AccessPoint> getAccessPointArrayList() {
        return accessPointArrayList;
    }

    public ArrayList<SpeedFusionCloud.AccessPoint> getPendingAccessPointArrayList() {
        return pendingAccessPointArrayList;
    }

    private void resetPendingAccessPointArrayList() {
        pendingAccessPointArrayList.clear();

        if (accessPointArrayList != null) {
            pendingAccessPointArrayList.addAll(accessPointArrayList);
        }
    }

    /**
     * Create array of AP to connect
     *
     * @return array of AP to connect. Return null if no AP to be added
     */
    public ArrayList<SpeedFusionCloud.AccessPoint> createPendingAdditionalAccessPoints() {
        if (pendingAccessPointArrayList.isEmpty())
            return null;

        // ArrayList.remove(Object) drops only the first equal element per call. An access point
        // listed twice in pending and once in current therefore still appears once in the result.
        ArrayList<SpeedFusionCloud.AccessPoint> clonedSet = new ArrayList<>(pendingAccessPointArrayList);

        if (accessPointArrayList != null) {
            for (SpeedFusionCloud.AccessPoint ap : accessPointArrayList) {
                clonedSet.remove(ap);
            }
        }

        return clonedSet.isEmpty() ? null : clonedSet;
    }

    /**
     * Create array of AP to disconnect
     *
     * @return array of AP to disconnect. Return null if no AP to be removed
     */
    public ArrayList<SpeedFusionCloud.AccessPoint> createPendingRemovalAccessPoints() {
        if (accessPointArrayList == null || accessPointArrayList.isEmpty())
            return null;

        // Each pending entry removes at most one equal access point from the copy, and what is
        // left is returned as the list to disconnect.
        ArrayList<SpeedFusionCloud.AccessPoint> clonedSet = new ArrayList<>(accessPointArrayList);
        for (SpeedFusionCloud.AccessPoint s : pendingAccessPointArrayList) {
            clonedSet.remove(s);
        }

        return clonedSet.isEmpty() ? null : clonedSet;
    }

    public ArrayList<SpeedFusionCloud.Service> getServiceArrayList() {
        return serviceArrayList;
    }

    public ArrayList<SpeedFusionCloud.Service> getPendingServiceArrayList() {
        return pendingServiceArrayList;
    }

    private void resetPendingServiceArrayList() {
        pendingServiceArrayList.clear();
        // serviceArrayList is final and never null, so this reset needs no null check, unlike the
        // other two.
        pendingServiceArrayList.addAll(serviceArrayList);
    }

    /**
     * Create array list of profile service to connect
     *
     * @return array list of profile service to connect. Return null if no profile service to be added
     */
    public ArrayList<SpeedFusionCloud.Service> createPendingAdditionalServices() {
        if (pendingServiceArrayList.isEmpty())
            return null;

        // Matching uses the services' equals, so the result holds the pending services that have
        // no equal entry in the current list.
        ArrayList<SpeedFusionCloud.Service> clonedLists = new ArrayList<>(pendingServiceArrayList);

        for (SpeedFusionCloud.Service s : serviceArrayList) {
            clonedLists.remove(s);
        }

        return clonedLists.isEmpty() ? null : clonedLists;
    }

    /**
     * Create array list of profile service to disconnect
     *
     * @return array list of profile service to disconnect. Return null if no profile service to be removed
     */
    public ArrayList<SpeedFusionCloud.Service> createPendingRemovalServices() {
        if (serviceArrayList.isEmpty())
            return null;

        // Current services with no equal entry in the pending list are the ones to disconnect.
        ArrayList<SpeedFusionCloud.Service> clonedLists = new ArrayList<>(serviceArrayList);
        for (SpeedFusionCloud.Service s : pendingServiceArrayList) {
            clonedLists.remove(s);
        }

        return clonedLists.isEmpty() ? null : clonedLists;
    }

    /**
     * Call this after the current collections are loaded or changed, so the pending copies start
     * from the current state. Until then the create methods compare against whatever the pending
     * collections last held.
     */
    public void resetPendingData() {
        resetPendingClientMacArraySet();
        resetPendingAccessPointArrayList();
        resetPendingServiceArrayList();
    }
}
