/*
 * Hosts the settings screen as six tab pages in a ViewPager and also keeps injected view fields
 * for a single settings form. onCreate builds the toolbar, the tabs and the pager, and keeps tabs
 * and pages in step in both directions. The save menu item asks every page to save, then closes.
 * OnClickStartRegister copies the form's values into the shared ClientSettings and the static
 * pipeLimit, then finishes. The advanced toggle flips a flag on the application object, and that
 * flag decides which advanced views are visible. Pressing back asks for confirmation and leaves
 * only once a first name is stored.
 */
package com.zenlafen.settingsui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.zenlafen.BaseActivity;
import com.zenlafen.ClientSettings;
import com.zenlafen.QualitiesActivity;
import com.zenlafen.R;

public class SettingsActivity2 extends BaseActivity {
  
  /**
   * Kept so the save menu item can reach the adapter that onCreate created.
   */
  PagerAdapter pagerAdapter;
	/**
	 * Static, so the value is shared across instances and outlives this activity; it starts at 10
	 * * 1024 = 10240 and only OnClickStartRegister rewrites it.
	 */
	public static int pipeLimit = 10 * 1024;

	public class PagerAdapter extends FragmentStatePagerAdapter {
    
    /**
     * Each adapter builds its page objects once, and getItem returns that same object for a
     * position, so saveAll reaches the fragments actually shown; this order must match the tab
     * order in onCreate, because both sides use the same index.
     */
    SettingsFragment[] fragments = new SettingsFragment[] {
        new BaseFragment(),
        new BroadcastFragment(),
        new AudioFragment(),
        new RTSPGoProFragment(),
			  new AdvancedFragment(),
        new DevelopmentFragment(),
    };

    public PagerAdapter(FragmentManager fm) {
      super(fm);
    } 
    
    @Override
    public Fragment getItem(int position) {
      return fragments[position];
    }

    @Override
    public int getCount() {
      return fragments.length;
    }
    
