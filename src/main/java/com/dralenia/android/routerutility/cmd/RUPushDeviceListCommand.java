/*
 * Fetches the router's list of linked mobile devices with one GET to func status.push.mobileDevice
 * and turns each array entry into a LinkedDevice. A malformed entry fails the whole request with
 * INVALID_RESPONSE. The listener therefore gets either the complete list or no list.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.LinkedDevice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RUPushDeviceListCommand extends RUBaseCommand {

    public interface OnRequestListener {
        void onSuccess(ArrayList<LinkedDevice> linkedDevices);
        void onFailed(ResponseCode responseCode);
    }

    static void request(RequestQueue requestQueue, final Object tag, final String urlPrefix,
                        final OnRequestListener listener) {
        BaseJsonObjectRequest request = buildRequest(urlPrefix, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private static BaseJsonObjectRequest buildRequest(final String urlPrefix, final OnRequestListener listener) {
        String url = urlPrefix + "/cgi-bin/MANGA/api.cgi?func=status.push.mobileDevice";

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String stat = response.getString("stat");

                    // Any stat other than ok is treated as a session problem, not as a malformed
                    // reply.
                    if (stat.equals("ok")) {
                        ArrayList<LinkedDevice> list = new ArrayList<>();
                        JSONArray jsonArray = response.getJSONArray("response");

                        for (int i = 0 ; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // token, platform, model and updateTimestamp are required and throw
                            // JSONException when absent. name and appVersion are read through
                            // getStringFromJSON with null as the given default.
                            String token = jsonObject.getString("token");
                            String name = getStringFromJSON(jsonObject, "name", null);
                            String platform = jsonObject.getString("platform");
                            String model = jsonObject.getString("model");
                            String appVersion = getStringFromJSON(jsonObject, "appVersion", null);
                            // The timestamp arrives as a string and is parsed as an int before it
                            // widens to long. A non-numeric value, or one beyond the int range,
                            // throws NumberFormatException.
                            long updateTimestamp = Integer.parseInt(jsonObject.getString("updateTimestamp"));

                            LinkedDevice.Builder builder = new LinkedDevice.Builder(token, platform, model, updateTimestamp);

                            builder.setName(name);
                            builder.setVersion(appVersion);

                            list.add(builder.build());
                        }

                        // An empty response array still counts as success and delivers an empty
                        // list.
                        listener.onSuccess(list);
                    } else {
                        listener.onFailed(ResponseCode.REQUIRE_LOGIN);
                    }
                } catch (JSONException | NumberFormatException e) {
                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        };

        return new BaseJsonObjectRequest(Request.Method.GET, url, null, responseListener, errorListener);
    }
}
