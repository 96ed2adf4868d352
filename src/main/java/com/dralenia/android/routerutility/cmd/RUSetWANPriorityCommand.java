/*
 * Applies a set of WAN priorities by sending one admin form POST per connection, strictly one
 * after another. chainListener is passed as each request's own listener, so every success takes
 * the next id off connectionIdArray, and only the last success reaches the caller. The first
 * failure stops the chain and is passed on, so connections handled earlier may already be changed.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.WANStatus;

import java.util.ArrayList;

class RUSetWANPriorityCommand extends RUBaseCommand {

    static void request(RequestQueue requestQueue, final Object tag, final String urlPrefix, final ArrayMap<Integer, Integer> connectionIdPriorityMap, final OnRequestListener listener) {
        // A working copy of the keys, used up from the front as the chain moves on; the caller's
        // map is only read.
        final ArrayList<Integer> connectionIdArray = new ArrayList<>(connectionIdPriorityMap.keySet());

        final OnRequestListener chainListener = new OnRequestListener() {
            @Override
            public void onSuccess() {
                if (connectionIdArray.size() > 0) {
                    int connectionId = connectionIdArray.remove(0);
                    Integer priority = connectionIdPriorityMap.get(connectionId);
                    if (priority != null) {
                        // Passing this instead of listener is what makes the next response come
                        // back into onSuccess and continue the chain.
                        FormUTF8StringRequest request = buildRequest(urlPrefix, connectionId, priority, this);
                        request.setTag(tag);
                        requestQueue.add(request);
                    }
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void onFailed(ResponseCode responseCode) {
                listener.onFailed(responseCode);
            }
        };

        if (connectionIdPriorityMap.size() > 0) {
            chainListener.onSuccess();
        } else {
            // Having nothing to send is reported as a failure, not as an empty success.
            listener.onFailed(ResponseCode.UNKNOWN_ERROR);
        }
    }

    private static FormUTF8StringRequest buildRequest(String urlPrefix, int connectionId,
                                                      int priority, final OnRequestListener listener) {
        String url = urlPrefix +  "/cgi-bin/MANGA/admin.cgi";
        // A group of -1 turns the connection off and is still sent as group=-1; any other group
        // turns it on.
        int group = WANStatus.getGroupId(priority);

        ArrayMap<String, String> parameters = new ArrayMap<>();
        parameters.put("section", "WWAN_priority_modify");
        parameters.put("conn_id", String.valueOf(connectionId));
        parameters.put("enable", group == -1 ? "no" : "yes");
        parameters.put("group", String.valueOf(group));

        return new FormUTF8StringRequest(Request.Method.POST, url, parameters, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The reply is plain text, so success is a substring test for Success. A null
                // reply or any other text gives INVALID_RESPONSE.
                if (response != null && response.contains("Success")) {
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
    }
}
