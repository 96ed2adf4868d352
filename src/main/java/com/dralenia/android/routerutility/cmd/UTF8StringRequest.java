/*
 * A Volley string request whose parse step ignores the declared charset, decodes the raw body
 * bytes as UTF-8 and returns them as a successful response, with a cache entry built from the
 * response headers; both constructors only forward their arguments to BaseStringRequest.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.StandardCharsets;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Reads the body as UTF-8 whatever charset the response declares (Volley would fall back to
 * ISO-8859-1 when none is given).
 */
@ParametersAreNonnullByDefault
class UTF8StringRequest extends BaseStringRequest {

  UTF8StringRequest(int method,
                    String url,
                    Response.Listener<String> listener,
                    @Nullable Response.ErrorListener errorListener) {
    super(method,
            url,
            listener,
            errorListener);
  }

  UTF8StringRequest(String url,
                    Response.Listener<String> listener,
                    @Nullable Response.ErrorListener errorListener) {
    super(url,
            listener,
            errorListener);
  }

  @Override
  protected Response<String> parseNetworkResponse(NetworkResponse response) {
    // Decoding cannot fail here: malformed UTF-8 bytes become replacement characters rather than
    // an error response.
    return Response.success(new String(response.data, StandardCharsets.UTF_8),
            HttpHeaderParser.parseCacheHeaders(response));
  }
}
