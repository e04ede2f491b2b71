/*
 * Edits three video quality profiles, Low, Medium and High, read from ClientSettings. Choosing a
 * profile in the quality spinner fills the resolution spinner, frame rate field, bitrate bar and
 * quality bar from it. The listeners then write user changes straight into that profile's
 * VideoQuality, reached through selectedQuality. save() commits all three profiles and marks each
 * available. ignoreSelection keeps the resolution listener from acting while code moves the
 * resolution spinner.
 */
package com.zenlafen.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlafen.ClientSettings;
import com.zenlafen.NamedVideoQuality;
import com.zenlafen.R;
import com.zenlafen.jsonrpc.data.Resolution;
import com.zenlafen.jsonrpc.data.VideoQuality;
import com.zenlafen.ui.ExtendedResolutionAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BroadcastFragment extends SettingsFragment {
    
    private static final Resolution LOW_RESOLUTION = new Resolution(320, 240);
    private static final Resolution HIGH_RESOLUTION = new Resolution(1920, 1080);

    /**
     * Wrappers around the stored profiles. Listeners change their quality objects in place, and
     * save() passes those same objects back to ClientSettings.
     */
    private NamedVideoQuality lowQuality;
    private NamedVideoQuality mediumQuality;
    private NamedVideoQuality highQuality;
    /**
     * Resolution choices for the spinner: a copy of VideoQuality.PRESETS made in onViewCreated.
     * The camera-resolution row that follows the presets is not in this list.
     */
    private List<Resolution> resolutions;
    private TextView bitRateText;
    private SeekBar bitRateBar;
    private EditText fpsField;

    private SeekBar qualityBar;
    private Spinner  qualitySpinner;
    private Spinner  resolutionSpinner;
    /**
     * The profile currently shown. It is null until the quality spinner reports a selection; the
     * frame-rate and resolution listeners check for that.
     */
    private NamedVideoQuality selectedQuality;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_broadcast,
				container, false);
		return rootView;
	}

    /**
     * Set while code moves the resolution spinner, so its listener does not treat the move as a
     * user choice.
     */
    private boolean ignoreSelection;
    
    /**
     * Quality bar positions 0 to 5 map to these qpMax values, with lower values at higher
     * positions; for example, progress 2 gives 47.
     */
    int[] qpMaxSteps = {51, 49, 47, 45, 43, 41};

    /**
     * Uses the bar position as an index into qpMaxSteps. A position past the end clamps to the
     * last entry, so progress 7 gives 41.
     */
    int getSelectedQpMax() {
        int selected = qualityBar.getProgress();
        if (selected >= qpMaxSteps.length) {
            return qpMaxSteps[qpMaxSteps.length - 1];
        } else {
            return qpMaxSteps[selected];
        }
    }

    /**
     * Moves the quality bar to the position whose step equals value. A qpMax not in the table
     * leaves the bar where it was and shows a toast.
     */
    void selectQpMax(int value) {
        for (int i = 0; i < qpMaxSteps.length; ++i) {
            if (qpMaxSteps[i] == value) {
                qualityBar.setProgress(i);
                return;
            }
        }

        Toast.makeText(getBaseActivity(), "No quality selected", Toast.LENGTH_SHORT).show();
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read settings
        ClientSettings clientSettings = getClientSettings();
        
        qualitySpinner = (Spinner) view.findViewById(R.id.spinnerQualities);
        resolutionSpinner = (Spinner) view.findViewById(R.id.spinnerResolutions);
        bitRateBar = (SeekBar) view.findViewById(R.id.barBitrate);
        qualityBar = (SeekBar) view.findViewById(R.id.barQuality);
        bitRateText = (TextView) view.findViewById(R.id.fldBitRateText);
        fpsField = (EditText) view.findViewById(R.id.fldFPS);

        lowQuality = new NamedVideoQuality(clientSettings.getLowQuality(), "Low", true, clientSettings.isLowQualityOverrideResolution());
        mediumQuality = new NamedVideoQuality(clientSettings.getMediumQuality(), "Medium", true, clientSettings.isMediumQualityOverrideResolution());
        highQuality = new NamedVideoQuality(clientSettings.getHighQuality(), "High", true, clientSettings.isHighQualityOverrideResolution());

        // Adapter order fixes spinner positions 0, 1 and 2 as low, medium and high.
        ArrayAdapter<NamedVideoQuality> adapter = new ArrayAdapter<NamedVideoQuality>(getBaseActivity(), R.layout.spinner_item);
        adapter.add(lowQuality);
        adapter.add(mediumQuality);
        adapter.add(highQuality);
        qualitySpinner.setAdapter(adapter);

        qualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags write qpMax; setProgress from selectQpMax does not.
                if (fromUser) {
                    // The label shows the raw bar position, not the qpMax it maps to.
                    writeTextById(R.id.fldVal1, "" + qualityBar.getProgress());
                    selectedQuality.quality.qpMax = getSelectedQpMax();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        fpsField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The frame rate is taken only when the field loses focus; save() reads it again
                // in case it still has focus. An empty field keeps the frame rate.
                if (!hasFocus && selectedQuality != null && fpsField.length() > 0) {
                    selectedQuality.quality.frameRate = Integer.parseInt(fpsField.getText().toString());
                }
            }
        });

        qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
              @Override
              public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                  // The chosen item becomes the profile every other listener edits.
                  selectedQuality = (NamedVideoQuality) parent.getItemAtPosition(position);
                  VideoQuality quality = selectedQuality.quality;

                  // Linear search for the preset matching the profile's resolution. If none
                  // matches, i ends equal to resolutions.size().
                  int i;
                  // Set for the view updates below and cleared at the end of this handler.
                  ignoreSelection = true;
                  for (i = 0; i < resolutions.size(); ++i) {
                      Resolution res = resolutions.get(i);
                      if ((res.width == quality.resolution.width)
                       && (res.height == quality.resolution.height))
                          break;
                  }
                  // A quality flagged cameraResolution shows the camera-resolution row after the
                  // presets; otherwise the matching preset, and with no match the spinner keeps its
                  // previous selection.
                  if (selectedQuality.cameraResolution)
                      resolutionSpinner.setSelection(VideoQuality.PRESETS.length);
                  else if (i < resolutions.size())
                      resolutionSpinner.setSelection(i);

                  writeTextById(R.id.fldFPS, "" + quality.frameRate);
                  // Bar position is bitRate in kbit/s minus 120, e.g. 500000 gives progress 380.
                  bitRateBar.setProgress((quality.bitRate / 1000) - 120);
                  selectQpMax(quality.qpMax);
                  // The label is rewritten here because the bar listener updates it only for user
                  // drags.
                  writeTextById(R.id.fldVal1, "" + qualityBar.getProgress());
                  // The label shows bitRate in kbit/s; for example, 500000 shows 500.
                  bitRateText.setText(String.format("%d", quality.bitRate / 1000));
                  ignoreSelection = false;
              }

              @Override
              public void onNothingSelected(AdapterView<?> parent) {
              }
        });

        resolutions = new ArrayList<Resolution>();
        Collections.addAll(resolutions, VideoQuality.PRESETS);

        // Set before the adapter is attached and left set until the quality handler clears it, so
        // resolution events before then change nothing.
        ignoreSelection = true;
        SpinnerAdapter resolutionAdapter = new ExtendedResolutionAdapter(getBaseActivity(), R.layout.spinner_item, resolutions);
        resolutionSpinner.setAdapter(resolutionAdapter);
        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!ignoreSelection) {
                    Resolution resolution = (Resolution) resolutionSpinner.getSelectedItem();
                    // q and br are null exactly when no profile is selected, which the toast
                    // branch below handles.
                    VideoQuality q = selectedQuality == null ? null : selectedQuality.quality;
                    TextView br = selectedQuality == null ? null : bitRateText;
                    NamedVideoQuality nvq = selectedQuality;
                    // Any explicit resolution pick clears the camera-resolution flag. The
                    // camera-resolution row (no item) changes nothing: it is what the quality
                    // selection shows for a flagged quality, reported after that handler has ended.
                    if ((resolution != null) && (nvq != null))
                        nvq.cameraResolution = false;

                    if (q == null) {
                        Toast.makeText(getBaseActivity(), "No quality selected", Toast.LENGTH_SHORT).show();
                    } else if (resolution != null) {
                        // Only a real change of size recomputes the bitrate, so reselecting the
                        // current resolution keeps a hand-tuned bitrate.
                        if ((q.resolution.width != resolution.width)
                         || (q.resolution.height != resolution.height)) {
                            q.resolution = resolution;
                            // The new bitrate is width × height × frame rate / 10. For example,
                            // 640×480 at 30 fps gives 921600, shown as 921 with bar progress 801.
                            int bitRate = (resolution.width * resolution.height * q.frameRate) / 10;
                            q.bitRate = bitRate;
                            bitRateBar.setProgress((q.bitRate / 1000) - 120);
                            br.setText(String.format("%d", bitRate / 1000));
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bitRateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Inverse of the bar mapping: progress 380 gives a bitRate of 500000.
                    selectedQuality.quality.bitRate = (progress + 120) * 1000;
                    bitRateText.setText(String.format("%d", selectedQuality.quality.bitRate / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

	}
	
	@Override
	public void save() {
        ClientSettings clientSettings = getClientSettings();
        // An empty field keeps the frame rate.
        if (selectedQuality != null && fpsField.length() > 0)
            selectedQuality.quality.frameRate = Integer.parseInt(fpsField.getText().toString());
        // All three profiles are saved, not only the selected one, because edits to any of them
        // are held in their quality objects until now. Each is also flagged available.
        clientSettings.setLowQuality(lowQuality.quality, lowQuality.cameraResolution);
        clientSettings.setLowQualityAvailable(true);
        clientSettings.setMediumQuality(mediumQuality.quality, mediumQuality.cameraResolution);
        clientSettings.setMediumQualityAvailable(true);
        clientSettings.setHighQuality(highQuality.quality, highQuality.cameraResolution);
        clientSettings.setHighQualityAvailable(true);
	}
}
