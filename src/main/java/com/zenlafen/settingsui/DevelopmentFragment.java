/*
 * Settings tab for an RTSP address, a minimum QP value and a buffer size, with its contents hidden
 * behind a code typed into a password field. onViewCreated fills the fields and wires the unlock
 * button. A matching code swaps the password panel for the contents panel; any other text clears
 * the field. save() writes the values back.
 */
package com.zenlafen.settingsui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlafen.ClientSettings;
import com.zenlafen.R;

public class DevelopmentFragment extends SettingsFragment {
	TextView rtspAddrField;
	TextView minField;
	TextView bufferField;
    /**
     * Static, so the buffer size is held in the class rather than in ClientSettings and lasts only
     * as long as the process. 10*1024 is 10240, the same figure shown as the field's hint.
     */
    public static int defaultBufferSize = 10*1024;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_settings_development,
				container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Read settings
        ClientSettings clientSettings = getClientSettings();
        
		// Development settings
        rtspAddrField = (EditText) view.findViewById(R.id.fldRtspAddr);
        bufferField = (EditText) view.findViewById(R.id.fldBuffer);
        minField = (EditText) view.findViewById(R.id.fldMin);
        
        rtspAddrField.setText(clientSettings.getRtspIp().getValue());
        minField.setText(""+clientSettings.getDefaultMinQp());
        bufferField.setHint("10240");
        bufferField.setText(""+defaultBufferSize);
        
        

        View button = view.findViewById(R.id.btnPass);
        button.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View arg0) {
            	try {
					String pass = readTextById(R.id.fldPass);
					// The code only changes which panel is visible; the fields are filled and
					// saved whether or not it matches.
					if(pass!=null && pass.equals("9999")){
		            	getView().findViewById(R.id.passwords).setVisibility(View.GONE);
		            	getView().findViewById(R.id.contents).setVisibility(View.VISIBLE);
					} else {
						writeTextById(R.id.fldPass, "");
					}
            	} catch(Exception e){}
            }

        });
        
        	
	}
	
	@Override
	public void save() {
        // Development settings
        ClientSettings clientSettings = getClientSettings();
        clientSettings.getRtspIp().setValue(rtspAddrField.getText().toString());

        // An empty field, or text that is not an int, restores the 10240 default.
        if(!bufferField.getText().toString().isEmpty()){
        	try {
        		DevelopmentFragment.defaultBufferSize = Integer.parseInt(bufferField.getText().toString());
        	} catch (NumberFormatException e) {
        		DevelopmentFragment.defaultBufferSize = 10*1024;
        	}
        } else {
        	DevelopmentFragment.defaultBufferSize = 10*1024;
        }
        // An empty minimum QP field leaves the stored values unchanged; otherwise the text is
        // passed to setAllMinQp as an int.
        if(!minField.getText().toString().isEmpty()){
            clientSettings.setAllMinQp(Integer.parseInt(minField.getText().toString()));
        }
        
   	}
}
