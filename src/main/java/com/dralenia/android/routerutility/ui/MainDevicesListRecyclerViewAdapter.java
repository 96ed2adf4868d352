/*
 * Shows the profiles held by a DeviceProfileManager as a RecyclerView list with two row layouts: a
 * normal row with status icon, status text, edit and notification buttons, and an edit-mode row
 * with a checkbox and a drag handle. Every row uses the same view type, chosen by editModeEnabled,
 * so switching modes rebinds the whole list. In edit mode the selection is kept as a set of
 * profile UUIDs. That set is changed by checkbox callbacks and toggleSelectAll, and it is reported
 * to the listener after each change. User actions are passed to
 * OnDevicesListItemInteractionListener rather than handled here.
 */
package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DatabaseManager;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;

import java.util.List;

public class MainDevicesListRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final DeviceProfileManager deviceProfileManager;
    private final OnDevicesListItemInteractionListener listener;

    /**
     * View type ids. getItemViewType returns one of them for every position, and
     * onCreateViewHolder picks the layout from it.
     */
    private final int TYPE_ITEM = 1, TYPE_EDIT = 2;

    private boolean editModeEnabled = false;
    /**
     * UUIDs of the rows checked in edit mode. It is keyed by UUID rather than position, so a row's
     * check state goes with its profile. The live set is handed to the listener and to
     * getSelectedProfileUuidArraySet callers.
     */
    private ArraySet<String> editModeCheckedUUIDArraySet = new ArraySet<>();

    /**
     * While true, checkbox callbacks leave the selection set alone and do not notify the listener,
     * so toggleSelectAll can rewrite the set and report once at the end.
     */
    private boolean isTogglingSelectAll = false;

    MainDevicesListRecyclerViewAdapter(Context context, DeviceProfileManager deviceProfileManager, OnDevicesListItemInteractionListener listener) {
        super();
        this.context = context;
        this.deviceProfileManager = deviceProfileManager;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any type other than TYPE_EDIT falls through to the normal row layout.
        switch (viewType) {
            case TYPE_EDIT:
                View editView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_devices_list_edit_item, parent, false);
                return new EditItemViewHolder(editView);

            case TYPE_ITEM:
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_devices_list_item, parent, false);
                return new ItemViewHolder(view);
        }
    }

    /**
     * INIT, LOGGING_IN and FETCHING_INFO share the connecting icon, which onBindViewHolder also
     * animates. Any state not listed here gets the error icon.
     */
    private int getStatusImageResId(DeviceProfile p) {
        switch (p.getState()) {
            case INIT:
            case LOGGING_IN:
            case FETCHING_INFO:
                return R.drawable.ic_ru_connecting_24;
            case CONNECTED:
                return R.drawable.ic_ru_online_24;
            case AUTHENTICATION_REQUIRED:
                return R.drawable.ic_ru_unknown_24;
            case AUTHENTICATION_FAILED:
            case SERIAL_CONFLICT:
                return R.drawable.ic_ru_warning_24;
            default:
                return R.drawable.ic_ru_error_24;
        }
    }

    /**
     * Returns 0 for CONNECTED to mean "no message". onBindViewHolder hides the status text
     * whenever the result is not positive.
     */
    private int getStatusMessageResId(DeviceProfile p) {
        switch (p.getState()) {
            case INIT:
            case LOGGING_IN:
            case FETCHING_INFO:
                return R.string.status_connecting;
            case CONNECTED:
                return 0;
            case AUTHENTICATION_REQUIRED:
                return R.string.status_auth_required;
            case AUTHENTICATION_FAILED:
                return R.string.status_auth_failed;
            case SERIAL_CONFLICT:
                return R.string.status_serial_conflict;
            default:
                return R.string.status_router_unreachable;
        }
    }

    /**
     * Restarts the loading animation stored on the holder when a row is attached again, so a row
     * bound in a loading state keeps spinning after scrolling back into view.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder.getItemViewType() == TYPE_ITEM) {
            ItemViewHolder viewHolder = (ItemViewHolder)holder;
            if (viewHolder.animation != null) {
                viewHolder.statusImageView.startAnimation(viewHolder.animation);
            }
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // If no profile exists at this position, the holder is left showing whatever it was bound
        // to before.
        final DeviceProfile deviceProfile = deviceProfileManager.getProfile(position);
        if (deviceProfile == null) {
            return;
        }
        final String uuid = deviceProfile.getUuid();

        int statusMessageResId = getStatusMessageResId(deviceProfile);
        int statusMessageVisibility = View.GONE;
        if (statusMessageResId > 0)
            statusMessageVisibility = View.VISIBLE;

        switch (holder.getItemViewType()) {
            case TYPE_EDIT:
                final EditItemViewHolder editItemViewHolder = (EditItemViewHolder) holder;

                // The new listener, which captures this row's uuid, is installed before setChecked
                // below. The recycled holder's old listener would otherwise fire for the wrong
                // profile.
                editItemViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!isTogglingSelectAll) {
                            if (isChecked) {
                                editModeCheckedUUIDArraySet.add(uuid);
                            } else {
                                editModeCheckedUUIDArraySet.remove(uuid);
                            }
                            listener.onListItemSelectionChanged(editModeCheckedUUIDArraySet);
                        }
                    }
                });

                // Any callback fired here adds a uuid the set already holds, or removes one it
                // lacks, so the set is unchanged. The listener is still notified.
                editItemViewHolder.checkBox.setChecked(editModeCheckedUUIDArraySet.contains(uuid));

                editItemViewHolder.nameTextView.setText(deviceProfile.getDisplayName());
                if (statusMessageResId > 0) {
                    editItemViewHolder.statusTextView.setText(statusMessageResId);
                }
                editItemViewHolder.statusTextView.setVisibility(statusMessageVisibility);

                // On ACTION_DOWN the holder is handed to the listener to start a drag, and the
                // event is consumed. Other touch actions are not consumed.
                editItemViewHolder.dragHandleImageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            view.performClick();
                            listener.onListItemDragHandleTouched(editItemViewHolder);
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

                // Tapping anywhere on the row toggles the checkbox, which goes through the
                // checked-change listener above and so updates the selection.
                editItemViewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        editItemViewHolder.checkBox.toggle();
                    }
                });

                break;

            case TYPE_ITEM:
            default:
                final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                int statusResId = getStatusImageResId(deviceProfile);
                 // These are the same three states that getStatusImageResId maps to the connecting
                 // icon.
                 boolean isLoading = deviceProfile.getState() == DeviceProfile.State.INIT ||
                         deviceProfile.getState() == DeviceProfile.State.LOGGING_IN ||
                                 deviceProfile.getState() == DeviceProfile.State.FETCHING_INFO;

                itemViewHolder.statusImageView.setImageResource(statusResId);
                if (isLoading) {
                    // A fresh animation is loaded on each bind and kept on the holder for
                    // onViewAttachedToWindow. In the else branch, clearing it stops a spinner left
                    // over from a profile this recycled holder showed before.
                    Animation animation = AnimationUtils.loadAnimation(context, R.anim.loading);
                    itemViewHolder.statusImageView.startAnimation(animation);
                    itemViewHolder.animation = animation;
                } else {
                    itemViewHolder.statusImageView.clearAnimation();
                    itemViewHolder.animation = null;
                }
                itemViewHolder.nameTextView.setText(deviceProfile.getDisplayName());
                if (statusMessageResId > 0) {
                    itemViewHolder.statusTextView.setText(statusMessageResId);
                }
                int notificationIconVisibility = View.GONE;
                // Runs a database count on every bind. The notification button is shown only when
                // the profile has at least one event log message.
                int logMessageCount = DatabaseManager.getInstance(context).getEventLogMessageCount(deviceProfile);
                if (logMessageCount > 0) {
                    notificationIconVisibility = View.VISIBLE;
                }
                itemViewHolder.statusTextView.setVisibility(statusMessageVisibility);

                itemViewHolder.editImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onListItemEditIconClicked(deviceProfile);
                    }
                });

                itemViewHolder.notificationImageButton.setVisibility(notificationIconVisibility);
                itemViewHolder.notificationImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onListItemNotificationClicked(deviceProfile);
                    }
                });

                itemViewHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onListItemClicked(deviceProfile);
                    }
                });

                itemViewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The listener's return value decides whether the long click is consumed.
                        return listener.onListItemLongClicked(deviceProfile);
                    }
                });
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The position is ignored, so all rows switch layout together with the mode.
        return editModeEnabled ? TYPE_EDIT : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        return deviceProfileManager.size();
    }

    /**
     * Overload of RecyclerView's notifyItemChanged(int). It finds the position with indexOf, which
     * uses equals, and notifies nothing for a profile that is not in the list.
     */
    void notifyItemChanged(@NonNull DeviceProfile deviceProfile) {
        List<DeviceProfile> profiles = deviceProfileManager.getProfiles();
        int idx = profiles.indexOf(deviceProfile);
        if (idx >= 0 && idx < profiles.size()) {
            notifyItemChanged(idx);
        }
    }

    /**
     * The profile must already be in the manager's list, otherwise indexOf gives -1 and no
     * insertion is announced.
     */
    void notifyItemInserted(@NonNull DeviceProfile deviceProfile) {
        List<DeviceProfile> profiles = deviceProfileManager.getProfiles();
        int idx = profiles.indexOf(deviceProfile);
        if (idx >= 0 && idx < profiles.size()) {
            notifyItemInserted(idx);
        }
    }

    /**
     * Every row is rebound and the selection is emptied whenever the whole profile list changes.
     */
    void notifyLocalProfilesChanged() {
        notifyDataSetChanged();
        editModeCheckedUUIDArraySet.clear();
    }

    /**
     * Returns the adapter's own set, so callers that change it change the selection.
     */
    ArraySet<String> getSelectedProfileUuidArraySet() {
        return editModeCheckedUUIDArraySet;
    }

    /**
     * Does nothing if the mode is unchanged, so a repeated enable does not wipe the selection.
     * Entering edit mode clears the set and preselects the given profile if it is non-null.
     * Leaving keeps the set until the next entry. notifyDataSetChanged is needed because every
     * row's view type changes.
     */
    void setEditModeEnabled(boolean enabled, DeviceProfile profile) {
        if (editModeEnabled == enabled) {
            return;
        }

        editModeEnabled = enabled;
        if (editModeEnabled) {
            editModeCheckedUUIDArraySet.clear();
            if (profile != null) {
                editModeCheckedUUIDArraySet.add(profile.getUuid());
            }
        }
        notifyDataSetChanged();
    }
    boolean isEditModeEnabled() {
        return editModeEnabled;
    }


    /**
     * Handles three cases: all rows checked clears the selection, none checked selects every row,
     * and otherwise only the missing UUIDs are added, each with a single-row refresh. For example,
     * with 5 profiles and 2 checked, 3 are added and 3 rows refreshed; the next call then clears
     * all 5.
     */
    void toggleSelectAll() {
        if (!editModeEnabled)
            return;

        isTogglingSelectAll = true;
        if (editModeCheckedUUIDArraySet.size() == deviceProfileManager.size()) {
            editModeCheckedUUIDArraySet.clear();
            notifyDataSetChanged();

        } else if (editModeCheckedUUIDArraySet.size() == 0) {
            for(DeviceProfile dp : deviceProfileManager.getProfiles()) {
                editModeCheckedUUIDArraySet.add(dp.getUuid());
            }
            notifyDataSetChanged();

        } else {
            for(DeviceProfile dp : deviceProfileManager.getProfiles()) {
                String uuid = dp.getUuid();
                if (!editModeCheckedUUIDArraySet.contains(uuid)) {
                    editModeCheckedUUIDArraySet.add(uuid);
                    notifyItemChanged(dp);
                }
            }
        }

        isTogglingSelectAll = false;
        // The listener gets one selection callback for the whole toggle.
        listener.onListItemSelectionChanged(editModeCheckedUUIDArraySet);
    }

    /**
     * Holder for the normal row. The animation field holds the running loading animation, or null
     * when the row is not loading.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView nameTextView;
        final TextView statusTextView;
        final ImageView statusImageView;
        final ImageButton editImageButton, notificationImageButton;
        Animation animation = null;

        ItemViewHolder(View view) {
            super(view);
            mView = view;
            nameTextView = view.findViewById(R.id.profileNameTextView);
            statusTextView = view.findViewById(R.id.statusTextView);
            statusImageView = view.findViewById(R.id.statusImageView);
            editImageButton = view.findViewById(R.id.editImageButton);
            notificationImageButton = view.findViewById(R.id.notificationImageButton);
        }
    }

    /**
     * Holder for the edit-mode row, with a checkbox for selection and a handle for dragging.
     */
    class EditItemViewHolder extends RecyclerView.ViewHolder {

        final View mView;
        final TextView nameTextView, statusTextView;
        final CheckBox checkBox;
        final ImageView dragHandleImageView;

        EditItemViewHolder(View view) {
            super(view);
            mView = view;
            nameTextView = view.findViewById(R.id.arrangeProfileNameTextView);
            statusTextView = view.findViewById(R.id.arrangeProfileStatusTextView);
            checkBox = view.findViewById(R.id.arrangeProfileCheckBox);
            dragHandleImageView = view.findViewById(R.id.arrangeDragHandleImageView);
        }
    }

    /**
     * Implemented by the host that owns the list. Every click, selection change and drag start is
     * routed through it.
     */
    interface OnDevicesListItemInteractionListener {
        void onListItemClicked(DeviceProfile deviceProfile);
        void onListItemEditIconClicked(DeviceProfile deviceProfile);
        void onListItemNotificationClicked(DeviceProfile deviceProfile);
        boolean onListItemLongClicked(DeviceProfile deviceProfile);
        void onListItemSelectionChanged(ArraySet<String> uuidArraySet);
        void onListItemDragHandleTouched(EditItemViewHolder viewHolder);
    }

}
