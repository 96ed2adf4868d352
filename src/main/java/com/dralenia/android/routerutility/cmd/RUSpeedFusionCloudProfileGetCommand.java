package com.dralenia.android.routerutility.cmd;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.util.JSONObjectHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The command that gets
 * all SpeedFusion Cloud profiles from the router's {@code api.cgi}.
 */
public class RUSpeedFusionCloudProfileGetCommand extends RUBaseCommand {

    /**
     * The minimum firmware version for this command.
     */
    public final static SystemDetails.Version minVersion = new SystemDetails.Version(8, 1, 0);

    /**
     * Send request to get the profiles from the router.
     *
     * @param queue The request queue for volley.
     * @param tag   The tag attached to the volley request.
     * @param host  The routers API url.
     * @param listener   The listeners to be call on success and fail.
     * @param firmwareVersion The firmware version, {@code null} for unknown
     */
    public static void request(RequestQueue queue, Object tag, String host, final SystemDetails.Version firmwareVersion,
                               final Listener listener) {
        BaseJsonObjectRequest request = RUSpeedFusionCloudProfileGetCommand.buildRequest(host, firmwareVersion, listener);
        request.setTag(tag);
        queue.add(request);
    }

    /**
     * Build the volley http request.
     *
     * @param host The routers API url.
     * @param listener    The listeners to be call on success and fail.
     * @return The request.
     */
    private static BaseJsonObjectRequest buildRequest(String host, final SystemDetails.Version firmwareVersion, final Listener listener) {
        // Exactly 8.1.0 uses the older pepvpn query without reference data; a null version takes
        // the speedfusionCloud query.
        final boolean isFW810 = firmwareVersion!=null && (firmwareVersion.equals(8,1,0));
        final boolean is830OrAbove = firmwareVersion!=null && (firmwareVersion .greaterOrEqualTo(8, 3, 0));

        host += "/cgi-bin/MANGA/api.cgi";
        host += isFW810?
                "?func=config.pepvpn.profile":
                (is830OrAbove? "?func=config.speedfusionConnect.profile&reference=yes":"?func=config.speedfusionCloud.profile&reference=yes");
        return new BaseJsonObjectRequest(host, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String stat = JSONObjectHelper.getString(response,"stat",null);
                        JSONObject responseObject = JSONObjectHelper.getObject(response, "response");
                        // Where the location list lives depends on the firmware: under
                        // reference.location from 8.3.0, under speedfusionCloudLocation on 8.1.0,
                        // and as the reference array otherwise.
                        JSONArray availableLocationArray = is830OrAbove? JSONObjectHelper.getArray(JSONObjectHelper.getObject(responseObject,"reference"),"location"):
                                JSONObjectHelper.getArray(responseObject, isFW810? "speedfusionCloudLocation":"reference");
                        if (TextUtils.equals(stat, "ok")) {
                            ArrayList<SpeedFusionCloud.Profile> list = new ArrayList<>();

                            // Profiles are read in the router's "order", each stored under its id
                            // as a string key; ids with no object or without a name are skipped.
                            Integer[] orderArr = JSONObjectHelper.getIntegerArray(responseObject,"order");
                            if ( orderArr != null) {
                                for (int key : orderArr) {
                                    SpeedFusionCloud.Profile profile = parseProfile(key, JSONObjectHelper.getObject(responseObject,String.valueOf(key)),firmwareVersion);

                                    if (profile != null) {
                                        list.add(profile);
                                    }
                                }
                            }

                            // This may be null when no location array is present, even on a
                            // successful response.
                            ArrayList<SpeedFusionCloud.Location> availableLocationList = parseLocations(availableLocationArray);

                            listener.onSuccess(list, availableLocationList);
                        } else {
                            listener.onFailed(ResponseCode.INVALID_RESPONSE);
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

    /**
     * Parse all available locations.
     *
     * @param array  The JSON array from the response.
     *
     * @return The list of locations.
     */
    private static ArrayList<SpeedFusionCloud.Location> parseLocations(JSONArray array) {
        // A null array gives null rather than an empty list.
        if (array == null) return null;

        ArrayList<SpeedFusionCloud.Location> list = new ArrayList<>();

        for (int i=0; i<array.length(); i++) {
            JSONObject output;
            try {
                output = array.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }

            SpeedFusionCloud.Location location = SpeedFusionCloud.Location.create(
                    JSONObjectHelper.getString(output, "cityCode", null),
                    JSONObjectHelper.getString(output, "country", null),
                    JSONObjectHelper.getString(output, "name", null),
                    JSONObjectHelper.getString(output, "city", null),
                    JSONObjectHelper.getInteger(output, "latency"),
                    JSONObjectHelper.getBoolean(output, "custom",false),
                    JSONObjectHelper.getBoolean(output, "sfh",false));

            // Location.create may return null, and such entries are dropped.
            if (location != null) {
                list.add(location);
            }
        }
        return list;
    }

    /**
     * Parse the profile from the response.
     *
     * @param outputObject The json contains its properties.
     * @return The profile.
     */
    private static SpeedFusionCloud.Profile parseProfile(int key, JSONObject outputObject, SystemDetails.Version firmwareVersion) {
        if (outputObject == null) return null;
        // Relay data is read from speedfusionConnectRelay from 8.3.0, from homeSharing from 8.2.1,
        // and never for an unknown version.
        boolean supportHomeSharing = firmwareVersion != null && (firmwareVersion.greaterOrEqualTo(8,2,1));
        boolean supportRelay = firmwareVersion != null && (firmwareVersion.greaterOrEqualTo(8,3,0));

        String name = JSONObjectHelper.getString(outputObject, "name",null);
        boolean enable = JSONObjectHelper.getBoolean(outputObject, "enable",false);
        String cityCode = JSONObjectHelper.getString(outputObject, "cityCode", null);
        JSONObject relay = supportRelay?JSONObjectHelper.getObject(outputObject, "speedfusionConnectRelay")
                : (supportHomeSharing ?  JSONObjectHelper.getObject(outputObject, "homeSharing") : null);
        // A profile counts as a relay whenever the relay object exists, even if it has no join
        // code.
        boolean isRelay = relay != null;
        String joinCode = JSONObjectHelper.getString(relay, "joinCode", null);
        // A name is required and must be non-empty; an empty city code is allowed.
        if (name != null && !name.isEmpty() && cityCode != null) {
            String tunnelName = null;
            int tunnelId = 1;
            Integer[] chain = null;
            try{
                // A missing tunnel object leaves tunnel name null, tunnel id 1 and chain null.
                JSONObject tunnel = outputObject.getJSONObject("tunnel");
                tunnelName = JSONObjectHelper.getString(tunnel, "name", null);
                tunnelId = JSONObjectHelper.getInt(tunnel, "id", 1);
                chain = JSONObjectHelper.getIntegerArray(tunnel, "chain");
            }catch(JSONException e){}

            return new SpeedFusionCloud.Profile(key, name, cityCode, enable,
                    isRelay, joinCode, tunnelName, tunnelId, chain);
        } else {
            return null;
        }
    }

    /**
     * The listeners.
     *
     */
    public interface Listener {
        /**
         * Call on success.
         *
         * @param profiles The profile list.
         * @param availableLocations The available locations list.
         */
        void onSuccess(ArrayList<SpeedFusionCloud.Profile> profiles, ArrayList<SpeedFusionCloud.Location> availableLocations);

        /**
         * Call on fail.
         *
         * @param code The state code.
         */
        void onFailed(ResponseCode code);
    }
}
