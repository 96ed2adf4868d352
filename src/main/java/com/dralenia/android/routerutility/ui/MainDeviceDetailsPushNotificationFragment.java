/*
 * Shows a device's push-notification setting as a switch and, only when both requested and
 * developer mode is on, a list of linked devices. onCreate resolves the DeviceProfile from the
 * UUID argument and takes its CommandManager; without one, the view is inflated bare and onStart
 * and onStop return at once. onCreateView builds the listeners, onStart hands them to the
 * CommandManager runnables, and onStop stops the runnables and cancels a pending push command.
 * Each status result syncs the switch. Flipping the switch pauses the status runnable, submits the
 * change, and restarts the runnable when the command answers. Only an admin login can change the
 * setting.
 */
package com.dralenia.android.routerutility.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.cmd.RUBaseCommand;
import com.dralenia.android.routerutility.cmd.RUPushCommand;
import com.dralenia.android.routerutility.cmd.RUPushDeviceListCommand;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.GlobalSettings;
import com.dralenia.android.routerutility.entity.data.LinkedDevice;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link MainDeviceDetailsPushNotificationFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainDeviceDetailsPushNotificationFragment extends Fragment {

    private static final String tag = "RULog.Push";

    // the fragment initialization parameters
    private static final String ARG_PARAM_UUID = "uuid";
    private static final String ARG_PARAM_DEVICE_LIST = "device list";

    /**
     * Starts as the caller's request and is narrowed in onCreate to also require developer mode.
     */
    private boolean showLinkedDeviceList = false;
    /**
     * True only for an admin login. It decides whether the row click toggles the switch and
     * whether the switch is enabled after a status result.
     */
    private boolean pushSettingsChangeable = false;

    private String uuid;
    private DeviceProfile deviceProfile = null;
    private CommandManager commandManager = null;

    private SwitchCompat settingsSwitch;
    private TextView settingsMessageTextView;
    private RecyclerViewAdapter recyclerViewAdapter;
    private ProgressBar deviceListProgressBar;

    /**
     * Both listeners are built in onCreateView, which runs before onStart uses them. The
     * device-list listener exists only when showLinkedDeviceList is true, and onStart uses it only
     * under that same condition.
     */
    private RUPushCommand.OnRequestListener onPushControlRequestListener;
    private RUPushDeviceListCommand.OnRequestListener onPushDeviceListRequestListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param uuid                 UUID of the device profile.
     * @param showLinkedDeviceList whether to show the linked device list.
     * @return A new instance of fragment MainDeviceDetailsPushNotificationFragment.
     */
    public static MainDeviceDetailsPushNotificationFragment newInstance(String uuid, boolean showLinkedDeviceList) {
        MainDeviceDetailsPushNotificationFragment fragment = new MainDeviceDetailsPushNotificationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_UUID, uuid);
        args.putBoolean(ARG_PARAM_DEVICE_LIST, showLinkedDeviceList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, uuid stays null and the list stays hidden, so the profile lookup
        // below is made with a null uuid.
        if (getArguments() != null) {
            uuid = getArguments().getString(ARG_PARAM_UUID);
            showLinkedDeviceList = getArguments().getBoolean(ARG_PARAM_DEVICE_LIST);
        }

        // With no activity attached, deviceProfile stays null, so commandManager stays null and
        // the fragment shows an inert layout.
        if (nonNull(getActivity())) {
            Context context = getActivity().getApplicationContext();

            deviceProfile = DeviceProfileManager.getInstance(context).getProfileByUUID(uuid);

            // The non-short-circuit & gives the same result as && for two booleans: the list is
            // shown only if it was requested and developer mode is enabled.
            showLinkedDeviceList = showLinkedDeviceList & GlobalSettings.getInstance(context).isDevModeEnabled();
        }

        if (nonNull(deviceProfile)) {
            commandManager = deviceProfile.getCommandManager();
            pushSettingsChangeable = deviceProfile.isAdminLogin();
        } else {
            Log.d(tag, "onCreate profile not found for " + uuid);
        }

        // This covers both a missing profile and a profile that returns no CommandManager.
        if (isNull(commandManager)) {
            Log.d(tag, "onCreate no CommandManager");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_device_push_notification, container, false);

        // The early return leaves the view fields and listeners null. This is harmless because
        // onStart and onStop check commandManager before touching them.
        if (isNull(commandManager)) {
            return rootView;
        }

        settingsSwitch = rootView.findViewById(R.id.switchContentSwitch);

        ViewGroup settingsViewGroup = rootView.findViewById(R.id.settingsViewGroup);

        if (pushSettingsChangeable) {
            settingsViewGroup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A disabled switch (non-admin, or a change in flight) ignores the row click.
                    // Otherwise setChecked fires the change listener once it has been installed by
                    // the first status result.
                    if (settingsSwitch.isEnabled()) {
                        settingsSwitch.setChecked(!settingsSwitch.isChecked());
                    }
                }
            });
        }

        TextView titleTextView = rootView.findViewById(R.id.switchTitleTextView);
        titleTextView.setText(R.string.sendnotifications);

        settingsMessageTextView = rootView.findViewById(R.id.switchContentTextView);
        // Shows the updating note until the first status result arrives.
        updateSettingsMessageText(true, false);

        onPushControlRequestListener = new RUPushCommand.OnRequestListener() {
            @Override
            public void onSuccess(boolean enabled) {
                updateSettingsMessageText(false, enabled);

                // The listener is detached before setChecked, so syncing to the device state does
                // not count as a user toggle and submit a command. It is reattached afterwards.
                settingsSwitch.setOnCheckedChangeListener(null);
                settingsSwitch.setEnabled(pushSettingsChangeable);
                settingsSwitch.setChecked(enabled);

                settingsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Disabling the switch blocks a second toggle while this request is
                        // pending. The change listener re-enables it on success.
                        settingsSwitch.setEnabled(false);
                        updateSettingsMessageText(true, false);

                        // The status runnable is stopped first. Otherwise a status result arriving
                        // mid-request would run the outer onSuccess, which re-enables and resets
                        // the switch.
                        commandManager.stopPushControlRunnable();
                        commandManager.submitPushControlCommand(isChecked, new RUPushCommand.OnRequestListener() {
                            @Override
                            public void onSuccess(boolean enabled) {
                                // On success, the runnable restarts with the flag false. The
                                // failure path and onStart pass true.
                                commandManager.startPushControlRunnable(onPushControlRequestListener, false);

                                settingsSwitch.setEnabled(true);
                                updateSettingsMessageText(false, enabled);
                            }

                            @Override
                            public void onFailed(RUBaseCommand.ResponseCode responseCode) {
                                // After a failure, the switch stays disabled and shows the
                                // updating note until the restarted runnable's next successful
                                // result syncs it.
                                commandManager.startPushControlRunnable(onPushControlRequestListener, true);
                            }
                        });
                    }
                });
            }

            // A failed status request leaves the switch and message as they were.
            @Override
            public void onFailed(RUBaseCommand.ResponseCode responseCode) {
            }
        };

        TextView linkedDeviceTitleTextView = rootView.findViewById(R.id.linkedDeviceTitleTextView);
        RecyclerView linkedDeviceRecyclerView = rootView.findViewById(R.id.linkedDeviceRecyclerView);
        deviceListProgressBar = rootView.findViewById(R.id.linkedDeviceProgressBar);

        int visibility;
        // The adapter and list listener are created only in this branch, so they stay null when
        // the list is hidden.
        if (showLinkedDeviceList) {
            recyclerViewAdapter = new RecyclerViewAdapter();

            visibility = View.VISIBLE;
            linkedDeviceRecyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
            linkedDeviceRecyclerView.setAdapter(recyclerViewAdapter);

            onPushDeviceListRequestListener = new RUPushDeviceListCommand.OnRequestListener() {
                @Override
                public void onSuccess(ArrayList<LinkedDevice> linkedDeviceArrayList) {
                    // The progress bar stays visible until the first successful list arrives and
                    // is then hidden for good.
                    recyclerViewAdapter.notifyLinkedDeviceListChanged(linkedDeviceArrayList);
                    deviceListProgressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(RUBaseCommand.ResponseCode responseCode) {
                }
            };
        } else {
            visibility = View.GONE;
        }

        linkedDeviceTitleTextView.setVisibility(visibility);
        linkedDeviceRecyclerView.setVisibility(visibility);
        // The progress bar shares the list's visibility, so it shows while the first list is
        // loading.
        deviceListProgressBar.setVisibility(visibility);

        return rootView;
    }

    /**
     * isUpdating takes precedence: when it is true, isEnabled is ignored.
     */
    private void updateSettingsMessageText(boolean isUpdating, boolean isEnabled) {
        settingsMessageTextView.setText(isUpdating ? R.string.updating_notification_note :
                (isEnabled ? R.string.enabled_notification_note : R.string.disabled_notification_note)
        );
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isNull(commandManager)) {
            return;
        }
        commandManager.startPushControlRunnable(onPushControlRequestListener, true);

        if (showLinkedDeviceList) {
            commandManager.startPushListRunnable(onPushDeviceListRequestListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (isNull(commandManager)) {
            return;
        }
        // Both push runnables are stopped and the in-flight push command is cancelled. The list
        // runnable is stopped even if it was never started.
        commandManager.stopPushControlRunnable();
        commandManager.cancelPushControlCommand();
        commandManager.stopPushListRunnable();
    }

    /**
     * notifyDataSetChanged is used because every update replaces the whole list.
     */
    @SuppressLint("NotifyDataSetChanged")
    static class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ItemViewHolder> {

        private ArrayList<LinkedDevice> linkedDeviceArrayList = null;

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_device_push_notification_linked_device_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // This is only reached when getItemCount is non-zero, so the list is non-null here.
            LinkedDevice linkedDevice = linkedDeviceArrayList.get(position);

            holder.iconImageView.setImageResource(getIconResId(linkedDevice));
            holder.nameTextView.setText(linkedDevice.getDisplayName());
            // The last update time is shown in MEDIUM date and time style for the default locale.
            holder.updateTimeTextView.setText(
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault())
                            .format(linkedDevice.getLastUpdate())
            );
        }

        private int getIconResId(LinkedDevice linkedDevice) {
            // The checks run in order (Android, then iPhone, then iPad), falling back to the help
            // icon when none match.
            return linkedDevice.isAndroid() ? R.drawable.ic_android_black_24 :
                    (linkedDevice.isIPhone() ? R.drawable.ic_phone_iphone_black_24 :
                            (linkedDevice.isIPad() ? R.drawable.ic_tablet_mac_black_24 : R.drawable.ic_help_black_24)
                    );
        }

        @Override
        public int getItemCount() {
            // Before the first list arrives, the field is null and the list shows no rows.
            return nonNull(linkedDeviceArrayList) ? linkedDeviceArrayList.size() : 0;
        }

        void notifyLinkedDeviceListChanged(ArrayList<LinkedDevice> linkedDeviceArrayList) {
            // Replaces the whole list and redraws every row.
            this.linkedDeviceArrayList = linkedDeviceArrayList;
            notifyDataSetChanged();
        }

        static class ItemViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final ImageView iconImageView;
            final TextView nameTextView;
            final TextView updateTimeTextView;

            ItemViewHolder(View view) {
                super(view);
                mView = view;
                iconImageView = view.findViewById(R.id.linkedDeviceIconImageView);
                nameTextView = view.findViewById(R.id.linkedDeviceNameTextView);
                updateTimeTextView = view.findViewById(R.id.linkedDeviceUpdateTimeTextView);
            }
        }
    }
}
