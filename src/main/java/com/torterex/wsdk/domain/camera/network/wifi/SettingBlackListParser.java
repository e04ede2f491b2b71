/*
 * Turns each dynamic_settings entry into one blacklist that pairs required setting values (its
 * state) with option values listed per setting url. The stream is read whole into a string, closed
 * and then parsed. A read or JSON error returns null for the whole list, while a null stream gives
 * an empty one.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SettingBlackListParser
{
    public static final String tag = SettingBlackListParser.class.getSimpleName();

    /**
     * Parse the blacklists from the "dynamic_settings" array of a json stream
     */
    public ArrayList<SettingBlackList> parseBlackLists(InputStream inputStream)
    {
        ArrayList<SettingBlackList> blackLists = new ArrayList<>();
        if (inputStream != null)
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder builder = new StringBuilder();

            String json;
            String line;

            try
            {
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                }
                // Closed here, so the caller's stream cannot be read again after this call.
                inputStream.close();
                json = builder.toString();
            }
            catch (IOException e)
            {
                Log.debug(tag, "Error reading json data from stream");
                return null;
            }
            try
            {
                JSONObject blackListsObj = new JSONObject(json);
                // A file without dynamic_settings yields an empty list rather than null.
                JSONArray blackListsA = blackListsObj.optJSONArray("dynamic_settings");
                if (blackListsA != null)
                {
                    for (int i = 0; i < blackListsA.length(); i++)
                    {
                        // A non-object entry gives null here, and parseBlackList still returns an
                        // empty blacklist for it, so the list keeps one entry per array element.
                        JSONObject blackListObj = blackListsA.optJSONObject(i);
                        SettingBlackList blackList = parseBlackList(blackListObj);
                        blackLists.add(blackList);
                    }
                }
            }
            catch (JSONException e)
            {
                Log.debug(tag, "Error loading JsonArray from String");
                return null;
            }
        }
        return blackLists;
    }

    /**
     * For {"state":{"mode":1},"urls":{"fps":[2,3]}} the result requires mode = 1 and blacklists
     * the values 2 and 3 for fps. urls is read only when state is present.
     */
    private SettingBlackList parseBlackList(JSONObject masterSetting)
    {
        SettingBlackList blackList = new SettingBlackList();
        if (masterSetting != null)
        {
            JSONObject state = masterSetting.optJSONObject("state");
            if (state != null)
            {
                JSONArray keys = state.names();
                // An empty object has no names (null): nothing is required.
                for (int i = 0; keys != null && i < keys.length(); i++)
                {
                    String key = keys.optString(i);
                    // A state value that is not an int is stored as -1.
                    int value = state.optInt(key, -1);
                    blackList.putRequiredValue(key, value);
                }

                JSONObject urls = masterSetting.optJSONObject("urls");
                if (urls != null)
                {
                    JSONArray urlList = urls.names();
                    for (int i = 0; urlList != null && i < urlList.length(); i++)
                    {
                        String key = urlList.optString(i);
                        ArrayList<Integer> values = parseIntList(urls.optJSONArray(key));
                        blackList.putBlackValues(key, values);
                    }
                }
            }
        }
        return blackList;
    }

    private ArrayList<Integer> parseIntList(JSONArray list)
    {
        ArrayList<Integer> intList = new ArrayList<>();
        if (list != null)
        {
            for (int i = 0; i < list.length(); i++)
            {
                // Entries that are not ints become -1 rather than being dropped, so positions
                // match the JSON array; a missing array gives an empty list.
                intList.add(list.optInt(i, -1));
            }
        }
        return intList;
    }
}
