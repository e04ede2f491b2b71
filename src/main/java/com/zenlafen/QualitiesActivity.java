/*
 * Settings screen for editing three named video qualities (Low, Medium, High) and a separate
 * camera quality. onCreate loads them from the client settings and fills the spinners, number
 * pickers and bitrate fields. Each handler then writes the user's edits directly into the shared
 * VideoQuality objects. OK writes all four back to the settings and finishes; Back asks before
 * discarding. The updatingUi flag suppresses the handlers while the code itself sets widget
 * values. onCreate leaves it set, and OnItemSelectedSpinnerQualities clears it at the end.
 */
package com.zenlafen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.OnItemSelected;
import butterknife.OnTextChanged;

import com.zenlafen.jsonrpc.data.Resolution;
import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.ui.ExtendedResolutionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OnValueChangeListener so that one onValueChange handles all four pickers, telling
 * them apart by identity.
 */
public class QualitiesActivity extends BaseActivity implements NumberPicker.OnValueChangeListener {
  private final static String TAG = QualitiesActivity.class.getSimpleName();
  /**
   * Both bounds are exclusive in onCreate's filter: 320x240 and 1920x1080 themselves are rejected,
   * while 640x480 and 1280x720 pass.
   */
  private final static Resolution MIN_RESOLUTION = new Resolution(320, 240);
  private final static Resolution MAX_RESOLUTION = new Resolution(1920, 1080);

  @InjectView(R.id.spinner_qualities) Spinner mSpinnerQualities;
  @InjectView(R.id.spinner_resolutions) Spinner mSpinnerResolutions;
  @InjectView(R.id.numberPicker_framerate) NumberPicker mNumberPickerFrameRate;
  @InjectView(R.id.editText_bitrate) EditText mEditTextBitrate;
  @InjectView(R.id.spinner_cameraResolutions) Spinner mSpinnerCameraResolutions;
  @InjectView(R.id.numberPicker_cameraFramerate) NumberPicker mNumberPickerCameraFrameRate;
  @InjectView(R.id.editText_cameraBitrate) EditText mEditTextCameraBitrate;
  @InjectView(R.id.numberPicker_qpMin) NumberPicker mNumberPickerQPMin;
  @InjectView(R.id.numberPicker_qpMax) NumberPicker mNumberPickerQPMax;

