/*
 * Drives the export job of the device list and the import job of ImportActivity end to end. For
 * export, the test enters edit mode, ticks every row and confirms Export. It then answers the
 * document picker request with a document, a cancel or a URI the resolver cannot open, and waits
 * for the toast. The exported file is read back with DeviceProfileManager.dataImport. Import tests
 * write an export with dataExport and FileUtil.write, start ImportActivity on it with an
 * ACTION_VIEW intent and read the texts of the dialog it shows.
 */
package com.dralenia.android.routerutility.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.dralenia.android.routerutility.TestDocuments.document;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.service.ActionManager;
import com.dralenia.android.routerutility.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.RouterStandIn;

public class ExportImportJobsTest extends JobTestBase {
    private ImportActivity importActivity;

    /**
     * Uses the admin credentials and RouterStandIn.SERIAL, so the export test can check that this
     * profile's session password survives the round trip.
     */
    private DeviceProfile office() {
        return routerProfile(RouterStandIn.ADMIN_USERNAME, RouterStandIn.ADMIN_PASSWORD)
                .setProfileName("Office").setSerialNumber(RouterStandIn.SERIAL).build();
    }

    /**
     * Uses the user credentials and a serial of its own, so the two saved profiles are distinct
     * routers.
     */
    private DeviceProfile home() {
        return routerProfile(RouterStandIn.USER_USERNAME, RouterStandIn.USER_PASSWORD)
                .setProfileName("Home").setSerialNumber("1111-2222-3333").build();
    }


    /**
     * Gives the visible texts of the newest dialog, or an empty list once that dialog has been
     * dismissed.
     */
    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps a menu item the toolbar shows. */
    private void tapMenu(int id) {
        // Asserting visibility first makes the test fail when the item is hidden, since a user
        // could not tap it then.
        assertTrue(menu().findItem(id).isVisible());
        menu().performIdentifierAction(id, 0);
        // Runs the main looper so the work the menu action posts, such as showing a dialog, is
        // done before the caller goes on.
        idle();
    }

