/*
 * Base fragment for SpeedFusion Cloud editing tabs. onCreate resolves the device's SpeedFusion
 * Cloud data and the chosen profile from the device UUID and profile key passed as arguments.
 * onCreateView inflates a shared layout with a chip group above a recycler view and exposes its
 * views to subclasses. Subclasses add chips through appendChipGroupItem, which wires tap and close
 * to an OnClickListener and keeps the empty hint in step. The chip and hint helpers use views set
 * in onCreateView, so they work only after it has run with a non-null activity.
 */
package com.dralenia.android.routerutility.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;

public abstract class MainDeviceDetailsSpeedFusionCloudAbstractFragment extends Fragment {
    private static final String TAG = "RULog.SFCBase";

    protected static final String ARG_PARAM_UUID = "uuid";
    protected static final String ARG_PARAM_SFC_KEY = "sfc_key";

    /**
     * Both stay null when the arguments, the device profile or the profile key cannot be resolved,
     * and subclasses test them before use.
     */
    protected SpeedFusionCloud speedFusionCloud = null;
    protected SpeedFusionCloud.Profile speedFusionCloudProfile = null;

    protected FragmentActivity activity;
    protected TextView chipGroupTitleTextView;
    protected TextView chipGroupMessageTextView;
    protected TextView chipGroupHintTextView;
    protected NestedScrollView scrollView;
    protected ChipGroup chipGroup;

    protected TextView recyclerViewTitleTextView;
    protected TextView recyclerViewHintTextView;
    protected RecyclerView recyclerView;

    /**
     * A resource id of 0 means the area never shows a hint.
     */
    protected int chipGroupHintMessageResId = 0;
    protected int recyclerViewHintMessageResId = 0;

    /**
     * Only the profile's key string is stored, not the profile itself, and onCreate looks the
     * profile up again from it.
     */
    protected static Bundle createBundle(String deviceUUID, SpeedFusionCloud.Profile sfcProfile) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_PARAM_UUID, deviceUUID);
        bundle.putString(ARG_PARAM_SFC_KEY, sfcProfile.getKeyString());
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String sfcKey = null;
        if (getArguments() != null) {
            String uuid = getArguments().getString(ARG_PARAM_UUID);
            sfcKey = getArguments().getString(ARG_PARAM_SFC_KEY);
            // The activity is needed here to reach the DeviceProfileManager through the
            // application context.
            if (uuid != null && getActivity() != null) {
                DeviceProfileManager deviceProfileManager = DeviceProfileManager.getInstance(getActivity().getApplicationContext());
                DeviceProfile profile = deviceProfileManager.getProfileByUUID(uuid);
                if (profile != null) {
                    speedFusionCloud = profile.getSpeedFusionCloud();
                }
            }
        }

        if (speedFusionCloud != null) {
            speedFusionCloudProfile = speedFusionCloud.getProfile(sfcKey);
        }
        // SpeedFusionCloudAbstractFragment should only be created when SFC data existed
        if (speedFusionCloud == null || speedFusionCloudProfile == null) {
            Log.d(TAG, "onCreate no SpeedFusionCloud");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is cached for building chips and reading resources. If the fragment is
        // detached, no view is created.
        activity = getActivity();
        if (activity == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_device_sfc_tab_content, container, false);
        chipGroupTitleTextView = view.findViewById(R.id.sfc_edit_chip_group_title);
        chipGroupMessageTextView = view.findViewById(R.id.sfc_edit_chip_group_message);
        chipGroupHintTextView = view.findViewById(R.id.sfc_edit_chip_group_hint);
        scrollView = view.findViewById(R.id.sfc_edit_chip_group_scroll_view);
        chipGroup = view.findViewById(R.id.sfc_edit_chip_group);

        recyclerViewTitleTextView = view.findViewById(R.id.sfc_edit_recycler_view_title);
        recyclerViewHintTextView = view.findViewById(R.id.sfc_edit_recycler_view_hint);
        recyclerView = view.findViewById(R.id.sfc_edit_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));

        return view;
    }

    /**
     * This overload, like the next one, fills the missing warning and icon with null and 0.
     */
    protected Chip appendChipGroupItem(String text, final Object tag, final OnClickListener listener) {
        return appendChipGroupItem(text, null, tag, listener);
    }

    protected Chip appendChipGroupItem(String text, String warningMessage, final Object tag, final OnClickListener listener) {
        return appendChipGroupItem(text, 0, warningMessage, tag, listener);
    }

    /**
     * The icon is set only for a resource id above 0, and a null warning clears the chip's error.
     * The tag given here is handed back to the listener on tap and on close.
     */
    protected Chip appendChipGroupItem(String text, int chipIconResId, String warningMessage, final Object tag, final OnClickListener listener) {
        Chip chip = new Chip(activity);
        chip.setText(text);
        if (chipIconResId > 0) {
            chip.setChipIconResource(chipIconResId);
        }
        chip.setCloseIconVisible(true);
        chip.setError(warningMessage);
        chip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onChipClicked(tag);
            }
        });
        chip.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chip leaves the group and the hint is refreshed before the listener runs, so
                // onChipClosed sees the group without this chip.
                chipGroup.removeView(view);
                updateChipGroupEmptyMessage();
                listener.onChipClosed(tag);
            }
        });
        chipGroup.addView(chip);
        // The scroll is posted so that it runs after the new chip has been laid out, which lets
        // fullScroll reach the bottom of the chip group.
        chipGroup.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
        updateChipGroupEmptyMessage();
        return chip;
    }

    protected void setChipGroupEmptyMessage(int resId) {
        chipGroupHintMessageResId = resId;
        updateChipGroupEmptyMessage();
    }

    private void updateChipGroupEmptyMessage() {
        //noinspection ConstantConditions
        if (chipGroupHintMessageResId > 0 && chipGroup.getChildCount() == 0) {
            chipGroupHintTextView.setText(chipGroupHintMessageResId);
        } else {
            chipGroupHintTextView.setText(null);
        }
    }

    protected void setRecyclerViewEmptyMessage(int resId) {
        recyclerViewHintMessageResId = resId;
        updateRecyclerViewEmptyMessage();
    }

    /**
     * Subclasses call this after changing their adapter's list, because nothing here watches the
     * adapter. A missing adapter counts as non-empty, so no hint is shown.
     */
    protected void updateRecyclerViewEmptyMessage() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        //noinspection ConstantConditions
        if (recyclerViewHintMessageResId > 0 && adapter != null && adapter.getItemCount() == 0) {
            recyclerViewHintTextView.setText(recyclerViewHintMessageResId);
        } else {
            recyclerViewHintTextView.setText(null);
        }
    }

    /**
     * Both callbacks receive the tag passed to appendChipGroupItem, which lets subclasses map a
     * chip back to its data.
     */
    interface OnClickListener {
        void onChipClicked(Object tag);

        void onChipClosed(Object tag);
    }
}
