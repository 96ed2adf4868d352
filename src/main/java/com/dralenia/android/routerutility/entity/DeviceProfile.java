/*
 * Models one saved router connection: settings that persist through Simple XML, plus a live
 * session held only in memory. Builder, the copy constructor and the no-arg constructor create
 * profiles, and the @Commit callback rebuilds the in-memory credentials and cached details after
 * loading. enableConnection owns a CommandManager whose callbacks write the connected
 * SystemDetails back into the profile and pass status on to one listener. getState turns the
 * manager's session state, the stored credentials and a serial number match into a State. The
 * feature checks compare the connected firmware version and licenses against minimum versions.
 */
package com.dralenia.android.routerutility.entity;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;

import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.cmd.RUAPControlCommand;
import com.dralenia.android.routerutility.cmd.RUSpeedFusionCloudInfoGetCommand;
import com.dralenia.android.routerutility.cmd.RUSpeedFusionCloudProfileGetCommand;
import com.dralenia.android.routerutility.entity.data.SerialNumber;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.util.StringXORer;

import java.util.UUID;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.core.Commit;

public class DeviceProfile {

    private final static String tag = "RULog.Profile";

    /**
     * Called from the CommandManager callbacks built in createCommandManager; the profile holds
     * one listener at a time, replaced by each enableConnection and cleared by destroyConnection.
     */
    public interface OnDeviceConnectionStatusChangedListener {
        /**
         * Device connection status changed
         */
        void onDeviceConnectionStatusChanged(DeviceProfile profile, boolean systemDetailsChanged);

        /**
         * Device became unreachable
         */
        void onDeviceDisconnected(DeviceProfile profile);
    }

    /**
     * Never stored; getState works it out on each call, and toString gives the display text passed
     * to the constructor.
     */
    public enum State {
        INIT("Initializing"),
        LOGGING_IN("Signing in"),
        FETCHING_INFO("Fetching info"),
        CONNECTED("Connected"),
        AUTHENTICATION_FAILED("Authentication failed"),
        AUTHENTICATION_REQUIRED("Sign-in required"),
        SERIAL_CONFLICT("S/N conflict"),
        NETWORK_UNREACHABLE("Network unreachable");

        private final String name;

        State(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    };

    /**
     * Stored data
     */
    @Element(required = false)
    private String profilename;

    /**
     * Required element; equals, set and connectionDetailsEquals call hostname.equals on it, so it
     * must not be null, and Builder trims it and turns null into an empty string.
     */
    @Element
    private String hostname;

    @Element
    private Boolean isSecureConnection;

    @Element(name = "username", required = false)
    private String savedUsername;

    /**
     * Holds the StringXORer-encoded form, with an empty string meaning no password; it is decoded
     * into sessionPassword when loaded, copied or set.
     */
    @Element(name = "password", required = false)
    private String savedEncryptedPassword;

    @Element
    private int port;

    /**
     * Legacy flag read by isLegacyPushNotificationEnabled; the three numbered flags below back the
     * system, WAN up/down and SpeedFusion getters.
     */
    @Element
    private Boolean isPushNotificationOn;

    @Element
    private Boolean isPushNotification1On;

    /**
     * The boolean getters unbox these Booleans, so each must be non-null when read.
     */
    @Element
    private Boolean isPushNotification2On;

    @Element
    private Boolean isPushNotification3On;

    /**
     * Identity used in equals and in the log prefix; set copies it from the other profile.
     */
    @Element(required = false)
    private String uuid;

    /**
     * Cached system details
     */
    @Element(name = "serialnumber", required = false)
    private String savedSerialNumberString;

    @Element(required = false)
    private String model;

    /**
     * Not stored fields (are retrieved or determined at run-time)
     */
    private String sessionUsername = null;

    /**
     * Like sessionUsername, null means none; getState reports AUTHENTICATION_REQUIRED rather than
     * AUTHENTICATION_FAILED when either of them is null.
     */
    private String sessionPassword = null;

    /**
     * Details from the live session; null until info is retrieved, and reset to null on login
     * failure, unreachability or a full reset in set.
     */
    private SystemDetails connectedSystemDetails = null;

