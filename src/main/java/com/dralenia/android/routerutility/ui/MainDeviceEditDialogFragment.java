package com.dralenia.android.routerutility.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dralenia.android.routerutility.R;
import com.dralenia.android.routerutility.entity.DeviceProfile;
import com.dralenia.android.routerutility.entity.DeviceProfileManager;
import com.dralenia.android.routerutility.util.StringUtil;

/**
 * Add or edit form of a device profile. Saving hands a new profile to the host, carrying the
 * edited profile's uuid; the edited profile itself is never changed here. Every exit reports
 * exactly one of saved or cancelled.
 */
public class MainDeviceEditDialogFragment extends AppCompatDialogFragment {
    private final static String tag = "RULog.EditDevice";
    private static final String ARG_PARAM_UUID = "uuid";

    private OnEditDeviceDialogListener listener = null;
    private DeviceProfile deviceProfile = null;
    private String initialFormState;

    private View fragmentView;
    private TextInputLayout hostTextInputLayout, portTextInputLayout;
    private TextInputEditText nameEditText, hostEditText, portEditText, usernameEditText, passwordEditText;
    private SwitchCompat httpsSwitch, systemNotificationSwitch, wanNotificationSwitch, speedFusionNotificationSwitch;

    public MainDeviceEditDialogFragment() {
        super();
    }

