/*
 * Tests the device list end to end. Profiles are saved before launch, MainActivity is started, and
 * the list, edit form, dialogs and menus are driven through their views. Results are read back
 * both from the RecyclerView rows and from the app's profiles file parsed with Simple XML's
 * Persister, so each test checks what the user sees and what the app saved. Row lookups force a
 * fixed layout first, so view holders exist without a real screen. Profiles pointed at the shared
 * router, at a closed port or at a second router started later produce the online, unreachable,
 * login and serial-conflict states.
 */
package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.RouterStandIn.ADMIN_PASSWORD;
import static standin.RouterStandIn.ADMIN_USERNAME;
import static standin.RouterStandIn.MODEL;
import static standin.RouterStandIn.NAME;
import static standin.RouterStandIn.SERIAL;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.ReceivedMessage;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.simpleframework.xml.core.Persister;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import standin.RouterStandIn;

/** Issue 5: the device list jobs J1-J6, J8 and J9, done from MainActivity as a user does them. */
public class DeviceListJobsTest extends JobTestBase {

    @Test
    public void listShowsEachRouterWithItsLiveStatusAndSavesTheLearnedName() throws Exception {
        // Each of the five profiles produces one state: a correct admin login, no credentials, a
        // wrong password, a serial different from the router's, and a port nothing listens on.
        saveProfiles(routerProfile(ADMIN_USERNAME, ADMIN_PASSWORD).build(),
                routerProfile(null, null).setProfileName("NoLogin").build(),
                routerProfile(ADMIN_USERNAME, "wrong").setProfileName("BadPass").build(),
                routerProfile(ADMIN_USERNAME, ADMIN_PASSWORD).setProfileName("Other")
                        .setSerialNumber("1111-2222-3333").build(),
                routerProfile(null, null).setProfileName("Down").setPort(closedPort()).build());
        launch();

        // Rows reach their states independently, so they are checked only once none of them still
        // reads "Connecting…".
        waitUntil("every row past connecting", () -> IntStream.range(0, 5).noneMatch(i -> rowTexts(i).contains("Connecting…")));
        assertEquals(List.of(NAME), rowTexts(0));
        assertEquals(List.of("NoLogin", "Login required"), rowTexts(1));
        assertEquals(List.of("BadPass", "Login failed"), rowTexts(2));
        assertEquals(List.of("Other", "Serial number mismatch"), rowTexts(3));
        assertEquals(List.of("Down", "Router unreachable"), rowTexts(4));
        // The icons go in row order. Login required gets the unknown icon, both a failed login and
        // a serial mismatch get the warning icon, and unreachable gets the error icon.
        int[] icons = {R.drawable.ic_ru_online_24, R.drawable.ic_ru_unknown_24, R.drawable.ic_ru_warning_24,
                R.drawable.ic_ru_warning_24, R.drawable.ic_ru_error_24};
        for (int i = 0; i < icons.length; i++) {
            assertEquals("icon of row " + i, icons[i], icon(i));
        }
        // The first profile was built without setProfileName, yet the stored copy ends up with the
        // router's NAME and SERIAL, which the app took from the router.
        DeviceProfile learned = stored().get(0);
        assertEquals(NAME, learned.getProfilename());
        assertEquals(SERIAL, learned.getSerialNumber().getDisplayString());
    }

    @Test
    public void addButtonOpensTheFormAndASavedRouterConnects() throws Exception {
        launch();
        // The hint overlay shows while the list is empty and is gone once a profile is saved.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mainHintOverlay).getVisibility());
        activity.findViewById(R.id.fab).performClick();
        idle();
        fillForm("Office", "127.0.0.1", router.httpPort(), ADMIN_USERNAME, ADMIN_PASSWORD);
        save();

        // Right after saving, the new row exists and reads "Connecting…". Only the wait below
        // shows it reaching the online state.
        assertEquals(List.of("Office", "Connecting…"), rowTexts(0));
        waitUntil("the new row online", () -> rowTexts(0).equals(List.of("Office")));
        assertNull(fragment(MainDeviceEditDialogFragment.class));
        assertEquals(View.GONE, activity.findViewById(R.id.mainHintOverlay).getVisibility());
        DeviceProfile saved = stored().get(0);
        assertEquals("Office", saved.getProfilename());
        assertEquals(router.httpPort(), saved.getPort());
        // The stored serial is the one read from the router; the form has no serial field.
        assertEquals(SERIAL, saved.getSerialNumber().getDisplayString());
    }

