package com.dralenia.android.routerutility.cmd;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.util.JSONObjectHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command that handles the profile creation/deletion from the router's
 * {@code api.cgi}.
 */
public class RUSpeedFusionCloudProfileConfigCommand extends RUBaseCommand {

    /**
     * Create the profile.
     *
     * @param queue       The request queue for volley.
     * @param tag         The tag attached to the volley request.
     * @param host        The routers API url.
     * @param profileName The name for the new profile.
     * @param tunnelName  The SpeedFusion tunnel name that the profile is going to join.
     * @param cityCode    The city code of the location.
     * @param relayJoinCode The relay join code, {@code null} if the profile is not a relay.
     * @param firmwareVersion   The router's firmware if known.
     * @param listener   The listener to be call on success and fail.
     */
    public static void create(RequestQueue queue, Object tag,
                              String host, final String profileName, final String tunnelName,
                              final String cityCode, final String relayJoinCode, final SystemDetails.Version firmwareVersion, final Listener listener) {

        // firmwareVersion must not be null here, unlike in the query commands.
        final boolean is830OrAbove = firmwareVersion.greaterOrEqualTo(8, 3, 0);
        final String url = host;
        final boolean isRelay = relayJoinCode!=null;

        // The router's system time is fetched first because the instant-apply object added to the
        // request needs it; a failure there is passed straight to the listener.
        RUGetSystemTimeCommand.request(queue,tag,host, new RUGetSystemTimeCommand.OnRequestListener(){
            @Override
            public void onSuccess(long time) {
                String host = url + "/cgi-bin/MANGA/api.cgi";
                String func = is830OrAbove?"config.speedfusionConnect.profile":"config.pepvpn.profile";
                String propKey = is830OrAbove?"speedfusionConnectRelay":"homeSharing";
                JSONObject req = new JSONObject();
                JSONArray array = new JSONArray();
                JSONObject prop = new JSONObject();
                JSONObject relay = new JSONObject();
                try {
                    prop.put("enable", true);
                    prop.put("name", profileName);
                    // A relay profile sends its join code in place of a city code.
                    if(isRelay){
                        relay.put("joinCode", relayJoinCode);
                        prop.put(propKey,relay);
                    }else {
                        prop.put("cityCode", cityCode);
                    }
                    // prop is added to the array before the tunnel fields are set; this still
                    // works because the array holds the same object.
                    array.put(prop);
                    // On 8.3.0 and later the tunnel is nested by name and the list is sent with
                    // action "add"; older firmware takes the tunnel name flat under "pepvpn".
                    if(is830OrAbove){
                        JSONObject tunnel = new JSONObject();
                        tunnel.put("name", tunnelName);
                        prop.put("tunnel", tunnel);
                        req.put("action", "add");
                        req.put("list", array);
                    }
                    else {
                        prop.put("tunnelName", tunnelName);
                        req.put("speedfusionCloud",true);
                        req.put("sfwan", true);
                        req.put("pepvpn", array);
                    }
                    req.put("func", func);
                    // A JSONException here is ignored, so the request is still sent with whatever
                    // fields were already set.
                    JSONObjectHelper.putInstantApplyObject(req,time);
                } catch (JSONException e) {}

                BaseJsonObjectRequest request = new BaseJsonObjectRequest(host, req,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (TextUtils.equals(JSONObjectHelper.getString(response,"stat",null), "ok")) {
                                    listener.onSuccess();
                                } else {
                                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                listener.onFailed(ResponseCode.NETWORK_ERROR);
                            }
                        }
                );
                request.setTag(tag);
                queue.add(request);
            }
            @Override
            public void onFailed(ResponseCode code) {
                listener.onFailed(code);
            }
        });
    }

    /**
     * Send request to delete profile from the router.
     *
     * @param queue       The request queue for volley.
     * @param tag         The tag attached to the volley request.
     * @param host        The routers API url.
     * @param profileId   The id of the profile to be deleted.
     * @param profileName The name linked to the profile to be deleted.
     * @param firmwareVersion The router's firmware version.
     * @param listener   The listener to be call on success and fail.
     */
    public static void remove(RequestQueue queue, Object tag,
                                String host, final int profileId, final String profileName, final SystemDetails.Version firmwareVersion, final Listener listener) {

        // firmwareVersion must not be null here.
        final boolean is830OrAbove = firmwareVersion.greaterOrEqualTo(8, 3, 0);
        final String url = host;

        RUGetSystemTimeCommand.request(queue,tag,host, new RUGetSystemTimeCommand.OnRequestListener(){
            @Override
            public void onSuccess(long time) {
                String host = url + "/cgi-bin/MANGA/api.cgi";
                // On 8.3.0 and later deletion uses the same func as creation and is told apart by
                // action "remove"; older firmware has its own delete func.
                String func = is830OrAbove?"config.speedfusionConnect.profile":"config.pepvpn.profile.delete";
                JSONObject req = new JSONObject();
                try {
                    // Both id and name are sent for every firmware version.
                    req.put("id", profileId);
                    req.put("name", profileName);
                    if(is830OrAbove){
                        req.put("action", "remove");
                    }
                    req.put("func", func);
                    JSONObjectHelper.putInstantApplyObject(req,time);
                } catch (JSONException e) {}

                BaseJsonObjectRequest request = new BaseJsonObjectRequest(host, req,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (TextUtils.equals(JSONObjectHelper.getString(response,"stat",null), "ok")) {
                                    listener.onSuccess();
                                } else {
                                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                listener.onFailed(ResponseCode.NETWORK_ERROR);
                            }
                        }
                );
                request.setTag(tag);
                queue.add(request);
            }
            @Override
            public void onFailed(ResponseCode code) {
                listener.onFailed(code);
            }
        });
    }
    /**
     * The listeners.
     */
    public interface Listener {
        /**
         * Call on success.
         */
        void onSuccess();

        /**
         * Call on fail.
         *
         * @param code The state code.
         */
        void onFailed(ResponseCode code);
    }
}
