/*
 * Edits one SpeedFusionCloud profile of a device in a dialog with up to three tabbed pages:
 * clients, access points and services. onCreate finds the device by uuid, takes its CommandManager
 * and SpeedFusionCloud data, locks that data and clears the profile's pending edits. onStart
 * launches one-off requests for AP support, the AP list and the client list, and each success
 * callback calls updateTabs, which builds the pager once, and only when every value is cached and
 * no request is in flight. Save submits the pending additions and removals, while Close or back
 * either closes at once or asks to discard. close unlocks the data and reports the outcome to the
 * host activity through FragmentInteractionListener.
 */
package com.dralenia.android.routerutility.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.ArrayMap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.cmd.RUAPControlCommand;
import com.dralenia.android.routerutility.cmd.RUAPStatusCommand;
import com.dralenia.android.routerutility.cmd.RUBaseCommand;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.data.ClientStatus;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;
import com.dralenia.android.routerutility.entity.data.WiFiAPStatus;

import java.util.ArrayList;
import java.util.List;

public class MainDeviceDetailsSpeedFusionCloudDialogFragment extends DialogFragment {

    private static final String TAG = "RULog.SFC.Dialog";

    private static final String ARG_PARAM_UUID = "uuid";
    private static final String ARG_PARAM_SFC_KEY = "sfc_key";

    /**
     * Maps a page ID to its tab title string resource. The keys match the FRAGMENT_ constants
     * below, and onConfigureTab falls back to the client title when a lookup finds nothing.
     */
    private static final ArrayMap<Integer, Integer> fragmentTitleResIdMap = new ArrayMap<>();
    static {
        fragmentTitleResIdMap.put(0, R.string.sfc_tab_title_client);
        fragmentTitleResIdMap.put(1, R.string.sfc_tab_title_ap);
        fragmentTitleResIdMap.put(2, R.string.sfc_tab_title_services);
    }

    /**
     * Page IDs stored in pageIDArray and read back by createFragment. The client page is always
     * added, while the AP and services pages depend on what the device supports.
     */
    private static final int FRAGMENT_CLIENT = 0;
    private static final int FRAGMENT_AP     = 1;
    private static final int FRAGMENT_SAAS   = 2;


    private CommandManager commandManager;
    private SpeedFusionCloud speedFusionCloud;
    private FragmentActivity activity;

    private FragmentInteractionListener listener = null;

    private ViewPager2 viewPager = null;
    private TabLayout tabLayout = null;
    private ProgressBar progressBar;

    private PageFragmentStateAdapter fragmentStateAdapter = null;
    /**
     * Modal progress dialog shown while a save request runs. It is dismissed and cleared by the
     * save callbacks, and also dismissed in onStop.
     */
    private AlertDialog savingDialog = null;

    private String uuid = null;

    private SpeedFusionCloud.Profile speedFusionCloudProfile = null;

    /**
     * Each flag is true while its one-off request is outstanding. getFeatures checks it to avoid
     * issuing a duplicate request, and updateTabs checks it to avoid building tabs before the
     * result arrives. Flags are cleared in the callbacks, and the client and AP list flags are
     * also cleared in onStop.
     */
    private boolean isFetchingAPFeature = false;
    private boolean isFetchingAPList = false;
    private boolean isFetchingClientList = false;

    public MainDeviceDetailsSpeedFusionCloudDialogFragment() {
            // Required empty public constructor
    }

    /**
     * Only the profile's key string goes into the arguments, not the profile object itself;
     * onCreate looks the profile up again through SpeedFusionCloud.getProfile. sfcProfile must not
     * be null, because getKeyString is called on it.
     */
    public static MainDeviceDetailsSpeedFusionCloudDialogFragment newInstance(
            String uuid, SpeedFusionCloud.Profile sfcProfile) {
        MainDeviceDetailsSpeedFusionCloudDialogFragment fragment = new MainDeviceDetailsSpeedFusionCloudDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_UUID, uuid);
        args.putString(ARG_PARAM_SFC_KEY, sfcProfile.getKeyString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            uuid = getArguments().getString(ARG_PARAM_UUID);
        }

