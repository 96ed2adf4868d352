/*
 * Volley string request base that mirrors the JSON base: both constructors install a 30-second
 * timeout, one retry and a backoff multiplier of 1. A request that times out is sent once more
 * with a 60-second timeout before the error listener is called.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
class BaseStringRequest extends StringRequest {

  private static final int DEFAULT_TIMEOUT_MS = 30 * 1000;
  private static final int DEFAULT_MAX_NUM_RETRIES = 1;
  private static final float DEFAULT_BACKOFF_MULTIPLIER = 1f;

  BaseStringRequest(int method,
                    String url,
                    Response.Listener<String> listener,
                    @Nullable Response.ErrorListener errorListener) {
    super(method,
            url,
            listener,
            errorListener);
    setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
            DEFAULT_MAX_NUM_RETRIES,
            DEFAULT_BACKOFF_MULTIPLIER));
  }

  /**
   * Without a method argument, Volley's StringRequest sends a GET.
   */
  BaseStringRequest(String url,
                    Response.Listener<String> listener,
                    @Nullable Response.ErrorListener errorListener) {
    super(url,
            listener,
            errorListener);
    setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
            DEFAULT_MAX_NUM_RETRIES,
            DEFAULT_BACKOFF_MULTIPLIER));
  }
}
