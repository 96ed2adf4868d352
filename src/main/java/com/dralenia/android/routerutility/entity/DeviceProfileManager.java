/*
 * Keeps the app's list of device profiles, stored as XML in a private file through a Simple XML
 * Persister. The profiles are held in a lazily built singleton that later calls share. Callers
 * change the live list and then call save to write the whole list back. Static helpers convert
 * profile lists to and from a property-list dictionary holding a "bookmarks" array, passed through
 * StringXORer in each direction. Lookups by uuid, serial number or host, port and serial number,
 * plus bulk connection enable, disable and destroy, all act on the same list.
 */
package com.dralenia.android.routerutility.entity;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.collection.ArraySet;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.PropertyListParser;
import com.dralenia.android.routerutility.entity.data.SerialNumber;
import com.dralenia.android.routerutility.util.StringXORer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xml.sax.SAXException;

public class DeviceProfileManager {

    private static final String tag = "RULog.LocalProfiles";

    /**
     * File name in the app's private files directory, used for both loading and saving.
     */
    private static final String PROFILES_XML = "appprofiles.xml";

    /**
     * Simple writes and reads this list as the element list of the XML document, so it is the only
     * persisted state.
     */
    @ElementList
    private List<DeviceProfile> profiles;

    /**
     * One shared Persister serves both build and save.
     */
    private static Serializer serializer = new Persister();
    /**
     * Cached singleton. getInstance sets it and destroyInstance clears it.
     */
    private static DeviceProfileManager me = null;

    /**
     * Only the first call uses the context to load the file; later calls return the cached
     * instance and ignore the context.
     */
    public static DeviceProfileManager getInstance(Context context) {
        if (me == null) {
            me = build(context);
        }
        return me;
    }

    /**
     * Connections are destroyed before the reference is dropped, so the next getInstance reloads
     * from the file and any unsaved changes are discarded.
     */
    public static void destroyInstance() {
        if (me != null) {
            me.destroyAllConnections();
            me = null;
        }
    }

    DeviceProfileManager() {
        profiles = new ArrayList<>();
    }