        String sfcKey = null;
        if (getArguments() != null) {
            sfcKey = getArguments().getString(ARG_PARAM_SFC_KEY);
        }

        // This activity is kept for building the saving and discard AlertDialogs later.
        activity = getActivity();
        Log.v(TAG, String.format("onCreate %s", uuid));
        if (activity != null) {
            DeviceProfile profile = DeviceProfileManager
                    .getInstance(activity.getApplicationContext()).getProfileByUUID(uuid);
            if (profile != null) {
                commandManager = profile.getCommandManager();
                speedFusionCloud = profile.getSpeedFusionCloud();
            }
        }

        if (commandManager == null) {
            Log.w(TAG, "missing CommandManager");
        }

        if (speedFusionCloud != null) {
            // The lock taken here is released only in close(), which runs on save success, on
            // close without changes, or on discard.
            speedFusionCloud.setLocked(true);

            // This may return null if the key no longer matches a profile. In that case the
            // toolbar keeps its layout title.
            speedFusionCloudProfile = speedFusionCloud.getProfile(sfcKey);
            if (speedFusionCloudProfile != null) {
                // Clearing pending data at the start means the save and cancel checks see only the
                // edits made while this dialog is open.
                speedFusionCloudProfile.resetPendingData();
            }
        } else {
            Log.w(TAG, "missing SpeedFusionCloud");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState) {
        Log.v(TAG, String.format("onCreateView %s", uuid));

        View view = inflater.inflate(
                R.layout.dialog_device_speedfusion_cloud, container, false);
        viewPager = view.findViewById(R.id.sfc_details_view_pager);
        tabLayout = view.findViewById(R.id.sfc_details_tab_layout);
        progressBar = view.findViewById(R.id.progressBar);

        Toolbar toolbar = view.findViewById(R.id.dialogToolbar);
        toolbar.inflateMenu(R.menu.edit_device_dialog);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem item) {
                Log.d(TAG,"<Save>");
                onSaveClicked();
                return true;
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Log.d(TAG,"<Close>");
                onCancel();
            }
        });

        if (speedFusionCloudProfile != null) {
            toolbar.setTitle(speedFusionCloudProfile.getDisplayName());
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG,"onStart");

        // getFeatures runs first. When all three values are already cached it starts nothing, and
        // updateTabs builds the pager right away. Otherwise updateTabs returns without effect and
        // the success callbacks call it again.
        getFeatures();
        updateTabs();
    }

    @Override
    public void onStop() {
        Log.v(TAG,"onStop");

        // One-off requests are stopped or cancelled so that their callbacks do not arrive after
        // the dialog is no longer visible. Their fetching flags are cleared so that onStart issues
        // them again.
        if (commandManager != null) {
            commandManager.pauseClientListOneOff();
            commandManager.stopAPListOneOff();
            commandManager.cancelSpeedFusionCloudInfoConfig();
            isFetchingClientList = false;
            isFetchingAPList = false;
        }

        if (savingDialog != null)
        {
            savingDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // The host activity must implement FragmentInteractionListener. Any other context makes
        // attach fail with a RuntimeException.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement FragmentInteractionListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        listener = null;
    }


    /**
     * A null getApSupported() means AP support is not yet known.
     */
    private boolean isFetchAPFeatureNeeded() {
        return (speedFusionCloud.getApSupported() == null);
    }

    /**
     * The AP list is needed only when it is not cached and AP support is unknown or true. For
     * example, if apSupported is false and the list is null, the result is false, so the tabs can
     * be built without any AP list.
     */
    private boolean isFetchAPListNeeded() {
        return (speedFusionCloud.getWiFiAPStatusList() == null)
                && (speedFusionCloud.getApSupported() == null || speedFusionCloud.getApSupported());
    }

    private boolean isFetchClientListNeeded() {
        return (speedFusionCloud.getClientStatusArrayList() == null);
    }

    /**
     * Builds the pager at most once, since the adapter field stays set afterwards. It is called
     * from onStart and from every success callback, so whichever request finishes last triggers
     * the build. Failure callbacks do not call it, so the progress bar stays visible until a later
     * onStart fetches again.
     */
    private void updateTabs() {
        if (fragmentStateAdapter == null
                && speedFusionCloud != null
                && getActivity() != null
                && tabLayout != null
                && viewPager != null
                && !isFetchingAPFeature
                && !isFetchingAPList
                && !isFetchingClientList
                && !isFetchAPFeatureNeeded()
                && !isFetchAPListNeeded()
                && !isFetchClientListNeeded()) {
            progressBar.setVisibility(View.GONE);

            ArrayList<Integer> pageIDList = new ArrayList<>();
            pageIDList.add(FRAGMENT_CLIENT);
            // getApSupported() cannot be null here, because the guard required
            // isFetchAPFeatureNeeded() to be false. Example: with AP supported and services not
            // supported, pageIDArray is [0, 1] and two tabs are created.
            if (speedFusionCloud.getApSupported()) {
                pageIDList.add(FRAGMENT_AP);
            }
            if (speedFusionCloud.isServiceSupported()) {
                pageIDList.add(FRAGMENT_SAAS);
            }

            Log.v(TAG, String.format("Creating %d tabs", pageIDList.size()));

            // This array is final so the anonymous tab strategy can capture it. A tab position
            // indexes it the same way the adapter's createFragment does.
            final Integer[] pageIDArray = pageIDList.toArray(new Integer[]{});

            fragmentStateAdapter = new PageFragmentStateAdapter(getActivity(),
                    pageIDArray, uuid, speedFusionCloudProfile);

            viewPager.setAdapter(fragmentStateAdapter);

            // attach() creates one tab per adapter item and keeps tab selection in step with the
            // pager page.
            new TabLayoutMediator(tabLayout, viewPager,
                    new TabLayoutMediator.TabConfigurationStrategy() {
                            @Override
                            public void onConfigureTab(TabLayout.Tab tab, int position) {
                                    Integer titleResId = fragmentTitleResIdMap.get(
                                            pageIDArray[position]);

                                    if (titleResId == null) {
                                        titleResId = R.string.sfc_tab_title_client;
                                    }
                                    tab.setText(titleResId);
                            }
                    }).attach();
        }
    }

    private void getFeatures() {
        if (getActivity() != null &&
                commandManager != null &&
                speedFusionCloud != null) {

            // The three requests are started independently and can all be outstanding at once. On
            // the first onStart, apSupported is still null when the AP list check runs, so the AP
            // list is requested before support is known.
            if (!isFetchingAPFeature && isFetchAPFeatureNeeded()) {
                isFetchingAPFeature = true;
                commandManager.startAPSupportStatusOneOff(
                        new RUAPControlCommand.OnRequestListener() {
                            @Override public void onSuccess(boolean supported, boolean enabled) {
                                Log.v(TAG, String.format("Retrieved AP %s %s",
                                        supported ? "supported" : "unsupported",
                                        enabled ? "enabled" : "disabled"));

                                isFetchingAPFeature = false;
                                speedFusionCloud.setApSupported(supported);
                                // When AP is unsupported, any AP list request started in the same
                                // pass is stopped and its flag is cleared. updateTabs therefore
                                // does not wait for it, and isFetchAPListNeeded now returns false.
                                if (!supported) {
                                    isFetchingAPList = false;
                                    commandManager.stopAPListOneOff();
                                }
                                updateTabs();
                            }
                            // On failure only the flag is cleared. apSupported stays null, so the
                            // next onStart requests it again.
                            @Override public void onFailed(RUBaseCommand.ResponseCode code) {
                                Log.v(TAG, "Failed retrieving AP");
                                isFetchingAPFeature = false;
                            }
                        });
            }

            if (!isFetchingAPList && isFetchAPListNeeded()) {
                isFetchingAPList = true;
                commandManager.startAPListOneOff(
                        new RUAPStatusCommand.OnRequestListener() {
                            @Override public void onSuccess(boolean isEnabled, List<WiFiAPStatus> aps) {
                                // The returned list is cached on speedFusionCloud, so later
                                // onStart calls skip this request.
                                Log.v(TAG, String.format("Retrieved %d AP", aps.size()));

                                isFetchingAPList = false;
                                speedFusionCloud.setWiFiAPStatusList(aps);
                                updateTabs();
                            }
                            @Override public void onFailed(RUBaseCommand.ResponseCode code) {
                                Log.v(TAG, "Failed retrieving AP");
                                isFetchingAPList = false;
                            }
                        });
            }

            if (!isFetchingClientList && isFetchClientListNeeded()) {
                isFetchingClientList = true;
                commandManager.startClientListOneOff(
                        new CommandManager.OnFetchClientListListener() {
                            @Override public void onFetchClientListSuccess(ArrayList<ClientStatus> clientList) {
                                Log.v(TAG, String.format("Retrieved %d clients",
                                        clientList.size()));

                                isFetchingClientList = false;
                                // The client list request is paused after its first result, which
                                // makes it a single fetch. The result is cached, so later onStart
                                // calls skip the request.
                                commandManager.pauseClientListOneOff();
                                speedFusionCloud.setClientStatusArrayList(clientList);
                                updateTabs();
                            }
                            @Override public void onFetchClientListFailed() {
                                Log.v(TAG, "Failed retrieving client");
                                isFetchingClientList = false;
                                // The list stays null after a failure, so the next onStart
                                // retries.
                                commandManager.pauseClientListOneOff();
                            }
                        });
            }
        }
    }

    /**
     * Each createPending call gives null when there is no change of that kind. If all six are null
     * the dialog closes without contacting the device. Otherwise the six sets and lists are
     * submitted together, and a success closes with updated set to true.
     */
    private void onSaveClicked() {
        ArraySet<String> additionalClientSet = speedFusionCloudProfile.createPendingAdditionalClientSet();
        ArraySet<String> removalClientSet = speedFusionCloudProfile.createPendingRemovalClientSet();
        ArrayList<SpeedFusionCloud.AccessPoint> additionalAccessPoints = speedFusionCloudProfile.createPendingAdditionalAccessPoints();
        ArrayList<SpeedFusionCloud.AccessPoint> removalAccessPoints = speedFusionCloudProfile.createPendingRemovalAccessPoints();
        ArrayList<SpeedFusionCloud.Service> additionalServices = speedFusionCloudProfile.createPendingAdditionalServices();
        ArrayList<SpeedFusionCloud.Service> removalServices = speedFusionCloudProfile.createPendingRemovalServices();

        if (additionalClientSet == null &&
            removalClientSet == null &&
            additionalAccessPoints == null &&
            removalAccessPoints == null &&
            additionalServices == null &&
            removalServices == null) {
            close(false);
        } else {
            Log.v(TAG, "Found changes");

            // setCancelable(false) keeps the user from dismissing the progress dialog while the
            // submit request is running.
            savingDialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.sfc_dialog_saving_title)
                    .setMessage(R.string.please_wait)
                    .setCancelable(false)
                    .create();
            savingDialog.show();

            commandManager.submitSpeedFusionCloudInfoConfig(
                    speedFusionCloudProfile,
                    additionalClientSet,
                    removalClientSet,
                    additionalAccessPoints,
                    removalAccessPoints,
                    additionalServices,
                    removalServices,
                    new RUBaseCommand.OnRequestListener() {
                @Override public void onSuccess() {
                    Log.v(TAG, "Updated profile");
                    if (savingDialog != null) {
                        savingDialog.dismiss();
                        savingDialog = null;
                    }

                    close(true);
                }

                // On failure only the progress dialog goes away. This dialog stays open with its
                // pending edits intact, so Save can be pressed again.
                @Override public void onFailed(RUBaseCommand.ResponseCode status) {
                    Log.v(TAG, "Failed updating profile");
                    if (savingDialog != null) {
                        savingDialog.dismiss();
                        savingDialog = null;
                    }
                }
            });
        }
    }

    /**
     * Uses the same six-way null check as onSaveClicked. Any non-null pending set or list means
     * there are unsaved edits, so the user is asked before they are dropped.
     */
    private void onCancel() {
        if (speedFusionCloudProfile.createPendingAdditionalClientSet() == null &&
                speedFusionCloudProfile.createPendingRemovalClientSet() == null &&
                speedFusionCloudProfile.createPendingAdditionalAccessPoints() == null &&
                speedFusionCloudProfile.createPendingRemovalAccessPoints() == null &&
                speedFusionCloudProfile.createPendingAdditionalServices() == null &&
                speedFusionCloudProfile.createPendingRemovalServices() == null) {
            Log.v(TAG, "No unsaved change");
            close(false);
        } else {
            Log.v(TAG, "Found unsaved changes");
            showDiscardDialog();
        }
    }

    /**
     * Always returns true, so the caller treats the back press as handled. onCancel then closes
     * the dialog or shows the discard prompt.
     */
    public boolean onBackPressed() {
        Log.d(TAG,"<Back>");
        onCancel();
        return true;
    }

    /**
     * Unlocks the SpeedFusionCloud data taken in onCreate, then notifies the host with the uuid
     * and whether a save succeeded. The listener is null once the fragment is detached, in which
     * case no callback is made.
     */
    private void close(boolean updated) {
        Log.v(TAG, String.format("Close %s changes", updated ? "saved" : "no"));
        speedFusionCloud.setLocked(false);

        if (listener != null) {
            listener.onDeviceSpeedFusionCloudConfigDialogClosed(uuid, updated);
        }
        dismiss();
    }

    private void showDiscardDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.edit_discard_title)
                .setMessage(R.string.edit_discard_changes_message)
                .setPositiveButton(R.string.edit_discard_positive,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Log.d(TAG,"<Discard:OK>");
                        // Pending data is reset before closing, so the profile does not keep edits
                        // the user chose to drop.
                        speedFusionCloudProfile.resetPendingData();
                        close(false);
                    }
                })
                .setNegativeButton(R.string.edit_discard_negative,
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Cancel leaves the edit dialog open with its pending edits unchanged.
                        Log.d(TAG,"<Discard:cancel>");
                    }
                })
                .show();
    }

    /**
     * Maps pager positions to page IDs and creates the matching page fragment. Every page receives
     * the same uuid and profile reference, so edits made in any tab are recorded on the one
     * profile that save and cancel inspect.
     */
    private static class PageFragmentStateAdapter extends FragmentStateAdapter {
        private final Integer[] pageIDList;
        private final String uuid;
        private final SpeedFusionCloud.Profile profile;

        public PageFragmentStateAdapter(FragmentActivity fragmentActivity,
                Integer[] pageIDList, String uuid, SpeedFusionCloud.Profile profile) {
            super(fragmentActivity);
            this.pageIDList = pageIDList;
            this.uuid = uuid;
            this.profile = profile;
        }

        @Override
        public Fragment createFragment(int position) {
            Integer pageID = pageIDList[position];

            // The boxed Integer is unboxed for these comparisons. Any ID other than AP or services
            // falls through to the client page.
            if (pageID == FRAGMENT_AP) {
                        return MainDeviceDetailsSpeedFusionCloudAPFragment.newInstance(uuid, profile);
            } else if (pageID == FRAGMENT_SAAS) {
                        return MainDeviceDetailsSpeedFusionCloudServiceFragment.newInstance(uuid, profile);
            } else { // FRAGMENT_CLIENT
                        return MainDeviceDetailsSpeedFusionCloudClientFragment.newInstance(uuid, profile);
            }
        }
        @Override
        public int getItemCount() {
                    // One page is created for each ID in the list, so the count is between 1 and
                    // 3.
                    return pageIDList.length;
        }
    }

    /**
     * Implemented by the host activity. updated is true only after a successful save.
     */
    public interface FragmentInteractionListener {
        void onDeviceSpeedFusionCloudConfigDialogClosed(String uuid, boolean updated);
    }
}
