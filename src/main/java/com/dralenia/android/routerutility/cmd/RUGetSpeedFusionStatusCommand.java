/*
 * Fetches the SpeedFusion profile and peer status from the router and hands the parsed maps to an
 * OnRequestListener. The firmware version picks the path: newer firmware gets a JSON API request,
 * older firmware gets an XML status page. Both paths are Volley requests whose callbacks parse the
 * body and end in one onSuccess or onFailed call. The JSON path also uses a flag for firmware
 * below 7.1.0 to choose between two sets of field names and between lenient and strict reads.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.collection.ArrayMap;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.SpeedFusion;
import com.dralenia.android.routerutility.entity.data.SystemDetails;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

class RUGetSpeedFusionStatusCommand extends RUBaseCommand {

    /**
     * Builds the request for the given firmware, tags it and adds it to the queue; the tag lets
     * the caller cancel it as a group through the queue.
     */
    static void request(RequestQueue queue, Object tag, String hostUrl, SystemDetails.Version version, OnRequestListener listener) {
        Request<?> request = buildRequest(hostUrl, version, listener);
        request.setTag(tag);
        queue.add(request);
    }

    private static Request<?> buildRequest(String hostUrl, SystemDetails.Version version, OnRequestListener listener) {
        // The split is inclusive at 6.2.0: 6.1.9 goes to the XML page, while 6.2.0 and later use
        // the JSON API.
        if (version.greaterOrEqualTo(6, 2, 0)) {
            // Worked case: 7.0.5 gives true and uses the older JSON field names; 7.1.0 and later
            // give false.
            boolean preFw710Gerrit16715 = version.smallerThan(7, 1, 0);
            return buildJsonRequest(hostUrl, preFw710Gerrit16715, listener);
        } else {
            return buildXmlRequest(hostUrl, listener);
        }
    }

    private static BaseJsonObjectRequest buildJsonRequest(String hostUrl, boolean preFw710Gerrit16715, OnRequestListener listener) {
        String url = hostUrl + "/cgi-bin/MANGA/api.cgi?func=status.pepvpn";
        // A "stat" other than "ok" is reported as REQUIRE_LOGIN. Any JSONException from a strict
        // read below aborts the whole parse as INVALID_RESPONSE, and profiles or peers already
        // read are dropped.
        return new BaseJsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    if (json.getString("stat").equals("ok")) {
                        JSONObject response = json.getJSONObject("response");
                        JSONObject profiles = null;
                        // "profile" and "peer" are optional: when either is missing or of the
                        // wrong type its variable stays null and the matching map comes back empty
                        // instead of failing.
                        try {
                            profiles = response.getJSONObject("profile");
                        } catch (JSONException ignore) {
                        }
                        JSONArray peers = null;
                        try {
                            peers = response.getJSONArray("peer");
                        } catch (JSONException ignore) {
                        }
                        ArrayMap<Integer, SpeedFusion.ProfileStatus> profileStatusMap = new ArrayMap<>();
                        if (profiles != null) {
                            JSONArray profileKeys;
                            // The profile order array sits at response level before 7.1.0 and
                            // inside the profile object after it; a missing order array throws and
                            // fails the response.
                            if (preFw710Gerrit16715) {
                                profileKeys = response.getJSONArray("profile_order");
                            } else {
                                profileKeys = profiles.getJSONArray("order");
                            }
                            // Map keys are positions in the order array, not the profile keys: an
                            // order of ["3","1"] stores profile "3" under 0 and profile "1" under
                            // 1. A key with no matching profile object throws and fails the whole
                            // response.
                            for (int i = 0; i < profileKeys.length(); i++) {
                                JSONObject profile = profiles.getJSONObject(profileKeys.getString(i));
                                String profileName = profile.getString("name");
                                String profileState;
                                boolean profileIsMasterCandidate;
                                String profileType;
                                int profilePeerCount;
                                boolean profileUserShared;
                                // The pre-7.1.0 branch reads through helpers given fallback
                                // arguments, while the newer branch uses JSONObject's strict
                                // getters, so a missing status, master, type or peerCount there
                                // fails the response.
                                if (preFw710Gerrit16715) {
                                    profileState = getStringFromJSON(profile, "status", "Established");
                                    profileIsMasterCandidate = getBooleanFromJSON(profile, "is_master", false);
                                    profileType = getStringFromJSON(profile, "type");
                                    profilePeerCount = getIntFromJSON(profile, "peer_count", 0);
                                    profileUserShared = getBooleanFromJSON(profile, "user_shared", false);
                                } else {
                                    profileState = profile.getString("status");
                                    profileIsMasterCandidate = profile.getBoolean("master");
                                    profileType = profile.getString("type");
                                    profilePeerCount = profile.getInt("peerCount");
                                    // "userShared" goes through the helper in both branches, so it
                                    // is the one newer-firmware profile field that does not fail
                                    // the response when it is absent.
                                    profileUserShared = getBooleanFromJSON(profile, "userShared", false);
                                }
                                profileStatusMap.put(i, new SpeedFusion.ProfileStatus(i, profileName, profileType, profileState, profilePeerCount, profileIsMasterCandidate, profileUserShared));
                            }
                        }
                        ArrayMap<String, SpeedFusion.Peer> peerMap = new ArrayMap<>();
                        if (peers != null) {
                            for (int i = 0; i < peers.length(); i++) {
                                JSONObject peer = peers.getJSONObject(i);
                                // Serial number, peer id and profile id change names at 7.1.0;
                                // "status" is read strictly, so a peer without it fails the whole
                                // response.
                                String serialNumber = getStringFromJSON(peer, preFw710Gerrit16715 ? "serial" : "serialNumber");
                                String state = peer.getString("status");
                                String id = getStringFromJSON(peer, preFw710Gerrit16715 ? "peer_id" : "peerId");
                                String name = getStringFromJSON(peer, "name");
                                // -1 is passed as the fallback for a peer's profile id.
                                int profileId = getIntFromJSON(peer, preFw710Gerrit16715 ? "pid" : "profileId", -1);
                                boolean isSecure = getBooleanFromJSON(peer, "secure", false);
                                String type = getStringFromJSON(peer, "type");
                                String username = getStringFromJSON(peer, "username");
                                String server = getStringFromJSON(peer, "server");
                                String client = getStringFromJSON(peer, "client");
                                ArrayList<String> route = new ArrayList<>();
                                // A missing or non-array "route" leaves the route list empty.
                                try {
                                    JSONArray routeList = peer.getJSONArray("route");
                                    for (int j = 0; j < routeList.length(); j++) {
                                        route.add(routeList.getString(j));
                                    }
                                } catch (JSONException ignore) {
                                }
                                // Peers are keyed by id, so a later peer with the same id replaces
                                // the earlier one.
                                peerMap.put(id, new SpeedFusion.Peer(id, name, serialNumber, profileId, type, state, isSecure, username, server, client, route));
                            }
                        }
                        listener.onSuccess(profileStatusMap, peerMap);
                    } else {
                        listener.onFailed(ResponseCode.REQUIRE_LOGIN);
                    }
                } catch (JSONException e) {
                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Transport errors map to NO_RESPONSE here; the other commands report
                // NETWORK_ERROR.
                listener.onFailed(ResponseCode.NO_RESPONSE);
            }
        });
    }

    private static BaseStringRequest buildXmlRequest(String hostUrl, OnRequestListener listener) {
        // The XML page holds only per-profile state, so this path never yields peers.
        String url = hostUrl + "/cgi-bin/MANGA/mvpn_status.cgi?show_details=yes";
        return new BaseStringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                final Document document;
                try {
                    // A body that cannot be parsed as XML fails as PARSER_ERROR before any content
                    // checks.
                    document = getDocument(response);
                } catch (ParserConfigurationException | IOException | SAXException e) {
                    listener.onFailed(ResponseCode.PARSER_ERROR);
                    return;
                }

                // An error message in the document is treated as an expired or missing login.
                if (getResponseErrorMessage(document) != null) {
                    listener.onFailed(ResponseCode.REQUIRE_LOGIN);
                } else {
                    Node rootNode = getRootNode(document);
                    // Any root other than mvpn_status, or no root at all, is rejected as
                    // INVALID_RESPONSE.
                    if (rootNode == null || !rootNode.getNodeName().equals("mvpn_status")) {
                        listener.onFailed(ResponseCode.INVALID_RESPONSE);
                        return;
                    }

                    ArrayMap<Integer, SpeedFusion.ProfileStatus> profileStatusMap = new ArrayMap<>();
                    ArrayList<Node> profileList = getAllImmediateChildNodes(rootNode, "mvpn_conn");
                    if (profileList != null) {
                        for (Node profile : profileList) {
                            Element profileElement = (Element) profile;

                            String profileIdStr = profileElement.getAttribute("id");
                            int profileId;
                            try {
                                // A non-numeric or missing id skips only that profile; the others
                                // are still parsed.
                                profileId = Integer.parseInt(profileIdStr);
                            } catch (NumberFormatException ignore) {
                                continue;
                            }

                            String profileName = getImmediateChildNodeString(profile, "name");
                            String profileState = getImmediateChildNodeString(profile, "main_state");
                            boolean isLayer2 = getImmediateChildNode(profile, "l2vpn") != null;
                            // Unlike a non-numeric id, a zero or negative id or a missing name or
                            // main_state fails the whole response, discarding profiles already
                            // collected.
                            if (profileId <= 0 || profileName == null || profileState == null) {
                                listener.onFailed(ResponseCode.PARSER_ERROR);
                                return;
                            }
                            // Here the map is keyed by the profile's own id rather than by
                            // position. The presence of an l2vpn child marks layer 2, otherwise
                            // layer 3. Peer count, master flag and user-shared flag are absent
                            // from the XML and are fixed at 0, false and false.
                            profileStatusMap.put(profileId, new SpeedFusion.ProfileStatus(profileId, profileName, isLayer2 ? SpeedFusion.Type.LAYER_2 : SpeedFusion.Type.LAYER_3, profileState, 0, false, false));
                        }
                    }
                    listener.onSuccess(profileStatusMap, new ArrayMap<String, SpeedFusion.Peer>());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NO_RESPONSE);
            }
        });
    }

    /**
     * Every path in the handlers above ends in one call to either method, so a listener gets
     * exactly one outcome per response.
     */
    interface OnRequestListener {
        void onSuccess(ArrayMap<Integer, SpeedFusion.ProfileStatus> profileStatusMap, ArrayMap<String, SpeedFusion.Peer> peerMap);

        void onFailed(ResponseCode responseCode);
    }

}
