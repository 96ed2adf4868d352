/*
 * Shows one device's details as a row of tabs over a ViewPager2, each page being a child fragment
 * for the same device UUID. The factory stores the UUID and an optional starting tab in the
 * arguments. onCreate resolves the profile, command manager and database from them and builds the
 * tab order. onCreateView wires the pager, the tab strip and the starting page, and reports
 * lifecycle events to the host activity through the listener set in onAttach. onDetach stops and
 * clears the device's background work held by the command manager.
 */
package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;

import java.util.ArrayList;

/**
 * A {@link Fragment} subclass that is a {@link TabLayout} and a {@link ViewPager2}.
 * Activities that present this fragment must implement the
 * {@link OnDeviceInteractionListener} interface.
 * Use the {@link MainDeviceDetailsTabbedRootFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MainDeviceDetailsTabbedRootFragment extends Fragment {
    private static final String tag = "RULog.Device";

    /**
     * Argument keys: the UUID is always stored, while the tab key is present only when a tab was
     * given to the factory.
     */
    private static final String ARG_PARAM_UUID = "uuid";
    private static final String ARG_PARAM_TAB = "tab";

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null from onCreate through
     * onDestroyView.
     */
    private OnDeviceInteractionListener listener;

    private String uuid = null;

    private DeviceProfile deviceProfile = null;
    private DatabaseManager databaseManager = null;
    /**
     * Taken from the resolved profile; when it stays null, onCreate tells the listener that
     * parameters are missing.
     */
    private CommandManager commandManager = null;

    /**
     * Replaced in onCreate by the tab from the arguments, or CONNECTION when there are no
     * arguments.
     */
    private TabId defaultTabId = TabId.CONNECTION;
    /**
     * Built once in onCreate; the adapter, the tab titles and the back handling all index pages
     * through this array, so its order is the on-screen order.
     */
    private TabId tabIds[] = null;
    /**
     * Cached in onCreate so updateEventLogTabTitle can find the event log tab without searching;
     * -1 until then.
     */
    private int eventLogTabPosition = -1;
    private ViewPager2 viewPager2 = null;
    private TabLayout tabLayout = null;

    /**
     * Tab kinds, each tied to the string resource used as its tab title; the ordinal is what
     * travels in the fragment arguments.
     */
    enum TabId {
        @StringRes CONNECTION(R.string.connection),
        @StringRes SPEEDFUSION_CLOUD(R.string.speedfusion_cloud),
        @StringRes SYSTEM_INFO(R.string.sysinfo),
        @StringRes EVENT_LOG(R.string.eventlog),
        @StringRes CLIENT_LIST(R.string.clientlist),
        @StringRes PUSH_NOTIFICATION(R.string.settings);

        public @StringRes int titleResId;
        TabId(@StringRes int resId) {
            this.titleResId = resId;
        }

        static TabId getTabId(int ordinal) {
            // Clamps a stored ordinal into the valid range, so -3 becomes CONNECTION and 9 becomes
            // PUSH_NOTIFICATION rather than throwing.
            return values()[Math.min(Math.max(ordinal, 0), values().length - 1)];
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param deviceProfile device profile
     * @return A new instance of fragment MainDeviceDetailsTabbedRootFragment.
     */
    public static MainDeviceDetailsTabbedRootFragment newInstance(DeviceProfile deviceProfile) {
        // Passes a null tab, so no tab argument is written and onCreate falls back to CONNECTION.
        return newInstance(deviceProfile, null);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param deviceProfile device profile
     * @param tabId Optional. Default tab ID = TabId.CONNECTION
     * @return A new instance of fragment MainDeviceDetailsTabbedRootFragment.
     */
    public static MainDeviceDetailsTabbedRootFragment newInstance(DeviceProfile deviceProfile, TabId tabId) {
        MainDeviceDetailsTabbedRootFragment fragment = new MainDeviceDetailsTabbedRootFragment();
        Bundle args = new Bundle();
        // Only the UUID is stored, not the profile, so onCreate looks the profile up again.
        args.putString(ARG_PARAM_UUID, deviceProfile.getUuid());
        if (tabId != null) {
            args.putInt(ARG_PARAM_TAB, tabId.ordinal());
        }
        fragment.setArguments(args);
        return fragment;
    }

    public MainDeviceDetailsTabbedRootFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            uuid = args.getString(ARG_PARAM_UUID);
        }
        else {
            uuid = null;
        }
        if (uuid != null) {
            Log.d(tag, "onCreate " + uuid);
        }
        else {
            Log.d(tag, "onCreate Missing UUID");
        }
        // The profile, command manager and database are resolved only when both an activity and a
        // UUID exist; otherwise all three stay null.
        if (getActivity() != null && uuid != null) {
            Context context = getActivity().getApplicationContext();
            if (context != null) {
                deviceProfile = DeviceProfileManager.getInstance(context).getProfileByUUID(uuid);
                if (deviceProfile != null) {
                    commandManager = deviceProfile.getCommandManager();
                }
                databaseManager = DatabaseManager.getInstance(context);
            }
        }
        if (commandManager == null) {
            Log.d(tag, "onCreate Missing CommandManager");
            // Relies on onAttach having run first, since the listener is assigned there.
            listener.onDeviceViewParametersMissing(uuid, deviceProfile, commandManager);
        }
        ArrayList<TabId> tabIdList = new ArrayList<>();
        tabIdList.add(TabId.CONNECTION);
        // The SpeedFusion Cloud tab appears only for profiles that support it, which shifts every
        // later tab by one position.
        if (deviceProfile != null && deviceProfile.isSpeedFusionCloudSupported()) {
            tabIdList.add(TabId.SPEEDFUSION_CLOUD);
        }
        tabIdList.add(TabId.SYSTEM_INFO);
        tabIdList.add(TabId.EVENT_LOG);
        tabIdList.add(TabId.CLIENT_LIST);
        tabIdList.add(TabId.PUSH_NOTIFICATION);
        // With cloud support the order is CONNECTION 0, SPEEDFUSION_CLOUD 1, SYSTEM_INFO 2,
        // EVENT_LOG 3, CLIENT_LIST 4, PUSH_NOTIFICATION 5; without it EVENT_LOG sits at 2.
        tabIds = tabIdList.toArray(new TabId[0]);
        // EVENT_LOG is always added above, so the loop finds it and breaks before the index
        // reaches the end of the array.
        for (int position = 0; position <= tabIds.length; position++) {
            if (tabIds[position] == TabId.EVENT_LOG) {
                eventLogTabPosition = position;
                break;
            }
        }
        // A missing tab key yields CONNECTION's ordinal, and any other ordinal is clamped by
        // getTabId.
        defaultTabId = (args != null) ? TabId.getTabId(args.getInt(ARG_PARAM_TAB, TabId.CONNECTION.ordinal())) : TabId.CONNECTION;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");

        // Maps the requested tab to its position; a tab not in the list, such as SPEEDFUSION_CLOUD
        // on an unsupported device, leaves the pager on position 0.
        int initialPosition = 0;
        for (int i = 0; i < tabIds.length; i++) {
            if (tabIds[i] == defaultTabId) {
                initialPosition = i;
                break;
            }
        }

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_device_base, container, false);
        viewPager2 = rootView.findViewById(R.id.device_view_pager_2);
        // Pages are created lazily by position from tabIds, and each receives the UUID so it can
        // resolve the device itself.
        FragmentStateAdapter fragmentStateAdapter = new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return tabIds.length;
            }

            @NonNull
            @Override
            public Fragment createFragment(int position) {
                switch (tabIds[position]) {
                    case SPEEDFUSION_CLOUD:
                        return MainDeviceDetailsSpeedFusionCloudFragment.newInstance(uuid);
                    case SYSTEM_INFO:
                        return MainDeviceDetailsInfoFragment.newInstance(uuid);
                    case EVENT_LOG:
                        // The event log and push notification pages also take feature flags read
                        // from the profile resolved in onCreate.
                        return MainDeviceDetailsEventLogRootFragment.newInstance(uuid,
                                deviceProfile.isSpeedFusionEventLogSupported(),
                                deviceProfile.isFirewallEventLogSupported());
                    case CLIENT_LIST:
                        return MainDeviceDetailsClientListFragment.newInstance(uuid);
                    case PUSH_NOTIFICATION:
                        return MainDeviceDetailsPushNotificationFragment.newInstance(uuid,
                                deviceProfile.isLinkedDeviceListSupported());
                    case CONNECTION:
                    default:
                        return MainDeviceDetailsConnectionFragment.newInstance(uuid);
                }
            }
        };
        viewPager2.setAdapter(fragmentStateAdapter);

        tabLayout = rootView.findViewById(R.id.device_tab_layout);
        // The two false flags turn off auto-refresh on adapter changes and smooth scrolling when a
        // tab is clicked.
        new TabLayoutMediator(tabLayout, viewPager2, false, false, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText(tabIds[position].titleResId);
                // Only the event log tab gets an unread badge, filled when the tab is first
                // configured.
                if (tabIds[position].equals(TabId.EVENT_LOG)) {
                    updateEventLogTabBadge(tab);
                }
            }
        }).attach();

        // Runs after the mediator is attached, so the tab strip's selection follows the starting
        // page.
        viewPager2.setCurrentItem(initialPosition, true);
        listener.onDeviceViewCreated(uuid);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "onDestroyView");
        // Paired with onDeviceViewCreated so the host can track which device view is showing.
        listener.onDeviceViewDestroyed(uuid);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDeviceInteractionListener) {
            listener = (OnDeviceInteractionListener) context;
        } else {
            // Fails fast when the host activity cannot receive the callbacks the fragment needs.
            throw new RuntimeException(context.toString()
                    + " must implement OnDeviceDetailsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;

        // Stops every polling runnable, cancels pending commands and drops cached results for the
        // device, so no background work or stale data remains after the screen is gone.
        if (commandManager != null) {
            commandManager.stopWANStatusRunnable();
            commandManager.cancelWANPrioritiesCommand();
            commandManager.clearCachedWANStatus();

            commandManager.stopLANSpeedFusionStatusRunnable();
            commandManager.clearCachedLANSpeedFusionStatus();

            commandManager.stopAPSupportStatusRunnable();
            commandManager.stopAPListRunnable();
            commandManager.cancelAPEnabledCommand();
            commandManager.clearCachedAPList();
            commandManager.clearCachedAPSupportStatus();

            commandManager.stopSpeedFusionCloudRunnable();
            commandManager.cancelSpeedFusionCloudProfileCreation();
            commandManager.cancelSpeedFusionCloudProfileRemoval();

            commandManager.stopSystemInfoRunnable();

            commandManager.stopEventLogFetcher();
            commandManager.clearCachedEventLog();

            commandManager.stopClientListRunnable();
            commandManager.clearCachedClientList();

            commandManager.cancelPushControlCommand();
            commandManager.stopPushListRunnable();
            commandManager.clearCachedPushList();
        }
        if (deviceProfile != null) {
            // Clears the SpeedFusion Cloud data held on the shared profile.
            deviceProfile.setSpeedFusionCloud(null);
        }
    }

    boolean onBackPressed() {
        int position = viewPager2.getCurrentItem();
        // Back is handed to the connection page only when that tab is showing, and the result is
        // that page's answer; in every other case it returns false.
        if (position >= 0 && position < tabIds.length && tabIds[position] == TabId.CONNECTION) {
            for (Fragment fragment : getChildFragmentManager().getFragments()) {
                if (fragment instanceof MainDeviceDetailsConnectionFragment) {
                    return ((MainDeviceDetailsConnectionFragment) fragment).onBackPressed();
                }
            }
        }
        return false;
    }

    void refreshSpeedFusionCloud() {
        // Pages made by the FragmentStateAdapter live in the child fragment manager, so each
        // SpeedFusion Cloud page found there is refreshed.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof MainDeviceDetailsSpeedFusionCloudFragment) {
                ((MainDeviceDetailsSpeedFusionCloudFragment) fragment).refresh();
            }
        }
    }

    private void updateEventLogTabBadge(@NonNull TabLayout.Tab tab) {
        // Reads the stored event log message count for the profile; without a database the count
        // is 0, so the badge is removed.
        final int unread = (databaseManager != null) ? databaseManager.getEventLogMessageCount(deviceProfile) : 0;
        if (unread > 0) {
            BadgeDrawable badgeDrawable = tab.getOrCreateBadge();
            // A count of 5, for example, shows 5 on the badge, which is created on first use and
            // reused after that.
            badgeDrawable.setNumber(unread);
        }
        else {
            tab.removeBadge();
        }
    }

    /**
     * Valid only after onCreateView, since it reads the tab strip, and it uses the position cached
     * in onCreate to refresh just the event log badge.
     */
    void updateEventLogTabTitle() {
        if (eventLogTabPosition >= 0) {
            TabLayout.Tab tab = tabLayout.getTabAt(eventLogTabPosition);
            if (tab != null) {
                updateEventLogTabBadge(tab);
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnDeviceInteractionListener {
        /**
         * Each callback receives the UUID from the arguments, which may be null when none was
         * given.
         */
        void onDeviceViewCreated(String uuid);
        void onDeviceViewDestroyed(String uuid);
        void onDeviceViewParametersMissing(String uuid, DeviceProfile deviceProfile, CommandManager commandManager);
    }
}
