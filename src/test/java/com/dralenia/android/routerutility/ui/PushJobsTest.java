/*
 * Tests the push notification flow. At start the app registers the saved router's serial and
 * notification flags with the push server, and it updates them after an edit or a removal. A data
 * message handed to MessagingService is stored in the event log, raises a notification titled with
 * the profile name and shows the row's bell and the Event log tab's badge.
 * NotificationBroadcastReceiver clears messages for one serial or for all. On a first start the
 * app carries over an old settings file. receive() feeds messages in, and state is checked through
 * notifications(), eventLogMessages() and the row's views.
 */
package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.GlobalSettings;
import com.dralenia.android.routerutility.service.MessagingService;
import com.dralenia.android.routerutility.service.NotificationBroadcastReceiver;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import standin.RouterStandIn;

/** Issue 9: push registration and sync, receiving, opening and reading router notifications, old settings. */
public class PushJobsTest extends JobTestBase {
    /**
     * The serial without dashes, the form that messages, the push server and the event log use.
     */
    private static final String SN = RouterStandIn.SERIAL.replace("-", "");
    /**
     * A serial no saved profile has, used to show that clearing one router leaves other routers'
     * messages alone.
     */
    private static final String OTHER_SN = "AAAABBBBCCCC";

    /** A saved admin profile of the stand-in with system and WAN notifications, its serial known. */
    private void saveRouter() {
        // The system and WAN notification switches are on, which the server lists as flag value 3.
        saveProfiles(routerProfile(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD)
                .setSerialNumber(RouterStandIn.SERIAL).setModel(RouterStandIn.MODEL).setProfileName("Office")
                .setSystemNotificationEnabled(true).setWanUpDownNotificationEnabled(true).build());
    }

    private DeviceProfile profile() {
        return DeviceProfileManager.getInstance(context).getProfiles().get(0);
    }

