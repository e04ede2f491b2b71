/*
 * Binds SettingsActivity's widget fields to the views in its layout and wires its click and
 * check-change handlers. inject looks up each view by resource id, casts it to the field's type
 * and assigns it, then attaches listeners that forward events to the activity's handler methods.
 * reset clears the same fields, so the activity must not touch them between a reset and the next
 * inject. inject runs from SettingsActivity.onCreate after setContentView, so every view below
 * must already exist in that layout.
 */
package com.zenlafen;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class SettingsActivity$$ViewInjector<T extends com.zenlafen.SettingsActivity> implements ButterKnife.Injector<T> {
  /**
   * source is the object views are searched in. The finder resolves ids against it, and target
   * receives the fields and handles the events.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails on a missing id instead of returning null, and the quoted text names
    // the field in that failure's message. A layout change that drops any of these ids therefore
    // breaks the screen at startup.
    view = finder.findRequiredView(source, R.id.textView_version, "field 'textViewVersion'");
    // castView converts the found view to the declared field type, so a layout widget whose class
    // does not match the field fails here.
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
    // The debouncing listener collapses rapid repeated clicks, so one tap opens the qualities
    // screen once rather than stacking several copies.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.OnClickEditQualities();
        }
      });
    view = finder.findRequiredView(source, R.id.button_advanceSettings, "field 'mButtonAdvancedSettings' and method 'OnClickAdvancedSettings'");
    target.mButtonAdvancedSettings = finder.castView(view, R.id.button_advanceSettings, "field 'mButtonAdvancedSettings'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.OnClickAdvancedSettings();
        }
      });
    view = finder.findRequiredView(source, R.id.checkBox_forceBitrate, "field 'mCheckBoxForceBitrate'");
    target.mCheckBoxForceBitrate = finder.castView(view, R.id.checkBox_forceBitrate, "field 'mCheckBoxForceBitrate'");
    view = finder.findRequiredView(source, R.id.checkBox_removeNoise, "field 'mCheckBoxRemoveNoise'");
    target.mCheckBoxRemoveNoise = finder.castView(view, R.id.checkBox_removeNoise, "field 'mCheckBoxRemoveNoise'");
    view = finder.findRequiredView(source, R.id.checkBox_toggleOsdDebugText, "field 'mCheckBoxOSDDebugText'");
    target.mCheckBoxOSDDebugText = finder.castView(view, R.id.checkBox_toggleOsdDebugText, "field 'mCheckBoxOSDDebugText'");
    // This listener is attached before onCreate restores the checkbox state, so restoring a
    // checked value also runs OnCheckChangedRecordLocally.
    view = finder.findRequiredView(source, R.id.checkBox_recordLocally, "field 'mCheckBoxRecordLocally' and method 'OnCheckChangedRecordLocally'");
    target.mCheckBoxRecordLocally = finder.castView(view, R.id.checkBox_recordLocally, "field 'mCheckBoxRecordLocally'");
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
          // Only the new checked state is forwarded; the CompoundButton argument is dropped.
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
        @Override public void onCheckedChanged(CompoundButton p0, boolean p1) {
          target.OnCheckChangedForceALawAudioEncoding(p1);
        }
      });
    // The OK button has no field, only a handler, which is why reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.button_ok, "method 'OnClickStartRegister'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          // Unlike the other click handlers, this one receives the clicked view.
          target.OnClickStartRegister(p0);
        }
      });
  }

  /**
   * Only the fields are cleared. The listeners stay on the views and keep a reference to target.
   */
  @Override public void reset(T target) {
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
