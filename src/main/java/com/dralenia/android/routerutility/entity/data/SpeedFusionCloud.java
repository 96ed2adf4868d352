/*
 * Holds the router's cloud tunnel state: profiles, locations, client and access-point assignments
 * and available services. From these it derives lookup maps and the flags that decide which kinds
 * of profile may be added. In set(), setProfiles rebuilds the id, key and tunnel-parent maps,
 * indexes and orders the locations, attaches a location to each profile, sorts the profiles and
 * recomputes the unused locations. setInfo then stores the per-profile maps, and the apply steps
 * copy clients, services and access points onto each profile by its key string. While locked,
 * set() and clear() change nothing.
 */
package com.dralenia.android.routerutility.entity.data;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SpeedFusionCloud {
    /**
     * Cap on main profiles. The location and relay adding checks pass only while fewer than this
     * many main profile ids are recorded; for example, 2 recorded allows another and 3 blocks it.
     */
    public static final int MAIN_PROFILES_COUNT_MAX = 3;

    private final boolean serviceSupported;
    private final boolean dedicatedAutoLocationSupported;

    /**
     * When true, set() and clear() return at once, so data delivered meanwhile is dropped instead
     * of replacing the current state.
     */
    private boolean locked = false;

    /**
     * Stays null until setApSupported is called, so callers can tell "not known yet" apart from
     * false.
     */
    private Boolean apSupported = null;
    private List<WiFiAPStatus> wiFiAPStatusList = null;
    private ArrayList<ClientStatus> clientStatusArrayList = null;

    /**
     * The location list as last passed to setProfiles; when it is null or empty, hasLocationList
     * makes every adding check false.
     */
    private ArrayList<Location> locations = null;
    /**
     * City code to location, filled by setAvailableLocations and read by applyLocationsToProfiles
     * to attach locations to profiles.
     */
    private final ArrayMap<String, Location> cityCodeLocationArrayMap = new ArrayMap<>();
    /**
     * The same list instance is cleared and refilled by updateUnusedLocations, so a reference
     * obtained from getUnusedLocations reflects later updates.
     */
    private final ArrayList<SelectableLocation> unusedLocations = new ArrayList<>();
    private boolean hasUnusedRelayLocations = false;

    private ArrayList<Profile> profileArrayList = null;
    /**
     * Ids of main profiles; its size is compared with MAIN_PROFILES_COUNT_MAX.
     */
    private final ArraySet<Integer> mainProfileIdArraySet = new ArraySet<>();
    /**
     * City codes already taken by non-relay profiles; updateUnusedLocations leaves these locations
     * out.
     */
    private final ArraySet<String> profileCityCodeArraySet = new ArraySet<>();
    private final ArrayMap<String, Profile> keyProfileArrayMap = new ArrayMap<>();
    private final ArrayMap<Integer, Profile> profileIdArrayMap = new ArrayMap<>();
    /**
     * Maps a profile id to the profile whose tunnel chain lists it, used to set each profile's
     * tunnel parent.
     */
    private final ArrayMap<Integer, Profile> profileIdParentMap = new ArrayMap<>();
    /**
     * These three flags are recomputed by applyLocationsToProfiles and gate
     * isAddingAutoProfileAllowed and isAddingLocationProfilesAllowed.
     */
    private boolean hasAutomaticProfile = false;
    private boolean hasCustomProfiles = false;
    private boolean hasBuiltinProfiles = false;

    /**
     * Starts true and is set back to true by every set() call that is not blocked by the lock.
     */
    private boolean hasLicense = true;

    private ArrayMap<String, ArraySet<String>> profileKeyClientMacSetMap = null;
    private ArrayMap<String, ArraySet<String>> profileKeyServiceSetMap = null;
    /**
     * Kept non-null: it starts as an empty map, and clear() passes a fresh empty map instead of
     * null.
     */
    private ArrayMap<String, String> clientMacProfileKeyMap = new ArrayMap<>();
    private ArrayMap<String, ArrayList<AccessPoint>> profileKeyAPListMap = null;

    private ArrayList<Service> orderedAvailableServices = null;
    /**
     * Service key to service, used by applyServicesToProfiles to resolve each profile's service
     * keys.
     */
    private final ArrayMap<String, Service> availableServiceMap = new ArrayMap<>();

    public SpeedFusionCloud(boolean serviceSupported,
                            boolean dedicatedAutoLocationSupported) {
        this.serviceSupported = serviceSupported;
        this.dedicatedAutoLocationSupported = dedicatedAutoLocationSupported;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public Boolean getApSupported() {
        return apSupported;
    }

    public void setApSupported(boolean supported) {
        this.apSupported = supported;
    }

    public List<WiFiAPStatus> getWiFiAPStatusList() {
        return wiFiAPStatusList;
    }

    public void setWiFiAPStatusList(List<WiFiAPStatus> wiFiAPStatusList) {
        this.wiFiAPStatusList = wiFiAPStatusList;
    }

    public ArrayList<ClientStatus> getClientStatusArrayList() {
        return clientStatusArrayList;
    }

    /**
     * Keeps only clients whose MAC is not private. A null argument stays null and an empty one
     * becomes a new empty list, so the two cases remain distinct.
     */
    public void setClientStatusArrayList(ArrayList<ClientStatus> clientStatusArrayList) {
        ArrayList<ClientStatus> filteredClients = null;
        if (clientStatusArrayList != null) {
            filteredClients = new ArrayList<>();
            for (ClientStatus client : clientStatusArrayList) {
                if (!client.isPrivateMAC()) {
                    filteredClients.add(client);
                }
            }
        }
        this.clientStatusArrayList = filteredClients;
    }

    public boolean isServiceSupported() {
        return serviceSupported;
    }

    private boolean hasLocationList() {
        return locations != null && locations.size() > 0;
    }

    public boolean isDedicatedAutoLocationSupported() {
        return dedicatedAutoLocationSupported;
    }

    /**
     * An automatic profile may be added only when no automatic, custom or builtin profile exists.
     * Relay profiles, and profiles whose city code matched no location, set none of these flags,
     * so they do not block it.
     */
    public boolean isAddingAutoProfileAllowed() {
        return hasLicense && hasLocationList() &&
                !hasAutomaticProfile && !hasCustomProfiles && !hasBuiltinProfiles;
    }

    /**
     * Needs room under the main-profile cap and no automatic profile; for example, two main
     * profiles and no automatic one allows it.
     */
    public boolean isAddingLocationProfilesAllowed() {
        return hasLicense && hasLocationList() &&
                mainProfileIdArraySet.size() < MAIN_PROFILES_COUNT_MAX && !hasAutomaticProfile;
    }

    /**
     * hasUnusedRelayLocations comes from updateUnusedLocations, so this check reflects the latest
     * setProfiles call.
     */
    public boolean isAddingRelayProfilesAllowed() {
        return hasLicense && hasLocationList() &&
                mainProfileIdArraySet.size() < MAIN_PROFILES_COUNT_MAX && hasUnusedRelayLocations;
    }

    public boolean isAddingProfilesAllowed() {
        return isAddingAutoProfileAllowed() ||
                isAddingLocationProfilesAllowed() ||
                isAddingRelayProfilesAllowed();
    }

    /**
     * The order matters. setProfiles must run first so the profile list and key map exist. setInfo
     * must fill availableServiceMap before applyServicesToProfiles resolves service keys. The
     * three apply steps then write onto the newly sorted profiles.
     */
    public void set(ArrayList<Profile> profileArrayList,
                    ArrayMap<String, ArraySet<String>> profileKeyClientMacSetMap,
                    ArrayMap<String, String> clientMacProfileKeyMap,
                    ArrayMap<String, ArraySet<String>> profileKeyServiceSetMap,
                    ArrayMap<String, ArrayList<AccessPoint>> profileKeyAPListMap,
                    ArrayList<Location> locations,
                    ArrayList<Service> orderedAvailableServices) {
        if (locked) return;
        setProfiles(profileArrayList, locations);
        setInfo(profileKeyClientMacSetMap, clientMacProfileKeyMap,
                profileKeyServiceSetMap, profileKeyAPListMap, orderedAvailableServices);
        applyClientsToProfiles();
        applyServicesToProfiles();
        applyAccessPointsToProfiles();
        // A load that gets past the lock marks the license as present, replacing any earlier
        // setHasLicense(false).
        setHasLicense(true);
    }

    /**
     * Empties profiles, locations, per-profile info, client status and access-point status;
     * apSupported and hasLicense are not changed.
     */
    public void clear() {
        if (locked) return;
        setProfiles(null, null);
        setInfo(null, new ArrayMap<>(), null, null, null);
        setClientStatusArrayList(null);
        setWiFiAPStatusList(null);
    }

    /**
     * Stores the list and numbers the locations in a fixed order: automatic, relay, custom, then
     * builtin, each group sorted by country-city name. For example, one automatic and two relay
     * locations get indexes 0, 1 and 2, and the first custom one gets 3. The caller's list keeps
     * its own order because the groups are separate lists.
     */
    private void setAvailableLocations(ArrayList<Location> locations) {
        this.locations = locations;
        if (locations != null) {
            ArrayList<Location> orderedList = new ArrayList<>();

            ArrayList<Location> automatic = new ArrayList<>();
            ArrayList<Location> relay = new ArrayList<>();
            ArrayList<Location> custom = new ArrayList<>();
            ArrayList<Location> builtin = new ArrayList<>();
            for (Location location : this.locations) {
                if (location.isAutomatic()) {
                    automatic.add(location);
                } else if (location.isRelay()) {
                    relay.add(location);
                } else if (location.isCustom()) {
                    custom.add(location);
                } else {
                    builtin.add(location);
                }
            }

            Collections.sort(automatic, SpeedFusionCloudLocation.nameComparator);
            Collections.sort(relay, SpeedFusionCloudLocation.nameComparator);
            Collections.sort(custom, SpeedFusionCloudLocation.nameComparator);
            Collections.sort(builtin, SpeedFusionCloudLocation.nameComparator);

            orderedList.addAll(automatic);
            orderedList.addAll(relay);
            orderedList.addAll(custom);
            orderedList.addAll(builtin);

            for (int index = 0; index < orderedList.size(); index++) {
                Location location = orderedList.get(index);
                location.profileSortingIndex = index;
                // If two locations share a city code, the one later in the ordered list is the one
                // kept in the map.
                cityCodeLocationArrayMap.put(location.getCityCode(), location);
            }
        } else {
            cityCodeLocationArrayMap.clear();
        }
    }

    /**
     * Rebuilds the list of locations not yet used by a non-relay profile. Groups come in this
     * order: automatic, relay, custom, suggested builtin, then all builtin. Relay profiles add no
     * city code to the used set, so they never remove a location from this list.
     */
    private void updateUnusedLocations() {
        unusedLocations.clear();
        hasUnusedRelayLocations = false;

        if (locations != null) {
            ArrayList<SelectableLocation> automatic = new ArrayList<>();
            ArrayList<SelectableLocation> relay = new ArrayList<>();
            ArrayList<SelectableLocation> custom = new ArrayList<>();
            ArrayList<SelectableLocation> builtin = new ArrayList<>();

            for (Location location : locations) {
                if (!profileCityCodeArraySet.contains(location.getCityCode())) {
                    if (location.isAutomatic()) {
                        automatic.add(new SelectableLocation(location, SelectableLocation.Type.Automatic));
                    } else if (location.isRelay()) {
                        relay.add(new SelectableLocation(location, SelectableLocation.Type.Relay));
                        hasUnusedRelayLocations = true;
                    } else if (location.isCustom()) {
                        custom.add(new SelectableLocation(location, SelectableLocation.Type.Custom));
                    } else {
                        builtin.add(new SelectableLocation(location, SelectableLocation.Type.Builtin));
                    }
                }
            }

            Collections.sort(automatic, SpeedFusionCloudLocation.nameComparator);
            Collections.sort(relay, SpeedFusionCloudLocation.nameComparator);
            Collections.sort(custom, SpeedFusionCloudLocation.nameComparator);
            // Builtin locations are ordered by latency first so the loop below can take the
            // fastest. A location without latency holds Integer.MAX_VALUE and therefore sorts
            // last.
            Collections.sort(builtin, SpeedFusionCloudLocation.latencyComparator);

            // Up to three builtin locations with the lowest known latency are suggested
            ArrayList<SelectableLocation> suggestedBuiltin = new ArrayList<>();
            // Example: latencies 20, 35, 50 and 80 give three suggestions (20, 35 and 50). Latency
            // 20 followed by an unknown one gives a single suggestion, because the first unknown
            // entry stops the loop and every entry after it is unknown too.
            for (int i = 0, j = 0; i < builtin.size(); i++) {
                Location location = builtin.get(i);
                if (location.hasLatency()) {
                    suggestedBuiltin.add(new SelectableLocation(location, SelectableLocation.Type.SuggestedBuiltin));
                    if (++j >= 3) break;
                } else {
                    break;
                }
            }

            // Re-sorted by name for the full group. Suggestions were added as new objects, so each
            // suggested location appears twice: once as a suggestion and again here.
            Collections.sort(builtin, SpeedFusionCloudLocation.nameComparator);

            unusedLocations.addAll(automatic);
            unusedLocations.addAll(relay);
            unusedLocations.addAll(custom);
            unusedLocations.addAll(suggestedBuiltin);
            unusedLocations.addAll(builtin);
        }
    }

    public ArrayList<SelectableLocation> getUnusedLocations() {
        return unusedLocations;
    }

    public ArrayList<Profile> getProfiles() {
        return profileArrayList;
    }

    /**
     * A null key gives null; otherwise the lookup uses the profile's keyString.
     */
    public Profile getProfile(String profileKey) {
        return (profileKey != null) ? keyProfileArrayMap.get(profileKey) : null;
    }

    /**
     * Each step feeds the next. The hierarchy maps fill the used city codes, setAvailableLocations
     * fills the city-code map that applyLocationsToProfiles reads, and updateUnusedLocations reads
     * the used codes together with the new location list.
     */
    public void setProfiles(ArrayList<Profile> profileArrayList, ArrayList<Location> locations) {
        this.profileArrayList = profileArrayList;
        updateProfileHierarchyMaps();
        setAvailableLocations(locations);
        applyLocationsToProfiles();
        sortProfiles();
        updateUnusedLocations();
    }

    /**
     * Clears and rebuilds the id, key, main-id and used-city-code lookups, then links profiles to
     * their tunnel parents.
     */
    private void updateProfileHierarchyMaps() {
        mainProfileIdArraySet.clear();
        profileCityCodeArraySet.clear();
        profileIdParentMap.clear();
        profileIdArrayMap.clear();
        keyProfileArrayMap.clear();

        if (profileArrayList != null) {
            for (Profile profile : profileArrayList) {
                int profileId = profile.getId();
                Integer[] tunnelChain = profile.getTunnelChain();
                if (tunnelChain != null) {
                    for (Integer tunnelProfileId : tunnelChain) {
                        // A profile that lists its own id does not become its own parent. For
                        // example, profile 9 with chain [5, 9] becomes the parent of 5 only. If
                        // several chains list the same id, the profile handled last wins.
                        if (tunnelProfileId != profileId) {
                            profileIdParentMap.put(tunnelProfileId, profile);
                        }
                    }
                }
                if (!profile.isRelay()) {
                    profileCityCodeArraySet.add(profile.getCityCode());
                }
                if (profile.isMainProfile()) {
                    mainProfileIdArraySet.add(profileId);
                }
                profileIdArrayMap.put(profileId, profile);
                keyProfileArrayMap.put(profile.keyString, profile);
            }

            // Parent links are set in a second pass because a chain can name a profile that comes
            // later in the list. Ids with no matching profile are skipped.
            for (Integer profileIdToBeParent : profileIdParentMap.keySet()) {
                Profile profile = profileIdArrayMap.get(profileIdToBeParent);
                Profile parentProfile = profileIdParentMap.get(profileIdToBeParent);
                if (profile != null && parentProfile != null) {
                    profile.tunnelParentId = parentProfile.getId();
                    profile.tunnelParentProfile = parentProfile;
                }
            }
        }
    }

    /**
     * The flags are reset first and stay false when either the profile list or the location list
     * is null.
     */
    private void applyLocationsToProfiles() {
        hasAutomaticProfile = false;
        hasCustomProfiles = false;
        hasBuiltinProfiles = false;
        if (profileArrayList != null && locations != null) {
            for (Profile profile : profileArrayList) {
                // The automatic check comes before the relay check, so a relay profile with an
                // automatic city code gets Location.Auto.
                if (Location.isAutomaticCityCode(profile.getCityCode())) {
                    profile.location = Location.Auto;
                    hasAutomaticProfile = true;
                } else if (profile.isRelay()) {
                    profile.location = null;
                } else {
                    // When no location has this city code, location stays null and no flag is set.
                    profile.location = cityCodeLocationArrayMap.get(profile.getCityCode());
                    if (profile.location != null) {
                        if (profile.location.isBuiltin()) {
                            hasBuiltinProfiles = true;
                        } else if (profile.location.isCustom()) {
                            hasCustomProfiles = true;
                        }
                    }
                }
            }
        }
    }

    private void sortProfiles() {
        if (profileArrayList != null) {
            Collections.sort(profileArrayList);
        }
    }

    public boolean hasLicense() {
        return hasLicense;
    }

    public void setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    /**
     * Stores the maps as given, then indexes the services by key so applyServicesToProfiles can
     * resolve them.
     */
    public void setInfo(ArrayMap<String, ArraySet<String>> profileKeyClientMacSetMap,
                        ArrayMap<String, String> clientMacProfileKeyMap,
                        ArrayMap<String, ArraySet<String>> profileKeyServiceSetMap,
                        ArrayMap<String, ArrayList<AccessPoint>> profileKeyAPListMap,
                        ArrayList<Service> orderedAvailableServices) {
        this.profileKeyClientMacSetMap = profileKeyClientMacSetMap;
        this.clientMacProfileKeyMap = clientMacProfileKeyMap;
        this.profileKeyServiceSetMap = profileKeyServiceSetMap;
        this.profileKeyAPListMap = profileKeyAPListMap;
        this.orderedAvailableServices = orderedAvailableServices;

        if (orderedAvailableServices != null) {
            availableServiceMap.clear();
            for (Service service : orderedAvailableServices) {
                availableServiceMap.put(service.getKey(), service);
            }
        }
    }

    private void applyClientsToProfiles() {
        if (profileArrayList != null) {
            for (Profile profile : profileArrayList) {
                // A profile whose key has no entry gets null, not an empty set.
                profile.clientMacArraySet = (profileKeyClientMacSetMap != null) ? profileKeyClientMacSetMap.get(profile.keyString) : null;
            }
        }
    }

    /**
     * Rebuilds each profile's service list from the set of service keys stored for its key. Keys
     * not found in availableServiceMap are skipped, and the list is sorted by Service's natural
     * order. Each service found is linked back to the profile, so a service key shared by two
     * profiles ends up linked to the later one.
     */
    private void applyServicesToProfiles() {
        ArraySet<String> serviceKeys;
        if (profileArrayList != null) {
            for (Profile profile : profileArrayList) {
                profile.serviceArrayList.clear();
                serviceKeys = (profileKeyServiceSetMap != null) ? profileKeyServiceSetMap.get(profile.keyString) : null;
                if (serviceKeys != null) {
                    for (String serviceKey : serviceKeys) {
                        Service service = availableServiceMap.get(serviceKey);
                        if (service != null) {
                            profile.serviceArrayList.add(service);
                            service.setLinkedProfile(profile);
                        }
                    }
                    Collections.sort(profile.serviceArrayList);
                }
            }
        }
    }

    private void applyAccessPointsToProfiles() {
        if (profileArrayList != null) {
            for (Profile profile : profileArrayList) {
                // A profile whose key has no entry gets null, not an empty list.
                profile.accessPointArrayList = (profileKeyAPListMap != null) ? profileKeyAPListMap.get(profile.keyString) : null;
            }
        }
    }

    public ArrayMap<String, String> getClientMacProfileKeyMap() {
        return clientMacProfileKeyMap;
    }

    public ArrayList<Service> getOrderedAvailableServices() {
        return orderedAvailableServices;
    }

    public ArrayMap<String, ArrayList<AccessPoint>> getProfileKeyAPListMap() {
        return profileKeyAPListMap;
    }

    /**
     * Builds the key used by all per-profile maps: the city code and id joined by a hyphen. For
     * example, "abc" and 7 give "abc-7". Locale.ENGLISH keeps the id in ASCII digits whatever the
     * device locale is.
     */
    public static String createProfileKey(String cityCode, int id) {
        return String.format(Locale.ENGLISH, "%s-%d", cityCode, id);
    }

    /**
     * A copy of a location tagged with the list group it is shown in; this group type is separate
     * from the location's own kind.
     */
    public static class SelectableLocation extends Location {

        private final Type type;

        public SelectableLocation(Location location, Type type) {
            super(location);
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        public enum Type {
            Automatic, Relay, Custom, SuggestedBuiltin, Builtin
        }
    }

    public static class Location extends SpeedFusionCloudLocation {
        /**
         * A single shared instance is given to every profile with an automatic city code. Its
         * latency of 0 counts as known.
         */
        public static final Location Auto =  new Location(Type.Auto, "", "Automatic", "Automatic", "Automatic", 0);

        /**
         * Returns null when required text is missing: a relay needs a city code and a name, and
         * any other location also needs a city name and a country-city name. Non-relay locations
         * are Auto for an automatic city code, otherwise Custom or Builtin according to isCustom.
         */
        public static Location create(String cityCode,
                                      String countryCityName,
                                      String name,
                                      String cityName,
                                      Integer latency,
                                      boolean isCustom,
                                      boolean isRelay) {
            Location location = null;
            if (isRelay) {
                if (cityCode != null && name != null) {
                    location = new Location(Type.Relay, cityCode, countryCityName, cityName, name, latency);
                }
            } else {
                Type type = isAutomaticCityCode(cityCode) ? Type.Auto : isCustom ? Type.Custom : Type.Builtin;
                if (cityCode != null && name != null && cityName != null && countryCityName != null) {
                    location = new Location(type, cityCode, countryCityName, cityName, name, latency);
                }
            }
            return location;
        }

        private Location(Type type, String cityCode, String countryCityName, String cityName, String name, Integer latency) {
            super(type, cityCode, countryCityName, cityName, name, latency);
        }

        /**
         * Copy constructor used by SelectableLocation. The int latency is boxed back unchanged, so
         * an unknown latency stays unknown.
         */
        Location(Location location) {
            super(location.type, location.cityCode, location.countryCityName, location.cityName, location.name, location.latency);
        }
    }

    public static class Profile extends SpeedFusionCloudProfile {
        public Profile(int id,
                       String name,
                       String cityCode,
                       boolean mainTunnelEnabled,
                       boolean isRelay,
                       String relayJoinCode,
                       String tunnelName,
                       int tunnelId,
                       Integer[] tunnelChain) {
            super(id, name, cityCode, mainTunnelEnabled, isRelay, relayJoinCode, tunnelName, tunnelId, tunnelChain);
        }
    }

    public static class Service extends SpeedFusionCloudService {
        public Service(int order, String key, String name) {
            super(order, key, name);
        }
    }

    public static class AccessPoint extends SpeedFusionCloudAccessPoint {
        public AccessPoint(String ssid, String referenceSSID) {
            super(ssid, referenceSSID);
        }
    }
}
