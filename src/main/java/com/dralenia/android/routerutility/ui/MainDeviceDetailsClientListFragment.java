/*
 * Shows the connected clients of one device profile in a list that can be searched, filtered and
 * sorted. onCreate looks up the profile and its CommandManager from the UUID argument, and
 * onCreateView builds the list and sets the default sort and filter constraints only when both
 * were found. onStart starts client list fetching through the CommandManager. Each fetched list,
 * search edit or dialog choice goes through sortClientList, which cancels any running filter task
 * and starts a new one with the current search string and constraints. onStop cancels that task,
 * pauses fetching and detaches the dialog listeners.
 */
package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.cmd.CommandManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.entity.data.ClientStatus;
import com.dralenia.android.routerutility.entity.data.ClientStatusArrayList;
import com.dralenia.android.routerutility.entity.data.ClientStatusArrayListFilterAsyncTask;
import com.dralenia.android.routerutility.entity.data.Constraint;
import com.dralenia.android.routerutility.entity.data.SystemDetails;

import java.util.ArrayList;

public class MainDeviceDetailsClientListFragment extends Fragment
{

	private final static String tag = "RULog.Client";
	/**
	 * The fragment argument holding the device profile UUID.
	 */
	private static final String ARG_PARAM_UUID = "uuid";
	/**
	 * Read from the arguments in onCreate; stays null when no arguments were given.
	 */
	private String uuid;

	/**
	 * Both stay null when the lookup in onCreate fails; onCreateView and onStart check them to
	 * skip building the list and fetching.
	 */
	private DeviceProfile deviceProfile = null;
	private CommandManager commandManager = null;

	private MainDeviceDetailsClientListRecyclerViewAdapter recyclerViewAdapter;
	/**
	 * Filter task still running, if any; sortClientList cancels it before starting another, so an
	 * older request does not keep running beside a newer one.
	 */
	private ClientStatusArrayListFilterAsyncTask asyncFilterTask = null;

	/**
	 * Last list from a successful fetch, kept so search, sort and filter changes can be reapplied
	 * without a new fetch; a failed fetch leaves it unchanged.
	 */
	private ArrayList<ClientStatus> clientStatusList = null;
	/**
	 * Chosen from the product type in onCreateView; decides which options the sort dialog offers
	 * and the default sort constraint.
	 */
	private SortingDialogFragment.Type sortByType;
	/**
	 * Kept so onStop can clear the dialog's listener; reset to null once an item is picked.
	 */
	private SortingDialogFragment sortingDialogFragment = null;
	private Constraint sortByConstraint;
	private Constraint filterByConstraint;

	private SortingDialogFragment filteringDialogFragment = null;
	/**
	 * Trimmed query text, or null when the query is empty or only whitespace.
	 */
	private String searchString;
	private SearchView searchView = null;

	private ProgressBar progressBar;
	private TextView messageTextView;

