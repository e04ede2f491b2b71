/*
 * Tests how the blacklist parser turns the dynamic_settings array of a JSON stream into
 * SettingBlackList objects, one per entry and in order. Each entry's state object becomes the
 * settings required for it to apply, and its urls object becomes the values it blocks. Unreadable
 * JSON yields null, and a missing array yields an empty list.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingBlackListParserTest {

    /**
     * Feeds the JSON to the parser as a UTF-8 byte stream.
     */
    private static ArrayList<SettingBlackList> parse(String json) {
        return new SettingBlackListParser().parseBlackLists(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void dynamicSettingsBecomeOneBlacklistPerEntry() {
        // The second array element is a plain string, not an object, yet it still produces a list
        // entry.
        ArrayList<SettingBlackList> lists = parse("{\"master_settings\":{},\"dynamic_settings\":["
                + "{\"state\":{\"camera/VV\":1,\"camera/FV\":\"x\"},\"urls\":{\"camera/FS\":[2,3]}},"
                + "\"not an object\"]}");

        assertEquals(2, lists.size());
        SettingBlackList first = lists.get(0);
        assertEquals(List.of(2, 3), first.getBlackValues("camera/FS"));
        // A state value that isn't a number is required as -1.
        assertTrue(first.matchesRequired(Map.of("camera/VV", 1, "camera/FV", -1)));
        // Matching needs every required key present with the required value: a different VV and a
        // missing FV both fail.
        assertFalse(first.matchesRequired(Map.of("camera/VV", 0, "camera/FV", -1)));
        assertFalse(first.matchesRequired(Map.of("camera/VV", 1)));
        // A non-object entry keeps its place as a blacklist that blocks nothing.
        assertFalse(lists.get(1).hasBlackList("camera/FS"));
    }

    @Test
    public void unreadableJsonGivesNullAndNoDynamicSettingsGivesNone() {
        // The parser returns null for unparsable input, so callers must tell that apart from an
        // empty list.
        assertNull(parse("not json"));
        assertEquals(0, parse("{\"master_settings\":{}}").size());
    }

    @Test
    public void anEmptyStateRequiresNothingAndEmptyUrlsBlockNothing() {
        ArrayList<SettingBlackList> lists = parse("{\"dynamic_settings\":[{\"state\":{},\"urls\":{\"camera/FS\":[2]}},"
                + "{\"state\":{\"camera/VV\":1},\"urls\":{}}]}");

        // An empty state matches even an empty status map.
        assertTrue(lists.get(0).matchesRequired(Map.of()));
        assertEquals(List.of(2), lists.get(0).getBlackValues("camera/FS"));
        assertFalse(lists.get(1).hasBlackList("camera/FS"));
    }
}
