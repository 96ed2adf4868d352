/*
 * Reads the router's CPU load for a given period and returns it as a percentage. It sends a GET to
 * data.cgi with option=cpuload and the period in the query string. It then reads
 * data/cpuload/load_percent from the XML reply, and any negative or missing value is reported as
 * INVALID_RESPONSE.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.w3c.dom.Node;

class RUGetCpuLoadCommand extends RUBaseCommand {

    /**
     * period is passed through unchanged, and no range check is made here.
     */
    static void request(@NonNull RequestQueue queue, @NonNull Object tag, @NonNull String baseUrl,
                        int period, @NonNull OnRequestListener listener) {
        BaseStringRequest request = buildRequest(baseUrl, period, listener);
        request.setTag(tag);
        queue.add(request);
    }

    static BaseStringRequest buildRequest(String baseUrl, int period, OnRequestListener listener) {

        // For example, period 5 gives "…/data.cgi?option=cpuload&period=5", and a negative period
        // would be sent as is, such as period=-5.
        String url = baseUrl + "/cgi-bin/MANGA/data.cgi?option=cpuload&period=" + String.valueOf(period);

        return new BaseStringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override public void onResponse(String response) {
                        Node dataNode;
                        try {
                            dataNode = getRootNode(response, "data");
                        } catch (RUXMLParserException e) {
                            listener.onFailed(e.getResponseCode());
                            return;
                        }
                        Node cpuLoadNode = getImmediateChildNode(dataNode, "cpuload");

                        // The -1.0 default works as a sentinel for a missing value.
                        double loadPercent = getImmediateChildNodeDouble(cpuLoadNode, "load_percent", -1.0);

                        // Zero is accepted as a real load and there is no upper bound. For
                        // example, 37.5 reaches onSuccess, while any negative value, whether
                        // parsed or the default, fails.
                        if (loadPercent >= 0) {
                            listener.onSuccess(loadPercent);
                        } else {
                            listener.onFailed(ResponseCode.INVALID_RESPONSE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        // Any Volley error, including an HTTP error status, is reported only as
                        // NETWORK_ERROR.
                        listener.onFailed(ResponseCode.NETWORK_ERROR);
                    }
                });
    }

    interface OnRequestListener {
        void onSuccess(double loadPercent);
        void onFailed(ResponseCode responseCode);
    }
}
