/*
 * Binds the views of a MainActivity to its fields and forwards UI events to its handler methods.
 * inject looks up each view by id in source, casts it into the matching field, and wires click and
 * item-selected listeners that call the target's handlers. reset only nulls the fields again; it
 * does not detach any listener. Each description string names the field and method that a lookup
 * serves, for the error raised when a view is missing.
 */
package com.zenlafen;

import android.view.View;
import android.widget.AdapterView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

public class MainActivity$$ViewInjector<T extends MainActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws instead of returning null when the id is absent from source, so a
    // layout missing any of these ids fails here rather than later on a null field.
    view = finder.findRequiredView(source, R.id.surfaceView_video, "field 'mSurfaceViewVideo'");
    // castView performs the cast to the field's declared type, reusing the same description string
    // when the view has the wrong type.
    target.mSurfaceViewVideo = finder.castView(view, R.id.surfaceView_video, "field 'mSurfaceViewVideo'");
    view = finder.findRequiredView(source, R.id.button_toggleStream, "field 'mImageButtonToggleStream' and method 'OnClickToggleStream'");
    target.mImageButtonToggleStream = finder.castView(view, R.id.button_toggleStream, "field 'mImageButtonToggleStream'");
    // The debouncing listener drops further clicks that arrive before the first has been handled,
    // so a quick double tap calls OnClickToggleStream once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.OnClickToggleStream();
      }
    });
    // The field is named for settings but is bound to the register-device image view, and its
    // click goes to OnClickRegisterDevice.
    view = finder.findRequiredView(source, R.id.imageView_registerDevice, "field 'mButtonSettings' and method 'OnClickRegisterDevice'");
    target.mButtonSettings = finder.castView(view, R.id.imageView_registerDevice, "field 'mButtonSettings'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.OnClickRegisterDevice();
      }
    });
    view = finder.findRequiredView(source, R.id.textView_stats, "field 'mTextViewStats'");
    target.mTextViewStats = finder.castView(view, R.id.textView_stats, "field 'mTextViewStats'");
    view = finder.findRequiredView(source, R.id.spinner_qualities, "field 'mSpinnerQualities' and method 'OnItemSelectedSpinnerQualities'");
    target.mSpinnerQualities = finder.castView(view, R.id.spinner_qualities, "field 'mSpinnerQualities'");
    ((AdapterView<?>) view).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(
          AdapterView<?> p0,
          android.view.View p1,
          int p2,
          long p3
        ) {
          // Only the selected position is forwarded; the handler reads the item back from the
          // spinner itself.
          target.OnItemSelectedSpinnerQualities(p2);
        }

        // Clearing the selection is ignored, so the target keeps whatever it last applied.
        @Override public void onNothingSelected(
          AdapterView<?> p0
        ) {
        }
      }
    );
    view = finder.findRequiredView(source, R.id.spinner_cameras, "field 'mSpinnerCameras' and method 'OnItemSelectedSpinnerCameras'");
    target.mSpinnerCameras = finder.castView(view, R.id.spinner_cameras, "field 'mSpinnerCameras'");
    ((AdapterView<?>) view).setOnItemSelectedListener(
      new AdapterView.OnItemSelectedListener() {
        @Override public void onItemSelected(
          AdapterView<?> p0,
          android.view.View p1,
          int p2,
          long p3
        ) {
          target.OnItemSelectedSpinnerCameras(p2);
        }

        @Override public void onNothingSelected(
          AdapterView<?> p0
        ) {
        }
      }
    );
    view = finder.findRequiredView(source, R.id.text_indicator, "field 'mTextViewIndicator'");
    target.mTextViewIndicator = finder.castView(view, R.id.text_indicator, "field 'mTextViewIndicator'");
    view = finder.findRequiredView(source, R.id.text_indicator_sub, "field 'mTextViewSubIndicator'");
    target.mTextViewSubIndicator = finder.castView(view, R.id.text_indicator_sub, "field 'mTextViewSubIndicator'");
    view = finder.findRequiredView(source, R.id.splash_screen, "field 'mLayoutSplashScreen'");
    target.mLayoutSplashScreen = finder.castView(view, R.id.splash_screen, "field 'mLayoutSplashScreen'");
    view = finder.findRequiredView(source, R.id.text_clock, "field 'mTextClock'");
    target.mTextClock = finder.castView(view, R.id.text_clock, "field 'mTextClock'");
    view = finder.findRequiredView(source, R.id.imageView_sound, "field 'mImageViewSound' and method 'OnClickSound'");
    target.mImageViewSound = finder.castView(view, R.id.imageView_sound, "field 'mImageViewSound'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        // This handler and the rotate one receive the clicked view, which OnClickSound uses to
        // update the icon's activated state.
        target.OnClickSound(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.imageView_rotateToggle, "field 'mImageViewRotateToggle' and method 'OnClickRotateToggle'");
    target.mImageViewRotateToggle = finder.castView(view, R.id.imageView_rotateToggle, "field 'mImageViewRotateToggle'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        android.view.View p0
      ) {
        target.OnClickRotateToggle(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.imageView_isRecording, "field 'mImageViewIsRecording'");
    target.mImageViewIsRecording = finder.castView(view, R.id.imageView_isRecording, "field 'mImageViewIsRecording'");
    view = finder.findRequiredView(source, R.id.layout_videoFrame, "field 'mLayoutVideoFrame'");
    target.mLayoutVideoFrame = finder.castView(view, R.id.layout_videoFrame, "field 'mLayoutVideoFrame'");
  }

  /**
   * Run when the views go away so the target holds no stale view references; every field set in
   * inject is nulled here.
   */
  @Override public void reset(T target) {
    target.mSurfaceViewVideo = null;
    target.mImageButtonToggleStream = null;
    target.mButtonSettings = null;
    target.mTextViewStats = null;
    target.mSpinnerQualities = null;
    target.mSpinnerCameras = null;
    target.mTextViewIndicator = null;
    target.mTextViewSubIndicator = null;
    target.mLayoutSplashScreen = null;
    target.mTextClock = null;
    target.mImageViewSound = null;
    target.mImageViewRotateToggle = null;
    target.mImageViewIsRecording = null;
    target.mLayoutVideoFrame = null;
  }
}
