/*
 * Lists SpeedFusion profiles, one row per profile, each showing the profile name with a status
 * icon. notifySpeedFusionStatusUpdated takes the map's keys as an array that fixes the row count
 * and order, and keeps the map itself for lookups. Each bound row reads its key from that array,
 * then its status from the map.
 */
package com.dralenia.android.routerutility.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.data.SpeedFusion;

public class MainDeviceDetailsConnectionSpeedFusionRecyclerViewAdapter extends
    RecyclerView.Adapter<MainDeviceDetailsConnectionSpeedFusionRecyclerViewAdapter.ViewHolder> {

  private Integer[] profileStatusIds;
  private ArrayMap<Integer, SpeedFusion.ProfileStatus> profileStatusArrayMap;

  MainDeviceDetailsConnectionSpeedFusionRecyclerViewAdapter() {
    super();
  }

  /**
   * Both connected states map to the online icon, the disabled and in-progress states map to the
   * error icon, and every other status maps to the disabled icon.
   */
  private static int getStatusImageResId(SpeedFusion.Status status) {
    switch (status) {
      case CONNECTED_600:
      case CONNECTED:
        return R.drawable.ic_ru_online_24;
      case DISABLED:
      case DISABLED_600:
      case CONNECTING_600:
      case STARTING_700:
      case UPDATING_ROUTE:
      case CREATING_TUNNEL:
      case AUTHENTICATING:
      case STARTING:
        return R.drawable.ic_ru_error_24;
      default:
        return R.drawable.ic_ru_disabled_24;
    }
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.list_one_line_icon_item, parent, false);
    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    final int profileId = profileStatusIds[position];
    // The position indexes the key array, and the key looks up the status. If the lookup returns
    // null, the recycled row keeps whatever text and icon it last had.
    final SpeedFusion.ProfileStatus profileStatus = profileStatusArrayMap.get(profileId);
    if (profileStatus != null) {
      holder.textView.setText(profileStatus.getName());
      // The icon goes in the start slot (left in left-to-right layouts, right in right-to-left),
      // and 0 leaves the other slots empty.
      holder.textView.setCompoundDrawablesRelativeWithIntrinsicBounds(
          getStatusImageResId(profileStatus.getStatus()),
          0,
          0,
          0
      );
    }
  }

  @Override
  public int getItemCount() {
    return profileStatusIds.length;
  }

  void notifySpeedFusionStatusUpdated(ArrayMap<Integer, SpeedFusion.ProfileStatus> profileStatusArrayMap) {
    // Keys are copied in the map's iteration order, while the map is stored by reference, so the
    // row count changes only on the next call.
    this.profileStatusIds = profileStatusArrayMap.keySet().toArray(new Integer[0]);
    this.profileStatusArrayMap = profileStatusArrayMap;
    notifyDataSetChanged();
  }

  class ViewHolder extends RecyclerView.ViewHolder {

    final TextView textView;

    ViewHolder(View view) {
      super(view);
      // The cast requires the inflated item layout's root to be a TextView.
      textView = (TextView) view;
    }
  }
}