    /**
     * Built from model and savedSerialNumberString; its serial is compared with the connected one
     * to detect SERIAL_CONFLICT.
     */
    private SystemDetails savedSystemDetails;

    /**
     * Written by the login success callback and cleared when set forces a full reset.
     */
    private boolean isAdminLogin = false;

    /**
     * Owned by this profile: created lazily by enableConnection and destroyed by set on a full
     * reset, by forceReset or by destroyConnection.
     */
    private CommandManager commandManager = null;

    private SpeedFusionCloud speedFusionCloud = null;

    private OnDeviceConnectionStatusChangedListener onDeviceConnectionStatusChangedListener = null;

    /**
     * uuid comes from the builder or is random; the plain password goes through
     * setSavedEncryptedPassword, so builder password "abc" is stored as StringXORer.encode("abc")
     * while sessionPassword stays "abc".
     */
    private DeviceProfile(Builder builder) {
        uuid = builder.uuid != null ? builder.uuid : createUUID();
        profilename = builder.profileName;
        hostname = builder.hostname;
        port = builder.port;
        isSecureConnection = builder.isSecureConnection;
        savedUsername = builder.username;
        setSessionUsername(savedUsername);
        setSavedEncryptedPassword(builder.password);
        isPushNotificationOn = builder.legacyNotificationEnabled;
        isPushNotification1On = builder.systemNotificationEnabled;
        isPushNotification2On = builder.wanUpDownNotificationEnabled;
        isPushNotification3On = builder.speedFusionNotificationEnabled;

        // A builder with no serial leaves this null rather than empty.
        savedSerialNumberString = (builder.serialNumber != null) ? builder.serialNumber.getDataString() : null;
        model = builder.model;
        // Built even when model and serial are null, so getSystemDetails never returns null here.
        savedSystemDetails = new SystemDetails(model, savedSerialNumberString);
        connectedSystemDetails = null;
    }

    /**
     * Clone with a fresh UUID so it counts as a separate profile; the encoded password is copied
     * as is and decoded at the end, and connected details, when given, replace the cached serial
     * and model. The command manager is not copied, so the clone reports INIT until it connects.
     */
    public DeviceProfile(DeviceProfile profile, String profileName, SystemDetails connectedSystemDetails) {
        uuid = createUUID();
        profilename = profileName == null ? "" : profileName;
        hostname = profile.hostname;
        port = profile.port;
        isSecureConnection = profile.isSecureConnection;
        savedUsername = profile.savedUsername;
        savedEncryptedPassword = profile.savedEncryptedPassword;
        isPushNotificationOn = profile.isPushNotificationOn;
        isPushNotification1On = profile.isPushNotification1On;
        isPushNotification2On = profile.isPushNotification2On;
        isPushNotification3On = profile.isPushNotification3On;
        if (connectedSystemDetails != null) {
            savedSerialNumberString = connectedSystemDetails.getSerialNumberDisplayString();
            model = connectedSystemDetails.getModelName();
            savedSystemDetails = new SystemDetails(connectedSystemDetails.getModelName(),
                    connectedSystemDetails.getSerialNumberDisplayString());
        } else {
            savedSerialNumberString = profile.savedSerialNumberString;
            model = profile.model;
            savedSystemDetails = new SystemDetails(model, savedSerialNumberString);
        }
        setSessionPassword(savedEncryptedPassword, true);
        setSessionUsername(savedUsername);
        this.connectedSystemDetails = connectedSystemDetails;
    }

    private static String createUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Defaults: plain HTTP on port 80, legacy push on, the three typed notifications off.
     */
    public DeviceProfile() {
        uuid = createUUID();
        profilename = "";
        hostname = "unknown";
        isSecureConnection = false;
        savedUsername = "";
        savedEncryptedPassword = "";
        port = 80;
        isPushNotificationOn = true;
        isPushNotification1On = false;
        isPushNotification2On = false;
        isPushNotification3On = false;
        savedSerialNumberString = "";
        model = "";
        savedSystemDetails = new SystemDetails();
    }

