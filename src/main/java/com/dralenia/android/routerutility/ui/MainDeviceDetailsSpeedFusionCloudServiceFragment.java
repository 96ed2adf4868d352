/*
 * Lets the user choose which services are linked to one SpeedFusionCloud profile by moving them
 * between a chip group (linked) and a RecyclerView list (unused). linkedArrayList comes from the
 * profile's pending services. unusedArrayList is the cloud's ordered available services minus the
 * linked ones. onCreate fills both lists before onCreateView draws chips for the linked ones and
 * gives unusedArrayList itself to the adapter, so the screen changes by editing that list and then
 * calling notify methods. Tapping a list item moves it to the chips, and closing a chip moves it
 * back to the top of the list.
 */
package com.dralenia.android.routerutility.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;

import java.util.ArrayList;

public class MainDeviceDetailsSpeedFusionCloudServiceFragment
        extends MainDeviceDetailsSpeedFusionCloudAbstractFragment {
    private ArrayList<SpeedFusionCloud.Service> linkedArrayList = new ArrayList<>();
    private ArrayList<SpeedFusionCloud.Service> unusedArrayList = new ArrayList<>();
    /**
     * Created in onCreateView and used by the item-click and chip-close callbacks, which can only
     * run after it exists.
     */
    MainDeviceDetailsSpeedFusionCloudServiceRecyclerViewAdapter recyclerViewAdapter = null;


    public static MainDeviceDetailsSpeedFusionCloudServiceFragment newInstance(String uuid,
                                                                               SpeedFusionCloud.Profile profile) {
        MainDeviceDetailsSpeedFusionCloudServiceFragment fragment =
                new MainDeviceDetailsSpeedFusionCloudServiceFragment();
        // The uuid and profile travel as fragment arguments built by the base class's
        // createBundle.
        Bundle args = createBundle(uuid, profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without cloud data or a profile, both lists keep their empty initial values.
        if (speedFusionCloud == null || speedFusionCloudProfile == null) {
            return;
        }
        ArrayList<SpeedFusionCloud.Service> orderedServiceArrayList =
                speedFusionCloud.getOrderedAvailableServices();
        // Copied so that the removals below change only this fragment's list, not the list
        // returned by the cloud object.
        unusedArrayList =
                orderedServiceArrayList != null ? new ArrayList<>(orderedServiceArrayList) : new ArrayList<>();
        // init linkedArrayList and unusedArrayList
        linkedArrayList = speedFusionCloudProfile.getPendingServiceArrayList();
        // remove(Object) drops the first equal element, so any service that is already linked is
        // left out of the unused list.
        for (SpeedFusionCloud.Service service : linkedArrayList) {
            unusedArrayList.remove(service);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Without a profile the base view is returned with no titles, chips or adapter.
        if (speedFusionCloudProfile == null) {
            return view;
        }

        setChipGroupEmptyMessage(R.string.sfc_services_empty_hint);
        chipGroupTitleTextView.setText(R.string.sfc_services_title);
        chipGroupMessageTextView.setText(
                String.format(getResources().getString(R.string.sfc_services_description_fmt),
                        speedFusionCloudProfile.getDisplayName()));

        recyclerViewTitleTextView.setText(R.string.sfc_services_available_services);

        // add service chips
        for (SpeedFusionCloud.Service service : linkedArrayList) {
            appendChipGroupItem(service);
        }

        recyclerViewAdapter =
                new MainDeviceDetailsSpeedFusionCloudServiceRecyclerViewAdapter(unusedArrayList,
                        new MainDeviceDetailsSpeedFusionCloudServiceRecyclerViewAdapter.Listener() {
                            @Override
                            public void onServiceItemFirstClicked(int position,
                                                                  SpeedFusionCloud.Service service) {

                                linkedArrayList.add(service);
                                // The index is looked up again instead of using the passed
                                // position, because closing a chip inserts at index 0 and shifts
                                // rows after they were bound.
                                int removedPosition = unusedArrayList.indexOf(service);
                                // If the service is not found (-1), no row is removed, but the
                                // service is still added to the linked list and shown as a chip.
                                if (removedPosition >= 0) {
                                    unusedArrayList.remove(removedPosition);
                                    recyclerViewAdapter.notifyItemRemoved(removedPosition);
                                }
                                appendChipGroupItem(service);
                                updateRecyclerViewEmptyMessage();
                            }
                        });
        recyclerView.setAdapter(recyclerViewAdapter);

        setRecyclerViewEmptyMessage(R.string.sfc_services_no_service);

        return view;
    }

    private void appendChipGroupItem(SpeedFusionCloud.Service service) {
        super.appendChipGroupItem(
                service.getName(),
                service.getIconResId(),
                null,
                service,
                new OnClickListener() {
                    @Override
                    public void onChipClosed(Object object) {
                        linkedArrayList.remove(service);
                        // A returned service goes to index 0, and the list scrolls there so it is
                        // visible when it reappears.
                        unusedArrayList.add(0, service);

                        recyclerViewAdapter.notifyItemInserted(0);
                        recyclerView.scrollToPosition(0);
                        updateRecyclerViewEmptyMessage();
                    }

                    // Tapping a chip does nothing; only closing it moves the service.
                    @Override
                    public void onChipClicked(Object object) {

                    }
                }
        );
    }
}
