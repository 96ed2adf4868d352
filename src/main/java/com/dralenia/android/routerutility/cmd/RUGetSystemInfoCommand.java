/*
 * Requests the router's system information page as UTF-8 text, parses it as XML and reports name,
 * product name, hardware revision, serial number, firmware version and modem package to an
 * OnRequestCommand listener, or a failure code.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class RUGetSystemInfoCommand extends RUBaseCommand {

    /**
     * Builds, tags and enqueues the request; buildRequest stays visible so a caller can build one
     * without queueing it.
     */
    static void request(RequestQueue queue, Object tag, String hostUrl, OnRequestCommand listener) {
        BaseStringRequest request = buildRequest(hostUrl, listener);
        request.setTag(tag);
        queue.add(request);
    }

    static BaseStringRequest buildRequest(String hostUrl, OnRequestCommand listener) {
        String url = hostUrl + "/cgi-bin/MANGA/data.cgi?option=sysinfo";
        // UTF8StringRequest is used so the text values are read as UTF-8.
        return new UTF8StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                final Document document;
                try {
                    // Malformed XML is reported as PARSER_ERROR and nothing else is checked.
                    document = getDocument(response);
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    listener.onFailed(ResponseCode.PARSER_ERROR);
                    return;
                }

                // An error message in the document is treated as a login problem, before the root
                // is inspected.
                if (getResponseErrorMessage(document) != null) {
                    listener.onFailed(ResponseCode.REQUIRE_LOGIN);
                } else {
                    Node rootNode = getRootNode(document);

                    String name = null;
                    String productName = null;
                    String hardwareRevision = null;
                    String serialNumber = null;
                    String firmwareVersion = null;
                    String modemVersion = null;
                    // With a missing or differently named root, every field stays null and the
                    // check below reports INVALID_RESPONSE.
                    if (rootNode != null && rootNode.getNodeName().equals("data")) {
                        Node nodeSysInfo = getImmediateChildNode(rootNode, "sysinfo");
                        name = getImmediateChildNodeString(nodeSysInfo, "name");
                        productName = getImmediateChildNodeString(nodeSysInfo, "product_name");
                        hardwareRevision = getImmediateChildNodeString(nodeSysInfo, "hardware_revision");
                        serialNumber = getImmediateChildNodeString(nodeSysInfo, "serial");
                        firmwareVersion = getImmediateChildNodeString(nodeSysInfo, "version");
                        modemVersion = getImmediateChildNodeString(nodeSysInfo, "modem_package");
                    }

                    // Five fields are required; the modem package is left out of this check and
                    // may reach onSuccess as null.
                    if (name == null || productName == null
                            || hardwareRevision == null || serialNumber == null
                            || firmwareVersion == null) {
                        listener.onFailed(ResponseCode.INVALID_RESPONSE);
                    } else {
                        listener.onSuccess(name, productName, hardwareRevision, serialNumber, firmwareVersion, modemVersion);
                    }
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

    interface OnRequestCommand {
        void onSuccess(String name, String productName, String hardwareRevision,
                       String serialNumber, String firmwareVersion, String modemVersion);

        void onFailed(ResponseCode responseCode);
    }

}
