/*
 * Imports device profiles from data opened with an ACTION_VIEW intent. onCreate shows a progress
 * dialog and starts ImportAsyncTask, which reads the intent's URI through the ContentResolver on a
 * background thread via DeviceProfileManager.dataImport. The result returns to the listener on the
 * main thread, which shows one of four dialogs: failure, no devices, all already present, or a
 * confirmation. The confirmation adds only the new profiles, saves them and offers to open
 * MainActivity. Cancelling, by the button or by onStop, ends the activity through onCancelled.
 */
package com.dralenia.android.routerutility.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.service.ActionManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ImportActivity extends AppCompatActivity {
    private final static String tag = "RULog.Import";

    /**
     * Non-null only while the task runs. Both listener callbacks reset it, so onStop does not
     * cancel a task that has already finished.
     */
    private ImportAsyncTask importAsyncTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import);
        // The progress dialog cannot be dismissed by touch or back; it closes only when the finish
        // listener dismisses it or its cancel button cancels the task.
        final AlertDialog progressAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.import_dialog_title)
                .setCancelable(false)
                .setNegativeButton(R.string.import_dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel(true) also interrupts the background read; the task then reports
                        // through onCancelled, which finishes the activity.
                        importAsyncTask.cancel(true);
                    }
                })
                .create();
        progressAlertDialog.show();

        importAsyncTask = new ImportAsyncTask(this
                , getIntent()
                , new ImportAsyncTask.OnFinishListener() {
            @Override
            public void onFinished(@Nullable final ArrayList<DeviceProfile> profiles) {
                importAsyncTask = null;
                progressAlertDialog.dismiss();
                // Shared by the close or cancel button of every result dialog, so each of them
                // ends the activity.
                DialogInterface.OnClickListener cancelOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                };
                // null means the import failed for one of the reasons logged in doInBackground.
                if (profiles == null) {
                    new AlertDialog.Builder(ImportActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.import_failed_dialog_title)
                            .setNeutralButton(R.string.import_dialog_close, cancelOnClickListener)
                            .show();
                } else if (profiles.size() == 0) {
                    new AlertDialog.Builder(ImportActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.import_dialog_title)
                            .setMessage(R.string.import_no_device_message)
                            .setNegativeButton(R.string.import_dialog_close, cancelOnClickListener)
                            .show();
                } else {
                    final Context applicationContext = getApplicationContext();
                    final DeviceProfileManager profileManager
                            = DeviceProfileManager.getInstance(applicationContext);
                    final ArrayList<DeviceProfile> newProfiles = new ArrayList<>();
                    // Filters by serial number so profiles DeviceProfileManager already holds are
                    // not added twice; e.g. 3 imported with 1 already stored leaves 2.
                    for (DeviceProfile p : profiles) {
                        if (!profileManager.hasDeviceProfile(p.getSerialNumber())) {
                            newProfiles.add(p);
                        }
                    }
                    if (newProfiles.size() > 0) {
                        // Count and localized suffix are joined with one space, e.g. 2 new
                        // profiles give "2" followed by the suffix text.
                        String message = TextUtils.join(" ", new String[] {
                                String.valueOf(newProfiles.size()),
                                getString(R.string.import_dialog_message_suffix)
                        });
                        new AlertDialog.Builder(ImportActivity.this)
                                .setCancelable(false)
                                .setTitle(R.string.import_dialog_title)
                                .setMessage(message)
                                .setPositiveButton(R.string.import_dialog_add
                                        , new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Profiles are added only after the user confirms, and
                                        // save persists them once, after the whole batch.
                                        for (DeviceProfile p : newProfiles) {
                                            profileManager.add(p);
                                        }
                                        profileManager.save(applicationContext);
                                        String message = TextUtils.join(" ", new String[] {
                                                String.valueOf(newProfiles.size()),
                                                getString(R.string.import_success_message_suffix)
                                        });
                                        new AlertDialog.Builder(ImportActivity.this)
                                                .setCancelable(false)
                                                .setTitle(R.string.import_dialog_title)
                                                .setMessage(message)
                                                .setPositiveButton(R.string.import_dialog_view
                                                        , new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog
                                                            , int which) {
                                                        // MainActivity is started with the
                                                        // ACTION_VIEW_DEVICES action, and this activity
                                                        // finishes so it is removed from the back stack.
                                                        startActivity(new Intent(ImportActivity.this, MainActivity.class)
                                                            .setAction(ActionManager.ACTION_VIEW_DEVICES));
                                                        finish();
                                                    }
                                                })
                                                .setNegativeButton(R.string.import_dialog_close, cancelOnClickListener)
                                                .show();
                                    }
                                })
                                .setNegativeButton(R.string.import_dialog_cancel, cancelOnClickListener)
                                .show();
                    } else {
                        // Every imported profile already exists here, so the full imported count
                        // is shown.
                        String message = TextUtils.join(" ", new String[] {
                                String.valueOf(profiles.size()),
                                getString(R.string.import_already_added_message_suffix)
                        });
                        new AlertDialog.Builder(ImportActivity.this)
                                .setCancelable(false)
                                .setTitle(R.string.import_dialog_title)
                                .setMessage(message)
                                .setNegativeButton(R.string.import_dialog_close, cancelOnClickListener)
                                .show();
                    }
                }
            }
            @Override
            public void onCancelled() {
                importAsyncTask = null;
                finish();
            }
        });
        // The cast makes the varargs call pass a one-element array holding null rather than a null
        // array; doInBackground does not read its parameters.
        importAsyncTask.execute((Void)null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (importAsyncTask != null) {
            importAsyncTask.cancel(true);
        }
    }

    /**
     * Static, so it holds no implicit reference to the activity. It captures the action, URI and
     * ContentResolver up front and reports only through the listener.
     */
    private static class ImportAsyncTask extends AsyncTask<Void, Void, ArrayList<DeviceProfile>> {
        private final String intentAction;
        private final Uri uri;
        private final ContentResolver contentResolver;
        private final OnFinishListener listener;

        /**
         * Reads everything it needs from the intent at construction, on the main thread, so
         * doInBackground touches no activity state.
         */
        ImportAsyncTask(Context context
                , Intent intent
                , OnFinishListener listener) {
            intentAction = intent.getAction();
            uri = intent.getData();
            contentResolver = context.getContentResolver();
            this.listener = listener;
        }

        @Nullable
        @Override
        protected ArrayList<DeviceProfile> doInBackground(Void... params) {
            if (contentResolver == null) {
                Log.d(tag, String.format("Internal error: %s/%s"
                        , intentAction, uri));
            } else if (!Intent.ACTION_VIEW.equals(intentAction)) {
                Log.d(tag, String.format("Unsupported action: %s/%s"
                        , intentAction, uri));
            } else if (uri == null) {
                Log.d(tag, String.format("Unsupported uri: %s"
                        , intentAction));
            } else {
                try {
                    // FileNotFoundException is caught before its superclass IOException, so the
                    // more specific message is logged.
                    return DeviceProfileManager.dataImport(contentResolver, uri);
                } catch (FileNotFoundException e) {
                    Log.d(tag, String.format("Error reading data: %s/%s (%s)"
                            , intentAction, uri, e.getMessage()));
                } catch (IOException e) {
                    Log.d(tag, String.format("Error loading device: %s/%s (%s)"
                            , intentAction, uri, e.getMessage()));
                } catch (IllegalArgumentException unused) {
                    Log.d(tag, String.format("Unsupported data format: %s/%s"
                            , intentAction, uri));
                } catch (UnsupportedOperationException unused) {
                    Log.d(tag, String.format("Invalid data: %s/%s"
                            , intentAction, uri));
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(@Nullable ArrayList<DeviceProfile> result) {
            // Runs on the main thread only when the task was not cancelled; a cancelled task goes
            // to onCancelled instead.
            listener.onFinished(result);
        }

        @Override
        protected void onCancelled() {
            listener.onCancelled();
        }

        /**
         * onFinished receives the background result, which is null on failure; onCancelled carries
         * no result.
         */
        interface OnFinishListener {
            void onFinished(@Nullable ArrayList<DeviceProfile> result);
            void onCancelled();
        }
    }
}
