/*
 * Drives a router's details screen under Robolectric the way a user would. Each test logs into the
 * router held by the base class, then reads or changes the Connection page through real views and
 * dispatched touch events. The helpers find WAN rows by their name text, flatten the WAN list into
 * the strings a reader sees, and drag a row by its handle. Every change is checked on both sides:
 * in the views after the main looper runs, and in the router's own state through wanPriority and
 * isApEnabled.
 */
package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.RouterStandIn;

/** Issue 7 items 1-4: open a router's details, its connection page, WAN priorities and the Wi-Fi AP switch. */
public class DeviceDetailsJobsTest extends JobTestBase {


    /** Opens the details and waits until the Connection page shows its sections. */
    private View openConnection(String username, String password) {
        // The details are opened first. The wait checks that the fragment exists before calling
        // getView on it, so it covers both the fragment being attached and its scroll view being
        // shown.
        openDetails(username, password);
        waitUntil("connection page", () -> fragment(MainDeviceDetailsConnectionFragment.class) != null
                && fragment(MainDeviceDetailsConnectionFragment.class).getView()
                .findViewById(R.id.deviceConnectionNestedScrollView).isShown());
        // The fragment cannot be null here because the wait has just seen it. Returning the root
        // view lets tests search every section of the page by id.
        return fragment(MainDeviceDetailsConnectionFragment.class).getView();
    }

