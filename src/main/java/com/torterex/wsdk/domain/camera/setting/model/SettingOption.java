/*
 * Represents one selectable value of a setting: a display name, an integer value, an optional
 * operation string, and a widget type that starts as Select. Equality and hashing use only the
 * operation and the value, so the display name and widget type do not tell options apart.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import com.torterex.wsdk.domain.contract.IPickerOption;

public class SettingOption implements IPickerOption {
    private String operation;
    private String displayName;
    private int value;
    private WidgetType widgetType;

    /**
     * The no-argument option carries an empty name and value -1, which is the same number
     * GoProSetting.getSelectedValue returns when nothing is selected.
     */
    public SettingOption() {
        this("", -1);
    }
    public SettingOption(String displayName, int value) {
        this(displayName, value, null);

    }
    public SettingOption(String displayName, int value, String operation) {
        this.displayName = displayName;
        this.value = value;
        this.operation = operation;
        this.widgetType = WidgetType.Select;
    }

    public String getDisplayName() {
        return displayName;
    }
    public int getValue() {
        return value;
    }

    public void setWidgetType(WidgetType widgetType) { this.widgetType = widgetType; }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Override
    public String toString(){
        return displayName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((operation == null) ? 0 : operation.hashCode());
        result = prime * result + value;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SettingOption other = (SettingOption) obj;
        if (operation == null) {
            if (other.operation != null)
                return false;
        } else if (!operation.equals(other.operation))
            return false;
        if (value != other.value)
            return false;
        return true;
    }
}
