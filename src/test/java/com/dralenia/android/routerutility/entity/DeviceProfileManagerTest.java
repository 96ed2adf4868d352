/*
 * Covers two storage paths of DeviceProfileManager. In the first, profiles are saved to
 * appprofiles.xml and reloaded through a fresh singleton, with the password checked to be absent
 * from the file. In the second, profiles are exported to a document Uri with FileUtil and imported
 * back from it. A third test shows that a text file which is not an export fails import with
 * IllegalArgumentException. Every profile comparison goes through assertSameProfile.
 */
package com.dralenia.android.routerutility.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static com.dralenia.android.routerutility.TestDocuments.document;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.dralenia.android.routerutility.util.FileUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceProfileManagerTest {

    /**
     * Every test uses the same Robolectric application as its context.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The two profiles differ in host, explicit versus default port, transport and notification
     * flags. The first password holds a non-ASCII character, so the round trip also checks
     * character encoding.
     */
    private static List<DeviceProfile> twoProfiles() {
        return Arrays.asList(
                new DeviceProfile.Builder("127.0.0.1", true).setPort(8443).setProfileName("Office")
                        .setUsername("admin").setPassword("Sécret-1").setSerialNumber("1111-2222-AAAA")
                        .setModel("Dralenia Router A").setSystemNotificationEnabled(true)
                        .setSpeedFusionNotificationEnabled(true).build(),
                new DeviceProfile.Builder("localhost", false).setProfileName("Home")
                        .setUsername("user").setPassword("pw2").setSerialNumber("3333-4444-BBBB")
                        .setModel("Router B").setWanUpDownNotificationEnabled(true).build());
    }

    /**
     * UUID is not compared here. Only the save-and-load test checks it, separately.
     */
    private static void assertSameProfile(DeviceProfile expected, DeviceProfile actual) {
        assertEquals(expected.getProfilename(), actual.getProfilename());
        assertEquals(expected.getHostname(), actual.getHostname());
        assertEquals(expected.getPort(), actual.getPort());
        assertEquals(expected.isSecureConnection(), actual.isSecureConnection());
        assertEquals(expected.getSavedUsername(), actual.getSavedUsername());
        assertEquals(expected.getSavedPlainPassword(), actual.getSavedPlainPassword());
        assertEquals(expected.getSerialNumber(), actual.getSerialNumber());
        assertEquals(expected.getModel(), actual.getModel());
        assertEquals(expected.isSystemNotificationEnabled(), actual.isSystemNotificationEnabled());
        assertEquals(expected.isWanUpDownNotificationEnabled(), actual.isWanUpDownNotificationEnabled());
        assertEquals(expected.isSpeedFusionNotificationEnabled(), actual.isSpeedFusionNotificationEnabled());
    }


    @After
    public void tearDown() {
        // Dropping the singleton makes the next getInstance start from storage instead of this
        // test's in-memory profiles.
        DeviceProfileManager.destroyInstance();
    }

    @Test
    public void savedProfilesLoadAgainWithPasswordObscured() throws Exception {
        List<DeviceProfile> profiles = twoProfiles();
        DeviceProfileManager manager = DeviceProfileManager.getInstance(context);
        for (DeviceProfile profile : profiles) {
            manager.add(profile);
        }
        manager.save(context);
        // Without this, getInstance would return the same object and nothing would be read back
        // from the file.
        DeviceProfileManager.destroyInstance();

        DeviceProfileManager loaded = DeviceProfileManager.getInstance(context);
        assertEquals(2, loaded.size());
        for (int i = 0; i < 2; i++) {
            assertSameProfile(profiles.get(i), loaded.getProfile(i));
            assertEquals(profiles.get(i).getUuid(), loaded.getProfile(i).getUuid());
        }
        // The loaded profile still yields the plain password for a session, while the file must
        // not contain that text.
        assertEquals("Sécret-1", loaded.getProfile(0).getSessionPassword());
        // The file is read raw as UTF-8. The host appearing in it shows the right file was read,
        // so the missing password is meaningful.
        String xml = new String(Files.readAllBytes(context.getFileStreamPath("appprofiles.xml").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(xml.contains("127.0.0.1"));
        assertFalse(xml.contains("Sécret-1"));
    }

    @Test
    public void exportFileImportsSameProfiles() throws Exception {
        List<DeviceProfile> profiles = twoProfiles();
        ContentResolver resolver = context.getContentResolver();
        // The Uri is backed by a cache file, so export and import both go through the
        // ContentResolver as they would with a document chosen by the user.
        Uri uri = document(context, "DeviceList.rudl");
        FileUtil.write(resolver, uri, DeviceProfileManager.dataExport(profiles));

        List<DeviceProfile> imported = DeviceProfileManager.dataImport(resolver, uri);
        assertEquals(2, imported.size());
        for (int i = 0; i < 2; i++) {
            assertSameProfile(profiles.get(i), imported.get(i));
        }
    }

    @Test
    public void nonExportFileFailsImport() throws Exception {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = document(context, "notes.rudl");
        // The .rudl suffix is kept, which shows that import judges the content and not the name.
        FileUtil.write(resolver, uri, "Shopping list:\nmilk, bread\n");

        assertThrows(IllegalArgumentException.class, () -> DeviceProfileManager.dataImport(resolver, uri));
    }
}
