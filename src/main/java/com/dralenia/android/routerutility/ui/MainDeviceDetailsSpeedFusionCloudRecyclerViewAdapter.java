/*
 * Shows each SpeedFusionCloud profile as a card in a RecyclerView and passes taps and long presses
 * to a Listener. The profile list is read from the SpeedFusionCloud object on every bind and count
 * call, so the adapter shows whatever that object returns at the time. onCreateViewHolder stores
 * the parent ViewGroup, and onBindViewHolder uses it to reach Resources, so binding relies on a
 * holder having been created first. Each card shows the profile name and an enabled or disabled
 * icon. Main profiles also get a location or sharing-code line. A summary of client, access point
 * and service counts follows.
 */
package com.dralenia.android.routerutility.ui;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.SpeedFusionCloud;

import java.util.ArrayList;

public class MainDeviceDetailsSpeedFusionCloudRecyclerViewAdapter
        extends RecyclerView.Adapter<MainDeviceDetailsSpeedFusionCloudRecyclerViewAdapter.ViewHolder> {
    private final SpeedFusionCloud speedFusionCloud;
    private final Listener listener;
    /**
     * Saved by the latest onCreateViewHolder call and used only to get Resources while binding.
     */
    private ViewGroup parent;

    public MainDeviceDetailsSpeedFusionCloudRecyclerViewAdapter(SpeedFusionCloud speedFusionCloud, Listener listener) {
        this.speedFusionCloud = speedFusionCloud;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.parent = parent;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_device_sfc_profile_card, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ArrayList<SpeedFusionCloud.Profile> profileArrayList = speedFusionCloud.getProfiles();
        // A null list or a position past its end gives null, and the bind returns early, leaving
        // the recycled card showing whatever it last held.
        SpeedFusionCloud.Profile profile =
                profileArrayList == null || profileArrayList.size() <= position ? null : profileArrayList.get(position);
        if (profile == null) {
            return;
        }
        Resources resources = parent.getResources();

        // Listeners are replaced on every bind so that a recycled card reports the profile now at
        // its position, not the one it showed before.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onCardViewClicked(profile);
            }
        });
        holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return listener.onCardViewLongClicked(profile);
            }
        });

        // Main profiles get the card_margin dimension as their top margin and others get 0, so
        // they sit directly under the card above. The left, right and bottom margins stay as
        // inflated.
        int margin = profile.isMainProfile() ? (int) resources.getDimension(R.dimen.card_margin) : 0;
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.cardView.getLayoutParams();
        layoutParams.setMargins(layoutParams.leftMargin, margin, layoutParams.rightMargin,
                layoutParams.bottomMargin);

        SpeedFusionCloud.Location location = profile.getLocation();
        String profileLocation = location != null ? location.getDisplayName() : "";
        String profileName = profile.getDisplayName();

        boolean isRelay = profile.isRelay();
        String relayJoinCode = profile.getRelayJoinCode();

        // Only main profiles show the location row.
        int locationVisibility = profile.isMainProfile() ? View.VISIBLE : View.GONE;

        // A relay profile with a join code shows the formatted sharing code instead of the
        // location. A relay without a code falls back to the location name, or to an empty string
        // when there is no location.
        String locationViewText = isRelay && relayJoinCode != null ?
                String.format(resources.getString(R.string.sfc_profile_location_sharing_code_fmt),
                        relayJoinCode) : profileLocation;
        holder.locationTextView.setText(locationViewText);
        holder.locationTextView.setVisibility(locationVisibility);

        holder.profileNameTextView.setText(profileName);
        holder.statusImageView.setImageResource(profile.isEnabled() ? R.drawable.ic_ru_online_24 :
                R.drawable.ic_ru_disabled_24);

        ArrayList<String> textList = new ArrayList<>();

        // Null collections count as zero.
        int clientNum = profile.getClientMacArraySet() != null ? profile.getClientMacArraySet().size() : 0;
        int apNum = profile.getAccessPointArrayList() != null ? profile.getAccessPointArrayList().size() : 0;
        ArrayList<SpeedFusionCloud.Service> serviceArrayList = profile.getServiceArrayList();
        int serviceNum = serviceArrayList.size();

        // Each non-zero count adds one formatted phrase, joined with ", ". For example, 3 clients,
        // 0 access points and 2 services give two phrases, for clients and services.
        if (clientNum > 0) {
            textList.add(String.format(resources.getString(R.string.sfc_profile_client_fmt), clientNum));
        }
        if (apNum > 0) {
            textList.add(String.format(resources.getString(R.string.sfc_profile_access_point_fmt), apNum));
        }
        if (serviceNum > 0) {
            textList.add(String.format(resources.getString(R.string.sfc_profile_service_fmt), serviceNum));
        }

        // When every count is zero the content row is hidden rather than left with stale or empty
        // text.
        if (!textList.isEmpty()) {
            holder.contentTextView.setText(TextUtils.join(", ", textList));
            holder.contentTextView.setVisibility(View.VISIBLE);
        } else {
            holder.contentTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        ArrayList<SpeedFusionCloud.Profile> profileArrayList = speedFusionCloud.getProfiles();
        // A null list counts as zero items, which matches the null guard in onBindViewHolder.
        return profileArrayList != null ? profileArrayList.size() : 0;
    }

    /**
     * The long-click result goes straight back to the view, so returning true consumes the long
     * press.
     */
    interface Listener {
        void onCardViewClicked(SpeedFusionCloud.Profile profile);

        boolean onCardViewLongClicked(SpeedFusionCloud.Profile profile);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CardView cardView;
        final TextView locationTextView;
        final ImageView statusImageView;
        final TextView profileNameTextView;
        final TextView contentTextView;

        ViewHolder(View view) {
            super(view);
            // The root of the inflated card layout must be a CardView, and onBindViewHolder casts
            // its layout params to RecyclerView.LayoutParams.
            this.cardView = (CardView) view;
            this.locationTextView = view.findViewById(R.id.sfc_card_title_text_view);
            this.statusImageView = view.findViewById(R.id.sfc_card_subtitle_image_view);
            this.profileNameTextView = view.findViewById(R.id.sfc_card_subtitle_text_view);
            this.contentTextView = view.findViewById(R.id.sfc_card_content_text_view);
        }
    }
}
