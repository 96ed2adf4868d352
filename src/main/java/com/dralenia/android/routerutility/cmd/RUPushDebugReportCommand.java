/*
 * Uploads a debug report as a multipart POST to server plus /uploadlog.php. The request carries a
 * tid field, platform=android and a text file part named debug-report.txt. The JSON reply becomes
 * either a report id on success or a ResponseCode on failure.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class RUPushDebugReportCommand extends RUBaseCommand {

    private static final String path = "/uploadlog.php";

    public interface OnRequestListener {
        void onSuccess(String reportId);
        void onFailed(ResponseCode responseCode);
    }

    /**
     * The tag lets the caller cancel this upload through the queue together with its other
     * requests that share the tag.
     */
    static void submit(String server, RequestQueue requestQueue, Object tag, String tid, String fileContent,
                          final OnRequestListener listener) {
        MultipartJsonObjectPostRequest request = buildRequest(server, tid, fileContent, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private static MultipartJsonObjectPostRequest buildRequest(String server, String tid, String fileContent,
                                                               final OnRequestListener listener) {
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    try {
                        String success = response.getString("success");
                        String reportId = response.getString("reportId");

                        // Success needs both keys present and success equal to the string "1". A
                        // reply like {"success":"0","reportId":"42"} gives REQUEST_FAILED, while a
                        // reply lacking either key gives INVALID_RESPONSE from the catch below.
                        if (success.equals("1") && reportId != null) {
                            listener.onSuccess(reportId);
                        } else {
                            listener.onFailed(ResponseCode.REQUEST_FAILED);
                        }
                    } catch (JSONException e) {
                        listener.onFailed(ResponseCode.INVALID_RESPONSE);
                    }
                } else {
                    listener.onFailed(ResponseCode.NO_RESPONSE);
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        };

        // The path is appended straight onto server, with no handling of separators.
        MultipartJsonObjectPostRequest request = new MultipartJsonObjectPostRequest(server + path, responseListener, errorListener);

        request.addPart("tid", tid)
                .addPart("platform", "android")
                .addTextFile("file", "debug-report.txt", "text/plain", fileContent);

        return request;
    }
}
