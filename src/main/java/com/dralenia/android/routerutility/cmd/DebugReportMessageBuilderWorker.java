/*
 * Builds a plain-text debug report on a background thread and hands it to a listener on the main
 * thread. The constructor starts the work at once. It writes the reporter's details, device and
 * build facts, and for each stored device profile its settings, connection state and recent
 * notifications, with passwords masked. Cancelling clears the listener. The background task checks
 * for that between steps and stops, and the main-thread callback checks it again, so no report is
 * delivered once cancel() has run.
 */
package com.dralenia.android.routerutility.cmd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.ReceivedMessage;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.util.StringUtil;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.ParametersAreNonnullByDefault;

@ParametersAreNonnullByDefault
class DebugReportMessageBuilderWorker {

  /**
   * Bound to the main looper, so the finished report reaches the listener on the UI thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single worker thread runs the one build task; calling shutdown lets that task finish but
   * accepts no further tasks.
   */
  private final ExecutorService executor;
  /**
   * Null means cancelled: the running task polls this field and stops, and the posted callback
   * skips delivery.
   */
  @Nullable
  private DebugReportMessageBuilderListener mListener;

  /**
   * Work begins inside the constructor, so the listener can be called any time after construction
   * until cancel() is called.
   */
  @SuppressWarnings("ConstantConditions")
  public DebugReportMessageBuilderWorker(Context context,
                                         @Nullable String reporterEmail,
                                         @Nullable String reporterMessage,
                                         @Nullable DebugReportMessageBuilderListener listener) {
    mListener = listener;
    executor = Executors.newSingleThreadExecutor();
    executor.execute(new Runnable() {
      // Checked between the slower steps, so a cancel stops work at the next step rather than at
      // once.
      private boolean isCancelled() {
        return mListener == null;
      }

      @SuppressLint("NewApi")
      @Override
      public void run() {
        Locale locale = Locale.getDefault();
        StringBuilder stringBuilder = new StringBuilder()
                .append("==============================\n")
                .append("Reporter Email  : ").append(reporterEmail == null ? "" : reporterEmail).append("\n")
                .append("Reporter Problem:\n").append(reporterMessage == null ? "" : reporterMessage).append("\n")
                .append("==============================\n")
                .append("Device  : Android ").append(Build.VERSION.RELEASE).append(" API ").append(Build.VERSION.SDK_INT).append("\n")
                .append("Language: ").append(locale.getDisplayLanguage()).append(" / ").append(locale.getDisplayName()).append("\n");
        if (isCancelled()) {
          return;
        }
        // The full locale list is only read from the system configuration on API 24 (N) and later;
        // older devices get the language lines only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
          stringBuilder
                  .append("Locales : ").append(Resources.getSystem().getConfiguration().getLocales().toLanguageTags()).append("\n");
        }
        if (isCancelled()) {
          return;
        }
        stringBuilder
                .append("RU ver. : ").append(StringUtil.getVersion()).append("\n")
                .append("==============================\n")
                .append("Manufacturer : ").append(Build.MANUFACTURER).append("\n")
                .append("Brand        : ").append(Build.BRAND).append("\n")
                .append("Model        : ").append(Build.MODEL).append("\n")
                .append("Product      : ").append(Build.PRODUCT).append("\n")
                .append("Name         : ").append(Build.DEVICE).append("\n")
                .append("Board        : ").append(Build.BOARD).append("\n")
                .append("32-bit ABI   : ").append(TextUtils.join(", ", Build.SUPPORTED_32_BIT_ABIS)).append("\n")
                .append("64-bit ABI   : ").append(TextUtils.join(", ", Build.SUPPORTED_64_BIT_ABIS)).append("\n")
                .append("Preferred ABI: ").append(TextUtils.join(", ", Build.SUPPORTED_ABIS)).append("\n")
                .append("----\n")
                .append("Unique ID : ").append(Build.FINGERPRINT).append("\n")
                .append("Build ID  : ").append(Build.DISPLAY).append("\n")
                .append("ID        : ").append(Build.ID).append("\n")
                .append("Bootloader: ").append(Build.BOOTLOADER).append("\n")
                .append("Host      : ").append(Build.HOST).append("\n")
                .append("Type      : ").append(Build.TYPE).append("\n")
                .append("User      : ").append(Build.USER).append("\n")
                .append("Tags      : ").append(Build.TAGS).append("\n")
                .append("Build time: ").append(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date(Build.TIME))).append("\n")
                .append("==============================\n")
                .append("\n")
                .append("==============================\n");
        // Each profile's section is numbered from 1, for example "Profile 2 of 3". An empty
        // profile list adds no sections.
        List<DeviceProfile> deviceProfileList = DeviceProfileManager.getInstance(context).getProfiles();
        for (int i = 0; i < deviceProfileList.size(); i++) {
          if (isCancelled()) {
            return;
          }
          DeviceProfile dp = deviceProfileList.get(i);
          String authUsername = dp.getSessionUsername();
          String authPassword = dp.getSessionPassword();
          SystemDetails sd = dp.getSystemDetails();
          stringBuilder
                  .append("Profile ").append(i + 1).append(" of ").append(deviceProfileList.size()).append("\n")
                  .append("UUID: ").append(dp.getUuid()).append("\n")
                  .append("PRD : ").append(sd.getModelName()).append("\n")
                  .append("S/N : ").append(sd.getSerialNumberDisplayString()).append("\n")
                  .append("Name: ").append(dp.getDisplayName()).append("\n")
                  .append("URL : ").append(dp.isSecureConnection() ? "https://" : "http://").append(dp.getHostname()).append(":").append(dp.getPort()).append("\n")
                  .append("Auth: ").append(authUsername == null ? "(N/A)" : authUsername).append(" / ").append(authPassword == null ? "(N/A)" : authPassword.replaceAll(".", "*")).append("\n")
                  .append("Startup notification: ").append(dp.isSystemNotificationEnabled()).append("\n")
                  .append("WAN notification    : ").append(dp.isWanUpDownNotificationEnabled()).append("\n")
                  .append("SF notification     : ").append(dp.isSpeedFusionNotificationEnabled()).append("\n")
                  .append("----\n")
                  .append("Status: ").append(dp.getState().toString()).append("\n")
                  .append("Model : ").append(dp.getConnectedFullModelName()).append("\n")
                  .append("S/N   : ").append(dp.getConnectedSerialNumberDisplayString()).append("\n")
                  .append("F/W   : ").append(dp.getConnectedVersionString()).append("\n")
                  .append("Name  : ").append(dp.getConnectedRouterName()).append("\n");
          ArrayList<ReceivedMessage> receivedMessages = DatabaseManager.getInstance(context).getEventLogMessagesBySentTime(dp, 0);
          // The header gives the full count, but at most the first 101 messages are printed; with
          // 250 messages the report says "250 notifications" and lists 101.
          if (receivedMessages.size() > 0) {
            stringBuilder.append("----\n")
                    .append(receivedMessages.size()).append(" notifications\n");
            for (int j = 0; j < Math.min(receivedMessages.size(), 101); j++) {
              stringBuilder.append(receivedMessages.get(j).toString()).append("\n");
            }
          }
          stringBuilder
                  .append("==============================\n");
        }
        if (isCancelled()) {
          return;
        }
        final String message = stringBuilder.toString();
        // A final check before posting, so a cancel during the string build posts nothing.
        if (isCancelled()) {
          return;
        }
        handler.post(new Runnable() {
          @Override
          public void run() {
            // Checked again on the main thread, because cancel() may run between the post and this
            // callback.
            if (mListener != null) {
              mListener.onDebugReportMessageBuildingSuccess(message);
            }
          }
        });
      }
    });
    // Shutdown right after queuing means the executor ends once the report task returns.
    executor.shutdown();
  }

  /**
   * Shutdown does not interrupt a task that is already running; clearing the listener is what
   * makes it stop and keeps the result from being delivered.
   */
  void cancel() {
    executor.shutdown();
    mListener = null;
  }

  interface DebugReportMessageBuilderListener {
    void onDebugReportMessageBuildingSuccess(String message);
  }
}
