/*
 * Binds a settings screen to AppPreferences. A folder row opens FilePickerDialog and stores the
 * chosen path, and two switches hold the notification backup and confirmation dialog flags.
 * onCreateView finds the views, registers the fragment as click and checked-change listener, then
 * calls loadSettings to copy the stored values into them. Tapping a whole row flips its switch,
 * and each change is also logged through FirebaseManager.
 */
package com.solmetec.apkextractor.extractor.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.firebase.FirebaseManager;
import com.solmetec.apkextractor.extractor.filepicker.FilePickerDialog;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;

import java.util.ArrayList;

/**
 * Settings for the output folder, the notification backup and the confirmation dialog. Every
 * change is written to AppPreferences immediately.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, FilePickerDialog.FileChosenListener {
    private static final String TAG = SettingsFragment.class.getSimpleName();

    private TextView folderPathView;
    private SwitchCompat notificationSwitch;
    private SwitchCompat alertDialogSwitch;
    private LinearLayout folderHolder;
    private LinearLayout alertDialogHolder;
    private LinearLayout bgBackupHolder;

    /**
     * Created on first use and reused for later picks.
     */
    private FilePickerDialog folderPicker;

    private void loadSettings() {
        // Missing keys show an empty path and leave both switches off.
        folderPathView.setText(AppPreferences.getString(-1, "FolderPath", null));
        notificationSwitch.setChecked(AppPreferences.getBoolean(-1, "BackupNotificationOn", false));
        alertDialogSwitch.setChecked(AppPreferences.getBoolean(-1, "BackupConfirmationDialog", false));
    }

    private void pickFolder() {
        // The same picker is reused. One still on screen is dismissed first, then the picker opens
        // at the stored folder and reports back through onFileChosen.
        if (folderPicker == null) {
            folderPicker = new FilePickerDialog();
        }

        if (folderPicker.isShowing())
            folderPicker.dismiss();

        folderPicker.open(getActivity(), this, AppPreferences.getString(-1, "FolderPath", null));

    }

    @Override
    public void onFileChosen(String path, ArrayList<String> files) {
        // The path is saved before the label changes, so the next pickFolder opens at the new
        // folder.
        AppPreferences.setString(-1, "FolderPath", path);
        folderPathView.setText(path);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Fires for switch taps and for any setChecked that changes the state, including calls
        // from loadSettings and onClick. Each case stores the switch's current value and logs it.
        switch (buttonView.getId()) {
            case R.id.sfRlTvScBtnAlertDialog:
                FirebaseManager.getInstance().logSelectContent(SettingsFragment.class.hashCode() + "", SettingsFragment.class.getSimpleName(), "AlertDialogUpdate", alertDialogSwitch.isChecked() + "");
                AppPreferences.setBoolean(-1, "BackupConfirmationDialog", alertDialogSwitch.isChecked());
                break;
            case R.id.sfRlScNotificationBackup:
                FirebaseManager.getInstance().logSelectContent(SettingsFragment.class.hashCode() + "", SettingsFragment.class.getSimpleName(), "NotificationBackup", notificationSwitch.isChecked() + "");
                AppPreferences.setBoolean(-1, "BackupNotificationOn", notificationSwitch.isChecked());
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both the row and the path label open the picker, because both are registered in
            // onCreateView.
            case R.id.sfLlFolderHolder:
            case R.id.sfLlTvFolderPath:
                FirebaseManager.getInstance().logSelectContent(SettingsFragment.class.hashCode() + "", SettingsFragment.class.getSimpleName(), "onClick", "FolderPicker");
                pickFolder();
                break;
            case R.id.sfLlAlertDialogHolder:
                // setChecked also triggers onCheckedChanged when the value changes, so this
                // preference is written and logged there as well as in the next two lines.
                alertDialogSwitch.setChecked(!alertDialogSwitch.isChecked());
                AppPreferences.setBoolean(-1, "BackupConfirmationDialog", alertDialogSwitch.isChecked());
                FirebaseManager.getInstance().logSelectContent(SettingsFragment.class.hashCode() + "", SettingsFragment.class.getSimpleName(), "AlertDialogUpdate", alertDialogSwitch.isChecked() + "");

                break;
            case R.id.sfLlBgBackupHolder:
                // Same pattern for the notification backup switch: flip it, store the value, log
                // the change.
                notificationSwitch.setChecked(!notificationSwitch.isChecked());
                AppPreferences.setBoolean(-1, "BackupNotificationOn", notificationSwitch.isChecked());
                FirebaseManager.getInstance().logSelectContent(SettingsFragment.class.hashCode() + "", SettingsFragment.class.getSimpleName(), "NotificationBackup", notificationSwitch.isChecked() + "");
                break;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.setting_fragment, container, false);
        FirebaseManager.getInstance().logSelectContent(SettingsFragment.class.hashCode() + "", SettingsFragment.class.getSimpleName(), "onCreateView", SettingsFragment.class.getSimpleName());
        folderHolder = (LinearLayout) rootView.findViewById(R.id.sfLlFolderHolder);
        alertDialogHolder = (LinearLayout) rootView.findViewById(R.id.sfLlAlertDialogHolder);
        bgBackupHolder = (LinearLayout) rootView.findViewById(R.id.sfLlBgBackupHolder);
        folderPathView = (TextView) rootView.findViewById(R.id.sfLlTvFolderPath);
        alertDialogSwitch = (SwitchCompat) rootView.findViewById(R.id.sfRlTvScBtnAlertDialog);
        notificationSwitch = (SwitchCompat) rootView.findViewById(R.id.sfRlScNotificationBackup);

        folderHolder.setOnClickListener(this);
        alertDialogHolder.setOnClickListener(this);
        bgBackupHolder.setOnClickListener(this);

        // Listeners are attached before loadSettings runs. So a switch that loadSettings turns on
        // also passes through onCheckedChanged, which stores the same value and logs an event.
        alertDialogSwitch.setOnCheckedChangeListener(this);
        notificationSwitch.setOnCheckedChangeListener(this);
        folderPathView.setOnClickListener(this);
        loadSettings();

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes MainActivity's title whenever this screen starts.
        MainActivity.getInstance().refreshTitle();
    }
}
