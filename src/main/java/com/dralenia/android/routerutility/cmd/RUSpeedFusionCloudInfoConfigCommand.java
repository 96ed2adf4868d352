/*
 * Sends one JSON POST that assigns a profile to a set of targets, or removes one from them. The
 * targets are client MAC addresses, access points keyed by SSID, and services keyed by service
 * key. addOrReplace and remove both call config, which picks older func and key names when the
 * version is below 8.3.0, builds one item per target, and sends only if at least one target list
 * is non-empty. Every item takes its profile fields from createItemJSONObject, so all targets in
 * one call share the same profile.
 */
package com.dralenia.android.routerutility.cmd;

import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.util.JSONObjectHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RUSpeedFusionCloudInfoConfigCommand extends RUBaseCommand {

    /**
     * Builds the profile part of each item. A relay profile with a join code goes under a relay
     * key whose name depends on isLegacy; otherwise the profile's cityCode is used, and tunnelId
     * is added either way. A null profile, as in remove, yields an empty object, so each item then
     * carries only its target field.
     */
    private static JSONObject createItemJSONObject(SpeedFusionCloud.Profile currentProfile, boolean isLegacy) {
        JSONObject profileObject = new JSONObject();

        try {
            if (currentProfile != null) {
                // A relay profile without a join code falls through to the cityCode branch.
                if (currentProfile.isRelay() && currentProfile.getRelayJoinCode() != null) {
                    String key;
                    if (isLegacy) {
                        key = "homeSharing";
                    } else {
                        key = "speedfusionConnectRelay";
                    }
                    JSONObject relayObject = new JSONObject();
                    relayObject.put("joinCode", currentProfile.getRelayJoinCode());
                    profileObject.put(key, relayObject);
                } else {
                    profileObject.put("cityCode", currentProfile.getCityCode());
                }
                profileObject.put("tunnelId", currentProfile.getTunnelId());
            }
        } catch (JSONException ignored) {}

        return profileObject;
    }

    private static void config(RequestQueue queue, Object tag, String urlPrefix, final String action, SpeedFusionCloud.Profile currentProfile, ArraySet<String> macArray, ArrayList<SpeedFusionCloud.AccessPoint> accessPointArray, ArrayList<SpeedFusionCloud.Service> serviceArray, final SystemDetails.Version version, final OnRequestListener listener) {
        // A null version counts as current, so the newer func and key names are used.
        boolean isLegacy = false;
        if (version != null) {
            if (version.smallerThan(8,3,0)) isLegacy = true;
        }

        String url = urlPrefix + "/cgi-bin/MANGA/api.cgi";
        String func;
        if (isLegacy) {
            func = "config.speedfusionCloud";
        } else {
            func = "config.speedfusionConnect";
        }

        JSONObject requestObject = new JSONObject();

        try {
            requestObject.put("func", func);
            requestObject.put("action", action);
            // Each list is added only when it is non-empty, so the key count beyond func and
            // action shows how many target kinds are present.
            if (macArray != null && !macArray.isEmpty()) {
                JSONArray clientArray = new JSONArray();
                for (String mac : macArray) {
                    // A fresh profile object is built for each item because each one gets its own
                    // target field added to it.
                    JSONObject clientObject = createItemJSONObject(currentProfile, isLegacy);
                    clientObject.put("mac", mac);
                    clientArray.put(clientObject);
                }
                requestObject.put("client", clientArray);
            }
            if (accessPointArray != null && !accessPointArray.isEmpty()) {
                JSONArray accessPointJSONArray = new JSONArray();
                for (SpeedFusionCloud.AccessPoint accessPoint : accessPointArray) {
                    JSONObject accessObject = createItemJSONObject(currentProfile, isLegacy);
                    accessObject.put("ssid", accessPoint.getSSID());
                    accessObject.put("referenceSsid", accessPoint.getReferenceSSID());
                    accessPointJSONArray.put(accessObject);
                }
                requestObject.put("accessPoint", accessPointJSONArray);
            }
            if (serviceArray != null && !serviceArray.isEmpty()) {
                JSONArray serviceJSONArray = new JSONArray();
                for (SpeedFusionCloud.Service service : serviceArray) {
                    JSONObject serviceObject = createItemJSONObject(currentProfile, isLegacy);
                    serviceObject.put("service", service.getKey());
                    serviceJSONArray.put(serviceObject);
                }
                requestObject.put("saas", serviceJSONArray);
            }
        } catch (JSONException ignored) {}

        // Only "func" and "action" present means there is nothing to configure
        if (requestObject.length() > 2) {
            BaseJsonObjectRequest request = new BaseJsonObjectRequest(url, requestObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A stat other than ok, or no stat at all, gives INVALID_RESPONSE.
                    String status = JSONObjectHelper.getString(response, "stat", null);
                    if (TextUtils.equals(status, "ok")) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed(ResponseCode.INVALID_RESPONSE);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onFailed(ResponseCode.NETWORK_ERROR);
                }
            });
            request.setTag(tag);
            queue.add(request);
        } else {
            // Reached when every target list is null or empty, for example remove with no MACs,
            // access points or services; no request is sent.
            listener.onFailed(ResponseCode.UNKNOWN_ERROR);
        }
    }

    public static void addOrReplace(RequestQueue queue, Object tag, String urlPrefix, SpeedFusionCloud.Profile currentProfile, ArraySet<String> macArray, ArrayList<SpeedFusionCloud.AccessPoint> accessPointArray, ArrayList<SpeedFusionCloud.Service> serviceArray, SystemDetails.Version version, OnRequestListener listener) {
        // update is the action for both adding and replacing, and the given profile is copied into
        // every item.
        config(queue, tag, urlPrefix, "update", currentProfile, macArray, accessPointArray, serviceArray, version, listener);
    }

    public static void remove(RequestQueue queue, Object tag, String urlPrefix, ArraySet<String> macArray, ArrayList<SpeedFusionCloud.AccessPoint> accessPointArray, ArrayList<SpeedFusionCloud.Service> serviceArray, SystemDetails.Version version, OnRequestListener listener) {
        // remove passes no profile, so each item holds only its mac, its ssid and reference ssid,
        // or its service key.
        config(queue, tag, urlPrefix, "remove", null, macArray, accessPointArray, serviceArray, version, listener);
    }
}