    /** Hands a data message to the app's messaging service as the messaging service does. */
    private void receive(String... keysAndValues) {
        // keysAndValues is read in key, value pairs; an odd count runs past the array's end.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("987654321").setSentTime(System.currentTimeMillis());
        for (int i = 0; i < keysAndValues.length; i += 2) {
            builder.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Builds the service and calls onMessageReceived directly on the test thread, then runs
        // the UI work it posted.
        Robolectric.setupService(MessagingService.class).onMessageReceived(builder.build());
        idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Notification notification(String title) {
        for (Notification n : notifications()) {
            // String.valueOf turns a missing title into "null", so the comparison cannot throw;
            // null comes back when no notification matches.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    private View row() {
        return deviceList().findViewHolderForAdapterPosition(0).itemView;
    }

    /** The Event log tab of the details screen, once it is open. */
    private TabLayout.Tab eventLogTab() {
        // Waits for the details screen, then throws if no tab carries the Event log title.
        waitUntil("details", () -> fragment(MainDeviceDetailsTabbedRootFragment.class) != null);
        TabLayout tabs = fragment(MainDeviceDetailsTabbedRootFragment.class).getView().findViewById(R.id.device_tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (context.getString(R.string.eventlog).equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                return tabs.getTabAt(i);
            }
        }
        throw new AssertionError("no Event log tab");
    }

    private int eventLogMessages(String serial) {
        // Each inner list is taken as one router's group, named by its first entry's serial, and
        // the sizes of the matching groups are summed.
        return DatabaseManager.getInstance(context).getEventLogMessagesBySerial(false, 0).stream()
                .filter(l -> l.get(0).getSerialNumber().getDataString().equals(serial)).mapToInt(List::size).sum();
    }

    @Test
    public void startRegistersAndSyncsFlagsThenEditAndRemoveUpdateTheServer() {
        saveRouter();
        launch();
        // The token the app registered under, taken from the FirebaseMessaging task result.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The server must list exactly this serial with flag value 3.
        waitUntil("registered and synced", () -> Map.of(SN, 3).equals(pushServer.devices(token)));
        assertEquals("2085", pushServer.registration(token).get("app_build"));

        row().findViewById(R.id.editImageButton).performClick();
        idle();
        View form = fragment(MainDeviceEditDialogFragment.class).getView();
        // Turns the system switch off and the SpeedFusion switch on.
        form.findViewById(R.id.editDeviceSystemNotificationSwitch).performClick();
        form.findViewById(R.id.editDeviceSpeedFusionNotificationSwitch).performClick();
        Toolbar toolbar = form.findViewById(R.id.dialogToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        // After saving, the server's flag value for the serial becomes 6.
        waitUntil("new flags", () -> Map.of(SN, 6).equals(pushServer.devices(token)));

        // A long click opens the row's menu with the remove action, which needs the dialog's
        // confirmation.
        row().performLongClick();
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Removing the profile must empty the server's list for this token.
        waitUntil("serial removed", () -> pushServer.devices(token).isEmpty());
    }

    @Test
    public void receivedMessageIsStoredNotifiedUnderTheRouterNameAndShownByBellAndBadge() {
        saveRouter();
        launch();
        waitUntil("connected", () -> profile().getState() == DeviceProfile.State.CONNECTED);
        // The message starts with the router name and a colon; the notification text asserted
        // below is the tm value, a colon and the message without that prefix.
        receive("sn", SN, "tm", "2026-12-12 08:00:00", "evt", "2", "msg", "Office: WAN 1 disconnected");
        assertEquals(1, eventLogMessages(SN));
        Notification n = notification("Office");
        assertEquals("2026-12-12 08:00:00: WAN 1 disconnected", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(View.VISIBLE, row().findViewById(R.id.notificationImageButton).getVisibility());

        row().performClick();
        // Opening the row shows one unread message as the Event log tab's badge.
        assertEquals(1, eventLogTab().getBadge().getNumber());
    }

    @Test
    public void messageMissingAKeyOrWithANonNumericEventIsDropped() {
        // The first message lacks evt and the second has a non-numeric one; neither may be stored
        // or notified.
        receive("sn", SN, "tm", "2026-12-12 08:00:00", "msg", "no event type");
        receive("sn", SN, "tm", "2026-12-12 08:00:00", "evt", "wan", "msg", "bad event type");
        assertEquals(0, eventLogMessages(SN));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void notificationTapAndRowBellOpenTheEventLogOnceConnected() throws Exception {
        saveRouter();
        receive("sn", SN, "tm", "2026-12-12 08:00:00", "evt", "1", "msg", "Office: Router started");
        // The intent behind the notification's tap; launching it must open the Event log tab and
        // connect the router.
        Intent tap = shadowOf(notification("Office").contentIntent).getSavedIntent();
        launch(tap);
        assertTrue(eventLogTab().isSelected());
        assertEquals(DeviceProfile.State.CONNECTED, profile().getState());

        // Back returns to the device list, where the row's bell is tapped after a new message.
        activity.onBackPressed();
        idle();
        receive("sn", SN, "tm", "2026-12-12 08:05:00", "evt", "2", "msg", "Office: WAN 1 connected");
        row().findViewById(R.id.notificationImageButton).performClick();
        assertTrue(eventLogTab().isSelected());
    }

    @Test
    public void markAsReadRemovesThatRoutersMessagesNotificationAndBell() {
        saveRouter();
        launch();
        receive("sn", SN, "tm", "2026-12-12 08:00:00", "evt", "2", "msg", "Office: WAN 1 disconnected");
        receive("sn", OTHER_SN, "tm", "2026-12-12 08:01:00", "evt", "1", "msg", "Home: Router started");
        assertEquals(View.VISIBLE, row().findViewById(R.id.notificationImageButton).getVisibility());
        // The first action of the router's notification is mark as read, delivered here by calling
        // onReceive directly.
        Notification.Action markAsRead = notification("Office").actions[0];
        new NotificationBroadcastReceiver().onReceive(context, shadowOf(markAsRead.actionIntent).getSavedIntent());
        idle();
        assertEquals(0, eventLogMessages(SN));
        assertEquals(1, eventLogMessages(OTHER_SN));
        assertNull(notification("Office"));
        assertEquals(View.GONE, row().findViewById(R.id.notificationImageButton).getVisibility());
    }

    @Test
    public void markAllAsReadWithoutASerialClearsEveryRouter() {
        receive("sn", SN, "tm", "2026-12-12 08:00:00", "evt", "2", "msg", "Office: WAN 1 disconnected");
        receive("sn", OTHER_SN, "tm", "2026-12-12 08:01:00", "evt", "1", "msg", "Home: Router started");
        // The group summary notification's first action carries no serial, so it clears every
        // router.
        Notification summary = notifications().stream().filter(n -> (n.flags & Notification.FLAG_GROUP_SUMMARY) != 0).findFirst().get();
        new NotificationBroadcastReceiver().onReceive(context, shadowOf(summary.actions[0].actionIntent).getSavedIntent());
        assertEquals(0, eventLogMessages(SN) + eventLogMessages(OTHER_SN));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void firstStartCarriesOverOldSettingsAndStoredPushMessages() throws Exception {
        // Dropping the cached settings and clearing the preferences, except the push server, makes
        // launch behave like a first start.
        GlobalSettings.destroyInstance();
        context.getSharedPreferences(context.getString(R.string.pref_file), Context.MODE_PRIVATE).edit().clear()
                .putString("pushServer", "http://127.0.0.1:" + pushServer.port()).commit();
        // An old-format settings file holding one stored push message for the saved router's
        // serial.
        try (FileOutputStream out = context.openFileOutput("appsettings.xml", Context.MODE_PRIVATE)) {
            out.write(("<globalSettings><hasCreateProfile>true</hasCreateProfile>"
                    + "<hasDismissMobileWarning>true</hasDismissMobileWarning><aliveCheck>10</aliveCheck>"
                    + "<dataRefreshRate>2</dataRefreshRate><pushMessage class=\"java.util.ArrayList\">"
                    + "<pushMessage><localtime>08:00</localtime><eventTime>2026-12-11 08:00:00</eventTime>"
                    + "<eventType>2</eventType><eventMessage>Office: WAN 1 disconnected</eventMessage>"
                    + "<eventDeviceSerialNum>" + RouterStandIn.SERIAL + "</eventDeviceSerialNum></pushMessage>"
                    + "</pushMessage></globalSettings>").getBytes(StandardCharsets.UTF_8));
        }
        saveRouter();
        launch();
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.pref_file), Context.MODE_PRIVATE);
        // The old dismissed-warning setting must be carried into the new preference.
        assertTrue(prefs.getBoolean("mobileDataWarningAcknowledged", false));
        assertEquals(2085, prefs.getInt("versionCode", 0));
        // The stored push message must move into the event log and be notified again.
        assertEquals(1, eventLogMessages(SN));
        Notification n = notification("Office");
        assertEquals("2026-12-11 08:00:00: WAN 1 disconnected", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals(View.VISIBLE, row().findViewById(R.id.notificationImageButton).getVisibility());
    }
}
