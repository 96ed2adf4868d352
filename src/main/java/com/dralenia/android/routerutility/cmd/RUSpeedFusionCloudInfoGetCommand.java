package com.dralenia.android.routerutility.cmd;

import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.util.JSONObjectHelper;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command that gets SpeedFusion Cloud information from the router's {@code api.cgi}.
 * <p>
 * The information includes the client association, the enabled services, the access points
 * and the available service list.
 */
public class RUSpeedFusionCloudInfoGetCommand extends RUBaseCommand {

    /**
     * The minimum SAAS version.
     */
    public final static SystemDetails.Version minSAASVersion = new SystemDetails.Version(8, 1, 1);

    /**
     * Request the SpeedFusion information from the router.
     *
     * @param queue The request queue for volley.
     * @param tag   The tag attached to the volley request.
     * @param host  The routers API url.
     * @param firmwareVersion The firmware version, {@code null} for unknown
     * @param listener The listener to be call on success and fail.
     */
    public static void request(RequestQueue queue, Object tag, String host,
                               SystemDetails.Version firmwareVersion, Listener listener) {
        BaseJsonObjectRequest request = RUSpeedFusionCloudInfoGetCommand.buildRequest(host, firmwareVersion, listener);
        request.setTag(tag);
        queue.add(request);
    }

    /**
     * Build the volley http request.
     *
     * @param host  The routers API url.
     * @param listener     The listener to be call on success and fail.
     * @return The request.
     */
    private static BaseJsonObjectRequest buildRequest(String host, SystemDetails.Version firmwareVersion, final Listener listener) {
        // A null firmware version counts as 8.3.0 or later, so unknown firmware is sent the
        // speedfusionConnect query rather than the older speedfusionCloud one.
        final boolean isBelow830 = firmwareVersion!=null && (firmwareVersion.smallerThan(8, 3, 0));

        host += "/cgi-bin/MANGA/api.cgi";
        host += isBelow830 ? "?func=config.speedfusionCloud&reference=yes" : "?func=config.speedfusionConnect&reference=yes";
        return new BaseJsonObjectRequest(host, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response is parsed before stat is checked; the helper getters are
                        // given possibly null objects throughout, so a missing "response" or array
                        // only yields null maps rather than an exception here.
                        String stat = JSONObjectHelper.getString(response,"stat",null);
                        JSONObject responseObject = JSONObjectHelper.getObject(response, "response");
                        if (TextUtils.equals(stat, "ok")) {
                            ArrayMap<String, String> clientProfileMap = new ArrayMap<>();
                            // clientProfileMap is filled as a side output of parseClients, so it
                            // must be created before this call and is passed to the listener
                            // afterwards.
                            ArrayMap<String, ArraySet<String>> clientMap = parseClients(
                                    JSONObjectHelper.getArray(responseObject, "client"),
                                    clientProfileMap
                            );

                            ArrayMap<String, ArraySet<String>> serviceMap = parseEnabledServices(
                                    JSONObjectHelper.getArray(responseObject, "saas")
                            );

                            ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> accessPointMap = parseAccessPoints(
                                    JSONObjectHelper.getArray(responseObject, "accessPoint")
                            );

                            // Available services come from the "reference" object, which is only
                            // present because the query asks for reference=yes.
                            JSONObject reference = JSONObjectHelper.getObject(responseObject, "reference");
                            ArrayList<SpeedFusionCloud.Service> serviceType = parseAvailableServices(
                                    JSONObjectHelper.getObject(reference, "saas")
                            );
                            // Any of the five arguments may be null when the matching key is
                            // absent from the response; listeners must handle that.
                            listener.onSuccess(clientMap, clientProfileMap, serviceMap, accessPointMap, serviceType);
                        } else {
                            // A missing code reads as 0 and falls through to INVALID_RESPONSE.
                            int stateCode = JSONObjectHelper.getInt(response,"code",0);
                            // A 404 code is reported as a missing SpeedFusion Cloud license.
                            if(stateCode == 404){
                                listener.onLicenseRequired();
                            }
                            else{
                                listener.onFailed(ResponseCode.INVALID_RESPONSE);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailed(ResponseCode.NETWORK_ERROR);
                    }
                });
    }

    /**
     * Parse the device list from json.
     *
     * @param jDevList  The json array listing devices and they maps to profiles.
     * @param output Output param. It maps client mac address to profile key.
     *
     * @return The device list.
     */
    private static ArrayMap<String, ArraySet<String>> parseClients(JSONArray jDevList, ArrayMap<String, String> output) {
        // A null array gives a null map, not an empty one, and leaves the output map untouched.
        if (jDevList == null) return null;

        ArrayMap<String, ArraySet<String>> map = new ArrayMap<>();

        // The output map is cleared only once the array is known to exist, so a null array keeps
        // any previous contents.
        output.clear();

        for (int i = 0, isz = jDevList.length(); i < isz; i++) {
            try {
                JSONObject jDev = jDevList.getJSONObject(i);
                String mac = JSONObjectHelper.getString(jDev,"mac",null);
                String cityCode = JSONObjectHelper.getString(jDev,"cityCode",null);
                // A missing tunnelId defaults to 1, so entries without it join the first tunnel's
                // profile key.
                int tunnelId = JSONObjectHelper.getInt(jDev,"tunnelId",1);
                // Unlike the other parsers, an empty city code and a non-positive tunnel id are
                // accepted here.
                if (mac == null || mac.isEmpty() || cityCode == null) continue;
                String key = SpeedFusionCloud.createProfileKey(cityCode, tunnelId);
                ArraySet<String> list = map.get(key);
                if (list == null) {
                    list = new ArraySet<>();
                    map.put(key, list);
                }
                // The set holds the upper-cased MAC, but the output map is keyed by the MAC as
                // received; lookups by MAC must use the router's casing.
                list.add(mac.toUpperCase());
                // A MAC listed twice keeps only its last profile key in the output map while
                // staying in every profile's set.
                output.put(mac, key);
            } catch (JSONException e) {
                // ignore
            }
        }

        return map;
    }

