/*
 * Connects the settings screen's views to a SettingsActivity2 and sends their events back to it.
 * inject looks up each view by resource id in source through the Finder and casts it into the
 * matching target field. For five of those views it also attaches a listener that calls a target
 * method. reset clears the same fields later. Every lookup is required, so the layout must hold
 * each id with a compatible view type; otherwise injection stops at the first failure, and the
 * fields set before it keep their values.
 */
package com.zenlafen.settingsui;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.zenlafen.R;

public class SettingsActivity2$$ViewInjector<T extends SettingsActivity2> implements ButterKnife.Injector<T> {
  @Override
  public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for every lookup, so each listener must be attached right after its own
    // lookup, before view is assigned the next one.
    View view;
    // The quoted text only names the field and method in the failure message raised when the id is
    // missing or the view cannot be cast; it has no effect on the binding itself.
    view = finder.findRequiredView(source, R.id.textView_version, "field 'textViewVersion'");
    target.textViewVersion = finder.castView(view, R.id.textView_version, "field 'textViewVersion'");
    view = finder.findRequiredView(source, R.id.tableRow_ipSettings, "field 'tableRowIP'");
    target.tableRowIP = finder.castView(view, R.id.tableRow_ipSettings, "field 'tableRowIP'");
    view = finder.findRequiredView(source, R.id.editText_IP, "field 'IP'");
    target.IP = finder.castView(view, R.id.editText_IP, "field 'IP'");
    view = finder.findRequiredView(source, R.id.editText_firstName, "field 'FirstName'");
    target.FirstName = finder.castView(view, R.id.editText_firstName, "field 'FirstName'");
    view = finder.findRequiredView(source, R.id.editText_lastName, "field 'LastName'");
    target.LastName = finder.castView(view, R.id.editText_lastName, "field 'LastName'");
    view = finder.findRequiredView(source, R.id.editText_phoneNumber, "field 'Phone'");
    target.Phone = finder.castView(view, R.id.editText_phoneNumber, "field 'Phone'");
    view = finder.findRequiredView(source, R.id.editText_rtspIP, "field 'RTSP_IP'");
    target.RTSP_IP = finder.castView(view, R.id.editText_rtspIP, "field 'RTSP_IP'");
    view = finder.findRequiredView(source, R.id.button_editQualities, "field 'mButtonEditQualities' and method 'OnClickEditQualities'");
    target.mButtonEditQualities = finder.castView(view, R.id.button_editQualities, "field 'mButtonEditQualities'");
    // Clicks go through a debouncing listener, so a rapid second tap is ignored rather than
    // starting QualitiesActivity twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          // target is final so the anonymous listener can capture it; while the view holds this
          // listener, the activity stays reachable.
          target.OnClickEditQualities();
        }
      });
    view = finder.findRequiredView(source, R.id.button_advanceSettings, "field 'mButtonAdvancedSettings' and method 'OnClickAdvancedSettings'");
    target.mButtonAdvancedSettings = finder.castView(view, R.id.button_advanceSettings, "field 'mButtonAdvancedSettings'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          target.OnClickAdvancedSettings();
        }
      });
    // These checkboxes get no listener; their state is read only when OnClickStartRegister copies
    // the form into the settings.
    view = finder.findRequiredView(source, R.id.checkBox_forceBitrate, "field 'mCheckBoxForceBitrate'");
    target.mCheckBoxForceBitrate = finder.castView(view, R.id.checkBox_forceBitrate, "field 'mCheckBoxForceBitrate'");
    view = finder.findRequiredView(source, R.id.checkBox_removeNoise, "field 'mCheckBoxRemoveNoise'");
    target.mCheckBoxRemoveNoise = finder.castView(view, R.id.checkBox_removeNoise, "field 'mCheckBoxRemoveNoise'");
    view = finder.findRequiredView(source, R.id.checkBox_toggleOsdDebugText, "field 'mCheckBoxOSDDebugText'");
    target.mCheckBoxOSDDebugText = finder.castView(view, R.id.checkBox_toggleOsdDebugText, "field 'mCheckBoxOSDDebugText'");
    view = finder.findRequiredView(source, R.id.checkBox_recordLocally, "field 'mCheckBoxRecordLocally' and method 'OnCheckChangedRecordLocally'");
    target.mCheckBoxRecordLocally = finder.castView(view, R.id.checkBox_recordLocally, "field 'mCheckBoxRecordLocally'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          CompoundButton p0,
          boolean p1) {
          // Only the new checked state p1 reaches the target; the button p0 is dropped, so the
          // target method cannot tell which view fired.
          target.OnCheckChangedRecordLocally(p1);
        }
      });
    view = finder.findRequiredView(source, R.id.checkbox_fpsHardLimit, "field 'mCheckBoxFPSHardLimit'");
    target.mCheckBoxFPSHardLimit = finder.castView(view, R.id.checkbox_fpsHardLimit, "field 'mCheckBoxFPSHardLimit'");
    view = finder.findRequiredView(source, R.id.numberPicker_maxRecordingSize, "field 'mNumberPickerMaxRecordingSize'");
    target.mNumberPickerMaxRecordingSize = finder.castView(view, R.id.numberPicker_maxRecordingSize, "field 'mNumberPickerMaxRecordingSize'");
    view = finder.findRequiredView(source, R.id.checkBox_recordRawCamera, "field 'mCheckBoxRecordRawCamera'");
    target.mCheckBoxRecordRawCamera = finder.castView(view, R.id.checkBox_recordRawCamera, "field 'mCheckBoxRecordRawCamera'");
    view = finder.findRequiredView(source, R.id.editText_limiter, "field 'mPipeLimit'");
    target.mPipeLimit = finder.castView(view, R.id.editText_limiter, "field 'mPipeLimit'");
    view = finder.findRequiredView(source, R.id.checkBox_forceALawAudioEncoding, "field 'mCheckForceALawAudioEncoding' and method 'OnCheckChangedForceALawAudioEncoding'");
    target.mCheckForceALawAudioEncoding = finder.castView(view, R.id.checkBox_forceALawAudioEncoding, "field 'mCheckForceALawAudioEncoding'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
          CompoundButton p0,
          boolean p1) {
          target.OnCheckChangedForceALawAudioEncoding(p1);
        }
      });
    // button_ok gets no field; it is looked up only so the listener can be attached, and the
    // clicked view is passed on to OnClickStartRegister.
    view = finder.findRequiredView(source, R.id.button_ok, "method 'OnClickStartRegister'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          target.OnClickStartRegister(view);
        }
      });
  }

  @Override
  public void reset(T target) {
    target.textViewVersion = null;
    target.tableRowIP = null;
    target.IP = null;
    target.FirstName = null;
    target.LastName = null;
    target.Phone = null;
    target.RTSP_IP = null;
    target.mButtonEditQualities = null;
    target.mButtonAdvancedSettings = null;
    target.mCheckBoxForceBitrate = null;
    target.mCheckBoxRemoveNoise = null;
    target.mCheckBoxOSDDebugText = null;
    target.mCheckBoxRecordLocally = null;
    target.mCheckBoxFPSHardLimit = null;
    target.mNumberPickerMaxRecordingSize = null;
    target.mCheckBoxRecordRawCamera = null;
    target.mPipeLimit = null;
    target.mCheckForceALawAudioEncoding = null;
  }
}
