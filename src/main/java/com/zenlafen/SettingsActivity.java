/*
 * Shows and edits the client's stored settings. onCreate fills every widget from the application's
 * ClientSettings and builds the recording-size picker from integer resources. The OK handler
 * writes every widget back to ClientSettings and closes the screen, so leaving any other way keeps
 * the old settings. An application-wide advanced flag, toggled through a password dialog, decides
 * whether the qualities button, the server address row and the debug-text checkbox are shown.
 */
package com.zenlafen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

public class SettingsActivity extends BaseActivity {
    /**
     * Static and process-wide, so other code reads the most recent value without going through
     * ClientSettings. It is only assigned in OnClickStartRegister, and its starting value equals
     * the hint and the fallback used there.
     */
    public static int pipeLimit = 10240;

    @InjectView(R.id.textView_version) TextView textViewVersion;

    @InjectView(R.id.tableRow_ipSettings) TableRow tableRowIP;
    @InjectView(R.id.editText_IP) TextView IP;
    @InjectView(R.id.editText_firstName) TextView FirstName;
    @InjectView(R.id.editText_lastName) TextView LastName;
    @InjectView(R.id.editText_phoneNumber) TextView Phone;
    @InjectView(R.id.editText_rtspIP) TextView RTSP_IP;
    @InjectView(R.id.button_editQualities) ImageView mButtonEditQualities;
    @InjectView(R.id.button_advanceSettings) Button mButtonAdvancedSettings;
    @InjectView(R.id.checkBox_forceBitrate) CheckBox mCheckBoxForceBitrate;
    @InjectView(R.id.checkBox_removeNoise) CheckBox mCheckBoxRemoveNoise;
    @InjectView(R.id.checkBox_toggleOsdDebugText) CheckBox mCheckBoxOSDDebugText;
    @InjectView(R.id.checkBox_recordLocally) CheckBox mCheckBoxRecordLocally;
    @InjectView(R.id.checkbox_fpsHardLimit) CheckBox mCheckBoxFPSHardLimit;
    @InjectView(R.id.numberPicker_maxRecordingSize) NumberPicker mNumberPickerMaxRecordingSize;
    @InjectView(R.id.checkBox_recordRawCamera) CheckBox mCheckBoxRecordRawCamera;
    @InjectView(R.id.editText_limiter) TextView mPipeLimit;
    @InjectView(R.id.checkBox_forceALawAudioEncoding) CheckBox mCheckForceALawAudioEncoding;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.inject(this);

        // The version text is formatted into the R.string.version template.
        textViewVersion.setText(getString(R.string.version, "0.1.44"));

        final int maxSize = getResources().getInteger(R.integer.maxMaxRecordingSizeMB);
        final int minSize = getResources().getInteger(R.integer.minMaxRecordingSizeMB);
        final int stepSize = getResources().getInteger(R.integer.stepsMaxRecordingSizeMB);
        // The picker gets one entry per step from min up to max. For example, with min 100, max
        // 1000 and step 200, floor(900 / 200) is 4, plus 1 gives 5 entries, and the loop below
        // builds 100, 300, 500, 700, 900.
        final int valueCount = (int) (Math.floor((maxSize - minSize) / (double)(stepSize)) + 1);
        mNumberPickerMaxRecordingSize.setMinValue(0);
        mNumberPickerMaxRecordingSize.setMaxValue(valueCount - 1);
        final String[] maxRecordingDisplayedValues = new String[valueCount];
        int index;
        for(index = 0; index < maxRecordingDisplayedValues.length; index++) {
            maxRecordingDisplayedValues[index] = Integer.toString(index * stepSize + minSize);
        }
        // The step may not divide the range evenly, so the last entry is forced to the maximum. In
        // the example, 900 becomes 1000, which keeps the maximum selectable.
        maxRecordingDisplayedValues[maxRecordingDisplayedValues.length - 1] =
                Integer.toString(maxSize);
        mNumberPickerMaxRecordingSize.setDisplayedValues(maxRecordingDisplayedValues);

        ClientSettings clientSettings = getTmlApplication().client.getSettings();
        IP.setText(clientSettings.getServerIp().getValue());
        FirstName.setText(clientSettings.getFirstName());
        LastName.setText(clientSettings.getLastName());
        String telephone = clientSettings.getTelephone();
        // With no stored number, the device's own line number is offered instead. The platform can
        // return null here too, leaving the field empty.
        if (telephone == null) {
            final TelephonyManager tMgr = (TelephonyManager) this
                    .getSystemService(Context.TELEPHONY_SERVICE);
            telephone = tMgr.getLine1Number();
        }
        Phone.setText(telephone);
        RTSP_IP.setText(clientSettings.getRtspIp().getValue());
        mCheckBoxForceBitrate.setChecked(clientSettings.isForceBitrate());
        mCheckBoxRemoveNoise.setChecked(clientSettings.isRemoveNoise());
        mCheckBoxOSDDebugText.setChecked(clientSettings.getShowOsdText().getValue());
        mCheckBoxRecordLocally.setChecked(clientSettings.getShouldRecordLocally().getValue());
        mCheckBoxRecordRawCamera.setChecked(clientSettings.getRecordRawCamera().getValue());
        mCheckBoxFPSHardLimit.setChecked(clientSettings.getHardLimitFps().getValue());
        mPipeLimit.setHint("10240");
        mCheckForceALawAudioEncoding.setChecked(clientSettings.getForceAlaw().getValue());

