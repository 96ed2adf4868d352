/*
 * Opens a router's details through JobTestBase, as the read-only user or the admin. It checks four
 * tabs against what RouterStandIn serves: system info with copy on long press, the event log with
 * category chips and a highlighted stored message, the client list's search, sort and filter
 * dialogs, and the push notification switch. Loads are asynchronous, so checks wait with waitUntil
 * before asserting. The tall screen qualifier gives the lists room to lay out every row, which
 * clientNames relies on.
 */
package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.GlobalSettings;
import com.dralenia.android.routerutility.entity.ReceivedMessage;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.RouterStandIn;

/** Issue 7, items 5-8: the system info, event log, client list and settings tabs of a router. */
@Config(qualifiers = "h2000dp")
public class DeviceDetailsInfoJobsTest extends JobTestBase {
    private static final MainDeviceDetailsTabbedRootFragment.TabId SYSTEM_INFO = MainDeviceDetailsTabbedRootFragment.TabId.SYSTEM_INFO;
    private static final MainDeviceDetailsTabbedRootFragment.TabId EVENT_LOG = MainDeviceDetailsTabbedRootFragment.TabId.EVENT_LOG;
    private static final MainDeviceDetailsTabbedRootFragment.TabId CLIENT_LIST = MainDeviceDetailsTabbedRootFragment.TabId.CLIENT_LIST;
    /**
     * The settings tab is the PUSH_NOTIFICATION tab.
     */
    private static final MainDeviceDetailsTabbedRootFragment.TabId SETTINGS = MainDeviceDetailsTabbedRootFragment.TabId.PUSH_NOTIFICATION;
    private static final String STARTED_UP = "System: Started up (8.3.0 build 1234)";

