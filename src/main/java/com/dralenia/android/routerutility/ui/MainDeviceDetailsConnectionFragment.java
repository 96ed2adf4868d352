/*
 * Shows a router's connection status (a WAN list, the LAN IP, SpeedFusion profiles, an AP on/off
 * switch and an AP list) for the device profile found by the uuid argument. onCreate looks up the
 * profile and its CommandManager, and onCreateView builds views and listeners only when both
 * exist. onStart hands those listeners to the CommandManager's status runnables, and onStop pauses
 * or stops them. Each listener's first success removes its section from a pending set, and the
 * progress view gives way to the content once that set is empty. While the WAN list is in edit
 * mode, WAN status updates are held back and resume after Done or Cancel.
 */
package com.dralenia.android.routerutility.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.collection.ArrayMap;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.cmd.RUAPControlCommand;
import com.dralenia.android.routerutility.cmd.RUAPStatusCommand;
import com.dralenia.android.routerutility.cmd.RUBaseCommand;
import com.dralenia.android.routerutility.cmd.RUGetWANStatusCommand;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.data.SpeedFusion;
import com.dralenia.android.routerutility.entity.data.SystemDetails;
import com.dralenia.android.routerutility.entity.data.WANStatus;
import com.dralenia.android.routerutility.entity.data.WiFiAPStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MainDeviceDetailsConnectionFragment extends Fragment {
  private static final String tag = "RULog.Status";
  /**
   * The fragment's configuration.
   */
  private static final String ARG_PARAM_UUID = "uuid";
  /**
   * While true, onCreateView shows the progress view and hides the content until every pending
   * section has reported once.
   */
  private static final boolean hideViewsUntilAllStatusReady = true;
  private MainDeviceDetailsConnectionWANRecyclerViewAdapter wanRecyclerViewAdapter;
  private TextView lanIpTextView;
  private MainDeviceDetailsConnectionSpeedFusionRecyclerViewAdapter speedFusionRecyclerViewAdapter;
  private CardView speedFusionCardView, apCardView;
  private MainDeviceDetailsConnectionAPListRecyclerViewAdapter apListRecyclerViewAdapter;
  private SwitchCompat apSwitch;
  private CompoundButton.OnCheckedChangeListener apOnCheckedChangeListener;
  private boolean allowEditWanPriority;
  private Button wanEditButton, wanCancelButton;
  /**
   * Starts UNINITIALIZED, becomes LEGACY in onCreate when the profile has no AP command support,
   * and becomes SUPPORTED or UNSUPPORTED from the AP command result; it decides which AP sections
   * are pending and which AP runnables onStart starts.
   */
  private DeviceAPSupport deviceAPSupport = DeviceAPSupport.UNINITIALIZED;
  private String uuid;
  private DeviceProfile deviceProfile = null;
  private CommandManager commandManager = null;
  private RUGetWANStatusCommand.OnGetWANStatusListener onGetWANStatusListener;
  private CommandManager.OnFetchLANSpeedFusionStatusListener onFetchConnectionStatusListener;
  private RUAPControlCommand.OnRequestListener onRequestAPCommandListener;
  private RUAPStatusCommand.OnRequestListener onRequestAPStatusListener;
  private boolean apCommandSupported = false;
  /**
   * Sections that have not yet reported a first success; only created in onCreateView when a
   * profile and CommandManager exist.
   */
  private HashSet<Section> pendingSectionStatusArraySet;
  private NestedScrollView progressBarNestedScrollView, nestedScrollView;

  @SuppressWarnings("unused")
  public MainDeviceDetailsConnectionFragment() {
  }

  @SuppressWarnings("unused")
  public static MainDeviceDetailsConnectionFragment newInstance(String uuid) {
    final MainDeviceDetailsConnectionFragment fragment = new MainDeviceDetailsConnectionFragment();
    Bundle args = new Bundle();
    // The uuid goes in the arguments bundle, so onCreate can read it back when the framework
    // recreates the fragment.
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

    if (getActivity() != null) {
      // If there is no activity or no profile for this uuid, deviceProfile stays null and every
      // status step below is skipped.
      deviceProfile = DeviceProfileManager.getInstance(getActivity().getApplicationContext()).getProfileByUUID(uuid);
    }

    if (deviceProfile != null) {
      apCommandSupported = deviceProfile.isAPCommandSupported();
      if (!apCommandSupported) {
        // LEGACY hides the AP switch and skips AP support polling, but the AP list is still polled
        // because only UNSUPPORTED excludes it.
        deviceAPSupport = DeviceAPSupport.LEGACY;
      }
      commandManager = deviceProfile.getCommandManager();
    } else {
      Log.d(tag, "onCreate profile not found for " + uuid);
    }

    if (commandManager == null) {
      Log.d(tag, "onCreate no CommandManager");
    }
  }

  private RecyclerView initializeRecyclerView(View view, int recyclerViewId) {
    // The lists cannot scroll vertically and nested scrolling is off, so scrolling is left to the
    // enclosing NestedScrollView.
    final LinearLayoutManager llm = new LinearLayoutManager(view.getContext()) {
      @Override
      public boolean canScrollVertically() {
        return false;
      }
    };
    final RecyclerView recyclerView = view.findViewById(recyclerViewId);
    recyclerView.setLayoutManager(llm);
    recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), llm.getOrientation()));
    recyclerView.setNestedScrollingEnabled(false);
    return recyclerView;
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(tag, "onCreateView " + uuid);
    final View view = inflater.inflate(R.layout.fragment_device_connection, container, false);

    // Without a profile or CommandManager, only the bare layout is returned; listeners and
    // adapters stay null, and onStart uses the same check.
    if (deviceProfile != null && commandManager != null) {
      // Progress Bar
      progressBarNestedScrollView = view.findViewById(R.id.deviceConnectionProgressBarNestedScrollView);
      nestedScrollView = view.findViewById(R.id.deviceConnectionNestedScrollView);

      // Hide views until all data queried//
      pendingSectionStatusArraySet = new HashSet<>();
      pendingSectionStatusArraySet.add(Section.WAN);
      pendingSectionStatusArraySet.add(Section.LAN);
      pendingSectionStatusArraySet.add(Section.SpeedFusion);
      // APCommand is awaited only while AP support is still unknown. APList is awaited in every
      // state except UNSUPPORTED, so a LEGACY device waits for its AP list.
      if (apCommandSupported && deviceAPSupport == DeviceAPSupport.UNINITIALIZED) {
        pendingSectionStatusArraySet.add(Section.APCommand);
      }
      if (deviceAPSupport != DeviceAPSupport.UNSUPPORTED) {
        pendingSectionStatusArraySet.add(Section.APList);
      }
      if (MainDeviceDetailsConnectionFragment.hideViewsUntilAllStatusReady) {
        progressBarNestedScrollView.setVisibility(View.VISIBLE);
        nestedScrollView.setVisibility(View.GONE);
      }
      // Hide views until all data queried//

      onGetWANStatusListener = new RUGetWANStatusCommand.OnGetWANStatusListener() {
        @Override
        public void onSuccess(ArrayMap<Integer, ArrayList<WANStatus>> statusIdArrayMap) {
          // The section counts as received before the editing check, so the progress view clears
          // even when this update is held back during editing.
          onSectionStatusReceived(Section.WAN);
          // Keep the list as it is while the user edits WAN priority
          if (!wanRecyclerViewAdapter.isEditing()) {
            wanRecyclerViewAdapter.update(statusIdArrayMap);
          }
          updateWanActionButtons();
        }

        // On failure the WAN section stays pending, so the progress view remains until a later
        // success.
        @Override
        public void onFailed(@NonNull RUBaseCommand.ResponseCode code) {

        }
      };

      final boolean maxUi = deviceProfile.isMaxUi();
      final boolean balance = deviceProfile.getConnectedProductType() == SystemDetails.ProductType.Balance;
      allowEditWanPriority = deviceProfile.isMaxUi() && deviceProfile.isAdminLogin();
      wanRecyclerViewAdapter = new MainDeviceDetailsConnectionWANRecyclerViewAdapter(
          view.getContext(),
          maxUi,
          balance
      );

      final RecyclerView wanRecyclerView = initializeRecyclerView(view, R.id.deviceWanRecyclerView);
      // The adapter's ItemTouchHelper is attached only when priority editing is allowed (MaxUI and
      // admin login).
      if (allowEditWanPriority) {
        wanRecyclerViewAdapter.getItemTouchHelper().attachToRecyclerView(wanRecyclerView);
      }
      wanRecyclerView.setAdapter(wanRecyclerViewAdapter);

      wanEditButton = view.findViewById(R.id.deviceWanEditButton);
      wanEditButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Edit doubles as Done. In edit mode it ends editing, submits the changed WAN
          // priorities, and on either result clears the cached WAN status and restarts polling.
          // Otherwise it stops WAN polling first, so incoming updates do not disturb the list
          // being edited.
          if (wanRecyclerViewAdapter.isEditing()) {
            wanRecyclerViewAdapter.stopEditing(false);
            commandManager.submitWANPrioritiesCommand(
                wanRecyclerViewAdapter.createChangedWanIdPriorityMap(),
                new RUBaseCommand.OnRequestListener() {
                  @Override
                  public void onSuccess() {
                    commandManager.clearCachedWANStatus();
                    commandManager.startWANStatusRunnable(onGetWANStatusListener);
                  }

                  @Override
                  public void onFailed(@NonNull RUBaseCommand.ResponseCode code) {
                    // Failure is handled like success: the cache is cleared and polling restarts,
                    // so the list is reloaded from the router.
                    commandManager.clearCachedWANStatus();
                    commandManager.startWANStatusRunnable(onGetWANStatusListener);
                  }
                }
            );
          } else {
            commandManager.stopWANStatusRunnable();
            wanRecyclerViewAdapter.startEditing();
          }
          updateWanActionButtons();
        }
      });

      wanCancelButton = view.findViewById(R.id.deviceWanCancelButton);
      wanCancelButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Cancel restarts WAN polling without clearing the cached status.
          wanRecyclerViewAdapter.stopEditing(true);
          commandManager.startWANStatusRunnable(onGetWANStatusListener);
          updateWanActionButtons();
        }
      });

      // Before any WAN data arrives hasItem is false, so the Edit button stays hidden until the
      // first WAN success refreshes the buttons.
      updateWanActionButtons();

      //LAN
      lanIpTextView = view.findViewById(R.id.deviceLanIpTextView);

      //SpeedFusion
      speedFusionCardView = view.findViewById(R.id.deviceSpeedFusionCardView);
      speedFusionRecyclerViewAdapter = new MainDeviceDetailsConnectionSpeedFusionRecyclerViewAdapter();
      final RecyclerView speedFusionRecyclerView = initializeRecyclerView(view, R.id.deviceSpeedFusionRecyclerView);
      speedFusionRecyclerView.setAdapter(speedFusionRecyclerViewAdapter);
      onFetchConnectionStatusListener = new CommandManager.OnFetchLANSpeedFusionStatusListener() {
        @Override
        public void onFetchLanIpSuccess(String ipv4Address) {
          onSectionStatusReceived(Section.LAN);
          lanIpTextView.setText(ipv4Address);
          lanIpTextView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onFetchSpeedFusionStatusSuccess(
            ArrayMap<Integer, SpeedFusion.ProfileStatus> indexProfileStatusArrayMap,
            ArrayMap<String, SpeedFusion.Peer> lowercaseNamePeerArrayMap
        ) {
          onSectionStatusReceived(Section.SpeedFusion);
          // With an empty profile map the card is hidden and the adapter is left unchanged,
          // keeping its previous rows out of sight.
          int visibility = View.GONE;
          if (indexProfileStatusArrayMap.size() > 0) {
            visibility = View.VISIBLE;
            speedFusionRecyclerViewAdapter.notifySpeedFusionStatusUpdated(indexProfileStatusArrayMap);
          }
          speedFusionCardView.setVisibility(visibility);
        }

        // On failure the LAN and SpeedFusion sections stay pending.
        @Override
        public void onFetchLANSpeedFusionStatusFailed() {

        }
      };

      //AP
      apCardView = view.findViewById(R.id.deviceAPCardView);
      apCardView.setVisibility(View.GONE);

      apSwitch = view.findViewById(R.id.deviceAPSwitch);
      // The switch stays disabled and unchecked until the first AP command result arrives, and it
      // is shown only when the profile supports the AP command.
      apSwitch.setEnabled(false);
      apSwitch.setChecked(false);
      apSwitch.setVisibility(apCommandSupported ? View.VISIBLE : View.GONE);
      apOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, final boolean checked) {
          // The switch is disabled and support polling is stopped for the duration of the request,
          // so a poll result cannot change the switch while a command is in flight.
          apSwitch.setEnabled(false);
          commandManager.stopAPSupportStatusRunnable();
          commandManager.submitAPEnabledCommand(
              checked,
              new RUAPControlCommand.OnRequestListener() {
                @Override
                public void onSuccess(boolean apCapable, boolean apControlStatusEnabled) {
                  if (apCapable) {
                    // Polling restarts only if the device is AP-capable; the shared listener then
                    // updates the card, the switch and deviceAPSupport.
                    commandManager.startAPSupportStatusRunnable(onRequestAPCommandListener, false);
                  }
                  onRequestAPCommandListener.onSuccess(apCapable, apControlStatusEnabled);
                }

                @Override
                public void onFailed(@NonNull RUBaseCommand.ResponseCode code) {
                  apSwitch.setEnabled(true);
                  // The listener is detached while the switch reverts to its previous state, so
                  // setChecked does not send another command.
                  apSwitch.setOnCheckedChangeListener(null);
                  apSwitch.setChecked(!checked);
                  apSwitch.setOnCheckedChangeListener(apOnCheckedChangeListener);
                  // After a failure, support polling restarts and the shared listener's onFailed
                  // runs.
                  commandManager.startAPSupportStatusRunnable(onRequestAPCommandListener, false);
                  onRequestAPCommandListener.onFailed(code);
                }
              }
          );
        }
      };
      apSwitch.setOnCheckedChangeListener(apOnCheckedChangeListener);

      onRequestAPCommandListener = new RUAPControlCommand.OnRequestListener() {
        @Override
        public void onSuccess(boolean apCapable, boolean apControlStatusEnabled) {
          onSectionStatusReceived(Section.APCommand);
          apCardView.setVisibility(apCapable ? View.VISIBLE : View.GONE);
          // The switch is usable only on an AP-capable device with an admin login. As in the
          // revert path, the listener is detached while the switch state is set.
          apSwitch.setEnabled(apCapable && deviceProfile.isAdminLogin());
          apSwitch.setOnCheckedChangeListener(null);
          apSwitch.setChecked(apControlStatusEnabled);
          apSwitch.setOnCheckedChangeListener(apOnCheckedChangeListener);
          // An incapable device becomes UNSUPPORTED: its APList section is marked received,
          // because both AP runnables stop here and no list will arrive, and later onStart calls
          // skip both.
          deviceAPSupport = apCapable ? DeviceAPSupport.SUPPORTED : DeviceAPSupport.UNSUPPORTED;
          if (!apCapable) {
            onSectionStatusReceived(Section.APList);
            commandManager.stopAPSupportStatusRunnable();
            commandManager.stopAPListRunnable();
          }
        }

        @Override
        public void onFailed(@NonNull RUBaseCommand.ResponseCode code) {
        }
      };

      //AP LIST
      apListRecyclerViewAdapter = new MainDeviceDetailsConnectionAPListRecyclerViewAdapter();
      final RecyclerView apRecyclerView = initializeRecyclerView(view, R.id.deviceApRecyclerView);
      apRecyclerView.setAdapter(apListRecyclerViewAdapter);
      onRequestAPStatusListener = new RUAPStatusCommand.OnRequestListener() {
        @Override
        public void onSuccess(boolean apRunning, List<WiFiAPStatus> apStatusList) {
          // The card is shown once at least one AP entry arrives; this callback never hides it.
          if (apStatusList.size() >= 1) {
            apCardView.setVisibility(View.VISIBLE);
          }
          onSectionStatusReceived(Section.APList);
          apListRecyclerViewAdapter.notifyApStatusUpdated(apRunning, apStatusList);
        }

        @Override
        public void onFailed(@NonNull RUBaseCommand.ResponseCode code) {
        }
      };
    }
    return view;
  }

  private void updateWanActionButtons() {
    // Example: an admin on MaxUI with two WAN rows, not editing, sees Edit labelled with the edit
    // string and no Cancel; while editing, Edit shows the done string and Cancel appears.
    boolean showEditButton = allowEditWanPriority && wanRecyclerViewAdapter.hasItem();
    wanEditButton.setVisibility(showEditButton ? View.VISIBLE : View.GONE);
    wanEditButton.setText(wanRecyclerViewAdapter.isEditing() ? R.string.menu_done : R.string.menu_edit);

    wanCancelButton.setVisibility(showEditButton && wanRecyclerViewAdapter.isEditing() ? View.VISIBLE : View.GONE);
  }

  /**
   * The outer isEmpty check makes every call after the content is shown a no-op; removing a
   * section twice or one that was never pending changes nothing.
   */
  private void onSectionStatusReceived(Section section) {
    if (MainDeviceDetailsConnectionFragment.hideViewsUntilAllStatusReady) {
      if (!pendingSectionStatusArraySet.isEmpty()) {
        pendingSectionStatusArraySet.remove(section);
        if (pendingSectionStatusArraySet.isEmpty()) {
          progressBarNestedScrollView.setVisibility(View.GONE);
          nestedScrollView.setVisibility(View.VISIBLE);
        }
      }
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    Log.d(tag, "onStart");
    // Same guard as onCreateView, so the listeners exist before they are passed to the runnables.
    if (deviceProfile != null && commandManager != null) {
      commandManager.startLANSpeedFusionStatusRunnable(onFetchConnectionStatusListener);
      // WAN polling is not restarted while editing, so returning to the screen mid-edit does not
      // overwrite the edited order.
      if (!wanRecyclerViewAdapter.isEditing()) {
        commandManager.startWANStatusRunnable(onGetWANStatusListener);
      }
      // Support polling runs only while AP support is SUPPORTED or still unknown; the AP list is
      // polled unless support is UNSUPPORTED.
      if (deviceAPSupport == DeviceAPSupport.SUPPORTED || deviceAPSupport == DeviceAPSupport.UNINITIALIZED) {
        commandManager.startAPSupportStatusRunnable(onRequestAPCommandListener);
      }
      if (deviceAPSupport != DeviceAPSupport.UNSUPPORTED) {
        commandManager.startAPListRunnable(onRequestAPStatusListener);
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    Log.d(tag, "onStop");
    if (commandManager == null) {
      return;
    }

    // The WAN, LAN/SpeedFusion and AP list runnables are paused, AP support polling is stopped,
    // and any pending WAN priority command is cancelled.
    commandManager.pauseWANStatusRunnable();
    commandManager.cancelWANPrioritiesCommand();
    commandManager.pauseLANSpeedFusionStatusRunnable();
    commandManager.stopAPSupportStatusRunnable();
    commandManager.pauseAPListRunnable();
  }

  boolean onBackPressed() {
    // Back is consumed only while WAN editing is active; performClick runs the Cancel listener and
    // returns true because the button has a click listener.
    return wanRecyclerViewAdapter != null && wanRecyclerViewAdapter.isEditing() && wanCancelButton.performClick();
  }

  private enum DeviceAPSupport {UNINITIALIZED, SUPPORTED, UNSUPPORTED, LEGACY}

  /**
   * The status sections tracked in the pending set before the content is shown.
   */
  private enum Section {WAN, LAN, SpeedFusion, APCommand, APList}
}