    @Test
    public void addFormWithAnEmptyHostABadPortOrAnExistingConnectionStaysOpenAndSavesNothing() throws Exception {
        saveProfiles(routerProfile(ADMIN_USERNAME, ADMIN_PASSWORD).setProfileName("Office").build());
        launch();
        activity.findViewById(R.id.fab).performClick();
        idle();
        MainDeviceEditDialogFragment form = fragment(MainDeviceEditDialogFragment.class);

        // Three bad submissions are made in the same form. An empty host sets the host error. Port
        // 70000 is above the TCP maximum of 65535, so it sets the port error and clears the host
        // error. The same host and port as "Office" with another password still counts as an
        // existing connection.
        fillForm("New", "", router.httpPort(), ADMIN_USERNAME, ADMIN_PASSWORD);
        save();
        assertEquals(activity.getString(R.string.edit_device_host_error), error(R.id.editDeviceHostTextInputLayout));
        fillForm("New", "127.0.0.1", 70000, ADMIN_USERNAME, ADMIN_PASSWORD);
        save();
        assertNull(error(R.id.editDeviceHostTextInputLayout));
        assertEquals(activity.getString(R.string.edit_device_port_error), error(R.id.editDevicePortTextInputLayout));
        fillForm("New", "127.0.0.1", router.httpPort(), ADMIN_USERNAME, "other");
        save();
        idle();
        assertTrue(screenTexts().contains(activity.getString(R.string.edit_device_duplicate_error)));

        // The form stays open, and neither the list nor the file gains a profile.
        assertTrue(form.isAdded());
        assertEquals(1, deviceList().getAdapter().getItemCount());
        assertEquals(List.of("Office"), storedNames());
    }

    @Test
    public void editIconOpensTheFilledFormAndSavedChangesReconnectTheRow() throws Exception {
        // The closed port makes the row unreachable first. The edit then points the profile at the
        // live router's port.
        saveProfiles(routerProfile(ADMIN_USERNAME, ADMIN_PASSWORD).setProfileName("Office")
                .setPort(closedPort()).build());
        launch();
        waitUntil("unreachable", () -> rowTexts(0).contains("Router unreachable"));

        row(0).findViewById(R.id.editImageButton).performClick();
        idle();
        // The form opens already filled with the row's saved values.
        assertEquals("Office", field(R.id.editDeviceNameEditText));
        assertEquals("127.0.0.1", field(R.id.editDeviceHostEditText));
        fillForm("HQ", "127.0.0.1", router.httpPort(), ADMIN_USERNAME, ADMIN_PASSWORD);
        save();
        waitUntil("the edited row online", () -> rowTexts(0).equals(List.of("HQ")));
        DeviceProfile saved = stored().get(0);
        assertEquals("HQ", saved.getProfilename());
        assertEquals(router.httpPort(), saved.getPort());

        row(0).findViewById(R.id.editImageButton).performClick();
        idle();
        // A change made without Save, followed by Back, brings up the discard question. Confirming
        // closes the form and leaves both the row and the file as "HQ".
        setText(R.id.editDeviceNameEditText, "Changed");
        activity.onBackPressed();
        idle();
        AlertDialog discard = latestDialog();
        assertTrue(texts(discard.getWindow().getDecorView()).contains(activity.getString(R.string.edit_discard_title)));
        discard.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(fragment(MainDeviceEditDialogFragment.class));
        assertEquals(List.of("HQ"), rowTexts(0));
        assertEquals(List.of("HQ"), storedNames());
    }