    /** Edit mode, every row ticked, Export, confirm: returns the picker request. */
    private Intent pickExportDocument() {
        tapMenu(R.id.action_edit);
        // Clicks each adapter position once; this needs every row laid out, or
        // findViewHolderForAdapterPosition gives no holder.
        for (int i = 0; i < deviceList().getAdapter().getItemCount(); i++) {
            deviceList().findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        tapMenu(R.id.action_export);
        // The positive button of the confirmation dialog makes the activity start the document
        // picker for a result, which the shadow records.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The recorded request is what the tests later hand back through receiveResult, as the
        // picker would.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void waitForToast(int resId) {
        String text = context.getString(resId);
        // The export finishes off the main thread, so the latest toast is polled until it shows
        // the expected resource string.
        waitUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private boolean inEditMode() {
        // Edit mode is judged by the Export item being visible, the same item tapMenu needs
        // visible after action_edit.
        return menu().findItem(R.id.action_export).isVisible();
    }

    @Test
    public void exportWritesTheSelectedRoutersToTheChosenDocument() throws Exception {
        saveProfiles(office(), home());
        launch();
        Intent request = pickExportDocument();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("DeviceList.rudl", request.getStringExtra(Intent.EXTRA_TITLE));

        // Gives a document the resolver can open, which stands for the file the user picks.
        Uri uri = document(context, "DeviceList.rudl");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        waitForToast(R.string.export_success_message);
        // A finished export must also leave edit mode.
        assertFalse(inEditMode());
        List<DeviceProfile> exported = DeviceProfileManager.dataImport(context.getContentResolver(), uri);
        // Profiles come back in the order of the list that was exported.
        assertEquals(Arrays.asList("Office", "Home"),
                Arrays.asList(exported.get(0).getProfilename(), exported.get(1).getProfilename()));
        assertEquals(RouterStandIn.ADMIN_PASSWORD, exported.get(0).getSessionPassword());
    }

    @Test
    public void exportFinishingAfterTheScreenIsRecreatedStillReportsIt() throws Exception {
        saveProfiles(office());
        launch();
        shadowOf(activity).receiveResult(pickExportDocument(), Activity.RESULT_OK, new Intent().setData(document(context, "DeviceList.rudl")));
        // The success toast must still appear after the activity is replaced by a new instance
        // mid-export.
        activity = controller.recreate().get();
        waitForToast(R.string.export_success_message);
    }

    @Test
    public void exportReportsACancelledPickerAndAnUnwritableDocument() {
        saveProfiles(office());
        launch();
        // A cancelled picker returns no data intent.
        shadowOf(activity).receiveResult(pickExportDocument(), Activity.RESULT_CANCELED, null);
        waitForToast(R.string.export_cancelled);
        assertFalse(inEditMode());

        // A document whose provider is gone: the resolver cannot open it.
        Uri gone = Uri.parse("content://com.example.gone.documents/document/DeviceList.rudl");
        shadowOf(activity).receiveResult(pickExportDocument(), Activity.RESULT_OK, new Intent().setData(gone));
        waitForToast(R.string.export_failed);
        assertFalse(inEditMode());
    }

    /** Starts ImportActivity on the file as a file manager would, and waits for its answer. */
    private List<String> importFile(Uri uri) {
        // ShadowDialog keeps the dialogs of earlier imports in the same test, so the wait counts
        // from the current size: two more means the loading dialog plus the answer.
        int shown = ShadowDialog.getShownDialogs().size();
        // setup() runs the activity through create, start and resume with the file's URI as intent
        // data.
        importActivity = Robolectric.buildActivity(ImportActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        // The loading dialog, then the answer.
        waitUntil("the import result", () -> ShadowDialog.getShownDialogs().size() == shown + 2);
        return dialogTexts();
    }

    private Uri exportedFile(DeviceProfile... profiles) throws Exception {
        Uri uri = document(context, "DeviceList.rudl");
        // The file holds exactly what dataExport gives for these profiles; with no profiles it is
        // an export with no devices.
        FileUtil.write(context.getContentResolver(), uri, DeviceProfileManager.dataExport(Arrays.asList(profiles)));
        return uri;
    }

    @Test
    public void importAddsTheRoutersOfAnExportAndViewListsThem() throws Exception {
        Uri uri = exportedFile(office(), home());
        // The first answer asks to confirm the import and carries the count, for example "2 " and
        // the suffix for two profiles.
        assertTrue(importFile(uri).contains("2 " + context.getString(R.string.import_dialog_message_suffix)));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the success dialog repeats the count with its own suffix.
        assertTrue(dialogTexts().contains("2 " + context.getString(R.string.import_success_message_suffix)));
        // Dropping the instance makes getInstance load from storage, so the count proves the
        // profiles were saved and not only held in memory.
        DeviceProfileManager.destroyInstance();
        assertEquals(2, DeviceProfileManager.getInstance(context).size());

        // Closing the success dialog starts MainActivity with ACTION_VIEW_DEVICES.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent view = shadowOf(importActivity).getNextStartedActivity();
        assertEquals(ActionManager.ACTION_VIEW_DEVICES, view.getAction());
        // launch sets the target class on the captured intent, so it opens MainActivity as the
        // system would.
        launch(view);
        waitUntil("both rows", () -> screenTexts().containsAll(Arrays.asList("Office", "Home")));
    }

    @Test
    public void importReportsAForeignFileKnownRoutersAndAnEmptyExport() throws Exception {
        // A plain text file under an export's file name must be reported as a failed import.
        Uri notes = document(context, "notes.rudl");
        FileUtil.write(context.getContentResolver(), notes, "Shopping list:\nmilk, bread\n");
        assertTrue(importFile(notes).contains(context.getString(R.string.import_failed_dialog_title)));

        // With both routers already saved, importing them again reports two as already added.
        saveProfiles(office(), home());
        assertTrue(importFile(exportedFile(office(), home()))
                .contains("2 " + context.getString(R.string.import_already_added_message_suffix)));

        assertTrue(importFile(exportedFile()).contains(context.getString(R.string.import_no_device_message)));
    }
}
