/*
 * Keeps this app registered with a push server and keeps the server's per-serial-number
 * notification flags matching the local device profiles. All work runs as Runnables on one
 * Handler, and network calls go through a Volley queue whose tags let registration and sync
 * requests be cancelled separately. registerApp must supply a token before syncDeviceLists does
 * anything. A sync then fetches the server's map, uploads a diff if the two maps differ, and
 * fetches again to confirm, reporting each stage to the listener. Failed sync requests retry with
 * a delay that grows tenfold after each failure.
 */
package com.dralenia.android.routerutility.cmd;

import android.content.Context;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.GlobalSettings;
import com.dralenia.android.routerutility.entity.data.SerialNumber;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServerManager {

    /**
     * Callbacks come from the Volley response path of each request. onFailed is called only when a
     * registration run finds the token, model or versionName unset, or versionCode not positive.
     */
    public interface OnPushServerResponseListener {
        /**
         * Called when there is no need to synchronize device lists with push server.
         */
        void onDevicesListSynchronizationNotNeeded(Map<String, Integer> map);

        /**
         * Called when request is successfully made.
         */
        void onDevicesListSynchronizationSuccess(Map<String, Integer> map);

        /**
         * Called when it needs to synchronize device lists with push server.
         */
        void onDevicesListSynchronizationNeeded(Map<String, Integer> map);

        /**
         * Called when request is successfully made.
         */
        void onAppRegistrationSuccess();

        void onFailed();
    }

    /**
     * Separate tags let cancelAll stop registration requests without touching sync requests, and
     * the reverse.
     */
    private final Object registerTag = new Object();
    private final Object updateTag = new Object();
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * this manager, and every runnable and retry runs on that thread.
     */
    private final Handler handler = new Handler();
    private final long defaultRunnableDelayMs = 198964L;
    private final int runnableDelayPenaltyFactor = 10;
    /**
     * Delay for the next sync retry. Each failure schedules a retry after this delay and then
     * multiplies it by 10, giving 198964, 1989640 and then 19896400 ms. A successful fetch, a
     * successful upload or a new syncDeviceLists call resets it to the default.
     */
    private long runnableDelayMs = defaultRunnableDelayMs;
    private OnPushServerResponseListener listener = null;
    private String token = null;
    private String platform = "android";
    private String model = null;
    private String name = null;
    private String versionName = null;
    private int versionCode = 0;
    /**
     * Server flags from the last fetch. When this is null, the next sync run fetches first. When
     * it is non-null, the run uploads a diff against this map instead.
     */
    private Map<String, Integer> serverSerialNumberFlagsMap = null;
    /**
     * Flags built from the device list passed to syncDeviceLists, keyed by serial number string.
     */
    private Map<String, Integer> localSerialNumberFlagsMap = null;
    private final Runnable appRegistrationRunnable = new Runnable() {
        @Override
        public void run() {
            // name may be null. If any required field is missing, the listener gets onFailed and
            // no retry is scheduled.
            if (token != null && model != null && versionName != null && versionCode > 0) {
                RUPushServerCommand.register(server, requestQueue,
                        registerTag,
                        token,
                        platform,
                        model,
                        name,
                        versionName,
                        versionCode,
                        new RUBaseCommand.OnRequestListener() {
                            @Override
                            public void onSuccess() {
                                if (listener != null) {
                                    listener.onAppRegistrationSuccess();
                                }
                            }

                            @Override
                            public void onFailed(RUBaseCommand.ResponseCode responseCode) {
                                // Registration failures retry at the fixed default delay, without
                                // the growing penalty used for sync.
                                handler.postDelayed(appRegistrationRunnable, defaultRunnableDelayMs);
                            }
                        });
            } else if (listener != null) {
                listener.onFailed();
            }
        }
    };
    private Runnable syncDevicesRunnable = new Runnable() {
        @Override
        public void run() {
            // Drops any sync request still in flight, so at most one fetch or upload is
            // outstanding.
            requestQueue.cancelAll(updateTag);
            if (serverSerialNumberFlagsMap == null) {
                RUPushServerCommand.fetchDevices(server, requestQueue,
                        updateTag,
                        token,
                        platform,
                        new RUPushServerCommand.OnPushServerFetchRequestListener() {

                            @Override
                            public void onSuccess(Map<String, Integer> serverMap) {
                                // Stored so that the re-post below takes the upload branch instead
                                // of fetching again.
                                serverSerialNumberFlagsMap = serverMap;
                                if (isSerialNumberFlagsMapEqual(serverSerialNumberFlagsMap, localSerialNumberFlagsMap)) {
                                    if (listener != null) {
                                        listener.onDevicesListSynchronizationNotNeeded(localSerialNumberFlagsMap);
                                    }
                                } else {
                                    if (listener != null) {
                                        listener.onDevicesListSynchronizationNeeded(serverMap);
                                    }
                                    // Removing first leaves a single pending copy, and the post
                                    // runs the upload step at once on the handler thread.
                                    handler.removeCallbacks(syncDevicesRunnable);
                                    handler.post(syncDevicesRunnable);
                                }
                                runnableDelayMs = defaultRunnableDelayMs;
                            }

                            @Override
                            public void onFailed(RUBaseCommand.ResponseCode responseCode) {
                                handler.removeCallbacks(syncDevicesRunnable);
                                // The retry uses the current delay, and the delay then grows
                                // tenfold for any later failure.
                                handler.postDelayed(syncDevicesRunnable, runnableDelayMs);
                                runnableDelayMs *= runnableDelayPenaltyFactor;
                            }

                        });
            } else {
                if (!isSerialNumberFlagsMapEqual(serverSerialNumberFlagsMap, localSerialNumberFlagsMap)) {
                    Map<String, Integer> flagsMap = createDiffSerialNumberFlagsMap(serverSerialNumberFlagsMap,
                            localSerialNumberFlagsMap);
                    RUPushServerCommand.registerDevices(server, requestQueue,
                            updateTag,
                            token,
                            platform,
                            flagsMap,
                            new RUBaseCommand.OnRequestListener() {
                                @Override
                                public void onSuccess() {
                                    if (listener != null) {
                                        listener.onDevicesListSynchronizationSuccess(localSerialNumberFlagsMap);
                                    }
                                    // Clearing the server map makes the next run fetch again,
                                    // which checks the upload. The cycle ends once the fetched map
                                    // equals the local one.
                                    serverSerialNumberFlagsMap = null;
                                    handler.removeCallbacks(syncDevicesRunnable);
                                    handler.post(syncDevicesRunnable);
                                    runnableDelayMs = defaultRunnableDelayMs;
                                }

                                @Override
                                public void onFailed(RUBaseCommand.ResponseCode responseCode) {
                                    handler.removeCallbacks(syncDevicesRunnable);
                                    handler.postDelayed(syncDevicesRunnable, runnableDelayMs);
                                    runnableDelayMs *= runnableDelayPenaltyFactor;
                                }
                            });
                } else {
                    // Reached when a server map kept from an earlier fetch already matches the
                    // local flags, so no request is sent.
                    if (listener != null) {
                        listener.onDevicesListSynchronizationNotNeeded(localSerialNumberFlagsMap);
                    }
                }
            }
        }
    };

    private RequestQueue requestQueue;
    private final String server;

    /**
     * Each instance gets its own Volley queue, and the push server base URL is read once here from
     * GlobalSettings.
     */
    public PushServerManager(Context context) {
        this.requestQueue = Volley.newRequestQueue(context);
        this.server = GlobalSettings.getInstance(context).getPushServer();
    }

    public void setOnPushServerResponseListener(OnPushServerResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Stores the registration fields, whose token sync also reuses, then replaces any pending or
     * in-flight registration with a fresh attempt.
     */
    public void registerApp(String token, String model, String name, String versionName, int versionCode) {
        this.token = token;
        this.model = model;
        this.name = name;
        this.versionName = versionName;
        this.versionCode = versionCode;
        handler.removeCallbacks(appRegistrationRunnable);
        requestQueue.cancelAll(registerTag);
        handler.post(appRegistrationRunnable);
    }

    /**
     * Does nothing until registerApp has set a token. Otherwise it stops any pending sync, resets
     * the retry delay and rebuilds the local flags before starting. A server map kept from an
     * earlier fetch is not cleared, so the run may go straight to diffing against it.
     */
    public void syncDeviceLists(List<DeviceProfile> deviceList) {
        if (token == null) {
            return;
        }
        handler.removeCallbacks(syncDevicesRunnable);
        requestQueue.cancelAll(updateTag);
        runnableDelayMs = defaultRunnableDelayMs;
        localSerialNumberFlagsMap = createSerialNumberFlagsMap(deviceList);
        handler.post(syncDevicesRunnable);
    }

    /**
     * Stops pending runnables and in-flight requests of both kinds. The stored token, maps and
     * retry delay are left unchanged.
     */
    public void cancel() {
        handler.removeCallbacks(appRegistrationRunnable);
        handler.removeCallbacks(syncDevicesRunnable);
        requestQueue.cancelAll(registerTag);
        requestQueue.cancelAll(updateTag);
    }

    /**
     * ORs the notification flags of all profiles that share a serial number into one entry. For
     * example, one profile with WAN enabled and another with SpeedFusion enabled give WAN_EVENT |
     * SPEEDFUSION_EVENT for their serial. Profiles without a serial number are ignored, and a
     * serial whose combined flags are 0 gets no entry.
     */
    private static Map<String, Integer> createSerialNumberFlagsMap(List<DeviceProfile> deviceList) {
        Map<String, Integer> map = new HashMap<>();
        for (DeviceProfile deviceProfile : deviceList) {
            SerialNumber serialNumber = deviceProfile.getSerialNumber();
            if (serialNumber != null) {
                String serialNumberString = serialNumber.getDataString();
                Integer serialNumberFlags = map.get(serialNumberString);
                if (serialNumberFlags == null) {
                    serialNumberFlags = 0;
                }
                if (deviceProfile.isSystemNotificationEnabled()) {
                    serialNumberFlags |= RUPushServerCommand.STARTUP_EVENT;
                }
                if (deviceProfile.isWanUpDownNotificationEnabled()) {
                    serialNumberFlags |= RUPushServerCommand.WAN_EVENT;
                }
                if (deviceProfile.isSpeedFusionNotificationEnabled()) {
                    serialNumberFlags |= RUPushServerCommand.SPEEDFUSION_EVENT;
                }
                if (serialNumberFlags != 0) {
                    map.put(serialNumberString, serialNumberFlags);
                }
            }
        }
        return map;
    }

    /**
     * Builds the changes the server needs. Serials only on the server get 0, serials with
     * differing flags get the local value, and serials only in the local map get their local
     * value; unchanged serials are left out. For server {A:1, B:2} and local {B:3, C:1} the result
     * is {A:0, B:3, C:1}.
     */
    private static Map<String, Integer> createDiffSerialNumberFlagsMap(Map<String, Integer> serverMap,
                                                                       Map<String, Integer> localMap) {
        Map<String, Integer> diffMap = new HashMap<>();
        // With no server map, the whole local map is returned as the diff.
        if (serverMap == null) {
            return localMap;
        }
        for (String serialNumberString : serverMap.keySet()) {
            Integer serverFlags = serverMap.get(serialNumberString);
            if (serverFlags != null) {
                Integer localFlags = localMap.get(serialNumberString);
                if (localFlags == null) {
                    diffMap.put(serialNumberString, 0x00000000);
                } else if (!serverFlags.equals(localFlags)) {
                    diffMap.put(serialNumberString, localFlags);
                }
            }
        }
        for (String serialNumberString : localMap.keySet()) {
            if (!serverMap.containsKey(serialNumberString)) {
                Integer localFlags = localMap.get(serialNumberString);
                if (localFlags != null) {
                    diffMap.put(serialNumberString, localFlags);
                }
            }
        }
        return diffMap;
    }

    /**
     * True only when both maps exist, have the same size, and every non-null server key with a
     * non-null value maps to an equal local value. For example, {A:1} against {A:1} is true, while
     * {A:1} against {A:2} or against {} is false.
     */
    private static boolean isSerialNumberFlagsMapEqual(Map<String, Integer> serverMap,
                                                       Map<String, Integer> localMap) {
        if (serverMap == null || localMap == null || serverMap.size() != localMap.size()) {
            return false;
        }
        for (String serialNumberString : serverMap.keySet()) {
            if (serialNumberString == null) {
                continue;
            }
            Integer serverFlags = serverMap.get(serialNumberString);
            if (serverFlags != null) {
                Integer localFlags = localMap.get(serialNumberString);
                if (!serverFlags.equals(localFlags)) {
                    return false;
                }
            }
        }
        return true;
    }
}