    /**
     * Parse enabled service from json.
     *
     * @param jServiceList  The json array listing services and the profiles they are enabled in.
     *
     * @return The services map. It maps profile key to enabled service type ids.
     */
    private static ArrayMap<String, ArraySet<String>> parseEnabledServices(JSONArray jServiceList) {
        if (jServiceList == null) return null;

        ArrayMap<String, ArraySet<String>> map = new ArrayMap<>();

        for (int i = 0, isz = jServiceList.length(); i < isz; i++) {
            try {
                JSONObject jService = jServiceList.getJSONObject(i);
                String serviceType = JSONObjectHelper.getString(jService,"service",null);
                String cityCode = JSONObjectHelper.getString(jService,"cityCode",null);
                int tunnelId = JSONObjectHelper.getInt(jService,"tunnelId",1);
                // Entries with no service, no city code or a tunnel id of zero or below are
                // skipped; a missing tunnelId still counts as 1.
                if (serviceType == null || serviceType.isEmpty() || cityCode == null || cityCode.isEmpty() || tunnelId <= 0) continue;
                String key = SpeedFusionCloud.createProfileKey(cityCode, tunnelId);
                ArraySet<String> list = map.get(key);
                if (list == null) {
                    list = new ArraySet<>();
                    map.put(key, list);
                }
                list.add(serviceType);
            } catch (JSONException e) {
                // ignore
            }
        }

        return map;
    }

    /**
     * Parse available access point from json.
     *
     * @param jAPList  The json array listing picked access points and profiles they are in.
     *
     * @return The access points map. It maps profile key to a list of access points.
     */
    private static ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> parseAccessPoints(JSONArray jAPList) {
        if (jAPList == null) return null;

        ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> map = new ArrayMap<>();
        // Each new list is also kept here so every profile's list is sorted once after all entries
        // are added.
        ArrayList<ArrayList<SpeedFusionCloud.AccessPoint>> profileAPLists = new ArrayList<>();

        for (int i = 0, isz = jAPList.length(); i < isz; i++) {
            JSONObject jAP;
            try {
                jAP = jAPList.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }

            String ssid = JSONObjectHelper.getString(jAP,"ssid",null);
            String physicalSSid = JSONObjectHelper.getString(jAP,"referenceSsid",null);
            String cityCode = JSONObjectHelper.getString(jAP,"cityCode",null);
            int tunnelId = JSONObjectHelper.getInt(jAP,"tunnelId",1);
            // Both the SSID and its reference SSID must be non-empty; an empty city code is still
            // accepted.
            if (ssid == null || ssid.isEmpty() || physicalSSid == null || physicalSSid.isEmpty()
                    || cityCode == null || tunnelId <= 0 ) continue;
            String key = SpeedFusionCloud.createProfileKey(cityCode, tunnelId);
            ArrayList<SpeedFusionCloud.AccessPoint> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>();
                map.put(key, list);
                profileAPLists.add(list);
            }
            list.add(new SpeedFusionCloud.AccessPoint(ssid, physicalSSid));
        }

        for (ArrayList<SpeedFusionCloud.AccessPoint> aps : profileAPLists) {
            // Sorting relies on AccessPoint's natural ordering, so each profile's list is
            // independent of the router's order.
            Collections.sort(aps);
        }

        return map;
    }

    /**
     * Parse the available service types from json.
     *
     * @param json  The json object listing available services.
     *
     * @return The available service list. It is order as the router list order.
     */
    private static ArrayList<SpeedFusionCloud.Service> parseAvailableServices(JSONObject json) {
        // A null object or missing "order" gives a null list rather than an empty one.
        String[] order = JSONObjectHelper.getStringArray(json, "order");
        if (order == null) return null;

        ArrayList<SpeedFusionCloud.Service> serviceList = new ArrayList<>();

        for (int i = 0; i < order.length; i++) {
            String key = order[i];
            if (key == null) continue;
            JSONObject services = JSONObjectHelper.getObject(json, key);
            String name = JSONObjectHelper.getString(services, "name", null);
            if (name == null) continue;
            // The index stored is the position in "order", so skipped entries leave gaps; e.g. if
            // the second of three keys has no name, the kept services get 0 and 2.
            serviceList.add(new SpeedFusionCloud.Service(i, key, name));
        }

        return serviceList;
    }

    /**
     * The listeners.
     */
    public interface Listener {
        /**
         * Call on succes.
         *
         * @param devMap The devices map. It maps profile key to a list of devices.
         * @param deviceProfileMap The devices map. It maps devices' mac address to its profile.
         * @param serviceTypeMap The services map. It maps profile key to enabled service types.
         * @param accessPointMap The access point map. It maps profile key to available access points.
         * @param serviceList The available service list.
         */
        void onSuccess(ArrayMap<String, ArraySet<String>> devMap,
                       ArrayMap<String, String> deviceProfileMap,
                       ArrayMap<String, ArraySet<String>> serviceTypeMap,
                       ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> accessPointMap,
                       ArrayList<SpeedFusionCloud.Service> serviceList);

        /**
         * Call when connot find license for that device
         */
        void onLicenseRequired();
        /**
         * CAll on fail
         *
         * @param code the state code
         */
        void onFailed(ResponseCode code);
    }
}
