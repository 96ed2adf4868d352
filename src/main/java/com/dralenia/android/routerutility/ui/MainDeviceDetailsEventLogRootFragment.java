/*
 * Hosts a ViewPager2 of event log pages for one device, with one child fragment per category. The
 * device page always comes first, followed by the firewall and SpeedFusion pages when the
 * arguments enable them. onCreate builds the ordered tab list from the arguments, and onCreateView
 * creates the pager adapter from that list. When there is more than one tab, onCreateView also
 * adds a row of checkable chips, each of which jumps to its page. The host activity must implement
 * OnDeviceEventLogInteractionListener, otherwise onAttach throws. Every onResume reports the uuid
 * to that listener.
 */
package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.RUGetEventLogCommand;

import java.util.ArrayList;

public class MainDeviceDetailsEventLogRootFragment extends Fragment
{
    private static final String tag = "RULog.Info";

    private static final String ARG_PARAM_UUID = "uuid";
    private static final String ARG_PARAM_HAS_SPEEDFUSION = "has_pepvpn";
    private static final String ARG_PARAM_HAS_FIREWALL = "has_firewall";


    /**
     * Stays null if the fragment was created without arguments, and is passed on as-is to every
     * child page and to the listener.
     */
    private String uuid = null;

    private boolean hasSpeedFusion = false;
    private boolean hasFirewall = false;

    /**
     * These Ids indicate the type of category.
     */
    enum TabId
    {

        /**
         * Each constant pairs the fetch category its child page uses with its chip title.
         * SPEEDFUSION fetches the PEPVPN category.
         */
        DEVICE(RUGetEventLogCommand.Type.DEVICE, R.string.eventlog_device),
        FIREWALL(RUGetEventLogCommand.Type.FIREWALL, R.string.eventlog_firewall),
        SPEEDFUSION(RUGetEventLogCommand.Type.PEPVPN, R.string.eventlog_speedfusion);

        private final RUGetEventLogCommand.Type type;
        private final int titleResId;

        TabId(final RUGetEventLogCommand.Type type, final int titleResId)
        {
            this.type = type;
            this.titleResId = titleResId;
        }
    }

    /**
     * The order of this list fixes the page positions and the chip indices. For example, with
     * hasFirewall false and hasSpeedFusion true it holds [DEVICE, SPEEDFUSION], and chip 1 opens
     * the SpeedFusion page at position 1.
     */
    private final ArrayList<TabId> tabIdArrayList = new ArrayList<>();
    private OnDeviceEventLogInteractionListener listener = null;

    public MainDeviceDetailsEventLogRootFragment()
    {
    }

    public static MainDeviceDetailsEventLogRootFragment newInstance(final String uuid, final boolean hasSpeedFusion, final boolean hasFirewall)
    {
        final MainDeviceDetailsEventLogRootFragment fragment = new MainDeviceDetailsEventLogRootFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_UUID, uuid);
        args.putBoolean(ARG_PARAM_HAS_SPEEDFUSION, hasSpeedFusion);
        args.putBoolean(ARG_PARAM_HAS_FIREWALL, hasFirewall);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            uuid = getArguments().getString(ARG_PARAM_UUID);
            hasSpeedFusion = getArguments().getBoolean(ARG_PARAM_HAS_SPEEDFUSION);
            hasFirewall = getArguments().getBoolean(ARG_PARAM_HAS_FIREWALL);
        }

        // init data
        tabIdArrayList.add(TabId.DEVICE);

        if (hasFirewall)
        {
            tabIdArrayList.add(TabId.FIREWALL);
        }

        if (hasSpeedFusion)
        {
            tabIdArrayList.add(TabId.SPEEDFUSION);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_device_event_tab_root, container, false);

        // create state adapter for view pager 2
        final FragmentStateAdapter adapter = new FragmentStateAdapter(this)
        {
            @Override
            public int getItemCount()
            {
                // The page count follows the tab list, so it is 1 to 3 and never 0.
                return tabIdArrayList.size();
            }

            @NonNull
            @Override
            public Fragment createFragment(int position)
            {
                final TabId id = tabIdArrayList.get(position);
                // Each position gets a new child fragment with the same uuid and its tab's fetch
                // category.
                return MainDeviceDetailsEventLogChildFragment.newInstance(uuid, id.type);
            }
        };

        // set as adapter
        final ViewPager2 viewPager2 = view.findViewById(R.id.event_view_pager_2);
        viewPager2.setAdapter(adapter);

        // set up tabs
        final FragmentActivity activity = getActivity();
        final ChipGroup chipGroup = view.findViewById(R.id.event_category_chip_group);

        // With only the device tab there is nothing to switch between, so the chip row is hidden.
        // The list is never empty because DEVICE is always added.
        if (tabIdArrayList.size() <= 1)
        {
            chipGroup.setVisibility(View.GONE);
        }
        else if (activity != null)
        {
            // add all the chips into the chip group
            for (int i = 0; i < tabIdArrayList.size(); i++)
            {
                final TabId id = tabIdArrayList.get(i);

                final Chip chip = new Chip(activity);
                chip.setText(id.titleResId);

                // checkable
                chip.setCheckable(true);

                // switch to the page and check this chip on click
                final int index = i;
                // A click both moves the pager to this chip's position and checks the chip. The
                // index is captured in a final local so each listener keeps its own position.
                chip.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View view)
                    {
                        viewPager2.setCurrentItem(index);
                        chip.setChecked(true);
                    }
                });

                // add to chip group
                chipGroup.addView(chip);

                // set check
                if (i == 0)
                {
                    // The first chip starts checked to match page 0, which the pager is set to
                    // show below.
                    chip.setChecked(true);
                }
            }
        }

        // set current item
        viewPager2.setCurrentItem(0, true);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Log.d(tag, "onResume");

        if (listener != null)
        {
            // Tells the host activity every time this fragment resumes, passing the uuid of the
            // device whose log is visible.
            listener.onDeviceEventLogFragmentFullyVisible(uuid);
        }
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        // Attaching to a host that does not implement the listener throws a RuntimeException with
        // no message.
        if (context instanceof OnDeviceEventLogInteractionListener)
        {
            listener = (OnDeviceEventLogInteractionListener) context;
        }
        else
        {
            throw new RuntimeException();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Clearing the listener keeps onResume from calling a host the fragment no longer belongs
        // to.
        listener = null;
    }

    interface	OnDeviceEventLogInteractionListener
    {
        void onDeviceEventLogFragmentFullyVisible(final String uuid);
    }
}
