/*
 * Builds category, setting and option objects of caller-chosen types; SettingParser's private
 * factory implements it for its own models.
 */
package com.torterex.wsdk.domain.camera.setting;

public interface ISettingFactory<TSettingCategory, TSetting, TOption> {
    void setLabel(TSetting setting, String label);

    TOption createOption(TSetting setting, int value, String displayName);

    TSettingCategory createCategory(String key, String displayName);

    TSetting createSetting(String key, String url, String displayName);

    void setHint(TSetting setting, String hint);
}
