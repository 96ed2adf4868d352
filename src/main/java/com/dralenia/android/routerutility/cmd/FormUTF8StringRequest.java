/*
 * String request with a UTF-8 base type that places its parameters in the URL or in a form body,
 * as the class comment describes. The constructor decides the placement once from the method and
 * stores any form text. getHeaders and getBody send that text only when it is non-empty, so a POST
 * or PUT with no parameters sends the parent's body and headers unchanged.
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

/**
 * Parameters are appended to the URL for methods other than POST and PUT,
 * and sent as a form body for POST and PUT.
 */
@ParametersAreNonnullByDefault
public class FormUTF8StringRequest extends UTF8StringRequest {

  /**
   * Holds the encoded form text for POST and PUT; for every other method it is empty.
   */
  private String bodyParams;

  FormUTF8StringRequest(int method,
                        String urlBase,
                        ArrayMap<String, String> simpleParams,
                        Response.Listener<String> listener,
                        @Nullable Response.ErrorListener errorListener) {
    // The URL must be final before the parent constructor runs, so the query is added inline here
    // instead of after super().
    super(method,
            (method != Method.POST && method != Method.PUT)
                    ? Utils.getUri(urlBase, simpleParams)
                    : urlBase,
            listener,
            errorListener);
    bodyParams = (method == Method.POST || method == Method.PUT)
            ? Utils.getUri(simpleParams)
            : "";
  }

  @Override
  public Map<String, String> getHeaders()
          throws AuthFailureError {
    // POST and PUT fall through to one branch; when the form text is empty, or for any other
    // method, the parent's headers are returned.
    switch (getMethod()) {
      case Method.POST:
      case Method.PUT:
        if (bodyParams.length() > 0) {
          Map<String, String> headers = new HashMap<>();
          headers.put("Content-Type", "application/x-www-form-urlencoded");
          return headers;
        }
    }
    return super.getHeaders();
  }

  @Override
  public byte[] getBody() throws AuthFailureError {
    // For methods other than POST and PUT, bodyParams is empty, so the parent's body is used.
    if (bodyParams.length() > 0) {
      return bodyParams.getBytes(Charset.forName("UTF-8"));
    } else {
      return super.getBody();
    }
  }
}
