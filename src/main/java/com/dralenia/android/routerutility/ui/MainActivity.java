/*
 * Hosts the app's single screen: it swaps the device list, device details, about screen and
 * several dialogs in and out by fragment tag, and it handles the callbacks of those fragments.
 * onCreate sets up the messaging, database, profile, settings and emoji singletons before
 * super.onCreate. It then builds the toolbar and floating button, opens the device list, registers
 * with the push server once a Firebase token arrives, and finally reads the launch intent. A
 * launch intent or a list tap is stored as a PendingUserAction, which is replayed when the list
 * view is created or when the targeted profile becomes CONNECTED, and cleared when the details
 * view opens or login is cancelled. Profile changes go through DeviceProfileManager, which is
 * saved and synced to the push server after edits, and the visible fragments are told to refresh.
 */
package com.dralenia.android.routerutility.ui;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.dralenia.android.routerutility.BuildConfig;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.cmd.PushServerManager;
import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.GlobalSettings;
import com.dralenia.android.routerutility.entity.data.SerialNumber;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.service.ActionManager;
import com.dralenia.android.routerutility.util.EmojiHelper;
import com.dralenia.android.routerutility.util.StringUtil;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Each interface here is a callback contract of a fragment or dialog that this activity opens, so
 * those fragments report lifecycle events, clicks and edits back to this class instead of to each
 * other.
 */
