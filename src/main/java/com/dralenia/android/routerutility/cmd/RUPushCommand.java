/*
 * Reads and writes one yes/no setting through the router's JSON API under func config.event.push.
 * Writing takes two requests in series, the clock lookup and then a form POST. Reading is a single
 * GET. Both replies go through getEnabled, which gives separate response codes for a missing
 * reply, a stat other than ok, and malformed JSON.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class RUPushCommand extends RUBaseCommand {

    public interface OnRequestListener {
        void onSuccess(boolean enable);
        void onFailed(ResponseCode responseCode);
    }

    static void request(RequestQueue requestQueue, final Object tag, final String urlPrefix,
                        final boolean enable, final OnRequestListener listener) {
        // Writing the setting first fetches the router clock, which is sent as "_apply"; if that
        // lookup fails, its response code goes to the caller unchanged and no write is sent.
        RUGetSystemTimeCommand.request(requestQueue, tag, urlPrefix, new RUGetSystemTimeCommand.OnRequestListener() {
            @Override
            public void onSuccess(long systemTime) {
                // Runs only after the clock lookup succeeds, so systemTime is the router's own
                // value.
                FormJsonObjectRequest request = buildRequest(urlPrefix, enable, systemTime, listener);
                request.setTag(tag);
                requestQueue.add(request);
            }

            @Override
            public void onFailed(ResponseCode responseCode) {
                listener.onFailed(responseCode);
            }
        });
    }

    /**
     * Read-only variant: there is no clock lookup, and the current value goes to the listener
     * whatever it is.
     */
    static void request(RequestQueue requestQueue, final Object tag, final String urlPrefix,
                        final OnRequestListener listener) {
        BaseJsonObjectRequest request = buildRequest(urlPrefix, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    static FormJsonObjectRequest buildRequest(String urlPrefix, final boolean enable, long systemTime, final OnRequestListener listener) {
        String url = urlPrefix + "/cgi-bin/MANGA/api.cgi";

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("func", "config.event.push");
        // The flag travels as the strings yes and no, the same form getEnabled reads back.
        parameters.put("enable", enable ? "yes" : "no");
        parameters.put("_apply", String.valueOf(systemTime));

        return new FormJsonObjectRequest(Request.Method.POST, url, parameters, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean responseEnable = getEnabled(response);
                    // The write counts only if the router echoes back the value just sent. For
                    // example, sending enable=true and getting enable "no" back gives
                    // REQUEST_FAILED rather than onSuccess(false).
                    if (responseEnable == enable) {
                        listener.onSuccess(responseEnable);
                    } else {
                        listener.onFailed(ResponseCode.REQUEST_FAILED);
                    }
                } catch (RUJSONParserException e) {
                    // The exception carries the code chosen in getEnabled, so the caller sees that
                    // code directly.
                    listener.onFailed(e.getResponseCode());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

    static BaseJsonObjectRequest buildRequest(String urlPrefix, final OnRequestListener listener) {
        String url = urlPrefix + "/cgi-bin/MANGA/api.cgi?func=config.event.push";

        return new BaseJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean enabled = getEnabled(response);
                    listener.onSuccess(enabled);
                } catch (RUJSONParserException e) {
                    listener.onFailed(e.getResponseCode());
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
     * Parses the reply shape {stat, response:{enable}} shared by both requests. A null reply gives
     * NO_RESPONSE, a stat other than ok gives REQUIRE_LOGIN, and a missing key or wrong type gives
     * INVALID_RESPONSE. Only the exact string yes maps to true, so any other value reads as
     * disabled.
     */
    private static boolean getEnabled(JSONObject response) throws RUJSONParserException {
        if (response == null) {
            throw new RUJSONParserException(ResponseCode.NO_RESPONSE);
        }

        try {
            String stat = response.getString("stat");
            if (!stat.equals("ok")) {
                throw new RUJSONParserException(ResponseCode.REQUIRE_LOGIN);
            }

            JSONObject res = response.getJSONObject("response");

            return res.getString("enable").equals("yes");
        } catch (JSONException e) {
            throw new RUJSONParserException(ResponseCode.INVALID_RESPONSE);
        }
    }
}
