/*
 * Describes one conditional exclusion rule: when every required setting holds its required value,
 * the listed values of other settings are hidden. apply checks the rule against the current
 * setting values and either pushes this rule's values into the setting or withdraws them. It keys
 * them by a random per-instance hash, so several rules can act on one setting independently.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class SettingBlackList {

    private ArrayMap<String, Integer> requiredValues;
    private ArrayMap<String, ArrayList<Integer>> blackValues;
    private int instanceHash;

    public SettingBlackList() {
        this.instanceHash = UUID.randomUUID().hashCode();
        this.requiredValues = new ArrayMap<String, Integer>();
        this.blackValues = new ArrayMap<String, ArrayList<Integer>>();
    }

    public void apply(GoProSetting s, Map<String, Number> settingValues) {
        if(hasBlackList(s.getKey())) {
            if (matchesRequired(settingValues)) {
                s.putBlackList(getInstanceHash(), getBlackValues(s.getKey()));
            } else {
                s.removeBlackList(getInstanceHash());
            }
        }
    }

    public boolean hasBlackList(String settingKey) {
        return blackValues.containsKey(settingKey);
    }

    /**
     * An empty requirement set always matches. A setting missing from the map fails the rule.
     * Values compare by intValue, so a current value of 2.7 matches a required 2.
     */
    public boolean matchesRequired(Map<String, Number> settingValues) {
        for(String settingId : requiredValues.keySet()) {
            if(!(settingValues.containsKey(settingId)
                    && settingValues.get(settingId).intValue() == requiredValues.get(settingId).intValue())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the stored list itself when present, so apply hands the setting that same list; an
     * unknown key gets a fresh empty list.
     */
    public ArrayList<Integer> getBlackValues(String settingKey) {
        return blackValues.containsKey(settingKey) ? blackValues.get(settingKey) : new ArrayList<Integer>();
    }

    public void putRequiredValue(String settingId, int value) {
        requiredValues.put(settingId, value);
    }

    public void putBlackValues(String settingKey, ArrayList<Integer> excluded){
        blackValues.put(settingKey, excluded);
    }

    public void addBlackValue(String settingKey, int value){
        if(!blackValues.containsKey(settingKey)){
            blackValues.put(settingKey, new ArrayList<Integer>());
        }
        blackValues.get(settingKey).add(value);
    }

    public int getInstanceHash() {
        return instanceHash;
    }
}
