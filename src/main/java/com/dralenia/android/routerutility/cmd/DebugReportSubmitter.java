/*
 * Collects a debug report and posts it to the push server. The constructor creates its own Volley
 * queue and starts the report builder. When the report text is ready, the builder's callback
 * submits it with RUPushDebugReportCommand. Each outcome stops the queue before calling the
 * caller's listener, so each submitter sends at most one report and cannot be reused.
 */
package com.dralenia.android.routerutility.cmd;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.Nullable;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dralenia.android.routerutility.entity.GlobalSettings;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
public class DebugReportSubmitter {

  private final RequestQueue requestQueue;
  /**
   * A private tag marks this submitter's requests, so cancel() removes only those requests from
   * the queue.
   */
  private final Object tag = new Object();
  private final DebugReportMessageBuilderWorker debugReportMessageBuilderWorker;
  /**
   * Building starts inside the constructor; the caller keeps the instance only to cancel it.
   */
  public DebugReportSubmitter(Context context,
                              @Nullable String registrationId,
                              @Nullable String reporterEmail,
                              @Nullable String reporterMessage,
                              DebugReportSubmitterListener listener) {
    requestQueue = Volley.newRequestQueue(context);
    debugReportMessageBuilderWorker = new DebugReportMessageBuilderWorker(context, reporterEmail, reporterMessage, new DebugReportMessageBuilderWorker.DebugReportMessageBuilderListener() {
      @SuppressLint("HardwareIds")
      @Override
      public void onDebugReportMessageBuildingSuccess(String message) {
        // A null or empty registration id is sent as "N/A", so the server always gets a value.
        String pnRegistrationId = registrationId == null || registrationId.isEmpty() ? "N/A" : registrationId;
        RUPushDebugReportCommand.submit(GlobalSettings.getInstance(context).getPushServer(), requestQueue, tag, pnRegistrationId, message, new RUPushDebugReportCommand.OnRequestListener() {
          @Override
          public void onSuccess(String response) {
            // The queue serves only this one submission, so its threads are stopped as soon as a
            // reply or a failure arrives.
            requestQueue.stop();
            listener.onDebugReportSubmitSuccess(response);
          }

          @Override
          public void onFailed(RUBaseCommand.ResponseCode responseCode) {
            requestQueue.stop();
            listener.onDebugReportSubmitFailed(responseCode);
          }
        });
      }
    });
  }

  /**
   * Stops the report builder first so no new request is queued, then cancels any submission
   * already queued and stops the queue's threads.
   */
  public void cancel() {
    debugReportMessageBuilderWorker.cancel();
    requestQueue.cancelAll(tag);
    requestQueue.stop();
  }

  public interface DebugReportSubmitterListener {
    void onDebugReportSubmitSuccess(String response);
    void onDebugReportSubmitFailed(RUBaseCommand.ResponseCode responseCode);
  }
}
