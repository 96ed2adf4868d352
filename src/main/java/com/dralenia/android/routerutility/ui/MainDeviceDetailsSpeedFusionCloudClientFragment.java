/*
 * Lets the user pick which clients belong to a SpeedFusion Cloud profile: clients whose MAC is in
 * the profile's pending set appear as closable chips, and the others appear as rows in a tappable
 * list. onCreate splits the cloud's client statuses into connected and disconnected lists, and
 * onCreateView builds the chips and the list from them. Tapping a row or closing a chip moves that
 * client between the two lists and updates clientSet at the same time, so the set, the chips and
 * the list stay in step. A status gets a warning when its MAC is mapped to a different profile.
 */
package com.dralenia.android.routerutility.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArraySet;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.ClientStatus;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;

import java.util.ArrayList;
import java.util.List;

public class MainDeviceDetailsSpeedFusionCloudClientFragment extends MainDeviceDetailsSpeedFusionCloudAbstractFragment {
    /**
     * Pending MACs of the profile. It stays null when there is no profile, and chip additions and
     * closes keep it matching the chips shown.
     */
    private ArraySet<String> clientSet = null;
    private MainDeviceDetailsClientListRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Clients shown as chips. They are the pending ones, whether or not the cloud reported a
     * status for them.
     */
    private final ArrayList<ClientStatus> connectedClientStatuses = new ArrayList<>();
    /**
     * Clients shown as list rows, in display order. Index 0 is the top of the list.
     */
    private final ArrayList<ClientStatus> disconnectedClientStatuses = new ArrayList<>();

