/*
 * Reads the router's uptime page as UTF-8 XML and reports the uptime info text, elapsed seconds
 * and system time to an OnRequestListener. The system time is passed both as the raw string and as
 * a parsed Date. Failures to fetch, parse or find required fields become one of three response
 * codes.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class RUGetUptimeCommand extends RUBaseCommand {

    static void request(RequestQueue queue, Object tag, String hostUrl, OnRequestListener listener) {
        BaseStringRequest request = buildRequest(hostUrl, listener);
        request.setTag(tag);
        queue.add(request);
    }

    static BaseStringRequest buildRequest(String hostUrl, OnRequestListener requestListener) {
        String url = hostUrl + "/cgi-bin/MANGA/data.cgi?option=uptime";
        return new UTF8StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                final Document document;
                try {
                    // Malformed XML is reported as PARSER_ERROR.
                    document = getDocument(response);
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    requestListener.onFailed(ResponseCode.PARSER_ERROR);
                    return;
                }

                // An error message in the document is treated as a login problem.
                if (getResponseErrorMessage(document) != null) {
                    requestListener.onFailed(ResponseCode.REQUIRE_LOGIN);
                } else {
                    Node rootNode = getRootNode(document);

                    String internalInfo = null;
                    // -1 marks "not read": a missing, non-integer or out-of-int-range elapsed
                    // value leaves it negative, so the check below fails. A value of "12.5", for
                    // example, throws and leaves -1.
                    int elapsedSeconds = -1;
                    String systemTimeStr = null;
                    Date systemTime = null;
                    if (rootNode != null && rootNode.getNodeName().equals("data")) {
                        Node node = getImmediateChildNode(rootNode, "uptime");
                        if (node != null) {
                            internalInfo = getImmediateChildNodeString(node, "info");
                            String elapsedStr = getImmediateChildNodeString(node, "elapsed");
                            if (elapsedStr != null) {
                                try {
                                    elapsedSeconds = Integer.parseInt(elapsedStr);
                                } catch (NumberFormatException ignore) {
                                }
                            }
                        }
                        // systime is read from the data root, not from inside the uptime node.
                        systemTimeStr = getImmediateChildNodeString(rootNode, "systime");
                        if (systemTimeStr != null) {
                            try {
                                // Locale.US lets English day and month names parse whatever the
                                // device locale. A string in another format leaves systemTime null
                                // without failing the request.
                                systemTime = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US).parse(systemTimeStr);
                            } catch (ParseException ignore) {
                            }
                        }
                    }

                    // Only the string form of the system time is required, so onSuccess can
                    // receive a non-null systemTimeString with a null systemTime.
                    if (internalInfo == null || systemTimeStr == null || elapsedSeconds < 0) {
                        requestListener.onFailed(ResponseCode.INVALID_RESPONSE);
                    } else {
                        requestListener.onSuccess(internalInfo, elapsedSeconds, systemTimeStr, systemTime);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley transport errors are reported as NETWORK_ERROR.
                requestListener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

    interface OnRequestListener {
        void onSuccess(String internalInfo, int elapsedSeconds, String systemTimeString, Date systemTime);

        void onFailed(ResponseCode responseCode);
    }

}
