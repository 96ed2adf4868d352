/*
 * Fetches the router's WAN connection status as JSON and turns it into WANStatus objects, returned
 * both as a flat list in the response's "order" sequence and grouped by priority. request tags and
 * queues the request made by buildRequest. Its response callback reads the common fields of each
 * WAN entry, then fills in type-specific details through createWiFiDetails, createModemDetails or
 * createGobiDetails. Those rely on parseBandArray, parseRATBandArray and the carrier helpers. The
 * firmware version decides how priority is numbered, how SIM presence is detected and which band
 * array is read. A filter drops some entries from both results, and every outcome reaches the
 * caller only through Listener.
 */
package com.dralenia.android.routerutility.cmd;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.BandDetails;
import com.dralenia.android.routerutility.entity.data.GobiDetails;
import com.dralenia.android.routerutility.entity.data.ModemDetails;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.entity.data.WANStatus;
import com.dralenia.android.routerutility.entity.data.WiFiDetails;
import com.dralenia.android.routerutility.util.JSONObjectHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class holds no fields, so each request's working state lives only
 * in the locals of its own response callback.
 */
class RUGetWANConnectionCommand extends RUBaseCommand {
    /**
     * The tag is set before queueing so the caller can later cancel this request, together with
     * others sharing the tag, through the queue's tag-based cancellation.
     */
    static void request(RequestQueue queue, Object tag, String routerAddress, SystemDetails.ProductType productType, SystemDetails.Version firmwareVersion, final Listener listener) {
        BaseJsonObjectRequest jsonObjectRequest = buildRequest(routerAddress, productType, firmwareVersion, listener);
        jsonObjectRequest.setTag(tag);
        queue.add(jsonObjectRequest);
    }

