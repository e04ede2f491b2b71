/*
 * Builds the grouped setting list for camera models below 12 from two bundled JSON raw resources
 * chosen by model and firmware version. The model file lays out sections and their items. The
 * filters file has a master_settings block that defines shared settings with their option values,
 * and a dynamic_settings block that feeds the blacklist parser. getSettings opens both streams,
 * and parseSettings turns them into sections through a factory that builds the setting, option and
 * section objects. Empty sections are then dropped and every setting's visibility is refreshed.
 * Labels come from a static table of string resources when a key is listed there, otherwise from
 * the JSON.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.GpVersion;
import com.torterex.wsdk.domain.camera.constants.CameraSettingSectionEnum;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;
import com.torterex.wsdk.domain.camera.setting.ISettingFactory;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;
import com.torterex.wsdk.domain.camera.setting.model.SettingOption;
import com.torterex.wsdk.domain.camera.setting.model.SettingSection;
import com.torterex.wsdk.domain.camera.setting.model.WidgetType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacySettingParser
{
    public static final String TAG = LegacySettingParser.class.getSimpleName();

    private final Context context;
    /**
     * Model number that selects the raw resources; models 12 and above get no settings or
     * blacklist from this class.
     */
    private final int cameraModel;
    private final ILabelLookup labelLookup;
    /**
     * Firmware version; may be null, which selects the pre-1.25.0 resources for models outside the
     * explicit switch cases.
     */
    private final GpVersion version;

    /**
     * Shared by all instances and filled once when the class loads. This initializer must run
     * before the static block below, because buildLabelIds adds to this same map and would
     * otherwise fail on null.
     */
    @SuppressWarnings("ConstantConditions")
    private static Map<String, Integer> labelIds = new ArrayMap<>();

    static {
        // Reassigns the map to itself, since buildLabelIds fills and returns the instance created
        // above.
        labelIds = buildLabelIds();
    }

    public LegacySettingParser(Context context, int cameraModel, GpVersion version)
    {
        this.context = context;
        this.cameraModel = cameraModel;
        this.version = version;
        // Maps a setting key listed in labelIds to its localized string and returns null for any
        // other key; option keys always get null.
        labelLookup = new ILabelLookup()
        {
            @Override
            public String getSettingLabel(String settingKey)
            {
                return labelIds.containsKey(settingKey) ? LegacySettingParser.this.context.getString(labelIds.get(settingKey)) : null;
            }

            @Override
            public String getOptionLabel(String optionKey)
            {
                return null;
            }
        };
    }

    /**
     * Returns an empty map for models 12 and above. Otherwise it loads all sections, keeping every
     * setting through a filter that accepts all, then refreshes each setting's visibility.
     */
    public Map<SettingSection, ArrayList<GoProSetting>> getSettings()
    {
        Map<SettingSection, ArrayList<GoProSetting>> settings = new ArrayMap<>();
        if (cameraModel < 12)
        {
            settings = loadSections(labelLookup, new GPCommon.Filter<GoProSetting>()
            {
                @Override
                public boolean accept(GoProSetting item)
                {
                    return true;
                }

            });
            prepareSettings(settings);
        }
        return settings;
    }

    /**
     * Concatenates the sections' lists in the map's iteration order. For a map from loadSections
     * that is the model file order, since parseSettings builds a LinkedHashMap.
     */
    public List<GoProSetting> flattenSettings(Map<SettingSection, ArrayList<GoProSetting>> settings)
    {
        ArrayList<GoProSetting> allSettings = new ArrayList<>();
        for (ArrayList<GoProSetting> groupSettings : settings.values())
        {
            allSettings.addAll(groupSettings);
        }
        return allSettings;
    }

    private Map<SettingSection, ArrayList<GoProSetting>> loadSections(ILabelLookup labelLookup,
            GPCommon.Filter<GoProSetting> filter)
    {
        InputStream modelInput = null;
        InputStream filters = null;
        try
        {
            // If opening a resource throws, the exception is printed and that stream stays null; a
            // null model stream makes parseSettings return an empty map. The model is opened
            // first, so a failure there also leaves filters unopened.
            modelInput = openModelResource();
            filters = openFiltersResource();

        } catch (IOException e)
        {
            e.printStackTrace();
        }

        // The factory builds the concrete section, setting and option objects; parseSettings and
        // its helpers only decide what to create and in which order.
        Map<SettingSection, ArrayList<GoProSetting>> settings = parseSettings(modelInput, filters, new ISettingFactory<SettingSection, GoProSetting, SettingOption>()
        {
            @Override
            public SettingOption createOption(GoProSetting setting, int value, String optionLabel)
            {
                return newOption(setting, value, optionLabel);
            }

            @Override
            public void setLabel(GoProSetting setting, String displayName)
            {
                applySetLabel(setting, displayName);
            }

            @Override
            public SettingSection createCategory(String name, String label)
            {
                return newSection(name, label);
            }

            @Override
            public GoProSetting createSetting(String nameValue, String name, String label)
            {
                return newSetting(nameValue, name, label);
            }

            @Override
            public void setHint(GoProSetting setting, String widget)
            {
                applyHint(setting, widget);
            }

            public GoProSetting newSetting(String nameValue, String name, String label) {
                // Every caller in this class passes the same string as nameValue and name: the id
                // for inline items and the url for master settings.
                return new GoProSetting(nameValue, label, name, 0);
            }

            public SettingOption newOption(GoProSetting setting, int value, String optionLabel) {
                // Each option inherits its setting's operation and is attached to the setting as
                // it is created, so callers can ignore the returned option.
                SettingOption option = new SettingOption(optionLabel, value);
                option.setOperation(setting.getOperation());
                setting.addOption(option);
                return option;
            }

            public void applyHint(GoProSetting setting, String widget) {
                // Only options already added get the widget type. Master-setting options exist
                // before parseItems calls setHint, so they all receive it.
                WidgetType widgetType = WidgetType.fromString(widget);
                setting.setWidgetType(widgetType);
                for (SettingOption option : setting.getAvailableOptions())
                    option.setWidgetType(widgetType);
            }

            public void applySetLabel(GoProSetting setting, String displayName) {
                setting.setDisplayName(displayName);
            }

            public SettingSection newSection(String name, String value) {
                // The section's kind comes from lookupSection on the JSON id, and its label is the
                // resolved label passed in.
                return new SettingSection(CameraSettingSectionEnum.lookupSection(name), value);
            }
        });

        // Empty sections are collected and removed after the loop, because removing from the map
        // while iterating its key set throws ConcurrentModificationException. Replacing the value
        // of an existing key with put is allowed during iteration.
        Set<SettingSection> sectionsToRemove = new HashSet<>();
        for (SettingSection section : settings.keySet())
        {
            // filter
            settings.put(section, GPCommon.filter(settings.get(section), filter));

            // if anything left, keep
            if (settings.get(section).isEmpty())
            {
                // A section ends up here if its items array was empty in the model file or if the
                // filter rejected all of its settings.
                sectionsToRemove.add(section);
            }
        }
        for (SettingSection section : sectionsToRemove)
        {
            settings.remove(section);
        }
        return settings;
    }


    /**
     * apply dynamic visibility
     */
    public void prepareSettings(Map<SettingSection, ArrayList<GoProSetting>> sectionedSettings)
    {
        // Visits every setting in every section; how visibility is decided is left to
        // updateVisibility.
        for (ArrayList<GoProSetting> settings : sectionedSettings.values())
        {
            for (GoProSetting setting : settings)
            {
                setting.updateVisibility();
            }
        }
    }

    private InputStream openModelResource() throws IOException
    {
        int modelResourceId = 0;
        // Models 2 to 4 share one model file but each gets its own filters file in
        // openFiltersResource. Model 10 shares the indo model file with older firmware in the
        // default case.
        switch (cameraModel)
        {
            case 1:
                modelResourceId = R.raw.model_hd2;
                break;
            case 2:
            case 3:
            case 4:
                modelResourceId = R.raw.model_mav;
                break;
            case 10:
                modelResourceId = R.raw.model_indo;
                break;
            // Any other model number, such as 11, is chosen by firmware. A null version, or one
            // that compares below 1.25.0 (such as 1.24.9), takes model_indo, while 1.25.0 or
            // 1.30.0 takes the phase2 file.
            default:
                // check fw version
                if (version == null || version.compareVersions(new GpVersion(1, 25, 0)) < 0)
                {
                    modelResourceId = R.raw.model_indo;
                }
                else
                {
                    modelResourceId = R.raw.model_indo_bawa_phase2;
                }
                break;
        }

        return context.getResources().openRawResource(modelResourceId);
    }

    private InputStream openFiltersResource() throws IOException
    {
        int filterResourceId = 0;
        switch (cameraModel)
        {
            case 1:
                filterResourceId = R.raw.filters_hd2;
                break;
            case 2:
                filterResourceId = R.raw.filters_mav_shores;
                break;
            case 3:
                filterResourceId = R.raw.filters_mav_blacks;
                break;
            case 4:
                filterResourceId = R.raw.filters_mav_todos;
                break;
            case 10:
                filterResourceId = R.raw.filters_indo_uluwatu;
                break;
            // Same firmware rule as openModelResource: no version or one below 1.25.0 gives
            // filters_indo_bawa, otherwise the phase2 filters.
            default:

                // check fw version
                if (version == null || version.compareVersions(new GpVersion(1, 25, 0)) < 0)
                {
                    filterResourceId = R.raw.filters_indo_bawa;
                }
                else
                {
                    filterResourceId = R.raw.filters_indo_bawa_phase2;
                }
                break;
        }

        return context.getResources().openRawResource(filterResourceId);
    }

    /**
     * Same model gate as getSettings: models 12 and above get an empty list. The result may be
     * null when the filters file cannot be read or parsed, because SettingBlackListParser returns
     * null on those errors.
     */
    public ArrayList<SettingBlackList> getBlackList()
    {
        ArrayList<SettingBlackList> blackList = new ArrayList<>();
        if (cameraModel < 12)
        {
            blackList = loadBlackList();
        }
        return blackList;
    }

    ArrayList<SettingBlackList> loadBlackList()
    {
        InputStream filters = null;
        try
        {
            // Opens a stream of its own; an IOException is printed and leaves it null, which
            // parseBlackLists turns into an empty list.
            filters = openFiltersResource();
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        SettingBlackListParser parser = new SettingBlackListParser();
        return parser.parseBlackLists(filters);
    }

    /*
     * Builds the setting sections from the model json; items with a SETTING_REF are
     * resolved against the "master_settings" block of the filters json, the others
     * are created inline.
     */
    public <TSetting, TOption> Map<SettingSection, ArrayList<TSetting>> parseSettings(InputStream jsonAppStream, InputStream jsonSettingStream, ISettingFactory<SettingSection, TSetting, TOption> factory)
    {
        // The LinkedHashMap keeps sections in the order of the model array; a null model stream
        // returns it empty.
        LinkedHashMap<SettingSection, ArrayList<TSetting>> settingSections = new LinkedHashMap<>();
        if (jsonAppStream != null)
        {
            String modelFile = GPStreamUtil.streamToString(jsonAppStream);
            if (modelFile != null)
            {
                // load master settings from the filters file,
                Map<String, TSetting> masterSettings = parseMasterSettings(jsonSettingStream, factory);

                // Master settings are parsed before the model so that SETTING_REF items can be
                // looked up. A JSONException anywhere in the model discards the sections already
                // built and returns null, whereas a bad filters file only cuts master settings
                // short.
                try
                {
                    JSONArray model = new JSONArray(modelFile);
                    for (int i = 0; i < model.length(); i++)
                    {
                        // Non-object entries are skipped; a category object carries an id, an
                        // optional label and an items array.
                        JSONObject categoryNode = model.optJSONObject(i);
                        if (categoryNode != null)
                        {
                            String sectionKey = categoryNode.optString("id");
                            if (sectionKey != null)
                            {
                                // apply label override between section id and label
                                String label = getLabel(sectionKey, categoryNode);
                                SettingSection section = factory.createCategory(sectionKey, label);

                                // handle items inside section
                                ArrayList<TSetting> settings = parseItems(categoryNode, factory, masterSettings);
                                if (settings != null)
                                {
                                    // Keyed by section object. A section with an empty items array
                                    // is still added here, and loadSections removes it later.
                                    settingSections.put(section, settings);
                                }
                            }
                        }
                    }
                } catch (JSONException e)
                {
                    Log.debug(TAG, "Error loading JsonArray from String");
                    return null;
                }
            }
        }
        return settingSections;
    }

    /**
     * Returns one setting per item, in array order. An item whose SETTING_REF names a master
     * setting reuses that shared object and relabels it from the item. Two items with the same ref
     * therefore add the same instance twice, and the later item's label and hint win.
     */
    private <TSettingCategory, TSetting, TOption> ArrayList<TSetting> parseItems(JSONObject categoryNode,
            ISettingFactory<TSettingCategory, TSetting, TOption> factory,
            Map<String, TSetting> masterSettings)
    {
        ArrayList<TSetting> settings = new ArrayList<>();
        JSONArray itemA = categoryNode.optJSONArray("items");
        for (int ii = 0; ii < itemA.length(); ii++)
        {
            JSONObject item = itemA.optJSONObject(ii);
            String settingRef = item.optString("SETTING_REF");

            // we may or may not have a settingRef
            TSetting setting = null;
            if (!TextUtils.isEmpty(settingRef))
            {
                setting = masterSettings.get(settingRef);
                if (setting != null)
                {
                    String itemKey = settingRef;
                    // The label lookup uses the ref as its key, so a ref listed in labelIds gets
                    // its resource string regardless of the item's own label.
                    String label = getLabel(itemKey, item);
                    factory.setLabel(setting, label);
                }
            }

            // Covers both an empty SETTING_REF and a ref missing from master settings. The inline
            // setting takes its label straight from the item and bypasses labelIds.
            if (setting == null)
            {
                // we didn't get a setting ref, so the setting is defined inline
                setting = factory.createSetting(item.optString("id"), item.optString("id"), item.optString("label"));
            }

            // applies the widget type
            String type = item.optString("type");

            if (!TextUtils.isEmpty(type))
            {
                factory.setHint(setting, type);
            }

            settings.add(setting);
        }
        return settings;
    }

    /**
     * parse the master settings from the filters json. this defines our settings
     * option values and keys.
     */
    private <TSettingCategory, TSetting, TOption> Map<String, TSetting> parseMasterSettings(InputStream filtersInput, ISettingFactory<TSettingCategory, TSetting, TOption> factory)
    {
        // Keyed by the master_settings property names, which items refer to through SETTING_REF.
        Map<String, TSetting> masterSettings = new ArrayMap<>();
        String json = GPStreamUtil.streamToString(filtersInput);

        if (json != null)
        {
            try
            {
                // A JSONException stops the loop, and the entries parsed so far are returned.
                JSONObject filters = new JSONObject(json);
                JSONObject masterSet = filters.optJSONObject("master_settings");
                JSONArray keys = masterSet.names();
                for (int i = 0; i < keys.length(); i++)
                {
                    String key = keys.getString(i);
                    JSONObject masterSetting = masterSet.optJSONObject(key);
                    if (masterSetting != null)
                    {
                        masterSettings.put(key, parseMasterSetting(masterSetting, key, factory));
                    }
                }
            } catch (JSONException e)
            {
                // nothing to do
            }
        }
        return masterSettings;
    }

    /**
     * Builds one setting named by its url, labels it through getLabel with the master key, and
     * adds an option for each integer in values. An option's label is the string at the same index
     * in keys, or empty when keys is shorter: values [0, 1] with keys ["OFF"] give the options
     * (OFF, 0) and ("", 1).
     */
    private <TSettingCategory, TSetting, TOption> TSetting parseMasterSetting(JSONObject masterSetting, String key, ISettingFactory<TSettingCategory, TSetting, TOption> factory)
    {
        // setting name is the url
        String url = masterSetting.optString("url");
        TSetting setting = factory.createSetting(url, url, getLabel(key, masterSetting));

        // add options (if any) -- note that the value is always an int,
        // e.g. keys=OFF, value=0
        JSONArray values = masterSetting.optJSONArray("values");
        if (values != null)
        {
            JSONArray keys = masterSetting.optJSONArray("keys");

            for (int i = 0; i < values.length(); i++)
            {
                // optInt gives -1 for an entry that cannot be read as an int, and -1 is skipped,
                // so a literal -1 value also produces no option.
                int value = values.optInt(i, -1);
                if (value != -1)
                {
                    String optionLabel;
                    if (keys.length() > i)
                    {
                        optionLabel = keys.optString(i);
                    } else
                    {
                        optionLabel = "";
                    }

                    factory.createOption(setting, value, optionLabel);
                }
            }
        }
        return setting;
    }

    /**
     * A key in labelIds always wins over the node's own label, and the resource is looked up
     * through the instance context.
     */
    private String getLabel(String key, JSONObject node)
    {
        String label;
        if (labelIds != null && labelIds.get(key) != null)
        {
            label = context.getString(labelIds.get(key));
        } else
        {
            label = node.optString("label");
        }
        return label != null ? label : key;
    }

    /**
     * Fills and returns the static map itself, so each call re-puts the same keys into it. The
     * keys cover both section ids (GPCAMERA_GROUP_...) and setting ids.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Integer> buildLabelIds()
    {
        labelIds.put("CAMERA_RESET_DEFAULT_ADVANCED_SETTINGS_ID", R.string.setting_protune_reset);
        labelIds.put("CAMERA_BEEPING_SOUND_ID", R.string.setting_sound);
        labelIds.put("CAMERA_BURST_RATE_ID", R.string.setting_burst_rate);
        labelIds.put("CAMERA_CONTINUOUS_SHOT_ID", R.string.setting_continuous_shot);
        labelIds.put("CAMERA_DEFAULT_POWER_ON_ID", R.string.setting_defaultpower);
        labelIds.put("CAMERA_FIELD_OF_VIEW_ID", R.string.setting_fov);
        labelIds.put("CAMERA_FRAME_RATE_ID", R.string.setting_frame_rate);
        labelIds.put("CAMERA_LED_BLINKING_ID", R.string.setting_led);
        labelIds.put("CAMERA_LOOPING_ID", R.string.setting_looping);
        labelIds.put("CAMERA_PHOTO_RESOLUTION_ID", R.string.setting_photo_resolution);
        labelIds.put("CAMERA_PREVIEW_ID", R.string.setting_preview);
        labelIds.put("CAMERA_PROTUNE_ID", R.string.setting_protune);
        labelIds.put("CAMERA_SPOT_METER_ID", R.string.setting_spotmeter);
        labelIds.put("CAMERA_TIME_INTERVAL_ID", R.string.setting_time_lapse);
        labelIds.put("CAMERA_UPSIDE_DOWN_IMAGE_CAPTURE_ID", R.string.setting_updown);
        labelIds.put("CAMERA_VIDEO_PLUS_PHOTO_ID", R.string.setting_video_photo);
        labelIds.put("CAMERA_VIDEO_RESOLUTION_ID", R.string.setting_video_res);
        labelIds.put("CAMERA_VIDEO_STANDARD_MODE_ID", R.string.setting_ntsc);
        labelIds.put("CAMERA_COLOR_ID", R.string.setting_color);
        labelIds.put("CAMERA_EXPOSURE_COMPENSATION_ID", R.string.setting_exposure_compensation);
        labelIds.put("CAMERA_GAIN_ID", R.string.setting_gain);
        labelIds.put("CAMERA_SHARPNESS_ID", R.string.setting_sharpness);
        labelIds.put("CAMERA_WHITE_BALANCE_ID", R.string.setting_white_balance);
        labelIds.put("CAMERA_LOCATE_ID", R.string.locate_camera);
        labelIds.put("CAMERA_LOW_LIGHT_ID", R.string.setting_low_light);
        labelIds.put("CAMERA_DELETE_LAST_FILE_ID", R.string.delete_last_file);
        labelIds.put("CAMERA_DELETE_ALL_FILES_ID", R.string.delete_all_files_from_sd_card);
        labelIds.put("DUAL_CAMERA_VERSION_ID", R.string.version);
        labelIds.put("GPCAMERA_GROUP_CAMERA_SETTINGS_ID", R.string.section_camera_settings);
        labelIds.put("GPCAMERA_GROUP_CAPTURE_SETTINGS_ID", R.string.section_capture_settings);
        labelIds.put("GPCAMERA_GROUP_ADVANCED_SETTINGS_ID", R.string.section_advanced_settings);
        labelIds.put("GPCAMERA_GROUP_SETUP_ID", R.string.section_setup);
        labelIds.put("GPCAMERA_GROUP_DELETE_ID", R.string.section_delete);
        labelIds.put("GPCAMERA_GROUP_WIFI_NETWORK_ID", R.string.section_wireless_settings);
        labelIds.put("GPCAMERA_GROUP_WIRELESS_CONTROLS", R.string.section_wireless_controls);
        labelIds.put("GPCAMERA_GROUP_CAMERA_STATUS", R.string.section_camera_status);
        labelIds.put("GPCAMERA_GROUP_CAMERA_INFO", R.string.section_camera_info);
        return labelIds;
    }

    @SuppressWarnings("UnusedDeclaration")
    static class Placeholder
    {
    }

}
