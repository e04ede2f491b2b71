/*
 * Holds a command entry identified by a string key, with optional input constraints (a minimum and
 * maximum length and a validation pattern) and the network types it applies to, which start as an
 * empty array. Visibility changes arrive through the inherited setVisible, and toString yields the
 * display name so the command shows by name in lists.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

public class GpCommand extends GpCommandBase {
    private final String key;
    private int minLength;
    private int maxLength;
    private String validationRegex;
    private GpNetworkType[] networkTypes;

    public GpCommand(String key, String displayName) {
        super(displayName);
        this.networkTypes = new GpNetworkType[0];
        this.key = key;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }


    @Override
    public void notifyVisibilityChanged(){
        for (ISettingObserver observer : mObservers) {
        }
    }

    public String getKey() { return key; }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setValidationRegex(String validationRegex) {
        this.validationRegex = validationRegex;
    }
}
