/*
 * Lets the user link the device's own Wi-Fi access points to one SpeedFusion Cloud profile, each
 * under its own SSID. onCreate takes the profile's pending access points and matches each to a
 * device Wi-Fi AP status by reference SSID. The device APs are split into linked ones, shown as
 * chips, and unused ones, shown in the recycler view. Tapping an unused AP or a chip opens a
 * dialog that suggests or shows an SSID and checks any edit against three sets: SSIDs linked here,
 * SSIDs used by other profiles and SSIDs already on the device. Saving replaces the old chip with
 * a new access point, and closing a chip puts its AP back at the top of the unused list.
 */
package com.dralenia.android.routerutility.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;

import com.google.android.material.chip.Chip;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;
import com.dralenia.android.routerutility.entity.data.WiFiAPStatus;
import com.dralenia.android.routerutility.util.EmojiHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainDeviceDetailsSpeedFusionCloudAPFragment extends MainDeviceDetailsSpeedFusionCloudAbstractFragment {
    private static final boolean HAS_APPLIED_BUG_24278 = true;
    /**
     * The limit is counted in bytes from getBytes(), which is UTF-8 on Android, so a 4-byte emoji
     * uses up four of the 30.
     */
    private static final int SSID_BYTE_LENGTH_MAX = 30;

    /**
     * Set in onCreateView and read only by the SSID suggestion in dialogs, which open after the
     * view exists.
     */
    EmojiHelper emojiHelper;

    /**
     * Kept from onCreateView so that dialogs opened later can inflate their layout.
     */
    private LayoutInflater inflater;
    private ViewGroup container;
    private MainDeviceDetailsConnectionAPListRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Holds the positive button of the most recently shown dialog so validateInputSSID can enable
     * or disable it while the user types.
     */
    private Button createSSIDDialogPositiveButton = null;

    /**
     * SSIDs of the linked access points, used for duplicate checks; every add or remove on
     * linkedAccessPointArrayList must be mirrored here.
     */
    private final ArraySet<String> linkedSSIDSet = new ArraySet<>();

    ArrayList<SpeedFusionCloud.AccessPoint> linkedAccessPointArrayList = new ArrayList<>();
    /**
     * Backing list of the recycler adapter, so each change to it is followed by a notify call on
     * the adapter.
     */
    ArrayList<WiFiAPStatus> unusedWiFiAPStatusArrayList = new ArrayList<>();

    /**
     * SSIDs taken by other profiles, and SSIDs of the device's own APs; both stay null when
     * onCreate finds no SpeedFusion Cloud data.
     */
    private ArraySet<String> reservedSpeedFusionCloudSSIDSet;
    private ArraySet<String> deviceSSIDSet;

    /**
     * Only the device UUID and the profile key go into the arguments; the base onCreate loads the
     * data again from them.
     */
    public static MainDeviceDetailsSpeedFusionCloudAPFragment newInstance(String uuid, SpeedFusionCloud.Profile sfcProfile) {
        MainDeviceDetailsSpeedFusionCloudAPFragment fragment = new MainDeviceDetailsSpeedFusionCloudAPFragment();
        fragment.setArguments(createBundle(uuid, sfcProfile));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (speedFusionCloud != null && speedFusionCloudProfile != null) {
            reservedSpeedFusionCloudSSIDSet = createReservedSpeedFusionCloudSSIDSet(speedFusionCloud, speedFusionCloudProfile);
            deviceSSIDSet = createDeviceSSIDSet(speedFusionCloud);

            // updateAPLists attaches the device AP statuses that updateAPListWarning then tests
            // for null, so the two calls must run in this order.
            linkedAccessPointArrayList = speedFusionCloudProfile.getPendingAccessPointArrayList();
            updateAPLists(speedFusionCloud, linkedSSIDSet, linkedAccessPointArrayList, unusedWiFiAPStatusArrayList);
            updateAPListWarning(linkedAccessPointArrayList, reservedSpeedFusionCloudSSIDSet, deviceSSIDSet);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Set before any chip is added, because every appendChipGroupItem refreshes the empty hint
        // from this value.
        setChipGroupEmptyMessage(R.string.sfc_ap_empty_hint);

        this.inflater = inflater;
        this.container = container;

        chipGroupTitleTextView.setText(R.string.sfc_ap_title);
        chipGroupMessageTextView.setText(R.string.sfc_ap_description);
        recyclerViewTitleTextView.setText(R.string.sfc_ap_available);

        // Each call also stores its chip in the access point's tag, which the edit dialog later
        // uses to remove that chip.
        for (SpeedFusionCloud.AccessPoint accessPoint : linkedAccessPointArrayList) {
            appendChipGroupItem(accessPoint);
        }

        recyclerViewAdapter = new MainDeviceDetailsConnectionAPListRecyclerViewAdapter(
                unusedWiFiAPStatusArrayList,
                true,
                new MainDeviceDetailsConnectionAPListRecyclerViewAdapter.Listener() {
                    @Override
                    public void onWiFiApStatusClicked(WiFiAPStatus wiFiAPStatus) {
                        showCreateSSIDDialog(wiFiAPStatus);
                    }
                }
        );
        recyclerView.setAdapter(recyclerViewAdapter);
        setRecyclerViewEmptyMessage(R.string.sfc_ap_no_ssid);
        // Obtained from the application context so the helper is not tied to this activity.
        emojiHelper = EmojiHelper.getInstance(activity.getApplicationContext());
        return view;
    }

    private void appendChipGroupItem(SpeedFusionCloud.AccessPoint accessPoint) {
        // A resource id of 0, set by updateAPListWarning when nothing is wrong, leaves the chip
        // with no warning.
        String warningMessage = accessPoint.getWarningMessageResId() > 0 ? activity.getResources().getString(accessPoint.getWarningMessageResId()) : null;
        Chip chip = super.appendChipGroupItem(accessPoint.getSSID(), warningMessage, accessPoint, new OnClickListener() {
            @Override
            public void onChipClicked(Object tag) {
                showEditSSIDDialog(accessPoint);
            }

            @Override
            public void onChipClosed(Object tag) {
                linkedAccessPointArrayList.remove(accessPoint);
                linkedSSIDSet.remove(accessPoint.getSSID());
                if (accessPoint.getWiFiAPStatus() != null) {
                    unusedWiFiAPStatusArrayList.add(0, accessPoint.getWiFiAPStatus());
                    recyclerViewAdapter.notifyItemInserted(0);
                    recyclerView.scrollToPosition(0);
                    updateRecyclerViewEmptyMessage();
                }
            }
        });
        accessPoint.setTag(chip);
    }

    /**
     * Collects the SSIDs of the access points of every profile except the current one, which is
     * matched by key string. For example, with this profile A and another profile B that holds
     * "Home (Paris)", the result is {"Home (Paris)"}.
     */
    private static ArraySet<String> createReservedSpeedFusionCloudSSIDSet(
            SpeedFusionCloud speedFusionCloud, SpeedFusionCloud.Profile speedFusionCloudProfile
    ) {
        ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> profileKeyAPListMap = speedFusionCloud.getProfileKeyAPListMap();
        ArraySet<String> reservedSpeedFusionCloudSSIDSet = new ArraySet<>();
        if (profileKeyAPListMap != null) {
            for (String profileKey : profileKeyAPListMap.keySet()) {
                if (!profileKey.equals(speedFusionCloudProfile.getKeyString())) {
                    ArrayList<SpeedFusionCloud.AccessPoint> accessPointArrayList = profileKeyAPListMap.get(profileKey);
                    if (accessPointArrayList != null) {
                        for (SpeedFusionCloud.AccessPoint accessPoint : accessPointArrayList) {
                            String ssid = accessPoint.getSSID();
                            reservedSpeedFusionCloudSSIDSet.add(ssid);
                        }
                    }
                }
            }
        }
        return reservedSpeedFusionCloudSSIDSet;
    }

    /**
     * Device APs that share an SSID collapse into a single entry.
     */
    private static ArraySet<String> createDeviceSSIDSet(SpeedFusionCloud speedFusionCloud) {
        ArraySet<String> deviceSSIDSet = new ArraySet<>();
        List<WiFiAPStatus> wiFiAPStatusList = speedFusionCloud.getWiFiAPStatusList();
        if (wiFiAPStatusList != null) {
            for (WiFiAPStatus wiFiAPStatus : wiFiAPStatusList) {
                String ssid = wiFiAPStatus.getSSID();
                deviceSSIDSet.add(ssid);
            }
        }
        return deviceSSIDSet;
    }

    private static void updateAPLists(
            SpeedFusionCloud speedFusionCloud,
            ArraySet<String> linkedSSIDSet,
            ArrayList<SpeedFusionCloud.AccessPoint> linkedAccessPointArrayList,
            ArrayList<WiFiAPStatus> unusedWiFiAPStatusArrayList
    ) {
        // If two device APs share an SSID, the later one wins in this map.
        List<WiFiAPStatus> wiFiAPStatusList = speedFusionCloud.getWiFiAPStatusList();
        ArrayMap<String, WiFiAPStatus> wiFiAPStatusArrayMap = new ArrayMap<>();
        if (wiFiAPStatusList != null) {
            for (WiFiAPStatus wiFiAPStatus : wiFiAPStatusList) {
                wiFiAPStatusArrayMap.put(wiFiAPStatus.getSSID(), wiFiAPStatus);
            }
        }

        // APs already linked to the profile are not listed as unused
        unusedWiFiAPStatusArrayList.clear();
        if (wiFiAPStatusList != null) {
            unusedWiFiAPStatusArrayList.addAll(wiFiAPStatusList);
        }
        // A linked point whose reference SSID matches no device AP keeps the status it already
        // had, but its SSID still goes into linkedSSIDSet. The remove call uses equals and drops
        // one matching entry.
        for (SpeedFusionCloud.AccessPoint accessPoint : linkedAccessPointArrayList) {
            String referenceSSID = accessPoint.getReferenceSSID();
            WiFiAPStatus wiFiAPStatus = wiFiAPStatusArrayMap.get(referenceSSID);
            if (wiFiAPStatus != null) {
                accessPoint.setWiFiAPStatus(wiFiAPStatus);
            }
            linkedSSIDSet.add(accessPoint.getSSID());
            unusedWiFiAPStatusArrayList.remove(wiFiAPStatus);
        }
    }

    private static void updateAPListWarning(
            ArrayList<SpeedFusionCloud.AccessPoint> linkedAccessPointArrayList,
            ArraySet<String> reservedSpeedFusionCloudSSIDSet,
            ArraySet<String> deviceSSIDSet
    ) {
        // Only one warning is kept, by precedence: missing reference AP first, then a clash with
        // another profile's SSID, then a clash with a device SSID. 0 clears any earlier warning.
        for (SpeedFusionCloud.AccessPoint accessPoint : linkedAccessPointArrayList) {
            String ssid = accessPoint.getSSID();
            int warningMessageResId = 0;
            WiFiAPStatus wiFiAPStatus = accessPoint.getWiFiAPStatus();
            if (wiFiAPStatus == null) {
                warningMessageResId = R.string.sfc_ap_ssid_no_reference;
            } else if (reservedSpeedFusionCloudSSIDSet.contains(ssid)) {
                warningMessageResId = R.string.sfc_ap_ssid_duplicated_location;
            } else if (deviceSSIDSet.contains(ssid)) {
                warningMessageResId = R.string.sfc_ap_ssid_duplicated_reference;
            }
            accessPoint.setWarningMessageResId(warningMessageResId);
        }
    }

    /**
     * Builds "ref (loc)", where loc is the profile name for a relay and the city name otherwise.
     * While the result is taken, it moves to "ref (loc) 1" up to 99. While it is over 30 bytes, it
     * trims ref by the last index from createCharIndexArray, or trims loc by one char once ref is
     * down to 5 bytes or one index. It returns "" when neither can shrink. For example, ref
     * "MyHomeNetwork2G" and loc "Amsterdam" give 27 bytes. If that is taken, " 1" brings it to 29,
     * and " 10" reaches exactly 30, which still fits.
     */
    private static String getSuggestedAccessPointSSID(
            EmojiHelper emojiHelper,
            SpeedFusionCloud.Profile profileValues,
            String referenceSSID,
            ArraySet<String> linkedSSIDSet,
            ArraySet<String> reservedSpeedFusionCloudSSIDSet,
            ArraySet<String> deviceSSIDSet
    ) {
        final String format = "%s (%s)";
        final String formatCopy = "%s (%s) %d";

        String sfcLocName = profileValues.isRelay() ? profileValues.getName() : profileValues.getCityName();
        String suggestedSSID = referenceSSID;
        ArrayList<Integer> remainingCharIndexes = emojiHelper.createCharIndexArray(suggestedSSID);

        int copyNumber = 0;
        String combinedSSID;
        while (true) {
            if (copyNumber >= 1) {
                combinedSSID = String.format(Locale.getDefault(), formatCopy, suggestedSSID, sfcLocName, copyNumber);
            } else {
                combinedSSID = String.format(format, suggestedSSID, sfcLocName);
            }

            if (combinedSSID.getBytes().length > SSID_BYTE_LENGTH_MAX) {
                // Trimming keeps the current copy number, and the shorter name is checked again
                // from the top of the loop.
                if (remainingCharIndexes.size() > 1 && suggestedSSID.getBytes().length > 5) {
                    int lastIndex = remainingCharIndexes.remove(remainingCharIndexes.size() - 1);
                    suggestedSSID = suggestedSSID.substring(0, lastIndex);
                } else if (sfcLocName.length() > 1) {
                    sfcLocName = sfcLocName.substring(0, sfcLocName.length() - 1);
                } else {
                    // Fail to craft a suggested SSID
                    combinedSSID = "";
                    break;
                }
            } else if (linkedSSIDSet.contains(combinedSSID) || reservedSpeedFusionCloudSSIDSet.contains(combinedSSID) || deviceSSIDSet.contains(combinedSSID)) {
                // The copy number only starts once the plain form collides. A name already taken
                // by this profile, another profile or by the device moves from "ref (loc)" to
                // "ref (loc) 1", and so on.
                if (++copyNumber > 99) {
                    // Fail to craft a suggested SSID
                    combinedSSID = "";
                    break;
                }
            } else {
                // A new SSID is crafted
                break;
            }
        }
        return combinedSSID;
    }

    /**
     * Checks run only when the input differs from currentSSID, which is null for a new point, so
     * every input is checked then. The order is byte length, this profile, other profiles, then
     * device SSIDs. Add/Save is enabled only for a changed, non-empty input with no error. An edit
     * typed back to its original SSID therefore shows no error but keeps Save disabled.
     */
    private void validateInputSSID(String inputSSID, TextInputLayout ssidDialogTextInputLayout, String currentSSID) {
        int ssidDialogErrorMsgRes = 0;
        boolean isSSIDChanged = !TextUtils.equals(inputSSID, currentSSID);
        if (isSSIDChanged) {
            if (inputSSID.getBytes().length > SSID_BYTE_LENGTH_MAX) {
                ssidDialogErrorMsgRes = R.string.sfc_ap_ssid_too_long;
            } else if (linkedSSIDSet.contains(inputSSID)) {
                ssidDialogErrorMsgRes = R.string.sfc_ap_ssid_duplicated;
            } else if (reservedSpeedFusionCloudSSIDSet.contains(inputSSID)) {
                ssidDialogErrorMsgRes = R.string.sfc_ap_ssid_duplicated_location;
            } else if (deviceSSIDSet.contains(inputSSID)) {
                ssidDialogErrorMsgRes = R.string.sfc_ap_ssid_duplicated_reference;
            }
        }

        String ssidDialogErrorMessage = null;
        if (ssidDialogErrorMsgRes != 0) {
            ssidDialogErrorMessage = activity.getResources().getString(ssidDialogErrorMsgRes);
        }
        ssidDialogTextInputLayout.setError(ssidDialogErrorMessage);
        // Error display is turned off when there is no message, so the layout drops the error area
        // instead of leaving it empty.
        ssidDialogTextInputLayout.setErrorEnabled(ssidDialogErrorMessage != null);
        if (createSSIDDialogPositiveButton != null) {
            createSSIDDialogPositiveButton.setEnabled(isSSIDChanged && !inputSSID.isEmpty() && ssidDialogErrorMsgRes == 0);
        }
    }

    private void showCreateSSIDDialog(WiFiAPStatus wiFiAPStatus) {
        showSSIDDialog(wiFiAPStatus, null);
    }

    private void showEditSSIDDialog(SpeedFusionCloud.AccessPoint accessPoint) {
        showSSIDDialog(accessPoint.getWiFiAPStatus(), accessPoint);
    }

    private void showSSIDDialog(WiFiAPStatus wiFiAPStatus, SpeedFusionCloud.AccessPoint accessPoint) {
        // A null access point means a device AP was tapped and a new link is being added.
        // Otherwise an existing chip is being edited.
        final boolean isAddingNewAccessPoint = accessPoint == null;

        // Falls back to the access point's stored reference SSID when it has no matching device
        // AP, and to "" when neither exists.
        String referenceSSID = "";
        if (wiFiAPStatus != null) {
            referenceSSID = wiFiAPStatus.getSSID();
        } else if (accessPoint != null) {
            referenceSSID = accessPoint.getReferenceSSID();
        }

        View ssidDialogView = inflater.inflate(R.layout.dialog_device_sfc_ap_edit, container, false);

        TextInputLayout apReferenceSSIDTextInputLayout = ssidDialogView.findViewById(R.id.apReferenceSSIDTextInputLayout);
        TextInputEditText apReferenceSSIDEditText = ssidDialogView.findViewById(R.id.apReferenceSSIDTextInputEditText);

        TextInputLayout apTextInputLayout = ssidDialogView.findViewById(R.id.apTextInputLayout);
        TextInputEditText apEditText = ssidDialogView.findViewById(R.id.apTextInputEditText);

        String originSSID = isAddingNewAccessPoint ? null : accessPoint.getSSID();
        // An existing point shows its current SSID. A new one shows the suggestion, which may be
        // "" if no suggestion fit.
        String displaySSID = originSSID != null ? originSSID : getSuggestedAccessPointSSID(emojiHelper, speedFusionCloudProfile, referenceSSID, linkedSSIDSet, reservedSpeedFusionCloudSSIDSet, deviceSSIDSet);

        apReferenceSSIDEditText.setText(referenceSSID);
        // Removing the key listener makes the reference field read-only while keeping it visible.
        apReferenceSSIDEditText.setKeyListener(null);
        apEditText.setHint(R.string.sfc_ap_dialog_ap_edit_text_hint);
        apEditText.setText(displaySSID);
        apEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit is checked against the SSID the dialog opened with, so the original
                // value itself is never flagged as a duplicate of its own entry.
                validateInputSSID(editable.toString(), apTextInputLayout, originSSID);
            }
        });

        int dialogTitleId = isAddingNewAccessPoint ? R.string.sfc_ap_dialog_title_new : R.string.sfc_ap_dialog_title_edit;
        int dialogPositiveBtnId = isAddingNewAccessPoint ? R.string.action_add : R.string.action_save;
        AlertDialog.Builder ssidDialogBuilder = new AlertDialog.Builder(activity).setTitle(dialogTitleId).setView(ssidDialogView);

        // Without a reference WiFi AP the SSID can only be viewed
        if (wiFiAPStatus != null) {
            ssidDialogBuilder.setPositiveButton(dialogPositiveBtnId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Editable editable = apEditText.getText();
                    String inputSSID = editable != null ? editable.toString() : null;
                    // Guards against an empty input or an unchanged SSID even though the button
                    // state should already prevent both.
                    if (inputSSID == null || inputSSID.isEmpty()) {
                        return;
                    }
                    if (accessPoint != null && inputSSID.equals(accessPoint.getSSID())) {
                        return;
                    }

                    // Remove accessPoint
                    if (accessPoint != null) {
                        // The old chip is removed directly, without its close handler, so its AP
                        // is not pushed back into the unused list. This is the case where the
                        // edited point keeps the same device AP.
                        linkedAccessPointArrayList.remove(accessPoint);
                        linkedSSIDSet.remove(accessPoint.getSSID());
                        Chip chip = (Chip) accessPoint.getTag();
                        if (chip != null) {
                            chipGroup.removeView(chip);
                        }
                    }

                    // Append new accessPoint
                    SpeedFusionCloud.AccessPoint newAccessPoint = new SpeedFusionCloud.AccessPoint(inputSSID, wiFiAPStatus.getSSID());
                    newAccessPoint.setWiFiAPStatus(wiFiAPStatus);
                    linkedAccessPointArrayList.add(newAccessPoint);
                    linkedSSIDSet.add(newAccessPoint.getSSID());
                    // When editing, the AP is already absent from the unused list, so the index is
                    // -1 and the adapter is not notified.
                    int removeUnusedWiFiAPStatusIndex = unusedWiFiAPStatusArrayList.indexOf(wiFiAPStatus);
                    if (removeUnusedWiFiAPStatusIndex >= 0) {
                        unusedWiFiAPStatusArrayList.remove(removeUnusedWiFiAPStatusIndex);
                        recyclerViewAdapter.notifyItemRemoved(removeUnusedWiFiAPStatusIndex);
                    }
                    appendChipGroupItem(newAccessPoint);
                    updateRecyclerViewEmptyMessage();
                }
            }).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
        } else {
            // With no device AP the dialog offers only Close. The reference field shows the error,
            // and the SSID field cannot be edited.
            apReferenceSSIDTextInputLayout.setError(getResources().getString(R.string.sfc_ap_ssid_no_reference));
            apEditText.setEnabled(false);
            ssidDialogBuilder.setNeutralButton(R.string.action_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
        }

        AlertDialog ssidDialog = ssidDialogBuilder.create();

        ssidDialog.show();
        // The button is read only after show(), because the dialog builds its button views when it
        // is first shown.
        createSSIDDialogPositiveButton = ssidDialog.getButton(DialogInterface.BUTTON_POSITIVE);

        apEditText.requestFocus();
        // The text watcher fires only on changes, so the initial text is checked once here. This
        // disables Add when the suggestion is "" or already taken.
        validateInputSSID(displaySSID, apTextInputLayout, originSSID);
    }
}