    @Commit
    public void serializerCommitCallback() {
        setSessionPassword(savedEncryptedPassword, true);
        setSessionUsername(savedUsername);
        savedSystemDetails = new SystemDetails(model, savedSerialNumberString);
    }

    /**
     * Copies the editable settings of prf into this object while keeping its live session when
     * possible. isFullyReset is true when host, scheme, port, username or encoded password differ;
     * the manager is then destroyed so the next enableConnection opens a new session with the new
     * credentials. Renaming alone keeps the session. Cached serial and model are not copied.
     */
    public void set(DeviceProfile prf) {
        boolean isFullyReset = !hostname.equals(prf.hostname)
                || (isSecureConnection != prf.isSecureConnection)
                || (port != prf.port)
                || !TextUtils.equals(savedUsername, prf.savedUsername)
                || !TextUtils.equals(savedEncryptedPassword, prf.savedEncryptedPassword);
        profilename = prf.profilename;
        hostname = prf.hostname;
        isSecureConnection = prf.isSecureConnection;
        port = prf.port;
        savedUsername = prf.savedUsername;
        savedEncryptedPassword = prf.savedEncryptedPassword;
        setSessionUsername(savedUsername);
        setSessionPassword(savedEncryptedPassword, true);
        uuid = prf.uuid;

        isPushNotification1On = prf.isPushNotification1On;
        isPushNotification2On = prf.isPushNotification2On;
        isPushNotification3On = prf.isPushNotification3On;

        if (isFullyReset && commandManager != null) {
            isAdminLogin = false;
            commandManager.destroy();
            commandManager = null;
            connectedSystemDetails = null;
        }

        // If the new name is empty, it is refilled from the connected router name.
        updateDefaultProfileName(connectedSystemDetails);
    }

    /**
     * Compares connection settings, name, credentials, UUID and the three typed notification
     * flags; cached serial and model play no part.
     */
    public boolean equals(DeviceProfile prf) {
        return prf != null &&
                hostname.equals(prf.hostname)
                && (isSecureConnection == prf.isSecureConnection)
                && (port == prf.port)
                && TextUtils.equals(profilename, prf.profilename)
                && TextUtils.equals(savedUsername, prf.savedUsername)
                && TextUtils.equals(savedEncryptedPassword, prf.savedEncryptedPassword)
                && TextUtils.equals(uuid, prf.uuid)
                && (isPushNotification1On == prf.isPushNotification1On)
                && (isPushNotification2On == prf.isPushNotification2On)
                && (isPushNotification3On == prf.isPushNotification3On);
    }

    /**
     * Narrower than equals: only host, scheme, port and username, ignoring password, name and
     * UUID.
     */
    boolean connectionDetailsEquals(DeviceProfile prf) {
        return prf != null
                && this.hostname.equals(prf.hostname)
                && (this.isSecureConnection == prf.isSecureConnection)
                && (this.port == prf.port)
                && TextUtils.equals(this.savedUsername, prf.savedUsername);
    }

    /**
     * Get Methods
     */
    public String getProfilename() {
        return profilename;
    }

    private boolean hasProfileName() {
        return ((profilename != null) && !profilename.isEmpty());
    }

    /**
     * Fills in the profile name only when it is empty and the router reports a name; returns true
     * only when the name was changed, which setSystemDetails counts as a change.
     */
    private boolean updateDefaultProfileName(SystemDetails systemDetails) {
        if (hasProfileName() || systemDetails == null || systemDetails.getRouterName() == null) {
            return false;
        } else {
            profilename = systemDetails.getRouterName();
            return true;
        }
    }

    /**
     * Falls back to the hostname when the name is null or empty.
     */
    public String getDisplayName() {
        return (hasProfileName() ? profilename : hostname);
    }

    public String getHostname() {
        return hostname;
    }

    @Deprecated
    public Boolean getIsSecureConnection() {
        return isSecureConnection;
    }

    public Boolean isSecureConnection() {
        return isSecureConnection;
    }


    public boolean hasSavedUsername() {
        return (savedUsername != null) && !savedUsername.isEmpty();
    }

    public String getSavedUsername() {
        return savedUsername;
    }

