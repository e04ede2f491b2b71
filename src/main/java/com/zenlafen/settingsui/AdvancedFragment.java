package com.zenlafen.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zenlafen.ClientSettings;
import com.zenlafen.R;

/**
 * Advanced settings tab: four checkboxes, each mapped one to one onto a ClientSettings flag.
 */
public class AdvancedFragment extends SettingsFragment {

	CheckBox useGpsBox;
	CheckBox forceBox;
	CheckBox limitCameraBox;
	CheckBox enableOsdBox;
	
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_advanced,
				container, false);
		return rootView;
	}

	@Override
	public void bindView(View view, Bundle savedInstanceState) {
		// Read settings
		ClientSettings clientSettings = getClientSettings();
		// The boxes are looked up here rather than in createView, so save() works only after
		// bindView has run.
		forceBox = (CheckBox) view.findViewById(R.id.cbForce);
		enableOsdBox = (CheckBox) view.findViewById(R.id.cbEnableOSD);
		limitCameraBox = (CheckBox) view.findViewById(R.id.cbLimitCamera);
		useGpsBox = (CheckBox) view.findViewById(R.id.cbUseGPS);

		// Advanced settings
		forceBox.setChecked(clientSettings.isForceBitrate());
		enableOsdBox.setChecked(clientSettings.getShowOsdText().get());
		limitCameraBox.setChecked(clientSettings.getHardLimitFps().get());
		useGpsBox.setChecked(clientSettings.getShouldUseGps().get());
	}
	
	@Override
	public void save() {
        // Apply usual settings
        ClientSettings clientSettings = getClientSettings();
        
        // Each box is written back as it stands, so an untouched box stores the value it was
        // loaded with.
        clientSettings.setForceBitrate(forceBox.isChecked());
        clientSettings.getShowOsdText().set(enableOsdBox.isChecked());
        clientSettings.getHardLimitFps().set(limitCameraBox.isChecked());
        clientSettings.getShouldUseGps().set(useGpsBox.isChecked());
	}
}