    /** The WAN list's row that shows this name. */
    private static View wanRow(RecyclerView list, String name) {
        // Only children that are laid out are searched, so a row scrolled out of the RecyclerView
        // is not found. Rows without a name view, such as the priority titles, are skipped by the
        // null check.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView nameView = list.getChildAt(i).findViewById(R.id.wanStatusNameTextView);
            if (nameView != null && nameView.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        // A missing row fails here with its name, rather than later as a NullPointerException on a
        // null row.
        throw new AssertionError("no WAN row " + name);
    }

    /** Drags the row by its handle up past the row above it, as a finger does. */
    private static void dragUpOneRow(RecyclerView list, View row) {
        View handle = row.findViewById(R.id.wanStatusHandleImageView);
        // The handle's bounds are mapped into the list's coordinates because the events below are
        // dispatched to the list and read relative to it.
        Rect bounds = new Rect(0, 0, handle.getWidth(), handle.getHeight());
        list.offsetDescendantRectToMyCoords(handle, bounds);
        float x = bounds.centerX();
        float y = bounds.centerY();
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two moves are sent: first 1 pixel up, then a full row height up from the press. For a
        // row 100 pixels tall with its handle centre at y=250, the finger ends at y=150, over the
        // row above.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x, y - 1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, x, y - row.getHeight(), 0));
        // The release uses the last move's position, so the row is dropped where the finger ended.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y - row.getHeight(), 0));
        idle();
    }

    /** The WAN list as the user reads it: priority titles, and each WAN's name with its state. */
    private static List<String> wanGroups(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.wanStatusTitleTextView);
            // A row with a title view contributes only its title, such as "Priority 1". Any other
            // row is read as its name, a space and its status, such as "Cellular Connected".
            rows.add(title != null ? title.getText().toString() : ((TextView) row.findViewById(R.id.wanStatusNameTextView)).getText()
                    + " " + ((TextView) row.findViewById(R.id.wanStatusStatusTextView)).getText());
        }
        return rows;
    }

    @Test
    public void openRouterShowsTabsAndHeaderAndBackReturnsToList() {
        MainDeviceDetailsTabbedRootFragment details = openDetails(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD);
        TabLayout tabs = details.getView().findViewById(R.id.device_tab_layout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTabAt(i).getText().toString());
        }
        // The tabs must appear in exactly this order, not merely all be present.
        assertEquals(List.of("Connection", "SpeedFusion Cloud", "System Info", "Event Log", "Clients", "Settings"), titles);
        CollapsingToolbarLayout header = activity.findViewById(R.id.collapsingToolbarLayout);
        assertEquals(RouterStandIn.NAME, header.getTitle().toString());
        assertTrue(screenTexts().containsAll(List.of(RouterStandIn.MODEL, "Login: " + RouterStandIn.USER_USERNAME)));
        // After Back, the details fragment is gone, the list is shown, the header falls back to
        // the app name and the login line disappears.
        activity.onBackPressed();
        idle();
        assertNull(fragment(MainDeviceDetailsTabbedRootFragment.class));
        assertNotNull(fragment(MainDevicesListFragment.class));
        assertEquals(context.getString(R.string.app_name), header.getTitle().toString());
        assertFalse(screenTexts().contains("Login: " + RouterStandIn.USER_USERNAME));
    }

    @Test
    public void routerThatStopsAnsweringReturnsToListWithUnreachableMessage() {
        openDetails(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD);
        // Once the router stops, every poll moves the main looper clock 5 seconds ahead, so work
        // the app schedules with a delay gets to run.
        router.stop();
        waitUntil("back to the list", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return fragment(MainDeviceDetailsTabbedRootFragment.class) == null;
        });
        assertNotNull(fragment(MainDevicesListFragment.class));
        // The toast gives the router's name followed by the reason.
        assertEquals(RouterStandIn.NAME + ": Router unreachable", ShadowToast.getTextOfLatestToast());
    }

    /** With the read-only login the page offers no WAN Edit button (J13) and the AP switch is disabled (J14). */
    @Test
    public void connectionShowsWansLanSpeedFusionAndAp() {
        View page = openConnection(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD);
        RecyclerView wans = page.findViewById(R.id.deviceWanRecyclerView);
        // Each priority title is followed by its WANs, and a final "Disabled" group holds USB.
        assertEquals(List.of("Priority 1", "WAN Connected", "Priority 2", "Cellular Connected", "Priority 3",
                "Wi-Fi WAN Connected", "Disabled", "USB Disabled"), wanGroups(wans));
        View cellular = wanRow(wans, "Cellular");
        // The rows start collapsed. A click expands Cellular's detail table, whose carrier, band,
        // signal and SIM lines are then checked.
        assertFalse(cellular.findViewById(R.id.wanStatusExpendedTableLayout).isShown());
        cellular.performClick();
        idle();
        assertTrue(texts(cellular).containsAll(List.of("Carrier", "Example Mobile", "LTE Band 2 (1900 MHz)", "-67 dBm",
                "SIM A", "310260123456789 (In Use)", "SIM B")));
        // These are the LAN address and the names from the other sections of the page.
        assertTrue(texts(page).containsAll(List.of("192.168.50.1", "HQ", "DR-Site", "Office-WiFi", "Guest-WiFi")));
        assertTrue(page.findViewById(R.id.deviceSpeedFusionCardView).isShown());
        assertTrue(page.findViewById(R.id.deviceAPCardView).isShown());
        // With the read-only login, the Edit button is removed from the layout rather than just
        // hidden.
        assertEquals(View.GONE, page.findViewById(R.id.deviceWanEditButton).getVisibility());
        assertFalse(page.findViewById(R.id.deviceAPSwitch).isEnabled());
    }

    @Test
    public void adminMovesAWanToAnotherPriority() {
        View page = openConnection(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        RecyclerView wans = page.findViewById(R.id.deviceWanRecyclerView);
        Button edit = page.findViewById(R.id.deviceWanEditButton);
        // The first click turns on reordering and changes the label to Done. The second click,
        // below, ends editing and sends the new order.
        edit.performClick();
        idle();
        assertEquals("Done", edit.getText().toString());
        // Dragging Cellular above the "Priority 2" title moves it into priority 1 and leaves
        // priority 2 empty.
        dragUpOneRow(wans, wanRow(wans, "Cellular"));
        edit.performClick();
        // The router is checked first because the list is redrawn only after the app saves. A
        // wanPriority(2) of 1 shows the move arrived; the back test sees 2 there when nothing is
        // sent.
        waitUntil("the new priority", () -> router.wanPriority(2) == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The 5 seconds of idling let the app reload, and the layout wait makes sure the rows read
        // next reflect the new data.
        waitUntil("the list", () -> !wans.isLayoutRequested());
        // The empty "Priority 2" title is no longer listed.
        assertEquals(List.of("Priority 1", "WAN Connected", "Cellular Connected", "Priority 3",
                "Wi-Fi WAN Connected", "Disabled", "USB Disabled"), wanGroups(wans));
        assertEquals("Edit", edit.getText().toString());
    }

    /** Back while editing cancels the edit: the move is dropped, nothing is sent, the details stay open. */
    @Test
    public void backWhileEditingDiscardsTheMove() {
        View page = openConnection(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        RecyclerView wans = page.findViewById(R.id.deviceWanRecyclerView);
        page.findViewById(R.id.deviceWanEditButton).performClick();
        idle();
        dragUpOneRow(wans, wanRow(wans, "Cellular"));
        List<String> moved = wanGroups(wans);
        // The move is confirmed on screen before Back, so the equality check below shows that Back
        // really restored the order.
        assertTrue(moved.toString(), moved.indexOf("Cellular Connected") < moved.indexOf("Priority 2"));
        // While editing, Back cancels the edit instead of leaving the details screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(fragment(MainDeviceDetailsTabbedRootFragment.class));
        assertEquals(List.of("Priority 1", "WAN Connected", "Priority 2", "Cellular Connected", "Priority 3",
                "Wi-Fi WAN Connected", "Disabled", "USB Disabled"), wanGroups(wans));
        // The router still holds 2, so the cancelled move was never sent.
        assertEquals(2, router.wanPriority(2));
    }

    @Test
    public void adminTurnsTheApOffAndOn() {
        View page = openConnection(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        SwitchCompat ap = page.findViewById(R.id.deviceAPSwitch);
        // The switch becomes usable only after the admin session and the AP state have loaded, so
        // the test waits for it before clicking.
        waitUntil("the switch", () -> ap.isEnabled() && ap.isChecked());
        ap.performClick();
        // Each toggle is confirmed on the router and by the switch being enabled again, which is
        // how the UI marks the request as finished.
        waitUntil("AP off", () -> !router.isApEnabled() && ap.isEnabled());
        assertFalse(ap.isChecked());
        ap.performClick();
        waitUntil("AP on", () -> router.isApEnabled() && ap.isEnabled());
        assertTrue(ap.isChecked());
    }
}
