/*
 * Finds the router's LAN IP address in the XML reply to data.cgi?option=lan and returns it as a
 * string. The lan elements are tried in order. A lan with profile children is searched for profile
 * id 0 holding network_list id 0, and a lan without profiles falls back to its own network_list.
 * The first network element found in the chosen list supplies the ip and ends the search. If no
 * lan yields one, the caller gets INVALID_RESPONSE.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;

import org.w3c.dom.Node;

class RUGetLANInfoCommand extends RUBaseCommand {

    static void request(@NonNull RequestQueue queue, @NonNull Object tag, @NonNull String baseUrl,
                        @NonNull OnRequestListener listener) {
        BaseStringRequest request = buildRequest(baseUrl, listener);
        request.setTag(tag);
        queue.add(request);
    }

    static BaseStringRequest buildRequest(String baseUrl, OnRequestListener listener) {

        String url = baseUrl + "/cgi-bin/MANGA/data.cgi?option=lan";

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
                        // Several lan elements can appear, and the first one that yields a network
                        // wins.
                        ArrayList<Node> lanRoot = getAllImmediateChildNodes(dataNode, "lan");
                        if (lanRoot != null) {
                            for (Node lanNode : lanRoot) {
                                ArrayList<Node> profileList = getAllImmediateChildNodes(lanNode, "profile");
                                // netList is reset for each lan, so a choice made for one lan
                                // never carries over to the next.
                                Node netList = null;
                                if (profileList != null) {
                                    for (Node profile : profileList) {
                                        // The profile id defaults to -1, so a profile without an
                                        // id is never chosen. The network_list id defaults to 0,
                                        // so a list without an id is accepted.
                                        if (getNodeAttributeInteger(profile, "id", -1) == 0) {
                                            netList = getImmediateChildNode(profile, "network_list");
                                            if (netList != null) {
                                                if (getNodeAttributeInteger(netList, "id", 0) == 0) {
                                                    // Leaving the loop here keeps netList set. For
                                                    // example, with profiles id=1 and then id=0 holding
                                                    // network_list id=0, the second profile's list is
                                                    // used.
                                                    break;
                                                }
                                            }
                                            // only a network list with id 0 counts
                                            netList = null;
                                        }
                                    }
                                } else {
                                    // This fallback runs only when the profile helper returns
                                    // null. A non-null empty list leaves netList null for this
                                    // lan.
                                    netList = getImmediateChildNode(lanNode, "network_list");
                                }
                                if (netList != null) {
                                    // Only the first network element of the chosen list is read.
                                    Node netNode = getImmediateChildNode(netList, "network");
                                    if (netNode != null) {
                                        String lanIpAddress = getImmediateChildNodeString(netNode, "ip");
                                        // A network without ip text still counts as success and is
                                        // reported as an empty string.
                                        listener.onSuccess(lanIpAddress == null ? "" : lanIpAddress);
                                        // Returning here makes sure the listener is called once
                                        // and the failure call below is skipped.
                                        return;
                                    }
                                }
                            }
                        }
                        // Reached when lanRoot is null or when every lan fails to yield a network
                        // element.
                        listener.onFailed(ResponseCode.INVALID_RESPONSE);
                    }
                },
                new Response.ErrorListener() {
                    @Override public void onErrorResponse(VolleyError error) {
                        // Every Volley error, whatever its cause, becomes NETWORK_ERROR.
                        listener.onFailed(ResponseCode.NETWORK_ERROR);
                    }
                });
    }

    interface OnRequestListener {
        void onSuccess(String ipAddress);
        void onFailed(ResponseCode responseCode);
    }
}
