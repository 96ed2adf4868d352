/*
 * Fetches a router's WAN connection status over Volley, parses the XML reply into WANStatus
 * objects grouped by priority, and reports the result through a listener. request queues a
 * UTF8StringRequest whose response callback walks each connection element, fills a
 * WANStatus.Builder with the fields common to every connection, and then adds ethernet, Wi-Fi,
 * Gobi or modem details depending on the port type. A parse failure whose code is REQUIRE_STARTER
 * is passed to onRequireStarter instead of onFailed. requestStarter separately queues a call to
 * the wwan_status_starter endpoint and reports success on any reply.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.collection.ArrayMap;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.GobiDetails;
import com.dralenia.android.routerutility.entity.data.ModemDetails;
import com.dralenia.android.routerutility.entity.data.WANStatus;
import com.dralenia.android.routerutility.entity.data.WiFiDetails;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Holds only static helpers and keeps no state of its own, so each request is independent and
 * everything it needs is captured in its callbacks.
 */
class RUGetMAXWANStatusCommand extends RUBaseCommand {

    /**
     * The response callback calls exactly one of these methods each time it finishes normally. A
     * transport error from Volley is always reported as onFailed with NETWORK_ERROR.
     */
    interface OnRequestListener {

        /**
         * Keys are the priorities computed by WANStatus.parsePriority. Each value list holds the
         * connections with that priority, in the order they appear in the response.
         */
        void onSuccess(ArrayMap<Integer, ArrayList<WANStatus>> wanStatusList);

        void onFailed(ResponseCode responseCode);

        void onRequireStarter();
    }

    /**
     * The tag is set on the request so the caller can cancel it through the queue, for example
     * with cancelAll(tag).
     */
    static void request(RequestQueue queue, Object tag, String url, OnRequestListener listener) {
        BaseStringRequest request = buildRequest(url, listener);
        request.setTag(tag);
        queue.add(request);
    }