    /**
     * Also updates the session username, so an empty saved username leaves the session username
     * null.
     */
    public void setSavedUsername(String username) {
        savedUsername = username;
        setSessionUsername(username);
    }

    public String getSessionUsername() {
        return sessionUsername;
    }

    /**
     * Normalizes empty to null, the value getState treats as missing.
     */
    public void setSessionUsername(String username) {
        sessionUsername = ((username == null) || username.isEmpty()) ? null : username;
    }

    public boolean hasSavedEncryptedPassword() {
        return (savedEncryptedPassword != null) && !savedEncryptedPassword.isEmpty();
    }

    /**
     * Takes the plain password: it stores the StringXORer-encoded form and keeps the plain text as
     * the session password; null or empty clears both.
     */
    public void setSavedEncryptedPassword(String password) {
        if ((password == null) || password.isEmpty()) {
            savedEncryptedPassword = "";
            sessionPassword = null;
        } else {
            savedEncryptedPassword = StringXORer.encode(password);
            sessionPassword = password;
        }
    }

    String getSavedPlainPassword() {
        return (savedEncryptedPassword != null) ? StringXORer.decode(savedEncryptedPassword) : null;
    }

    public String getSessionPassword() {
        return sessionPassword;
    }

    /**
     * Encoded input is decoded, and an empty decoded result becomes null; plain input is stored
     * unchanged.
     */
    private void setSessionPassword(String password, boolean passwordIsEncoded) {
        if ((password == null) || !passwordIsEncoded) {
            sessionPassword = password;
        } else {
            sessionPassword = StringXORer.decode(password);
            if (sessionPassword.isEmpty()) {
                sessionPassword = null;
            }
        }
    }

