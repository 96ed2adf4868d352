/*
 * Downloads one of the router's event logs as JSON and turns each line into a DeviceEventLog. The
 * Type enum chooses which log by supplying the func form value posted to api.cgi. A reply whose
 * stat is "ok" has its response.log string array converted in order, and entries that
 * DeviceEventLog rejects are skipped. Other stat values, malformed JSON, a null reply and
 * transport errors each map to a different ResponseCode.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.DeviceEventLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RUGetEventLogCommand extends RUBaseCommand {

    /**
     * func is the value posted to the router, and name is the label returned by toString.
     * Type.valueOf still needs the constant name, such as PEPVPN, not the label.
     */
    public enum Type {
        DEVICE("status.log", "Device type"),
        PEPVPN("status.pepvpn.log", "PepVPN type"),
        FIREWALL("status.firewall.log", "Firewall type");

        private final String func;
        private final String name;

        Type(String func, String name) {
            this.func = func;
            this.name = name;
        }

        @Override public String toString() {
            return name;
        }

        /**
         * Scans values() instead of indexing, so an out-of-range ordinal such as -1 or 3 falls
         * back to DEVICE rather than throwing. For example, get(1) returns PEPVPN.
         */
        public static Type get(int ordinal) {
            for (Type t : values()) {
                if(t.ordinal() == ordinal) {
                    return t;
                }
            }
            return DEVICE;
        }
    }

    /**
     * type must not be null, because buildRequest reads type.func.
     */
    static void request(@NonNull RequestQueue queue, @NonNull Object tag, @NonNull String baseUrl, Type type,
                        @NonNull OnRequestListener listener) {
        FormJsonObjectRequest request = buildRequest(baseUrl, type, listener);
        request.setTag(tag);
        queue.add(request);
    }

    @VisibleForTesting
    static FormJsonObjectRequest buildRequest(String baseUrl, Type type, final OnRequestListener listener) {

        String url = baseUrl + "/cgi-bin/MANGA/api.cgi";

        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("func", type.func);

        return new FormJsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override public void onResponse(JSONObject response) {
                        // A null parsed body is reported as NO_RESPONSE, which is kept apart from
                        // a malformed one.
                        if (response != null) {
                            try {
                                // Any stat other than "ok" is read as an expired or missing
                                // session and reported as REQUIRE_LOGIN. A missing stat key throws
                                // JSONException, which leads to INVALID_RESPONSE instead.
                                if (response.getString("stat").equals("ok")) {
                                    List<DeviceEventLog> logList = new ArrayList<>();
                                    // Even with stat "ok", a missing response object or log array
                                    // throws JSONException, so the whole call fails rather than
                                    // returning a partial list.
                                    JSONArray logs = response.getJSONObject("response").getJSONArray("log");
                                    for (int i = 0, len = logs.length(); i < len; i++) {
                                        try {
                                            // Only IllegalArgumentException from the constructor
                                            // is swallowed here, so bad entries shrink the list
                                            // while the order of the rest is kept.
                                            logList.add(new DeviceEventLog(logs.getString(i)));
                                        } catch (IllegalArgumentException e) {
                                            // ignore
                                        }
                                    }
                                    // An empty log array still succeeds, with an empty list.
                                    listener.onSuccess(logList);
                                } else {
                                    listener.onFailed(ResponseCode.REQUIRE_LOGIN);
                                }
                            } catch (JSONException e) {
                                listener.onFailed(ResponseCode.INVALID_RESPONSE);
                            }
                        } else {
                            listener.onFailed(ResponseCode.NO_RESPONSE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        // The VolleyError is dropped, so callers cannot tell a timeout from an
                        // HTTP error.
                        listener.onFailed(ResponseCode.NETWORK_ERROR);
                    }
                });
    }

    interface OnRequestListener {
        void onSuccess(List<DeviceEventLog> logList);
        void onFailed(ResponseCode responseCode);
    }
}