    /**
     * Each Volley delivery calls exactly one of the listener's methods: a parsed response ends in
     * onSuccess or onFailed(INVALID_RESPONSE), and a transport error ends in
     * onFailed(NETWORK_ERROR).
     */
    private static BaseJsonObjectRequest buildRequest(String routerAddress, final SystemDetails.ProductType productType, final SystemDetails.Version firmwareVersion, final Listener listener) {
        String url = routerAddress + "/cgi-bin/MANGA/api.cgi?func=status.wan.connection";
        return new BaseJsonObjectRequest(
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing "stat" yields the null default, which never equals "ok", so a
                        // body without it is reported as INVALID_RESPONSE rather than parsed.
                        if (TextUtils.equals(JSONObjectHelper.getString(response, "stat", null), "ok")) {
                            JSONObject responseObject = JSONObjectHelper.getObject(response, "response");
                            // "order" lists WAN ids as integers, and each id's string form is the
                            // key of that WAN's object inside "response". For example, order [2,
                            // 1] reads the keys "2" and then "1", and the flat list keeps that
                            // sequence.
                            Integer[] orderArray = JSONObjectHelper.getIntegerArray(responseObject, "order");
                            ArrayList<WANStatus> wanStatusList = new ArrayList<>();
                            // Keys are the values returned by parsePriority, so WANs with a
                            // missing or invalid priority share the key -1.
                            ArrayMap<Integer, ArrayList<WANStatus>> wanStatusListByPriority = new ArrayMap<>();
                            // Without an "order" array no WAN is read, yet onSuccess is still
                            // called below with an empty list and an empty map.
                            if (orderArray != null) {
                                for (Integer wanIndex : orderArray) {
                                    String id = String.valueOf(wanIndex);
                                    JSONObject wanObject = JSONObjectHelper.getObject(responseObject, id);
                                    // An id listed in "order" that has no matching object is
                                    // skipped without any error.
                                    if (wanObject != null) {
                                        int priority = parsePriority(wanObject, firmwareVersion);
                                        String name = JSONObjectHelper.getString(wanObject, "name", null);
                                        String message = JSONObjectHelper.getString(wanObject, "message", null);
                                        String led = JSONObjectHelper.getString(wanObject, "statusLed", null);
                                        WANStatus.Type type = WANStatus.Type.parse(JSONObjectHelper.getString(wanObject, "type", null));
                                        String method = JSONObjectHelper.getString(wanObject, "method", null);
                                        String ip = JSONObjectHelper.getString(wanObject, "ip", null);
                                        String[] additionalIps = JSONObjectHelper.getStringArray(wanObject, "additionalIp");
                                        String[] dns = JSONObjectHelper.getStringArray(wanObject, "dns");
                                        int mask = JSONObjectHelper.getInt(wanObject, "mask", 0);
                                        String gateway = JSONObjectHelper.getString(wanObject, "gateway", null);
                                        int mtu = JSONObjectHelper.getInt(wanObject, "mtu", 0);
                                        boolean isLanMode = JSONObjectHelper.getBoolean(wanObject, "asLan", false);
                                        boolean isEnable = JSONObjectHelper.getBoolean(wanObject, "enable", false);
                                        boolean isScheduledOff = JSONObjectHelper.getBoolean(wanObject, "scheduledOff", false);
                                        boolean isLocked = JSONObjectHelper.getBoolean(wanObject, "locked", false);
                                        // Only Balance products hide disabled WANs; on other
                                        // products a disabled WAN can still pass the filter below.
                                        boolean isDisabledOnBalance = !isEnable && productType == SystemDetails.ProductType.Balance;
                                        // Only the MAX modem case below can set this to true.
                                        boolean isNoDetail = false;
                                        WANStatus.Builder builder = new WANStatus.Builder(id, priority)
                                                .setType(type, method)
                                                .setWANName(name)
                                                .setStatus(message, led)
                                                .setEnabled(isLanMode, isEnable, isScheduledOff, isLocked)
                                                .setNetwork(mask, gateway, mtu)
                                                .addIP(ip)
                                                .addIPs(additionalIps)
                                                .addDNSs(dns);
                                        // Types other than the three handled here get no
                                        // type-specific details on the builder.
                                        switch (type) {
                                            case WIFI:
                                                JSONObject wifiObject = JSONObjectHelper.getObject(wanObject, "wireless");
                                                builder.setTypeWiFi(createWiFiDetails(wifiObject));
                                                isNoDetail = false;
                                                break;
                                            case MODEM:
                                                JSONObject modemObject = JSONObjectHelper.getObject(wanObject, "modem");
                                                ModemDetails modemDetails = createModemDetails(modemObject);
                                                // On MAX, a modem entry whose details exist but
                                                // carry an empty or missing name is marked as having
                                                // no detail, and the filter below excludes it.
                                                isNoDetail = productType == SystemDetails.ProductType.MAX && modemDetails != null && TextUtils.isEmpty(modemDetails.getModemName());
                                                builder.setTypeModem(modemDetails);
                                                break;
                                            case GOBI:
                                                JSONObject cellularObject = JSONObjectHelper.getObject(wanObject, "cellular");
                                                builder.setTypeGobi(createGobiDetails(cellularObject, firmwareVersion));
                                                isNoDetail = false;
                                                break;
                                        }
                                        // An entry is kept only if it is not in LAN mode, not
                                        // locked, not of type OTHER, not a disabled Balance WAN
                                        // and not a nameless MAX modem. For example, an entry with
                                        // "asLan": true is built nowhere and appears in neither
                                        // result.
                                        if (!isLanMode && !isLocked && type != WANStatus.Type.OTHER && !isDisabledOnBalance && !isNoDetail) {
                                            WANStatus wanStatus = builder.build();
                                            wanStatusList.add(wanStatus);

                                            // Gets or creates the bucket for this priority, so
                                            // WANs that share a priority stay in response order
                                            // within it. The same instance goes into both the list
                                            // and the bucket.
                                            ArrayList<WANStatus> wanStatuses = wanStatusListByPriority.get(priority);
                                            if (wanStatuses == null) {
                                                wanStatuses = new ArrayList<>();
                                                wanStatusListByPriority.put(priority, wanStatuses);
                                            }
                                            wanStatuses.add(wanStatus);
                                        }
                                    }
                                }
                            }

                            // Reached even when nothing passed the filter, in which case both
                            // collections are empty.
                            listener.onSuccess(wanStatusList, wanStatusListByPriority);
                        } else {
                            listener.onFailed(ResponseCode.INVALID_RESPONSE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error, including timeouts and HTTP error statuses, is
                        // reported as NETWORK_ERROR, and the error's details are not passed on.
                        listener.onFailed(ResponseCode.NETWORK_ERROR);
                    }
                }
        );
    }

