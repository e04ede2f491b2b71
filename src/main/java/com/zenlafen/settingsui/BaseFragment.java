/*
 * Settings tab for the user's first and last name, phone number and server address. ButterKnife
 * binds the four text fields when the view is inflated, and onViewCreated copies stored values
 * into them and shows a version line. save() copies the edited text back into ClientSettings.
 */
package com.zenlafen.settingsui;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.zenlafen.ClientSettings;
import com.zenlafen.R;

/**
 * Base settings tab
 */
public class BaseFragment extends SettingsFragment {

    @InjectView(R.id.editText_firstName)
    TextView FirstName;

    @InjectView(R.id.editText_lastName)
    TextView LastName;

    @InjectView(R.id.editText_phoneNumber)
    TextView Phone;

    @InjectView(R.id.fldServIP)
    TextView IP;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_base,
				container, false);
        // Injection must run before onViewCreated, which uses these fields without lookup.
        ButterKnife.inject(this, rootView);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Read settings
        ClientSettings clientSettings = getClientSettings();
        
        
		// Base settings
		IP.setText(clientSettings.getServerIp().getValue());
        FirstName.setText(clientSettings.getFirstName());
        LastName.setText(clientSettings.getLastName());
        // When no telephone number is stored, the device's line number from TelephonyManager is
        // shown instead. save() stores whatever the field holds, so that number becomes the stored
        // value on the next save.
        String telephone = clientSettings.getTelephone();
        if(telephone == null) {
            TelephonyManager tMgr =(TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            telephone = tMgr.getLine1Number();
        }
        Phone.setText(telephone);
		
		// The version line is built from the version string resource with a fixed version
		// argument.
		writeTextById(R.id.fldVersion, getString(R.string.version, "0.1.44"));
	}
	
	@Override
	public void save() {
        // Apply usual settings
        ClientSettings clientSettings = getClientSettings();
        
        // Every field is saved as its current text, so an emptied field stores an empty string
        // rather than keeping the old value.
        clientSettings.getServerIp().setValue(IP.getText().toString());
        clientSettings.setFirstName(FirstName.getText().toString());
        clientSettings.setLastName(LastName.getText().toString());
        clientSettings.setTelephone(Phone.getText().toString());

	}
}
