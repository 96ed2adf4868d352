/*
 * Fetches the router's wlan data page as XML and reduces it to whether the AP is running and which
 * SSIDs are usable. The handler checks, in order, for a parse failure, a router error message,
 * empty data and a missing data/wlan_summary structure. These give PARSER_ERROR, REQUIRE_LOGIN,
 * REQUIRE_STARTER and INVALID_RESPONSE, and only a response that passes all four checks reaches
 * onSuccess.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.WiFiAPStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This command is to query the AP status (i.e. wlan_running)
 * and the SSIDs that have been configured.
 */
public class RUAPStatusCommand extends RUBaseCommand {

    public interface OnRequestListener {
        /**
         * On success, statusList may be empty but is never null.
         */
        void onSuccess(boolean isAPRunning, List<WiFiAPStatus> statusList);

        void onFailed(ResponseCode responseCode);
    }

    public static void request(RequestQueue requestQueue, Object tag, String baseURL,
                               final OnRequestListener listener) {
        BaseStringRequest request = buildRequest(baseURL, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    private static BaseStringRequest buildRequest(String baseURL, final OnRequestListener listener) {
        // This uses data.cgi rather than the JSON api.cgi, so the reply text is parsed as an XML
        // document.
        String url = baseURL + "/cgi-bin/MANGA/data.cgi?option=wlan";
        return new UTF8StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String responseString) {
                Document doc;
                try {
                    doc = getDocument(responseString);
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    listener.onFailed(ResponseCode.PARSER_ERROR);
                    return;
                }
                // Any error message in the document is treated as a login problem, and this is
                // checked before the data is read.
                if (getResponseErrorMessage(doc) != null) {
                    listener.onFailed(ResponseCode.REQUIRE_LOGIN);
                    return;
                }
                Node rootNode = getRootNode(doc);
                if (hasEmptyData(rootNode)) {
                    listener.onFailed(ResponseCode.REQUIRE_STARTER);
                    return;
                }
                if (rootNode != null && rootNode.getNodeName().equals("data")) {
                    Node summaryNode = getImmediateChildNode(rootNode, "wlan_summary");
                    if (summaryNode != null) {
                        // Get AP running status
                        boolean isAPRunning = false;
                        Node runningNode = getImmediateChildNode(summaryNode, "wlan_running");
                        if (runningNode != null) {
                            // Only the presence of wlan_running matters; its content is not read.
                            isAPRunning = true;
                        }
                        // Get AP enabled SSID List
                        ArrayList<Node> apNodeList = getAllImmediateChildNodes(summaryNode, "wlan");
                        ArrayList<WiFiAPStatus> statusList = new ArrayList<>();
                        if (apNodeList != null) {
                            for (Node node : apNodeList) {
                                // An entry without an id attribute falls back to -1 and is
                                // skipped, as is any entry with a negative id.
                                int id = getNodeAttributeInteger(node, "id", -1);
                                if (id < 0) {
                                    continue;
                                }
                                String ssid = getImmediateChildNodeString(node, "ssid");
                                String securityType = getImmediateChildNodeString(node, "security");
                                String enable = getImmediateChildNodeString(node, "enable");
                                // An entry counts as enabled when its enable text is yes or the
                                // returned string is empty. An entry with no enable element is
                                // dropped.
                                boolean lanEnabled = enable != null && enable.equals("yes");
                                boolean wanEnabled = enable != null && enable.equals("");
                                String passwordEnabled = getImmediateChildNodeString(node, "use_psk");
                                // Password use is true only when use_psk is present and its
                                // returned string is empty. Any other value, or no element, gives
                                // false.
                                boolean isPasswordEnabled = passwordEnabled != null && passwordEnabled.equals("");
                                // An enabled entry is still dropped if its SSID is missing or
                                // empty.
                                if (ssid != null && !ssid.isEmpty() && (wanEnabled || lanEnabled)) {
                                    statusList.add(new WiFiAPStatus(id, ssid, securityType, isPasswordEnabled));
                                }
                            }
                        }
                        listener.onSuccess(isAPRunning, statusList);
                        return;
                    }
                }
                // Reached when the root is not named data or has no wlan_summary child.
                listener.onFailed(ResponseCode.INVALID_RESPONSE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }
}
