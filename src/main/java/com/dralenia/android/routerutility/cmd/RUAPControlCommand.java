/*
 * Reads or sets the router's access point control flag through the JSON API function cmd.ap,
 * turning each response into a listener callback. The two request overloads differ only in their
 * body: null to read, or {"enable": value} to set. Both go through the private buildRequest, which
 * parses every reply the same way.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.SystemDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class RUAPControlCommand extends RUBaseCommand {

    /**
     * onSuccess reports whether the router has WLAN. Only if it does does it report whether AP
     * control is enabled; otherwise apControlEnabled is false.
     */
    public interface OnRequestListener {
        void onSuccess(boolean hasWLAN, boolean apControlEnabled);

        void onFailed(ResponseCode responseCode);
    }

    /**
     * getMinVersion returns this shared static instance, not a copy.
     */
    private static SystemDetails.Version minVersion = new SystemDetails.Version(7, 0, 2);

    public static SystemDetails.Version getMinVersion() {
        return minVersion;
    }

    static void request(RequestQueue requestQueue, Object tag, String baseURL,
                        OnRequestListener listener) {
        BaseJsonObjectRequest request = buildRequest(baseURL, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    static void request(RequestQueue requestQueue, Object tag, String baseURL, boolean enabled,
                        OnRequestListener listener) {
        BaseJsonObjectRequest request = buildRequest(baseURL, enabled, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private static BaseJsonObjectRequest buildRequest(String baseURL,
                                                      JSONObject jsonObject,
                                                      final OnRequestListener listener) {
        // The function is chosen by query parameter, so reading and setting use the same URL.
        String url = baseURL + "/cgi-bin/MANGA/api.cgi?func=cmd.ap";
        return new BaseJsonObjectRequest(url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        // A missing stat or response field throws JSONException and ends as
                        // INVALID_RESPONSE. Any stat other than ok is reported as REQUIRE_LOGIN.
                        if (response.getString("stat").equals("ok")) {
                            JSONObject responseObject = response.getJSONObject("response");
                            boolean hasWLAN = responseObject.getBoolean("support");
                            boolean enabled = false;
                            // enable is read only when support is true, so a reply without WLAN
                            // need not contain it.
                            if (hasWLAN) {
                                enabled = responseObject.getBoolean("enable");
                            }
                            listener.onSuccess(hasWLAN,
                                    enabled);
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
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

    static BaseJsonObjectRequest buildRequest(String baseURL, final OnRequestListener listener) {
        // The cast selects the JSONObject overload, which builds a request with no body.
        return buildRequest(baseURL, (JSONObject) null, listener);
    }

    static BaseJsonObjectRequest buildRequest(String baseURL, boolean enable, final OnRequestListener listener) {
        JSONObject object = new JSONObject();
        try {
            // The key is fixed and non-null, so put does not throw here. The catch only satisfies
            // the checked exception.
            object.put("enable", enable);
        } catch (JSONException t) {
            // nothing to do
        }
        return buildRequest(baseURL, object, listener);
    }
}