    /**
     * Returns a priority of 1 or more, or -1 when "priority" is missing, is not an int, or is
     * still below 1 after the shift. For example, a raw 0 on firmware at or below 8.0.0 becomes 1,
     * while a raw 0 on 8.1.0 stays 0 and yields -1.
     */
    private static int parsePriority(JSONObject object, SystemDetails.Version version) {
        int priority;

        try {
            priority = object.getInt("priority");
            if (version.smallerOrEqualTo(8, 0, 0)) { // starts from 0 instead of 1
                priority += 1;
            }
            // A value that is zero or negative after the shift is not returned here and falls
            // through to -1.
            if (priority >= 1) {
                return priority;
            }
        } catch (JSONException e) {
        }

        return -1;
    }

    /**
     * Returns null when there is no "wireless" object. The strength defaults to Integer.MIN_VALUE
     * when the signal object or its "strength" key is missing, which keeps it apart from real
     * readings such as 0 or -70.
     */
    private static WiFiDetails createWiFiDetails(JSONObject wifiObject) {
        if (wifiObject == null) {
            return null;
        }

        String ssid = JSONObjectHelper.getString(wifiObject, "ssid", null);
        int signalLevel = JSONObjectHelper.getInt(JSONObjectHelper.getObject(wifiObject, "signal"), "strength", Integer.MIN_VALUE);
        return new WiFiDetails(ssid, signalLevel);
    }

