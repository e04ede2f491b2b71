/*
 * Lets the user choose between two radio buttons backed by one boolean setting. onViewCreated
 * checks the G711A button when getForceAlaw() is true and the G711U button otherwise. save()
 * stores whether the G711A button is checked.
 */
package com.zenlafen.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.zenlafen.ClientSettings;
import com.zenlafen.R;

public class AudioFragment extends SettingsFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_audio,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Read settings
        ClientSettings clientSettings = getClientSettings();
        
        
		// Audio settings
		if(clientSettings.getForceAlaw().getValue()) {
		    ((RadioButton)(view.findViewById(R.id.cbUseG711A))).setChecked(true);
		} else {
		    ((RadioButton)(view.findViewById(R.id.cbUseG711U))).setChecked(true);
		}
		
	}
	
	@Override
	public void save() {
        // Apply usual settings
        ClientSettings clientSettings = getClientSettings();
        
        // Only the G711A button is read, so any state where it is unchecked saves false. getView()
        // means save() works only while the fragment still has its view.
        boolean isA = ((RadioButton)(getView().findViewById(R.id.cbUseG711A))).isChecked();
        clientSettings.getForceAlaw().setValue(isA);
	}
}