    @Test
    public void signInAsksForCredentialsRetriesAfterAWrongPasswordAndOpensTheRouter() throws Exception {
        saveProfiles(routerProfile(null, null).setProfileName("Office").build());
        launch();
        waitUntil("login required", () -> rowTexts(0).contains("Login required"));

        row(0).performClick();
        idle();
        AlertDialog login = latestDialog();
        View ok = login.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled until both the username and the password have text.
        assertFalse(ok.isEnabled());
        dialogText(login, R.id.userNameTextInputEditText, ADMIN_USERNAME);
        assertFalse(ok.isEnabled());
        dialogText(login, R.id.passwordTextInputEditText, "wrong");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The wrong password leaves the row at "Login failed" with the warning icon. Tapping the
        // row again opens a new dialog rather than the old one.
        waitUntil("login failed", () -> rowTexts(0).contains("Login failed"));
        assertEquals(R.drawable.ic_ru_warning_24, icon(0));

        row(0).performClick();
        idle();
        AlertDialog again = latestDialog();
        assertTrue(again != login && again.isShowing());
        // Only the password is typed this time. OK must still be enabled to go on, so the new
        // dialog has to hold the username already.
        dialogText(again, R.id.passwordTextInputEditText, ADMIN_PASSWORD);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the router's details", () -> fragment(MainDeviceDetailsTabbedRootFragment.class) != null);
        assertEquals("Office", title());
        DeviceProfile saved = stored().get(0);
        // Credentials typed into the dialog are not written to the profile, which still has no
        // username or password.
        assertFalse(saved.hasSavedUsername());
        assertFalse(saved.hasSavedEncryptedPassword());
    }

