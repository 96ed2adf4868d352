/*
 * Fetches the router's list of connected clients and hands it to the caller as ClientStatus
 * objects. request builds the call, tags it and adds it to the Volley queue. buildRequest sends a
 * form POST to data.cgi and attaches two callbacks. The success callback parses the XML reply
 * under data/client_status/client_list, reads one ClientStatus from each client element and
 * reports the list. Parse failures, a missing client_status element and transport errors each go
 * to onFailed with a ResponseCode.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.ClientStatus;

import java.util.ArrayList;

import org.w3c.dom.Node;

class RUGetClientListCommand extends RUBaseCommand {

    /**
     * The tag lets the caller later cancel this request together with others sharing it, through
     * RequestQueue.cancelAll(tag).
     */
    static void request(@NonNull RequestQueue queue, @NonNull Object tag, @NonNull String baseUrl,
                        @NonNull OnRequestListener listener) {
        FormUTF8StringRequest request = buildRequest(baseUrl, listener);
        request.setTag(tag);
        queue.add(request);
    }

    /**
     * Builds the request without enqueueing it, so it can be inspected on its own.
     */
    @VisibleForTesting
    static FormUTF8StringRequest buildRequest(String baseUrl, OnRequestListener listener) {

        String url = baseUrl + "/cgi-bin/MANGA/data.cgi";

        ArrayMap<String, String> params = new ArrayMap<>();
        // Sent as a form field in the POST body rather than in the query string, unlike the GET
        // commands that put option in the URL.
        params.put("option", "client_info");

        return new FormUTF8StringRequest(Request.Method.POST, url, params,
                new Response.Listener<String>() {
                    @Override public void onResponse(String response) {
                        Node dataNode;
                        try {
                            // A reply that cannot be parsed to a data root fails with the code
                            // carried by the exception, and the return keeps the rest of the parse
                            // from running on a null node.
                            dataNode = getRootNode(response, "data");
                        } catch (RUXMLParserException e) {
                            listener.onFailed(e.getResponseCode());
                            return;
                        }
                        Node clientStatusNode = getImmediateChildNode(dataNode, "client_status");
                        // Only a missing client_status counts as an invalid reply. If the client
                        // node list comes back null, the caller still gets onSuccess with an empty
                        // list.
                        if (clientStatusNode != null) {
                            Node clientListNode = getImmediateChildNode(clientStatusNode, "client_list");
                            ArrayList<Node> clientNodeList = getAllImmediateChildNodes(clientListNode, "client");

                            ArrayList<ClientStatus> clientInfoList = new ArrayList<>();

                            if (clientNodeList != null) {
                                for (Node clientNode : clientNodeList) {
                                    // Each missing numeric field falls back to 0, except
                                    // signal_level, which uses -1.
                                    int type = getNodeAttributeInteger(clientNode, "type", 0);

                                    long ipn = getImmediateChildNodeLong(clientNode, "ipn", 0);

                                    String ip = getImmediateChildNodeString(clientNode, "ip", "");

                                    // dhcpOrStatic is read from the id attribute of the ip
                                    // element, not from its text, and is 0 when that attribute is
                                    // absent.
                                    Node ipNode = getImmediateChildNode(clientNode, "ip");
                                    int dhcpOrStatic = getNodeAttributeInteger(ipNode, "id", 0);

                                    int lease = getImmediateChildNodeInteger(clientNode, "lease", 0);

                                    String mac = getImmediateChildNodeString(clientNode, "mac", "");

                                    // name and ssid use the overload without a default, unlike ip
                                    // and mac, which fall back to an empty string.
                                    String name = getImmediateChildNodeString(clientNode, "name");

                                    // Presence alone sets active. The element's content is never
                                    // read, so an empty active element still gives true.
                                    boolean active = getImmediateChildNode(clientNode, "active") != null;

                                    int rateUp = getImmediateChildNodeInteger(clientNode, "rate_up", 0);

                                    int rateDown = getImmediateChildNodeInteger(clientNode, "rate_down", 0);

                                    String ssid = getImmediateChildNodeString(clientNode, "ssid");

                                    int signal = getImmediateChildNodeInteger(clientNode, "signal", 0);

                                    // The -1 default keeps a missing signal level apart from a
                                    // reported level of 0.
                                    int signalLevel = getImmediateChildNodeInteger(clientNode, "signal_level", -1);

                                    // The arguments are positional, so their order must match the
                                    // ClientStatus constructor.
                                    clientInfoList.add(new ClientStatus(type, ipn, ip, dhcpOrStatic, lease, mac, name,
                                            active, rateUp, rateDown, ssid, signal, signalLevel));
                                }
                            }
                            listener.onSuccess(clientInfoList);
                        } else {
                            listener.onFailed(ResponseCode.INVALID_RESPONSE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        // Every Volley error, including an HTTP error status, collapses into
                        // NETWORK_ERROR, and the VolleyError details are dropped.
                        listener.onFailed(ResponseCode.NETWORK_ERROR);
                    }
                });
    }

    /**
     * Each reply or error path in buildRequest calls exactly one of these methods once.
     */
    interface OnRequestListener {
        void onSuccess(ArrayList<ClientStatus> clientInfoList);
        void onFailed(ResponseCode responseCode);
    }
}
