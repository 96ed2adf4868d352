/*
 * Fetches the status of every WAN connection from the router's wanstatus_v2.cgi endpoint. The XML
 * must have a status root with at least one conn child. Otherwise the listener gets the failure
 * code from getRootNode or INVALID_RESPONSE. Each conn becomes one WANStatus, in document order.
 * Name, address and DNS fields come from legacy_v2 when it is present, and from conn and status_v3
 * when it is not. Status, type, netmask and flags always come from status_v3.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.WANStatus;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

class RUGetBalanceWANStatusCommand extends RUBaseCommand {
    interface OnRequestListener {
        void onSuccess(List<WANStatus> wanStatusList);
        void onFailed(ResponseCode code);
    }

    static void request(RequestQueue requestQueue, Object tag, String url,
                        OnRequestListener listener) {
        BaseStringRequest request = buildRequest(url, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    static BaseStringRequest buildRequest(String url, final OnRequestListener listener) {
        // wanlink=all asks for every connection in a single reply, which is why the parser loops
        // over all conn elements.
        String urlString = url + "/cgi-bin/MANGA/wanstatus_v2.cgi?wanlink=all";
        return new UTF8StringRequest(urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String xmlString) {
                Node node;
                try {
                    node = getRootNode(xmlString, "status");
                } catch (RUBaseCommand.RUXMLParserException e) {
                    listener.onFailed(e.getResponseCode());
                    return;
                }
                ArrayList<Node> conns = RUBaseCommand.getAllImmediateChildNodes(node, "conn");
                // getAllImmediateChildNodes returns null, not an empty list, when there are no
                // conn children, so an empty status reply fails here.
                if (conns == null) {
                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                    return;
                }
                List<WANStatus> list = new ArrayList<>();
                for (Node connNode : conns) {
                    String connectionId = getNodeAttribute(connNode, "id");
                    Node legacyNode = getImmediateChildNode(connNode, "legacy_v2");
                    Node status3Node = getImmediateChildNode(connNode, "status_v3");
                    String wanName; String staticIPAddress; String gateway; String mtu;
                    String moreIPLink; String dnsVia; String moreDNS; ArrayList<String> dns;
                    // The two layouts fill the DNS data differently. legacy_v2 supplies the dns
                    // and moredns strings and leaves the list null. Otherwise the list of dns
                    // elements under status_v3 is used and both strings are null. The three addDNS
                    // calls below receive whichever is set.
                    if (legacyNode != null) {
                        wanName = getImmediateChildNodeString(legacyNode, "name");
                        staticIPAddress = getImmediateChildNodeString(legacyNode, "ip");
                        gateway = getImmediateChildNodeString(legacyNode, "gateway");
                        mtu = getImmediateChildNodeString(legacyNode, "mtu");
                        moreIPLink = getImmediateChildNodeString(legacyNode, "moreiplink");
                        dnsVia = getImmediateChildNodeString(legacyNode, "dns");
                        moreDNS = getImmediateChildNodeString(legacyNode, "moredns");
                        dns = null;
                    } else {
                        wanName = getImmediateChildNodeString(connNode, "name");
                        staticIPAddress = getImmediateChildNodeString(status3Node, "status_ipaddr");
                        gateway = getImmediateChildNodeString(status3Node, "gateway");
                        mtu = getImmediateChildNodeString(status3Node, "mtu");
                        moreIPLink = getImmediateChildNodeString(connNode, "moreiplink");
                        dnsVia = null;
                        moreDNS = null;
                        dns = getAllImmediateChildNodesString(status3Node, "dns");
                    }
                    // status_v3 may be missing; every lookup on it then returns null or the
                    // default, so the netmask becomes 0 and both flags false.
                    int netmaskNumeric
                            = getImmediateChildNodeInteger(status3Node, "status_maskn", 0);
                    String status = getImmediateChildNodeString(status3Node, "status_message");
                    String statusStyle = getImmediateChildNodeString(status3Node, "status_led");
                    String type = getImmediateChildNodeString(status3Node, "port_type");
                    String connectionMode = getImmediateChildNodeString(status3Node, "conn_method");
                    // These flags depend only on the presence of the enable and scheduled_off
                    // elements; their content is ignored.
                    boolean enable = getImmediateChildNode(status3Node, "enable") != null;
                    boolean scheduledOff = getImmediateChildNode(status3Node, "scheduled_off") != null;
                    WANStatus.Builder builder = new WANStatus.Builder(connectionId);
                    builder.setType(type, connectionMode);
                    builder.setWANName(wanName);
                    builder.setStatus(status, statusStyle)
                            .setEnabled(enable)
                            .setScheduledOff(scheduledOff);
                    builder.setNetwork(staticIPAddress, netmaskNumeric, gateway, mtu)
                            .addIPs(moreIPLink)
                            .addDNS(dnsVia)
                            .addDNS(moreDNS)
                            .addDNS(dns);
                    // The WANStatus constructor takes the builder directly, and each loop pass
                    // creates a fresh builder.
                    list.add(new WANStatus(builder));
                }
                listener.onSuccess(list);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

}
