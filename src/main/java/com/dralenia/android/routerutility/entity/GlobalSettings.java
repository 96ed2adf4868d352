/*
 * Holds app-wide settings as a lazily created singleton backed by SharedPreferences, with a
 * one-time import from an older XML settings file. getInstance checks for a stored version code
 * before constructing, because the constructor writes that code. When none was stored, it reads
 * the XML file with Simple XML's Persister and copies the warning and hint flags and the stored
 * notifications into the new store. Setters that persist update the field and apply through one
 * shared editor, while the token is kept only in memory. The annotated fields exist only to map
 * the old XML file.
 */
package com.dralenia.android.routerutility.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dralenia.android.routerutility.BuildConfig;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.ui.MessageManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Global preference settings
 */
public class GlobalSettings {

	/**
	 * Elements without required = false must be present in the old file, or reading it throws and
	 * the import yields null.
	 */
	@Element
	private boolean hasCreateProfile = false, hasDismissMobileWarning = false;

	@Element
	private int aliveCheck = 10;

	@Element
	private int dataRefreshRate = 2;

	@Element(required = false)
	private String lastAnnouncement = null, lastNewsUrl = null;

	@Element(required = false)
	private boolean downloadlimitedlogs = true, hideNewsBadge;

	@Element(required = false)
	private long receive = 0L,
			send = 0L;
	// list for in-app messages
	@ElementList(required = false)
	private List<PushMessage> pushMessage = null;

	@Element(required = false)
	private boolean hasNewPush = false;

	@Element(required = false)
	private boolean isGAOptOut = false;

	// Fields not included in settings store file
	private static final String GLOBAL_SETTINGS_XML = "appsettings.xml";
	private static final String tag = "RULog.GlobalSettings";
	private static final String PREF_KEY_LAST_AUDIBLE_ALERT_TIMESTAMP = "lastAlertTimestamp";
	private static final String PREF_KEY_MAX_NOTIFICATION_COUNT = "maxNotificationCount";
	private static final String PREF_KEY_MOBILE_DATA_WARNING_ACKNOWLEDGED = "mobileDataWarningAcknowledged";
	private static final String PREF_KEY_SHOW_DEVICE_CREATION_HINT = "showHint";
	private static final String PREF_KEY_DEV_MODE = "devMode";
	private static final String PREF_KEY_VERSION_CODE = "versionCode";
	private static final String PREF_KEY_PUSH_SERVER = "pushServer";
	/**
	 * Used whenever no push server address is stored.
	 */
	private static final String DEFAULT_PUSH_SERVER = "https://push.vendor.example";
	/**
	 * Users whose stored version code is positive but below this value never see the device
	 * creation hint.
	 */
	private static final int PREF_KEY_SHOW_DEVICE_CREATION_HINT_MIN_VER = 2066;
	/**
	 * Set by getInstance and cleared by destroyInstance; the next getInstance after clearing reads
	 * the preferences again.
	 */
	private static GlobalSettings instance = null;
	/**
	 * One editor shared by every persisting setter; null on instances made by the no-argument
	 * constructor.
	 */
	private final SharedPreferences.Editor editor;
	private long lastAudibleAlertTimestamp = 0L;
	private int maxNotificationCount = 0;
	private boolean mobileDataWarningAcknowledged = false;
	private boolean deviceCreationHintVisible = true;
	private boolean devModeEnabled = false;
	/**
	 * Not persisted, so it is lost when the instance is destroyed.
	 */
	private String firebaseToken = null;
	private String pushServer = DEFAULT_PUSH_SERVER;

