/*
 * Asks the router's JSON API for its current clock and returns it as seconds to an
 * OnRequestListener, or a failure code.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

class RUGetSystemTimeCommand extends RUBaseCommand {

    static void request(RequestQueue queue, Object tag, String hostUrl, OnRequestListener listener) {
        BaseJsonObjectRequest request = buildRequest(hostUrl, listener);
        request.setTag(tag);
        queue.add(request);
    }

    static BaseJsonObjectRequest buildRequest(String hostUrl, OnRequestListener listener) {
        String url = hostUrl + "/cgi-bin/MANGA/api.cgi?func=info.time";
        return new BaseJsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // A null body becomes NO_RESPONSE rather than an exception.
                if (json != null) {
                    try {
                        // A "stat" other than "ok" is taken to mean the session needs a login.
                        if (json.getString("stat").equals("ok")) {
                            JSONObject response = json.getJSONObject("response");
                            // A missing or non-numeric "time" throws JSONException and becomes
                            // INVALID_RESPONSE.
                            long timeInSeconds = response.getLong("time");
                            listener.onSuccess(timeInSeconds);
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
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley transport errors are reported as NETWORK_ERROR.
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

    interface OnRequestListener {
        void onSuccess(long epochTimeInSeconds);

        void onFailed(ResponseCode responseCode);
    }

}
