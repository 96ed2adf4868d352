package com.dralenia.android.routerutility.entity.data;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * AsyncTask to handle all the filtering and sorting of a passed {@link java.util.ArrayList<ClientStatus>} object
 * Also include a listener callback onto the main thread with an {@link ClientListAsyncFilterListener}
 * object for standard callback implementation.
 *
 * {@see android.os.AsyncTask} for details on the use of AsyncTask.
 */
public class ClientStatusArrayListFilterAsyncTask
        extends AsyncTask<ClientStatusArrayListFilterAsyncTask.Params,
                            Integer,
                            ClientStatusArrayListFilterAsyncTask.Result> {
    private final ClientListAsyncFilterListener listener;

    public ClientStatusArrayListFilterAsyncTask(ClientListAsyncFilterListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when there is nothing to do or the task is cancelled; onPostExecute is not run
     * after a cancel.
     */
    @Nullable
    @Override
    protected Result doInBackground(Params... paramsArg) {
        // Crash protection: no parameters so give me nothing to work with
        // Execution protection: if task has been cancelled, return null
        if (paramsArg == null || paramsArg.length <= 0 || isCancelled()) {
            return null;
        }
        // Only the first Params is used; any others are ignored.
        Params params = paramsArg[0];

        ArrayList<ClientStatus> filteredArrayList;

        // Determine how to filter the list into an intermediate ArrayList
        switch (params.filterBy) {
            // ALL, sort-only constraints and UNKNOWN land here. With a search string they fall
            // through to the loop below, where ALL skips both checks. Any other constraint
            // reaching the loop still checks online and DHCP state.
            default:
                // Without a search string, just copy the original ArrayList; otherwise fall through to filtering
                if (params.searchString == null) {
                    // A copy is made so sorting never reorders the caller's list.
                    filteredArrayList = new ArrayList<>(params.clientStatusArrayList);
                    break;
                }
            case ONLINE:
            case DHCP:
            case ONLINE_DHCP: {
                filteredArrayList = new ArrayList<>();

                // Config variables to determine whether online and DHCP state are ignored
                final boolean skipOnlineCheck = params.filterBy == Constraint.ALL || params.filterBy == Constraint.DHCP;
                final boolean skipDHCPCheck = params.filterBy == Constraint.ALL || params.filterBy == Constraint.ONLINE;

                for (ClientStatus client : params.clientStatusArrayList) {
                    // Drop offline clients when checking online state, and static ones when checking DHCP
                    if ((!skipOnlineCheck && !client.isActive())
                            || (!skipDHCPCheck && !client.isDHCP()))
                    {
                        continue;
                    }

                    // Keep only clients matching the query
                    if (client.contains(params.searchString)) {
                        filteredArrayList.add(client);
                    }
                }
                break;
            }
        }

        // Always sorts, even after a plain copy.
        ClientStatusArrayList.sort(filteredArrayList, params.sortBy, params.order);

        // Return the filtered and sorted filtered list
        return new Result(filteredArrayList);
    }

    @Override
    protected void onPreExecute() {
        listener.onFilterStarted();
    }

    @Override
    protected void onPostExecute(Result result) {
        // result is null only if doInBackground returned early without being cancelled, for
        // example with no params, and this line then throws.
        listener.onFilterCompleted(result.clientStatusArrayList);
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);

        // Notifies the listener on the main thread in place of onFilterCompleted.
        listener.onFilterCancelled();
    }

    /**
     * Interface callback to handle {@link ClientStatusArrayListFilterAsyncTask} lifecycle
     */
    public interface ClientListAsyncFilterListener {
        void onFilterStarted();
        void onFilterCompleted(ArrayList<ClientStatus> filteredClientStatusArrayList);
        void onFilterCancelled();
    }

    /**
     * Parameters for the filtering and sorting of a ClientStatus list.
     */
    public static class Params {
        private final ArrayList<ClientStatus> clientStatusArrayList;
        private final String searchString;
        private final Constraint filterBy, sortBy;
        private final ClientStatusArrayList.Order order;

        public Params(ArrayList<ClientStatus> clientStatusArrayList,
                      @Nullable String searchString,
                      Constraint filterBy, Constraint sortBy,
                      ClientStatusArrayList.Order order) {
            this.clientStatusArrayList = clientStatusArrayList;
            this.searchString = searchString;
            this.filterBy = filterBy;
            this.sortBy = sortBy;
            this.order = order;
        }
    }

    /**
     * The list inside is always a new list, never the caller's original.
     */
    class Result {
        private final ArrayList<ClientStatus> clientStatusArrayList;
        Result(ArrayList<ClientStatus> clientStatusArrayList) {
            this.clientStatusArrayList = clientStatusArrayList;
        }
    }
}