	/**
	 * Loads each value with its default; for example, maxNotificationCount is 100 when the key is
	 * unset.
	 */
	private GlobalSettings(Context context) {
		SharedPreferences prefs;

		prefs = context.getSharedPreferences(
				context.getString(R.string.pref_file), Context.MODE_PRIVATE);
		editor = prefs.edit();
		lastAudibleAlertTimestamp = prefs.getLong(PREF_KEY_LAST_AUDIBLE_ALERT_TIMESTAMP,
				0L);
		maxNotificationCount = prefs.getInt(PREF_KEY_MAX_NOTIFICATION_COUNT,
				100);
		mobileDataWarningAcknowledged = prefs.getBoolean(PREF_KEY_MOBILE_DATA_WARNING_ACKNOWLEDGED,
				false);
		deviceCreationHintVisible = prefs.getBoolean(PREF_KEY_SHOW_DEVICE_CREATION_HINT,
				true);
		devModeEnabled = prefs.getBoolean(PREF_KEY_DEV_MODE, false);
		pushServer = prefs.getString(PREF_KEY_PUSH_SERVER, DEFAULT_PUSH_SERVER);

		// users upgrading from an older version don't get the device creation hint
		int lastVersionCode = prefs.getInt(PREF_KEY_VERSION_CODE, 0);
		// Example: a stored code of 2000 hides the hint and stages false for it, while a fresh
		// install with stored code 0 keeps the default of true.
		if (lastVersionCode > 0 && lastVersionCode < PREF_KEY_SHOW_DEVICE_CREATION_HINT_MIN_VER) {
			deviceCreationHintVisible = false;
			editor.putBoolean(PREF_KEY_SHOW_DEVICE_CREATION_HINT, false);
		}

		// Recording the current code makes hasNewSettings true from now on; apply also commits the
		// hint flag staged above.
		if (lastVersionCode < BuildConfig.VERSION_CODE) {
			editor.putInt(PREF_KEY_VERSION_CODE, BuildConfig.VERSION_CODE);
			editor.apply();
		}
	}

	public GlobalSettings() {
		// Used by the XML serializer when reading the old settings file;
		// has no preferences editor.
		super();
		pushMessage = new ArrayList<>();
		editor = null;
	}

	/**
	 * The old-file check must run before the constructor, because the constructor writes the
	 * version code that the check reads.
	 */
	public static GlobalSettings getInstance(Context context) {
		if (instance == null) {
			boolean hasOldSettings = !hasNewSettings(context);
			instance = new GlobalSettings(context);
			if (hasOldSettings) {
				importOldSettings(context, instance);
			}
		}
		return instance;
	}

