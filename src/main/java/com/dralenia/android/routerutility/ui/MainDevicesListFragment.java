/*
 * Shows the saved device profiles in a RecyclerView backed by the shared DeviceProfileManager, and
 * passes user actions (clicks, login input, conflict choices, removal, reordering) to the hosting
 * activity through OnDevicesListInteractionListener. An edit mode, entered from the menu or a long
 * press and left by back, removal or export, puts the adapter into selection and drag mode and
 * changes which menu items are visible. Export runs in order: confirm dialog, system
 * create-document picker, onActivityResult, then ExportAsyncTask writes the serialized profiles
 * off the main thread while a progress dialog offers cancel. The host must implement the listener
 * interface, because onAttach throws for any other context and several lifecycle callbacks call
 * the listener without a null check.
 */
package com.dralenia.android.routerutility.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArraySet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.util.FileUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MainDevicesListFragment extends Fragment implements MainDevicesListRecyclerViewAdapter.OnDevicesListItemInteractionListener {
    /**
     * Matched in onActivityResult to recognise the result of the create-document request started
     * from the export dialog.
     */
    private static final int REQUEST_CODE_EXPORT_CREATE_FILE = 64;
    private static final String tag = "RULog.List";

    /**
     * Created in onCreateView only when the inflated root is a RecyclerView; the menu, edit-mode
     * and profile-update methods use it without null checks, so they need the view to exist.
     */
    private MainDevicesListRecyclerViewAdapter devicesListRecyclerViewAdapter = null;
    private Context applicationContext;
    /**
     * Context of the inflated view, used to build the login and conflict dialogs; assigned only in
     * the RecyclerView branch of onCreateView.
     */
    private Context context;
    /**
     * Started only by onListItemDragHandleTouched, since the callback turns long-press dragging
     * off.
     */
    private ItemTouchHelper itemTouchHelper;

    /**
     * Kept in step with the adapter by going through setEditModeEnabled, so the menu, back
     * handling and onStart all see the same mode.
     */
    private boolean editModeEnabled = false;
    /**
     * Shown while an export runs; cleared by the task callbacks, by its own cancel button and by
     * onDestroyView, so a callback never dismisses it twice.
     */
    private AlertDialog exportProgressAlertDialog = null;
    private ExportAsyncTask exportAsyncTask = null;
    /**
     * Selection captured when Export is chosen and kept until the picker result reaches
     * onActivityResult; it is not saved in instance state, so it is null in a recreated fragment.
     */
    private ArraySet<String> exportUUIDArraySet = null;

    /**
     * Set in onAttach and cleared in onDetach; dialog and list callbacks check it for null because
     * they can fire after the fragment is detached.
     */
    private OnDevicesListInteractionListener listener;
    private DeviceProfileManager localProfiles;
    private View rootView;

    public MainDevicesListFragment() {
    }

    /**
     * Returns a fragment with an empty arguments bundle; no arguments are read anywhere in the
     * class.
     */
    public static MainDevicesListFragment newInstance() {
        MainDevicesListFragment fragment = new MainDevicesListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = getActivity() != null ? getActivity().getApplicationContext() : null; // applicationContext can be null now
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");

        rootView = inflater.inflate(R.layout.fragment_devices_list, container, false);
        // Everything in this block relies on fragment_devices_list inflating to a bare
        // RecyclerView; otherwise the adapter, localProfiles, context and itemTouchHelper stay
        // null.
        if (rootView instanceof RecyclerView) {
            context = rootView.getContext();

            final RecyclerView recyclerView = (RecyclerView) rootView;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));

            localProfiles = DeviceProfileManager.getInstance(applicationContext);
            devicesListRecyclerViewAdapter = new MainDevicesListRecyclerViewAdapter(applicationContext, localProfiles, MainDevicesListFragment.this);
            recyclerView.setAdapter(devicesListRecyclerViewAdapter);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(dividerItemDecoration);

            itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
                @Override
                public boolean isLongPressDragEnabled() {
                    // Returning false means drags begin only through startDrag from the drag
                    // handle, which leaves long press free to enter edit mode.
                    return false;
                }

                @Override
                public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    // Rows may only be dragged up or down; swipe flags of zero mean a swipe never
                    // moves a row.
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlags = 0;
                    return makeMovementFlags(dragFlags, swipeFlags);
                }

                @Override
                public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                    // The swaps below apply to the list returned by getProfiles, so the new order
                    // is seen by every other reader of that list.
                    final List<DeviceProfile> elements = localProfiles.getProfiles();

                    int fromPosition = viewHolder.getAdapterPosition();
                    int toPosition = target.getAdapterPosition();

                    // move item in `fromPosition` to `toPosition` in adapter.
                    if (fromPosition < toPosition) {
                        // Adjacent swaps shift the rows in between instead of exchanging two rows:
                        // moving from 1 to 3 in [A,B,C,D] gives swap(1,2) → [A,C,B,D], then
                        // swap(2,3) → [A,C,D,B]. A single swap(1,3) would instead give [A,D,C,B].
                        for (int i = fromPosition; i < toPosition; i++) {
                            Collections.swap(elements, i, i + 1);
                        }
                    } else {
                        for (int i = fromPosition; i > toPosition; i--) {
                            Collections.swap(elements, i, i - 1);
                        }
                    }
                    // Returning true accepts the step; ItemTouchHelper calls onMove again for each
                    // further position the row passes, so a long drag becomes several small moves.
                    devicesListRecyclerViewAdapter.notifyItemMoved(fromPosition, toPosition);
                    return true;
                }

                @Override
                public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

                }

                @Override
                public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                    super.clearView(recyclerView, viewHolder);

                    // clearView runs once the interaction on the row ends, so the host learns of
                    // the new order once per drag and not once per onMove step.
                    listener.onDeviceProfileRearranged();
                }
            });
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        // Called whether or not the RecyclerView branch ran, so the host is told of every view
        // creation.
        listener.onDevicesListViewCreated();

        // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "onDestroyView");

        // The dialog belongs to the activity, so it is dismissed with the view. An export still
        // running keeps going, and its callbacks then find the field null and only show the toast.
        if (exportProgressAlertDialog != null) {
            exportProgressAlertDialog.dismiss();
            exportProgressAlertDialog = null;
        }

        listener.onDevicesListViewDestroyed();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnDevicesListInteractionListener) {
            // Keeping the activity as listener ties the fragment to its host; any other host fails
            // at attach time and not at the first callback.
            listener = (OnDevicesListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDevicesListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Skip fetching while in edit mode.
        if (!editModeEnabled) {
            listener.onDevicesListStartFetching();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Sent on every stop, whether or not onStart asked to start fetching.
        listener.onDevicesListStopFetching();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.device_list, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Edit is offered only with at least one profile and outside edit mode. In edit mode
        // Select all, Export and Remove are visible and About is hidden; with zero profiles
        // outside edit mode only About is visible.
        final boolean editBtnEnabled = localProfiles.getProfiles().size() >= 1 && !editModeEnabled;

        final MenuItem itemEdit = menu.findItem(R.id.action_edit);
        final MenuItem itemSelectAll = menu.findItem(R.id.action_select_all);
        final MenuItem itemExport = menu.findItem(R.id.action_export);
        final MenuItem itemRemove = menu.findItem(R.id.action_remove);
        final MenuItem itemAbout = menu.findItem(R.id.action_about);

        itemEdit.setVisible(editBtnEnabled);
        itemSelectAll.setVisible(editModeEnabled);
        itemExport.setVisible(editModeEnabled);
        itemRemove.setVisible(editModeEnabled);
        itemAbout.setVisible(!editModeEnabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            setEditModeEnabled(true);
            return true;
        } else if (item.getItemId() == R.id.action_select_all) {
            // Select all, Export and Remove act only in edit mode; otherwise they fall through to
            // the superclass result.
            if (editModeEnabled) {
                devicesListRecyclerViewAdapter.toggleSelectAll();
                return true;
            }
        } else if (item.getItemId() == R.id.action_export) {
            if (editModeEnabled) {
                // Stored in a field rather than a local because the chosen file comes back later
                // through onActivityResult.
                exportUUIDArraySet = devicesListRecyclerViewAdapter.getSelectedProfileUuidArraySet();

                final FragmentActivity activity = getActivity();
                // With nothing selected or no activity, no dialog is shown, but the item still
                // counts as handled.
                if (!exportUUIDArraySet.isEmpty() && activity != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.export_selected_profiles)
                            .setPositiveButton(R.string.export_selected_profiles_positive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The create-document picker lets the user choose where the
                                    // file goes, with a suggested name; CATEGORY_OPENABLE asks for
                                    // a Uri that can be opened as a stream, which FileUtil.write
                                    // needs.
                                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                            .addCategory(Intent.CATEGORY_OPENABLE)
                                            .setType("application/octet-stream")
                                            .putExtra(Intent.EXTRA_TITLE, "DeviceList.rudl");
                                    startActivityForResult(intent, REQUEST_CODE_EXPORT_CREATE_FILE);
                                }
                            })
                            .setNegativeButton(R.string.export_selected_profiles_negative, null)
                            .show();
                }
                return true;
            }
        } else if (item.getItemId() == R.id.action_remove) {
            if (editModeEnabled) {
                // A final local is enough here because the dialog callback runs while this
                // selection is still wanted; edit mode ends only after removal is confirmed, and
                // Cancel keeps both edit mode and selection.
                final ArraySet<String> uuidArraySet = devicesListRecyclerViewAdapter.getSelectedProfileUuidArraySet();

                final FragmentActivity activity = getActivity();
                if (!uuidArraySet.isEmpty() && activity != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.remove_selected_profiles)
                            .setPositiveButton(R.string.remove_selected_profiles_positive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.onDeviceProfileDeleteIconClicked(uuidArraySet);
                                    setEditModeEnabled(false);
                                }
                            })
                            .setNegativeButton(R.string.remove_selected_profiles_negative, null)
                            .show();
                }
                return true;
            }
        } else if (item.getItemId() == R.id.action_about) {
            // About does not return true itself; the superclass result is returned.
            listener.onAboutMenuItemClicked();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when it used the back press to leave edit mode, and false so the caller can
     * handle back normally.
     */
    public boolean onBackPressed() {
        if (editModeEnabled) {
            setEditModeEnabled(false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * deviceProfile goes to the adapter with the flag; the long-press path passes the pressed
     * profile and the other overload passes null.
     */
    private void setEditModeEnabled(boolean editModeEnabled, DeviceProfile deviceProfile) {
        this.editModeEnabled = editModeEnabled;

        if (getActivity() != null) {
            // Makes onPrepareOptionsMenu run again so the menu matches the new mode.
            getActivity().invalidateOptionsMenu();
        }

        devicesListRecyclerViewAdapter.setEditModeEnabled(editModeEnabled, deviceProfile);

        // The host gets a title only when entering edit mode; on leaving it gets null.
        listener.onDevicesListEditModeChanged(editModeEnabled, editModeEnabled ? getEditModeTitle() : null);
    }

    private void setEditModeEnabled(boolean editModeEnabled) {
        setEditModeEnabled(editModeEnabled, null);
    }

    private String getEditModeTitle() {
        final int selectedCount = devicesListRecyclerViewAdapter.getSelectedProfileUuidArraySet().size();
        // Shows the selection count when something is selected, e.g. three selected profiles give
        // "3"; with none it shows the fixed action_edit_or_export string.
        return selectedCount > 0 ? String.valueOf(selectedCount) : getString(R.string.action_edit_or_export);
    }

    /**
     * Does nothing unless authentication failed or is required; the fields start with the
     * profile's stored session credentials.
     */
    public void showDeviceLoginDialog(DeviceProfile deviceProfile) {
        final DeviceProfile.State state = deviceProfile.getState();

        if (state == DeviceProfile.State.AUTHENTICATION_FAILED || state == DeviceProfile.State.AUTHENTICATION_REQUIRED) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_device_login, (ViewGroup) rootView, false);
            final TextInputEditText userNameEditText = dialogView.findViewById(R.id.userNameTextInputEditText);
            final TextInputEditText passwordEditText = dialogView.findViewById(R.id.passwordTextInputEditText);
            userNameEditText.setText(deviceProfile.getSessionUsername());
            passwordEditText.setText(deviceProfile.getSessionPassword());

            // The show/hide toggle appears only when no password is stored.
            if (TextUtils.isEmpty(deviceProfile.getSessionPassword())) {
                ((TextInputLayout) dialogView.findViewById(R.id.passwordTextInputLayout)).setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
            }

            // One listener serves both buttons: positive sends the trimmed username and the
            // untrimmed password, and any other button reports cancel. Closing with back or an
            // outside tap calls neither, as no cancel listener is set.
            final DialogInterface.OnClickListener listenerOfDialog = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        if (listener != null) {
                            final Editable inputtedUsername = userNameEditText.getText();
                            final Editable inputtedPassword = passwordEditText.getText();
                            listener.onDeviceLoginPasswordInputted(deviceProfile, inputtedUsername != null ? inputtedUsername.toString().trim() : "", inputtedPassword != null ? inputtedPassword.toString() : "");
                        }
                    } else {
                        if (listener != null) {
                            listener.onDeviceLoginCancelled(deviceProfile);
                        }
                    }
                }
            };
            final AlertDialog loginAlertDialog = new AlertDialog.Builder(context)
                    .setTitle(deviceProfile.getDisplayName())
                    .setPositiveButton(R.string.dialog_login, listenerOfDialog)
                    .setNegativeButton(R.string.dialog_cancel, listenerOfDialog)
                    .setCancelable(true)
                    .setView(dialogView)
                    .create();
            // The dialog is shown before the watcher runs because AlertDialog creates its buttons
            // only on show, and getButton returns null before then.
            loginAlertDialog.show();

            TextWatcher textWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    final Editable usernameEditable = userNameEditText.getText();
                    final Editable passwordEditable = passwordEditText.getText();
                    final String username = usernameEditable != null ? usernameEditable.toString().trim() : "";
                    final String password = passwordEditable != null ? passwordEditable.toString() : "";
                    // Login is allowed only when both fields hold text, after trimming the
                    // username: a username of "  " keeps the button disabled.
                    final boolean positiveEnabled = !username.isEmpty() && !password.isEmpty();
                    loginAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(positiveEnabled);
                }
            };
            // Runs the check once so the button state matches the prefilled text; the argument is
            // not used, as both fields are read directly.
            textWatcher.afterTextChanged(userNameEditText.getText());
            userNameEditText.addTextChangedListener(textWatcher);
            passwordEditText.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Does nothing unless the current profile is in SERIAL_CONFLICT. With a conflicting profile
     * the positive button opens that device; without one the dialog offers to save the current
     * settings as a new profile.
     */
    public void showDeviceConflictDialog(DeviceProfile curDeviceProfile, DeviceProfile conflictingDeviceProfile) {
        if (curDeviceProfile.getState() == DeviceProfile.State.SERIAL_CONFLICT) {
            View dialogView = getLayoutInflater().inflate(R.layout.dialog_device_conflict, (ViewGroup) rootView, false);
            TextView messageTextView = dialogView.findViewById(R.id.messageTextView);
            ExpandableListView detailsListView = dialogView.findViewById(R.id.expandableListView);
            messageTextView.setText(R.string.wrongserialwarning);
            detailsListView.setAdapter(new MainDevicesListConflictDetailsExpandableListAdapter(curDeviceProfile));
            final int titleRes = conflictingDeviceProfile != null ? R.string.status_serial_conflict : R.string.saveduplicatedata;
            final int positiveBtnRes = conflictingDeviceProfile != null ? R.string.conflict_action_view_device : R.string.createnewfromsetting;

            new AlertDialog.Builder(context)
                    .setTitle(titleRes)
                    .setPositiveButton(positiveBtnRes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (listener != null) {
                                if (conflictingDeviceProfile != null) {
                                    listener.onDeviceProfileConflictViewDeviceClicked(conflictingDeviceProfile);
                                } else {
                                    listener.onDeviceProfileConflictSaveAsClicked(curDeviceProfile);
                                }
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, null)
                    .setCancelable(true)
                    .setView(dialogView)
                    .show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and results arriving when no selection was captured, are ignored
        // entirely.
        if (requestCode == REQUEST_CODE_EXPORT_CREATE_FILE && exportUUIDArraySet != null) {
            final FragmentActivity activity = getActivity();

            final Uri uri = data != null ? data.getData() : null;
            // A result other than OK counts as cancelled; OK without a Uri or an activity counts
            // as failed.
            if (resultCode != Activity.RESULT_OK) {
                Toast.makeText(getActivity(), R.string.export_cancelled, Toast.LENGTH_LONG).show();
            } else if (uri != null && activity != null) {
                // The callbacks run on the main thread, each clearing the task reference before
                // closing the dialog and showing the toast for that outcome.
                exportAsyncTask = new ExportAsyncTask(activity, exportUUIDArraySet, uri, new ExportAsyncTask.OnExportAsyncTaskListener() {
                    void closeDialog(int textId) {
                        if (exportProgressAlertDialog != null) {
                            exportProgressAlertDialog.dismiss();
                            exportProgressAlertDialog = null;
                        }
                        Toast.makeText(activity, textId, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onSuccess() {
                        exportAsyncTask = null;
                        closeDialog(R.string.export_success_message);
                    }

                    @Override
                    public void onFailed() {
                        exportAsyncTask = null;
                        closeDialog(R.string.export_failed);
                    }

                    @Override
                    public void onCancelled() {
                        exportAsyncTask = null;
                        closeDialog(R.string.export_cancelled);
                    }
                });
                // The task starts before the dialog is built. Its callbacks are posted to the main
                // thread, which is busy in this method, so the dialog field is set before any
                // callback can read it.
                exportAsyncTask.execute();

                // Not cancelable, so the only way out before completion is the button, which
                // cancels the task with interruption. The field is cleared there because the
                // button already dismisses the dialog.
                exportProgressAlertDialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.export_progress_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.export_progress_negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (exportAsyncTask != null) {
                                    exportAsyncTask.cancel(true);
                                }
                                exportProgressAlertDialog = null;
                            }
                        })
                        .create();
                exportProgressAlertDialog.show();
            } else {
                Toast.makeText(getActivity(), R.string.export_failed, Toast.LENGTH_LONG).show();
            }

            // Edit mode ends in every branch, including cancel and failure.
            setEditModeEnabled(false);
        }
    }

    @Override
    public void onListItemClicked(DeviceProfile deviceProfile) {
        if (listener != null) {
            listener.onDeviceProfileClicked(deviceProfile);
        }
    }

    @Override
    public boolean onListItemLongClicked(DeviceProfile deviceProfile) {
        // A long press enters edit mode with the pressed profile and consumes the event; once
        // already in edit mode it returns false and leaves the event unconsumed.
        if (!devicesListRecyclerViewAdapter.isEditModeEnabled()) {
            setEditModeEnabled(true, deviceProfile);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onListItemNotificationClicked(DeviceProfile deviceProfile) {
        if (listener != null) {
            listener.onDeviceProfileNotificationClicked(deviceProfile);
        }
    }

    @Override
    public void onListItemEditIconClicked(DeviceProfile deviceProfile) {
        if (listener != null) {
            listener.onDeviceProfileEditIconClicked(deviceProfile);
        }
    }

    @Override
    public void onListItemDragHandleTouched(MainDevicesListRecyclerViewAdapter.EditItemViewHolder editItemViewHolder) {
        // The only place drags start, since long-press dragging is off.
        itemTouchHelper.startDrag(editItemViewHolder);
    }

    @Override
    public void onListItemSelectionChanged(ArraySet<String> selectedProfileUuidArraySet) {
        if (listener != null) {
            // The passed set is not used; the title is recomputed from the adapter's current
            // selection.
            listener.onDevicesListEditModeTitleChanged(getEditModeTitle());
        }
    }

    public void onProfileUpdated(DeviceProfile profileToUpdate) {
        devicesListRecyclerViewAdapter.notifyItemChanged(profileToUpdate);
    }

    public void onProfileAdded(DeviceProfile addedProfile) {
        devicesListRecyclerViewAdapter.notifyItemInserted(addedProfile);
    }

    public void onProfileListUpdated() {
        // After a full refresh the title is recomputed in edit mode, so the count follows whatever
        // selection the adapter keeps.
        devicesListRecyclerViewAdapter.notifyLocalProfilesChanged();

        if (editModeEnabled) {
            if (listener != null) {
                listener.onDevicesListEditModeTitleChanged(getEditModeTitle());
            }
        }
    }

    /**
     * Implemented by the host activity, which owns fetching, login, deletion, ordering persistence
     * and navigation; the fragment only reports events through it.
     */
    public interface OnDevicesListInteractionListener {
        void onDevicesListViewCreated();

        void onDevicesListViewDestroyed();

        void onDevicesListStartFetching();

        void onDevicesListStopFetching();

        void onDevicesListEditModeChanged(boolean enabled, String title);

        void onDevicesListEditModeTitleChanged(String title);

        void onAboutMenuItemClicked();

        void onDeviceProfileDeleteIconClicked(Collection<String> uuidArray);

        void onDeviceProfileRearranged();

        void onDeviceProfileClicked(DeviceProfile deviceProfile);

        void onDeviceProfileEditIconClicked(DeviceProfile deviceProfile);

        void onDeviceProfileNotificationClicked(DeviceProfile deviceProfile);

        void onDeviceLoginPasswordInputted(DeviceProfile deviceProfile, String userName, String password);

        void onDeviceLoginCancelled(DeviceProfile deviceProfile);

        void onDeviceProfileConflictViewDeviceClicked(DeviceProfile deviceProfile);

        void onDeviceProfileConflictSaveAsClicked(DeviceProfile deviceProfile);
    }

    /**
     * Static, so it has no implicit outer reference and reaches the fragment only through its
     * listener. Result codes are 0 for success, 1 when the file cannot be opened and 2 when
     * writing fails.
     */
    private static class ExportAsyncTask extends AsyncTask<Void, Integer, Integer> {
        private final ContentResolver contentResolver;
        private final ArraySet<String> uuidArraySet;
        private final Uri targetUri;
        private final DeviceProfileManager deviceProfileManager;
        private final OnExportAsyncTaskListener listener;

        /**
         * Runs on the main thread and takes the resolver and profile manager from the activity up
         * front, so the background step needs no activity.
         */
        ExportAsyncTask(Activity activity, ArraySet<String> uuidArraySet, Uri targetUri, OnExportAsyncTaskListener listener) {
            this.contentResolver = activity.getContentResolver();
            this.uuidArraySet = uuidArraySet;
            this.targetUri = targetUri;
            this.deviceProfileManager = DeviceProfileManager.getInstance(activity.getApplicationContext());
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Profiles are exported in the manager's list order, not selection order; selected
            // UUIDs with no matching profile are skipped.
            final ArrayList<DeviceProfile> exportedDeviceProfiles = new ArrayList<>();
            for (DeviceProfile deviceProfile : deviceProfileManager.getProfiles()) {
                if (uuidArraySet.contains(deviceProfile.getUuid())) {
                    exportedDeviceProfiles.add(deviceProfile);
                }
            }
            // Serialization happens before the file is opened, so a write failure cannot leave a
            // half-built export string.
            final String dataToExport = DeviceProfileManager.dataExport(exportedDeviceProfiles);

            // FileNotFoundException is caught first because it is a subclass of IOException and
            // would otherwise be reported as a write error.
            try {
                FileUtil.write(contentResolver, targetUri, dataToExport);
            } catch (FileNotFoundException e) {
                Log.d(tag, String.format("Error opening file: %s", e.getMessage()));
                return 1;
            } catch (IOException e) {
                Log.d(tag, String.format("Error writing file: %s", e.getMessage()));
                return 2;
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Codes 1 and 2, and any other value, all report failure; only 0 reports success.
            switch (result) {
                case 0:
                    listener.onSuccess();
                    break;
                case 1:
                case 2:
                default:
                    listener.onFailed();
                    break;
            }
        }

        @Override
        protected void onCancelled(Integer result) {
            listener.onCancelled();
        }

        interface OnExportAsyncTaskListener {
            void onSuccess();

            void onFailed();

            void onCancelled();
        }
    }
}