  /**
   * Always one of lowQuality, mediumQuality or highQuality, so edits made through it land in the
   * objects that OK saves.
   */
  private NamedVideoQuality selectedQuality;
  private NamedVideoQuality lowQuality;
  private NamedVideoQuality mediumQuality;
  private NamedVideoQuality highQuality;
  private VideoQuality cameraQuality;
  private boolean updatingUi = false;
  /**
   * Holds the VideoQuality.PRESETS resolutions, in preset order, behind the main resolution
   * spinner.
   */
  private List<Resolution> resolutions;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_qualities);
    ButterKnife.inject(this);

    mNumberPickerFrameRate.setOnValueChangedListener(this);
    mNumberPickerCameraFrameRate.setOnValueChangedListener(this);
    mNumberPickerQPMin.setOnValueChangedListener(this);
    mNumberPickerQPMax.setOnValueChangedListener(this);

    resolutions = new ArrayList<>();
    Collections.addAll(resolutions, VideoQuality.PRESETS);

    // Get camera resolutions. Camera.open() returns null when there is no back-facing camera and
    // throws when it is in use; then the list stays empty.
    Camera camera = null;
    // No camera, or a camera that is busy, leaves the camera-resolution spinner with an empty
    // list.
    try {
      camera = Camera.open();
    } catch (RuntimeException ex) {
    }
    List<Camera.Size> supportedPreviewSizes = camera == null ? new ArrayList<Camera.Size>() :
            camera.getParameters().getSupportedPreviewSizes();
    List<Resolution> supportedResolutions = new ArrayList<>();
    // Keeps only preview sizes strictly inside the bounds: 1280x720 is kept, 1920x1080 is dropped.
    for (Camera.Size size : supportedPreviewSizes) {
      if (size.width > MIN_RESOLUTION.width && size.width < MAX_RESOLUTION.width &&
              size.height > MIN_RESOLUTION.height && size.height < MAX_RESOLUTION.height) {
        supportedResolutions.add(new Resolution(size.width, size.height));
      }
    }
    // The camera was opened only to read its preview sizes, so it is released right away.
    if (camera != null)
      camera.release();

    ArrayAdapter<Resolution> cameraResolutionsAdapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, supportedResolutions);
    mSpinnerCameraResolutions.setAdapter(cameraResolutionsAdapter);

    ExtendedResolutionAdapter resolutionsAdapter = new ExtendedResolutionAdapter(this,
            android.R.layout.simple_spinner_item, resolutions);
    mSpinnerResolutions.setAdapter(resolutionsAdapter);

    mNumberPickerFrameRate.setMaxValue(15);
    mNumberPickerFrameRate.setMinValue(5);
    mNumberPickerCameraFrameRate.setMaxValue(15);
    mNumberPickerCameraFrameRate.setMinValue(5);
    mNumberPickerQPMin.setMaxValue(51);
    mNumberPickerQPMax.setMaxValue(51);
    mNumberPickerQPMin.setMinValue(10);
    mNumberPickerQPMax.setMinValue(10);

    // Each quality starts enabled. Its cameraResolution flag comes from the stored override
    // setting.
    lowQuality = new NamedVideoQuality(getTmlApplication().client.getSettings().getLowQuality(), "Low", true,
            getTmlApplication().client.getSettings().isLowQualityOverrideResolution());
    mediumQuality = new NamedVideoQuality(getTmlApplication().client.getSettings().getMediumQuality(), "Medium", true,
            getTmlApplication().client.getSettings().isMediumQualityOverrideResolution());
    highQuality = new NamedVideoQuality(getTmlApplication().client.getSettings().getHighQuality(), "High", true,
            getTmlApplication().client.getSettings().isHighQualityOverrideResolution());
    cameraQuality = getTmlApplication().client.getSettings().getCameraQuality();

    ArrayAdapter<NamedVideoQuality> qualityArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
    qualityArrayAdapter.add(lowQuality);
    qualityArrayAdapter.add(mediumQuality);
    qualityArrayAdapter.add(highQuality);
    mSpinnerQualities.setAdapter(qualityArrayAdapter);

    // Set camera data
    updatingUi = true;
    // After the loop, resIndex equals the list size when no supported size matches, and then the
    // spinner's selection is left alone.
    int resIndex;
    for (resIndex = 0; resIndex < supportedResolutions.size(); resIndex++) {
      Resolution res = supportedResolutions.get(resIndex);
      if (res.equals(cameraQuality.resolution)) {
        break;
      }
    }
    if (resIndex < supportedResolutions.size())
      mSpinnerCameraResolutions.setSelection(resIndex);
    mNumberPickerCameraFrameRate.setValue(cameraQuality.frameRate);
    // The field shows bitRate divided by 1000 with truncation, e.g. 512999 shows as "512".
    // updateBitrate multiplies by 1000 on the way back.
    mEditTextCameraBitrate.setText(String.format("%d", cameraQuality.bitRate/1000));
  }

  @OnItemSelected(R.id.spinner_qualities)
  void OnItemSelectedSpinnerQualities(AdapterView<SpinnerAdapter> adapterView, int position) {
    // Picks one of the three NamedVideoQuality entries. The flag is raised so the widget updates
    // below do not feed back into the handlers.
    selectedQuality = (NamedVideoQuality) adapterView.getItemAtPosition(position);
    updatingUi = true;

    VideoQuality videoQuality = selectedQuality.quality;
    int resIndex;
    // Matches by width and height; if no preset matches, resIndex ends at resolutions.size().
    for (resIndex = 0; resIndex < resolutions.size(); resIndex++) {
      Resolution res = resolutions.get(resIndex);
      if (res.width == videoQuality.resolution.width &&
              res.height == videoQuality.resolution.height) {
        break;
      }
    }
    // The cameraResolution flag takes precedence over a matching preset.
    if (selectedQuality.cameraResolution)
      // The entry after the presets stands for the camera resolution
      mSpinnerResolutions.setSelection(VideoQuality.PRESETS.length);
    else if (resIndex < resolutions.size())
      mSpinnerResolutions.setSelection(resIndex);
    mNumberPickerFrameRate.setValue(videoQuality.frameRate);
    mNumberPickerQPMin.setValue(videoQuality.qpMin);
    mNumberPickerQPMax.setValue(videoQuality.qpMax);
    mEditTextBitrate.setText(String.format("%d", videoQuality.bitRate/1000));

    // Lowered again so later user edits reach the handlers.
    updatingUi = false;
  }

  @OnItemSelected({R.id.spinner_resolutions, R.id.spinner_cameraResolutions})
  void OnItemSelectedSpinnerResolutions(AdapterView<?> adapterView) {
    // Selections made by the code while filling the widgets are ignored.
    if (updatingUi)
      return;

    Resolution resolution = (Resolution) adapterView.getSelectedItem();

    // The camera spinner always edits cameraQuality and its bitrate field. The other spinner edits
    // the selected quality, or nothing if none is selected yet.
    VideoQuality quality = (adapterView == mSpinnerCameraResolutions) ? cameraQuality :
            (selectedQuality == null ? null : selectedQuality.quality);
    EditText editText = (adapterView == mSpinnerCameraResolutions) ? mEditTextCameraBitrate :
            (selectedQuality == null ? null : mEditTextBitrate);

    NamedVideoQuality nvq = selectedQuality;
    // A null selection is treated as the camera-resolution entry: the camera quality's resolution
    // is used and the selected quality is flagged.
    if (resolution == null) {
      resolution = cameraQuality.resolution;
      if (nvq != null)
        nvq.cameraResolution = true;
    } else if (adapterView != mSpinnerCameraResolutions) {
      if (nvq != null)
        nvq.cameraResolution = false;
    }

    if (quality != null) {
      // Reselecting the current resolution returns early, so a bitrate the user typed is kept.
      if (quality.resolution.width == resolution.width &&
              quality.resolution.height == resolution.height)
        return;
      quality.resolution = resolution;
      // Estimates bitrate as width x height x frame rate / 10, e.g. 640x480 at 15 fps gives
      // 460800, shown as "460".
      int bitrate = (resolution.width * resolution.height * quality.frameRate)/10;
      quality.bitRate = bitrate;
      // setText fires updateBitrate, which parses "460" and stores 460000, so the stored value
      // ends up a multiple of 1000.
      editText.setText(String.format("%d", bitrate/1000));
    } else
      Toast.makeText(this, "No quality selected", Toast.LENGTH_SHORT).show();
  }

  @OnTextChanged(value = R.id.editText_bitrate, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
  void onTextChangedEditTextBitrate(Editable s) {
    updateBitrate(s, mEditTextBitrate);
  }

  @OnTextChanged(value = R.id.editText_cameraBitrate, callback = OnTextChanged.Callback.AFTER_TEXT_CHANGED)
  void onTextChangedEditTextCameraBitrate(Editable s) {
    updateBitrate(s, mEditTextCameraBitrate);
  }

  /**
   * Keeps the field a plain non-empty number and stores its value x 1000 into the matching
   * quality. Each correction edits s, which fires the handler again with the corrected text.
   */
  private void updateBitrate(Editable s, View view) {
    if (updatingUi)
      return;

    VideoQuality quality;
    // Appending "0" re-enters this method with "0", which then stores a bitrate of 0.
    if (s.toString().equals(""))
      s.append("0");
    else {
      // For "0500", parseInt gives 500, the texts differ, the leading zero is deleted, and the
      // next call stores 500000.
      int bitrate;
      try {
        bitrate = Integer.parseInt(s.toString());
      } catch (NumberFormatException e) {
        // A number too long for an int loses its last digit, which fires this handler again
        s.delete(s.length() - 1, s.length());
        return;
      }
      // Drop a leading character (e.g. a zero) that makes the text differ from the parsed number
      if (!(bitrate + "").equals(s.toString()))
        s.delete(0, 1);
      else {
        // The camera bitrate field always updates cameraQuality. The main field updates the
        // selected quality, or shows a toast if none is selected.
        quality = (view != mEditTextBitrate) ? cameraQuality :
                (selectedQuality == null ? null : selectedQuality.quality);

        if (quality != null)
          quality.bitRate = bitrate*1000;
        else
          Toast.makeText(this, "No quality selected", Toast.LENGTH_SHORT).show();
      }
    }
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    // Values set by the code while filling the widgets are not treated as user edits.
    if (updatingUi)
      return;

    if (picker == mNumberPickerFrameRate) {
      if (selectedQuality != null)
        selectedQuality.quality.frameRate = newVal;
      else
        Toast.makeText(this, "No quality selected", Toast.LENGTH_SHORT).show();
    } else if (picker == mNumberPickerCameraFrameRate) {
      // Unlike a resolution change, a frame-rate change leaves the stored bitrate as it is.
      cameraQuality.frameRate = newVal;
    } else if (picker == mNumberPickerQPMin) {
      if (selectedQuality != null) {
        selectedQuality.quality.qpMin = newVal;
        // Keeps qpMin <= qpMax: with qpMax 30, moving qpMin to 35 raises qpMax to 35 and moves its
        // picker to match.
        if (selectedQuality.quality.qpMax < newVal) {
          selectedQuality.quality.qpMax = newVal;
          mNumberPickerQPMax.setValue(newVal);
        }
      } else
        Toast.makeText(this, "No quality selected", Toast.LENGTH_SHORT).show();
    } else if (picker == mNumberPickerQPMax) {
      if (selectedQuality != null) {
        selectedQuality.quality.qpMax = newVal;
        // Mirror of the qpMin rule: lowering qpMax below qpMin pulls qpMin down with it.
        if (selectedQuality.quality.qpMin > newVal) {
          selectedQuality.quality.qpMin = newVal;
          mNumberPickerQPMin.setValue(newVal);
        }
      } else
        Toast.makeText(this, "No quality selected", Toast.LENGTH_SHORT).show();
    }
  }

  @OnClick(R.id.button_ok)
  void OnClickButtonOk() {
    // Saves all three qualities with their camera-resolution flags, marks each as available, then
    // saves the camera quality before closing.
    getTmlApplication().client.getSettings().setLowQuality(lowQuality.quality, lowQuality.cameraResolution);
    getTmlApplication().client.getSettings().setLowQualityAvailable(true);
    getTmlApplication().client.getSettings().setMediumQuality(mediumQuality.quality, mediumQuality.cameraResolution);
    getTmlApplication().client.getSettings().setMediumQualityAvailable(true);
    getTmlApplication().client.getSettings().setHighQuality(highQuality.quality, highQuality.cameraResolution);
    getTmlApplication().client.getSettings().setHighQualityAvailable(true);
    getTmlApplication().client.getSettings().setCameraQuality(cameraQuality);
    finish();
  }

  @Override
  public void onBackPressed() {
    // One listener serves both buttons. Only "Yes" runs the default back handling; "No" just
    // dismisses the dialog and keeps the screen open.
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE)
          QualitiesActivity.super.onBackPressed();
      }
    };
    new AlertDialog.Builder(this).setMessage("Discard all changes?")
            .setPositiveButton("Yes", listener).setNegativeButton("No", listener).create().show();
  }

}
