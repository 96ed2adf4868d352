/*
 * JSON-response request that can send its parameters as a URL-encoded form body. For POST and PUT,
 * the constructors encode either a string map or a JSON object with Utils.getUri, and getHeaders
 * and getBody then send that text in place of the parent's JSON body. Other methods, or an empty
 * encoding, leave the parent's headers and body unchanged.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.json.JSONObject;

@ParametersAreNonnullByDefault
class FormJsonObjectRequest extends BaseJsonObjectRequest {

  /**
   * An empty string means there is no form body, and both overrides fall back to the parent.
   */
  private String bodyParams = "";

  FormJsonObjectRequest(int method, String url, ArrayMap<String, String> simpleParams,
                        Response.Listener<JSONObject> listener,
                        @Nullable Response.ErrorListener errorListener) {
    super(method, url, null, listener, errorListener);
    // Only POST and PUT get a form body; other methods ignore simpleParams and send no JSON body,
    // since null is passed up.
    if (method == Method.POST || method == Method.PUT) {
      bodyParams = Utils.getUri(simpleParams);
    }
  }

  FormJsonObjectRequest(int method,
                        String url,
                        JSONObject complexParams,
                        Response.Listener<JSONObject> listener,
                        @Nullable Response.ErrorListener errorListener) {
    // The JSON object is still passed to the parent, so for methods other than POST and PUT it
    // remains the request's JSON body.
    super(method, url, complexParams, listener, errorListener);
    if (method == Method.POST || method == Method.PUT) {
      bodyParams = Utils.getUri(complexParams);
    }
  }

  @Override
  public Map<String, String> getHeaders()
          throws AuthFailureError {
    // When a form body exists, this map holds only the form content type and replaces any headers
    // from the parent.
    if (bodyParams.length() > 0) {
      Map<String, String> headers = new HashMap<>();
      headers.put("Content-Type", "application/x-www-form-urlencoded");
      return headers;
    } else {
      return super.getHeaders();
    }
  }

  @Override
  public byte[] getBody() {
    if (bodyParams.length() > 0) {
      // The form text is sent as UTF-8 bytes, which replaces the JSON body the parent would have
      // built.
      return bodyParams.getBytes(Charset.forName("UTF-8"));
    } else {
      return super.getBody();
    }
  }
}