    /**
     * Calls save on every page in array order; a page that keeps the base no-op save writes
     * nothing.
     */
    void saveAll() {
      for (int i = 0; i < fragments.length; ++ i) {
        fragments[i].save();
      }
    }
  }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings2);
		
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.settings_label);
		setSupportActionBar(toolbar);
		
    final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
    tabLayout.addTab(tabLayout.newTab().setText(R.string.Base));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.LiveBroadcast));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.Audio));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.RTSP_GOPRO));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.Advanced));
    tabLayout.addTab(tabLayout.newTab().setText(R.string.Development));
    tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
    
    final ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
    // A limit of 10 is larger than the six pages, so the pager creates every page up front and
    // never tears one down when it goes off screen.
    viewPager.setOffscreenPageLimit(10);
    final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
    pagerAdapter = adapter;
    viewPager.setAdapter(adapter);
    // Swiping the pager selects the matching tab, and the listener below moves the pager when a
    // tab is tapped, so position i means the same page on both sides.
    viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
      @Override
      public void onTabSelected(TabLayout.Tab tab) {
        viewPager.setCurrentItem(tab.getPosition());
      }

      @Override
      public void onTabUnselected(TabLayout.Tab tab) {
      }

      @Override
      public void onTabReselected(TabLayout.Tab tab) {
      }
    });
	}
	
	// UI Components.
  @InjectView(R.id.textView_version)  TextView textViewVersion;
  @InjectView(R.id.tableRow_ipSettings)   TableRow tableRowIP;
  @InjectView(R.id.editText_IP)   TextView IP;
  @InjectView(R.id.editText_firstName)    TextView FirstName;
  @InjectView(R.id.editText_lastName) TextView LastName;
  @InjectView(R.id.editText_phoneNumber)  TextView Phone;
  @InjectView(R.id.editText_rtspIP)  TextView RTSP_IP;

  @InjectView(R.id.button_editQualities)  ImageView mButtonEditQualities;
  @InjectView(R.id.button_advanceSettings) Button mButtonAdvancedSettings;
  @InjectView(R.id.checkBox_forceBitrate) CheckBox mCheckBoxForceBitrate;
  @InjectView(R.id.checkBox_removeNoise) CheckBox mCheckBoxRemoveNoise;
  @InjectView(R.id.checkBox_toggleOsdDebugText) CheckBox mCheckBoxOSDDebugText;
  @InjectView(R.id.checkBox_recordLocally) CheckBox mCheckBoxRecordLocally;
  @InjectView(R.id.checkbox_fpsHardLimit) CheckBox mCheckBoxFPSHardLimit;
  @InjectView(R.id.numberPicker_maxRecordingSize) NumberPicker mNumberPickerMaxRecordingSize;
  @InjectView(R.id.checkBox_recordRawCamera) CheckBox mCheckBoxRecordRawCamera;
  @InjectView(R.id.editText_limiter) TextView mPipeLimit;
  @InjectView(R.id.checkBox_forceALawAudioEncoding) CheckBox mCheckForceALawAudioEncoding;

	/**
	 * Shows or hides the advanced settings views.
	 */
	private void refreshAdvancedViews() {
		// Reads the flag from the application object, so its value lasts beyond this activity.
		final boolean show = getTmlApplication().alwaysAdvanced;
    mButtonEditQualities.setVisibility(show ? View.VISIBLE : View.GONE);
		tableRowIP.setVisibility(show ? View.VISIBLE : View.GONE);
		mCheckBoxOSDDebugText.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	@OnCheckedChanged(R.id.checkBox_recordLocally)
	void OnCheckChangedRecordLocally(boolean checked) {
	  // Raw camera recording can only be toggled while local recording is on; unchecking disables
	  // the raw box but leaves its checked state, which OnClickStartRegister still saves.
	  mCheckBoxRecordRawCamera.setEnabled(checked);
	}
	
	@OnCheckedChanged(R.id.checkBox_forceALawAudioEncoding)
	void OnCheckChangedForceALawAudioEncoding(boolean checked) {
		mCheckForceALawAudioEncoding.setEnabled(checked);
	}

	@OnClick(R.id.button_advanceSettings)
	void OnClickAdvancedSettings() {
		// When advanced mode is already on, one tap turns it off at once; turning it on goes
		// through the password dialog below.
		if (getTmlApplication().alwaysAdvanced) {
			getTmlApplication().alwaysAdvanced = false;
			refreshAdvancedViews();
			return;
		}

		final EditText passwordField = new EditText(this);

		// Cancelling or entering a wrong password closes the dialog and leaves the flag off; only
		// an exact match of the typed text turns it on and refreshes the views.
		final AlertDialog builder = new AlertDialog.Builder(this)
				.setTitle("Please enter password").setView(passwordField)
				.setCancelable(true)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (passwordField.getText().toString().equals("2012")) {
							getTmlApplication().alwaysAdvanced = true;
							refreshAdvancedViews();
						}
					}
				}).create();
		builder.show();

	}

	@OnClick(R.id.button_ok)
	void OnClickStartRegister(View v) {

		// Values are written straight into the live ClientSettings object as each one is read, so
		// if a later step throws, the values written before it stay stored.
		ClientSettings set = getTmlApplication().client.getSettings();
		CharSequence text;

		CharSequence temp = IP.getText();
		set.getServerIp().setValue(temp.toString());

		text = FirstName.getText();
		set.setFirstName(text.toString());

		text = LastName.getText();
		set.setLastName(text.toString());

		text = Phone.getText();
		set.setTelephone(text.toString());

		text = RTSP_IP.getText();
		set.getRtspIp().setValue(text.toString());

		set.setForceBitrate(mCheckBoxForceBitrate.isChecked());
		set.setRemoveNoise(mCheckBoxRemoveNoise.isChecked());
		set.getShowOsdText().setValue(mCheckBoxOSDDebugText.isChecked());
		set.getShouldRecordLocally().setValue(mCheckBoxRecordLocally.isChecked());
		set.getRecordRawCamera().setValue(mCheckBoxRecordRawCamera.isChecked());
		set.getHardLimitFps().setValue(mCheckBoxFPSHardLimit.isChecked());
		// The picker's value is used as an index into its displayed labels, and that label is
		// parsed as an int; for example, with labels 100, 200, 500 and minimum 0, value 1 stores
		// 200. A label that is not a decimal number throws NumberFormatException here.
		set.getMaxRecordingSize().setValue(Integer.valueOf(mNumberPickerMaxRecordingSize.getDisplayedValues()[mNumberPickerMaxRecordingSize.getValue()]));
		// Empty text, or text that is not a decimal int, restores the default of 10240.
		if (!mPipeLimit.getText().toString().isEmpty())
		  try {
		    // For example, "4096" sets 4096; parseInt accepts a leading minus sign, so a negative
		    // value is stored as typed.
		    pipeLimit = Integer.parseInt(mPipeLimit.getText().toString());
		  } catch (NumberFormatException e) {
		    pipeLimit = 10 * 1024;
		  }
		else
		  pipeLimit = 10 * 1024;
		
		set.getForceAlaw().setValue(mCheckForceALawAudioEncoding.isChecked());
		
		// The settings object was changed in place, so nothing is handed back to the caller when
		// the screen closes.
		finish();
	}

	@OnClick(R.id.button_editQualities)
	void OnClickEditQualities() {
		// Opens the qualities editor on top of this screen; this activity stays on the back stack
		// underneath.
		Intent intent = new Intent(this, QualitiesActivity.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Saves every page and closes without the discard prompt that the back button shows.
		if (item.getItemId() == R.id.menu_item_save) {
		  pagerAdapter.saveAll();
		  finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Yes leaves only if ClientSettings holds a first name; otherwise it shows a toast and
		// stays. No just dismisses the dialog.
		DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if (getTmlApplication().client.getSettings().getFirstName() == null) {
						Toast.makeText(SettingsActivity2.this, "Please save current settings first", Toast.LENGTH_SHORT)
								.show();
					} else {
						// Calls the superclass back behaviour directly, because calling this
						// class's onBackPressed would open the dialog again.
						SettingsActivity2.super.onBackPressed();
					}
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Discard all changes?").setPositiveButton("Yes", l)
				.setNegativeButton("No", l).create().show();

	}
}
