/*
 * Shows and edits the local recording settings: resolution, bit rate, quality level, frame rate,
 * maximum recording size and two check boxes. onViewCreated reads a camera VideoQuality from
 * ClientSettings into the videoQuality field, fills the widgets from it and installs listeners
 * that write each change straight back into that object. The resolution spinner and the bit rate
 * bar share one conversion, where bar position equals kilobits per second minus 50. save() copies
 * the text fields and check boxes into ClientSettings and stores the edited VideoQuality, so it
 * needs onViewCreated to have run first.
 */
package com.zenlafen.settingsui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlafen.ClientSettings;
import com.zenlafen.MainActivity;
import com.zenlafen.NamedVideoQuality;
import com.zenlafen.R;
import com.zenlafen.jsonrpc.data.Resolution;
import com.zenlafen.jsonrpc.data.VideoQuality;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordingFragment extends SettingsFragment {


    public static final Resolution LOW_RESOLUTION = new Resolution(320, 240);
    public static final Resolution HIGH_RESOLUTION = new Resolution(1920, 1080);

    private Spinner resolutionSpinner;
    private SeekBar bitRateBar, qualityBar;

    private CheckBox sameCheckBox;
    private TextView bitRateText;
    /**
     * Working object edited by every listener and stored by save(). Ticking the same box replaces
     * it with mediumQuality.quality, so later edits land on that object instead.
     */
    private VideoQuality videoQuality;
    private NamedVideoQuality mediumQuality;
    private CheckBox enableCheckBox;
    private List<Resolution> supportedResolutions;
    private NamedVideoQuality lowQuality;
    private NamedVideoQuality highQuality;

    /**
     * quality values to use with seek bar
     **/
    int[] QUALITY_VALUES = new int[]{51, 49, 47, 45, 43, 41};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_settings_recording, container, false);
        return rootView;
    }

    /**
     * Translates the quality bar position through QUALITY_VALUES. Any position past the last index
     * is clamped to the last entry, so position 7 returns 41.
     */
    int getSelectedQuality() {
        int selected = qualityBar.getProgress();
        return selected >= QUALITY_VALUES.length ? QUALITY_VALUES[QUALITY_VALUES.length - 1] : QUALITY_VALUES[selected];
    }

    /**
     * Inverse of getSelectedQuality: moves the bar to the first index holding exactly this value,
     * so 47 puts it at 2. A value absent from the table leaves the bar where it was and only shows
     * a toast.
     */
    void setQuality(int value) {
        for (int i = 0; i < QUALITY_VALUES.length; i++) {
            if (QUALITY_VALUES[i] == value) {
                qualityBar.setProgress(i);
                return;
            }
        }
        Toast.makeText(getBaseActivity(), "No quality selected", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        ClientSettings clientSettings = getClientSettings();
        resolutionSpinner = (Spinner) view.findViewById(R.id.spinnerResolutions);
        bitRateBar = (SeekBar) view.findViewById(R.id.barBitrate);
        qualityBar = (SeekBar) view.findViewById(R.id.barQuality);
        bitRateText = (TextView) view.findViewById(R.id.fldBitRateText);
        lowQuality = new NamedVideoQuality(clientSettings.getLowQuality(),"Low",true, clientSettings.isLowQualityOverrideResolution());
        mediumQuality =  new NamedVideoQuality(clientSettings.getMediumQuality(),"Medium",true, clientSettings.isMediumQualityOverrideResolution());
        highQuality = new NamedVideoQuality(clientSettings.getHighQuality(),"High",true, clientSettings.isHighQualityOverrideResolution());
        videoQuality = clientSettings.getCameraQuality();
        ArrayAdapter<NamedVideoQuality> qualityAdapter = new ArrayAdapter<>(getBaseActivity(), R.layout.spinner_item);
        qualityAdapter.add(lowQuality);
        qualityAdapter.add(mediumQuality);
        qualityAdapter.add(highQuality);



        // Registered before the initial setQuality call, so moving the bar there also stores the
        // mapped value into videoQuality.qpMax.
        qualityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                writeTextById(R.id.fldVal1, "" + qualityBar.getProgress());
                videoQuality.qpMax = getSelectedQuality();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        supportedResolutions = new ArrayList<>();
        Collections.addAll(supportedResolutions, VideoQuality.PRESETS);
        // The camera's sizes once the main screen has read them, else the presets.
        if (MainActivity.supportedResolutions != null) supportedResolutions = MainActivity.supportedResolutions;

        writeTextById(R.id.fldFPS, "" + videoQuality.frameRate);
        writeTextById(R.id.fldSize, String.valueOf(clientSettings.getMaxRecordingSize().getValue()));
        if (supportedResolutions != null) {
            ArrayAdapter<Resolution> resolutionsAdapter = new ArrayAdapter<Resolution>(getBaseActivity(), R.layout.spinner_item, supportedResolutions);
            resolutionSpinner.setAdapter(resolutionsAdapter);
            // Selects the entry whose width and height both match the stored resolution. With no
            // match the spinner stays on its first entry, and when that selection is reported the
            // listener sees a changed resolution and recalculates the bit rate.
            for (int i = 0; i < supportedResolutions.size(); i++) {
                if (videoQuality.resolution.height == supportedResolutions.get(i).height && videoQuality.resolution.width == supportedResolutions.get(i).width) {
                    resolutionSpinner.setSelection(i);
                    break;
                }

            }
        }

        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also runs for the selection reported after setup, so the bit rate bar and text
                // are refreshed from videoQuality even when the resolution is unchanged.
                VideoQuality q = videoQuality;
                try {
                    Resolution r = (Resolution) parent.getItemAtPosition(position);
                    if (q != null) {
                        // Recompute the bit rate only when the resolution actually changed
                        if (q.resolution.width != r.width || q.resolution.height != r.height) {
                            q.resolution = r;
                            // Bit rate in bits per second is width × height × fps / 10. For
                            // example, 1280×720 at 30 fps gives 921600 × 30 / 10 = 2764800, shown
                            // as 2764 and put on the bar as 2714.
                            q.bitRate = r.width * r.height * q.frameRate / 10;
                        }

                        // The bar position is kilobits per second minus 50.
                        bitRateBar.setProgress(q.bitRate / 1000 - 50);
                        bitRateText.setText(String.format("%d", q.bitRate / 1000));
                    }

                } catch (Exception ex) {
                    // Any exception here, such as a failed cast or a null resolution, is only
                    // logged, and the bar and text keep their previous values.
                    Log.e("Camera", "No resolutions list yet " + ex.getLocalizedMessage());
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        bitRateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are written back. The programmatic setProgress calls from the
                // spinner and the check box would otherwise round the stored bit rate to whole
                // kilobits, turning 2764800 into 2764000. For example, position 950 stores (950 +
                // 50) × 1000 = 1000000 and shows 1000.
                if (fromUser) {
                    videoQuality.bitRate = (progress + 50) * 1000;
                    bitRateText.setText(String.format("%d", videoQuality.bitRate / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        enableCheckBox = (CheckBox) view.findViewById(R.id.cbEnable);
        sameCheckBox =  (CheckBox) view.findViewById(R.id.cbSame);
        enableCheckBox.setChecked(clientSettings.getShouldRecordLocally().getValue());
        sameCheckBox.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            // Loads the medium preset into the screen. It matches its resolution in the spinner,
            // then copies its frame rate, quality level and bit rate into the widgets. Unticking
            // does nothing, so the medium values stay in videoQuality.
            if (isChecked) {
                videoQuality = mediumQuality.quality;
                for (int i = 0; i < resolutionSpinner.getAdapter().getCount(); i++) {
                    Resolution r = (Resolution) resolutionSpinner.getAdapter().getItem(i);
                    if (videoQuality.resolution.height == r.height && videoQuality.resolution.width == r.width) {
                        resolutionSpinner.setSelection(i);
                        break;
                    }
                }
                writeTextById(R.id.fldFPS, "" + videoQuality.frameRate);
                setQuality(videoQuality.qpMax);
                writeTextById(R.id.fldVal1,"" + qualityBar.getProgress());
                bitRateBar.setProgress(videoQuality.bitRate/1000 - 50);
                bitRateText.setText(String.format("%d", videoQuality.bitRate / 1000));
            }
        });
        // Shows the stored quality level. setProgress notifies the listener only when the position
        // changes, so the label is written explicitly on the next line.
        setQuality(videoQuality.qpMax);
        writeTextById(R.id.fldVal1, "" + qualityBar.getProgress());
    }

    @Override
    public void save() {
        ClientSettings clientSettings = getClientSettings();
        // Empty or missing text keeps the previous value. Non-numeric text makes Integer.parseInt
        // throw NumberFormatException out of save(), leaving later settings unsaved.
        String fps = readTextById(R.id.fldFPS);
        if (fps != null && fps.length() > 0)
            videoQuality.frameRate = Integer.parseInt(fps);
        String size = readTextById(R.id.fldSize);
        if (size != null && size.length() > 0)
            clientSettings.getMaxRecordingSize().setValue(Integer.parseInt(size));
        clientSettings.setCameraQuality(videoQuality);
        clientSettings.getShouldRecordLocally().setValue(enableCheckBox.isChecked());
        // The same box is stored as the record-raw-camera flag, while the enable box maps to
        // should-record-locally.
        clientSettings.getRecordRawCamera().setValue(sameCheckBox.isChecked());

    }
}
