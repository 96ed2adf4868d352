/*
 * Keeps one logged-in HTTP session with a single device and runs the periodic and one-off status
 * queries the screens use, all through one Volley request queue and one Handler. A session
 * runnable steps through SessionState: it logs in, then fetches system details, and reports each
 * change to an OnConnectionChangedListener. Any poll failure marks the session UNREACHABLE, so the
 * next session run logs in again. Each feature pairs a Runnable with a request tag, a listener
 * field and usually a cached result. Start methods store the listener, post the runnable and
 * replay the cache; the runnable reposts itself while its listener is set; pause and stop methods
 * clear the listener, remove pending posts and cancel in-flight requests by tag. SpeedFusion Cloud
 * reads and writes share busy flags, so a poll is held back while a change is being written.
 */
package com.dralenia.android.routerutility.cmd;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.data.ClientStatus;
import com.dralenia.android.routerutility.entity.data.DeviceEventLog;
import com.dralenia.android.routerutility.entity.data.LinkedDevice;
import com.dralenia.android.routerutility.entity.data.SpeedFusion;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.entity.data.WANStatus;
import com.dralenia.android.routerutility.entity.data.WiFiAPStatus;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CommandManager {
    /**
     * INIT, UNREACHABLE and AUTHENTICATION_FAILED make the next session run try a login, or a ping
     * when no credentials are stored. LOGIN_OK, GET_INFO_OK and GET_INFO_FAILED make it fetch
     * system details instead.
     */
    public enum SessionState {
        INIT,
        LOGIN_OK,
        AUTHENTICATION_FAILED,
        GET_INFO_OK,
        GET_INFO_FAILED,
        UNREACHABLE
    }

    /**
     * Shared by every log line in this class; each message also carries the device hostname in
     * brackets, so logs from several managers can be told apart.
     */
    private static final String tag = "RULog.HttpCommand";

    /**
     * Receives session outcomes. Every callback passes the profile this manager was built with, so
     * a listener shared by several managers can tell which device changed.
     */
    public interface OnConnectionChangedListener {
        void onDeviceLoginSuccess(DeviceProfile profile, boolean isAdminUser);

        /**
         * updateUI is true on the first details fetch after any other state and false on repeat
         * fetches while GET_INFO_OK holds.
         */
        void onDeviceSystemDetailsRetrieved(DeviceProfile profile, SystemDetails details, boolean updateUI);

        void onDeviceLoginFailed(DeviceProfile profile);

        void onDeviceUnreachable(DeviceProfile profile);
    }

    /**
     * Static marker set by the first manager that is constructed. It ensures the process-wide
     * default CookieManager is installed only once, and all later managers share that cookie
     * store.
     */
    private static Object instance = null;

    /**
     * One queue per manager. Its network stack follows the profile's secure flag, and destroy
     * stops it.
     */
    private final RequestQueue requestQueue;
    /**
     * Holds the scheme, host and port with no trailing slash. Every command receives it as the
     * base URL.
     */
    private final String urlPrefix;
    private final Handler handler;
    private final DeviceProfile profile;
    private final OnConnectionChangedListener listener;

    /**
     * Current session step. Session callbacks and setSessionNetworkFailed write it;
     * sessionRunnable reads it to pick the next action, and updateSessionSchedule reads it to pick
     * the delay.
     */
    private SessionState state;
    /**
     * Gate for updateSessionSchedule. While it is false no session run is posted, though in-flight
     * session requests are still cancelled.
     */
    private boolean isSessionScheduleEnabled;
    /**
     * Tag for every session request, so updateSessionSchedule can cancel a pending login, ping or
     * details fetch before it posts the next run.
     */
    private final Object sessionTag = new Object();
    /**
     * Performs one session step per run. Each outcome sets state, notifies the listener and calls
     * updateSessionSchedule, which posts the next run. The steps therefore drive themselves in a
     * loop until stopSession clears the schedule flag.
     */
    private final Runnable sessionRunnable = new Runnable() {
        @Override
        public void run() {
            switch (state) {
                case INIT:
                case UNREACHABLE:
                case AUTHENTICATION_FAILED:
                    final String sessionUserName = profile.getSessionUsername();
                    final String sessionPassword = profile.getSessionPassword();
                    // Both credentials must be non-null to try a login. Without them the else
                    // branch only checks whether the device answers.
                    if (sessionUserName != null && sessionPassword != null) {
                        Log.d(tag, "[" + profile.getHostname() + "] Login");
                        RULoginCommand.request(requestQueue, sessionTag, urlPrefix, sessionUserName, sessionPassword, new RULoginCommand.OnRequestListener() {
                            @Override
                            public void onSuccess(boolean isAdminUser) {
                                state = SessionState.LOGIN_OK;
                                Log.d(tag, "[" + profile.getHostname() + "] Login success as " + (isAdminUser ? "admin" : "user"));
                                listener.onDeviceLoginSuccess(profile, isAdminUser);
                                updateSessionSchedule();
                            }

                            @Override
                            public void onFailed(RUBaseCommand.ResponseCode respCode) {
                                // REQUIRE_LOGIN, NO_RESPONSE and INVALID_RESPONSE count as a
                                // device that answered but refused the login; every other code
                                // counts as unreachable. Either state leads to another login
                                // attempt 15 s later.
                                switch (respCode) {
                                    case REQUIRE_LOGIN:
                                    case NO_RESPONSE:
                                    case INVALID_RESPONSE:
                                        state = SessionState.AUTHENTICATION_FAILED;
                                        break;
                                    default:
                                        state = SessionState.UNREACHABLE;
                                        break;
                                }
                                Log.d(tag, "[" + profile.getHostname() + "] Login failed");
                                listener.onDeviceLoginFailed(profile);
                                updateSessionSchedule();
                            }
                        });
                    } else {
                        Log.d(tag, "[" + profile.getHostname() + "] Ping");
                        // A successful time request proves the device answers, so the state
                        // becomes AUTHENTICATION_FAILED rather than UNREACHABLE. Both outcomes
                        // report onDeviceLoginFailed and retry after 15 s.
                        RUGetSystemTimeCommand.request(requestQueue, sessionTag, urlPrefix, new RUGetSystemTimeCommand.OnRequestListener() {
                            @Override
                            public void onSuccess(long timestamp) {
                                state = SessionState.AUTHENTICATION_FAILED;
                                listener.onDeviceLoginFailed(profile);
                                updateSessionSchedule();
                            }

                            @Override
                            public void onFailed(RUBaseCommand.ResponseCode respCode) {
                                state = SessionState.UNREACHABLE;
                                listener.onDeviceLoginFailed(profile);
                                updateSessionSchedule();
                            }
                        });
                    }
                    break;
                case LOGIN_OK:
                case GET_INFO_OK:
                case GET_INFO_FAILED:
                    // Runs straight after a login, because LOGIN_OK is scheduled with no delay,
                    // and then every 15 s while GET_INFO_OK holds. Each run refreshes
                    // cachedSystemDetails.
                    RUGetSystemInfoCommand.request(requestQueue, sessionTag, urlPrefix, new RUGetSystemInfoCommand.OnRequestCommand() {
                        // Shared end of both the plain path and the capability path, so the
                        // listener and the schedule see the same outcome either way.
                        void handleSuccessResult() {
                            // True when the previous state was LOGIN_OK or GET_INFO_FAILED, so the
                            // listener is told to update the UI only on a first success or after a
                            // recovery.
                            boolean isFirstRetrieval = state != SessionState.GET_INFO_OK;
                            state = SessionState.GET_INFO_OK;
                            listener.onDeviceSystemDetailsRetrieved(profile, cachedSystemDetails, isFirstRetrieval);
                            updateSessionSchedule();
                        }

                        void handleFailedResult(RUBaseCommand.ResponseCode respCode) {
                            // REQUIRE_LOGIN drops back to INIT, which updateSessionSchedule posts
                            // with no delay, so an expired session logs in again at once. Other
                            // failures become GET_INFO_FAILED, which retries the details fetch
                            // after 15 s.
                            state = (respCode == RUBaseCommand.ResponseCode.REQUIRE_LOGIN) ? SessionState.INIT : SessionState.GET_INFO_FAILED;
                            listener.onDeviceLoginFailed(profile);
                            updateSessionSchedule();
                        }

                        @Override
                        public void onSuccess(String deviceName, String productName, String hardwareRevision, String serialNumber,
                                              String firmwareVersion, String modemVersion) {
                            Log.d(tag, "[" + profile.getHostname() + "] Retrieved device details");
                            // The earlier details object is handed to the new one.
                            // isCapabilityRequired on the result then decides whether a capability
                            // request must follow before success is reported.
                            cachedSystemDetails = new SystemDetails(productName, deviceName, hardwareRevision, firmwareVersion,
                                    serialNumber, modemVersion, cachedSystemDetails);
                            if (cachedSystemDetails.isCapabilityRequired()) {
                                RUGetCapabilityCommand.request(requestQueue, sessionTag, urlPrefix, new RUGetCapabilityCommand.Listener() {
                                    @Override
                                    public void onSuccess(boolean isFirewallSupported, boolean isSpeedFusionSupported, boolean hasSpeedFusionCloudClientLicense) {
                                        Log.d(tag, "[" + profile.getHostname() + "] " +
                                                "Retrieve device capability (FW:" + isFirewallSupported + " SF:" + isSpeedFusionSupported + " SFC:" + hasSpeedFusionCloudClientLicense + ")");
                                        if (cachedSystemDetails != null) {
                                            cachedSystemDetails.setFirewallSupported(isFirewallSupported);
                                            cachedSystemDetails.setSpeedFusionSupported(isSpeedFusionSupported);
                                            cachedSystemDetails.setHasSpeedFusionCloudClientLicense(hasSpeedFusionCloudClientLicense);
                                        }
                                        // Success is reported only after the three capability
                                        // flags are stored, so the listener receives complete
                                        // details.
                                        handleSuccessResult();
                                    }

                                    @Override
                                    public void onFailed(RUBaseCommand.ResponseCode respCode) {
                                        Log.d(tag, "[" + profile.getHostname() + "] Retrieve device capability failed");
                                        // A capability failure fails the whole step even though
                                        // the basic details are already cached.
                                        handleFailedResult(respCode);
                                    }
                                });
                            } else {
                                handleSuccessResult();
                            }
                        }

                        @Override
                        public void onFailed(RUBaseCommand.ResponseCode respCode) {
                            Log.d(tag, "[" + profile.getHostname() + "] Retrieve device details failed");
                            handleFailedResult(respCode);
                        }
                    });
                    break;
            }
        }
    };
    /**
     * Latest system details; null until the first successful fetch. The SpeedFusion, WAN and
     * SpeedFusion Cloud polls return early while it is null, because they need its version or
     * product type.
     */
    private SystemDetails cachedSystemDetails;

    /**
     * Interval before the LAN IP poll reposts itself, used after both success and failure.
     */
    private final long fetchLanInfoDelayMs = 5000;
    /**
     * Shared by the LAN IP and SpeedFusion status polls, so stopLANSpeedFusionStatusRunnable
     * cancels both with one call.
     */
    private final Object statusTag = new Object();
    private String cachedLanIp;
    /**
     * Single listener for both the LAN IP and the SpeedFusion status polls. Nulling it ends both
     * loops once their in-flight requests return.
     */
    private OnFetchLANSpeedFusionStatusListener onFetchStatusListener;
    /**
     * Reposts itself only while a listener is set, so after a pause the loop ends when the current
     * request returns. Both outcomes repost after 5 s.
     */
    private final Runnable fetchLanIpRunnable = new Runnable() {
        @Override
        public void run() {
            RUGetLANInfoCommand.request(requestQueue, statusTag, urlPrefix, new RUGetLANInfoCommand.OnRequestListener() {
                @Override
                public void onSuccess(final String lanIp) {
                    // Cached even when no listener is set, so a later start can replay it at once.
                    cachedLanIp = lanIp;
                    if (onFetchStatusListener != null) {
                        onFetchStatusListener.onFetchLanIpSuccess(lanIp);
                        handler.postDelayed(fetchLanIpRunnable, fetchLanInfoDelayMs);
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    // A failure of this one poll marks the whole session unreachable.
                    setSessionNetworkFailed();
                    if (onFetchStatusListener != null) {
                        onFetchStatusListener.onFetchLANSpeedFusionStatusFailed();
                        handler.postDelayed(fetchLanIpRunnable, fetchLanInfoDelayMs);
                    }
                }
            });
        }
    };

    /**
     * Both maps are replaced together on success and replayed only when both are non-null.
     */
    private ArrayMap<Integer, SpeedFusion.ProfileStatus> cachedSpeedFusionProfileStatusArrayMap = null;
    private ArrayMap<String, SpeedFusion.Peer> cachedSpeedFusionPeerArrayMap = null;
    private final long fetchSpeedFusionDelayMs = 5000;
    private final Runnable fetchSpeedFusionRunnable = new Runnable() {
        @Override
        public void run() {
            // Without details there is no version to send, so the loop ends here without
            // reposting. Only a new start call restarts it.
            if (cachedSystemDetails == null) {
                return;
            }

            RUGetSpeedFusionStatusCommand.request(requestQueue, statusTag, urlPrefix, cachedSystemDetails.getVersion(), new RUGetSpeedFusionStatusCommand.OnRequestListener() {
                @Override
                public void onSuccess(final ArrayMap<Integer, SpeedFusion.ProfileStatus> profileStatusMap, final ArrayMap<String, SpeedFusion.Peer> peerMap) {
                    cachedSpeedFusionProfileStatusArrayMap = profileStatusMap;
                    cachedSpeedFusionPeerArrayMap = peerMap;
                    if (onFetchStatusListener != null) {
                        onFetchStatusListener.onFetchSpeedFusionStatusSuccess(profileStatusMap, peerMap);
                        handler.postDelayed(fetchSpeedFusionRunnable, fetchSpeedFusionDelayMs);
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    setSessionNetworkFailed();
                    if (onFetchStatusListener != null) {
                        onFetchStatusListener.onFetchLANSpeedFusionStatusFailed();
                        handler.postDelayed(fetchSpeedFusionRunnable, fetchSpeedFusionDelayMs);
                    }
                }
            });
        }
    };

    /**
     * Listener for the WAN status poll. The poll reposts itself every 5 s only while this is
     * non-null.
     */
    private RUGetWANStatusCommand.OnGetWANStatusListener onFetchWANStatusListener = null;
    /**
     * Separate tags for the WAN status read and the priority write, so cancelling one leaves the
     * other running.
     */
    private final Object getWANTag = new Object();
    private final Object setWANTag = new Object();
    /**
     * Last WAN status map from a successful poll, replayed by startWANStatusRunnable when
     * non-null.
     */
    private ArrayMap<Integer, ArrayList<WANStatus>> cachedPriorityWANStatusListMap = null;
    private final long fetchWanStatusDelayMs = 5000;
    private final Runnable fetchWANStatusRunnable = new Runnable() {
        @Override
        public void run() {
            // Product type and version both come from the cached details, so this poll only runs
            // after a successful details fetch; otherwise it ends without reposting.
            if (cachedSystemDetails == null) {
                return;
            }

            RUGetWANStatusCommand.request(requestQueue, getWANTag, urlPrefix, cachedSystemDetails.getProductType(), cachedSystemDetails.getVersion(), new RUGetWANStatusCommand.OnGetWANStatusListener() {
                @Override
                public void onSuccess(final ArrayMap<Integer, ArrayList<WANStatus>> priorityWanStatusMap) {
                    cachedPriorityWANStatusListMap = priorityWanStatusMap;
                    if (onFetchWANStatusListener != null) {
                        onFetchWANStatusListener.onSuccess(priorityWanStatusMap);
                        handler.postDelayed(fetchWANStatusRunnable, fetchWanStatusDelayMs);
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    setSessionNetworkFailed();
                    if (onFetchWANStatusListener != null) {
                        onFetchWANStatusListener.onFailed(respCode);
                        handler.postDelayed(fetchWANStatusRunnable, fetchWanStatusDelayMs);
                    }
                }
            });
        }
    };

    /**
     * The periodic listener keeps the poll reposting every 5 s; the one-off listener below is
     * dropped after its first answer.
     */
    private RUAPControlCommand.OnRequestListener onRequestAPCommandListener = null;
    private RUAPControlCommand.OnRequestListener onRequestAPCommandOneOffListener = null;
    private final Object apTag = new Object();
    /**
     * Boxed so that null means unknown. Both are null before the first answer and after any
     * failure, which makes startAPSupportStatusOneOff fetch instead of answering from the cache.
     */
    private Boolean cachedAPCommandSupported = null;
    private Boolean cachedAPCommandEnabled = null;
    private final long fetchAPCommandDelayMs = 5000;
    private final Runnable fetchAPCommandRunnable = new Runnable() {
        @Override
        public void run() {
            // This read uses the same apTag as submitAPEnabledCommand, so submitting a write
            // cancels an in-flight read, and stopping the poll cancels an in-flight write.
            RUAPControlCommand.request(requestQueue, apTag, urlPrefix, new RUAPControlCommand.OnRequestListener() {
                @Override
                public void onSuccess(boolean isSupported, boolean isEnabled) {
                    cachedAPCommandSupported = isSupported;
                    cachedAPCommandEnabled = isEnabled;
                    // The one-off listener is served first and then dropped, so it is called at
                    // most once per request.
                    if (onRequestAPCommandOneOffListener != null) {
                        onRequestAPCommandOneOffListener.onSuccess(cachedAPCommandSupported, cachedAPCommandEnabled);
                        onRequestAPCommandOneOffListener = null;
                    }
                    // Only the periodic listener reposts, so a one-off request on its own fetches
                    // once.
                    if (onRequestAPCommandListener != null) {
                        onRequestAPCommandListener.onSuccess(isSupported, isEnabled);
                        handler.postDelayed(fetchAPCommandRunnable, fetchAPCommandDelayMs);
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    // A failure wipes the cache, so the next one-off call fetches again rather
                    // than replaying old values.
                    cachedAPCommandSupported = null;
                    cachedAPCommandEnabled = null;
                    setSessionNetworkFailed();
                    if (onRequestAPCommandOneOffListener != null) {
                        onRequestAPCommandOneOffListener.onFailed(respCode);
                        onRequestAPCommandOneOffListener = null;
                    }
                    if (onRequestAPCommandListener != null) {
                        onRequestAPCommandListener.onFailed(respCode);
                        handler.postDelayed(fetchAPCommandRunnable, fetchAPCommandDelayMs);
                    }
                }
            });
        }
    };

    /**
     * Periodic and one-off listeners for the AP list, following the same scheme as the AP control
     * poll.
     */
    private RUAPStatusCommand.OnRequestListener onRequestAPStatusListener = null;
    private RUAPStatusCommand.OnRequestListener onRequestAPStatusOneOffListener = null;
    private final Object apListTag = new Object();
    /**
     * Paired with cachedWiFiAPStatusList. Only the list being non-null marks the cache as filled;
     * this flag falls back to false when the cache is cleared.
     */
    private boolean cachedWiFiAPEnabled = false;
    private List<WiFiAPStatus> cachedWiFiAPStatusList = null;
    private final long fetchAPListDelayMs = 5000;
    /**
     * Serves and drops the one-off listener, and reposts only for the periodic listener. Unlike
     * the AP control poll, a failure here keeps the cached list.
     */
    private final Runnable fetchAPListRunnable = new Runnable() {
        @Override
        public void run() {
            RUAPStatusCommand.request(requestQueue, apListTag, urlPrefix, new RUAPStatusCommand.OnRequestListener() {
                @Override
                public void onSuccess(boolean isWiFiEnabled, List<WiFiAPStatus> apStatusList) {
                    cachedWiFiAPEnabled = isWiFiEnabled;
                    cachedWiFiAPStatusList = apStatusList;
                    if (onRequestAPStatusOneOffListener != null) {
                        onRequestAPStatusOneOffListener.onSuccess(cachedWiFiAPEnabled, cachedWiFiAPStatusList);
                        onRequestAPStatusOneOffListener = null;
                    }
                    if (onRequestAPStatusListener != null) {
                        onRequestAPStatusListener.onSuccess(isWiFiEnabled, apStatusList);
                        handler.postDelayed(fetchAPListRunnable, fetchAPListDelayMs);
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    setSessionNetworkFailed();
                    if (onRequestAPStatusOneOffListener != null) {
                        onRequestAPStatusOneOffListener.onFailed(respCode);
                        onRequestAPStatusOneOffListener = null;
                    }
                    if (onRequestAPStatusListener != null) {
                        onRequestAPStatusListener.onFailed(respCode);
                        handler.postDelayed(fetchAPListRunnable, fetchAPListDelayMs);
                    }
                }
            });
        }
    };

    /**
     * Collects the two halves of one SpeedFusion Cloud poll. The profile request fills profiles
     * and locations; the info request fills the rest. Whichever answers second finds both profiles
     * and clientProfileKeyMap set and delivers the combined result.
     */
    private static class SpeedFusionCloudRawData {
        ArrayList<SpeedFusionCloud.Profile> profiles = null;
        ArrayMap<String, ArraySet<String>> profileKeyClientSetMap = null;
        ArrayMap<String, String> clientProfileKeyMap = null;
        ArrayMap<String, ArraySet<String>> profileKeyServiceSetMap = null;
        ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> profileKeyAPListMap = null;
        ArrayList<SpeedFusionCloud.Location> availableLocations = null;
        ArrayList<SpeedFusionCloud.Service> orderedAvailableServices = null;

        /**
         * Fills the half that comes from the profile request.
         */
        void set(ArrayList<SpeedFusionCloud.Profile> profiles, ArrayList<SpeedFusionCloud.Location> availableLocations) {
            this.profiles = profiles;
            this.availableLocations = availableLocations;
        }

        /**
         * Fills the half that comes from the info request.
         */
        void set(ArrayMap<String, ArraySet<String>> profileKeyClientSetMap,
                 ArrayMap<String, String> clientProfileKeyMap,
                 ArrayMap<String, ArraySet<String>> profileKeyServiceSetMap,
                 ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> profileKeyAPListMap,
                 ArrayList<SpeedFusionCloud.Service> orderedAvailableServices) {
            this.profileKeyClientSetMap = profileKeyClientSetMap;
            this.clientProfileKeyMap = clientProfileKeyMap;
            this.profileKeyServiceSetMap = profileKeyServiceSetMap;
            this.profileKeyAPListMap = profileKeyAPListMap;
            this.orderedAvailableServices = orderedAvailableServices;
        }
    }

    /**
     * Listener for the SpeedFusion Cloud poll. After success or failure the poll reposts only
     * while this is set, though an ignored result always reposts.
     */
    private SpeedFusionCloudListener getSpeedFusionCloudListener = null;
    private final Object getSpeedFusionCloudProfileTag = new Object();
    private final Object getSpeedFusionCloudInfoTag = new Object();
    /**
     * 10 s between polls, and also between checks while a write is busy.
     */
    private final long getSpeedFusionCloudDelayMs = 10000;
    /**
     * Starts the profile and info requests in parallel on one fresh rawData. Either request is
     * skipped while its previous request is still in flight.
     */
    private final Runnable getSpeedFusionCloudRunnable = new Runnable() {
        @Override
        public void run() {
            if (cachedSystemDetails == null) {
                Log.d(tag, String.format("[%s] Failed requesting SFC", profile.getHostname()));
                return;
            }

            // While any profile or info write is running, reads are held back, and the poll checks
            // again in 10 s.
            if (isCreatingSpeedFusionCloudProfile || isRemovingSpeedFusionCloudProfile ||
                    isAddingSpeedFusionCloudInfo || isRemovingSpeedFusionCloudInfo) {
                Log.d(tag, String.format("[%s] Delay retrieving SFC", profile.getHostname()));
                handler.postDelayed(this, getSpeedFusionCloudDelayMs);
                return;
            }

            Log.d(tag, String.format("[%s] Request SFC details", profile.getHostname()));

            // Created fresh on every run, so halves from different runs are never combined.
            final SpeedFusionCloudRawData rawData = new SpeedFusionCloudRawData();

            // Blocks a second profile request while one is in flight. Its callbacks clear the
            // flag, and pauseSpeedFusionCloudRunnable clears it too.
            if (!isGettingSpeedFusionCloudProfile) {
                rawData.set(null, null);
                isGettingSpeedFusionCloudProfile = true;
                Log.d(tag, String.format("[%s] Retrieving SFC profile", profile.getHostname()));
                RUSpeedFusionCloudProfileGetCommand.request(requestQueue, getSpeedFusionCloudProfileTag, urlPrefix, cachedSystemDetails.getVersion(), new RUSpeedFusionCloudProfileGetCommand.Listener() {
                    @Override
                    public void onSuccess(ArrayList<SpeedFusionCloud.Profile> profiles, ArrayList<SpeedFusionCloud.Location> availableLocations) {
                        isGettingSpeedFusionCloudProfile = false;
                        // A profile create or remove that started after this request was sent
                        // makes the result stale, so it is dropped while the poll is still
                        // rescheduled.
                        boolean ignoreResult = isCreatingSpeedFusionCloudProfile || isRemovingSpeedFusionCloudProfile;
                        Log.d(tag, String.format("[%s] Retrieved SFC: %d profiles, %s locations%s",
                                profile.getHostname(),
                                profiles.size(),
                                availableLocations != null ? availableLocations.size() : 0,
                                ignoreResult ? " (ignored)" : ""));
                        if (!ignoreResult) {
                            rawData.set(profiles, availableLocations);
                            // Delivers only when the info half has already landed in the same
                            // rawData; otherwise the info callback delivers once it arrives.
                            if (rawData.profiles != null && rawData.clientProfileKeyMap != null && getSpeedFusionCloudListener != null) {
                                getSpeedFusionCloudListener.onSuccess(rawData.profiles, rawData.profileKeyClientSetMap, rawData.clientProfileKeyMap, rawData.profileKeyServiceSetMap, rawData.profileKeyAPListMap, rawData.availableLocations, rawData.orderedAvailableServices);
                            }
                        }
                        if (ignoreResult || getSpeedFusionCloudListener != null) {
                            // Both halves of a run reach this point, so removing before posting
                            // keeps one pending poll instead of two.
                            handler.removeCallbacks(getSpeedFusionCloudRunnable);
                            handler.postDelayed(getSpeedFusionCloudRunnable, getSpeedFusionCloudDelayMs);
                        }
                    }

                    @Override
                    public void onFailed(RUBaseCommand.ResponseCode respCode) {
                        isGettingSpeedFusionCloudProfile = false;
                        Log.d(tag, String.format("[%s] Failed retrieving SFC profile", profile.getHostname()));
                        setSessionNetworkFailed();
                        if (getSpeedFusionCloudListener != null) {
                            getSpeedFusionCloudListener.onFailed(respCode);
                            handler.removeCallbacks(getSpeedFusionCloudRunnable);
                            handler.postDelayed(getSpeedFusionCloudRunnable, getSpeedFusionCloudDelayMs);
                        }
                    }
                });
            }

            if (!isGettingSpeedFusionCloudInfo) {
                rawData.set(null, null, null, null, null);
                isGettingSpeedFusionCloudInfo = true;
                Log.d(tag, String.format("[%s] Retrieving SFC info", profile.getHostname()));
                RUSpeedFusionCloudInfoGetCommand.request(requestQueue, getSpeedFusionCloudInfoTag, urlPrefix, cachedSystemDetails.getVersion(), new RUSpeedFusionCloudInfoGetCommand.Listener() {
                    @Override
                    public void onSuccess(ArrayMap<String, ArraySet<String>> profileKeyClientSetMap,
                                          ArrayMap<String, String> clientProfileKeyMap,
                                          ArrayMap<String, ArraySet<String>> profileKeyServiceSetMap,
                                          ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> profileKeyAPListMap,
                                          ArrayList<SpeedFusionCloud.Service> orderedAvailableServices) {
                        isGettingSpeedFusionCloudInfo = false;
                        // Same check as in the profile half, but keyed on the info add and remove
                        // flags.
                        boolean ignoreResult = isAddingSpeedFusionCloudInfo || isRemovingSpeedFusionCloudInfo;
                        Log.d(tag, String.format("[%s] Retrieved SFC: %d clients, %d AP groups, %d service groups%s",
                                profile.getHostname(),
                                clientProfileKeyMap.size(),
                                profileKeyAPListMap != null ? profileKeyAPListMap.size() : 0,
                                profileKeyServiceSetMap != null ? profileKeyServiceSetMap.size() : 0,
                                ignoreResult ? " (ignored)" : ""));
                        if (!ignoreResult) {
                            rawData.set(profileKeyClientSetMap, clientProfileKeyMap, profileKeyServiceSetMap, profileKeyAPListMap, orderedAvailableServices);
                            if (rawData.profiles != null && rawData.clientProfileKeyMap != null && getSpeedFusionCloudListener != null) {
                                getSpeedFusionCloudListener.onSuccess(rawData.profiles, rawData.profileKeyClientSetMap, rawData.clientProfileKeyMap, rawData.profileKeyServiceSetMap, rawData.profileKeyAPListMap, rawData.availableLocations, rawData.orderedAvailableServices);
                            }
                        }
                        if (ignoreResult || getSpeedFusionCloudListener != null) {
                            handler.removeCallbacks(getSpeedFusionCloudRunnable);
                            handler.postDelayed(getSpeedFusionCloudRunnable, getSpeedFusionCloudDelayMs);
                        }
                    }

                    @Override
                    public void onLicenseRequired() {
                        isGettingSpeedFusionCloudInfo = false;
                        Log.d(tag, String.format("[%s] Failed Retrieving SFC: license missing", profile.getHostname()));
                        if (getSpeedFusionCloudListener != null) {
                            getSpeedFusionCloudListener.onLicenseRequired();
                        }
                    }

                    @Override
                    public void onFailed(RUBaseCommand.ResponseCode respCode) {
                        isGettingSpeedFusionCloudInfo = false;
                        Log.d(tag, String.format("[%s] Failed Retrieving SFC config", profile.getHostname()));
                        setSessionNetworkFailed();
                        if (getSpeedFusionCloudListener != null) {
                            getSpeedFusionCloudListener.onFailed(respCode);
                            handler.removeCallbacks(getSpeedFusionCloudRunnable);
                            handler.postDelayed(getSpeedFusionCloudRunnable, getSpeedFusionCloudDelayMs);
                        }
                    }
                });
            }
        }
    };

    /**
     * Separate tags let a profile creation and a removal be cancelled independently of each other
     * and of the poll.
     */
    private final Object createSpeedFusionCloudProfileTag = new Object();
    private final Object removeSpeedFusionCloudProfileTag = new Object();
    /**
     * Wrappers built by the submit methods. The cancel methods null them, and the wrappers check
     * for that before forwarding to the caller.
     */
    private RUSpeedFusionCloudProfileConfigCommand.Listener createSpeedFusionCloudProfileListener = null;
    private RUSpeedFusionCloudProfileConfigCommand.Listener removeSpeedFusionCloudProfileListener = null;
    /**
     * Set while a poll's profile or info request is in flight. They stop the next run from sending
     * a duplicate request.
     */
    private boolean isGettingSpeedFusionCloudProfile = false;
    private boolean isGettingSpeedFusionCloudInfo = false;
    /**
     * Set while a profile create or remove request is in flight. They hold back the SpeedFusion
     * Cloud poll and make a second submit of the same kind return early.
     */
    private boolean isCreatingSpeedFusionCloudProfile = false;
    private boolean isRemovingSpeedFusionCloudProfile = false;

    private final Object configSpeedFusionCloudInfoTag = new Object();
    /**
     * Caller's listener for the current config write. A failure or
     * cancelSpeedFusionCloudInfoConfig nulls it, which stops the pending apply step and any
     * further failure report.
     */
    private RUBaseCommand.OnRequestListener configSpeedFusionCloudInfoListener = null;
    /**
     * Busy flags for the add, remove and apply steps. Any of them makes
     * submitSpeedFusionCloudInfoConfig return early; the add and remove flags also hold back the
     * poll.
     */
    private boolean isAddingSpeedFusionCloudInfo = false;
    private boolean isRemovingSpeedFusionCloudInfo = false;
    private boolean isApplyingSpeedFusionCloudInfo = false;

    /**
     * Shared by the CPU load, bandwidth and uptime polls, so stopSystemInfoRunnable cancels all
     * three with one call.
     */
    private final Object infoTag = new Object();
    private OnFetchSystemInfoListener onFetchInfoListener = null;
    /**
     * Passed to the CPU load command with every request.
     */
    private final int fetchCpuLoadDurationS = 4;
    /**
     * Reposts 5 s after a failure but 1 s after a success.
     */
    private final long fetchCpuLoadFailedDelayMs = 5000;
    private final long fetchCpuLoadSuccessDelayMs = 1000;
    /**
     * Reposts only while onFetchInfoListener is set. The delay depends on the outcome, so this
     * poll runs on its own cadence next to bandwidth and uptime.
     */
    private final Runnable fetchCpuLoadRunnable = new Runnable() {
        @Override
        public void run() {
            RUGetCpuLoadCommand.request(requestQueue, infoTag, urlPrefix, fetchCpuLoadDurationS, new RUGetCpuLoadCommand.OnRequestListener() {
                @Override
                public void onSuccess(double cpuLoad) {
                    if (onFetchInfoListener != null) {
                        onFetchInfoListener.onFetchCpuLoadSuccess(cpuLoad);
                        handler.postDelayed(fetchCpuLoadRunnable, fetchCpuLoadSuccessDelayMs);
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    setSessionNetworkFailed();
                    if (onFetchInfoListener != null) {
                        onFetchInfoListener.onFetchInfoFailed();
                        handler.postDelayed(fetchCpuLoadRunnable, fetchCpuLoadFailedDelayMs);
                    }
                }
            });
        }
    };
    private final int fetchBandwidthDelayMs = 5000;
    private final Runnable fetchBandwidthRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the two totals reach the listener; the interface list from the response is not
            // passed on.
            RUGetWANInfoCommand.request(requestQueue, infoTag, urlPrefix, new RUGetWANInfoCommand.OnRequestListener() {
                @Override
                public void onSuccess(List<String> wanInterfaces, long totalDownstream, long totalUpstream) {
                    if (onFetchInfoListener != null) {
                        onFetchInfoListener.onFetchBandwidthSuccess(totalDownstream, totalUpstream);
                        handler.postDelayed(fetchBandwidthRunnable, fetchBandwidthDelayMs);
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    setSessionNetworkFailed();
                    if (onFetchInfoListener != null) {
                        onFetchInfoListener.onFetchInfoFailed();
                        handler.postDelayed(fetchBandwidthRunnable, fetchBandwidthDelayMs);
                    }
                }
            });
        }
    };
    private final int fetchUptimeDelayMs = 5000;
    /**
     * Reports elapsed seconds and the device's system time, both as text and as a Date, with a
     * repost every 5 s while the listener is set.
     */
    private final Runnable fetchUptimeRunnable = new Runnable() {
        @Override
        public void run() {
            RUGetUptimeCommand.request(requestQueue, infoTag, urlPrefix, new RUGetUptimeCommand.OnRequestListener() {
                @Override
                public void onSuccess(String uptime, int elapsedSeconds, String systemTimeString, Date systemTime) {
                    if (onFetchInfoListener != null) {
                        onFetchInfoListener.onFetchUptimeSuccess(elapsedSeconds, uptime, systemTime, systemTimeString);
                        handler.postDelayed(fetchUptimeRunnable, fetchUptimeDelayMs);
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    setSessionNetworkFailed();
                    if (onFetchInfoListener != null) {
                        onFetchInfoListener.onFetchInfoFailed();
                        handler.postDelayed(fetchUptimeRunnable, fetchUptimeDelayMs);
                    }
                }
            });
        }
    };

    /**
     * Fetches one event log type once per start call. Unlike the other polls it never reposts
     * itself, so each start sends one request and replays the last list.
     */
    private static class EventLogFetcher {
        /**
         * Owner whose queue, base URL, handler and session state the fetcher uses; being nested,
         * it reaches those private fields directly.
         */
        private final CommandManager commandManager;

        private final RUGetEventLogCommand.Type type;
        private final Object eventLogTag = new Object();
        private List<DeviceEventLog> cachedEventLogList = null;
        private OnFetchEventLogListener onFetchEventLogListener = null;
        private final Runnable fetchEventLogRunnable = new Runnable() {
            @Override
            public void run() {
                // Each fetcher sends its own type with its own tag, so requests for different log
                // types never cancel each other.
                RUGetEventLogCommand.request(commandManager.requestQueue, eventLogTag, commandManager.urlPrefix, type, new RUGetEventLogCommand.OnRequestListener() {
                    @Override
                    public void onSuccess(List<DeviceEventLog> eventLogList) {
                        // Cached even when no listener is set, so the next start can replay it.
                        cachedEventLogList = eventLogList;
                        if (onFetchEventLogListener != null) {
                            onFetchEventLogListener.onFetchEventLogSuccess(eventLogList);
                        }
                    }

                    @Override
                    public void onFailed(RUBaseCommand.ResponseCode respCode) {
                        commandManager.setSessionNetworkFailed();
                        if (onFetchEventLogListener != null) {
                            onFetchEventLogListener.onFetchEventLogFailed();
                        }
                    }
                });
            }
        };

        EventLogFetcher(CommandManager commandManager, RUGetEventLogCommand.Type type) {
            this.commandManager = commandManager;
            this.type = type;
        }

        /**
         * The cached list is delivered synchronously, before the posted request runs, so a caller
         * sees the old logs first and then the fresh ones. l must be non-null whenever a cached
         * list exists.
         */
        void start(OnFetchEventLogListener l) {
            onFetchEventLogListener = l;
            commandManager.handler.post(fetchEventLogRunnable);
            if (cachedEventLogList != null) {
                onFetchEventLogListener.onFetchEventLogSuccess(cachedEventLogList);
            }
        }

        /**
         * Removes a pending post, cancels this fetcher's in-flight request and drops the listener.
         * The cached list survives for the next start.
         */
        void stop() {
            commandManager.handler.removeCallbacks(fetchEventLogRunnable);
            commandManager.cancel(eventLogTag);
            onFetchEventLogListener = null;
        }

        void clearCache() {
            cachedEventLogList = null;
        }
    }

    public interface OnFetchEventLogListener {
        void onFetchEventLogSuccess(List<DeviceEventLog> eventLogList);

        void onFetchEventLogFailed();
    }

    /**
     * One fetcher per log type, each with its own tag and cache.
     */
    private final EventLogFetcher deviceEventLogFetcher = new EventLogFetcher(this, RUGetEventLogCommand.Type.DEVICE);
    private final EventLogFetcher speedFusionLogFetcher = new EventLogFetcher(this, RUGetEventLogCommand.Type.PEPVPN);
    private final EventLogFetcher firewallLogFetcher = new EventLogFetcher(this, RUGetEventLogCommand.Type.FIREWALL);

    private final Object clientListTag = new Object();
    /**
     * Last client list from a successful fetch. Both the periodic start and the one-off path can
     * answer from it.
     */
    private ArrayList<ClientStatus> cachedClientStatusList = null;
    private OnFetchClientListListener onFetchClientListListener = null;
    private OnFetchClientListListener onFetchClientListOneOffListener = null;
    private final long fetchClientListDelayMs = 5000;
    /**
     * Serves the periodic listener and reposts for it, then serves and drops the one-off listener.
     * A fetch posted only for a one-off therefore runs once.
     */
    private final Runnable fetchClientListRunnable = new Runnable() {
        @Override
        public void run() {
            RUGetClientListCommand.request(requestQueue, clientListTag, urlPrefix, new RUGetClientListCommand.OnRequestListener() {
                @Override
                public void onSuccess(ArrayList<ClientStatus> clients) {
                    cachedClientStatusList = clients;
                    if (onFetchClientListListener != null) {
                        onFetchClientListListener.onFetchClientListSuccess(clients);
                        handler.postDelayed(fetchClientListRunnable, fetchClientListDelayMs);
                    }
                    if (onFetchClientListOneOffListener != null) {
                        onFetchClientListOneOffListener.onFetchClientListSuccess(clients);
                        onFetchClientListOneOffListener = null;
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    setSessionNetworkFailed();
                    if (onFetchClientListListener != null) {
                        onFetchClientListListener.onFetchClientListFailed();
                        handler.postDelayed(fetchClientListRunnable, fetchClientListDelayMs);
                    }
                    if (onFetchClientListOneOffListener != null) {
                        onFetchClientListOneOffListener.onFetchClientListFailed();
                        onFetchClientListOneOffListener = null;
                    }
                }
            });
        }
    };

    /**
     * Separate tags for the push setting read and write, so stopping the poll leaves a pending
     * write alone.
     */
    private final Object pushControlTag = new Object();
    private final Object setPushControlTag = new Object();
    private RUPushCommand.OnRequestListener onFetchPushControlRequestListener = null;
    private final long fetchPushControlDelayMs = 10000;
    /**
     * Unlike the other polls, this one reposts every 10 s whether or not a listener is set, so
     * only stopPushControlRunnable ends the loop.
     */
    private final Runnable fetchPushControlRunnable = new Runnable() {
        @Override
        public void run() {
            RUPushCommand.request(requestQueue, pushControlTag, urlPrefix, new RUPushCommand.OnRequestListener() {
                @Override
                public void onSuccess(boolean enabled) {
                    if (onFetchPushControlRequestListener != null) {
                        onFetchPushControlRequestListener.onSuccess(enabled);
                    }
                    handler.postDelayed(fetchPushControlRunnable, fetchPushControlDelayMs);
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    setSessionNetworkFailed();
                    if (onFetchPushControlRequestListener != null) {
                        onFetchPushControlRequestListener.onFailed(respCode);
                    }
                    handler.postDelayed(fetchPushControlRunnable, fetchPushControlDelayMs);
                }
            });
        }
    };
    private final Object pushListTag = new Object();
    private ArrayList<LinkedDevice> cachedLinkedDevices = null;
    private RUPushDeviceListCommand.OnRequestListener onFetchPushListRequestListener = null;
    private final long fetchPushListDelayMs = 10000;
    /**
     * Reposts every 10 s regardless of the listener, like the push control poll, and keeps the
     * last device list for replay.
     */
    private final Runnable fetchPushListRunnable = new Runnable() {
        @Override
        public void run() {
            RUPushDeviceListCommand.request(requestQueue, pushListTag, urlPrefix, new RUPushDeviceListCommand.OnRequestListener() {
                @Override
                public void onSuccess(ArrayList<LinkedDevice> list) {
                    cachedLinkedDevices = list;
                    if (onFetchPushListRequestListener != null) {
                        onFetchPushListRequestListener.onSuccess(list);
                    }
                    handler.postDelayed(fetchPushListRunnable, fetchPushListDelayMs);
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    setSessionNetworkFailed();
                    if (onFetchPushListRequestListener != null) {
                        onFetchPushListRequestListener.onFailed(respCode);
                    }
                    handler.postDelayed(fetchPushListRunnable, fetchPushListDelayMs);
                }
            });
        }
    };

    private static RequestQueue createRequestQueue(Context context, boolean isSecureConnection) {
        if (isSecureConnection) {
            final SSLContext sslContext = createTrustAllSslContext();
            final SSLSocketFactory sslSocketFactory = sslContext != null ? sslContext.getSocketFactory() : null;
            HurlStack hurlStack = new HurlStack(null, sslSocketFactory) {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpsURLConnection connection = (HttpsURLConnection) super.createConnection(url);
                    connection.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
                    return connection;
                }
            };
            return Volley.newRequestQueue(context, hurlStack);
        } else {
            // Profiles without the secure flag use Volley's default network stack.
            return Volley.newRequestQueue(context);
        }
    }

    private static SSLContext createTrustAllSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustAllManager = new TrustManager[] {
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String authType) {
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            };
            sslContext.init(null, trustAllManager, new SecureRandom());
            return sslContext;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds everything a session needs but starts no traffic; startSession and the start methods
     * begin requests. new Handler() binds to the calling thread's Looper, so the constructing
     * thread must have one.
     */
    public CommandManager(Context context, DeviceProfile p, OnConnectionChangedListener l) {
        super();

        cachedSystemDetails = null;
        state = SessionState.INIT;
        isSessionScheduleEnabled = false;

        // Only the first manager installs the cookie store. Login cookies then live in one
        // process-wide store that every manager's queue uses.
        if (instance == null) {
            instance = new Object();
            // Set default cookie manager
            CookieHandler manager = new CookieManager(null, null);
            CookieHandler.setDefault(manager);
        }

        final boolean isSecureConnection = p.isSecureConnection();
        requestQueue = createRequestQueue(context, isSecureConnection);

        // Set up URL
        String host = p.getHostname();
        int port = p.getPort();
        urlPrefix = (isSecureConnection ? "https" : "http") + "://" + host + ":" + port + "";

        handler = new Handler();
        profile = p;
        listener = l;
    }

    /**
     * Stops the session and the status, WAN, AP, client, SpeedFusion Cloud, push and system info
     * polls, and cancels the WAN and AP writes, before the queue itself is stopped.
     */
    public void destroy() {
        stopSession();

        stopLANSpeedFusionStatusRunnable();
        stopWANStatusRunnable();
        cancelWANPrioritiesCommand();
        stopAPSupportStatusRunnable();
        cancelAPEnabledCommand();
        stopAPListRunnable();
        stopClientListRunnable();
        stopSpeedFusionCloudRunnable();
        stopPushControlRunnable();
        stopPushListRunnable();

        stopSystemInfoRunnable();
        // Runs last so the earlier cancel calls act on a live queue. After this the queue
        // dispatches no further requests.
        requestQueue.stop();
    }

    /**
     * Cancels every queued or in-flight request carrying this tag; Volley then delivers no
     * response for them.
     */
    private void cancel(final Object tag) {
        requestQueue.cancelAll(tag);
    }

    /**
     * Called from every poll failure. It only changes state and notifies the listener, without
     * rescheduling; the next session run that is already scheduled then attempts a login.
     */
    private void setSessionNetworkFailed() {
        state = SessionState.UNREACHABLE;
        listener.onDeviceUnreachable(profile);
    }

    private void updateSessionSchedule() {
        updateSessionSchedule(false);
    }

    /**
     * Always clears the pending run and any in-flight session request first, so at most one
     * session step is queued. The delay is 0 when sendImmediately is set or the state is LOGIN_OK
     * or INIT, and 15000 ms otherwise. For example, after a login success the details are fetched
     * at once, while after GET_INFO_OK the next refresh comes 15 s later.
     */
    private void updateSessionSchedule(boolean sendImmediately) {
        cancel(sessionTag);
        handler.removeCallbacks(sessionRunnable);
        if (isSessionScheduleEnabled) {
            int delay = sendImmediately ? 0 : (state == SessionState.LOGIN_OK || state == SessionState.INIT) ? 0 : 15000;
            handler.postDelayed(sessionRunnable, delay);
        }
    }


    // ========== Public actions ==========

    public void startSession() {
        // sendImmediately makes the first step run at once whatever the state, so a restart from
        // GET_INFO_OK does not wait 15 s.
        isSessionScheduleEnabled = true;
        updateSessionSchedule(true);
    }

    /**
     * With the flag cleared, the update only removes the pending run and cancels requests; nothing
     * new is posted.
     */
    public void stopSession() {
        isSessionScheduleEnabled = false;
        cancel(sessionTag);
        updateSessionSchedule();
    }

    /**
     * Both polls are posted to run at once, and any cached values are replayed synchronously
     * before either request runs. l must be non-null whenever something is cached.
     */
    public void startLANSpeedFusionStatusRunnable(OnFetchLANSpeedFusionStatusListener l) {
        onFetchStatusListener = l;
        handler.post(fetchLanIpRunnable);
        handler.post(fetchSpeedFusionRunnable);

        if (cachedLanIp != null) {
            l.onFetchLanIpSuccess(cachedLanIp);
        }
        if (cachedSpeedFusionProfileStatusArrayMap != null && cachedSpeedFusionPeerArrayMap != null) {
            l.onFetchSpeedFusionStatusSuccess(cachedSpeedFusionProfileStatusArrayMap, cachedSpeedFusionPeerArrayMap);
        }
    }

    /**
     * In-flight requests are left to finish. Without a listener they only refresh the caches and
     * do not repost.
     */
    public void pauseLANSpeedFusionStatusRunnable() {
        handler.removeCallbacks(fetchLanIpRunnable);
        handler.removeCallbacks(fetchSpeedFusionRunnable);
        onFetchStatusListener = null;
    }

    /**
     * Also cancels the in-flight LAN and SpeedFusion requests through their shared tag.
     */
    public void stopLANSpeedFusionStatusRunnable() {
        pauseLANSpeedFusionStatusRunnable();
        cancel(statusTag);
    }

    /**
     * Makes the next start wait for fresh data instead of replaying the old values.
     */
    public void clearCachedLANSpeedFusionStatus() {
        cachedLanIp = null;
        cachedSpeedFusionProfileStatusArrayMap = null;
        cachedSpeedFusionPeerArrayMap = null;
    }

    public void startWANStatusRunnable(RUGetWANStatusCommand.OnGetWANStatusListener l) {
        onFetchWANStatusListener = l;
        handler.post(fetchWANStatusRunnable);
        if (cachedPriorityWANStatusListMap != null) {
            onFetchWANStatusListener.onSuccess(cachedPriorityWANStatusListMap);
        }
    }

    public void pauseWANStatusRunnable() {
        handler.removeCallbacks(fetchWANStatusRunnable);
        onFetchWANStatusListener = null;
    }

    public void stopWANStatusRunnable() {
        pauseWANStatusRunnable();
        cancel(getWANTag);
    }

    public void clearCachedWANStatus() {
        cachedPriorityWANStatusListMap = null;
    }

    /**
     * Cancels any earlier priority write first, so only the latest submit can call back.
     */
    public void submitWANPrioritiesCommand(ArrayMap<Integer, Integer> priorityArrayMap, RUBaseCommand.OnRequestListener l) {
        cancel(setWANTag);
        RUSetWANPriorityCommand.request(requestQueue, setWANTag, urlPrefix, priorityArrayMap, l);
    }

    public void cancelWANPrioritiesCommand() {
        cancel(setWANTag);
    }

    /**
     * A null l keeps the current periodic listener, which lets startAPSupportStatusOneOff trigger
     * a fetch without replacing it. Removing first keeps one pending post; now=false delays the
     * fetch by 5 s.
     */
    public void startAPSupportStatusRunnable(RUAPControlCommand.OnRequestListener l, boolean now) {
        if (l != null) {
            onRequestAPCommandListener = l;
        }
        handler.removeCallbacks(fetchAPCommandRunnable);
        handler.postDelayed(fetchAPCommandRunnable, now ? 0 : fetchAPCommandDelayMs);
    }

    public void startAPSupportStatusRunnable(RUAPControlCommand.OnRequestListener l) {
        startAPSupportStatusRunnable(l, true);
    }

    /**
     * Answers from the cache when both flags are known. Otherwise it stores l and, if no periodic
     * poll is active, posts a fetch with no periodic listener, so that fetch runs once. A later
     * one-off replaces an earlier one that is still waiting.
     */
    public void startAPSupportStatusOneOff(RUAPControlCommand.OnRequestListener l) {
        if (cachedAPCommandSupported == null || cachedAPCommandEnabled == null) {
            onRequestAPCommandOneOffListener = l;
            if (onRequestAPCommandListener == null) {
                startAPSupportStatusRunnable(null);
            }
        } else {
            l.onSuccess(cachedAPCommandSupported, cachedAPCommandEnabled);
            onRequestAPCommandOneOffListener = null;
        }
    }

    /**
     * While a one-off listener is still waiting, the pending post and request are kept so that it
     * still gets its answer.
     */
    public void stopAPSupportStatusRunnable() {
        onRequestAPCommandListener = null;
        if (onRequestAPCommandOneOffListener == null) {
            handler.removeCallbacks(fetchAPCommandRunnable);
            cancel(apTag);
        }
    }

    /**
     * Tears the fetch down only when no periodic listener still needs it.
     */
    public void stopAPSupportStatusOneOff() {
        onRequestAPCommandOneOffListener = null;
        if (onRequestAPCommandListener == null) {
            handler.removeCallbacks(fetchAPCommandRunnable);
            cancel(apTag);
        }
    }

    /**
     * Uses apTag, so it cancels an in-flight status read as well as any earlier write.
     */
    public void submitAPEnabledCommand(boolean enabled, RUAPControlCommand.OnRequestListener l) {
        cancel(apTag);
        RUAPControlCommand.request(requestQueue, apTag, urlPrefix, enabled, l);
    }

    public void cancelAPEnabledCommand() {
        cancel(apTag);
    }

    public void clearCachedAPSupportStatus() {
        cachedAPCommandSupported = null;
        cachedAPCommandEnabled = null;
    }

    /**
     * Stops first so that a restart clears the earlier post and request, except those kept for a
     * waiting one-off. The cached list is replayed synchronously, so l must be non-null when a
     * list is cached.
     */
    public void startAPListRunnable(RUAPStatusCommand.OnRequestListener l) {
        stopAPListRunnable();
        onRequestAPStatusListener = l;
        handler.post(fetchAPListRunnable);
        if (cachedWiFiAPStatusList != null) {
            onRequestAPStatusListener.onSuccess(cachedWiFiAPEnabled, cachedWiFiAPStatusList);
        }
    }

    /**
     * Posts a fetch only when no periodic poll is running; with one running, the one-off is
     * answered by the poll's next response.
     */
    public void startAPListOneOff(RUAPStatusCommand.OnRequestListener l) {
        if (cachedWiFiAPStatusList == null) {
            onRequestAPStatusOneOffListener = l;
            if (onRequestAPStatusListener == null) {
                handler.post(fetchAPListRunnable);
            }
        } else {
            l.onSuccess(cachedWiFiAPEnabled, cachedWiFiAPStatusList);
            onRequestAPStatusOneOffListener = null;
        }
    }

    /**
     * The pending post is kept while a one-off waits. With no periodic listener left, that fetch
     * does not repost after answering.
     */
    public void pauseAPListRunnable() {
        onRequestAPStatusListener = null;
        if (onRequestAPStatusOneOffListener == null) {
            handler.removeCallbacks(fetchAPListRunnable);
        }
    }

    /**
     * Cancels the in-flight request only when no one-off is waiting for it.
     */
    public void stopAPListRunnable() {
        pauseAPListRunnable();
        if (onRequestAPStatusOneOffListener == null) {
            cancel(apListTag);
        }
    }

    /**
     * Tears down the fetch only when no periodic listener still needs it; pausing with the one-off
     * already cleared removes the pending post.
     */
    public void stopAPListOneOff() {
        onRequestAPStatusOneOffListener = null;
        if (onRequestAPStatusListener == null) {
            pauseAPListRunnable();
            cancel(apListTag);
        }
    }

    public void clearCachedAPList() {
        cachedWiFiAPEnabled = false;
        cachedWiFiAPStatusList = null;
    }

    /**
     * onSuccess receives both halves of one poll at once. onLicenseRequired comes only from the
     * info request.
     */
    public interface SpeedFusionCloudListener {
        void onSuccess(ArrayList<SpeedFusionCloud.Profile> profiles, ArrayMap<String, ArraySet<String>> profileKeyClientSetMap, ArrayMap<String, String> clientProfileKeyMap,
                       ArrayMap<String, ArraySet<String>> profileKeyServiceSetMap, ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> profileKeyAPListMap,
                       ArrayList<SpeedFusionCloud.Location> availableLocations, ArrayList<SpeedFusionCloud.Service> orderedAvailableServices);
        void onLicenseRequired();
        void onFailed(RUBaseCommand.ResponseCode respCode);
    }

    /**
     * Nothing is replayed here; the first result arrives once both halves of a poll have answered.
     */
    public void startSpeedFusionCloudRunnable(SpeedFusionCloudListener l) {
        getSpeedFusionCloudListener = l;
        handler.post(getSpeedFusionCloudRunnable);
    }

    /**
     * Clearing the in-flight flags lets the next start send both requests again even if old ones
     * have not answered. The stop method also cancels those old requests.
     */
    public void pauseSpeedFusionCloudRunnable() {
        isGettingSpeedFusionCloudProfile = false;
        isGettingSpeedFusionCloudInfo = false;
        handler.removeCallbacks(getSpeedFusionCloudRunnable);
        getSpeedFusionCloudListener = null;
    }

    public void stopSpeedFusionCloudRunnable() {
        pauseSpeedFusionCloudRunnable();
        cancel(getSpeedFusionCloudProfileTag);
        cancel(getSpeedFusionCloudInfoTag);
    }

    /**
     * Returns silently while a creation is already running, so l is never called for the second
     * call. The wrapper clears the busy flag and forwards to l unless the creation was cancelled.
     */
    public void submitSpeedFusionCloudProfileCreation(String profileName, String username, String locationId, String password,
                                                      SystemDetails.Version deviceVersion, RUSpeedFusionCloudProfileConfigCommand.Listener l) {
        if (isCreatingSpeedFusionCloudProfile) {
            return;
        }

        createSpeedFusionCloudProfileListener = new RUSpeedFusionCloudProfileConfigCommand.Listener() {
            @Override
            public void onSuccess() {
                Log.d(tag, String.format("[%s] Created SFC profile", profile.getHostname()));
                isCreatingSpeedFusionCloudProfile = false;
                // cancelSpeedFusionCloudProfileCreation nulls this field, so a response that
                // arrives after a cancel is not forwarded.
                if (createSpeedFusionCloudProfileListener != null) {
                    l.onSuccess();
                }
            }

            @Override
            public void onFailed(RUBaseCommand.ResponseCode respCode) {
                Log.d(tag, String.format("[%s] Failed creating SFC profile", profile.getHostname()));
                isCreatingSpeedFusionCloudProfile = false;
                if (createSpeedFusionCloudProfileListener != null) {
                    l.onFailed(respCode);
                }
            }
        };
        // Set before the request is sent, so a poll run in between is held back and a poll result
        // already in flight is ignored.
        isCreatingSpeedFusionCloudProfile = true;

        Log.d(tag, String.format("[%s] Creating SFC profile %s (%s)", profile.getHostname(), profileName, locationId));
        RUSpeedFusionCloudProfileConfigCommand.create(requestQueue, createSpeedFusionCloudProfileTag, urlPrefix, profileName, username, locationId, password, deviceVersion, createSpeedFusionCloudProfileListener);
    }

    /**
     * Clearing the flag lets the poll resume and a new creation start at once.
     */
    public void cancelSpeedFusionCloudProfileCreation() {
        createSpeedFusionCloudProfileListener = null;
        isCreatingSpeedFusionCloudProfile = false;
        cancel(createSpeedFusionCloudProfileTag);
    }

    /**
     * Works like the creation path: returns silently while a removal is running and forwards to l
     * only if the removal was not cancelled.
     */
    public void submitSpeedFusionCloudProfileRemoval(int profileId, String locationId, SystemDetails.Version deviceVersion, RUSpeedFusionCloudProfileConfigCommand.Listener l) {
        if (isRemovingSpeedFusionCloudProfile) {
            return;
        }

        removeSpeedFusionCloudProfileListener = new RUSpeedFusionCloudProfileConfigCommand.Listener() {
            @Override
            public void onSuccess() {
                Log.d(tag, String.format("[%s] Removed SFC profile", profile.getHostname()));
                isRemovingSpeedFusionCloudProfile = false;
                if (removeSpeedFusionCloudProfileListener != null) {
                    l.onSuccess();
                }
            }

            @Override
            public void onFailed(RUBaseCommand.ResponseCode respCode) {
                Log.d(tag, String.format("[%s] Failed removing SFC profile", profile.getHostname()));
                isRemovingSpeedFusionCloudProfile = false;
                if (removeSpeedFusionCloudProfileListener != null) {
                    l.onFailed(respCode);
                }
            }
        };
        isRemovingSpeedFusionCloudProfile = true;

        Log.d(tag, String.format("[%s] Removing SFC profile %d:%s", profile.getHostname(), profileId, locationId));
        RUSpeedFusionCloudProfileConfigCommand.remove(requestQueue, removeSpeedFusionCloudProfileTag, urlPrefix, profileId, locationId, deviceVersion, removeSpeedFusionCloudProfileListener);
    }

    /**
     * Clearing the flag lets the poll resume and a new removal start.
     */
    public void cancelSpeedFusionCloudProfileRemoval() {
        removeSpeedFusionCloudProfileListener = null;
        isRemovingSpeedFusionCloudProfile = false;
        cancel(removeSpeedFusionCloudProfileTag);
    }

    /**
     * Sends the add part and the remove part as two parallel requests on one tag, then sends one
     * apply request after both have finished. Returns silently while any earlier step is busy;
     * when all six collections are null nothing is sent and l is never called.
     */
    public void submitSpeedFusionCloudInfoConfig(SpeedFusionCloud.Profile profile,
                                                 ArraySet<String> addClientSet, ArraySet<String> removeClientSet,
                                                 ArrayList<SpeedFusionCloud.AccessPoint> addAPList, ArrayList<SpeedFusionCloud.AccessPoint> removeAPList,
                                                 ArrayList<SpeedFusionCloud.Service> addServiceList, ArrayList<SpeedFusionCloud.Service> removeServiceList,
                                                 RUBaseCommand.OnRequestListener l) {
        if (isAddingSpeedFusionCloudInfo || isRemovingSpeedFusionCloudInfo || isApplyingSpeedFusionCloudInfo) {
            return;
        }

        // Shared by both branches; at most one of them sends the apply request.
        final RUBaseCommand.OnRequestListener applyChangesListener = new RUBaseCommand.OnRequestListener() {
            @Override
            public void onSuccess() {
                isApplyingSpeedFusionCloudInfo = false;
                Log.d(tag, String.format("[%s] Applied changes", CommandManager.this.profile.getHostname()));
                l.onSuccess();
            }

            @Override
            public void onFailed(RUBaseCommand.ResponseCode respCode) {
                isApplyingSpeedFusionCloudInfo = false;
                Log.d(tag, String.format("[%s] Failed Applying changes", CommandManager.this.profile.getHostname()));
                l.onFailed(respCode);
            }
        };

        // Stored so either branch can tell whether the write is still wanted; a failure or a
        // cancel nulls it.
        configSpeedFusionCloudInfoListener = l;
        // This branch runs when at least one of its three collections is non-null; the others are
        // passed as null.
        if (addClientSet != null || addAPList != null || addServiceList != null) {
            Log.d(tag, String.format("[%s] Adding SFC config: %d clients, %d AP, %d services",
                    this.profile.getHostname(),
                    addClientSet != null ? addClientSet.size() : 0,
                    addAPList != null ? addAPList.size() : 0,
                    addServiceList != null ? addServiceList.size() : 0));
            isAddingSpeedFusionCloudInfo = true;
            // Null when system details have not been fetched yet.
            SystemDetails.Version deviceVersion = cachedSystemDetails != null ? cachedSystemDetails.getVersion() : null;
            RUSpeedFusionCloudInfoConfigCommand.addOrReplace(requestQueue, configSpeedFusionCloudInfoTag, urlPrefix, profile, addClientSet, addAPList, addServiceList, deviceVersion, new RUBaseCommand.OnRequestListener() {
                @Override
                public void onSuccess() {
                    isAddingSpeedFusionCloudInfo = false;
                    Log.d(tag, String.format("[%s] Added SFC config", CommandManager.this.profile.getHostname()));
                    if (configSpeedFusionCloudInfoListener != null) {
                        // If the remove part is still running, applying is left to its success
                        // callback. For example, with both parts sent and add finishing first,
                        // isRemovingSpeedFusionCloudInfo is still true, so add skips; remove then
                        // finishes, finds isAddingSpeedFusionCloudInfo false and applies.
                        if (!isRemovingSpeedFusionCloudInfo) {
                            Log.d(tag, String.format("[%s] Applying changes", CommandManager.this.profile.getHostname()));
                            isApplyingSpeedFusionCloudInfo = true;
                            RUApplyCommand.applyChanges(requestQueue, configSpeedFusionCloudInfoTag, urlPrefix, applyChangesListener);
                        }
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    isAddingSpeedFusionCloudInfo = false;
                    Log.d(tag, String.format("[%s] Failed adding SFC config", CommandManager.this.profile.getHostname()));
                    // The first failure nulls the listener, so l hears one failure and the other
                    // part's success no longer triggers an apply.
                    if (configSpeedFusionCloudInfoListener != null) {
                        configSpeedFusionCloudInfoListener = null;
                        l.onFailed(respCode);
                    }
                }
            });
        }
        if (removeClientSet != null || removeAPList != null || removeServiceList != null) {
            Log.d(tag, String.format("[%s] Removing SFC config: %d clients, %d AP, %d services",
                    this.profile.getHostname(),
                    removeClientSet != null ? removeClientSet.size() : 0,
                    removeAPList != null ? removeAPList.size() : 0,
                    removeServiceList != null ? removeServiceList.size() : 0));
            isRemovingSpeedFusionCloudInfo = true;
            SystemDetails.Version deviceVersion = cachedSystemDetails != null ? cachedSystemDetails.getVersion() : null;
            RUSpeedFusionCloudInfoConfigCommand.remove(requestQueue, configSpeedFusionCloudInfoTag, urlPrefix, removeClientSet, removeAPList, removeServiceList, deviceVersion, new RUBaseCommand.OnRequestListener() {
                @Override
                public void onSuccess() {
                    isRemovingSpeedFusionCloudInfo = false;
                    Log.d(tag, String.format("[%s] Removed SFC config", CommandManager.this.profile.getHostname()));
                    if (configSpeedFusionCloudInfoListener != null) {
                        // Mirror of the add branch: applies only when the add part is not still
                        // running.
                        if (!isAddingSpeedFusionCloudInfo) {
                            Log.d(tag, String.format("[%s] Applying changes", CommandManager.this.profile.getHostname()));
                            isApplyingSpeedFusionCloudInfo = true;
                            RUApplyCommand.applyChanges(requestQueue, configSpeedFusionCloudInfoTag, urlPrefix, applyChangesListener);
                        }
                    }
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode respCode) {
                    isRemovingSpeedFusionCloudInfo = false;
                    Log.d(tag, String.format("[%s] Failed removing SFC config", CommandManager.this.profile.getHostname()));
                    if (configSpeedFusionCloudInfoListener != null) {
                        configSpeedFusionCloudInfoListener = null;
                        l.onFailed(respCode);
                    }
                }
            });
        }

    }

    /**
     * Clearing every flag reopens submits and the SpeedFusion Cloud poll; cancelling the tag drops
     * the add, remove and apply requests alike.
     */
    public void cancelSpeedFusionCloudInfoConfig() {
        configSpeedFusionCloudInfoListener = null;
        isAddingSpeedFusionCloudInfo = false;
        isRemovingSpeedFusionCloudInfo = false;
        isApplyingSpeedFusionCloudInfo = false;
        cancel(configSpeedFusionCloudInfoTag);
    }

    public interface OnFetchSystemInfoListener {
        void onFetchCpuLoadSuccess(double cpuLoad);

        void onFetchBandwidthSuccess(long rxBytes, long txBytes);

        void onFetchUptimeSuccess(int elapsedSeconds, String uptime, Date systemTime, String systemTimeString);

        void onFetchInfoFailed();
    }

    /**
     * The three polls start together but repost independently; CPU load follows its 1 s and 5 s
     * cadence, the other two repost every 5 s.
     */
    public void startSystemInfoRunnable(OnFetchSystemInfoListener l) {
        onFetchInfoListener = l;
        handler.post(fetchCpuLoadRunnable);
        handler.post(fetchBandwidthRunnable);
        handler.post(fetchUptimeRunnable);
    }

    /**
     * Cancels all three in-flight requests through the shared infoTag.
     */
    public void stopSystemInfoRunnable() {
        handler.removeCallbacks(fetchCpuLoadRunnable);
        handler.removeCallbacks(fetchBandwidthRunnable);
        handler.removeCallbacks(fetchUptimeRunnable);
        cancel(infoTag);
        onFetchInfoListener = null;
    }

    /**
     * Routes to the fetcher for that type; a type outside these three cases does nothing.
     */
    public void startEventLogFetcher(RUGetEventLogCommand.Type type, OnFetchEventLogListener l) {
        switch (type) {
            case DEVICE:
                deviceEventLogFetcher.start(l);
                break;
            case FIREWALL:
                firewallLogFetcher.start(l);
                break;
            case PEPVPN:
                speedFusionLogFetcher.start(l);
                break;
        }
    }

    public void stopEventLogFetcher(RUGetEventLogCommand.Type type) {
        switch (type) {
            case DEVICE:
                deviceEventLogFetcher.stop();
                break;
            case FIREWALL:
                firewallLogFetcher.stop();
                break;
            case PEPVPN:
                speedFusionLogFetcher.stop();
                break;
        }
    }

    /**
     * Stops all three fetchers but keeps their caches; clearCachedEventLog drops them.
     */
    public void stopEventLogFetcher() {
        deviceEventLogFetcher.stop();
        firewallLogFetcher.stop();
        speedFusionLogFetcher.stop();
    }

    public void clearCachedEventLog() {
        deviceEventLogFetcher.clearCache();
        firewallLogFetcher.clearCache();
        speedFusionLogFetcher.clearCache();
    }

    public interface OnFetchClientListListener {
        void onFetchClientListSuccess(ArrayList<ClientStatus> clientList);

        void onFetchClientListFailed();
    }

    /**
     * Posts the first fetch and replays the cached list synchronously, so l must be non-null when
     * a list is cached.
     */
    public void startClientListRunnable(OnFetchClientListListener l) {
        onFetchClientListListener = l;
        handler.post(fetchClientListRunnable);
        if (cachedClientStatusList != null) {
            onFetchClientListListener.onFetchClientListSuccess(cachedClientStatusList);
        }
    }

    public void pauseClientListRunnable() {
        handler.removeCallbacks(fetchClientListRunnable);
        onFetchClientListListener = null;
    }

    /**
     * Also drops a waiting one-off listener, and cancels any in-flight client list request.
     */
    public void stopClientListRunnable() {
        pauseClientListRunnable();
        pauseClientListOneOff();
        cancel(clientListTag);
    }

    public void clearCachedClientList() {
        cachedClientStatusList = null;
    }

    /**
     * Answers from the cache only when a periodic poll is active and a list is cached. Otherwise
     * it posts a fetch, and the answer comes from that response, after which the one-off listener
     * is dropped.
     */
    public void startClientListOneOff(OnFetchClientListListener l) {
        onFetchClientListOneOffListener = l;
        if (onFetchClientListListener == null || cachedClientStatusList == null) {
            handler.post(fetchClientListRunnable);
        } else {
            l.onFetchClientListSuccess(cachedClientStatusList);
        }
    }

    /**
     * Leaves the pending fetch alone when the periodic poll still needs it.
     */
    public void pauseClientListOneOff() {
        if (onFetchClientListListener == null) {
            handler.removeCallbacks(fetchClientListRunnable);
        }
        onFetchClientListOneOffListener = null;
    }

    /**
     * now=false delays the first read by 10 s; after that the loop reposts itself until stopped.
     */
    public void startPushControlRunnable(RUPushCommand.OnRequestListener l, boolean now) {
        onFetchPushControlRequestListener = l;
        handler.postDelayed(fetchPushControlRunnable, now ? 0 : fetchPushControlDelayMs);
    }

    public void stopPushControlRunnable() {
        handler.removeCallbacks(fetchPushControlRunnable);
        onFetchPushControlRequestListener = null;
        cancel(pushControlTag);
    }

    /**
     * Cancels any earlier write first, so only the latest submit can call back.
     */
    public void submitPushControlCommand(boolean enabled, RUPushCommand.OnRequestListener l) {
        cancel(setPushControlTag);
        RUPushCommand.request(requestQueue, setPushControlTag, urlPrefix, enabled, l);
    }

    public void cancelPushControlCommand() {
        cancel(setPushControlTag);
    }

    /**
     * Posts the first fetch and replays the cached device list synchronously, so l must be
     * non-null when a list is cached.
     */
    public void startPushListRunnable(RUPushDeviceListCommand.OnRequestListener l) {
        onFetchPushListRequestListener = l;
        handler.post(fetchPushListRunnable);
        if (cachedLinkedDevices != null) {
            onFetchPushListRequestListener.onSuccess(cachedLinkedDevices);
        }
    }

    public void stopPushListRunnable() {
        handler.removeCallbacks(fetchPushListRunnable);
        onFetchPushListRequestListener = null;
        cancel(pushListTag);
    }

    /**
     * Makes the next startPushListRunnable wait for fresh data.
     */
    public void clearCachedPushList() {
        cachedLinkedDevices = null;
    }

    /**
     * One listener serves both the LAN IP poll and the SpeedFusion status poll; a failure of
     * either goes to onFetchLANSpeedFusionStatusFailed.
     */
    public interface OnFetchLANSpeedFusionStatusListener {
        void onFetchLanIpSuccess(String lanIp);

        void onFetchSpeedFusionStatusSuccess(ArrayMap<Integer, SpeedFusion.ProfileStatus> profileStatusArrayMap, ArrayMap<String, SpeedFusion.Peer> peerArrayMap);

        void onFetchLANSpeedFusionStatusFailed();
    }

    /**
     * Reflects the last session step or poll failure, and may change between calls as callbacks
     * arrive.
     */
    public SessionState getState() {
        return state;
    }
}
