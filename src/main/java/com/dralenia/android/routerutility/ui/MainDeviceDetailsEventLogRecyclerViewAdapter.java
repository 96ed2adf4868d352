/*
 * Binds event log items from the background task to two-line rows. Each row shows the timestamp as
 * the title, the message as the content, and a highlight background for flagged items. Until
 * notifyEventLogUpdated is first called, the list is null and the count is 0, so onBindViewHolder
 * never runs against a null list. Each update swaps the whole list and redraws every row.
 */
package com.dralenia.android.routerutility.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.DeviceEventLog;

import java.util.List;

class MainDeviceDetailsEventLogRecyclerViewAdapter extends RecyclerView.Adapter<MainDeviceDetailsEventLogRecyclerViewAdapter.ViewHolder>
{
    private List<MainDeviceDetailsEventLogAsyncTask.Item> eventLogList = null;

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType)
    {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_two_line_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position)
    {
        final MainDeviceDetailsEventLogAsyncTask.Item item = eventLogList.get(position);
        final DeviceEventLog eventLog = item.eventLog;

        viewHolder.dateTextView.setText(eventLog.getTimestamp());
        viewHolder.contentTextView.setText(eventLog.getMessage());
        // Resource 0 clears the background. This matters because a recycled row may still carry
        // the highlight from the item it showed before.
        viewHolder.mView.setBackgroundResource(item.highlight ? R.color.colorListHighlightBackground : 0);
    }

    @Override
    public int getItemCount()
    {
        return eventLogList != null ? eventLogList.size() : 0;
    }

    /**
     * Stores the given list itself rather than a copy, so later changes to that list appear on the
     * next bind even without a notification.
     */
    void notifyEventLogUpdated(final List<MainDeviceDetailsEventLogAsyncTask.Item> eventLogList)
    {
        // set list
        this.eventLogList = eventLogList;

        // notify change
        notifyDataSetChanged();
    }

    /**
     * mView keeps the row's root view so onBindViewHolder can set its background.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        final View mView;
        final TextView dateTextView;
        final TextView contentTextView;

        ViewHolder(final View view)
        {
            super(view);

            mView = view;
            dateTextView = view.findViewById(R.id.titleTextView);
            contentTextView = view.findViewById(R.id.contentTextView);
        }
    }
}
