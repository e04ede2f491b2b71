/*
 * Receives changes to a setting's option list and its supported flag, plus selection changes.
 */
package com.torterex.wsdk.domain.camera.setting;

import com.torterex.wsdk.domain.camera.setting.model.SettingOption;

import java.util.List;

public interface ISettingObserver extends ISettingSelectionChangedListener {
    void onOptionsChanged(String settingKey, List<SettingOption> options);

    void onSupportedChanged(String settingKey, boolean supported);
}
