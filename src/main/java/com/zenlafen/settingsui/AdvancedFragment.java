/*
 * Shows four checkboxes for advanced options, filled from the shared ClientSettings in
 * onViewCreated and written back by save(). The bitrate option uses a plain getter and setter. The
 * other three are value holders read with getValue and written with setValue.
 */
package com.zenlafen.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.zenlafen.ClientSettings;
import com.zenlafen.R;

public class AdvancedFragment extends SettingsFragment {

	/**
	 * The boxes are kept as fields so save() can read them after the view is set up; they stay
	 * null until onViewCreated runs.
	 */
	CheckBox useGpsBox;
	CheckBox forceBox;
	CheckBox limitCameraBox;
	CheckBox enableOsdBox;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_advanced,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Read settings
		ClientSettings clientSettings = getClientSettings();
		// The boxes are looked up here rather than in onCreateView, so save() works only after
		// onViewCreated has run.
		forceBox = (CheckBox) view.findViewById(R.id.cbForce);
		enableOsdBox = (CheckBox) view.findViewById(R.id.cbEnableOSD);
		limitCameraBox = (CheckBox) view.findViewById(R.id.cbLimitCamera);
		useGpsBox = (CheckBox) view.findViewById(R.id.cbUseGPS);

		// Advanced settings
		forceBox.setChecked(clientSettings.isForceBitrate());
		enableOsdBox.setChecked(clientSettings.getShowOsdText().getValue());
		limitCameraBox.setChecked(clientSettings.getHardLimitFps().getValue());
		useGpsBox.setChecked(clientSettings.getShouldUseGps().getValue());
	}
	
	@Override
	public void save() {
        // Apply usual settings
        ClientSettings clientSettings = getClientSettings();
        
        // Each setting is written back from the box that onViewCreated filled from it, so a box
        // the user left alone saves the value it was loaded with.
        clientSettings.setForceBitrate(forceBox.isChecked());
        clientSettings.getShowOsdText().setValue(enableOsdBox.isChecked());
        clientSettings.getHardLimitFps().setValue(limitCameraBox.isChecked());
        clientSettings.getShouldUseGps().setValue(useGpsBox.isChecked());
	}
}
