/*
 * Drives the connected router's SpeedFusion Cloud tab through real taps, dialogs and the editor's
 * tabs, then checks both what the screen shows and what `router` now holds (profile names and
 * applied assignments). Each test logs in with one account, waits until the router's profiles show
 * as cards, and acts through the private helpers. row() scrolls the card or item list one position
 * at a time so that off-screen rows get bound. page() picks the visible fragment of a type, and
 * editorTab() opens a card's editor on one tab. press() and save() click and then call idle(), so
 * callers check the settled result.
 */
package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import standin.RouterStandIn;

/** Issue 8: the SpeedFusion Cloud tab of a connected router (J19-J22). */
public class SpeedFusionCloudJobsTest extends JobTestBase {
    /**
     * Title of profile 1's card: its name, tunnel id and tunnel name as `router` starts with them
     * (SFC-SG, tunnel 1 "Default").
     */
    private static final String SG1 = "SFC-SG (1 - Default)";
    /**
     * Profile names in `router`'s order before any change; SFC-SG appears twice because profiles 1
     * and 3 are tunnels 1 and 2 of one location.
     */
    private static final List<String> NAMES = List.of("SFC-SG", "SFC-RLY", "SFC-SG");

    /** Opens the connected router's details from the device list and taps the SpeedFusion Cloud tab, if any. */
    private TabLayout openSfcTab(String user, String password) {
        openDetails(user, password);
        return selectTab(activity.findViewById(R.id.device_tab_layout), context.getString(R.string.speedfusion_cloud));
    }

    /** The tab as the given user, once the router's three profiles show as cards. */
    private void openSfcCards(String user, String password) {
        openSfcTab(user, password);
        // The router starts with three profiles, so waiting for three items keeps the later row
        // lookups from running against a list that is still empty while the fetch is in flight.
        waitUntil("the cards", () -> cards().getAdapter().getItemCount() == 3);
    }

    private RecyclerView cards() {
        // Looked up on each call through page(), so after leaveAndComeBack() it finds the list of
        // the fragment shown now, not a view that was kept from before.
        return page(MainDeviceDetailsSpeedFusionCloudFragment.class).getView().findViewById(R.id.speedFusionCloudLocationRecyclerView);
    }

