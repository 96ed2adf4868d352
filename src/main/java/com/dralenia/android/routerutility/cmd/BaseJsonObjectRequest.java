/*
 * Volley JSON-object request base that gives each instance built through either constructor the
 * same retry policy: a 30-second first timeout, one retry and a backoff multiplier of 1.
 * Subclasses in this package build on it, so their requests share that timeout and retry
 * behaviour.
 */
package com.dralenia.android.routerutility.cmd;

import androidx.annotation.Nullable;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
class BaseJsonObjectRequest extends JsonObjectRequest {

  private static final int DEFAULT_TIMEOUT_MS = 30 * 1000;
  private static final int DEFAULT_MAX_NUM_RETRIES = 1;
  private static final float DEFAULT_BACKOFF_MULTIPLIER = 1f;

  BaseJsonObjectRequest(int method,
                        String url,
                        @Nullable JSONObject jsonRequest,
                        Response.Listener<JSONObject> listener,
                        @Nullable Response.ErrorListener errorListener) {
    super(method,
            url,
            jsonRequest,
            listener,
            errorListener);
    // Volley grows the timeout by timeout × multiplier on each retry, so the one retry waits 30000
    // + 30000 × 1 = 60000 ms, for at most two attempts in all.
    setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
            DEFAULT_MAX_NUM_RETRIES,
            DEFAULT_BACKOFF_MULTIPLIER));
  }

  /**
   * Volley's JsonObjectRequest picks the method itself here: GET when jsonRequest is null, POST
   * otherwise.
   */
  BaseJsonObjectRequest(String url,
                        @Nullable JSONObject jsonRequest,
                        Response.Listener<JSONObject> listener,
                        @Nullable Response.ErrorListener errorListener) {
    super(url,
            jsonRequest,
            listener,
            errorListener);
    setRetryPolicy(new DefaultRetryPolicy(DEFAULT_TIMEOUT_MS,
            DEFAULT_MAX_NUM_RETRIES,
            DEFAULT_BACKOFF_MULTIPLIER));
  }
}
