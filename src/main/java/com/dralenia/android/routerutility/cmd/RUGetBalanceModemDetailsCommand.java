/*
 * Reads one modem connection's details from the router's data endpoint. request tags the built
 * request and adds it to the Volley queue. The response XML must have a data root containing both
 * modem_details and modem_status, and modem_details must carry an id matching the requested one.
 * Otherwise the listener gets a failure code. On success the parsed fields fill a
 * ModemDetails.Builder, and the built object goes to onSuccess. Any Volley error is reported as
 * NETWORK_ERROR.
 */
package com.dralenia.android.routerutility.cmd;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.ModemDetails;

import org.w3c.dom.Node;

class RUGetBalanceModemDetailsCommand extends RUBaseCommand {
    interface OnRequestListener {
        void onSuccess(ModemDetails details);
        void onFailed(ResponseCode code);
    }

    static void request(RequestQueue requestQueue, Object tag, String url, int id,
                        OnRequestListener listener) {
        BaseStringRequest request = buildRequest(url, id, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    static BaseStringRequest buildRequest(String url, int id, final OnRequestListener listener) {
        // For id 3 the query is option=modem_details&conn_id=3, appended to the base URL plus
        // urlDataSuffix.
        String urlString = url + urlDataSuffix + "?option=modem_details" + "&conn_id=" + id;
        // Kept so the callback can reject a reply describing another connection. The lambda's
        // local id shadows the parameter and is the id parsed from the reply.
        final int expectedId = id;
        return new UTF8StringRequest(urlString, new Response.Listener<String>() {
            @Override
            public void onResponse(String xmlString) {
                Node dataNode;
                try {
                    dataNode = getRootNode(xmlString, "data");
                } catch (RUXMLParserException e) {
                    listener.onFailed(e.getResponseCode());
                    return;
                }
                Node modemDetailsNode = getImmediateChildNode(dataNode, "modem_details");
                Node modemStatusNode = getImmediateChildNode(dataNode, "modem_status");
                int id = getNodeAttributeInteger(modemDetailsNode, "id", -1);
                // A missing id attribute parses as -1, so a reply without an id fails the match
                // for any non-negative requested id.
                if (modemDetailsNode == null || modemStatusNode == null || id != expectedId) {
                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                    return;
                }
                // modem_details
                String adaptorType = getImmediateChildNodeString(modemDetailsNode, "adaptor_type");
                String vendorId = getImmediateChildNodeString(modemDetailsNode, "vendor_id");
                String productId = getImmediateChildNodeString(modemDetailsNode, "product_id");
                String modemName = getImmediateChildNodeString(modemDetailsNode, "modem_name");
                String manufacturer =
                        getImmediateChildNodeString(modemDetailsNode, "modem_manufacturer");
                String technology = getImmediateChildNodeString(modemDetailsNode, "s2g3glte");
                // Any child element absent from the reply arrives at the builder as null rather
                // than causing a failure.
                ModemDetails.Builder builder = new ModemDetails.Builder(adaptorType)
                        .setModemDetails(vendorId, productId, manufacturer, modemName)
                        .setCellularStandard(technology);
                String iccid = getImmediateChildNodeString(modemDetailsNode, "iccid");
                String imsi = getImmediateChildNodeString(modemDetailsNode, "imsi");
                String esn = getImmediateChildNodeString(modemDetailsNode, "esn");
                String carrierName = getImmediateChildNodeString(modemDetailsNode, "carrier_name");
                String carrierCountry =
                        getImmediateChildNodeString(modemDetailsNode, "carrier_country");
                // carrier_auto is optional; if it is missing, the four lookups below get a null
                // parent and return null.
                Node carrierAutoNode = getImmediateChildNode(modemDetailsNode, "carrier_auto");
                String apn = getImmediateChildNodeString(carrierAutoNode, "apn");
                String username = getImmediateChildNodeString(carrierAutoNode, "username");
                String password = getImmediateChildNodeString(carrierAutoNode, "password");
                String dialNumber = getImmediateChildNodeString(carrierAutoNode, "dialnum");
                String signalGroup = getImmediateChildNodeString(modemStatusNode, "signal_group");
                String sigLevel = getImmediateChildNodeString(modemStatusNode, "signal_strength");
                builder.setCarrierDetails(apn, username, password, dialNumber)
                        .setSimDetails(imsi, iccid)
                        .setESN(esn)
                        .setCarrierInfo(carrierName, carrierCountry)
                        .setSignal(signalGroup, sigLevel);
                listener.onSuccess(builder.build());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any transport or HTTP failure reported by Volley is treated as NETWORK_ERROR,
                // regardless of its kind.
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

}