    /**
     * Only the uuid is kept in the arguments; a null profile means a new device.
     */
    public static MainDeviceEditDialogFragment newInstance(@Nullable DeviceProfile deviceProfile) {
        MainDeviceEditDialogFragment fragment = new MainDeviceEditDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_UUID, deviceProfile != null ? deviceProfile.getUuid() : null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String uuid = getArguments() != null ? getArguments().getString(ARG_PARAM_UUID) : null;
        deviceProfile = DeviceProfileManager.getInstance(requireContext().getApplicationContext()).getProfileByUUID(uuid);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(tag, "onCreateView");
        fragmentView = inflater.inflate(R.layout.fragment_device_edit, container, false);

        Toolbar toolbar = fragmentView.findViewById(R.id.dialogToolbar);
        toolbar.setTitle(deviceProfile != null ? R.string.edit_device_title_edit : R.string.edit_device_title_add);
        toolbar.inflateMenu(R.menu.edit_device_dialog);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Log.d(tag, "<Save>");
                save();
                return true;
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performBackPress();
            }
        });

        nameEditText = fragmentView.findViewById(R.id.editDeviceNameEditText);
        hostTextInputLayout = fragmentView.findViewById(R.id.editDeviceHostTextInputLayout);
        hostEditText = fragmentView.findViewById(R.id.editDeviceHostEditText);
        httpsSwitch = fragmentView.findViewById(R.id.editDeviceHttpsSwitch);
        portTextInputLayout = fragmentView.findViewById(R.id.editDevicePortTextInputLayout);
        portEditText = fragmentView.findViewById(R.id.editDevicePortEditText);
        usernameEditText = fragmentView.findViewById(R.id.editDeviceUsernameEditText);
        passwordEditText = fragmentView.findViewById(R.id.editDevicePasswordEditText);
        systemNotificationSwitch = fragmentView.findViewById(R.id.editDeviceSystemNotificationSwitch);
        wanNotificationSwitch = fragmentView.findViewById(R.id.editDeviceWanNotificationSwitch);
        speedFusionNotificationSwitch = fragmentView.findViewById(R.id.editDeviceSpeedFusionNotificationSwitch);

        if (deviceProfile != null) {
            nameEditText.setText(deviceProfile.getProfilename());
            hostEditText.setText(deviceProfile.getHostname());
            httpsSwitch.setChecked(deviceProfile.isSecureConnection());
            portEditText.setText(String.valueOf(deviceProfile.getPort()));
            usernameEditText.setText(deviceProfile.getSavedUsername());
            passwordEditText.setText(deviceProfile.hasSavedEncryptedPassword() ? deviceProfile.getSessionPassword() : "");
            systemNotificationSwitch.setChecked(deviceProfile.isSystemNotificationEnabled());
            wanNotificationSwitch.setChecked(deviceProfile.isWanUpDownNotificationEnabled());
            speedFusionNotificationSwitch.setChecked(deviceProfile.isSpeedFusionNotificationEnabled());
        } else {
            portEditText.setText("80");
        }
        initialFormState = getFormState();

        // A port still at the default of one scheme follows the switch to the other's default.
        httpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (getText(portEditText).trim().equals(isChecked ? "80" : "443")) {
                    portEditText.setText(isChecked ? "443" : "80");
                }
            }
        });

        // listener is set in onAttach, which runs before onCreateView, so it is not null here.
        listener.onEditDeviceViewCreated();

        return fragmentView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (!(context instanceof OnEditDeviceDialogListener))
            throw new RuntimeException(context.toString() + " must implement OnEditDeviceDialogListener");
        else
            listener = (OnEditDeviceDialogListener) context;
    }

    /**
     * Closes at once when nothing was changed, otherwise asks before discarding the changes.
     */
    public void performBackPress() {
        if (getFormState().equals(initialFormState)) {
            cancel();
            return;
        }

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.edit_discard_title)
                .setMessage(R.string.edit_discard_changes_message)
                .setPositiveButton(R.string.edit_discard_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(tag, "<Discard:OK>");
                        cancel();
                    }
                })
                .setNegativeButton(R.string.edit_discard_negative, null)
                .show();
    }

    private void cancel() {
        listener.onEditDeviceCancelled();
        dismiss();
    }

    private void save() {
        String host = getText(hostEditText).trim();
        int port = StringUtil.parseInt(getText(portEditText).trim(), 0);
        boolean hostValid = !host.isEmpty();
        boolean portValid = port > 0 && port <= 65535;
        hostTextInputLayout.setError(hostValid ? null : getString(R.string.edit_device_host_error));
        portTextInputLayout.setError(portValid ? null : getString(R.string.edit_device_port_error));
        if (!hostValid || !portValid) {
            return;
        }

        DeviceProfile.Builder builder = new DeviceProfile.Builder(host, httpsSwitch.isChecked())
                .setPort(port)
                .setProfileName(nameEditText.getText())
                .setUsername(usernameEditText.getText())
                .setPassword(passwordEditText.getText())
                .setSystemNotificationEnabled(systemNotificationSwitch.isChecked())
                .setWanUpDownNotificationEnabled(wanNotificationSwitch.isChecked())
                .setSpeedFusionNotificationEnabled(speedFusionNotificationSwitch.isChecked());
        // The host finds the profile to update by this uuid.
        if (deviceProfile != null) {
            builder.setUuid(deviceProfile.getUuid());
        }
        DeviceProfile newProfile = builder.build();

        if (!DeviceProfileManager.getInstance(requireContext().getApplicationContext()).isDeviceProfileSavable(newProfile)) {
            Snackbar.make(fragmentView, R.string.edit_device_duplicate_error, Snackbar.LENGTH_LONG).show();
            return;
        }

        listener.onEditDeviceSaved(newProfile);
        dismiss();
    }

    private static String getText(EditText editText) {
        return editText.getText() != null ? editText.getText().toString() : "";
    }

    /**
     * All field values in one string, to tell whether anything differs from the opening values.
     */
    private String getFormState() {
        return TextUtils.join("\u0000", new Object[]{getText(nameEditText), getText(hostEditText),
                httpsSwitch.isChecked(), getText(portEditText), getText(usernameEditText),
                getText(passwordEditText), systemNotificationSwitch.isChecked(),
                wanNotificationSwitch.isChecked(), speedFusionNotificationSwitch.isChecked()});
    }

    public interface OnEditDeviceDialogListener {
        void onEditDeviceViewCreated();
        void onEditDeviceSaved(DeviceProfile deviceProfile);
        void onEditDeviceCancelled();
    }
}
