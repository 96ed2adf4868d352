/*
 * Lists services in a RecyclerView, showing each one's name and icon and, when it is linked to a
 * profile, that profile's name. The adapter keeps the list it is given, so the caller edits that
 * list and calls notify methods to change the rows. Each row reports only its first tap per bind
 * to the Listener.
 */
package com.dralenia.android.routerutility.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;

import java.util.ArrayList;

class MainDeviceDetailsSpeedFusionCloudServiceRecyclerViewAdapter
        extends RecyclerView.Adapter<MainDeviceDetailsSpeedFusionCloudServiceRecyclerViewAdapter.ViewHolder> {
    private final ArrayList<SpeedFusionCloud.Service> serviceArrayList;
    private final Listener listener;
    /**
     * Saved in onCreateViewHolder and used only to get Resources while binding.
     */
    private ViewGroup parent;

    public MainDeviceDetailsSpeedFusionCloudServiceRecyclerViewAdapter(
            ArrayList<SpeedFusionCloud.Service> serviceArrayList, Listener listener) {
        this.serviceArrayList = serviceArrayList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_device_sfc_service_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SpeedFusionCloud.Service service = serviceArrayList.get(position);
        SpeedFusionCloud.Profile linkedProfile = service.getLinkedProfile();

        // Starts as GONE so that a recycled row that showed a "connected to" message hides it when
        // this service has no linked profile.
        int messageVisibility = View.GONE;
        if (linkedProfile != null) {
            holder.messageTextView.setText(
                    String.format(
                            parent.getResources().getString(R.string.sfc_services_connected_to_fmt),
                            linkedProfile.getDisplayName()
                    )
            );
            messageVisibility = View.VISIBLE;
        }
        holder.messageTextView.setVisibility(messageVisibility);

        holder.nameTextView.setText(service.getName());
        holder.iconImageView.setImageResource(service.getIconResId());

        // Reset on each bind because holders are reused. The flag keeps a quick double tap from
        // reporting the same service twice before the row is removed.
        holder.hasClicked = false;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!holder.hasClicked){
                    // Passes the position captured when the row was bound, together with the
                    // service.
                    listener.onServiceItemFirstClicked(position, service);
                    holder.hasClicked = true;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return serviceArrayList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameTextView;
        private final TextView messageTextView;
        private final ImageView iconImageView;
        /**
         * Set after the first tap on the current binding and cleared by the next onBindViewHolder.
         */
        private boolean hasClicked = false;

        public ViewHolder(View view) {
            super(view);
            nameTextView = view.findViewById(R.id.serviceNameTextView);
            messageTextView = view.findViewById(R.id.serviceMessageTextView);
            iconImageView = view.findViewById(R.id.serviceIconImageView);
        }
    }

    interface Listener {
        void onServiceItemFirstClicked(int position, SpeedFusionCloud.Service service);
    }
}
