/*
 * Shared base for settings and commands that keeps the display name, widget type, precedence and
 * visibility. It inherits from android.database.Observable the observer list that subclasses walk
 * when they notify. New instances start visible with a Select widget.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.database.Observable;

import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

public abstract class GpCommandBase extends Observable<ISettingObserver>{
    protected boolean visible;
    protected WidgetType widgetType;
    protected int precedence;
    protected String displayName;

    public GpCommandBase(String displayName) {
        this.widgetType = WidgetType.Select;
        this.visible = true;
        this.displayName = displayName;
    }

    public WidgetType getWidgetType() { return widgetType; }
    public void setWidgetType(WidgetType widgetType) {
        this.widgetType = widgetType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setPrecedence(int precedence) {
        this.precedence = precedence;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Only a real change of value stores it and calls notifyVisibilityChanged, so repeated calls
     * with the same value stay silent.
     */
    public void setVisible(boolean visibilityOverride) {
        if(this.visible != visibilityOverride){
            this.visible = visibilityOverride;
            notifyVisibilityChanged();
        }
    }

    public abstract void notifyVisibilityChanged();
}
