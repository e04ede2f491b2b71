/*
 * Settings tab for an RTSP path, a network SSID and password, and two boolean options. ButterKnife
 * binds the five views when onCreateView inflates the layout. onViewCreated copies each stored
 * value into its view, and save() writes each view back through the matching value holder's
 * setValue.
 */
package com.zenlafen.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zenlafen.ClientSettings;
import com.zenlafen.R;

public class RTSPGoProFragment extends SettingsFragment {

    /**
     * These names must match the ones RTSPGoProFragment$$ViewInjector assigns. It writes the
     * fields directly, so they must stay package-private.
     */
    @InjectView(R.id.rtsp_tab_path)
    TextView RTSP_PATH;

    @InjectView(R.id.rtsp_tab_ssid)
    TextView GOPRO_SSID;

    @InjectView(R.id.rtsp_tab_pass)
    TextView GOPRO_PASS;

    @InjectView(R.id.rtsp_tab_3g)
    CheckBox FORCE_3G;

    @InjectView(R.id.rtsp_tab_audio)
    CheckBox EXTERNAL_AUDIO;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_rtsp_gopro,
				container, false);
        // Injection must precede onViewCreated, which reads these fields directly.
        ButterKnife.inject(this, rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read settings
        ClientSettings clientSettings = getClientSettings();

		RTSP_PATH.setText(clientSettings.getRtspPath().getValue());
		GOPRO_SSID.setText(clientSettings.getGoproSsid().getValue());
		GOPRO_PASS.setText(clientSettings.getGoproPassword().getValue());
        FORCE_3G.setChecked(clientSettings.getForce3g().getValue());
        EXTERNAL_AUDIO.setChecked(clientSettings.getExternalAudio().getValue());
	}
	
	@Override
	public void save() {
        // Apply usual settings
        ClientSettings clientSettings = getClientSettings();

        // Text fields are saved as they stand, so clearing a field stores an empty string.
        clientSettings.getRtspPath().setValue(RTSP_PATH.getText().toString());
        clientSettings.getGoproSsid().setValue(GOPRO_SSID.getText().toString());
        clientSettings.getGoproPassword().setValue(GOPRO_PASS.getText().toString());
        clientSettings.getForce3g().setValue(FORCE_3G.isChecked());
        clientSettings.getExternalAudio().setValue(EXTERNAL_AUDIO.isChecked());
	}
}
