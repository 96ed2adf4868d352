/*
 * Turns parameters into URL query strings and prefix lengths into dotted subnet masks. The three
 * getUri forms URL-encode each key and value as UTF-8 and join them as "key=value" pairs separated
 * by "&"; the single-argument ArrayMap form just calls the host form with a null host. A pair
 * whose encoding throws is left out rather than failing the whole call.
 */
package com.dralenia.android.routerutility.cmd;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Convert ArrayMap to uri parameter.
     *
     * @param params The parameters.
     * @return The uri.
     */
    static String getUri(ArrayMap<String, String> params) {
        // With a null host the result is only the query string, or "" when no pair was built.
        return getUri(null, params);
    }


    /**
     * Convert ArrayMap to uri parameter.
     *
     * @param host The host's url.
     * @param params The parameters.
     * @return The uri.
     */
    static String getUri(String host, ArrayMap<String, String> params) {
        String paramsStr = null;
        if (params != null) {
            List<String> pairs = new ArrayList<>();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                try {
                    pairs.add(
                        TextUtils.join("=", new String[]{
                            URLEncoder.encode(entry.getKey(), encoding),
                            URLEncoder.encode(entry.getValue(), encoding),
                        })
                    );
                } catch (UnsupportedEncodingException e) {
                    // ignore
                }
            }

            if (pairs.size() > 0) {
                paramsStr = TextUtils.join("&", pairs);
            }
        }

        if (host != null && host.length() > 0) {
            return host + (paramsStr != null ? "?" + paramsStr : "");
        }

        return paramsStr != null ? paramsStr : "";
    }

    /**
     * Convert JSONObject to uri parameter.
     *
     * @param params The parameters.
     * @return The uri.
     */
    static String getUri(JSONObject params) {
        List<String> pairs = new ArrayList<>();

        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                try {
                    String key = it.next();
                    try {
                        // getJSONArray throws for non-array values, so scalars fall through to the
                        // catch below; {"ids":[1,2],"x":"y"} yields "ids[]=1&ids[]=2&x=y", in key
                        // iteration order.
                        JSONArray jArray = params.getJSONArray(key);

                        for (int i = 0, isz = jArray.length(); i < isz; i++) {
                            // "[]" is appended after encoding so the brackets stay literal instead
                            // of becoming %5B%5D.
                            pairs.add(
                                    TextUtils.join("=", new String[]{
                                            URLEncoder.encode(key, encoding) + "[]",
                                            URLEncoder.encode(jArray.getString(i), encoding),
                                    })
                            );
                        }
                    } catch (JSONException | UnsupportedEncodingException e) {
                        String value = params.getString(key);
                        pairs.add(
                                TextUtils.join("=", new String[]{
                                        URLEncoder.encode(key, encoding),
                                        URLEncoder.encode(value, encoding),
                                })
                        );
                    }
                } catch (JSONException | UnsupportedEncodingException e) {
                    // ignore
                }
            }
        }

        return TextUtils.join("&", pairs);
    }

    /**
     * Get subnet mask by prefix length.
     *
     * @param prefixLength The length of the prefix.
     * @return The subnet mask. e.g. 255.255.255.0
     */
    public static String getSubnetMask(int prefixLength) {
        int mask = (int) (0xffffffffL << Math.max(32 - prefixLength, 0));
        return String.format(
                Locale.ENGLISH, "%d.%d.%d.%d",
                (mask >> 24) & 0xff, (mask >> 16) & 0xff, (mask >> 8) & 0xff, mask & 0xff
        );
    }

    /**
     * Charset name passed to every URLEncoder.encode call in this class.
     */
    private final static String encoding = "UTF-8";

}
