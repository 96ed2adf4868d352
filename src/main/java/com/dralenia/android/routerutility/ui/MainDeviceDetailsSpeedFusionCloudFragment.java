/*
 * Shows one router's SpeedFusion Cloud profiles as a card list and lets the user add or remove
 * profiles through dialogs. onCreate looks up the device profile by UUID, takes its command
 * manager and SpeedFusionCloud data (or builds fallback data), and hands that object back to the
 * profile. onCreateView builds the list adapter and the retrieval listener; onStart then starts
 * the command manager's SpeedFusion Cloud runnable with that listener, and each success result
 * refills the data and redraws the list. Creating or removing a profile submits a command behind a
 * non-cancelable progress dialog, and on success restarts the runnable, whose next result closes
 * that dialog. The host activity must implement FragmentInteractionListener and is told when a
 * new-profile action may be offered.
 */
package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.collection.ArraySet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.cmd.RUBaseCommand;
import com.dralenia.android.routerutility.cmd.RUSpeedFusionCloudProfileConfigCommand;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;
import com.dralenia.android.routerutility.entity.data.SystemDetails;

import java.util.ArrayList;

/**
 * Work is split by lifecycle: data lookup in onCreate, views and listeners in onCreateView,
 * retrieval between onStart and onStop, and the host's new-profile permission between onResume and
 * onPause.
 */
public class MainDeviceDetailsSpeedFusionCloudFragment extends Fragment {
    private static final String TAG = "RULog.SFC";
    private static final String ARG_PARAM_UUID = "uuid";

    // Number of digits in a relay code
    private static final int RELAY_CODE_CHAR_MAX = 16;

    /**
     * Host activity, set in onAttach and nulled in onDetach, so code that can run outside that
     * window checks it for null first.
     */
    private FragmentInteractionListener listener = null;

    private String uuid = null;

    private DeviceProfile deviceProfile = null;
    /**
     * Not null once onCreate has finished: it is either taken from the device profile or created
     * there from the profile's capability flags.
     */
    private SpeedFusionCloud speedFusionCloud = null;

    private MainDeviceDetailsSpeedFusionCloudRecyclerViewAdapter recyclerViewAdapter = null;

    /**
     * Visible while the list loads; hidden by each success or no-license result, and shown again
     * by refresh.
     */
    private ProgressBar mergedProgressBar = null;
    private TextView mergedProgressTextView = null;

    private CommandManager commandManager = null;
    /**
     * Built in onCreateView, which the fragment lifecycle runs before onStart, and passed to the
     * command manager on start, on refresh and after each successful create or remove.
     */
    private CommandManager.SpeedFusionCloudListener speedFusionCloudListener = null;

    /**
     * The open create or remove dialog, if any; each one's dismiss listener clears this field, and
     * opening a new one dismisses the old one first.
     */
    private AlertDialog actionDialog = null;
    private AlertDialog progressDialog = null;

    /**
     * True between onResume and onPause; a retrieval result offers the new-profile action to the
     * host only while this is set.
     */
    private boolean isFragmentUserVisible = false;