    @Test
    public void serialConflictCreatesACopyWithTheRouterSerialAndThenOffersTheMatchingProfile() throws Exception {
        saveProfiles(routerProfile(ADMIN_USERNAME, ADMIN_PASSWORD).setProfileName("Office")
                .setSerialNumber("1111-2222-3333").build());
        launch();
        waitUntil("the conflict", () -> rowTexts(0).contains("Serial number mismatch"));

        row(0).performClick();
        idle();
        AlertDialog conflict = latestDialog();
        // Group 0 holds the warning text and the saved serial, and group 1 holds the router's name
        // and model. The groups are opened one at a time before their texts are read.
        ExpandableListView details = conflict.findViewById(R.id.expandableListView);
        details.expandGroup(0);
        idle();
        assertTrue(texts(conflict.getWindow().getDecorView()).containsAll(
                List.of(activity.getString(R.string.wrongserialwarning), "1111-2222-3333")));
        details.collapseGroup(0);
        details.expandGroup(1);
        idle();
        assertTrue(texts(details).containsAll(List.of(NAME, MODEL)));
        Button create = conflict.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.createnewfromsetting), create.getText().toString());
        // The positive button adds a second profile, "Copy of Office", which carries the router's
        // serial and comes online as row 1.
        create.performClick();
        waitUntil("the copy online", () -> deviceList().getAdapter().getItemCount() == 2
                && rowTexts(1).equals(List.of("Copy of Office")));
        DeviceProfile copy = stored().get(1);
        assertEquals("Copy of Office", copy.getProfilename());
        assertEquals(SERIAL, copy.getSerialNumber().getDisplayString());

        // Once a matching copy exists, tapping the original row offers to view that copy instead,
        // and doing so opens the copy's details.
        row(0).performClick();
        idle();
        Button view = latestDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.conflict_action_view_device), view.getText().toString());
        view.performClick();
        idle();
        assertNotNull(fragment(MainDeviceDetailsTabbedRootFragment.class));
        assertEquals("Copy of Office", title());
    }

    @Test
    public void unreachableRowReconnectsWhenTappedOnceTheRouterListens() throws Exception {
        // closedPort has already closed its socket, so this port stays free for the second router
        // to bind later.
        int port = closedPort();
        saveProfiles(routerProfile(ADMIN_USERNAME, ADMIN_PASSWORD).setProfileName("Office")
                .setPort(port).build());
        launch();
        waitUntil("unreachable", () -> rowTexts(0).contains("Router unreachable"));
        assertEquals(R.drawable.ic_ru_error_24, icon(0));

        RouterStandIn late = new RouterStandIn(port, 0);
        late.start();
        try {
            // The tap reconnects the row at once, so it reads "Connecting…" before the details
            // open.
            row(0).performClick();
            assertEquals(List.of("Office", "Connecting…"), rowTexts(0));
            waitUntil("the router's details", () -> fragment(MainDeviceDetailsTabbedRootFragment.class) != null);
            // Coming back shows the row online, and the router's serial has been stored for the
            // profile.
            activity.onBackPressed();
            idle();
            assertEquals(List.of("Office"), rowTexts(0));
            assertEquals(R.drawable.ic_ru_online_24, icon(0));
            assertEquals(SERIAL, stored().get(0).getSerialNumber().getDisplayString());
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            late.stop();
        }
    }

    @Test
    public void longPressEntersEditModeWhereSelectAllAndADraggedRowKeepTheNewOrder() throws Exception {
        saveProfiles(routerProfile(null, null).setProfileName("A").build(),
                routerProfile(null, null).setProfileName("B").build(),
                routerProfile(null, null).setProfileName("C").build());
        launch();

        // A long press enters edit mode and selects the pressed row, so the title shows a count of
        // 1. Select all raises the count to 3 and checks every row's box.
        assertTrue(row(0).performLongClick());
        idle();
        assertEquals("1", title());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_select_all).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_select_all);
        idle();
        assertEquals("3", title());
        assertTrue(((CheckBox) row(2).findViewById(R.id.arrangeProfileCheckBox)).isChecked());

        // Moving A from position 0 to 2 and then leaving edit mode with Back gives B, C, A both on
        // screen and in the file.
        drag(0, 2);
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.device_list_title), title());
        assertEquals(List.of("B", "C", "A"), List.of(rowTexts(0).get(0), rowTexts(1).get(0), rowTexts(2).get(0)));
        assertEquals(List.of("B", "C", "A"), storedNames());
    }

    @Test
    public void removeDropsTheSelectedProfilesAndTheirMessagesAndCancelKeepsThem() throws Exception {
        // B and C are the same router: its messages stay while C does.
        saveProfiles(routerProfile(null, null).setProfileName("A").setSerialNumber("AAAA-0000-0001").build(),
                routerProfile(null, null).setProfileName("B").setSerialNumber("CCCC-0000-0003").build(),
                routerProfile(null, null).setProfileName("C").setSerialNumber("CCCC-0000-0003").build());
        launch();
        // One message is added for A's serial and one for the serial B and C share. The
        // notification button on A's row shows that A has a message.
        MessageManager.addDeviceMessage(context, new ReceivedMessage(null, 1, 1, "2026-12-12 07:00:00", "AAAA-0000-0001", "WAN down"));
        MessageManager.addDeviceMessage(context, new ReceivedMessage(null, 2, 1, "2026-12-12 07:01:00", "CCCC-0000-0003", "WAN up"));
        idle();
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.notificationImageButton).getVisibility());

        // The long press selects A and the click adds B, giving a count of 2.
        row(0).performLongClick();
        idle();
        row(1).performClick();
        assertEquals("2", title());
        shadowOf(activity).clickMenuItem(R.id.action_remove);
        idle();
        // The negative button cancels, so all three profiles stay.
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(3, deviceList().getAdapter().getItemCount());
        assertEquals(List.of("A", "B", "C"), storedNames());

        shadowOf(activity).clickMenuItem(R.id.action_remove);
        idle();
        AlertDialog confirm = latestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains(activity.getString(R.string.remove_selected_profiles)));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A and B are removed and only C remains. Only the shared serial, stored without dashes,
        // still has event log messages, because C keeps it while A's are dropped.
        assertEquals(1, deviceList().getAdapter().getItemCount());
        assertEquals(List.of("C", "Login required"), rowTexts(0));
        assertEquals(List.of("C"), storedNames());
        assertEquals(Set.of("CCCC00000003"), Set.copyOf(DatabaseManager.getInstance(context).getSerialsWithEventLogMessages()));
    }

    // ---- helpers ----

    private String title() {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(((CollapsingToolbarLayout) activity.findViewById(R.id.collapsingToolbarLayout)).getTitle());
    }

    /** Drags a row by its handle to another position and lets go, as a finger on the screen does. */
    private void drag(int from, int to) {
        RecyclerView list = deviceList();
        View handle = row(from).findViewById(R.id.arrangeDragHandleImageView);
        // Adding the row's offset in the list to the handle's offset in the row gives the handle's
        // centre in list coordinates.
        float x = row(from).getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
        // Each step is a quarter of a row, and the loop sends 4 steps per row plus 2 more.
        // Dragging from 0 to 2 makes 10 moves, or 2.5 rows down, which carries the row past the
        // middle of the target.
        float step = row(from).getHeight() / 4f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= Math.abs(to - from) * 4 + 2; i++) {
            y += Math.signum(to - from) * step;
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 20L * i, MotionEvent.ACTION_MOVE, x, y, 0));
            // row() measures and lays out the list again, so rows move into place between moves as
            // they would on a real screen.
            row(from);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, y, 0));
        // One second of idling lets the work posted by the release run before the order is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    private static int closedPort() throws Exception {
        // Port 0 makes the system pick a free port. Closing the socket leaves nothing listening
        // there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The profiles as the app stored them in its profiles file. */
    private List<DeviceProfile> stored() throws Exception {
        // This reads the app's appprofiles.xml from its files directory, deserialised by Persister
        // into DeviceProfileManager.
        return new Persister().read(DeviceProfileManager.class, context.getFileStreamPath("appprofiles.xml")).getProfiles();
    }

    private List<String> storedNames() throws Exception {
        return stored().stream().map(DeviceProfile::getProfilename).collect(Collectors.toList());
    }

    private View row(int position) {
        RecyclerView list = deviceList();
        // Measuring and laying out the list at an exact 480 by 1600 before each lookup makes it
        // bind the visible positions. A position outside that area finds no view holder, and
        // reading itemView then throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> rowTexts(int position) {
        return texts(row(position));
    }

    private int icon(int position) {
        // The comparison uses the resource id that Robolectric records for the drawable, not the
        // drawable object itself.
        return shadowOf(((ImageView) row(position).findViewById(R.id.statusImageView)).getDrawable()).getCreatedFromResId();
    }

    private View formView() {
        // requireView throws when the form is not shown, so form helpers fail at once if it
        // closed.
        return fragment(MainDeviceEditDialogFragment.class).requireView();
    }

    private void setText(int id, String text) {
        ((TextView) formView().findViewById(id)).setText(text);
    }

    private String field(int id) {
        return ((TextView) formView().findViewById(id)).getText().toString();
    }

    private String error(int layoutId) {
        CharSequence error = ((TextInputLayout) formView().findViewById(layoutId)).getError();
        // Null is returned when no error is set, which lets a test confirm that an error was
        // cleared.
        return error != null ? error.toString() : null;
    }

    private void fillForm(String name, String host, int port, String username, String password) {
        setText(R.id.editDeviceNameEditText, name);
        setText(R.id.editDeviceHostEditText, host);
        // The port is entered as text, so out-of-range numbers such as 70000 reach the form's own
        // validation.
        setText(R.id.editDevicePortEditText, String.valueOf(port));
        setText(R.id.editDeviceUsernameEditText, username);
        setText(R.id.editDevicePasswordEditText, password);
    }

    /** Taps Save in the form's toolbar. */
    private void save() {
        ((Toolbar) formView().findViewById(R.id.dialogToolbar)).getMenu().performIdentifierAction(R.id.action_save, 0);
    }

    /**
     * setText runs the field's text watchers just as typing would, and the OK-button checks depend
     * on them.
     */
    private static void dialogText(AlertDialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }
}
