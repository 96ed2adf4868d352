/*
 * Shows a one-line list of Wi-Fi access points, each row with the SSID and an icon for the AP
 * state. The icon depends on the adapter-wide apEnabled flag and on whether the AP has a security
 * type. A non-null Listener switches rows to the clickable layout and reports clicks.
 * notifyApStatusUpdated replaces the list and the flag and rebinds every row.
 */
package com.dralenia.android.routerutility.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.WiFiAPStatus;

import java.util.List;

class MainDeviceDetailsConnectionAPListRecyclerViewAdapter
        extends RecyclerView.Adapter<MainDeviceDetailsConnectionAPListRecyclerViewAdapter.ViewHolder> {

    /**
     * May be null; getItemCount then reports zero, so no row is bound.
     */
    private List<WiFiAPStatus> wiFiAPStatuses;
    private final Listener listener;
    /**
     * Applies to every row; when false, all rows show the off icon whatever their security.
     */
    private boolean apEnabled;

    /**
     * No list and no listener: nothing is shown until notifyApStatusUpdated supplies data, and
     * rows use the non-clickable layout.
     */
    MainDeviceDetailsConnectionAPListRecyclerViewAdapter() {
        wiFiAPStatuses = null;
        apEnabled = false;
        listener = null;
    }

    MainDeviceDetailsConnectionAPListRecyclerViewAdapter(List<WiFiAPStatus> wiFiAPStatuses, boolean apEnabled, Listener listener) {
        this.wiFiAPStatuses = wiFiAPStatuses;
        this.apEnabled = apEnabled;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout depends only on the final listener, so all holders of one adapter share the
        // same layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(
                listener != null ? R.layout.list_one_line_icon_clickable_item : R.layout.list_one_line_icon_item,
                parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final WiFiAPStatus wiFiAPStatus = wiFiAPStatuses.get(position);
        holder.textView.setText(wiFiAPStatus.getSSID());
        // A null or empty security type counts as open.
        boolean hasSecurity = wiFiAPStatus.getSecurityType() != null && !wiFiAPStatus.getSecurityType().isEmpty();

        // Example: enabled with a non-empty security type gives the lock icon, enabled with none
        // gives the plain signal icon, and disabled always gives the off icon.
        int iconRes = apEnabled
                ? (hasSecurity
                ? R.drawable.ic_signal_wifi_5_level_lock_primary_24
                : R.drawable.ic_signal_wifi_5_level_primary_24
        )
                : R.drawable.ic_signal_wifi_off_primary_24;
        // Layouts without an icon view get the icon as a start drawable on the text instead.
        if (holder.iconImageView != null) {
            holder.iconImageView.setImageResource(iconRes);
        }else {
            holder.textView.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
        }

        if (this.listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onWiFiApStatusClicked(wiFiAPStatus);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return wiFiAPStatuses != null ? wiFiAPStatuses.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final ImageView iconImageView;
        ViewHolder(View itemView) {
            super(itemView);
            // The row root may itself be the TextView; otherwise it is looked up by id.
            // iconImageView is null when the layout has no such view.
            textView = (itemView instanceof TextView) ? (TextView) itemView : itemView.findViewById(R.id.itemTextView);
            iconImageView = itemView.findViewById(R.id.iconImageView);
        }
    }

    interface Listener {
        void onWiFiApStatusClicked(WiFiAPStatus wiFiAPStatus);
    }
    void notifyApStatusUpdated(boolean apEnabled, List<WiFiAPStatus> wiFiAPStatuses) {
        this.apEnabled = apEnabled;
        this.wiFiAPStatuses = wiFiAPStatuses;
        // Rebinds every row, since a change of apEnabled affects all icons.
        notifyDataSetChanged();
    }

}