    @Test
    public void systemInfoShowsTheRouterAndCopiesARowOnLongPress() {
        openTab(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD, SYSTEM_INFO);
        RecyclerView list = (RecyclerView) fragment(MainDeviceDetailsInfoFragment.class).getView();
        // The wait ends once "13 %" is shown and no row still shows "-", so the rows are read
        // after all values have arrived.
        waitUntil("the live rows", () -> texts(list).contains("13 %") && !texts(list).contains("-"));
        List<String> rows = texts(list);
        assertTrue(rows.containsAll(List.of("Router Name", RouterStandIn.NAME, RouterStandIn.MODEL, RouterStandIn.SERIAL,
                RouterStandIn.FIRMWARE, "17418 kbps", "3271 kbps")));
        // The uptime value sits in the row after its label. The router has only just started, so
        // days and hours are 0 while the minutes vary.
        assertTrue(rows.get(rows.indexOf("Uptime") + 1).matches("0 days 0 hours \\d+ minutes"));

        // Position 3 is the serial row, as the clipboard check that follows confirms.
        list.findViewHolderForAdapterPosition(3).itemView.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(RouterStandIn.SERIAL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(context.getString(R.string.text_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eventLogListsEachKindAndHighlightsAStoredPushMessage() {
        openTab(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD, EVENT_LOG);
        waitUntil("the device log", () -> eventRows().contains(STARTED_UP));
        List<String> rows = eventRows();
        // With every category shown there are six rows. Each chip then narrows the log to four
        // rows, and row 1 starts with the chip label and ": ".
        assertEquals(6, rows.size());
        assertTrue(rows.contains("WAN: WAN connected (203.0.113.45)"));
        for (String chip : new String[] {"Firewall", "SpeedFusion"}) {
            clickChip(chip);
            waitUntil(chip + " log", () -> eventRows().size() == 4 && eventRows().get(1).startsWith(chip + ": "));
        }
        assertTrue(eventRows().contains("SpeedFusion: HQ connected to HQ-Balance (1111-2222-3333)"));

        // The router pushes its newest entry; the user opens it from the row's notification icon.
        activity.onBackPressed();
        idle();
        // The stored message carries the router's serial, which ties it to this profile, and the
        // texts of the first two unfiltered log rows.
        MessageManager.addDeviceMessage(context, new ReceivedMessage(null, 1, 0, rows.get(0), RouterStandIn.SERIAL, rows.get(1)));
        idle();
        deviceList().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.notificationImageButton).performClick();
        waitUntil("the device log again", () -> eventRows().contains(STARTED_UP));
        RecyclerView list = fragment(MainDeviceDetailsEventLogChildFragment.class).getView().findViewById(R.id.eventLogRecyclerView);
        // Only row 0, the entry from the stored message, gets the highlight colour, and row 1 has
        // no background. Opening the log also clears the stored count and every posted
        // notification.
        assertEquals(context.getColor(R.color.colorListHighlightBackground),
                ((ColorDrawable) list.findViewHolderForAdapterPosition(0).itemView.getBackground()).getColor());
        assertNull(list.findViewHolderForAdapterPosition(1).itemView.getBackground());
        assertEquals(0, DatabaseManager.getInstance(context).getEventLogMessageCount(profile()));
        assertTrue(shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void clientListSearchesSortsAndFilters() {
        openTab(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD, CLIENT_LIST);
        waitUntil("the clients", () -> clientNames().size() == 5);
        assertEquals(List.of("Alice-Laptop", "Bob-Phone", "HQ-FileServer", "NAS", "Pixel-7"), clientNames());
        List<String> alice = texts(clientList().findViewHolderForAdapterPosition(0).itemView);
        // The first row by name shows the IP, the signal in dBm and both rates with their arrow
        // prefixes.
        assertTrue(alice.containsAll(List.of("192.168.50.101", "-55 dBm", "↑ 120 kbps", "↓ 2 Mbps")));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // An upper-case query still finds Bob-Phone, so the search ignores case.
        search.setQuery("PHONE", false);
        waitUntil("the search", () -> clientNames().equals(List.of("Bob-Phone")));
        // Clearing the query brings back all five rows before the sort checks.
        search.setQuery("", false);

        // Each entry is a sort label followed by the five names in the expected order, e.g.
        // sorting by IP address puts HQ-FileServer first.
        String[][] sorts = {
                {"IP address", "HQ-FileServer", "NAS", "Alice-Laptop", "Pixel-7", "Bob-Phone"},
                {"SSID", "Bob-Phone", "Pixel-7", "Alice-Laptop", "NAS", "HQ-FileServer"},
                {"Signal strength", "Alice-Laptop", "Bob-Phone", "Pixel-7", "NAS", "HQ-FileServer"},
                {"Download rate", "Alice-Laptop", "Bob-Phone", "NAS", "Pixel-7", "HQ-FileServer"},
                {"Upload rate", "Alice-Laptop", "NAS", "Bob-Phone", "Pixel-7", "HQ-FileServer"},
                {"Name", "Alice-Laptop", "Bob-Phone", "HQ-FileServer", "NAS", "Pixel-7"}};
        for (String[] sort : sorts) {
            pick(toolbar, R.id.action_sort, sort[0]);
            // subList(1, 6) drops the label and keeps the five names.
            List<String> order = List.of(sort).subList(1, 6);
            waitUntil("sorting by " + sort[0], () -> clientNames().equals(order));
        }
        // The filters keep the last sort, by Name: Online drops Pixel-7, and DHCP drops
        // HQ-FileServer and NAS.
        pick(toolbar, R.id.action_filter, "Online clients");
        waitUntil("online clients", () -> clientNames().equals(List.of("Alice-Laptop", "Bob-Phone", "HQ-FileServer", "NAS")));
        pick(toolbar, R.id.action_filter, "DHCP clients");
        waitUntil("DHCP clients", () -> clientNames().equals(List.of("Alice-Laptop", "Bob-Phone", "Pixel-7")));

        // A query with no match on top of the DHCP filter empties the list, and the shared
        // progress text shows the no-information message.
        search.setQuery("no-such-client", false);
        waitUntil("no match", () -> clientNames().isEmpty());
        View message = activity.findViewById(R.id.mergedProgressTextView);
        assertEquals(context.getString(R.string.no_information), ((TextView) message).getText().toString());
        assertTrue(message.isShown());
    }

    @Test
    public void settingsSwitchTurnsThePushOffAndOnAndListsLinkedDevicesInDevMode() {
        // Developer mode is switched on before the tab opens; the read-only test shows the linked
        // devices list GONE without it.
        GlobalSettings.getInstance(context).setDevModeEnabled(true);
        openTab(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD, SETTINGS);
        SwitchCompat toggle = activity.findViewById(R.id.switchContentSwitch);
        View settings = fragment(MainDeviceDetailsPushNotificationFragment.class).getView();
        // The switch becomes enabled once the state has loaded for the admin account, and checked
        // means push is on.
        waitUntil("the push state and the linked devices", () -> toggle.isEnabled() && toggle.isChecked()
                && texts(settings).containsAll(List.of(context.getString(R.string.enabled_notification_note),
                "Google Pixel 7 (Alice)", "iPad")));

        // The wait requires the switch enabled again and the router's own flag off, so the change
        // reached the router.
        toggle.performClick();
        waitUntil("the push is off", () -> toggle.isEnabled() && !router.isPushEnabled());
        assertTrue(texts(settings).contains(context.getString(R.string.disabled_notification_note)));
        // Tapping the whole settings row toggles as well, turning push back on.
        settings.findViewById(R.id.settingsViewGroup).performClick();
        waitUntil("the push is on", () -> toggle.isEnabled() && router.isPushEnabled());
        assertTrue(toggle.isChecked());
        assertTrue(texts(settings).contains(context.getString(R.string.enabled_notification_note)));
    }

    @Test
    public void settingsSwitchIsDisabledForTheReadOnlyAccount() {
        openTab(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD, SETTINGS);
        SwitchCompat toggle = activity.findViewById(R.id.switchContentSwitch);
        // Checked but disabled, the switch shows the state to the read-only user, and tapping the
        // row changes neither the switch nor the router.
        waitUntil("the push state", () -> toggle.isChecked());
        assertFalse(toggle.isEnabled());
        activity.findViewById(R.id.settingsViewGroup).performClick();
        idle();
        assertTrue(toggle.isChecked());
        assertTrue(router.isPushEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.linkedDeviceRecyclerView).getVisibility());
    }

    /** Opens the router's details from its connected row of the device list and taps the tab. */
    private void openTab(String user, String password, MainDeviceDetailsTabbedRootFragment.TabId tabId) {
        openDetails(user, password);
        // Tabs are matched by their title text, taken from the TabId's titleResId.
        selectTab(activity.findViewById(R.id.device_tab_layout), context.getString(tabId.titleResId));
    }

    private DeviceProfile profile() {
        return DeviceProfileManager.getInstance(context).getProfiles().get(0);
    }

    private List<String> eventRows() {
        MainDeviceDetailsEventLogRootFragment root = fragment(MainDeviceDetailsEventLogRootFragment.class);
        // This gives an empty list while the log fragment doesn't exist yet, so waitUntil can poll
        // it from the start.
        return root == null ? List.of() : texts(root.getView().findViewById(R.id.event_view_pager_2));
    }

    private void clickChip(String text) {
        ViewGroup chips = activity.findViewById(R.id.event_category_chip_group);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // Each chip child is read as a TextView, and every child whose label matches is
            // clicked.
            if (((TextView) chips.getChildAt(i)).getText().toString().equals(text)) {
                chips.getChildAt(i).performClick();
            }
        }
        idle();
    }

    private RecyclerView clientList() {
        return activity.findViewById(R.id.clientListRecyclerView);
    }

    private List<String> clientNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < clientList().getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = clientList().findViewHolderForAdapterPosition(i);
            // A row that isn't laid out gives null, so comparing against five names fails until
            // every row is bound.
            names.add(row == null ? null : ((TextView) row.itemView.findViewById(R.id.clientNameTextView)).getText().toString());
        }
        return names;
    }

    /** Taps the toolbar action and the option with this label in the dialog it opens. */
    private void pick(Toolbar toolbar, int actionId, String label) {
        toolbar.getMenu().performIdentifierAction(actionId, 0);
        idle();
        // The latest dialog is the one the action just opened. Its items are matched by the
        // adapter item's toString, and performItemClick runs the same listener a tap would.
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (options.getAdapter().getItem(i).toString().equals(label)) {
                options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
            }
        }
        idle();
    }
}