    /**
     * The UUID travels in the arguments bundle, which Android restores when it recreates the
     * fragment, and onCreate reads it back.
     */
    public static MainDeviceDetailsSpeedFusionCloudFragment newInstance(String uuid) {
        MainDeviceDetailsSpeedFusionCloudFragment fragment = new MainDeviceDetailsSpeedFusionCloudFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_UUID, uuid);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            uuid = getArguments().getString(ARG_PARAM_UUID);
        }

        Log.v(TAG, String.format("onCreate %s", uuid));

        // Without an activity the profile cannot be looked up, so deviceProfile, commandManager
        // and speedFusionCloud stay null until the fallback below.
        if (getActivity() != null) {
            deviceProfile =
                DeviceProfileManager
                    .getInstance(getActivity().getApplicationContext())
                    .getProfileByUUID(uuid)
            ;

            if (deviceProfile != null) {
                commandManager         = deviceProfile.getCommandManager();
                speedFusionCloud     = deviceProfile.getSpeedFusionCloud();
            }
        }

        // Fallback data when the profile has none: with no device profile at all, the first flag
        // is false and the second true.
        if (speedFusionCloud == null) {
            speedFusionCloud =
                new SpeedFusionCloud(
                        deviceProfile != null && deviceProfile.isSpeedFusionCloudSAASSupported(),
                        deviceProfile == null || deviceProfile.isSpeedFusionCloudDedicatedAutoLocationSupported());
        }

        if (deviceProfile != null) {
            deviceProfile.setSpeedFusionCloud(speedFusionCloud);
        } else {
            Log.w(TAG, "missing DeviceProfile");
        }

        if (commandManager == null) {
            Log.w(TAG, "missing CommandManager");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        Log.v(TAG, String.format("onCreateView %s", uuid));
        View view = inflater.inflate(R.layout.fragment_device_sfc_profile_list, container, false);

        if (speedFusionCloud == null) {
            return view;
        }

        // Profile list
        recyclerViewAdapter = new MainDeviceDetailsSpeedFusionCloudRecyclerViewAdapter(
                speedFusionCloud, new MainDeviceDetailsSpeedFusionCloudRecyclerViewAdapter.Listener() {
            @Override
            public void onCardViewClicked(SpeedFusionCloud.Profile profile) {
                Log.d(TAG, String.format("<Profile \"%s\">", profile.getDisplayName()));

                // A tap opens the profile through the host; a long press instead asks to delete
                // it.
                listener.onDeviceSpeedFusionCloudProfileClicked(uuid, profile);
            }

            @Override
            public boolean onCardViewLongClicked(SpeedFusionCloud.Profile profile) {
                Log.d(TAG, String.format("<<Profile \"%s\">>", profile.getDisplayName()));

                showDeleteProfileDialog(profile);
                // Returning true reports the long press as handled.
                return true;
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.speedFusionCloudLocationRecyclerView);
        recyclerView.setAdapter(recyclerViewAdapter);

        // Progress bar
        mergedProgressBar  = view.findViewById(R.id.mergedProgressBar);
        mergedProgressTextView = view.findViewById(R.id.mergedProgressTextView);

        // Command completion listener
        speedFusionCloudListener = new CommandManager.SpeedFusionCloudListener() {
            @Override
            public void onSuccess(
                    @NonNull ArrayList<SpeedFusionCloud.Profile> profiles,
                    ArrayMap<String, ArraySet<String>> outboundRouteProfiles,
                    ArrayMap<String, String> outboundRouteDeviceNames,
                    ArrayMap<String, ArraySet<String>> outboundRouteClientNames,
                    ArrayMap<String, ArrayList<SpeedFusionCloud.AccessPoint>> outboundRouteAccessPoints,
                    ArrayList<SpeedFusionCloud.Location> availableLocations,
                    ArrayList<SpeedFusionCloud.Service> availableServices
            ) {
                Log.v(TAG, String.format(
                    "Retrieved %d profiles, %d clients, %d services, %d APs",
                    profiles.size(),
                    outboundRouteProfiles != null ? outboundRouteProfiles.size() : 0,
                    outboundRouteClientNames != null ? outboundRouteClientNames.size() : 0,
                    outboundRouteAccessPoints != null ? outboundRouteAccessPoints.size() : 0
                ));

                Log.v(TAG, String.format(
                        "Retrieved %d available locations, %d available services",
                        availableLocations != null ? availableLocations.size() : 0,
                        availableServices != null ? availableServices.size() : 0
                ));

                // Replaces the held data with the full result first, so the permission check and
                // the redraw below both see the new state.
                speedFusionCloud.set(
                        profiles,
                        outboundRouteProfiles,
                        outboundRouteDeviceNames,
                        outboundRouteClientNames,
                        outboundRouteAccessPoints,
                        availableLocations,
                        availableServices
                );

                // Closes a pending create or remove progress dialog; those commands only restart
                // retrieval on success and leave closing the dialog to this result.
                hideProgressDialog();
                if (listener != null) {
                    // The host gets the new-profile action only while the fragment is resumed and
                    // the data allows adding; otherwise it is told to withdraw it, so a result
                    // arriving after onPause cannot turn the action back on.
                    if (isFragmentUserVisible && speedFusionCloud.isAddingProfilesAllowed()) {
                        listener.onDeviceSpeedFusionCloudFragmentNewProfileAllowed(MainDeviceDetailsSpeedFusionCloudFragment.this);
                    } else {
                        listener.onDeviceSpeedFusionCloudFragmentNewProfileDisallowed();
                    }
                }

                onCommandRespondReceived();
            }

            @Override
            public void onLicenseRequired() {
                Log.v(TAG, "No license");

                // Only the license flag changes; onCommandRespondReceived then shows the
                // license-required text and hides the progress bar.
                speedFusionCloud.setHasLicense(false);

                onCommandRespondReceived();
            }

            @Override
            public void onFailed(RUBaseCommand.ResponseCode responseCode) {
                Log.v(TAG, "Failed retrieving");

                // A failed retrieval leaves the list, progress bar and hint text as they were and
                // only closes a pending progress dialog.
                hideProgressDialog();
            }
        };

        return view;
    }

    /**
     * Redraws after a retrieval result and needs the views from onCreateView. The hint text
     * follows a fixed priority: missing license first, then a null or empty profile list, which
     * shows the hint format filled with MAIN_PROFILES_COUNT_MAX, and otherwise no text at all.
     */
    private void onCommandRespondReceived() {
        recyclerViewAdapter.notifyDataSetChanged();

        mergedProgressBar.setVisibility(View.GONE);

        final boolean hasProfile =
            speedFusionCloud.getProfiles() != null &&
            !speedFusionCloud.getProfiles().isEmpty()
        ;

        final boolean shouldShowTextView;

        if (!speedFusionCloud.hasLicense()) {
            mergedProgressTextView.setText(R.string.sfc_locations_license_required);
            shouldShowTextView = true;
        } else if (!hasProfile) {
            final String fmt = getResources().getString(R.string.sfc_locations_hints_fmt);

            mergedProgressTextView.setText(String.format(
                    fmt,
                    SpeedFusionCloud.MAIN_PROFILES_COUNT_MAX
            ));
            shouldShowTextView = true;
        } else {
            shouldShowTextView = false;
        }

        mergedProgressTextView.setVisibility(
                shouldShowTextView ? View.VISIBLE : View.GONE
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.v(TAG, "onStart");

        // commandManager is null when the profile lookup failed; then nothing is retrieved and the
        // progress bar stays up.
        if (commandManager != null) {
            commandManager.startSpeedFusionCloudRunnable(speedFusionCloudListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.v(TAG, "onStop");

        // Pauses retrieval and cancels pending profile creation and removal plus the one-off
        // client, AP-support and AP-list tasks, then withdraws the host's new-profile action.
        if (commandManager != null) {
            commandManager.pauseSpeedFusionCloudRunnable();
            commandManager.cancelSpeedFusionCloudProfileCreation();
            commandManager.cancelSpeedFusionCloudProfileRemoval();
            commandManager.pauseClientListOneOff();
            commandManager.stopAPSupportStatusOneOff();
            commandManager.stopAPListOneOff();
        }

        if (listener != null) {
            listener.onDeviceSpeedFusionCloudFragmentNewProfileDisallowed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Offers the action from data already held, since the flag that later retrieval results
        // check is set only after this call.
        if (listener != null && speedFusionCloud.isAddingProfilesAllowed()) {
            listener.onDeviceSpeedFusionCloudFragmentNewProfileAllowed(this);
        }

        isFragmentUserVisible = true;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (listener != null) {
            listener.onDeviceSpeedFusionCloudFragmentNewProfileDisallowed();
        }

        isFragmentUserVisible = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Both dialogs are closed with the view so neither is left showing; hideProgressDialog
        // also clears its field.
        if (actionDialog != null) {
            actionDialog.dismiss();
            actionDialog = null;
        }

        hideProgressDialog();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Failing here means every later use of listener can rely on the host type.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement FragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    /** APIs **/
    public void onNewProfileButtonClicked() {
        // Entry for the host's new-profile control; the dialog still does not open when nothing
        // can be added.
        Log.d(TAG, "<New profile>");

        showCreateProfileDialog();
    }

    public void refresh() {
        Log.d(TAG, "refresh");

        // Needs onCreateView to have run and a command manager to exist, as neither is checked.
        // The list empties and the progress bar shows until the restarted runnable reports back.
        speedFusionCloud.clear();
        recyclerViewAdapter.notifyDataSetChanged();

        mergedProgressBar.setVisibility(View.VISIBLE);

        commandManager.stopSpeedFusionCloudRunnable();
        commandManager.startSpeedFusionCloudRunnable(speedFusionCloudListener);
    }

    /** Create Profile Dialog **/
    private void showCreateProfileDialog() {
        // Any open create or remove dialog is closed first, even when this call then returns
        // without showing a new one.
        if (actionDialog != null) {
            actionDialog.dismiss();
        }

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Parallel lists: shown name i belongs to location i, which the Save handler uses to turn
        // the checked row back into a location, so each entry goes into both lists or neither.
        final ArrayList<String> cityNameArrayList = new ArrayList<>();
        final ArrayList<SpeedFusionCloud.Location> locationArrayList = new ArrayList<>();

        // A device without dedicated auto-location support gets a synthetic Auto entry at the top
        // when an auto profile may be added.
        if (!speedFusionCloud.isDedicatedAutoLocationSupported() && speedFusionCloud.isAddingAutoProfileAllowed()) {
            cityNameArrayList.add(SpeedFusionCloud.Location.Auto.getDisplayName());
            locationArrayList.add(new SpeedFusionCloud.SelectableLocation(
                SpeedFusionCloud.Location.Auto, SpeedFusionCloud.SelectableLocation.Type.Automatic
            ));
        }

        for (SpeedFusionCloud.SelectableLocation location : speedFusionCloud.getUnusedLocations()) {
            final String entry;

            // Each location type has its own permission and a null entry drops the location;
            // suggested built-ins show their latency through a format string and custom locations
            // use their own format.
            switch (location.getType()) {
                case Automatic: {
                    entry = speedFusionCloud.isAddingAutoProfileAllowed() ? location.getDisplayName() : null;
                    break;
                }

                case Builtin: {
                    entry = speedFusionCloud.isAddingLocationProfilesAllowed() ? location.getDisplayName() : null;
                    break;
                }

                case SuggestedBuiltin: {
                    entry =
                            speedFusionCloud.isAddingLocationProfilesAllowed() ?
                                    String.format(
                                            getString(R.string.sfc_location_latency_fmt),
                                            location.getDisplayName(),
                                            location.getLatency()
                                    )
                                    : null;

                    break;
                }

                case Custom: {
                    entry =
                            speedFusionCloud.isAddingLocationProfilesAllowed() ?
                                    String.format(
                                            getString(R.string.sfc_location_custom_fmt),
                                            location.getDisplayName()
                                    )
                                    : null;

                    break;
                }

                case Relay: {
                    entry = speedFusionCloud.isAddingRelayProfilesAllowed() ? location.getDisplayName() : null;
                    break;
                }

                default: {
                    entry = null;
                }
            }

            if (entry != null) {
                cityNameArrayList.add(entry);
                locationArrayList.add(location);
            }
        }

        // Nothing selectable, or adding not allowed at all: no dialog is shown.
        if (cityNameArrayList.isEmpty() || !speedFusionCloud.isAddingProfilesAllowed()) {
            return;
        }

        // Shared by direct creation and the relay code dialog; on success retrieval restarts and
        // its next result closes the progress dialog, on failure the dialog closes here with a
        // toast.
        final RUSpeedFusionCloudProfileConfigCommand.Listener profileConfigCommandListener = new RUSpeedFusionCloudProfileConfigCommand.Listener() {
            @Override
            public void onSuccess() {
                Log.v(TAG, "Created profile");

                commandManager.stopSpeedFusionCloudRunnable();
                commandManager.startSpeedFusionCloudRunnable(speedFusionCloudListener);
            }

            @Override
            public void onFailed(RUBaseCommand.ResponseCode responseCode) {
                Log.v(TAG, "Failed creating profile");

                hideProgressDialog();

                Toast.makeText(getActivity(), R.string.sfc_profile_creation_failed, Toast.LENGTH_LONG).show();
            }
        };

        // No row is checked at first (-1), and Save stays disabled until one is picked.
        actionDialog = new AlertDialog.Builder(activity)
                .setSingleChoiceItems(
                        cityNameArrayList.toArray(new String[0]),
                        -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, String.format(
                                    "<Edit:%d:\"%s\">",
                                    which,
                                    (which < 0 || which >= cityNameArrayList.size()) ? null : cityNameArrayList.get(which)
                                ));

                                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            }
                        }
                )
                .setTitle(R.string.sfc_profile_creation_title)
                .setPositiveButton(
                        R.string.action_save,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The checked row is bounds-checked against the location list, so
                                // no selection yields a null location and the failure toast.
                                final int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                final SpeedFusionCloud.Location location =
                                        (position < 0 || position >= locationArrayList.size())
                                                ? null
                                                : locationArrayList.get(position);

                                Log.d(TAG, String.format(
                                        "<Edit:Save:\"%s\">",
                                        location != null ? location.getDisplayName() : null
                                ));

                                // The connected firmware version is passed to the creation
                                // command; without it, or without a location, only a toast is
                                // shown.
                                if (deviceProfile == null || deviceProfile.getConnectedVersion() == null) {
                                    Toast.makeText(getActivity(), R.string.sfc_profile_creation_failed, Toast.LENGTH_LONG).show();
                                    Log.d(TAG, "<Edit:Profile>");
                                } else {
                                    if (location == null) {
                                        Toast.makeText(getActivity(), R.string.sfc_profile_creation_failed, Toast.LENGTH_LONG).show();
                                        Log.d(TAG, "<Edit:Location>");
                                    } else if (!location.isRelay()) {
                                        final String fmt = getResources().getString(R.string.sfc_profile_creating_title_fmt);
                                        final String title = String.format(fmt, location.getDefaultProfileName());

                                        showProgressDialog(title);
                                        // Non-relay locations are created at once with the
                                        // location's default profile name, the fixed "Default"
                                        // argument, its city code and a null relay code.
                                        commandManager.submitSpeedFusionCloudProfileCreation(
                                                location.getDefaultProfileName(),
                                                "Default",
                                                location.getCityCode(),
                                                null,
                                                deviceProfile.getConnectedVersion(),
                                                profileConfigCommandListener
                                        );
                                    } else {
                                        Log.d(TAG, "<Edit:Relay>");

                                        // Relay locations first need a code, so creation continues
                                        // in the relay code dialog with the same result listener.
                                        showRelayCodeDialog(activity, location, profileConfigCommandListener);
                                    }
                                }
                            }
                        }
                )
                .setNegativeButton(
                        R.string.action_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "<Edit:Cancel>");
                            }
                        }
                )
                .setCancelable(true)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        actionDialog = null;
                    }
                })
                .create()
        ;
        // AlertDialog only returns its buttons after show, so Save is disabled after this call.
        actionDialog.show();
        actionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /** Relay code Dialog **/
    private void showRelayCodeDialog(
            @NonNull FragmentActivity activity,
            @NonNull SpeedFusionCloud.Location location,
            @NonNull RUSpeedFusionCloudProfileConfigCommand.Listener listener
    ) {
        // The relay code dialog cannot be dismissed by back or an outside touch. Save is enabled
        // only when exactly RELAY_CODE_CHAR_MAX digits are present, and the formatted text, dashes
        // included, is sent as the relay code, for example 1234-5678-9012-3456.
        final View contentView = getLayoutInflater().inflate(R.layout.dialog_relay_code, null);
        final TextInputEditText textInputEditText = contentView.findViewById(R.id.dialogTextInputEditText);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(contentView)
                .setTitle(R.string.sfc_profile_relay_code_dialog_title)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.action_save,
                        (dialogInterface, which) -> {
                            // The connected version is read again when Save is pressed and not
                            // reused from the first dialog.
                            final SystemDetails.Version version = deviceProfile.getConnectedVersion();

                            if (version == null) {
                                Toast.makeText(getActivity(), R.string.sfc_profile_creation_failed, Toast.LENGTH_LONG).show();
                                Log.d(TAG, "<Edit:Relay:Version>");

                                return;
                            }

                            final Editable editable = textInputEditText.getText();
                            final String relayCode = editable != null ? editable.toString() : null;

                            if (relayCode == null || relayCode.isEmpty()) {
                                Toast.makeText(getActivity(), R.string.sfc_profile_creation_failed, Toast.LENGTH_LONG).show();
                                Log.d(TAG, "<Edit:Relay:Code>");

                                return;
                            }

                            Log.d(TAG, "<Edit:Relay:Save>");

                            showProgressDialog(R.string.sfc_profile_creating_relay_title);
                            commandManager.submitSpeedFusionCloudProfileCreation(
                                    location.getDefaultProfileName(),
                                    "Default",
                                    location.getCityCode(),
                                    relayCode,
                                    version,
                                    listener
                            );
                        }
                )
                .setNegativeButton(
                        R.string.action_cancel,
                        (dialogInterface, which) -> Log.d(TAG, "<Edit:Relay:Cancel>")
                )
                .create()
        ;

        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        // Keeps typed or pasted input to digits and dashes with at most RELAY_CODE_CHAR_MAX digits
        // overall. Input is accepted up to the first character that is neither a dash nor a digit
        // that still fits, and the rest is dropped; with 15 digits present, pasting "789" keeps
        // only "7".
        textInputEditText.setFilters(new InputFilter[] {
                new InputFilter() {
                    @Override
                    public CharSequence filter(
                            CharSequence source,
                            int start,
                            int end,
                            Spanned dest,
                            int dstart,
                            int dend
                    ) {
                        // For counting the total number of digits
                        int destLen = 0;

                        // Counts digits that stay after the edit; digits inside the replaced range
                        // dstart to dend don't count, so replacing a selection frees room.
                        for (int i = 0; i < dest.length(); ++i) {
                            if ((i < dstart || i >= dend) && isValidRelayCodeChar(dest.charAt(i))) {
                                ++destLen;
                            }
                        }

                        boolean copySpan = true;
                        final StringBuilder builder = new StringBuilder(end - start);

                        for (int i = start; i < end; ++i) {
                            final char sourceChar = source.charAt(i);

                            if (sourceChar == '-') {
                                // Dash is allowed
                                builder.append(sourceChar);
                            } else if (isValidRelayCodeChar(sourceChar) && destLen < RELAY_CODE_CHAR_MAX) {
                                builder.append(sourceChar);
                                ++destLen;
                            } else {
                                // Reject the rest if the character is not a digit
                                // or the code length would be exceeded
                                copySpan = false;
                                break;
                            }
                        }

                        if (copySpan) {
                            // Reached the end of the incoming string; input is a subset of what we're allowing
                            return null;
                        }

                        // Return the accepted part, keeping the source's spans
                        if (source instanceof Spanned) {
                            // Spans are copied from the accepted prefix, which begins at start in
                            // the source.
                            final SpannableString spannableString = new SpannableString(builder);

                            TextUtils.copySpansFrom((Spanned) source, start, start + spannableString.length(), null, spannableString, 0);
                            return spannableString;
                        } else {
                            return builder;
                        }
                    }
                }
        });

        textInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Rebuilds the text from its digits only, uppercased, with a dash before the 5th,
                // 9th and 13th digit, and drops dashes the user typed. Selection ends are mapped
                // after each old character is consumed, so a cursor after "12345" (5) lands after
                // "1234-5" (6).
                final int oldSelection = textInputEditText.getSelectionStart();
                final int oldSelectionEnd = textInputEditText.getSelectionEnd();
                final String oldString = editable.toString();
                final StringBuilder builder = new StringBuilder();

                int i = 0;
                int count = 0;
                int newSelection = oldSelection;
                int newSelectionEnd = oldSelectionEnd;
                while (i < oldString.length()) {
                    final char oldChar = oldString.charAt(i);

                    if (isValidRelayCodeChar(oldChar)) {
                        // No dash is placed before digits beyond RELAY_CODE_CHAR_MAX.
                        if ((count % 4 == 0) && count > 0 && count < RELAY_CODE_CHAR_MAX) {
                            builder.append("-");
                        }
                        builder.append(Character.toUpperCase(oldChar));
                        ++count;
                    }

                    ++i;

                    if (oldSelection == i) {
                        newSelection = builder.length();
                    }
                    if (oldSelectionEnd == i) {
                        newSelectionEnd = builder.length();
                    }
                }

                final String newString = builder.toString();
                // setText runs this watcher again; that second pass produces its input unchanged,
                // so the equality check ends the loop.
                if (!newString.equals(oldString)) {
                    textInputEditText.setText(newString);
                    textInputEditText.setSelection(newSelection, newSelectionEnd);
                }

                // Save is enabled only at exactly RELAY_CODE_CHAR_MAX digits, so 15 digits or an
                // empty field keep it off.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(count == RELAY_CODE_CHAR_MAX);
            }
        });

        textInputEditText.requestFocus();
    }

    /** Progress dialog Dialog **/
    private void showProgressDialog(int textResId) {
        showProgressDialog(null, textResId);
    }

    private void showProgressDialog(String text) {
        showProgressDialog(text, 0);
    }

    /**
     * A non-null text wins over textResId, and a resource ID of 0 or less leaves the title unset.
     * An earlier progress dialog is dismissed first so only one is showing.
     */
    private void showProgressDialog(String text, int textResId) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (getActivity() == null) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.please_wait)
                .setCancelable(false)
        ;

        if (text != null) {
            // Text is preferred over text resource ID
            builder.setTitle(text);
        } else if (textResId > 0) {
            builder.setTitle(textResId);
        }

        progressDialog = builder.create();

        progressDialog.show();
    }

    /**
     * Does nothing when no progress dialog is held, so success, failure and onDestroyView can all
     * call it.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** Delete Item Dialog **/
    private void showDeleteProfileDialog(SpeedFusionCloud.Profile profile) {
        if (getActivity() == null) {
            return;
        }

        // Both strings are formatted with the profile's name, while the log lines below use its
        // display name.
        final String title = String.format(
                getResources().getString(R.string.sfc_profile_removal_title_fmt),
                profile.getName()
        );

        final String message = String.format(
                getResources().getString(R.string.sfc_profile_removal_message_fmt),
                profile.getName()
        );

        if (actionDialog != null) {
            actionDialog.dismiss();
        }

        actionDialog =
            new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(
                    R.string.menu_remove,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "<Remove:OK>");

                            dialog.dismiss();

                            final String fmt = getResources().getString(R.string.sfc_profile_removing_title_fmt);
                            final String title = String.format(fmt, profile.getName());

                            showProgressDialog(title);

                            // Removes by the profile's ID, with its name and the connected
                            // version; on success retrieval restarts and its next result closes
                            // the progress dialog, on failure the dialog closes here and a toast
                            // is shown.
                            commandManager.submitSpeedFusionCloudProfileRemoval(
                                    profile.getId(),
                                    profile.getName(),
                                    deviceProfile.getConnectedVersion(),
                                    new RUSpeedFusionCloudProfileConfigCommand.Listener() {
                                        @Override
                                        public void onSuccess() {
                                            Log.v(TAG, String.format("Removed profile \"%s\"", profile.getDisplayName()));

                                            commandManager.stopSpeedFusionCloudRunnable();
                                            commandManager.startSpeedFusionCloudRunnable(speedFusionCloudListener);
                                        }

                                        @Override
                                        public void onFailed(RUBaseCommand.ResponseCode responseCode) {
                                            Log.v(TAG, "Failed removing profile");

                                            hideProgressDialog();

                                            Toast.makeText(getActivity(), R.string.sfc_profile_creation_failed, Toast.LENGTH_LONG).show();
                                        }
                                    }
                            );
                        }
                    }
            )
            .setNegativeButton(
                    R.string.action_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Log.d(TAG, "<Remove:Cancel>");
                        }
                    }
            )
            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    actionDialog = null;
                }
            })
            .create();

        actionDialog.show();
    }

    /**
     * Only ASCII 0 to 9 count; dashes are handled separately by the input filter and the
     * formatting watcher.
     */
    private static boolean isValidRelayCodeChar(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Implemented by the host activity, as onAttach enforces; the allowed callback passes this
     * fragment, whose onNewProfileButtonClicked opens the creation dialog.
     */
    interface FragmentInteractionListener {
        void onDeviceSpeedFusionCloudProfileClicked(
                String uuid,
                SpeedFusionCloud.Profile profile
        );

        void onDeviceSpeedFusionCloudFragmentNewProfileAllowed(MainDeviceDetailsSpeedFusionCloudFragment fragment);

        void onDeviceSpeedFusionCloudFragmentNewProfileDisallowed();
    }
}
