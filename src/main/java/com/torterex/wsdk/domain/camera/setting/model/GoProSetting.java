/*
 * Models one camera setting as a list of options, the selected option, and black lists that hide
 * some option values. SettingBlackList instances push their excluded values into blackValuesByKey
 * through putBlackList and take them back through removeBlackList, keyed by their own instance
 * hash. getAvailableOptions then filters the options against the union of all those lists.
 * Observers in the inherited observable list hear about selection, option and visibility changes,
 * each sent with this setting's key.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.util.SparseArray;

import com.torterex.wsdk.domain.camera.setting.ISettingObserver;

import java.util.ArrayList;
import java.util.Iterator;

public class GoProSetting extends GpCommandBase {

    protected String operation;
    protected String fallbackValue;
    protected SettingOption selectedOption;
    // Black-listed values, keyed by the hash of the black list that produced them
    private SparseArray<ArrayList<Integer>> blackValuesByKey;
    protected ArrayList<SettingOption> options;
    private final String key;

    public GoProSetting(String key, String displayName, String operation, int precedence) {
        super(displayName);
        this.blackValuesByKey = new SparseArray<>();
        this.options = new ArrayList<SettingOption>();
        this.operation = operation;
        this.key = key;
        this.precedence = precedence;
    }

    public void notifyValueChanged(){
        for (ISettingObserver observer : mObservers) {
            observer.onSelectionChanged(key, selectedOption);
        }
    }

    @Override
    public void notifyVisibilityChanged(){
        for (ISettingObserver observer : mObservers) {
            observer.onSupportedChanged(key, visible);
        }
    }

    public void notifyOptionsChanged() {
        ArrayList<SettingOption> filtered = getAvailableOptions();
        for (ISettingObserver observer : mObservers) {
            observer.onOptionsChanged(key, filtered);
        }
    }

    public String getKey() { return key; }

    /**
     * A read-only setting with no options shows fallbackValue; every other case shows the selected
     * option's name. Both paths give an empty string rather than null.
     */
    public String getDisplayValue() {
        if(widgetType == WidgetType.Readonly && options.size() == 0) {
            return fallbackValue == null ? "" : fallbackValue;
        }
        return selectedOption == null ? "" : selectedOption.getDisplayName();
    }

    public int getSelectedValue() {
        return selectedOption == null ? -1 : selectedOption.getValue();
    }

    /**
     * Returns early when the value is already selected. If no option carries the value and the
     * option list is empty, observers are still notified with the unchanged selection, which may
     * be null. With a non-empty list and no match, nothing happens. For example, with options 1
     * and 2 and 2 selected, selectByValue(1) switches and notifies, and selectByValue(7) does
     * nothing.
     */
    public void selectByValue(int value) {
        if(selectedOption != null && selectedOption.getValue() == value){
            // Selection unchanged
            return;
        }

        SettingOption found = null;
        for(SettingOption o : options){
            if(o.getValue() == value){
                found = o;
                break;
            }
        }

        if (found != null){
            setSelected(found);
        }
        else if(options.isEmpty()) {
            notifyValueChanged();
        }
    }

    private void setSelected(SettingOption option) {
        if (option != selectedOption) {
            selectedOption = option;
            notifyValueChanged();
        }
    }

    /**
     * Builds a new list in option order and drops an option when its value appears in any active
     * black list, so options {1,2,3} with lists [2] and [3] leave only 1.
     */
    public ArrayList<SettingOption> getAvailableOptions() {
        ArrayList<SettingOption> allowed = new ArrayList<SettingOption>();
        ArrayList<Integer> blackValues = getBlackValues();
        for (SettingOption option : options) {
            if (!blackValues.contains(option.getValue())) {
                allowed.add(option);
            }
        }
        return allowed;
    }

    public void addOption(SettingOption option) {
        options.add(option);
    }

    /**
     * Concatenates the lists without removing duplicates, so a value excluded by two black lists
     * appears twice.
     */
    public ArrayList<Integer> getBlackValues() {
        ArrayList<Integer> combinedBlackValues = new ArrayList<Integer>();
        for(int i = 0; i < blackValuesByKey.size(); i++) {
            combinedBlackValues.addAll(blackValuesByKey.valueAt(i));
        }
        return combinedBlackValues;
    }

    void removeBlackList(int instanceHash) {
        blackValuesByKey.remove(instanceHash);
    }

    void putBlackList(int instanceHash, ArrayList<Integer> values) {
        blackValuesByKey.put(instanceHash, values);
    }
    /**
     * Webview settings stay visible regardless of their options. Other types are visible only
     * while at least one option survives the black lists, and setVisible notifies observers only
     * when this flips.
     */
    public void updateVisibility(){
        setVisible(widgetType == WidgetType.Webview || getAvailableOptions().size() > 0);
    }

    @Override
    public String toString(){
        return displayName;
    }

    public String getOperation() {
        return operation;
    }
}