public class MainActivity extends AppCompatActivity
        implements DeviceProfile.OnDeviceConnectionStatusChangedListener,
        MainAboutFragment.OnAboutInteractionListener,
        MainDevicesListFragment.OnDevicesListInteractionListener,
        MainDeviceEditDialogFragment.OnEditDeviceDialogListener,
        MainFeedbackDialogFragment.OnFeedbackDialogListener,
        MainDeviceDetailsTabbedRootFragment.OnDeviceInteractionListener,
        MainDeviceDetailsSpeedFusionCloudFragment.FragmentInteractionListener,
        MainDeviceDetailsSpeedFusionCloudDialogFragment.FragmentInteractionListener,
        MainDeviceDetailsInfoFragment.OnDeviceDetailsInfoInteractionListener,
        MainDeviceDetailsEventLogRootFragment.OnDeviceEventLogInteractionListener {
    private static final boolean EXTEND_SPLASH_SCREEN_DURATION = false;
    private static final boolean ALWAYS_SHOW_HINT = true;

    /**
     * A navigation request that is remembered until it can be carried out, for example until the
     * device list exists or the target device has connected; deviceProfile is null only for
     * OPEN_DEVICE_LIST.
     */
    private static class PendingUserAction {
        enum Type {
            NA, OPEN_DEVICE_LIST, OPEN_PROFILE, OPEN_PROFILE_EVENT_LOG
        }

        final Type type;
        final DeviceProfile deviceProfile;

        PendingUserAction(Type type, DeviceProfile deviceProfile) {
            this.type = type;
            this.deviceProfile = deviceProfile;
        }
    }

    private final String tag = "RULog.Main";
    private PushServerManager pushServerManager;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    private TextView toolbarModelTextView;
    private TextView toolbarLoginTextView;
    private ActionBar actionBar;
    private FloatingActionButton fab;
    private ConstraintLayout hintConstraintLayout;

    /**
     * These tags are used both when committing fragments and when looking them up with
     * findFragmentByTag, so changing a tag in one place breaks every lookup of that fragment.
     */
    private final String FRAGMENT_TAG_DEVICES_LIST = "device_list";
    private final String FRAGMENT_TAG_EDIT = "edit";
    private final String FRAGMENT_TAG_SPEEDFUSION_CLOUD = "sfc";
    private final String FRAGMENT_TAG_FEEDBACK = "feedback";
    private final String FRAGMENT_TAG_DETAILS = "details";

    private BroadcastReceiver broadcastReceiver;
    /**
     * Set in onStop and checked in onStart, so the list is refreshed only when returning from the
     * background and not on the first start after onCreate.
     */
    private boolean hasStopped = false;
    /**
     * Shared by the intent handling, the list callbacks and the connection callbacks; whichever of
     * them finds the target ready opens the details view.
     */
    private PendingUserAction pendingUserAction = null;
    /**
     * Kept in step by the dialogs' own created/closed callbacks; onBackPressed needs both this
     * flag and the fragment to be present before it forwards the press.
     */
    private boolean isFeedbackDialogOpened = false;
    private boolean isEditDeviceViewOpened = false;
    /**
     * Non-null only between the allowed and disallowed callbacks of the SpeedFusion Cloud
     * fragment; while it is set, the floating button creates a cloud profile instead of a device.
     */
    private MainDeviceDetailsSpeedFusionCloudFragment speedFusionCloudFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate");

        // Handle the splash screen transition.
        SplashScreen.installSplashScreen(this);

        Log.i("RULog", String.format("Version: %s", StringUtil.getVersion()));

        final Context context = this.getApplicationContext();
        Log.i("RULog", "Loading firebase");
        // The returned instance is discarded; the call only gets Firebase messaging ready before
        // the token is requested below.
        FirebaseMessaging.getInstance();
        Log.i("RULog", "Loading notification");
        // Each singleton is built with the application context rather than the activity, so it
        // does not hold on to this activity; onDestroy tears them down again.
        DatabaseManager.getInstance(context);
        Log.i("RULog", "Loading profiles");
        DeviceProfileManager.getInstance(context);
        Log.i("RULog", "Loading settings");
        GlobalSettings.getInstance(context);
        Log.i("RULog", "Loading emoji");
        EmojiHelper.getInstance(getApplicationContext());

        super.onCreate(savedInstanceState);

        Log.i("RULog", "Loading activity");
        setContentView(R.layout.activity_main);
        fab = findViewById(R.id.fab);
        // The button's meaning depends on the screen: it forwards to the cloud fragment when that
        // fragment has allowed new profiles; on the details screen it does nothing; on the list it
        // opens the edit dialog with a null profile, which creates a new device.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (speedFusionCloudFragment != null) {
                    speedFusionCloudFragment.onNewProfileButtonClicked();
                } else {
                    if (findMainDeviceDetailsTabbedRootFragment() != null) {
                        // Nothing to do
                    } else if (findMainDevicesListFragment() != null) {
                        Log.d(tag, "Add new device");
                        openEditDeviceDialog(null);
                    } else {
                        // Nothing to do
                    }
                }
            }
        });

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        collapsingToolbarLayout = findViewById(R.id.collapsingToolbarLayout);
        appBarLayout = findViewById(R.id.appBarLayout);
        hintConstraintLayout = findViewById(R.id.mainHintOverlay);
        toolbarModelTextView = findViewById(R.id.toolbarModelTextView);
        toolbarLoginTextView = findViewById(R.id.toolbarLoginTextView);

        // The list is always the root screen. Because commit is asynchronous, the list view is
        // created after doIntent below has set any pending action, so onDevicesListViewCreated can
        // still replay that action.
        openDevicesList();

        // Handle push server.
        pushServerManager = new PushServerManager(this);
        // Only a successful app registration triggers further work, a sync of the full profile
        // list; the other callbacks just log the number of registered serials.
        pushServerManager.setOnPushServerResponseListener(new PushServerManager.OnPushServerResponseListener() {
            @Override
            public void onAppRegistrationSuccess() {
                Log.d(tag, "push server registration success");
                pushServerManager.syncDeviceLists(DeviceProfileManager.getInstance(getApplicationContext()).getProfiles());
            }

            @Override
            public void onFailed() {
                // Do nothing
            }

            @Override
            public void onDevicesListSynchronizationSuccess(Map<String, Integer> successfulSerialNumbersMap) {
                Log.d(tag, String.format("push server devices registration success (%d devices registered)", successfulSerialNumbersMap.size()));
            }

            @Override
            public void onDevicesListSynchronizationNeeded(Map<String, Integer> successfulSerialNumbersMap) {
                Log.d(tag, String.format("push server devices registration is out dated (%d devices registered currently)", successfulSerialNumbersMap.size()));
            }

            @Override
            public void onDevicesListSynchronizationNotNeeded(Map<String, Integer> successfulSerialNumbersMap) {
                Log.d(tag, String.format("push server devices registration is up to date (%d devices registered)", successfulSerialNumbersMap.size()));
            }
        });

        // The activity-scoped listener is tied to this activity's lifecycle. On success the app is
        // registered under a "manufacturer model" device id and the token is stored in settings.
        // On failure or a null token it only logs, so no registration happens.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(this, task -> {
                    String token = null;
                    if (task.isSuccessful()) {
                        token = task.getResult();
                    }
                    if (token != null) {
                        Log.d(tag, "Token received");

                        String deviceId = Build.MANUFACTURER + " " + Build.MODEL;
                        pushServerManager.registerApp(token, deviceId, null, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);
                        GlobalSettings.getInstance(getApplicationContext()).setFirebaseToken(token);
                    } else {
                        Log.d(tag, "Failed getting token");
                    }
                });

        // Handle features
        final GlobalSettings globalSettings = GlobalSettings.getInstance(getApplicationContext());
        // With at least one saved profile the creation hint is marked as no longer needed; with
        // none, the hint overlay replaces the app bar.
        if (DeviceProfileManager.getInstance(getApplicationContext()).size() > 0) {
            globalSettings.setDeviceCreationHintVisible(false);
        } else {
            toggleHint(true);
        }

        // Handle message
        MessageManager.rebuildNotifications(getApplicationContext(), false);

        // Created here but registered only between onStart and onStop; any broadcast it receives
        // refreshes the list rows and the event-log tab title.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                Log.d(tag, "onReceive: " + intent.getAction());

                notifyDeviceListDataSetUpdated();
            }
        };

        // Runs last, so the managers and the device list transaction already exist when the intent
        // is turned into a pending action.
        doIntent(getIntent());
    }

    /**
     * Turns an intent into a pending action and returns whether one is now pending. Any non-null
     * action first clears the previous pending action, so an unsupported action or missing extras
     * leave nothing pending. A null intent or action keeps whatever was pending, and the return
     * value reports it.
     */
    private boolean doIntent(final Intent intent) {
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            pendingUserAction = null;

            // This is a prefix match, so every action starting with this string opens the event
            // log. Example: an action in this family with extra "serial" = "X" looks up the
            // profile by SerialNumber("X"); if it is found, OPEN_PROFILE_EVENT_LOG is stored,
            // otherwise the reason is only logged.
            if (action.startsWith("com.dralenia.android.routerutility.DEVICE")) {
                String serialNumberString = null;
                final Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    serialNumberString = bundle.getString("serial");
                }

                if (bundle == null) {
                    Log.d(tag, "Missing intent bundle");
                } else if (serialNumberString == null) {
                    Log.d(tag, "Missing intent serial number");
                } else {
                    final DeviceProfile deviceProfile = DeviceProfileManager.getInstance(getApplicationContext()).getDeviceProfile(new SerialNumber(serialNumberString));
                    if (deviceProfile == null) {
                        Log.d(tag, "Serial number not found");
                    } else {
                        Log.d(tag, "Intent " + action + " serial " + serialNumberString);
                        pendingUserAction = new PendingUserAction(PendingUserAction.Type.OPEN_PROFILE_EVENT_LOG, deviceProfile);
                    }
                }
            } else if (action.equals("com.dralenia.android.routerutility.ACTION_VIEW_DEVICES")) {
                final GlobalSettings globalSettings = GlobalSettings.getInstance(getApplicationContext());
                if (DeviceProfileManager.getInstance(getApplicationContext()).size() > 0) {
                    globalSettings.setDeviceCreationHintVisible(false);
                    toggleHint(false);
                }
                pendingUserAction = new PendingUserAction(PendingUserAction.Type.OPEN_DEVICE_LIST, null);
            } else {
                Log.d(tag, "Unsupported intent action " + action);
            }
        }

        return pendingUserAction != null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A fresh device list is opened only when something is pending, so the new list view's
        // creation callback replays the action.
        if (doIntent(intent)) {
            openDevicesList();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending push requests are cancelled and every device connection is closed before the
        // singletons are destroyed. The order matters: calling getInstance after destroyInstance
        // would build a new manager with no open connections.
        pushServerManager.cancel();

        final Context context = getApplicationContext();
        DeviceProfileManager.getInstance(context).destroyAllConnections();

        DeviceProfileManager.destroyInstance();
        DatabaseManager.destroyInstance();
        GlobalSettings.destroyInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(tag, "onStart");

        if (hasStopped) {
            // Device state may have changed while the activity was stopped, so visible rows and
            // tab titles are refreshed.
            notifyDeviceListDataSetUpdated();
        }

        // Paired with the unregister in onStop, so status broadcasts reach the receiver only while
        // the activity is visible.
        ActionManager.getInstance(getApplicationContext()).registerUpdateDeviceStatusActionReceiver(broadcastReceiver);

        hasStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        hasStopped = true;
        Log.d(tag, "onStop");

        ActionManager.getInstance(getApplicationContext()).unregisterReceiver(broadcastReceiver);
    }

    /**
     * Back presses go to the topmost owner in a fixed order: edit dialog, feedback dialog, cloud
     * dialog, details root, then list. The last three report through their return value whether
     * they used the press. If none does, the default handling pops the back stack or finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        MainDevicesListFragment mainDevicesListFragment = (MainDevicesListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DEVICES_LIST);
        MainDeviceEditDialogFragment mainDeviceEditDialogFragment = (MainDeviceEditDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_EDIT);
        MainFeedbackDialogFragment mainFeedbackDialogFragment = (MainFeedbackDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_FEEDBACK);
        MainDeviceDetailsTabbedRootFragment mainDeviceDetailsTabbedRootFragment = (MainDeviceDetailsTabbedRootFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DETAILS);
        MainDeviceDetailsSpeedFusionCloudDialogFragment deviceDetailsSpeedFusionCloudDialogFragment = (MainDeviceDetailsSpeedFusionCloudDialogFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SPEEDFUSION_CLOUD);

        if (isEditDeviceViewOpened && mainDeviceEditDialogFragment != null) {
            mainDeviceEditDialogFragment.performBackPress();
        } else if (isFeedbackDialogOpened && mainFeedbackDialogFragment != null) {
            mainFeedbackDialogFragment.performBackPress();
        } else if (deviceDetailsSpeedFusionCloudDialogFragment != null && deviceDetailsSpeedFusionCloudDialogFragment.onBackPressed()) {
            // Do nothing
        } else if (mainDeviceDetailsTabbedRootFragment != null && mainDeviceDetailsTabbedRootFragment.onBackPressed()) {
            // Do nothing
        } else if (mainDevicesListFragment != null && mainDevicesListFragment.onBackPressed()) {
            // Do nothing
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // The toolbar's up arrow takes the same path as the system back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets navigation to the list. The cloud dialog is dismissed explicitly because it is added
     * over the window content outside the back stack. popBackStack with null and INCLUSIVE drops
     * every entry. The list replaces the main frame without a back-stack entry, so back from the
     * list reaches the default handling.
     */
    private void openDevicesList() {
        // Remove any active dialogs
        Fragment deviceDetailsSpeedFusionCloudDialogFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SPEEDFUSION_CLOUD);
        if (deviceDetailsSpeedFusionCloudDialogFragment instanceof MainDeviceDetailsSpeedFusionCloudDialogFragment) {
            ((MainDeviceDetailsSpeedFusionCloudDialogFragment) deviceDetailsSpeedFusionCloudDialogFragment).dismiss();
        }

        // Clean back stack
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Go to device list
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.mainFrameLayout, MainDevicesListFragment.newInstance(), FRAGMENT_TAG_DEVICES_LIST)
                .commit();
    }

    /**
     * Added to the back stack so that back returns to the list. tabId may be null when no
     * particular tab is requested.
     */
    private void openDeviceDetail(DeviceProfile deviceProfile, MainDeviceDetailsTabbedRootFragment.TabId tabId) {
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.mainFrameLayout, MainDeviceDetailsTabbedRootFragment.newInstance(deviceProfile, tabId), FRAGMENT_TAG_DETAILS)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Committed without a tag, so findFragmentByTag cannot find this fragment. The options menu is
     * invalidated so it is rebuilt for the new screen.
     */
    private void openAboutFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.mainFrameLayout, MainAboutFragment.newInstance(), null)
                .addToBackStack(null)
                .commit();
        invalidateOptionsMenu();
    }

    /**
     * Replaces into android.R.id.content so the dialog covers the whole window. It is kept off the
     * back stack and relies on onBackPressed calling performBackPress. A null profile means a new
     * device.
     */
    private void openEditDeviceDialog(DeviceProfile deviceProfile) {
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(android.R.id.content, MainDeviceEditDialogFragment.newInstance(deviceProfile), FRAGMENT_TAG_EDIT)
                .commit();
    }

    private void openFeedbackDialog() {
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(android.R.id.content, MainFeedbackDialogFragment.newInstance(), FRAGMENT_TAG_FEEDBACK)
                .commit();
    }

    /**
     * Uses add rather than replace so the details screen stays underneath; openDevicesList
     * dismisses it when navigation is reset.
     */
    private void openSpeedFusionCloudDetailsDialog(String deviceUUID, SpeedFusionCloud.Profile sfcProfile) {
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .add(android.R.id.content, MainDeviceDetailsSpeedFusionCloudDialogFragment.newInstance(deviceUUID, sfcProfile), FRAGMENT_TAG_SPEEDFUSION_CLOUD)
                .commit();
    }

    /**
     * Restarts this profile's connection with the activity as the status listener, then refreshes
     * only that profile's row in the list.
     */
    private void reconnectDevice(DeviceProfile deviceProfile) {
        // Restart connection
        final Context context = getApplicationContext();
        deviceProfile.enableConnection(context, true, this);

        // Update list
        notifyDeviceListProfileUpdated(deviceProfile);
    }

    /**
     * The two views are mutually exclusive. Example: isOn true makes the app bar GONE and the hint
     * VISIBLE; false makes the app bar VISIBLE and the hint GONE.
     */
    private void toggleHint(boolean isOn) {
        final int appBarLayoutVisibility = isOn ? View.GONE : View.VISIBLE;
        final int hintConstraintLayoutVisibility = isOn ? View.VISIBLE : View.GONE;

        appBarLayout.setVisibility(appBarLayoutVisibility);
        hintConstraintLayout.setVisibility(hintConstraintLayoutVisibility);
    }

    /**
     * Shows the title in the collapsing toolbar and collapses the bar with an animation;
     * unlockAppBar expands it again but leaves the title in place.
     */
    private void lockAppBar(CharSequence title) {
        collapsingToolbarLayout.setTitleEnabled(true);
        collapsingToolbarLayout.setTitle(title);
        appBarLayout.setExpanded(false, true);
    }

    private void lockAppBar(int resourceId) {
        lockAppBar(getText(resourceId));
    }

    private void unlockAppBar() {
        appBarLayout.setExpanded(true, true);
    }

    /**
     * If the clipboard service is unavailable, nothing is copied and no toast appears. The label
     * may be null when a caller has no label resource.
     */
    private void copyToClipboard(final String label, final String text) {
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            final ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);

            Toast.makeText(MainActivity.this, R.string.text_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onAboutViewStarted(int titleResId) {
        // About screens get an up arrow and a collapsed bar titled by the fragment;
        // onAboutViewStopped reverses both.
        actionBar.setDisplayHomeAsUpEnabled(true);

        lockAppBar(titleResId);
    }

    @Override
    public void onAboutViewStopped() {
        actionBar.setDisplayHomeAsUpEnabled(false);

        unlockAppBar();
    }

    @Override
    public void onAboutCopyToClipboardRequested(String label, String text) {
        copyToClipboard(label, text);
    }

    @Override
    public void onAboutFeedbackClicked() {
        openFeedbackDialog();
    }

    @Override
    public void onAboutSecretToggled() {
        // Flips the stored developer-mode flag in GlobalSettings and confirms the new state in a
        // toast.
        final GlobalSettings globalSettings = GlobalSettings.getInstance(getApplicationContext());
        boolean isDevEnabled = !globalSettings.isDevModeEnabled();
        globalSettings.setDevModeEnabled(isDevEnabled);
        Toast.makeText(MainActivity.this, "Developer mode " + (isDevEnabled ? "enabled" : "disabled"), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onFeedbackDialogViewCreated() {
        isFeedbackDialogOpened = true;
    }

    @Override
    public void onFeedbackDialogClosed() {
        isFeedbackDialogOpened = false;
    }

    @Override
    public void onDevicesListStartFetching() {
        final Context context = getApplicationContext();
        // The list starts and stops all device connections as it begins or ends fetching, with
        // this activity receiving status changes.
        DeviceProfileManager.getInstance(context).enableAllConnections(context, this);
    }

    @Override
    public void onDevicesListStopFetching() {
        DeviceProfileManager.getInstance(getApplicationContext()).disableAllConnections();
    }

    /**
     * Replays the pending action once the list exists. In the switch, OPEN_PROFILE_EVENT_LOG sets
     * the EVENT_LOG tab and then falls through into OPEN_PROFILE, which opens with that tab or
     * with null. The pending action stays set, so a device that is not yet connected is opened
     * later by onDeviceConnectionStatusChanged.
     */
    @Override
    public void onDevicesListViewCreated() {
        fab.show();

        lockAppBar(R.string.device_list_title);

        if (pendingUserAction != null) {
            if (pendingUserAction.type == PendingUserAction.Type.OPEN_DEVICE_LIST) {
                pendingUserAction = null;
            } else if (pendingUserAction.deviceProfile != null) {
                MainDeviceDetailsTabbedRootFragment.TabId tabId = null;
                switch (pendingUserAction.type) {
                    case OPEN_PROFILE_EVENT_LOG:
                        tabId = MainDeviceDetailsTabbedRootFragment.TabId.EVENT_LOG;
                    case OPEN_PROFILE:
                        openDeviceProfile(pendingUserAction.deviceProfile, tabId);
                        break;
                }
            }
        }
    }

    @Override
    public void onDevicesListViewDestroyed() {
        fab.hide();

        unlockAppBar();
    }

    /**
     * Entering edit mode shows the edit title, drops all connections and hides the button. Leaving
     * restores the list title, reconnects and shows the button, and shows the hint again if edits
     * removed every profile.
     */
    @Override
    public void onDevicesListEditModeChanged(boolean isEditMode, String title) {
        actionBar.setDisplayHomeAsUpEnabled(isEditMode);

        final DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(getApplicationContext());
        if (isEditMode) {
            // In edit mode, let's lock the app bar and disable all connections.
            lockAppBar(title);

            deviceProfileManager.disableAllConnections();
            fab.hide();
        } else {
            // Out of edit mode, let's restore the title and enable all connections.
            lockAppBar(R.string.device_list_title);

            final Context context = getApplicationContext();
            deviceProfileManager.enableAllConnections(context, this);
            fab.show();
            if (DeviceProfileManager.getInstance(context).size() <= 0) {
                toggleHint(true);
            }
        }
    }

    @Override
    public void onDevicesListEditModeTitleChanged(String title) {
        lockAppBar(title);
    }

    /**
     * Chooses the action from the connection state: details when connected, a conflict prompt, a
     * login prompt, or a reconnect. States not listed in the switch do nothing.
     */
    private void openDeviceProfile(DeviceProfile deviceProfile, MainDeviceDetailsTabbedRootFragment.TabId tabId) {
        switch (deviceProfile.getState()) {
            case CONNECTED: {
                openDeviceDetail(deviceProfile, tabId);
                break;
            }
            case SERIAL_CONFLICT: {
                promptDeviceConflict(deviceProfile);
                break;
            }
            case AUTHENTICATION_FAILED:
            case AUTHENTICATION_REQUIRED: {
                loginDevice(deviceProfile);
                break;
            }
            case NETWORK_UNREACHABLE: {
                reconnectDevice(deviceProfile);
                break;
            }
        }
    }

    @Override
    public void onDeviceProfileClicked(DeviceProfile deviceProfile) {
        // An existing pending action for the same profile is kept, so an event-log request from a
        // notification is not downgraded to a plain open. If the device is not connected yet, this
        // pending action lets the connection callback open the details later.
        if (pendingUserAction == null || !deviceProfile.equals(pendingUserAction.deviceProfile)) {
            pendingUserAction = new PendingUserAction(PendingUserAction.Type.OPEN_PROFILE, deviceProfile);
        }

        openDeviceProfile(deviceProfile, null);
    }

    @Override
    public void onDeviceProfileNotificationClicked(DeviceProfile deviceProfile) {
        if (pendingUserAction == null || !deviceProfile.equals(pendingUserAction.deviceProfile)) {
            pendingUserAction = new PendingUserAction(PendingUserAction.Type.OPEN_PROFILE_EVENT_LOG, deviceProfile);
        }

        openDeviceProfile(deviceProfile, MainDeviceDetailsTabbedRootFragment.TabId.EVENT_LOG);
    }

    @Override
    public void onDeviceProfileEditIconClicked(DeviceProfile deviceProfile) {
        openEditDeviceDialog(deviceProfile);
    }

    @Override
    public void onDeviceProfileRearranged() {
        // Save profile sequence upon rearrangement
        final Context context = getApplicationContext();
        final DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(context);
        deviceProfileManager.save(context);
    }

    /**
     * Creates a second profile from the conflicting one using the system details it actually
     * connected to. Example: a profile named "Home" becomes "Copy of Home"; an empty or null name
     * stays null. The copy is then connected, shown in the list, saved and synced to the push
     * server.
     */
    @Override
    public void onDeviceProfileConflictSaveAsClicked(DeviceProfile deviceProfile) {
        Log.d(tag, "onConflictSaved");
        final Context context = getApplicationContext();
        SystemDetails systemDetails = deviceProfile.getConnectedSystemDetails();
        String profileName = deviceProfile.getProfilename();
        if (profileName == null || profileName.isEmpty()) {
            profileName = null;
        } else {
            profileName = "Copy of " + profileName;
        }

        DeviceProfile newProfile = new DeviceProfile(deviceProfile, profileName, systemDetails);
        final DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(context);
        deviceProfileManager.add(newProfile);
        deviceProfileManager.enableAllConnections(getApplicationContext(), this);
        notifyDeviceListProfileAdded(newProfile);
        deviceProfileManager.save(context);
        pushServerManager.syncDeviceLists(deviceProfileManager.getProfiles());
    }

    @Override
    public void onDeviceProfileConflictViewDeviceClicked(DeviceProfile deviceProfile) {
        Log.d(tag, "onConflictView");
        openDeviceProfile(deviceProfile, null);
    }

    @Override
    public void onDeviceLoginPasswordInputted(DeviceProfile deviceProfile, String username, String encryptedPassword) {
        // Each credential goes to the saved field only if the profile already keeps a saved one;
        // otherwise it is held for this session only. The profiles are saved and the connection is
        // restarted with the new credentials.
        if (deviceProfile.hasSavedUsername()) {
            deviceProfile.setSavedUsername(username);
        } else {
            deviceProfile.setSessionUsername(username);
        }

        if (deviceProfile.hasSavedEncryptedPassword()) {
            deviceProfile.setSavedEncryptedPassword(encryptedPassword);
        } else {
            deviceProfile.setSessionPassword(encryptedPassword);
        }

        final Context context = getApplicationContext();
        final DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(context);
        deviceProfileManager.save(context);
        deviceProfile.enableConnection(context, true, this);
    }

    @Override
    public void onDeviceLoginCancelled(DeviceProfile deviceProfile) {
        // Clearing the pending action stops a later successful connection from opening the details
        // view on its own.
        pendingUserAction = null;
    }

    /**
     * Every CONNECTED report from any profile saves the profiles and syncs the push server. The
     * row is always refreshed. If the pending action targets this profile and it is now CONNECTED,
     * the details view opens, with the same fall-through from the event-log case to the open case
     * as in onDevicesListViewCreated.
     */
    @Override
    public void onDeviceConnectionStatusChanged(DeviceProfile deviceProfile, boolean isConnected) {
        Log.d(tag, "onDeviceConnectionStatusChanged");

        if (isConnected) {
            final Context context = getApplicationContext();
            final DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(context);
            deviceProfileManager.save(context);
            pushServerManager.syncDeviceLists(deviceProfileManager.getProfiles());
        }

        notifyDeviceListProfileUpdated(deviceProfile);
        if (pendingUserAction != null && pendingUserAction.deviceProfile != null) {
            if (deviceProfile.equals(pendingUserAction.deviceProfile)) {
                if (deviceProfile.getState() == DeviceProfile.State.CONNECTED) {
                    MainDeviceDetailsTabbedRootFragment.TabId tabId = null;
                    switch (pendingUserAction.type) {
                        case OPEN_PROFILE_EVENT_LOG:
                            tabId = MainDeviceDetailsTabbedRootFragment.TabId.EVENT_LOG;
                        case OPEN_PROFILE:
                            openDeviceDetail(deviceProfile, tabId);
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onDeviceDisconnected(DeviceProfile deviceProfile) {
        Log.d(tag, "onDeviceDisconnected");

        // Drops the details screen and any cloud dialog by resetting to the list, then names the
        // unreachable device in a toast.
        openDevicesList();
        Toast.makeText(this, deviceProfile.getDisplayName() + ": " + getString(R.string.status_router_unreachable), Toast.LENGTH_LONG).show();
    }

    /**
     * removeAll returns the serial numbers of removed profiles, or null, in which case nothing
     * else happens. Serials still used by remaining profiles are taken out of that set before
     * messages are deleted. Example: deleting A with serial S while B also has S keeps S's
     * messages.
     */
    @Override
    public void onDeviceProfileDeleteIconClicked(final Collection<String> uuids) {
        final Context context = getApplicationContext();
        final DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(context);

        Set<SerialNumber> deleted = deviceProfileManager.removeAll(uuids);
        if (deleted != null) {
            deviceProfileManager.save(context);
            pushServerManager.syncDeviceLists(deviceProfileManager.getProfiles());
            notifyDeviceListDataSetUpdated();

            // Keep messages of serial numbers still used by remaining profiles
            for (DeviceProfile p : deviceProfileManager.getProfiles()) {
                SerialNumber s = p.getSerialNumber();
                if (s != null) {
                    deleted.remove(s);
                }
            }

            MessageManager.removeDeviceMessage(context, deleted);
        }
    }

    @Override
    public void onAboutMenuItemClicked() {
        openAboutFragment();
    }

    private MainDevicesListFragment findMainDevicesListFragment() {
        return (MainDevicesListFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DEVICES_LIST);
    }

    private MainDeviceDetailsTabbedRootFragment findMainDeviceDetailsTabbedRootFragment() {
        return (MainDeviceDetailsTabbedRootFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_DETAILS);
    }

    /**
     * Login and conflict dialogs are shown by the list fragment, so both helpers do nothing when
     * the list is not present.
     */
    private void loginDevice(DeviceProfile deviceProfile) {
        MainDevicesListFragment mainDevicesListFragment = findMainDevicesListFragment();
        if (mainDevicesListFragment != null) {
            mainDevicesListFragment.showDeviceLoginDialog(deviceProfile);
        }
    }

    private void promptDeviceConflict(DeviceProfile deviceProfile) {
        MainDevicesListFragment mainDevicesListFragment = findMainDevicesListFragment();
        if (mainDevicesListFragment != null) {
            SystemDetails systemDetails = deviceProfile.getConnectedSystemDetails();
            // Without connected system details the serial is null, and the other profile is looked
            // up by hostname and port with a null serial.
            final SerialNumber serialNumber = systemDetails != null ? systemDetails.getSerialNumber() : null;

            DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(getApplicationContext());
            mainDevicesListFragment.showDeviceConflictDialog(
                    deviceProfile,
                    deviceProfileManager.getDeviceProfile(deviceProfile.getHostname(), deviceProfile.getPort(), serialNumber)
            );
        }
    }

    /**
     * The flag lets onBackPressed route the back button to the edit dialog; the save and cancel
     * callbacks reset it and show the button again.
     */
    @Override
    public void onEditDeviceViewCreated() {
        Log.d(tag, "onEditDeviceViewCreated");
        fab.hide();
        isEditDeviceViewOpened = true;
    }

    @Override
    public void onEditDeviceSaved(DeviceProfile deviceProfile) {
        Log.d(tag, "onEditDeviceSaved");
        final Context context = getApplicationContext();
        final DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(context);

        // Matching is by UUID. An existing profile is disconnected, overwritten in place and
        // reconnected, so the object the list holds stays valid. A new profile is added and all
        // connections are enabled. Either way the profiles are saved and synced, and the creation
        // hint is turned off for good.
        DeviceProfile oldProfile = deviceProfileManager.getProfileByUUID(deviceProfile.getUuid());
        if (oldProfile != null) {
            oldProfile.disableConnection();
            oldProfile.set(deviceProfile);
            oldProfile.enableConnection(getApplicationContext(), false, this);
            notifyDeviceListProfileUpdated(oldProfile);
        } else {
            deviceProfileManager.add(deviceProfile);
            deviceProfileManager.enableAllConnections(getApplicationContext(), this);
            notifyDeviceListProfileAdded(deviceProfile);
        }

        deviceProfileManager.save(context);
        pushServerManager.syncDeviceLists(deviceProfileManager.getProfiles());

        fab.show();
        toggleHint(false);
        final GlobalSettings globalSettings = GlobalSettings.getInstance(getApplicationContext());
        globalSettings.setDeviceCreationHintVisible(false);

        isEditDeviceViewOpened = false;
    }

    @Override
    public void onEditDeviceCancelled() {
        Log.d(tag, "onEditDeviceCancelled");
        fab.show();
        isEditDeviceViewOpened = false;
    }

    /**
     * These helpers do nothing when the list fragment is not showing.
     */
    private void notifyDeviceListProfileUpdated(DeviceProfile deviceProfile) {
        MainDevicesListFragment mainDevicesListFragment = findMainDevicesListFragment();
        if (mainDevicesListFragment != null) {
            mainDevicesListFragment.onProfileUpdated(deviceProfile);
        }
    }

    private void notifyDeviceListProfileAdded(DeviceProfile deviceProfile) {
        MainDevicesListFragment mainDevicesListFragment = findMainDevicesListFragment();
        if (mainDevicesListFragment != null) {
            mainDevicesListFragment.onProfileAdded(deviceProfile);
        }
    }

    /**
     * Refreshes the whole list and also the details screen's event-log tab title, since both can
     * change when device status or messages change.
     */
    private void notifyDeviceListDataSetUpdated() {
        MainDevicesListFragment mainDevicesListFragment = findMainDevicesListFragment();
        if (mainDevicesListFragment != null) {
            mainDevicesListFragment.onProfileListUpdated();
        }

        MainDeviceDetailsTabbedRootFragment mainDeviceDetailsTabbedRootFragment = findMainDeviceDetailsTabbedRootFragment();
        if (mainDeviceDetailsTabbedRootFragment != null) {
            mainDeviceDetailsTabbedRootFragment.updateEventLogTabTitle();
        }
    }

    /**
     * Falls back to the UUID as title with empty model and username when the profile is gone.
     * Example: username "admin" shows as the login prefix, a space, then "admin". Pending actions
     * are cleared because the requested details view is now open.
     */
    @Override
    public void onDeviceViewCreated(String uuid) {
        String displayName = uuid;
        String model = "";
        String username = "";

        DeviceProfile deviceProfile = DeviceProfileManager.getInstance(getApplicationContext()).getProfileByUUID(uuid);
        if (deviceProfile != null) {
            displayName = deviceProfile.getDisplayName();
            model = deviceProfile.getModel();
            username = deviceProfile.getSessionUsername();
        }

        collapsingToolbarLayout.setTitle(displayName);
        toolbarModelTextView.setText(model);
        toolbarLoginTextView.setText(String.format("%s %s", getText(R.string.login_pfx), username));
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Force clear any pending actions
        pendingUserAction = null;
    }

    @Override
    public void onDeviceViewDestroyed(String uuid) {
        collapsingToolbarLayout.setTitle("");
        toolbarModelTextView.setText("");
        toolbarLoginTextView.setText("");
        actionBar.setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onDeviceViewParametersMissing(String uuid, DeviceProfile deviceProfile, CommandManager commandManager) {
        // The log names only the null arguments. Example: a null profile alone logs "Session
        // closed: profile reset".
        Log.i(tag, "Session closed:" + (uuid == null ? " UUID" : "") + (deviceProfile == null ? " profile" : "") + (commandManager == null ? " command" : "") + " reset");
        Toast.makeText(MainActivity.this, R.string.session_closed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceSpeedFusionCloudFragmentNewProfileAllowed(MainDeviceDetailsSpeedFusionCloudFragment fragment) {
        // Stores the fragment so the floating button forwards to it; the disallowed callback
        // clears it and hides the button.
        speedFusionCloudFragment = fragment;
        fab.show();
    }

    @Override
    public void onDeviceSpeedFusionCloudFragmentNewProfileDisallowed() {
        speedFusionCloudFragment = null;
        fab.hide();
    }

    @Override
    public void onDeviceSpeedFusionCloudProfileClicked(String uuid, SpeedFusionCloud.Profile sfcProfile) {
        openSpeedFusionCloudDetailsDialog(uuid, sfcProfile);
    }

    @Override
    public void onDeviceSpeedFusionCloudConfigDialogClosed(String uuid, boolean needRefresh) {
        Context context = getApplicationContext();
        // The cloud tab is refreshed only when the dialog asks for it, the profile still exists
        // and the details screen is present.
        if (needRefresh && context != null) {
            DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(context);
            if (deviceProfileManager.getProfileByUUID(uuid) != null) {
                MainDeviceDetailsTabbedRootFragment mainDeviceDetailsTabbedRootFragment = findMainDeviceDetailsTabbedRootFragment();
                if (mainDeviceDetailsTabbedRootFragment != null) {
                    mainDeviceDetailsTabbedRootFragment.refreshSpeedFusionCloud();
                }
            }
        }
    }

    @Override
    public void onCopyToClipboardRequested(int labelResId, final String text) {
        String label = null;
        // A resource id of zero or below means no label, and a null label is passed on to the
        // clipboard.
        if (labelResId > 0) {
            label = getString(labelResId);
        }
        copyToClipboard(label, text);
    }

    @Override
    public void onDeviceEventLogFragmentFullyVisible(String uuid) {
        final Context context = getApplicationContext();
        if (context != null) {
            DeviceProfile deviceProfile = DeviceProfileManager.getInstance(context).getProfileByUUID(uuid);
            // Messages for the device are removed once its event log is fully visible, and the tab
            // title is updated only if something was actually removed.
            if (deviceProfile != null && MessageManager.removeDeviceMessage(context, deviceProfile)) {
                MainDeviceDetailsTabbedRootFragment mainDeviceDetailsTabbedRootFragment = findMainDeviceDetailsTabbedRootFragment();
                if (mainDeviceDetailsTabbedRootFragment != null) {
                    mainDeviceDetailsTabbedRootFragment.updateEventLogTabTitle();
                }
            }
        }
    }
}