    /**
     * Any read or parse failure is only logged, and an empty manager is returned in its place, so
     * a first run with no file yields zero profiles rather than an error.
     */
    private static DeviceProfileManager build(Context context) {
        Log.d(tag, "loadProfiles");
        DeviceProfileManager manager = null;

        FileInputStream fis = null;
        try {
            fis = context.openFileInput(PROFILES_XML);
            manager = serializer.read(DeviceProfileManager.class, fis);
        } catch (FileNotFoundException e) {
            Log.d(tag, "loadProfiles file not found.");
        } catch (Exception e) {
            Log.d(tag, "loadProfiles error reading file: " + e.getMessage());
        }

        // The stream is closed here, outside the try, so it is released whether parsing succeeded
        // or threw.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException ioe) {
                Log.d(tag, "loadSettings error closing file.");
            }
        }

        if (manager == null) {
            manager = new DeviceProfileManager();
        }
        return manager;
    }

    /**
     * Opening in MODE_PRIVATE replaces the whole file with the current list. Failures are only
     * logged, so the caller is not told that nothing was saved.
     */
    private static void save(Context context, DeviceProfileManager profileManager) {
        Log.d(tag, "saveProfiles");

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(PROFILES_XML, Context.MODE_PRIVATE);
            serializer.write(profileManager, fos);
        } catch (FileNotFoundException e) {
            Log.d(tag, "saveProfiles error opening file");
        } catch (Exception e) {
            Log.d(tag, "saveProfiles error writing file");
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.d(tag, "saveProfiles error closing file");
                }
            }
        }
    }

    /**
     * Reads the entire document behind the URI into one string and hands it to the string
     * overload. readLine strips line terminators and nothing is added back, so lines are joined
     * directly. A null stream becomes IllegalArgumentException.
     */
    public static ArrayList<DeviceProfile> dataImport(ContentResolver resolver, Uri content) throws FileNotFoundException, IOException, UnsupportedOperationException {
        InputStream inputStream = resolver.openInputStream(content);
        if (inputStream == null) {
            throw new IllegalArgumentException("Invalid URI: " + content.toString());
        }
        final int MAX_FILESIZE = 1024 * 1024;
        InputStreamReader isr = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(isr);
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((null != (line = bufferedReader.readLine()))) {
                // The size check runs before appending, so the text can grow past the limit by up
                // to one line before the next iteration throws. For example, with 1,000,000
                // characters held, a 100,000-character line is still appended and the following
                // line triggers the exception.
                if (line.length() > MAX_FILESIZE
                        || builder.length() > MAX_FILESIZE) {
                    throw new UnsupportedOperationException();
                }
                builder.append(line);
            }
        } finally {
            // Closing the BufferedReader also closes the wrapped reader and the content stream.
            bufferedReader.close();
        }
        return dataImport(builder.toString());
    }

    /**
     * Dictionary keys of the exchange format, shared by import and export.
     */
    private static final String RUDL_KEY_ROOT = "bookmarks";
    private static final String RUDL_KEY_MODEL = "model";
    private static final String RUDL_KEY_HOSTNAME = "url";
    private static final String RUDL_KEY_PORT = "port";
    private static final String RUDL_KEY_PROFILE_NAME = "name";
    private static final String RUDL_KEY_PLAIN_PASSWORD = "pwd";
    private static final String RUDL_KEY_USERNAME = "usr";
    private static final String RUDL_KEY_SERIAL_NUMBER = "serial";
    private static final String RUDL_KEY_HTTPS = "secure";
    private static final String RUDL_KEY_PUSH_EVENT_FLAGS = "pushEventType";
    private static final String RUDL_KEY_PUSH_EVENT_LEGACY = "push";
    private static final String RUDL_KEY_UNKNOWN_1 = "version1";
    private static final String RUDL_KEY_UNKNOWN_2 = "version2";
    private static final String RUDL_KEY_UNKNOWN_3 = "version3";
    /**
     * Bit values combined in the pushEventType field. For example, system plus SpeedFusion gives 1
     * | 4 = 5.
     */
    private static final int RUDL_EVENT_MASK_SYSTEM = 1;
    private static final int RUDL_EVENT_MASK_WAN = 2;
    private static final int RUDL_EVENT_MASK_SPEEDFUSION = 4;

    /**
     * Decodes the text, then parses a property list whose root must be a dictionary holding a
     * "bookmarks" array. A parse failure, a non-dictionary root or a missing array ends in
     * IllegalArgumentException. Every value is read through toString, so numbers and strings are
     * handled alike.
     */
    private static ArrayList<DeviceProfile> dataImport(String string) throws IllegalArgumentException {
        string = StringXORer.decode(string);
        ArrayList<DeviceProfile> profiles = new ArrayList<>();
        NSDictionary profileLibrary;
        try {
            profileLibrary = (NSDictionary) PropertyListParser.parse(string.getBytes());
        } catch (IOException | PropertyListFormatException | ParseException | ParserConfigurationException | SAXException | ClassCastException e) {
            Log.w(tag, "Import: " + e.getMessage());
            throw new IllegalArgumentException();
        }
        if (!(profileLibrary.objectForKey(RUDL_KEY_ROOT) instanceof NSArray)) {
            throw new IllegalArgumentException();
        }
        NSArray array = (NSArray) profileLibrary.objectForKey(RUDL_KEY_ROOT);
        for (NSObject entry : array.getArray()) {
            String hostname = getNSDictionaryValue(entry, RUDL_KEY_HOSTNAME);
            String model = getNSDictionaryValue(entry, RUDL_KEY_MODEL);
            String eventFlagsString = getNSDictionaryValue(entry, RUDL_KEY_PUSH_EVENT_FLAGS);
            // A missing or non-numeric flags value stays 0, which turns all three notifications
            // off. For example, "6" gives wan and speedfusion true and system false.
            int eventFlags = 0;
            if (eventFlagsString != null) {
                try {
                    eventFlags = Integer.parseInt(eventFlagsString);
                } catch (NumberFormatException ignored) {
                }
            }
            boolean system = (eventFlags & RUDL_EVENT_MASK_SYSTEM) != 0;
            boolean wan = (eventFlags & RUDL_EVENT_MASK_WAN) != 0;
            boolean speedfusion = (eventFlags & RUDL_EVENT_MASK_SPEEDFUSION) != 0;
            String secureString = getNSDictionaryValue(entry, RUDL_KEY_HTTPS);
            // Only the exact string "1" selects a secure connection. An absent key or any other
            // value means false.
            boolean secure = secureString != null && secureString.equals("1");
            String password = getNSDictionaryValue(entry, RUDL_KEY_PLAIN_PASSWORD);
            String port = getNSDictionaryValue(entry, RUDL_KEY_PORT);
            String profileName = getNSDictionaryValue(entry, RUDL_KEY_PROFILE_NAME);
            String username = getNSDictionaryValue(entry, RUDL_KEY_USERNAME);
            String serialNumber = getNSDictionaryValue(entry, RUDL_KEY_SERIAL_NUMBER);
            String legacyPushNotification = getNSDictionaryValue(entry, RUDL_KEY_PUSH_EVENT_LEGACY);
            // An entry without a url is skipped rather than failing the whole import, so the
            // result can hold fewer profiles than the array has entries.
            if (hostname == null) {
                Log.d(tag, "Import: Missing hostname");
                continue;
            }
            DeviceProfile.Builder builder = new DeviceProfile.Builder(hostname, secure)
                    .setModel(model)
                    .setSystemNotificationEnabled(system)
                    .setWanUpDownNotificationEnabled(wan)
                    .setSpeedFusionNotificationEnabled(speedfusion)
                    .setProfileName(profileName)
                    .setUsername(username)
                    .setSerialNumber(serialNumber);
            // An unparsable port leaves the builder's own port value in place.
            if (port != null) {
                try {
                    builder.setPort(Integer.parseInt(port));
                } catch (NumberFormatException ignored) {
                    Log.d(tag, "Import: Ignoring invalid port value.");
                }
            }
            // An empty password is treated like an absent one, so the builder never receives "".
            if (password != null &&
                    !password.isEmpty()) {
                builder.setPassword(password);
            }
            // The legacy flag is only ever switched on here; any value other than "1" leaves the
            // builder's setting untouched.
            if ("1".equals(legacyPushNotification)) {
                builder.setLegacyNotificationEnabled(true);
            }
            profiles.add(builder.build());
        }
        return profiles;
    }

    /**
     * Builds one dictionary per profile in list order. Null fields are written as empty strings,
     * so every key is present except legacy push and secure, which are written only when true.
     * Import reads an absent key for these two as off.
     */
    public static String dataExport(List<DeviceProfile> profiles) {
        NSArray array = new NSArray(profiles.size());
        for (int i = 0; i < profiles.size(); i++) {
            DeviceProfile profile = profiles.get(i);
            String model = profile.getModel();
            String name = profile.getDisplayName();
            String username = profile.getSavedUsername();
            String password = profile.getSavedPlainPassword();
            SerialNumber serialNumber = profile.getSerialNumber();

            NSDictionary entry = new NSDictionary();
            entry.put(RUDL_KEY_MODEL, model != null ? model : "");
            entry.put(RUDL_KEY_PROFILE_NAME, name != null ? name : "");
            entry.put(RUDL_KEY_PORT, String.valueOf(profile.getPort()));
            if (profile.isLegacyPushNotificationEnabled()) {
                entry.put(RUDL_KEY_PUSH_EVENT_LEGACY, "1");
            }
            // The three notification booleans are packed into one int with the same masks the
            // import unpacks.
            entry.put(RUDL_KEY_PUSH_EVENT_FLAGS,
                    (profile.isSystemNotificationEnabled() ? RUDL_EVENT_MASK_SYSTEM : 0)
                            | (profile.isWanUpDownNotificationEnabled() ? RUDL_EVENT_MASK_WAN : 0)
                            | (profile.isSpeedFusionNotificationEnabled() ? RUDL_EVENT_MASK_SPEEDFUSION : 0)
            );
            entry.put(RUDL_KEY_PLAIN_PASSWORD, password != null ? password : "");
            if (profile.isSecureConnection()) {
                entry.put(RUDL_KEY_HTTPS, "1");
            }
            entry.put(RUDL_KEY_SERIAL_NUMBER, serialNumber != null ? serialNumber.getDisplayString() : "");
            entry.put(RUDL_KEY_HOSTNAME, profile.getHostname());
            entry.put(RUDL_KEY_USERNAME, username != null ? username : "");
            // These three keys are always written as "0", and the import never reads them.
            entry.put(RUDL_KEY_UNKNOWN_1, "0");
            entry.put(RUDL_KEY_UNKNOWN_2, "0");
            entry.put(RUDL_KEY_UNKNOWN_3, "0");

            array.setValue(i, entry);
        }
        NSDictionary root = new NSDictionary();
        root.put(RUDL_KEY_ROOT, array);

        // Serialised as an XML property list and then passed through StringXORer.encode, which
        // mirrors the decode step at the start of the import.
        return StringXORer.encode(root.toXMLPropertyList());
    }

    /**
     * Casts the entry to a dictionary. Returns the value's string form, or null when the key is
     * absent.
     */
    private static String getNSDictionaryValue(NSObject object, String key) {
        NSObject value = ((NSDictionary) object).objectForKey(key);
        if (value != null) {
            return value.toString();
        }
        return null;
    }

    public void save(Context context) {
        save(context, this);
    }

    /**
     * Returns the live list, so changes made through it act on the manager directly and are
     * persisted by the next save.
     */
    public List<DeviceProfile> getProfiles() {
        return profiles;
    }

    public int size() {
        if (profiles != null)
            return profiles.size();
        else
            return 0;
    }

    /**
     * An index at or past the end returns null instead of throwing.
     */
    public DeviceProfile getProfile(int index) {
        return index < size() ? profiles.get(index) : null;
    }

    /**
     * Linear scan that returns the first match. A null uuid returns null without scanning.
     */
    public DeviceProfile getProfileByUUID(String uuid) {
        if (uuid == null) {
            return null;
        }

        for (DeviceProfile connection : profiles) {
            if (connection.getUuid().equals(uuid)) {
                return connection;
            }
        }
        return null;
    }

    public boolean hasDeviceProfile(SerialNumber serialNumber) {
        return getDeviceProfile(serialNumber) != null;
    }

    /**
     * A device profile is savable if its connection details are unchanged from the stored profile
     * with the same uuid, or if they differ from those of all existing profiles.
     */
    public boolean isDeviceProfileSavable(DeviceProfile searchKey) {
        if (searchKey == null) {
            return false;
        }

        // First pass: if the stored profile with the same uuid has identical connection details,
        // the save just rewrites an unchanged profile and is allowed. If its details differ, the
        // loop stops and the second pass decides.
        for (DeviceProfile connection : profiles) {
            // If device profile has the same uuid, this profile is allowed to have the same connection details
            if (connection.getUuid().equals(searchKey.getUuid())) {
                if (connection.connectionDetailsEquals(searchKey)) {
                    return true;
                }
                break;
            }
        }

        // Second pass: any profile with matching details blocks the save. For example, with A
        // (uuid1, host x) and B (uuid2, host y), editing A to host y passes the first pass and
        // then matches B here, so the result is false.
        for (DeviceProfile connection : profiles) {
            if (connection.connectionDetailsEquals(searchKey)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the first profile whose serial number equals the key, or null for a null key or no
     * match.
     */
    public DeviceProfile getDeviceProfile(SerialNumber searchKey) {
        if (searchKey != null) {
            for (DeviceProfile connection : profiles) {
                if (searchKey.equals(connection.getSerialNumber())) {
                    return connection;
                }
            }
        }
        return null;
    }

    public DeviceProfile getDeviceProfile(String hostname, int port, SerialNumber pepwaveSN) {
        // All three values must match. An empty hostname or a null serial number returns null
        // without scanning.
        if (hostname != null && !hostname.isEmpty() && pepwaveSN != null) {
            for (DeviceProfile connection : profiles) {
                if (hostname.equals(connection.getHostname())
                        && port == connection.getPort()
                        && pepwaveSN.equals(connection.getSerialNumber())) {
                    return connection;
                }
            }
        }
        return null;
    }

    /**
     * Appends without any duplicate check. The file is not updated until save is called.
     */
    public void add(DeviceProfile profile) {
        profiles.add(profile);
    }

    public Set<SerialNumber> removeAll(Collection<String> uuids) {
        // Iterating over a copy lets matching profiles be removed from the real list inside the
        // loop.
        List<DeviceProfile> listCopy = new ArrayList<>(profiles);
        Set<SerialNumber> serials = new ArraySet<>();
        for (DeviceProfile profile : listCopy) {
            if (uuids.contains(profile.getUuid())
                    && profiles.remove(profile)) {
                serials.add(profile.getSerialNumber());
            }
        }
        // Returns null, not an empty set, when no profile was removed.
        return serials.isEmpty() ? null : serials;
    }

    public void enableAllConnections(Context context, DeviceProfile.OnDeviceConnectionStatusChangedListener listener) {
        for (DeviceProfile connection : profiles) {
            connection.enableConnection(context, false, listener);
        }
    }

    public void disableAllConnections() {
        for (DeviceProfile profile : profiles) {
            profile.disableConnection();
        }
    }

    /**
     * Called by destroyInstance before the singleton is cleared.
     */
    public void destroyAllConnections() {
        for (DeviceProfile profile : profiles) {
            profile.destroyConnection();
        }
    }
}
