/*
 * Binds RTSPGoProFragment's three text fields and two checkboxes to their views. inject() finds
 * each id in the source, casts the view to the field's type and assigns it. reset() sets the same
 * five fields back to null. The fragment reaches inject() through ButterKnife.inject in
 * onCreateView.
 */
package com.zenlafen.settingsui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.zenlafen.R;

public class RTSPGoProFragment$$ViewInjector<T extends com.zenlafen.settingsui.RTSPGoProFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A missing id makes findRequiredView fail with the quoted field name, so a layout without one
    // of these views stops injection.
    view = finder.findRequiredView(source, R.id.rtsp_tab_path, "field 'RTSP_PATH'");
    target.RTSP_PATH = finder.castView(view, R.id.rtsp_tab_path, "field 'RTSP_PATH'");
    view = finder.findRequiredView(source, R.id.rtsp_tab_ssid, "field 'GOPRO_SSID'");
    target.GOPRO_SSID = finder.castView(view, R.id.rtsp_tab_ssid, "field 'GOPRO_SSID'");
    view = finder.findRequiredView(source, R.id.rtsp_tab_pass, "field 'GOPRO_PASS'");
    target.GOPRO_PASS = finder.castView(view, R.id.rtsp_tab_pass, "field 'GOPRO_PASS'");
    view = finder.findRequiredView(source, R.id.rtsp_tab_3g, "field 'FORCE_3G'");
    target.FORCE_3G = finder.castView(view, R.id.rtsp_tab_3g, "field 'FORCE_3G'");
    view = finder.findRequiredView(source, R.id.rtsp_tab_audio, "field 'EXTERNAL_AUDIO'");
    target.EXTERNAL_AUDIO = finder.castView(view, R.id.rtsp_tab_audio, "field 'EXTERNAL_AUDIO'");
  }

  public void reset(T target) {
    target.RTSP_PATH = null;
    target.GOPRO_SSID = null;
    target.GOPRO_PASS = null;
    target.FORCE_3G = null;
    target.EXTERNAL_AUDIO = null;
  }
}