    /**
     * Sets a plain password for the current session only; the saved encoded password is left
     * unchanged.
     */
    public void setSessionPassword(String password) {
        setSessionPassword(password, false);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Boolean isLegacyPushNotificationEnabled() {
        return isPushNotificationOn;
    }

    public boolean isSystemNotificationEnabled() {
        return isPushNotification1On;
    }

    public boolean isWanUpDownNotificationEnabled() {
        return isPushNotification2On;
    }

    public boolean isSpeedFusionNotificationEnabled() {
        return isPushNotification3On;
    }

    /**
     * Returns the cached details from storage, not the live session; see getConnectedSystemDetails
     * for those.
     */
    public SystemDetails getSystemDetails() {
        return savedSystemDetails;
    }

    public SystemDetails getConnectedSystemDetails() {
        return connectedSystemDetails;
    }

    public String getConnectedRouterName() {
        return (connectedSystemDetails != null) ? connectedSystemDetails.getRouterName() : null;
    }

    public String getConnectedModelName() {
        return (connectedSystemDetails != null) ? connectedSystemDetails.getModelName() : null;
    }

    public String getConnectedHardwareRevision() {
        return (connectedSystemDetails != null) ? connectedSystemDetails.getHardwareRevision() : null;
    }

    public String getConnectedFullModelName() {
        return (connectedSystemDetails != null) ? connectedSystemDetails.getFullModelName() : null;
    }

    /**
     * Falls back to Balance when not connected instead of returning null.
     */
    public SystemDetails.ProductType getConnectedProductType() {
        return (connectedSystemDetails != null) ? connectedSystemDetails.getProductType() : SystemDetails.ProductType.Balance;
    }

    public boolean isMaxUi() {
        return (connectedSystemDetails != null) && connectedSystemDetails.isMaxUi();
    }

    public String getConnectedSerialNumberDisplayString() {
        return (connectedSystemDetails != null) ? connectedSystemDetails.getSerialNumberDisplayString() : null;
    }

    public SystemDetails.Version getConnectedVersion() {
        return (connectedSystemDetails != null) ? connectedSystemDetails.getVersion() : null;
    }

    public String getConnectedVersionString() {
        return (connectedSystemDetails != null) ? connectedSystemDetails.getVersionString() : null;
    }

    public String getConnectedModemSupportVersion() {
        return (connectedSystemDetails != null) ? connectedSystemDetails.getModemSupportVersion() : null;
    }

    /**
     * Stores the connected details and returns whether anything worth reporting changed. When no
     * serial is cached, the connected details become the saved ones, with a serial and model
     * copied for storage. Example: cached serial null, profile name empty, router name "R" gives
     * saved details updated, name "R", and a result of true. Passing null only clears the
     * connected details and returns false.
     */
    private boolean setSystemDetails(SystemDetails systemDetails) {
        boolean detailsChanged = false;

        connectedSystemDetails = systemDetails;
        if (connectedSystemDetails == null) {
            return detailsChanged;
        }

        SerialNumber sn = savedSystemDetails.getSerialNumber();
        if (sn == null) {
            savedSystemDetails = connectedSystemDetails;
            savedSerialNumberString = connectedSystemDetails.getSerialNumberDisplayString();
            model = connectedSystemDetails.getModelName();
            detailsChanged = true;
        }

        // updateDefaultProfileName is called whatever detailsChanged is, so the name is filled
        // even when the saved details already changed.
        return updateDefaultProfileName(connectedSystemDetails) ? true : detailsChanged;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Both of these read the cached details, so they work while disconnected.
     */
    public SerialNumber getSerialNumber() {
        return savedSystemDetails.getSerialNumber();
    }

    public String getModel() {
        return savedSystemDetails.getModelName();
    }

    public boolean isAdminLogin() {
        return isAdminLogin;
    }

    /**
     * No manager gives INIT. Otherwise INIT maps to LOGGING_IN, LOGIN_OK to FETCHING_INFO,
     * GET_INFO_OK to CONNECTED or, when the connected serial differs from the cached one,
     * SERIAL_CONFLICT. AUTHENTICATION_FAILED becomes AUTHENTICATION_REQUIRED when username or
     * password is missing, and any other session state maps to NETWORK_UNREACHABLE.
     */
    public State getState() {
        State s = State.INIT;
        if (commandManager == null) {
            s = State.INIT;
        } else {
            CommandManager.SessionState state = commandManager.getState();
            switch (state) {
                case INIT:
                    s = State.LOGGING_IN;
                    break;
                case LOGIN_OK:
                    s = State.FETCHING_INFO;
                    break;
                case GET_INFO_OK:
                    s = isSerialNumberMatched() ? State.CONNECTED : State.SERIAL_CONFLICT;
                    break;
                case AUTHENTICATION_FAILED:
                    s = (getSessionUsername() == null || getSessionPassword() == null) ? State.AUTHENTICATION_REQUIRED : State.AUTHENTICATION_FAILED;
                    break;
                default:
                    s = State.NETWORK_UNREACHABLE;
                    break;
            }
        }
        return s;
    }

    /**
     * False while no connected details exist.
     */
    private boolean isSerialNumberMatched() {
        return connectedSystemDetails != null && SerialNumber.equals(savedSystemDetails.getSerialNumber(), connectedSystemDetails.getSerialNumber());
    }

    /**
     * Command management
     */

    private String toLogPrefix() {
        // Tags log lines with the UUID so several profiles can be told apart.
        return "[" + uuid + "] ";
    }

    public CommandManager getCommandManager() {
        return commandManager;
    }

    /**
     * The callbacks capture this profile and read onDeviceConnectionStatusChangedListener when
     * they fire, so a listener replaced later is the one that gets notified.
     */
    private CommandManager createCommandManager(Context context) {
        CommandManager.OnConnectionChangedListener callback = new CommandManager.OnConnectionChangedListener() {

            @Override
            public void onDeviceLoginSuccess(DeviceProfile profile, boolean isAdmin) {
                isAdminLogin = isAdmin;
            }

            @Override
            public void onDeviceLoginFailed(DeviceProfile profile) {
                // Clears the connected details and reports a change with systemDetailsChanged
                // false.
                setSystemDetails(null);
                if (onDeviceConnectionStatusChangedListener != null) {
                    onDeviceConnectionStatusChangedListener.onDeviceConnectionStatusChanged(profile, false);
                }
            }

            @Override
            public void onDeviceSystemDetailsRetrieved(DeviceProfile profile, SystemDetails systemDetails, boolean onResume) {
                // Notifies only when stored details or the name changed, or on resume, so repeated
                // identical updates stay silent.
                boolean detailChanged = setSystemDetails(systemDetails);
                if ((detailChanged || onResume) && onDeviceConnectionStatusChangedListener != null) {
                    onDeviceConnectionStatusChangedListener.onDeviceConnectionStatusChanged(profile, detailChanged);
                }
            }

            @Override
            public void onDeviceUnreachable(DeviceProfile profile) {
                setSystemDetails(null);
                if (onDeviceConnectionStatusChangedListener != null) {
                    onDeviceConnectionStatusChangedListener.onDeviceDisconnected(profile);
                }
            }
        };

        return new CommandManager(context, this/*profile*/, callback);
    }

    /**
     * forceReset drops any existing manager; otherwise an existing one is reused and its session
     * restarted. The listener replaces any earlier one.
     */
    public void enableConnection(Context context, boolean forceReset, OnDeviceConnectionStatusChangedListener listener) {
        if (forceReset && commandManager != null) {
            commandManager.destroy();
            commandManager = null;
        }

        if (commandManager == null) {
            commandManager = createCommandManager(context);
        }

        Log.d(tag, toLogPrefix() + "Start connection");
        commandManager.startSession();
        onDeviceConnectionStatusChangedListener =  listener;
    }

    /**
     * Stops the session but keeps the manager and listener, so enableConnection can start it
     * again.
     */
    public void disableConnection() {
        if (commandManager != null) {
            Log.d(tag, toLogPrefix() + "Stop connection");
            commandManager.stopSession();
        }
    }

    /**
     * Clears the listener first so no further status changes reach it, then destroys the manager,
     * after which getState returns INIT.
     */
    void destroyConnection() {
        onDeviceConnectionStatusChangedListener = null;
        if (commandManager != null) {
            commandManager.destroy();
            commandManager = null;
        }
    }

    /**
     * SpeedFusionCloud profile related
     */
    public SpeedFusionCloud getSpeedFusionCloud() {
        return speedFusionCloud;
    }

    public void setSpeedFusionCloud(SpeedFusionCloud speedFusionCloud) {
        this.speedFusionCloud = speedFusionCloud;
    }

    /**
     * False when not connected, since there is then no version to compare.
     */
    private boolean versionGreaterOrEqualTo(final int major, final int minor, final int patch) {
        SystemDetails.Version version = getConnectedVersion();
        return (version != null) && version.greaterOrEqualTo(major, minor, patch);
    }

    private boolean versionGreaterOrEqualTo(SystemDetails.Version requiredVersion) {
        return (requiredVersion != null) && versionGreaterOrEqualTo(requiredVersion.getMajor(), requiredVersion.getMinor(), requiredVersion.getPatch());
    }

    public boolean isAPCommandSupported() {
        return versionGreaterOrEqualTo(RUAPControlCommand.getMinVersion());
    }

    public boolean isLinkedDeviceListSupported() {
        SystemDetails.Version version = getConnectedVersion();
        return (version != null) && version.greaterOrEqualTo(7, 0, 0);
    }

    private boolean hasConnectedSpeedFusionCloudClientLicense() {
        return (connectedSystemDetails != null) && connectedSystemDetails.hasSpeedFusionCloudClientLicense();
    }

    /**
     * Requires both the SpeedFusion Cloud client license and the profile command's minimum
     * firmware.
     */
    public boolean isSpeedFusionCloudSupported() {
        return hasConnectedSpeedFusionCloudClientLicense() && versionGreaterOrEqualTo(RUSpeedFusionCloudProfileGetCommand.minVersion);
    }

    public boolean isSpeedFusionCloudSAASSupported() {
        return hasConnectedSpeedFusionCloudClientLicense() && versionGreaterOrEqualTo(RUSpeedFusionCloudInfoGetCommand.minSAASVersion);
    }

    /**
     * Requires firmware 8.1.3 or later; no license check.
     */
    public boolean isSpeedFusionCloudDedicatedAutoLocationSupported() { return versionGreaterOrEqualTo(8, 1, 3); }

    public boolean isSpeedFusionEventLogSupported() {
        return versionGreaterOrEqualTo(8, 1, 1) && ((connectedSystemDetails != null) && connectedSystemDetails.isSpeedFusionSupported());
    }

    /**
     * From 9.0.0 it depends on the device's firewall support flag; below that any 8.1.1 or later
     * firmware counts. Examples: 8.2.0 gives true, 9.0.0 without firewall support gives false, and
     * 7.x gives false.
     */
    public boolean isFirewallEventLogSupported() {
        return versionGreaterOrEqualTo(9, 0, 0) ?
                ((connectedSystemDetails != null) && connectedSystemDetails.isFirewallSupported()) : versionGreaterOrEqualTo(8, 1, 1);
    }

    /**
     * Hostname and scheme are fixed at construction; the other values are optional, with empty
     * strings stored as null.
     */
    public static class Builder {
        final String hostname;

        final boolean isSecureConnection;

        int port;

        String profileName = null;

        String username = null;

        String password = null;

        String uuid = null;

        boolean legacyNotificationEnabled = false;

        boolean systemNotificationEnabled = false;

        boolean wanUpDownNotificationEnabled = false;

        boolean speedFusionNotificationEnabled = false;

        private SerialNumber serialNumber = null;

        private String model = null;

        /**
         * The default port follows the scheme: 443 for secure, 80 otherwise.
         */
        public Builder(String hostname, boolean isSecureConnection) {
            this.hostname = (hostname != null) ? hostname.trim() : "";
            this.isSecureConnection = isSecureConnection;
            port = isSecureConnection ? 443 : 80;
        }

        /**
         * With validate set, a port outside 1 to 65535 is ignored and the previous port kept;
         * setPort(0) on a secure builder leaves 443.
         */
        public Builder setPort(int port, boolean validate) {
            if (!validate || (port > 0 && port <= 65535)) {
                this.port = port;
            }
            return this;
        }

        public Builder setPort(int port) {
            return setPort(port, true);
        }

        private String getNonEmptyString(String s) {
            return ((s == null) || s.isEmpty()) ? null : s;
        }

        /**
         * Converts text from an Editable, trims it when asked and maps empty to null; passwords
         * call it with trim false so spaces are kept.
         */
        private String getString(Editable e, boolean trim) {
            String s = (e != null) ? e.toString() : null;
            return getNonEmptyString((trim && (s != null)) ? s.trim() : s);
        }

        public Builder setProfileName(String profileName) {
            this.profileName = getNonEmptyString(profileName);
            return this;
        }

        public Builder setProfileName(Editable profileName) {
            return setProfileName(getString(profileName, true));
        }

        public Builder setUsername(String username) {
            this.username = ((username == null) || username.isEmpty()) ? null : username;
            return this;
        }

        public Builder setUsername(Editable username) {
            return setUsername(getString(username, true));
        }

        public Builder setPassword(String password) {
            this.password = ((password == null) || password.isEmpty()) ? null : password;
            return this;
        }

        public Builder setPassword(Editable password) {
            return setPassword(getString(password, false));
        }

        public Builder setUuid(String uuid) {
            this.uuid = ((uuid == null) || uuid.isEmpty()) ? null : uuid;
            return this;
        }

        public Builder setLegacyNotificationEnabled(boolean enabled) {
            this.legacyNotificationEnabled = enabled;
            return this;
        }

        public Builder setSystemNotificationEnabled(boolean enabled) {
            this.systemNotificationEnabled = enabled;
            return this;
        }

        public Builder setWanUpDownNotificationEnabled(boolean enabled) {
            this.wanUpDownNotificationEnabled = enabled;
            return this;
        }

        public Builder setSpeedFusionNotificationEnabled(boolean enabled) {
            this.speedFusionNotificationEnabled = enabled;
            return this;
        }

        /**
         * Wraps the string even when it is null or empty.
         */
        public Builder setSerialNumber(String serialNumber) {
            this.serialNumber = new SerialNumber(serialNumber);
            return this;
        }

        public Builder setSerialNumber(SerialNumber serialNumber) {
            this.serialNumber = serialNumber;
            return this;
        }

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public DeviceProfile build() {
            return new DeviceProfile(this);
        }
    }
}
