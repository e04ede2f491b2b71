/*
 * Serves as the base for the settings pages. It gives each page the hosting activity and its
 * ClientSettings, and it reads or writes text by view id. Those helpers return null or do nothing
 * when the page has no view yet, the id is absent, or the view is not a TextView. save is a no-op
 * that PagerAdapter.saveAll calls on every page.
 */
package com.zenlafen.settingsui;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zenlafen.BaseActivity;
import com.zenlafen.ClientSettings;

public class SettingsFragment extends Fragment {
    
  /**
   * Convenience functions to read/write text views.
   */

  public BaseActivity getBaseActivity() {
    return (BaseActivity) getActivity();
  }
  
  public ClientSettings getClientSettings() {
    // Needs the fragment to be attached; when it is not, getActivity returns null and this call
    // chain fails.
    return ((BaseActivity) getActivity()).getTmlApplication().client.getSettings();
  }
  
  protected String readText(View root, int id) {
    if (root == null) return null;
    View rootView = root.findViewById(id);
    if (rootView == null) return null;
    String old = null;
    if (rootView instanceof TextView)
      old = ((TextView) rootView).getText().toString();
    return old;
  }
  
  protected void writeText(View root, int id, String newText) {
    if (root == null) return;
    View rootView = root.findViewById(id);
    if (rootView == null) return;
    if (rootView instanceof TextView)
      ((TextView) rootView).setText(newText);
  }
  
  protected String readTextById(int id) {
    View root = getView();
    return readText(root, id);
  }
  
  protected void writeTextById(int id, String newText) {
    View root = getView();
    writeText(root, id, newText);
  }

  public void save() {}
}
