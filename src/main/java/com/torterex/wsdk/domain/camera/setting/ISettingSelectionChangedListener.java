/*
 * Callback for when a setting, identified by key, gets a new selected option.
 */
package com.torterex.wsdk.domain.camera.setting;

import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

public interface ISettingSelectionChangedListener {
    void onSelectionChanged(String settingKey, SettingOption selected);
}
