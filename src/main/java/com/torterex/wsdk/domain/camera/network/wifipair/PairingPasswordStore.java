/*
 * Keeps one password per camera SSID in the app's default shared preferences, stored as a string
 * set under a single key where each element is "ssid,password". Nothing is cached: savePassword
 * reloads the whole set into a map, adds or replaces one entry, and writes the full set back.
 */
package com.torterex.wsdk.domain.camera.network.wifipair;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.util.ArrayMap;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class PairingPasswordStore {
	private SharedPreferences preferences;

	public PairingPasswordStore(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		Map<String, String> passwords = loadPasswords();
		for (Map.Entry<String, String> password : passwords.entrySet()) {
		}
	}

	/**
	 * This will save the password associated with a cameraSSID.
	 * 
	 * @param cameraSSID
	 *            The camera SSID to save the password with.
	 * @param password
	 *            The password associated with the camera.
	 */
	public void savePassword(String cameraSSID, String password) {
		Map<String, String> passwordMap = loadPasswords();
		// put replaces any earlier password for the same SSID, so each SSID keeps at most one
		// password. For example, saving "cam1"/"b" over "cam1"/"a" leaves only "cam1,b".
		passwordMap.put(cameraSSID, password);
		savePasswords(passwordMap);
	}

	/**
	 * This will load the password map.
	 * 
	 * @return Map<String,String> a map of the passwords
	 */
	private Map<String, String> loadPasswords() {
		Map<String, String> passwordMap = new ArrayMap<String, String>();
		Set<String> passwordSet = preferences.getStringSet("pref_key_hero_4_passwords", new HashSet<String>());
		for (String passwordData : passwordSet) {
			// Only elements that split into exactly two parts are kept. "cam1,abc" gives two parts
			// and loads; "cam1,a,b" gives three parts and is dropped. "cam1," splits to just
			// ["cam1"], because split drops trailing empty strings, and is also dropped.
			String[] split = passwordData.split(",");
			if (split.length == 2) {
				String cameraSSID = split[0];
				String password = split[1];
				passwordMap.put(cameraSSID, password);
			}
		}
		return passwordMap;
	}

	/**
	 * This will save the passwords.
	 * 
	 * @param passwords
	 *            The passwords to save.
	 */
	private void savePasswords(Map<String, String> passwords) {
		Set<String> passwordSet = new HashSet<>();
		for (Map.Entry<String, String> password : passwords.entrySet()) {
			String cameraSSID = password.getKey();
			String cameraPass = password.getValue();

			StringBuilder builder = new StringBuilder();
			builder.append(cameraSSID);
			builder.append(",");
			builder.append(cameraPass);
			String passwordData = builder.toString();
			passwordSet.add(passwordData);
		}
		// The new set replaces the stored one as a whole. apply commits to memory at once and
		// writes to disk in the background.
		preferences.edit().putStringSet("pref_key_hero_4_passwords", passwordSet).apply();
	}
}
