/*
 * Groups settings and commands under a labelled section, holding them by key in two ordered lists
 * that accept duplicates. Equality and hashing consider only the id and the label. Two sections
 * with the same id and label are therefore equal whatever keys they hold, and the hash stays
 * stable while keys are added.
 */
package com.torterex.wsdk.domain.camera.setting.model;

import java.util.ArrayList;
import java.util.List;

public class SettingSection {

    private final String id;
    private final String label;
    private final List<String> commandKeys;
    private final List<String> settingKeys;

    public SettingSection(String id, String label) {
        this.commandKeys = new ArrayList<>();
        this.settingKeys = new ArrayList<>();
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString(){
        return label;
    }

    public void addCommandKey(String key) {
        this.commandKeys.add(key);
    }
    public void addSettingKey(String key) {
        this.settingKeys.add(key);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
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
        SettingSection other = (SettingSection) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        return true;
    }
}
