/*
 * Logs in to the router with a form POST to its API and reports whether the account may make POST
 * calls. request tags and queues the request made by buildRequest. The response callback checks
 * "stat" and then reads response.permission.POST. Every outcome is reported through
 * OnRequestListener.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

class RULoginCommand extends RUBaseCommand {
    static void request(RequestQueue queue, Object tag, String routerAddress, String username, String password, final OnRequestListener listener) {
        FormJsonObjectRequest request = buildRequest(routerAddress, username, password, listener);
        request.setTag(tag);
        queue.add(request);
    }

    static FormJsonObjectRequest buildRequest( String routerAddress, String username, String password, final OnRequestListener listener) {
        String url = routerAddress + "/cgi-bin/MANGA/api.cgi";

        // The form carries func=login together with the given credentials as the POST body.
        ArrayMap<String, String> formMap = new ArrayMap<String, String>();
        formMap.put("func", "login");
        formMap.put("username", username);
        formMap.put("password", password);
        return new FormJsonObjectRequest(
                Request.Method.POST,
                url,
                formMap,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null) {
                            try {
                                // A "stat" other than "ok" means the login was refused and is
                                // reported as REQUIRE_LOGIN. A missing "stat", "response" or
                                // "permission" key, or a non-int POST, throws JSONException and is
                                // reported as INVALID_RESPONSE.
                                if (response.getString("stat").equals("ok")) {
                                    JSONObject permission = response.getJSONObject("response").getJSONObject("permission");
                                    int post = permission.getInt("POST");
                                    // canPost is true only when POST equals exactly 1; values such
                                    // as 0 or 2 give false.
                                    listener.onSuccess(post == 1);
                                } else {
                                    listener.onFailed(ResponseCode.REQUIRE_LOGIN);
                                }
                            } catch (JSONException e) {
                                listener.onFailed(ResponseCode.INVALID_RESPONSE);
                            }
                        } else {
                            // A null parsed body is reported as NO_RESPONSE, which keeps it apart
                            // from a malformed one.
                            listener.onFailed(ResponseCode.NO_RESPONSE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley error is reported as NETWORK_ERROR, and its details are dropped.
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        }
        );
    }

    interface OnRequestListener {
        void onSuccess(boolean canPost);

        void onFailed(ResponseCode responseCode);
    }
}