	public static void destroyInstance() {
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * A positive stored version code means the constructor has already run against this
	 * preferences file at least once.
	 */
	private static boolean hasNewSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				context.getString(R.string.pref_file), Context.MODE_PRIVATE);
		return prefs.getInt(PREF_KEY_VERSION_CODE, 0) > 0;
	}

	/**
	 * Copies the old flags through the setters, so they are persisted, then moves any stored
	 * notifications into the message store.
	 */
	private static void importOldSettings(Context context, GlobalSettings settings) {
		GlobalSettings oldSettings= importOldSettings(context);
		if (oldSettings != null) {
			settings.setMobileDataWarningAcknowledged(oldSettings.hasDismissMobileWarning);
			// The old flag records that a profile was created, so true hides the hint and false
			// shows it.
			settings.setDeviceCreationHintVisible(!oldSettings.hasCreateProfile);
			// store notifications
			List<PushMessage> list = oldSettings.pushMessage;
			if (list != null && list.size() > 0) {
				Log.d(tag, "Importing notifications");
				// Each stored message is converted with ReceivedMessage's PushMessage constructor
				// before it is handed on.
				for (PushMessage m : list) {
					ReceivedMessage msg = new ReceivedMessage(m);
					MessageManager.addDeviceMessage(context, msg, false);
					Log.d(tag, String.format("Imported message: [%s] %s: %s",
							msg.getSerialNumber(), msg.getEventTime(), msg.getMessage()));
				}
				// purge rows beyond the notification limit
				if (settings.maxNotificationCount>0) {
					// Trims the event logs to the limit, 100 unless stored otherwise; this step is
					// skipped when the limit is zero or less.
					DatabaseManager db = DatabaseManager.getInstance(context);
					db.removeOldEventLogs(settings.maxNotificationCount);
				}
			}
		}
	}

	/**
	 * Returns null when the file is missing or cannot be parsed; the stream is closed in every
	 * case, and close errors are only logged.
	 */
	private static GlobalSettings importOldSettings(Context context) {
		Log.d(tag, "import settings");
		GlobalSettings settings = null;
		FileInputStream fis = null;
		Serializer serializer = new Persister();
		try {
			fis = context.openFileInput(GLOBAL_SETTINGS_XML);
			settings = serializer.read(GlobalSettings.class, fis);
			Log.d(tag, "imported");
		} catch (FileNotFoundException e) {
			Log.d(tag, "settings not found");
		} catch (Exception e) {
			Log.d(tag, "unrecognized settings file: " + e.getMessage());
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.d(tag, "error closing file: " + e.getMessage());
				}
			}
		}
		return settings;
	}

	/**
	 * Writes the settings back to the old XML file; a null argument writes nothing, and every
	 * error is only logged.
	 */
	private static void exportOldSettings(Context context, GlobalSettings settings) {
		Log.d(tag, "export");
		FileOutputStream fos = null;
		if (settings==null) {
			Log.d(tag, "nothing to be saved");
			return;
		}

		Serializer serializer = new Persister();
		try {
			fos = context.openFileOutput(GLOBAL_SETTINGS_XML, Context.MODE_PRIVATE);
			serializer.write(settings, fos);
		} catch (FileNotFoundException e) {
			Log.d(tag, "error opening file: " + e.getMessage());
		} catch (Exception e) {
			Log.d(tag, "error writing file: " + e.getMessage());
		} finally {
			if (fos!=null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.d(tag, "error closing file");
				}
			}
		}

	}

	/**
	 * Example: with a last alert of 1000, 3000 gives 2000 > 1989, so true, while 2989 gives
	 * exactly 1989, so false; with no alert recorded, any value above 1989 passes.
	 */
	public boolean canMakeAudibleAlert(long currentTimestamp) {
		return (currentTimestamp - lastAudibleAlertTimestamp > 1989L);
	}

	/**
	 * Persisted so the spacing between alerts holds across restarts.
	 */
	public void setMadeAudibleAlert(long currentTimestamp) {
		lastAudibleAlertTimestamp = currentTimestamp;
		editor.putLong(PREF_KEY_LAST_AUDIBLE_ALERT_TIMESTAMP, lastAudibleAlertTimestamp);
		editor.apply();
	}

	public int getMaxNotificationCount() {
		return maxNotificationCount;
	}

	public void setMobileDataWarningAcknowledged(boolean flag) {
		mobileDataWarningAcknowledged = flag;
		// True is stored explicitly, while false removes the key so the next load falls back to
		// its default of false.
		if (flag!=false) {
			editor.putBoolean(PREF_KEY_MOBILE_DATA_WARNING_ACKNOWLEDGED, true);
		} else {
			editor.remove(PREF_KEY_MOBILE_DATA_WARNING_ACKNOWLEDGED);
		}
		editor.apply();
	}

	public boolean isMobileDataWarningAcknowledged() {
		return mobileDataWarningAcknowledged;
	}

	public boolean isDeviceCreationHintVisible() {
		return deviceCreationHintVisible;
	}

	public void setDeviceCreationHintVisible(boolean flag) {
		deviceCreationHintVisible = flag;
		// Inverse of the warning flag: visible removes the key so the default true is read back,
		// and hidden stores false.
		if (flag!=false) {
			editor.remove(PREF_KEY_SHOW_DEVICE_CREATION_HINT);
		} else {
			editor.putBoolean(PREF_KEY_SHOW_DEVICE_CREATION_HINT, false);
		}
		editor.apply();
	}

	public void setDevModeEnabled(boolean flag) {
		devModeEnabled = flag;
		// Enabled is stored, while disabled removes the key so the default false applies on the
		// next load.
		if (flag) {
			editor.putBoolean(PREF_KEY_DEV_MODE, true);
		} else {
			editor.remove(PREF_KEY_DEV_MODE);
		}
		editor.apply();
	}

	public boolean isDevModeEnabled() {
		return devModeEnabled;
	}

	public String getFirebaseToken() {
		return firebaseToken;
	}

	public void setFirebaseToken(String firebaseToken) {
		this.firebaseToken = firebaseToken;
	}

	/**
	 * Base address of the push server; the registration and report paths are added to it.
	 */
	public String getPushServer() {
		return pushServer;
	}

	public void setPushServer(String url) {
		// Persisted immediately, so the next instance loads this address instead of the default.
		pushServer = url;
		editor.putString(PREF_KEY_PUSH_SERVER, url);
		editor.apply();
	}
}