    /**
     * Returns null when there is no "cellular" object. The SIM list is null when "sim.order" is
     * missing, and empty when the order exists but none of its ids has an object.
     */
    private static GobiDetails createGobiDetails(JSONObject cellularObject, SystemDetails.Version version) {
        if (cellularObject == null) {
            return null;
        }

        String esn = JSONObjectHelper.getString(cellularObject, "esn", null);
        String imei = JSONObjectHelper.getString(cellularObject, "imei", null);

        JSONObject simObject = JSONObjectHelper.getObject(cellularObject, "sim");
        Integer[] orderArray = JSONObjectHelper.getIntegerArray(simObject, "order");
        ArrayList<GobiDetails.SimInfo> simInfoList = null;
        if (orderArray != null) {
            simInfoList = new ArrayList<>();

            // SIM entries use the same order-then-key layout as WAN entries, so order [1, 2] reads
            // sim "1" and then sim "2".
            for (Integer index : orderArray) {
                String id = String.valueOf(index);
                JSONObject simDetailObject = JSONObjectHelper.getObject(simObject, id);
                if (simDetailObject != null) {
                    boolean isInUse = JSONObjectHelper.getBoolean(simDetailObject, "active", false);
                    String imsi = JSONObjectHelper.getString(simDetailObject, "imsi", null);
                    String iccid = JSONObjectHelper.getString(simDetailObject, "iccid", null);
                    String message = JSONObjectHelper.getString(simDetailObject, "status", null);
                    boolean hasSimCard;
                    // From firmware 8.1.0 the router reports presence as a boolean. Older firmware
                    // infers it from the status text, where only "In Use" or "SIM Card Detected"
                    // count, so any other text or a null status means no card.
                    if (version.greaterOrEqualTo(8, 1, 0)) {
                        hasSimCard = JSONObjectHelper.getBoolean(simDetailObject, "simCardDetected", false);
                    } else {
                        hasSimCard = TextUtils.equals(message, "In Use")
                                || TextUtils.equals(message, "SIM Card Detected");
                    }
                    boolean isAutoApn = JSONObjectHelper.getBoolean(simDetailObject, "autoApn", false);
                    String apn = JSONObjectHelper.getString(simDetailObject, "apn", null);
                    String username = JSONObjectHelper.getString(simDetailObject, "username", null);
                    String password = JSONObjectHelper.getString(simDetailObject, "password", null);
                    String dialNumber = JSONObjectHelper.getString(simDetailObject, "dialNumber", null);
                    GobiDetails.SimInfo simInfo = new GobiDetails.SimInfo(id, message, hasSimCard, isInUse, imsi, iccid, isAutoApn, apn, username, password, dialNumber);
                    simInfoList.add(simInfo);
                }
            }
        }

        JSONObject carrierObject = JSONObjectHelper.getObject(cellularObject, "carrier");
        String carrierName = getCarrierName(carrierObject);
        String carrierCountry = getCarrierCountry(carrierObject);

        JSONObject meidObject = JSONObjectHelper.getObject(cellularObject, "meid");
        String meidDec = JSONObjectHelper.getString(meidObject, "dec", null);
        String meidHex = JSONObjectHelper.getString(meidObject, "hex", null);

        // Each cell tower value falls back to 0 when the "cellTower" object or that key is
        // missing.
        JSONObject cellTowerObject = JSONObjectHelper.getObject(cellularObject, "cellTower");
        int cellId = JSONObjectHelper.getInt(cellTowerObject, "cell_id", 0);
        int cellUtranId = JSONObjectHelper.getInt(cellTowerObject, "cell_utran_id", 0);
        int cellPlmn = JSONObjectHelper.getInt(cellTowerObject, "cell_plmn", 0);
        int cellTac = JSONObjectHelper.getInt(cellTowerObject, "cell_tac", 0);

        // signalLevel also falls back to 0 when the key is missing.
        int signalLevel = JSONObjectHelper.getInt(cellularObject, "signalLevel", 0);

        ArrayList<BandDetails> bandDetailsList;
        // From firmware 8.1.2 the bands are nested per entry of "rat", and parseRATBandArray
        // flattens them into one list. Older firmware gives a flat "band" array. Either way the
        // result is null when no band could be read.
        if (version.greaterOrEqualTo(8, 1, 2)) {
            bandDetailsList = parseRATBandArray(JSONObjectHelper.getArray(cellularObject, "rat"));
        } else {
            bandDetailsList = parseBandArray(JSONObjectHelper.getArray(cellularObject, "band"));
        }
        GobiDetails.Builder builder = new GobiDetails.Builder(imei, meidHex, meidDec)
                .setTowerCellDetails(cellId, cellUtranId, cellPlmn, cellTac);
        // SIM data for a cellular WAN travels per SIM in the list, so the single-SIM fields are
        // set to null here.
        builder.setSimInfoList(simInfoList)
                .setSimDetails(null, null)
                .setESN(esn)
                .setCarrierInfo(carrierName, carrierCountry)
                .setBandDetailsList(bandDetailsList)
                .setSignalLevel(signalLevel);
        return builder.build();
    }

    /**
     * Modem data is flat: SIM identifiers, APN credentials, carrier and one band array are all
     * read directly from the modem object. Vendor and product ids are read with getIntString, so
     * they come back as strings.
     */
    private static ModemDetails createModemDetails(JSONObject modemObject) {
        String modemName = JSONObjectHelper.getString(modemObject, "name", null);

        String vid = JSONObjectHelper.getIntString(modemObject, "vendorId", null);
        String pid = JSONObjectHelper.getIntString(modemObject, "productId", null);
        String vendor = JSONObjectHelper.getString(modemObject, "manufacturer", null);

        String simImsi = JSONObjectHelper.getString(modemObject, "imsi", null);
        String simIccid = JSONObjectHelper.getString(modemObject, "iccid", null);

        String esn = JSONObjectHelper.getString(modemObject, "esn", null);

        JSONObject carrierObject = JSONObjectHelper.getObject(modemObject, "carrier");
        String carrierName = getCarrierName(carrierObject);
        String carrierCountry = getCarrierCountry(carrierObject);

        String apn = JSONObjectHelper.getString(modemObject, "apn", null);
        String carrierUser = JSONObjectHelper.getString(modemObject, "username", null);
        String carrierSecret = JSONObjectHelper.getString(modemObject, "password", null);
        String dialNumber = JSONObjectHelper.getString(modemObject, "dialNumber", null);

        int signalLevel = JSONObjectHelper.getInt(modemObject, "signalLevel", 0);
        ArrayList<BandDetails> bandDetailsList = parseBandArray(JSONObjectHelper.getArray(modemObject, "band"));
        ModemDetails.Builder builder = new ModemDetails.Builder(vid, pid, vendor, modemName)
                .setCarrierDetails(apn, carrierUser, carrierSecret, dialNumber);
        builder.setSimDetails(simImsi, simIccid)
                .setESN(esn)
                .setCarrierInfo(carrierName, carrierCountry)
                .setBandDetailsList(bandDetailsList)
                .setSignalLevel(signalLevel);
        return builder.build();
    }

