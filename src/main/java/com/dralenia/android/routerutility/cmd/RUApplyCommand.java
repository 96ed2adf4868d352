/*
 * Asks the router to apply its pending configuration changes by POSTing {"func":
 * "cmd.config.apply"} to the JSON API, and reports the outcome to the shared OnRequestListener.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This command is to apply changes on router.
 */
class RUApplyCommand extends RUBaseCommand {

    static void applyChanges(RequestQueue requestQueue,
                             Object tag,
                             String baseURL,
                             final OnRequestListener listener) {
        BaseJsonObjectRequest request = buildRequest(baseURL, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private static BaseJsonObjectRequest buildRequest(String baseURL,
                                                      final OnRequestListener listener) {
        String url = baseURL + "/cgi-bin/MANGA/api.cgi";
        JSONObject object = new JSONObject();
        try {
            // The key and value are fixed and non-null, so put does not throw and the body always
            // carries the function name.
            object.put("func", "cmd.config.apply");
        } catch (JSONException e) {
            // Nothing to do.
        }
        return new BaseJsonObjectRequest(Request.Method.POST, url, object,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any response counts as success, whatever its content. Only a Volley
                        // error reaches onFailed, as NETWORK_ERROR.
                        listener.onSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }
}
