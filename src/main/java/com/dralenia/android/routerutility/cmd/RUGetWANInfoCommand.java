/*
 * Reads per-link bandwidth from the router's link-usage XML and totals it across all links.
 * request tags and queues the request made by buildRequest. The response callback finds the
 * "linkusage" root and walks its "link" children. For each link it records the "id" attribute and
 * adds the inbound and outbound "overall" values to running totals. Parse failures and network
 * errors both reach OnRequestListener.onFailed with a ResponseCode.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

class RUGetWANInfoCommand extends RUBaseCommand {
    static void request(RequestQueue queue, Object tag, String routerAddress, final OnRequestListener listener) {
        BaseStringRequest baseStringRequest = buildRequest(routerAddress, listener);
        baseStringRequest.setTag(tag);
        queue.add(baseStringRequest);
    }

    static BaseStringRequest buildRequest(String routerAddress, final OnRequestListener listener) {
        String url = routerAddress + "/cgi-bin/MANGA/linkusage.cgi";
        return new BaseStringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Node rootNode;
                        try {
                            // A parse failure carries its own ResponseCode, which is forwarded
                            // unchanged. The return stops any further processing.
                            rootNode = getRootNode(response, "linkusage");
                        } catch (RUXMLParserException e) {
                            listener.onFailed(e.getResponseCode());
                            return;
                        }

                        ArrayList<Node> linkNodeList = getAllImmediateChildNodes(rootNode, "link");
                        // A null list means the link elements could not be read. A non-null empty
                        // list instead leads to onSuccess with an empty type list and zero totals.
                        if (linkNodeList == null) {
                            listener.onFailed(ResponseCode.INVALID_RESPONSE);
                        } else {
                            ArrayList<String> wanTypeList = new ArrayList<>();
                            long totalDownstream = 0L;
                            long totalUpstream = 0L;
                            for (Node linkNode : linkNodeList) {
                                String type = getNodeAttribute(linkNode, "id");
                                Node bandwidthNode = getImmediateChildNode(linkNode, "bandwidth");
                                Node inboundNode = getImmediateChildNode(bandwidthNode, "inbound");
                                Node outboundNode = getImmediateChildNode(bandwidthNode, "outbound");

                                String unit = getImmediateChildNodeString(bandwidthNode, "unit");
                                // A missing inbound or outbound "overall" counts as 0 in the
                                // totals.
                                long downstream = getImmediateChildNodeLong(inboundNode, "overall", 0);
                                long upstream = getImmediateChildNodeLong(outboundNode, "overall", 0);

                                // A missing unit is handled like "kbps", and both values are
                                // multiplied by 1024. For example, 3 becomes 3072. Any other unit
                                // string is added to the totals unscaled.
                                if (unit == null || unit.equals("kbps")) {
                                    downstream *= 1024;
                                    upstream *= 1024;
                                }

                                totalDownstream += downstream;
                                totalUpstream += upstream;
                                // Types are collected in the same order as the link elements
                                // appear.
                                wanTypeList.add(type);
                            }
                            listener.onSuccess(wanTypeList, totalDownstream, totalUpstream);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFailed(ResponseCode.NETWORK_ERROR);
                    }
                }
        );
    }

    interface OnRequestListener {
        void onSuccess(List<String> wanTypeList, long downstreamByte, long upstreamByte);

        void onFailed(ResponseCode responseCode);
    }
}