	/**
	 * The UUID travels in the arguments bundle, so it is restored with the fragment and read back
	 * in onCreate.
	 */
	public static MainDeviceDetailsClientListFragment newInstance(String uuid)
	{
		MainDeviceDetailsClientListFragment fragment = new MainDeviceDetailsClientListFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM_UUID, uuid);
		fragment.setArguments(args);
		return fragment;
	}

	public MainDeviceDetailsClientListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			uuid = getArguments().getString(ARG_PARAM_UUID);
		}
		// The profile lookup needs the application context, so it is skipped while the fragment is
		// not attached to an activity.
		if (getActivity() != null) {
			deviceProfile = DeviceProfileManager.getInstance(getActivity().getApplicationContext())
					.getProfileByUUID(uuid);
			if (deviceProfile != null) {
				commandManager = deviceProfile.getCommandManager();
			}
		}
		if (deviceProfile == null) {
			Log.d(tag,"onCreate profile not found for " + uuid);
		}
		if (commandManager == null) {
			Log.d(tag,"onCreate no CommandManager");
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState)
	{
		final Context context = getActivity();
		if (context == null)
		{
			return null;
		}

		View view = inflater.inflate(R.layout.fragment_device_client_list, container, false);

		if (deviceProfile == null || commandManager == null) {
			// control cannot be created..
			return view;
		}

		RecyclerView recyclerView = view.findViewById(R.id.clientListRecyclerView);
		recyclerViewAdapter = new MainDeviceDetailsClientListRecyclerViewAdapter(getActivity());
		recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
		recyclerView.setAdapter(recyclerViewAdapter);

		progressBar = view.findViewById(R.id.mergedProgressBar);
		messageTextView = view.findViewById(R.id.mergedProgressTextView);

		// The menu is only offered once the adapter exists, since its search and dialog handlers
		// all end in sortClientList, which uses the adapter.
		setHasOptionsMenu(true);

		// Example: a MAX product gets MAXClientListSorting; any other product type gets
		// BalanceClientListSorting.
		sortByType = (deviceProfile != null && deviceProfile.getConnectedProductType() == SystemDetails.ProductType.MAX) ?
				SortingDialogFragment.Type.MAXClientListSorting : SortingDialogFragment.Type.BalanceClientListSorting;
		sortByConstraint = sortByType.getDefaultConstraint();
		// Filter and search are reset each time the view is created.
		filterByConstraint = Constraint.ALL;
		searchString = null;

		return view;
	}

	@Override
	public void onStart(){
		super.onStart();
		Log.d(tag,"onStart");

		if (commandManager == null)
			return;

		// Success keeps the list and re-sorts it; failure passes null, which clears the rows and
		// shows the no-information message while clientStatusList keeps the last good list for
		// later search or sort changes.
		commandManager.startClientListRunnable(new CommandManager.OnFetchClientListListener()
		{
			@Override
			public void onFetchClientListSuccess(ArrayList<ClientStatus> clientList)
			{
				clientStatusList = clientList;
				sortClientList(clientStatusList);
			}

			@Override
			public void onFetchClientListFailed() {
				sortClientList(null);
			}
		});
	}

	@Override
	public void onStop(){
		super.onStop();
		Log.d(tag,"onStop");
		// Stops pending filter work and client fetching while the fragment is stopped; onStart
		// starts fetching again.
		if (asyncFilterTask != null)
			asyncFilterTask.cancel(true);
		if (commandManager != null)
			commandManager.pauseClientListRunnable();

		// Listeners are detached so a dialog still showing does not call back into a stopped
		// fragment.
		if (sortingDialogFragment != null)
		{
			sortingDialogFragment.setOnSortingDialogItemClickedListener(null);
		}
		if (filteringDialogFragment != null)
		{
			filteringDialogFragment.setOnSortingDialogItemClickedListener(null);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.device_client_list, menu);
		MenuItem searchViewItem = menu.findItem(R.id.action_search);
		searchView = (SearchView) searchViewItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
		{
			@Override
			public boolean onQueryTextSubmit(String query)
			{
				// Returning false lets the SearchView perform its default submit action.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText)
			{
				// Example: "  pc " becomes "pc", and "   " becomes null. Each keystroke re-runs
				// the filter over the last fetched list.
				String filter = newText != null ? newText.trim() : null;
				searchString = filter != null && !filter.isEmpty() ? filter : null;
				sortClientList(clientStatusList);
				return false;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_sort) {
			// Opens with the current sort choice; picking the same item changes nothing, picking
			// another re-sorts the last fetched list.
			sortingDialogFragment = SortingDialogFragment.newInstance(sortByType, sortByConstraint);
			sortingDialogFragment.setOnSortingDialogItemClickedListener(new SortingDialogFragment.OnSortingDialogItemClickedListener() {
				@Override
				public void onSortingDialogItemClicked(Constraint item) {
					if (sortByConstraint != item) {
						sortByConstraint = item;
						sortClientList(clientStatusList);
					}
					sortingDialogFragment = null;
				}
			});
			sortingDialogFragment.show(getChildFragmentManager(),"client-sort");
			return true;
		}else if (item.getItemId() == R.id.action_filter) {
			// Same dialog in filtering mode, opened with the current filter.
			filteringDialogFragment =
					SortingDialogFragment.newInstance(SortingDialogFragment.Type.ClientListFiltering, filterByConstraint);
			filteringDialogFragment.setOnSortingDialogItemClickedListener(new SortingDialogFragment.OnSortingDialogItemClickedListener() {
				@Override
				public void onSortingDialogItemClicked(Constraint item) {
					if (filterByConstraint != item) {
						filterByConstraint = item;
						sortClientList(clientStatusList);
					}
					filteringDialogFragment = null;
				}
			});
			filteringDialogFragment.show(getChildFragmentManager(),"client-filter");
			return true;
		}else{
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser) {
			// Clear the search query when the tab is hidden
			if (searchView != null && clientStatusList != null) {
				// Passing an empty query fires onQueryTextChange, which sets searchString to null
				// and re-sorts; this is only done when there is a fetched list to show.
				searchView.setQuery("", true);
			}
		}
	}

	/**
	 * Zero hides the message and any positive id shows that text; the progress bar is hidden in
	 * both cases.
	 */
	private void updateProgressMessage(int resourceId) {
		if (resourceId > 0) {
			messageTextView.setText(resourceId);
		}
		messageTextView.setVisibility(resourceId > 0 ? View.VISIBLE : View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * A null list (failed fetch, or none fetched yet) clears the rows at once without starting a
	 * task.
	 */
	private void sortClientList(ArrayList<ClientStatus> statusList) {
		if (asyncFilterTask != null)
			asyncFilterTask.cancel(true);

		if (statusList == null)
		{
			recyclerViewAdapter.notifyClientListUpdated(null);
			updateProgressMessage(R.string.no_information);
			return;
		}

		asyncFilterTask = new ClientStatusArrayListFilterAsyncTask(new ClientStatusArrayListFilterAsyncTask.ClientListAsyncFilterListener() {
			@Override
			public void onFilterStarted() { messageTextView.setVisibility(View.GONE); }
			@Override
			public void onFilterCompleted(ArrayList<ClientStatus> result) {
				// The task has finished, so the field is cleared; an empty result shows the
				// no-information message, any other hides it.
				asyncFilterTask = null;
				recyclerViewAdapter.notifyClientListUpdated(result);
				updateProgressMessage(result.size() == 0 ? R.string.no_information : 0);
			}
			@Override
			public void onFilterCancelled() {
				// The field may already hold the task that replaced this one.
				if (asyncFilterTask != null && asyncFilterTask.isCancelled())
					asyncFilterTask = null;
			}
		});

		// Search, filter and sort values are taken at this moment; later changes only apply
		// through another sortClientList call.
		asyncFilterTask.execute(new ClientStatusArrayListFilterAsyncTask.Params(statusList,
				searchString, filterByConstraint, sortByConstraint, ClientStatusArrayList.Order.NATURAL));

	}

}
