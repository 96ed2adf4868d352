/*
 * Queries the router's info.capability API as JSON and reports three feature flags. Any missing
 * object or key falls back to false via the defaults passed to JSONObjectHelper. firewall and
 * pepvpn come from response.feature. The third flag is derived from
 * featureSupplementary.pepvpn.speedfusionCloud. The listener gets these flags only when stat
 * equals "ok", and INVALID_RESPONSE otherwise. Volley errors give NETWORK_ERROR.
 */
package com.dralenia.android.routerutility.cmd;

import android.text.TextUtils;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dralenia.android.routerutility.util.JSONObjectHelper;

import org.json.JSONObject;

class RUGetCapabilityCommand extends RUBaseCommand {
    public interface Listener {
        void onSuccess(boolean firewallEnabled, boolean pepvpnEnabled, boolean speedFusionCloudEnabled);
        void onFailed(ResponseCode code);
    }

    static void request(RequestQueue requestQueue, Object tag, String url, Listener listener) {
        BaseJsonObjectRequest request = buildRequest(url, listener);
        request.setTag(tag);
        requestQueue.add(request);
    }

    static BaseJsonObjectRequest buildRequest(String url, final Listener listener) {
        String urlString = url + "/cgi-bin/MANGA/api.cgi?func=info.capability";
        return new BaseJsonObjectRequest(urlString, null,
                new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                String stat = JSONObjectHelper.getString(response, "stat", null);
                JSONObject resp = JSONObjectHelper.getObject(response, "response");
                JSONObject feature = JSONObjectHelper.getObject(resp, "feature");
                JSONObject fs = JSONObjectHelper.getObject(resp, "featureSupplementary");
                JSONObject pepvpn = JSONObjectHelper.getObject(fs, "pepvpn");
                JSONObject sfc = JSONObjectHelper.getObject(pepvpn, "speedfusionCloud");
                boolean sfcToServer = JSONObjectHelper.getBoolean(sfc, "asServer", false);
                JSONObject sfcSubscription = JSONObjectHelper.getObject(sfc, "subscription");
                JSONObject sfcLocal = JSONObjectHelper.getObject(sfc, "local");
                // The flag is true only when asServer is false and either subscription or local is
                // licensed. For example, asServer false with local.licensed true gives true, while
                // asServer true gives false whatever the licences say.
                boolean sufCloudToPeer = !sfcToServer
                        && (JSONObjectHelper.getBoolean(sfcSubscription, "licensed", false)
                            || JSONObjectHelper.getBoolean(sfcLocal, "licensed", false));
                // TextUtils.equals is null-tolerant, so a reply without stat fails with
                // INVALID_RESPONSE. The flags above are computed before this check but used only
                // on success.
                if (TextUtils.equals(stat, "ok")) {
                    listener.onSuccess(JSONObjectHelper.getBoolean(feature, "firewall", false),
                                       JSONObjectHelper.getBoolean(feature, "pepvpn", false),
                                       sufCloudToPeer);
                } else {
                    listener.onFailed(ResponseCode.INVALID_RESPONSE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailed(ResponseCode.NETWORK_ERROR);
            }
        });
    }

}