        int currentMaxRecordingSize = clientSettings.getMaxRecordingSize().getValue();
        int currentMaxRecordingSizeIndex = 0;
        // The stored size is mapped to the highest entry not above it. The loop starts at 1, so a
        // value below every entry falls back to index 0. In the example, 800 selects index 3
        // (700), and anything at or above 1000 selects the last entry.
        for(index = 1; index < maxRecordingDisplayedValues.length; index++) {
            int currentPossibleValue = Integer.valueOf(maxRecordingDisplayedValues[index]);
            if (currentMaxRecordingSize >= currentPossibleValue) {
                currentMaxRecordingSizeIndex = index;
            }
        }
        mNumberPickerMaxRecordingSize.setValue(currentMaxRecordingSizeIndex);

        // The qualities button is enabled only when all qualities are stored. The check below can
        // still disable and fade it when no first name is stored.
        mButtonEditQualities.setEnabled(clientSettings.hasAllQualities());
        mButtonAdvancedSettings.setVisibility(getResources().getBoolean(R.bool.always_advanced) ?
                View.GONE : View.VISIBLE);

        if (getTmlApplication().client.getSettings().getFirstName() == null) {
            mButtonEditQualities.setAlpha(0.5f);
            mButtonEditQualities.setEnabled(false);
        }

        // Runs last so that visibility reflects the application flag, whatever state the lines
        // above left.
        updateAdvancedViews();
    }

    /**
     * The flag lives on the application object, so an unlock survives closing and reopening this
     * screen while the process lives.
     */
    private void updateAdvancedViews() {
        final boolean isAdvanced = getTmlApplication().alwaysAdvanced;

        mButtonEditQualities.setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
        tableRowIP.setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
        mCheckBoxOSDDebugText.setVisibility(isAdvanced ? View.VISIBLE : View.GONE);
    }

    @OnCheckedChanged(R.id.checkBox_recordLocally)
    void OnCheckChangedRecordLocally(boolean checked) {
        // Recording raw camera is editable only while local recording is checked.
        mCheckBoxRecordRawCamera.setEnabled(checked);
    }

    @OnCheckedChanged(R.id.checkBox_forceALawAudioEncoding)
    void OnCheckChangedForceALawAudioEncoding(boolean checked) {
        mCheckForceALawAudioEncoding.setEnabled(checked);
    }


    @OnClick(R.id.button_advanceSettings)
    void OnClickAdvancedSettings() {
        // Switching advanced mode off needs no password. Switching it on does: a wrong entry or a
        // cancelled dialog leaves the flag unchanged.
        if (getTmlApplication().alwaysAdvanced) {
            getTmlApplication().alwaysAdvanced = false;
            updateAdvancedViews();
        } else {
            final EditText passwordField = new EditText(this);
            new AlertDialog.Builder(this)
                    .setTitle("Please enter password")
                    .setView(passwordField)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            if (passwordField.getText().toString().equals("2012")) {
                                getTmlApplication().alwaysAdvanced = true;
                                updateAdvancedViews();
                            }
                        }
                    }).create().show();
        }
    }

    /**
     * Copies the form back into ClientSettings field by field, then closes the screen. These
     * writes are the only place the edits take effect.
     */
    @OnClick(R.id.button_ok) void OnClickStartRegister(View button) {
        ClientSettings clientSettings = getTmlApplication().client.getSettings();
        clientSettings.getServerIp().setValue(IP.getText().toString());
        clientSettings.setFirstName(FirstName.getText().toString());
        clientSettings.setLastName(LastName.getText().toString());
        clientSettings.setTelephone(Phone.getText().toString());
        clientSettings.getRtspIp().setValue(RTSP_IP.getText().toString());
        clientSettings.setForceBitrate(mCheckBoxForceBitrate.isChecked());
        clientSettings.setRemoveNoise(mCheckBoxRemoveNoise.isChecked());
        clientSettings.getShowOsdText().setValue(mCheckBoxOSDDebugText.isChecked());
        clientSettings.getShouldRecordLocally().setValue(mCheckBoxRecordLocally.isChecked());
        clientSettings.getRecordRawCamera().setValue(mCheckBoxRecordRawCamera.isChecked());
        clientSettings.getHardLimitFps().setValue(mCheckBoxFPSHardLimit.isChecked());
        // The picker index is translated back through the displayed strings, so the stored size is
        // the shown number, such as 1000, not the index 4.
        clientSettings.getMaxRecordingSize().setValue(
                Integer.valueOf(mNumberPickerMaxRecordingSize.getDisplayedValues()[
                        mNumberPickerMaxRecordingSize.getValue()]));
        // Empty text, or text that is not an int, restores the 10240 default, which matches the
        // hint. The value lives only in the static field and is not written to ClientSettings.
        if(!mPipeLimit.getText().toString().isEmpty()) {
            try {
                pipeLimit = Integer.parseInt(mPipeLimit.getText().toString());
            } catch (NumberFormatException e) {
                pipeLimit = 1024*10;
            }
        }else{
            pipeLimit = 1024*10;
        }
        clientSettings.getForceAlaw().setValue(mCheckForceALawAudioEncoding.isChecked());
        finish();
    }

    @OnClick(R.id.button_editQualities) void OnClickEditQualities() {
        // Opens the qualities screen. This screen stays on the back stack, so returning from it
        // shows these settings again.
        final Intent intent = new Intent(this, QualitiesActivity.class);
        startActivity(intent);
    }
}
