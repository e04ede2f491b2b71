/*
 * Connects QualitiesActivity's layout to its code. inject looks up each view by id, stores it in
 * the matching field, and attaches listeners that forward events to the activity's handler
 * methods. reset clears those fields again. Both resolution spinners forward to the same
 * OnItemSelectedSpinnerResolutions handler. Both bitrate fields forward only their
 * after-text-changed event. The number pickers get no listener here, because the activity
 * registers itself on them in onCreate.
 */
package com.zenlafen;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

// Generated code from Butter Knife. Do not modify!
public class QualitiesActivity$$ViewInjector<T extends QualitiesActivity> implements ButterKnife.Injector<T> {
  /**
   * Runs from ButterKnife.inject in onCreate, after setContentView, so every id must already exist
   * in the inflated layout.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string only names the field and method for the error raised when the
    // required view is absent.
    view = finder.findRequiredView(source, R.id.spinner_qualities, "field 'mSpinnerQualities' and method 'OnItemSelectedSpinnerQualities'");
    target.mSpinnerQualities = finder.castView(view, R.id.spinner_qualities, "field 'mSpinnerQualities'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(
        AdapterView<?> p0,
        View p1,
        int p2,
        long p3
      ) {
        // castParam narrows the generic AdapterView to the handler's declared type. Only the
        // position is forwarded; the clicked view and row id are dropped.
        target.OnItemSelectedSpinnerQualities(finder.<AdapterView<SpinnerAdapter>>castParam(p0, "onItemSelected", 0, "OnItemSelectedSpinnerQualities", 0), p2);
      }

      @Override public void onNothingSelected(
        AdapterView<?> p0
      ) {
      }
    });
    view = finder.findRequiredView(source, R.id.spinner_resolutions, "field 'mSpinnerResolutions' and method 'OnItemSelectedSpinnerResolutions'");
    target.mSpinnerResolutions = finder.castView(view, R.id.spinner_resolutions, "field 'mSpinnerResolutions'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(
        AdapterView<?> p0,
        View p1,
        int p2,
        long p3
      ) {
        // Only the spinner is passed; the handler reads the selected item from it itself.
        target.OnItemSelectedSpinnerResolutions(p0);
      }

      @Override public void onNothingSelected(
        AdapterView<?> p0
      ) {
      }
    });
    // No listener is set here; QualitiesActivity.onCreate makes the activity the picker's
    // OnValueChangeListener.
    view = finder.findRequiredView(source, R.id.numberPicker_framerate, "field 'mNumberPickerFrameRate'");
    target.mNumberPickerFrameRate = finder.castView(view, R.id.numberPicker_framerate, "field 'mNumberPickerFrameRate'");
    view = finder.findRequiredView(source, R.id.editText_bitrate, "field 'mEditTextBitrate' and method 'onTextChangedEditTextBitrate'");
    target.mEditTextBitrate = finder.castView(view, R.id.editText_bitrate, "field 'mEditTextBitrate'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(
        CharSequence p0,
        int p1,
        int p2,
        int p3
      ) {
      }

      @Override public void beforeTextChanged(
        CharSequence p0,
        int p1,
        int p2,
        int p3
      ) {
      }

      // Only this callback forwards, and it forwards the Editable itself, so the handler can edit
      // the field's text in place.
      @Override public void afterTextChanged(
        Editable p0
      ) {
        target.onTextChangedEditTextBitrate(p0);
      }
    });
    // Shares the handler with the quality-resolution spinner; the handler tells the two apart by
    // comparing the AdapterView with mSpinnerCameraResolutions.
    view = finder.findRequiredView(source, R.id.spinner_cameraResolutions, "field 'mSpinnerCameraResolutions' and method 'OnItemSelectedSpinnerResolutions'");
    target.mSpinnerCameraResolutions = finder.castView(view, R.id.spinner_cameraResolutions, "field 'mSpinnerCameraResolutions'");
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(
        AdapterView<?> p0,
        View p1,
        int p2,
        long p3
      ) {
        target.OnItemSelectedSpinnerResolutions(p0);
      }

      @Override public void onNothingSelected(
        AdapterView<?> p0
      ) {
      }
    });
    view = finder.findRequiredView(source, R.id.numberPicker_cameraFramerate, "field 'mNumberPickerCameraFrameRate'");
    target.mNumberPickerCameraFrameRate = finder.castView(view, R.id.numberPicker_cameraFramerate, "field 'mNumberPickerCameraFrameRate'");
    view = finder.findRequiredView(source, R.id.editText_cameraBitrate, "field 'mEditTextCameraBitrate' and method 'onTextChangedEditTextCameraBitrate'");
    target.mEditTextCameraBitrate = finder.castView(view, R.id.editText_cameraBitrate, "field 'mEditTextCameraBitrate'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override public void onTextChanged(
        CharSequence p0,
        int p1,
        int p2,
        int p3
      ) {
      }

      @Override public void beforeTextChanged(
        CharSequence p0,
        int p1,
        int p2,
        int p3
      ) {
      }

      @Override public void afterTextChanged(
        Editable p0
      ) {
        target.onTextChangedEditTextCameraBitrate(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.numberPicker_qpMin, "field 'mNumberPickerQPMin'");
    target.mNumberPickerQPMin = finder.castView(view, R.id.numberPicker_qpMin, "field 'mNumberPickerQPMin'");
    view = finder.findRequiredView(source, R.id.numberPicker_qpMax, "field 'mNumberPickerQPMax'");
    target.mNumberPickerQPMax = finder.castView(view, R.id.numberPicker_qpMax, "field 'mNumberPickerQPMax'");
    // The OK button is looked up only to attach a click listener; it is never stored in a field.
    view = finder.findRequiredView(source, R.id.button_ok, "method 'OnClickButtonOk'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.OnClickButtonOk();
        }
      });
  }

  /**
   * Clears every field that inject assigned. Listeners already attached to the views are left in
   * place.
   */
  @Override public void reset(T target) {
    target.mSpinnerQualities = null;
    target.mSpinnerResolutions = null;
    target.mNumberPickerFrameRate = null;
    target.mEditTextBitrate = null;
    target.mSpinnerCameraResolutions = null;
    target.mNumberPickerCameraFrameRate = null;
    target.mEditTextCameraBitrate = null;
    target.mNumberPickerQPMin = null;
    target.mNumberPickerQPMax = null;
  }
}
