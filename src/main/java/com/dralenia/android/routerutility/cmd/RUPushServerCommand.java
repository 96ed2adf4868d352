/*
 * Talks to a separate server at server plus /reg through three form POSTs, each chosen by its
 * action field. seek sends the app's platform, model, optional name and version under a tid key.
 * fetch reads back a map of sn to type for that key, and update sends such a map. Every reply is
 * judged by its stat field, with ok meaning success, so a caller can fetch the map, change it and
 * send it back with registerDevices.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RUPushServerCommand extends RUBaseCommand {

    private static final String path = "/reg";

    /**
     * The event values are distinct powers of two, so several can be combined in one int with
     * bitwise OR; for example, STARTUP_EVENT | WAN_EVENT is 3.
     */
    static final int STARTUP_EVENT = 1;
    static final int WAN_EVENT = 2;
    static final int SPEEDFUSION_EVENT = 4;

    /**
     * Used only by fetchDevices, because that is the one action that returns data; the other two
     * report through the plain OnRequestListener.
     */
    public interface OnPushServerFetchRequestListener {
        void onSuccess(Map<String, Integer> deviceMap);
        void onFailed(ResponseCode responseCode);
    }

    static void register(String server, RequestQueue requestQueue, Object tag, String pushTIDKey, String platform, String appModel, String appName,
                         String appVersion, int appBuild, final OnRequestListener listener) {
        FormJsonObjectRequest request = buildRegisterRequest(server, pushTIDKey, platform, appModel, appName, appVersion, appBuild, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private static FormJsonObjectRequest buildRegisterRequest(String server, String pushTIDKey, String platform, String appModel, String appName,
                                                              String appVersion, int appBuild, final OnRequestListener listener) {
        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("action", "seek");
        parameters.put("platform", platform);
        parameters.put("tid", pushTIDKey);
        parameters.put("dev_model", appModel);

        // dev_name is added only when a name is given; the other fields are added unconditionally.
        if (appName != null) {
            parameters.put("dev_name", appName);
        }

        parameters.put("app_version", appVersion);
        parameters.put("app_build", String.valueOf(appBuild));

        return new FormJsonObjectRequest(Request.Method.POST, server + path, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String stat = response.getString("stat");

                    // Any stat other than ok gives REQUEST_FAILED, and a reply without stat falls
                    // through to INVALID_RESPONSE.
                    if (stat.equals("ok")) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed(ResponseCode.REQUEST_FAILED);
                    }
                } catch (JSONException e) {
                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

    static void fetchDevices(String server, RequestQueue requestQueue, Object tag, String pushTIDKey, String platform,
                             final OnPushServerFetchRequestListener listener) {
        FormJsonObjectRequest request = buildFetchRequest(server, pushTIDKey, platform, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private static FormJsonObjectRequest buildFetchRequest(String server, String pushTIDKey, String platform,
                                                           final OnPushServerFetchRequestListener listener) {
        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("action", "fetch");
        parameters.put("tid", pushTIDKey);
        parameters.put("platform", platform);

        return new FormJsonObjectRequest(Request.Method.POST, server + path, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String stat = response.getString("stat");

                    if (stat.equals("ok")) {
                        // Each entry must hold sn as a string and type as an int; one bad entry
                        // fails the whole fetch.
                        JSONArray jsonArray = response.getJSONArray("device");
                        HashMap<String, Integer> hashMap = new HashMap<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);

                            // Entries that share an sn collapse to one key, and the later type
                            // wins. For example, [{sn:A,type:1},{sn:A,type:4}] yields {A=4}.
                            hashMap.put(
                                    object.getString("sn"),
                                    object.getInt("type")
                            );
                        }

                        listener.onSuccess(hashMap);
                    } else {
                        listener.onFailed(ResponseCode.REQUEST_FAILED);
                    }
                } catch (JSONException e) {
                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

    /**
     * deviceMap is read once while the body is built, so later changes to it do not affect the
     * queued request.
     */
    static void registerDevices(String server, RequestQueue requestQueue, Object tag, String pushTIDKey, String platform,
                                Map<String, Integer> deviceMap, OnRequestListener listener) {
        FormJsonObjectRequest request = buildRegisterDevicesRequest(server, pushTIDKey, platform, deviceMap, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private static FormJsonObjectRequest buildRegisterDevicesRequest(
            String server, String pushTIDKey, String platform, Map<String, Integer> deviceMap,
            final OnRequestListener listener) {
        // Unlike the other two actions, the body is a JSONObject, so reg_sn can be sent as an
        // array of strings.
        JSONObject body = new JSONObject();

        try {
            JSONArray jsonArray=  new JSONArray();

            // An empty map still sends update, with an empty reg_sn array.
            for (String SN : deviceMap.keySet()) {
                // Each device is flattened to the form sn|type; for example, key AB12 with value 4
                // becomes "AB12|4".
                String reg = String.format("%s|%d", SN, deviceMap.get(SN));
                jsonArray.put(reg);
            }

            body.put("action", "update");
            body.put("platform", platform);
            body.put("tid", pushTIDKey);
            body.put("reg_sn", jsonArray);
        }  catch(JSONException ignored) {}

        return new FormJsonObjectRequest(Request.Method.POST, server + path, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String stat = response.getString("stat");

                    if (stat.equals("ok")) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed(ResponseCode.REQUEST_FAILED);
                    }
                } catch (JSONException e) {
                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }
}
