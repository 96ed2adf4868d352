/*
 * Shows the event log of one device profile for one log category as a list. onCreate finds the
 * profile and its command manager from the uuid argument, and onCreateView builds the list only
 * when both were found. onStart reads the stored messages from the database, then starts the
 * command manager's fetcher for this category. Each successful fetch hands the fetched entries
 * plus those messages to a background task, whose result replaces the adapter's whole list. onStop
 * stops the fetcher and cancels a running task, so fetching happens only between onStart and
 * onStop. commandManager is only ever set when a profile was found, so the commandManager null
 * check in onStart also guarantees that the progress views and databaseManager set in onCreateView
 * exist.
 */
package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.cmd.RUGetEventLogCommand;
import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.ReceivedMessage;
import com.dralenia.android.routerutility.entity.data.DeviceEventLog;

import java.util.ArrayList;
import java.util.List;

public class MainDeviceDetailsEventLogChildFragment extends Fragment
{
    private static final String TAG = "RULog.Info";

    private static final String ARG_PARAM_UUID = "uuid";
    private static final String ARG_PARAM_TYPE = "type";

    /**
     * Keeps DEVICE when the fragment has no arguments.
     */
    private RUGetEventLogCommand.Type type = RUGetEventLogCommand.Type.DEVICE;

    private String uuid;
    private DeviceProfile deviceProfile = null;
    private CommandManager commandManager = null;
    private DatabaseManager databaseManager;

    private MainDeviceDetailsEventLogAsyncTask asyncTask = null;
    private MainDeviceDetailsEventLogRecyclerViewAdapter recyclerViewAdapter;

    private ProgressBar progressBar;
    private TextView progressTextView;

    public MainDeviceDetailsEventLogChildFragment()
    {
    }

    /**
     * The category travels in the bundle as its ordinal, and onCreate turns it back into a Type
     * with Type.get. Reordering the enum therefore changes what a saved argument means.
     */
    public static MainDeviceDetailsEventLogChildFragment newInstance(final String uuid, final RUGetEventLogCommand.Type type)
    {
        MainDeviceDetailsEventLogChildFragment fragment = new MainDeviceDetailsEventLogChildFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_UUID, uuid);
        args.putInt(ARG_PARAM_TYPE, type.ordinal());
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
            // If the type key is missing, Bundle.getInt returns 0, which Type.get receives as the
            // ordinal.
            type = RUGetEventLogCommand.Type.get(getArguments().getInt(ARG_PARAM_TYPE));
        }

        if (getActivity() != null)
        {
            // The command manager is taken only from a found profile, so a null profile also
            // leaves commandManager null.
            deviceProfile = DeviceProfileManager.getInstance(getActivity().getApplicationContext()).getProfileByUUID(uuid);
            if (deviceProfile != null)
            {
                commandManager = deviceProfile.getCommandManager();
            }
        }

        if (deviceProfile == null)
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
        final View view = inflater.inflate(R.layout.fragment_device_event_list, container, false);

        // When either lookup failed, the bare layout is returned and the adapter, progress views
        // and databaseManager stay null. onStart then returns early because commandManager is
        // null.
        if (deviceProfile != null && commandManager != null)
        {
            final Context context = view.getContext();

            recyclerViewAdapter = new MainDeviceDetailsEventLogRecyclerViewAdapter();

            // Set the adapter
            final RecyclerView recyclerView = view.findViewById(R.id.eventLogRecyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.setAdapter(recyclerViewAdapter);

            progressBar = view.findViewById(R.id.mergedProgressBar);
            progressTextView = view.findViewById(R.id.mergedProgressTextView);

            // Prefers the application context, and falls back to the view's context when the
            // fragment is not attached to an activity.
            databaseManager = DatabaseManager.getInstance(getActivity() != null ? getActivity().getApplicationContext() : context);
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

        // The spinner stays up and the "no information" text stays hidden until the first fetch
        // result arrives.
        progressBar.setVisibility(View.VISIBLE);
        progressTextView.setVisibility(View.GONE);

        // Read before the fetch returns: the root fragment removes the stored messages on resume.
        final ArrayList<ReceivedMessage> receivedMessages = databaseManager.getEventLogMessagesBySentTime(deviceProfile, 0);

        commandManager.startEventLogFetcher(type, new CommandManager.OnFetchEventLogListener()
        {
            @Override
            public void onFetchEventLogSuccess(final List<DeviceEventLog> eventLogList)
            {
                // If a new success arrives while an earlier task is still running, the earlier
                // task is cancelled. This way only the newest result reaches the adapter.
                if (asyncTask != null)
                {
                    asyncTask.cancel(true);
                }

                // start async task
                asyncTask = new MainDeviceDetailsEventLogAsyncTask(new MainDeviceDetailsEventLogAsyncTask.OnEventLogAsyncTaskListener()
                {
                    // Clearing asyncTask after delivery means the next fetch result does not try
                    // to cancel a task that has already finished.
                    @Override
                    public void onPostExecute(final ArrayList<MainDeviceDetailsEventLogAsyncTask.Item> itemList)
                    {
                        // notify recycler view data set change
                        recyclerViewAdapter.notifyEventLogUpdated(itemList);

                        // set async task to null
                        asyncTask = null;
                    }
                });
                // Fetched entries are processed off the main thread together with the stored
                // messages for this profile, read at onStart.
                asyncTask.execute(new MainDeviceDetailsEventLogAsyncTask.Params(eventLogList, receivedMessages));

                // On every success the spinner is hidden. With 0 fetched entries the text is set
                // to no_information and shown; with 5 entries it is hidden. The count used is the
                // fetched list, not the task's merged result.
                progressBar.setVisibility(View.GONE);

                if (eventLogList.size() == 0)
                {
                    progressTextView.setText(R.string.no_information);
                }

                progressTextView.setVisibility(eventLogList.size() == 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFetchEventLogFailed()
            {
            }
        });
    }

    @Override
    public void onStop()
    {
        super.onStop();

        Log.d(TAG, "onStop");

        if (commandManager != null)
        {
            // Stops only the fetcher for this fragment's category, leaving fetchers for other
            // categories running.
            commandManager.stopEventLogFetcher(type);
        }

        if (asyncTask != null)
        {
            // AsyncTask does not call onPostExecute for a cancelled task, so cancelling here keeps
            // a late result from updating the adapter after the fragment has stopped.
            asyncTask.cancel(true);
            asyncTask = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Logs the category so pages of different types can be told apart in the log.
        Log.d(TAG, "onResume:" + type);
    }
}