    private static BaseStringRequest buildRequest(String url, final OnRequestListener listener) {
        // The path is appended to the base URL as given, so a base that ends in a slash produces a
        // double slash in the request path.
        url += "/cgi-bin/MANGA/data.cgi?option=wwan_status";
        return new UTF8StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Parsing helpers signal problems by throwing RUXMLParserException, which is
                    // caught at the end of onResponse and turned into a listener callback.
                    Node rootNode = RUBaseCommand.getRootNode(response, "data");
                    Node wwanstatus = getImmediateChildNode(rootNode, "wwan_status");

                    ArrayList<Node> connectionNodes = getAllImmediateChildNodes(wwanstatus,
                            "connection");
                    // A response with no connection elements is reported as an invalid response.
                    if (connectionNodes == null) {
                        listener.onFailed(ResponseCode.INVALID_RESPONSE);
                        return;
                    }

                    // These are declared once outside the loop and reassigned for every
                    // connection, so none of them carries a value over from the previous
                    // connection.
                    String connectionId, connType, ipaddr, netmask, gateway, dns, mtu, wanName, groupName, statusMsg, signalGroup,
                            signalStrength, connectionMethod;
                    int priority;

                    ArrayMap<Integer, ArrayList<WANStatus>> wanMap = new ArrayMap<>();

                    for (Node connectionNode : connectionNodes) {
                        connectionId = getNodeAttribute(connectionNode, "id");

                        Node port = getImmediateChildNode(connectionNode, "port");
                        Node config = getImmediateChildNode(connectionNode, "config");
                        Node status = getImmediateChildNode(connectionNode, "status");
                        // The status message and LED are read from connstatus_v3_test, not from
                        // the status element that supplies the network and signal fields.
                        Node savedStatus = getImmediateChildNode(connectionNode, "connstatus_v3_test");
                        Node netStatus = getImmediateChildNode(status, "network");
                        Node physicalConfig = getImmediateChildNode(config, "physical_config");
                        Node configNode = getImmediateChildNode(config, "connection_config");

                        connType = getImmediateChildNodeString(port, "type");
                        ipaddr = getImmediateChildNodeString(netStatus, "ipaddr");
                        netmask = getImmediateChildNodeString(netStatus, "netmask");
                        gateway = getImmediateChildNodeString(netStatus, "gateway");
                        mtu = getImmediateChildNodeString(physicalConfig, "mtu");
                        wanName = getImmediateChildNodeString(config, "name");
                        statusMsg = getImmediateChildNodeString(savedStatus, "status_message");
                        String statusLed = getImmediateChildNodeString(savedStatus, "status_led");
                        groupName = getImmediateChildNodeString(config, "group");
                        // The priority is passed to the builder and also used below as the map
                        // key, so the two cannot disagree.
                        priority = WANStatus.parsePriority(statusMsg, groupName);
                        signalGroup = getImmediateChildNodeString(status, "signal_group");
                        signalStrength = getImmediateChildNodeString(status, "signal_strength");
                        // Read before the switch because both the gobi and modem branches may
                        // replace it with their own carrier_auto node. It is re-read for every
                        // connection, so a fallback chosen for one connection does not leak into
                        // the next.
                        Node customCarrier = getImmediateChildNode(port, "carrier_custom");
                        dns = getImmediateChildNodeString(netStatus, "dns");
                        Node dnsnode = getImmediateChildNode(config, "dns");
                        // DNS comes from two places: the single dns value in the runtime network
                        // status, and the list of ip entries under the configured dns node. Every
                        // typed branch adds both.
                        ArrayList<String> dnsservers = getAllImmediateChildNodesString(dnsnode, "ip");

                        // All fields are read before this check, but a connection whose port has
                        // no type is dropped completely and never reaches the map.
                        if (connType == null) continue;

                        WANStatus.Builder builder = new WANStatus.Builder(connectionId, priority)
                                .setWANName(wanName)
                                .setStatus(statusMsg, statusLed)
                                .setNetwork(ipaddr, netmask, gateway, mtu);

                        // A type other than these four still produces a WANStatus with its name,
                        // status and network set. It gets no type details and no DNS entries, and
                        // it is still added to the map.
                        switch (connType) {
                            case "ethernet":
                                // For ethernet, the connection method is the connection_config
                                // "method" value.
                                connectionMethod = getImmediateChildNodeString(configNode, "method");
                                builder.setTypeEthernet(connectionMethod)
                                        .addDNS(dns).addDNS(dnsservers);
                                break;

                            case "wifi":
                                // The Wi-Fi profile name comes from the runtime status, and the
                                // signal strength read above is shared with the cellular branches.
                                String profile = getImmediateChildNodeString(status, "wifi_profile_name");
                                WiFiDetails wiFiDetails = new WiFiDetails(profile, signalStrength);
                                builder.setTypeWiFi(wiFiDetails)
                                        .addDNS(dns).addDNS(dnsservers);
                                break;

                            case "gobi":
                                Node gobiNode = getImmediateChildNode(port, "gobi_details");
                                String esn = getImmediateChildNodeString(gobiNode, "esn");
                                String imei = getImmediateChildNodeString(gobiNode, "imei");
                                String imsi = getImmediateChildNodeString(gobiNode, "imsi");
                                String meidhex = getImmediateChildNodeString(gobiNode, "meid_hex");
                                String meiddec = getImmediateChildNodeString(gobiNode, "meid_dec");
                                String carrierName = getImmediateChildNodeString(gobiNode, "carrier_name");
                                String carrierCountry = getImmediateChildNodeString(gobiNode, "carrier_country");
                                Node multiSimNode = getImmediateChildNode(gobiNode, "multi_sim");
                                ArrayList<Node> simNodes = getAllImmediateChildNodes(multiSimNode, "sim");
                                // The IMEI and both MEID forms are the constructor arguments.
                                // Everything else is added through setters below.
                                GobiDetails.Builder gobiBuilder = new GobiDetails.Builder(imei, meidhex, meiddec);

                                // The list stays null when getAllImmediateChildNodes gives null
                                // for the multi_sim node, and that null is passed unchanged to
                                // setSimInfoList. SIM entries without an id attribute are skipped.
                                ArrayList<GobiDetails.SimInfo> simInfoList = null;
                                if (simNodes != null) {
                                    simInfoList = new ArrayList<>();
                                    for (Node node : simNodes) {
                                        String id = getNodeAttribute(node, "id");
                                        if (id == null) {
                                            continue;
                                        }
                                        // Both flags depend only on whether the child element
                                        // exists, not on its text. For example, an empty has_sim
                                        // element still counts as true.
                                        boolean hasSIM = getImmediateChildNode(node, "has_sim") != null;
                                        boolean isActive = getImmediateChildNode(node, "active") != null;
                                        String simIMSI = getImmediateChildNodeString(node, "imsi");
                                        String simICCID = getImmediateChildNodeString(node, "iccid");

                                        GobiDetails.SimInfo simInfo = new GobiDetails.SimInfo(id, hasSIM, isActive,
                                                simIMSI, simICCID);
                                        simInfoList.add(simInfo);
                                    }
                                }

                                // Each cell value falls back to 0 when it cannot be read, so the
                                // tower details are always set, even if only with zeros.
                                int cellid = getImmediateChildNodeInteger(status, "cell_id", 0);
                                int cellUtranId = getImmediateChildNodeInteger(status, "cell_utran_id", 0);
                                int cellplmn = getImmediateChildNodeInteger(status, "cell_plmn", 0);
                                int celltac = getImmediateChildNodeInteger(status, "cell_tac", 0);

                                // Fall back to the automatically detected carrier settings
                                Node gobiAutoCarrier = getImmediateChildNode(gobiNode, "carrier_auto");
                                // A custom carrier setting on the port takes precedence, and
                                // carrier_auto under gobi_details is used only when no custom
                                // carrier is present.
                                if (customCarrier == null) {
                                    customCarrier = gobiAutoCarrier;
                                }

                                gobiBuilder
                                        .setTowerCellDetails(cellid, cellUtranId, cellplmn, celltac)
                                        .setCarrierDetails(
                                                getImmediateChildNodeString(customCarrier, "apn"),
                                                getImmediateChildNodeString(customCarrier, "username"),
                                                getImmediateChildNodeString(customCarrier, "password"),
                                                getImmediateChildNodeString(customCarrier, "dialnum"))
                                        .setSimInfoList(simInfoList)
                                        .setSimDetails(imsi, null)
                                        .setESN(esn)
                                        .setCarrierInfo(carrierName, carrierCountry)
                                        .setSignal(signalGroup, signalStrength);
                                builder.setTypeGobi(gobiBuilder.build())
                                        .addDNS(dns).addDNS(dnsservers);
                                break;

                            case "modem":
                                Node modemNode = getImmediateChildNode(port, "modem_details");
                                String modemEsn = getImmediateChildNodeString(modemNode, "esn");
                                String modemImsi = getImmediateChildNodeString(modemNode, "imsi");
                                String modemIccid = getImmediateChildNodeString(modemNode, "iccid");
                                String modemCarrierName = getImmediateChildNodeString(modemNode, "carrier_name");
                                String modemCarrierCountry = getImmediateChildNodeString(modemNode, "carrier_country");
                                String adaptorType = getImmediateChildNodeString(modemNode, "adaptor_type");
                                String modemName = getImmediateChildNodeString(modemNode, "modem_name");
                                String modemVendorId = getImmediateChildNodeString(modemNode, "vendor_id");
                                String modemProductId = getImmediateChildNodeString(modemNode, "product_id");
                                String modemManufacturer = getImmediateChildNodeString(modemNode, "modem_manufacturer");
                                Node autoCarrier = getImmediateChildNode(modemNode, "carrier_auto");
                                // Fall back to the automatically detected carrier settings
                                if (customCarrier == null) {
                                    customCarrier = autoCarrier;
                                }

                                // The adaptor type is the constructor argument. The vendor,
                                // product, manufacturer and name strings go through
                                // setModemDetails.
                                ModemDetails.Builder modemBuilder = new ModemDetails.Builder(adaptorType)
                                        .setModemDetails(modemVendorId, modemProductId, modemManufacturer, modemName)
                                        .setCarrierDetails(
                                                getImmediateChildNodeString(customCarrier, "apn"),
                                                getImmediateChildNodeString(customCarrier, "username"),
                                                getImmediateChildNodeString(customCarrier, "password"),
                                                getImmediateChildNodeString(customCarrier, "dialnum"));
                                // Unlike the gobi branch, the modem branch supplies both an IMSI
                                // and an ICCID at the top level.
                                modemBuilder.setSimDetails(modemImsi, modemIccid)
                                        .setESN(modemEsn)
                                        .setCarrierInfo(modemCarrierName, modemCarrierCountry)
                                        .setSignal(signalGroup, signalStrength);
                                builder.setTypeModem(modemBuilder.build())
                                        .addDNS(dns).addDNS(dnsservers);
                                break;

                        }

                        // Groups results by priority. For example, connections a and b with
                        // priority 1 and c with priority 2 give {1: [a, b], 2: [c]}.
                        ArrayList<WANStatus> list = wanMap.get(priority);
                        if (list == null) {
                            list = new ArrayList<>();
                            wanMap.put(priority, list);
                        }
                        list.add(builder.build());
                    }

                    // This is called even when every connection was skipped for having no type, in
                    // which case the map is empty.
                    listener.onSuccess(wanMap);
                } catch (RUXMLParserException e) {
                    // REQUIRE_STARTER is the one parser code given its own callback. Every other
                    // code goes to onFailed unchanged.
                    if (e.getResponseCode() == ResponseCode.REQUIRE_STARTER) {
                        listener.onRequireStarter();
                    } else {
                        listener.onFailed(e.getResponseCode());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any VolleyError, whether a timeout, connection failure or error status, is
                // reduced to NETWORK_ERROR, and its details are discarded.
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

    /**
     * Uses the shared RUBaseCommand listener, which only signals success or failure and carries no
     * data.
     */
    static void requestStarter(RequestQueue queue, Object tag, String url, final RUBaseCommand.OnRequestListener listener) {
        BaseStringRequest request = buildStarterRequest(url, listener);
        request.setTag(tag);
        queue.add(request);
    }

    private static BaseStringRequest buildStarterRequest(String url, final RUBaseCommand.OnRequestListener listener) {
        url += "/cgi-bin/MANGA/wwan_status_starter.cgi";
        // A plain BaseStringRequest is enough here because the reply body is never read.
        return new BaseStringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any reply Volley delivers as a response counts as success, whatever its content.
                listener.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }
}
