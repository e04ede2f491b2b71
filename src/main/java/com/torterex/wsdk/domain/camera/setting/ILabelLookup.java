/*
 * Supplies replacement labels for settings and options; a null return tells the parser to keep the
 * JSON display name.
 */
package com.torterex.wsdk.domain.camera.setting;

public interface ILabelLookup {
    /**
     * Lookup that returns null for every id, so every JSON label is kept.
     */
    ILabelLookup EMPTY = new ILabelLookup() {
        @Override
        public String getSettingLabel(String settingId) {
            return null;
        }

        @Override
        public String getOptionLabel(String settingOptionId) {
            return null;
        }
    };

    String getSettingLabel(String settingId);
    String getOptionLabel(String settingOptionId);

}