    /**
     * Each "rat" entry that is not an object or has no "band" array is skipped. For example,
     * [{band:[A]}, {}, {band:[B,C]}] gives [A, B, C], and the method returns null rather than an
     * empty list when nothing was found.
     */
    private static ArrayList<BandDetails> parseRATBandArray(JSONArray ratArray) {
        ArrayList<BandDetails> bandDetailsList = new ArrayList<>();

        if (ratArray != null) {
            for (int index = 0; index < ratArray.length(); index ++) {
                JSONArray bandArray;
                try {
                    bandArray = ratArray.getJSONObject(index).getJSONArray("band");
                } catch (JSONException e) {
                    continue;
                }

                ArrayList<BandDetails> bandDetails = parseBandArray(bandArray);
                // parseBandArray returns null for an empty or missing array, so its result has to
                // be checked before it is merged.
                if (bandDetails != null) {
                    bandDetailsList.addAll(bandDetails);
                }
            }
        }

        return bandDetailsList.isEmpty() ? null : bandDetailsList;
    }

    /**
     * A band is kept only when it has both a "name" and a "signal" object; otherwise it is
     * skipped. Returns null when no band survives or the array itself is null.
     */
    private static ArrayList<BandDetails> parseBandArray(JSONArray bandArray) {
        ArrayList<BandDetails> bandDetailsList = new ArrayList<>();

        if (bandArray != null) {
            for (int index = 0; index < bandArray.length(); index ++) {
                String name;
                JSONObject signalObject;
                try {
                    JSONObject bandObject = bandArray.getJSONObject(index);
                    name = bandObject.getString("name");
                    signalObject = bandObject.getJSONObject("signal");
                } catch (JSONException e) {
                    continue;
                }

                BandDetails.Builder builder = new BandDetails.Builder(name);
                // Each metric sits in its own try block, so a missing or non-numeric key leaves
                // only that metric unset. For example, a signal object holding only "rssi" gets
                // RSSI and nothing else.
                try {
                    builder.setRSSI(signalObject.getInt("rssi"));
                } catch (JSONException e) {}
                try {
                    builder.setSINR(signalObject.getDouble("sinr"));
                } catch (JSONException e) {}
                try {
                    builder.setSNR(signalObject.getDouble("snr"));
                } catch (JSONException e) {}
                try {
                    builder.setECIO(signalObject.getDouble("ecio"));
                } catch (JSONException e) {}
                try {
                    builder.setRSRP(signalObject.getInt("rsrp"));
                } catch (JSONException e) {}
                try {
                    builder.setRSRQ(signalObject.getDouble("rsrq"));
                } catch (JSONException e) {}

                bandDetailsList.add(builder.build());
            }
        }

        return bandDetailsList.isEmpty() ? null : bandDetailsList;
    }

    /**
     * The cellular and modem paths both use these two helpers, so carrier keys are read the same
     * way in both.
     */
    private static String getCarrierName(JSONObject carrierObject) {
        return JSONObjectHelper.getString(carrierObject, "name", null);
    }

    private static String getCarrierCountry(JSONObject carrierObject) {
        return JSONObjectHelper.getString(carrierObject, "country", null);
    }

    /**
     * onSuccess passes two views of the same WANStatus instances, so a change made through the
     * flat list is also seen through the priority map.
     */
    interface Listener {
        void onSuccess(List<WANStatus> wanStatusList, ArrayMap<Integer, ArrayList<WANStatus>> wanStatusListByPriority);
        void onFailed(ResponseCode responseCode);
    }
}