    /** The shown fragment of this type (an editor's pages stay in the activity after it closes). */
    private <T extends Fragment> T page(Class<T> type) {
        // fragment(type) is the fallback; the loop replaces it with a shown instance, the last one
        // in the manager's list when several are shown.
        T found = fragment(type);
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null && f.getView().isShown()) {
                found = type.cast(f);
            }
        }
        return found;
    }

    /** The texts of the list row showing this text, scrolled into view; null if there is none. */
    private static List<String> rowTexts(RecyclerView list, String text) {
        View row = row(list, text);
        return row != null ? texts(row) : null;
    }

    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row is only bound once the list has been laid out after the scroll, so measuring
            // and laying out at the list's present size is what makes
            // findViewHolderForAdapterPosition non-null for position i.
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // contains() compares whole texts, so "SFC-RLY" matches the card showing exactly that
            // text but not one titled "SFC-RLY (1 - Default)"; the first matching position wins.
            if (holder != null && texts(holder.itemView).contains(text)) {
                return holder.itemView;
            }
        }
        return null;
    }

    private static void tap(RecyclerView list, String text) {
        View row = row(list, text);
        // Fails with the text that was looked for rather than with a NullPointerException at the
        // click.
        assertNotNull("row " + text, row);
        row.performClick();
        idle();
    }

    /** Taps a button of a dialog and lets its handler run. */
    private static void press(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        idle();
    }

    /** Taps the add button and picks this entry of the locations offered. */
    private AlertDialog pickLocation(String entry) {
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        // Before a location is chosen, the dialog's positive button must stay disabled.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched on their full shown text, the location name plus its latency
            // when the router gives one ("Hong Kong (45 ms)"); the relay entry has no latency and
            // shows its name alone.
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
            }
        }
        // If no entry matched, nothing was clicked, the button is still disabled, and the failure
        // names the entry.
        assertTrue(entry, dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        return dialog;
    }

    /** Taps a profile card and selects one tab of the editor; returns that tab's page. */
    private <T extends MainDeviceDetailsSpeedFusionCloudAbstractFragment> T editorTab(String card, String title, Class<T> type) {
        // A null card means the editor is already open, so only its tab changes.
        if (card != null) {
            tap(cards(), card);
        }
        TabLayout tabs = page(MainDeviceDetailsSpeedFusionCloudDialogFragment.class).getView().findViewById(R.id.sfc_details_tab_layout);
        // The editor builds its three tabs (Clients, Access Points, Services) only after its data
        // arrives, hence the wait.
        waitUntil("the editor's tabs", () -> tabs.getTabCount() == 3);
        selectTab(tabs, title);
        // page() rather than fragment(), because pages of an editor closed earlier would otherwise
        // be found.
        return page(type);
    }

    private static RecyclerView available(MainDeviceDetailsSpeedFusionCloudAbstractFragment page) {
        // The list of items that can still be added to the profile; tapping one adds it.
        return page.getView().findViewById(R.id.sfc_edit_recycler_view);
    }

    private static Chip chip(MainDeviceDetailsSpeedFusionCloudAbstractFragment page, String text) {
        // The chips are the items already assigned; closing a chip removes its item.
        ChipGroup chips = page.getView().findViewById(R.id.sfc_edit_chip_group);
        for (int i = 0; i < chips.getChildCount(); i++) {
            // getText() gives a CharSequence, so contentEquals compares its characters whatever
            // its type.
            if (text.contentEquals(((Chip) chips.getChildAt(i)).getText())) {
                return (Chip) chips.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the editor's Save. */
    private void save() {
        Toolbar toolbar = page(MainDeviceDetailsSpeedFusionCloudDialogFragment.class).getView().findViewById(R.id.dialogToolbar);
        // Runs the Save item's handler as a tap on the toolbar menu would.
        toolbar.getMenu().performIdentifierAction(R.id.action_save, 0);
        idle();
    }

    /** Taps a router AP in the editor's Access Points tab and returns the SSID dialog. */
    private static AlertDialog ssidDialog(MainDeviceDetailsSpeedFusionCloudAbstractFragment aps, String referenceSsid) {
        // Adding an access point asks for the new SSID in a dialog, which opens prefilled with the
        // reference SSID and the location name, e.g. "Guest-WiFi (Singapore)".
        tap(available(aps), referenceSsid);
        return latestDialog();
    }

    private static TextView ssid(AlertDialog dialog) {
        return dialog.findViewById(R.id.apTextInputEditText);
    }

    @Test
    public void viewShowsEachProfileAsACard() {
        openSfcCards(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        // The fetch itself changes nothing on the router.
        assertEquals(NAMES, router.sfcProfileNames());
        // Profile 1 is key SG-1: client A4:BB:CC:00:11:01, access point Office-WiFi-SFC and
        // service MSOF each have cityCode SG and tunnelId 1, giving one of each.
        assertEquals(List.of("Singapore", SG1, "1 client(s), 1 access point(s), 1 service(s)"), rowTexts(cards(), SG1));
        // Profile 3 (SG-2) has client 00:1B:44:11:3A:B7 and ZOOM but no access point, so the card
        // leaves the access point count out.
        assertEquals(List.of("SFC-SG (2 - Video)", "1 client(s), 1 service(s)"), rowTexts(cards(), "SFC-SG (2 - Video)"));
        // A relay card shows the join code the router stores for it.
        assertEquals(List.of("Sharing code: 1234-5678-9012-3456", "SFC-RLY"), rowTexts(cards(), "SFC-RLY"));
    }

    @Test
    public void viewHasNoTabWhenTheRouterReportsNoLicence() {
        // Neither reported by info.capability nor valid, so the tab is not offered at all.
        router.setSpeedFusionCloudLicence(false, false);
        TabLayout tabs = openSfcTab(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        // The tabs that remain, in order, without SpeedFusion Cloud.
        assertEquals(List.of("Connection", "System Info", "Event Log", "Clients", "Settings"), texts(tabs));
    }

    @Test
    public void viewShowsTheLicenceMessageWhenTheRouterAnswers404() {
        // info.capability reports a licence, so the tab shows, but config.speedfusionConnect
        // answers 404.
        router.setSpeedFusionCloudLicence(true, false);
        openSfcTab(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        waitUntil("the licence message", () -> screenTexts().contains(context.getString(R.string.sfc_locations_license_required)));
        // Even though the profile list itself still reads, the test expects the message and no
        // cards.
        assertEquals(0, cards().getAdapter().getItemCount());
    }

    @Test
    public void createAddsTheChosenLocationAndItsCard() {
        openSfcCards(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        // Hong Kong has cityCode HK; the router gives the new profile id 4 (highest id in the
        // order, 3, plus 1) with tunnel 1.
        press(pickLocation("Hong Kong (45 ms)"), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the new card", () -> cards().getAdapter().getItemCount() == 4);
        assertEquals(List.of("SFC-SG", "SFC-RLY", "SFC-SG", "SFC-HK"), router.sfcProfileNames());
        // A new profile has no assignments, so its card has no count line.
        assertEquals(List.of("Hong Kong", "SFC-HK (1 - Default)"), rowTexts(cards(), "SFC-HK (1 - Default)"));
    }

    @Test
    public void createRelayNeedsASixteenDigitCode() {
        openSfcCards(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        press(pickLocation("SpeedFusion Cloud Relay"), DialogInterface.BUTTON_POSITIVE);
        AlertDialog relay = latestDialog();
        TextView code = relay.findViewById(R.id.dialogTextInputEditText);
        // Fifteen digits keep the positive button disabled.
        code.setText("111122223333444");
        assertFalse(relay.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        code.setText("1111222233334444");
        // Sixteen digits are shown as four dash-separated groups of four.
        assertEquals("1111-2222-3333-4444", code.getText().toString());
        press(relay, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the new card", () -> cards().getAdapter().getItemCount() == 4);
        // The router takes the city code of its first relay location (RLY) for the new profile.
        assertEquals(List.of("SFC-SG", "SFC-RLY", "SFC-SG", "SFC-RLY"), router.sfcProfileNames());
        assertEquals(List.of("Sharing code: 1111-2222-3333-4444", "SFC-RLY (1 - Default)"), rowTexts(cards(), "Sharing code: 1111-2222-3333-4444"));
    }

    @Test
    public void createRefusedByTheRouterShowsTheFailure() {
        // A read-only login: the router refuses the write (code 403).
        openSfcCards(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD);
        // The user account's session is not admin, so the router answers the add with code 403.
        press(pickLocation("Hong Kong (45 ms)"), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.sfc_profile_creation_failed), ShadowToast.getTextOfLatestToast());
        // Nothing was written: the list and the card count are unchanged.
        assertEquals(NAMES, router.sfcProfileNames());
        assertEquals(3, cards().getAdapter().getItemCount());
    }

    /** Leaves the screen as soon as the tap just made is handled, before the router can answer, and comes back. */
    private void leaveAndComeBack() {
        // Posted rather than called, so the pause and stop run right after the work already queued
        // by the tap, before the router's answer can be handled.
        new Handler(Looper.getMainLooper()).post(() -> controller.pause().stop());
        idle();
        controller.restart().resume();
    }

    @Test
    public void createAndRemoveWorkAgainAfterLeavingTheScreenBeforeTheRouterAnswered() {
        openSfcCards(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        // performClick() without idle(), so the create is still pending when the screen is left.
        pickLocation("Hong Kong (45 ms)").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        leaveAndComeBack();
        // The first create never reached the router.
        assertEquals(NAMES, router.sfcProfileNames());
        // After coming back, the same create must work again.
        press(pickLocation("Hong Kong (45 ms)"), DialogInterface.BUTTON_POSITIVE);
        waitUntil("the new card", () -> cards().getAdapter().getItemCount() == 4);

        // Only the original relay card shows exactly "SFC-RLY"; its remove is left pending the
        // same way.
        row(cards(), "SFC-RLY").performLongClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        leaveAndComeBack();
        row(cards(), "SFC-RLY").performLongClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // The relay profile has no tunnel chain, so only it goes: SFC-SG, SFC-RLY, SFC-SG, SFC-HK
        // becomes three profiles.
        waitUntil("three cards", () -> cards().getAdapter().getItemCount() == 3);
        assertEquals(List.of("SFC-SG", "SFC-SG", "SFC-HK"), router.sfcProfileNames());
    }

    @Test
    public void removeAsksFirstThenDropsTheProfileAndItsCard() {
        openSfcCards(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        // A long press asks for confirmation; the negative button must leave all three profiles.
        row(cards(), SG1).performLongClick();
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(NAMES, router.sfcProfileNames());
        assertEquals(3, cards().getAdapter().getItemCount());
        // SG and its sub-tunnel go together; then the relay, which leaves the hint.
        row(cards(), SG1).performLongClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil("one card", () -> cards().getAdapter().getItemCount() == 1);
        assertEquals(List.of("SFC-RLY"), router.sfcProfileNames());
        row(cards(), "SFC-RLY").performLongClick();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // With no profiles left, the empty list gives way to the hint.
        waitUntil("the hint", () -> screenTexts().contains("Tap + to create a SpeedFusion Cloud profile (up to 3)."));
        assertEquals(List.of(), router.sfcProfileNames());
        assertEquals(0, cards().getAdapter().getItemCount());
    }

    @Test
    public void editAddsAndRemovesClientsAccessPointsAndServices() {
        openSfcCards(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        // Bob-Phone (3C:22:FB:10:20:30) joins profile 1's clients; nothing is sent until Save.
        tap(available(editorTab(SG1, "Clients", MainDeviceDetailsSpeedFusionCloudClientFragment.class)), "Bob-Phone");
        AlertDialog ssid = ssidDialog(editorTab(null, "Access Points", MainDeviceDetailsSpeedFusionCloudAPFragment.class), "Guest-WiFi");
        // The SSID dialog opens prefilled with the reference SSID and the location name.
        assertEquals("Guest-WiFi (Singapore)", ssid(ssid).getText().toString());
        ssid(ssid).setText("Guest-SFC");
        press(ssid, DialogInterface.BUTTON_POSITIVE);
        tap(available(editorTab(null, "Services", MainDeviceDetailsSpeedFusionCloudServiceFragment.class)), "Webex");
        save();
        // Each section grew by one: 2 clients, 2 access points, 2 services.
        waitUntil("the new counts", () -> texts(cards()).contains("2 client(s), 2 access point(s), 2 service(s)"));
        // sfcAssignments() reads only applied state, so these pass only once the app has also sent
        // cmd.config.apply after the update.
        assertEquals(Map.of("A4:BB:CC:00:11:01", "SG-1", "00:1B:44:11:3A:B7", "SG-2", "3C:22:FB:10:20:30", "SG-1"), router.sfcAssignments("client"));
        // Guest-SFC is stored under the name typed in the dialog, not under its reference SSID
        // Guest-WiFi.
        assertEquals(Map.of("Office-WiFi-SFC", "SG-1", "Guest-SFC", "SG-1"), router.sfcAssignments("accessPoint"));
        assertEquals(Map.of("MSOF", "SG-1", "ZOOM", "SG-2", "WEBX", "SG-1"), router.sfcAssignments("saas"));

        // Closing Alice-Laptop's chip removes A4:BB:CC:00:11:01 from SG-1.
        chip(editorTab(SG1, "Clients", MainDeviceDetailsSpeedFusionCloudClientFragment.class), "Alice-Laptop").performCloseIconClick();
        save();
        waitUntil("the client count", () -> texts(cards()).contains("1 client(s), 2 access point(s), 2 service(s)"));
        // Only that client went; NAS on SG-2 and Bob-Phone stay.
        assertEquals(Map.of("00:1B:44:11:3A:B7", "SG-2", "3C:22:FB:10:20:30", "SG-1"), router.sfcAssignments("client"));
    }

    @Test
    public void editBuildsItsTabsWhenShownAgainAfterLeavingBeforeTheyWereFetched() {
        openSfcCards(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        // Opens the editor and leaves before its data arrives.
        row(cards(), SG1).performClick();
        leaveAndComeBack();
        // Once back, the editor must still build its tabs, so the Clients list offers Bob-Phone.
        assertNotNull(row(available(editorTab(null, "Clients", MainDeviceDetailsSpeedFusionCloudClientFragment.class)), "Bob-Phone"));
    }

    @Test
    public void editRefusesBadSsidsAndAsksBeforeDiscarding() {
        openSfcCards(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD);
        // Profile 3 (SG tunnel 2) has no access point of its own.
        MainDeviceDetailsSpeedFusionCloudAPFragment aps = editorTab("SFC-SG (2 - Video)", "Access Points", MainDeviceDetailsSpeedFusionCloudAPFragment.class);
        AlertDialog ssid = ssidDialog(aps, "Guest-WiFi");
        // Guest-SFC is only added in the editor, never saved.
        ssid(ssid).setText("Guest-SFC");
        press(ssid, DialogInterface.BUTTON_POSITIVE);
        ssid = ssidDialog(aps, "Office-WiFi");
        TextInputLayout field = ssid.findViewById(R.id.apTextInputLayout);
        // Each value breaks one rule: 31 characters is too long; Guest-SFC was just added in this
        // editor; Office-WiFi-SFC is SG-1's access point at the router; Office-WiFi is a reference
        // SSID.
        Map<String, Integer> errors = Map.of("0123456789012345678901234567890", R.string.sfc_ap_ssid_too_long,
                "Guest-SFC", R.string.sfc_ap_ssid_duplicated,
                "Office-WiFi-SFC", R.string.sfc_ap_ssid_duplicated_location,
                "Office-WiFi", R.string.sfc_ap_ssid_duplicated_reference);
        // Map.of() has no fixed order; each case stands alone, because setText replaces the whole
        // field.
        for (Map.Entry<String, Integer> error : errors.entrySet()) {
            ssid(ssid).setText(error.getKey());
            assertEquals(context.getString(error.getValue()), field.getError().toString());
            assertFalse(ssid.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        }
        // Cancel leaves the editor with only the unsaved Guest-SFC.
        press(ssid, DialogInterface.BUTTON_NEGATIVE);

        // The unsaved change makes back ask before discarding.
        activity.onBackPressed();
        // ShadowAlertDialog gives the platform android.app.AlertDialog type, which is why press()
        // accepts both dialog kinds.
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(page(MainDeviceDetailsSpeedFusionCloudDialogFragment.class));
        activity.onBackPressed();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming discards the changes and closes the editor.
        assertNull(page(MainDeviceDetailsSpeedFusionCloudDialogFragment.class));
        // Only the assignment the router started with remains, so Guest-SFC never reached it.
        assertEquals(Map.of("Office-WiFi-SFC", "SG-1"), router.sfcAssignments("accessPoint"));
    }
}