    public static MainDeviceDetailsSpeedFusionCloudClientFragment newInstance(String uuid, SpeedFusionCloud.Profile speedFusionCloudProfile) {
        MainDeviceDetailsSpeedFusionCloudClientFragment fragment = new MainDeviceDetailsSpeedFusionCloudClientFragment();
        fragment.setArguments(createBundle(uuid, speedFusionCloudProfile));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (speedFusionCloudProfile != null) {
            clientSet = speedFusionCloudProfile.getPendingClientMacArraySet();
        }

        ArrayList<ClientStatus> clientStatusArrayList = speedFusionCloud != null ? speedFusionCloud.getClientStatusArrayList() : null;

        if (clientStatusArrayList != null) {
            // A copy, so that removing matched MACs leaves clientSet untouched. With pending {A,B}
            // and statuses for A and C: A is connected, C is disconnected, and B is left in the
            // copy.
            ArraySet<String> clientMacArraySetCopy = new ArraySet<>(clientSet);

            connectedClientStatuses.clear();
            disconnectedClientStatuses.clear();

            for (ClientStatus clientStatus : clientStatusArrayList) {
                // The warning is set before sorting, so chips and rows both carry it.
                clientStatus.setWarningMessage(getProfileWarningMessage(clientStatus.getMAC()));

                if (clientMacArraySetCopy.remove(clientStatus.getMAC())) {
                    connectedClientStatuses.add(clientStatus);
                } else {
                    disconnectedClientStatuses.add(clientStatus);
                }
            }

            // These MACs are pending but have no reported status. Each gets a bare ClientStatus
            // built from the MAC alone and is shown as a chip.
            for (String mac : clientMacArraySetCopy) {
                ClientStatus clientStatus = new ClientStatus(mac);

                clientStatus.setWarningMessage(getProfileWarningMessage(mac));

                connectedClientStatuses.add(clientStatus);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Without a profile there is nothing to fill in, so the base layout is returned as is.
        if (speedFusionCloudProfile == null) {
            return rootView;
        }

        // Set the empty message for the chip group
        setChipGroupEmptyMessage(R.string.sfc_clients_empty_hint);

        chipGroupTitleTextView.setText(R.string.sfc_clients_title);
        chipGroupMessageTextView.setText(String.format(getResources().getString(R.string.sfc_clients_description_fmt), speedFusionCloudProfile.getDisplayName()));

        recyclerViewTitleTextView.setText(R.string.sfc_clients_available_clients);
        recyclerViewAdapter = new MainDeviceDetailsClientListRecyclerViewAdapter(
                activity,
                MainDeviceDetailsClientListRecyclerViewAdapter.Mode.SPEEDFUSION_CLOUD,
                new MainDeviceDetailsClientListRecyclerViewAdapter.OnClickListener() {
                    @Override
                    public boolean onClientClicked(ClientStatus clientStatus, int position) {
                        // Moving a client from the list to the chips: its MAC joins the pending
                        // set, and the list is refreshed from the shrunk disconnected list.
                        clientSet.add(clientStatus.getMAC());

                        connectedClientStatuses.add(clientStatus);

                        disconnectedClientStatuses.remove(clientStatus);

                        recyclerViewAdapter.notifyClientListUpdatedNew(disconnectedClientStatuses);

                        appendChipGroupItem(clientStatus);

                        return false;
                    }

                    @Override
                    public void onListUpdated(List<ClientStatus> clientStatusList, List<ClientStatus> oldClientStatusList) {
                        // When the list shrank, it jumps back to the top before the empty message
                        // is re-evaluated.
                        if (oldClientStatusList.size() > clientStatusList.size()) {
                            recyclerView.scrollToPosition(0);
                        }
                        updateRecyclerViewEmptyMessage();
                    }
                }
        );
        recyclerView.setAdapter(recyclerViewAdapter);

        // Chips are built from the lists that onCreate prepared. This happens after the adapter
        // exists, because chip callbacks refresh it.
        for (ClientStatus clientStatus : connectedClientStatuses) {
            appendChipGroupItem(clientStatus);
        }

        recyclerViewAdapter.notifyClientListUpdatedNew(disconnectedClientStatuses);

        // Update the empty message to no clients
        setRecyclerViewEmptyMessage(R.string.sfc_clients_no_clients);

        return rootView;
    }

    private void appendChipGroupItem(final ClientStatus clientStatus) {
        super.appendChipGroupItem(clientStatus.getSpeedFusionCloudName(), clientStatus.getWarningMessage(), clientStatus, new MainDeviceDetailsSpeedFusionCloudAbstractFragment.OnClickListener() {
            // The MAC is captured when the chip is created. A close then removes exactly this
            // entry from clientSet.
            private final String mac = clientStatus.getMAC();

            @Override
            public void onChipClicked(Object object) {
                // Shows the IP, or the no_ip text when the IP is empty, followed by the display
                // form of the MAC.
                String[] lines = new String[] {
                        TextUtils.isEmpty(clientStatus.getIP()) ? activity.getString(R.string.no_ip) : clientStatus.getIP(),
                        clientStatus.getDisplayMAC(activity.getResources())
                };
                new AlertDialog.Builder(activity)
                        .setTitle(clientStatus.getSpeedFusionCloudName())
                        .setMessage(TextUtils.join("\n", lines))
                        .show();
            }

            @Override
            public void onChipClosed(Object object) {
                clientSet.remove(mac);

                connectedClientStatuses.remove(clientStatus);

                // The client goes back in at index 0 so that it reappears at the top. The scroll
                // to position 0 below keeps it in view.
                disconnectedClientStatuses.add(0, clientStatus);

                recyclerViewAdapter.notifyClientListUpdatedNew(disconnectedClientStatuses);

                recyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * Returns a message naming the other profile whose key is mapped to this MAC, or null. If the
     * key equals the current profile's key (both null included), or no profile matches the key,
     * the result is null. Example: key "k2" against current "k1" gives the formatted name of
     * profile k2. It reads speedFusionCloud without a null check and is only called from
     * onCreate's non-null branch.
     */
    private String getProfileWarningMessage(String mac) {
        String currentProfileKeyString = speedFusionCloudProfile != null ? speedFusionCloudProfile.getKeyString() : null;
        String profileKeyString = speedFusionCloud.getClientMacProfileKeyMap().get(mac);
        SpeedFusionCloud.Profile profile = TextUtils.equals(profileKeyString, currentProfileKeyString) ? null : speedFusionCloud.getProfile(profileKeyString);
        return profile != null ? String.format(getResources().getString(R.string.sfc_clients_connected_to_fmt), profile.getName()) : null;
    }
}
