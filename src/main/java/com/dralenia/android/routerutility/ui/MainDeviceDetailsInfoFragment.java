/*
 * Shows live system information for one device profile as a list, covering CPU load, bandwidth and
 * uptime. onCreate looks up the profile and its command manager from the uuid argument.
 * onCreateView builds the adapter only when both exist and the layout's root is a RecyclerView.
 * onStart starts the command manager's system info runnable, and its callbacks push each new value
 * into the adapter; onStop stops the runnable. The host activity must implement
 * OnDeviceDetailsInfoInteractionListener, and that listener is handed to the adapter.
 */
package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;

import java.util.Date;

public class MainDeviceDetailsInfoFragment extends Fragment
{
    private static final String TAG = "RULog.Info";

    private static final String ARG_PARAM_UUID = "uuid";

    private String uuid;
    private DeviceProfile deviceProfile = null;
    private CommandManager commandManager = null;

    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the adapter
     * receives the host activity.
     */
    private OnDeviceDetailsInfoInteractionListener listener = null;

    private MainDeviceDetailsInfoRecyclerViewAdapter infoRecyclerViewAdapter;

    public MainDeviceDetailsInfoFragment()
    {
    }

    public static MainDeviceDetailsInfoFragment newInstance(final String uuid)
    {
        MainDeviceDetailsInfoFragment fragment = new MainDeviceDetailsInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_UUID, uuid);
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
        }

        if (getActivity() != null)
        {
            deviceProfile = DeviceProfileManager.getInstance(getActivity().getApplicationContext()).getProfileByUUID(uuid);
        }

        if (deviceProfile != null)
        {
            commandManager = deviceProfile.getCommandManager();
        }
        else
        {
            Log.d(TAG, "onCreate profile not found for " + uuid);
        }

        if (commandManager == null)
        {
            Log.d(TAG, "onCreate no CommandManager");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        final View view = inflater.inflate(R.layout.fragment_device_info_list, container, false);

        // Without a profile or command manager, the bare layout is returned and no adapter is
        // made. onStart then returns early because commandManager is null.
        if (deviceProfile == null || commandManager == null)
        {
            return view;
        }

        // Set the adapter
        if (view instanceof RecyclerView)
        {
            final Context context = view.getContext();

            infoRecyclerViewAdapter = new MainDeviceDetailsInfoRecyclerViewAdapter(deviceProfile, listener);

            final RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(infoRecyclerViewAdapter);
        }

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Log.d(TAG, "onStart");

        if (commandManager == null)
        {
            return;
        }

        // CPU load, bandwidth and uptime each come back through their own callback, so each value
        // reaches the adapter on its own. The uptime callback passes the uptime text, the
        // formatted system time and the Date.
        commandManager.startSystemInfoRunnable(new CommandManager.OnFetchSystemInfoListener()
        {
            @Override
            public void onFetchCpuLoadSuccess(final double cpuLoad)
            {
                infoRecyclerViewAdapter.notifyCpuLoadChanged(cpuLoad);
            }

            @Override
            public void onFetchBandwidthSuccess(final long rxBps, final long txBps)
            {
                infoRecyclerViewAdapter.notifyBandwidthChanged(rxBps, txBps);
            }

            @Override
            public void onFetchUptimeSuccess(final int elapsedSeconds, final String uptime, final Date systemTime, final String systemTimeString)
            {
                infoRecyclerViewAdapter.notifyUptimeChanged(uptime, systemTimeString, systemTime);
            }

            @Override
            public void onFetchInfoFailed()
            {
            }
        });

    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.d(TAG, "onStop");

        // Nothing was started in onStart without a command manager, so there is nothing to stop.
        if (commandManager == null)
        {
            return;
        }

        // Stops the runnable started in onStart, so system info is fetched only while the fragment
        // is started.
        commandManager.stopSystemInfoRunnable();
    }

    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);

        if (context instanceof OnDeviceDetailsInfoInteractionListener)
        {
            listener = (OnDeviceDetailsInfoInteractionListener) context;
        }
        else
        {
            // Attaching to a host that does not implement the listener throws a RuntimeException
            // with no message.
            throw new RuntimeException();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared on detach so the fragment holds no reference to the host activity once it is
        // detached.
        listener = null;
    }

    interface OnDeviceDetailsInfoInteractionListener
    {
        /**
         * Implemented by the host activity. The adapter receives it and reports copy requests to
         * it as an id together with a value string.
         */
        void onCopyToClipboardRequested(final int id, final String value);
    }
}
