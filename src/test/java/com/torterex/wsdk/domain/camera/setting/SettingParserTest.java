/*
 * Tests the camera settings JSON parser against one template whose schema_version is filled in per
 * test. Parsing fills two caller-owned maps: command key to URL, and network type to supported
 * command keys. It also returns results holding the settings, commands, services and filter
 * blacklists. One test traces how schema_version decides where commands are filed by network type.
 * The other traces how a filter's blacklist hides options only while its activating setting has
 * the right value.
 */
package com.torterex.wsdk.domain.camera.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.setting.model.GoProSetting;
import com.torterex.wsdk.domain.camera.setting.model.SettingBlackList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingParserTest {
    /**
     * The template holds one mode with setting 2 offering values 1 and 9, a shutter command on
     * wifi and ble, and a locate command on ble and usb. It also has a filter that blacklists
     * value 9 of setting 2 when setting 3 equals 1, and three live stream services. The %s takes
     * the schema version.
     */
    private static final String JSON = "{\"version\":3.0,\"schema_version\":%s,"
            + "\"modes\":[{\"value\":0,\"settings\":[{\"id\":2,\"display_name\":\"Resolution\","
            + "\"options\":[{\"display_name\":\"4K\",\"value\":1},{\"display_name\":\"1080\",\"value\":9}]}]}],"
            + "\"commands\":[{\"key\":\"GPCAMERA_SHUTTER\",\"url\":\"/command/shutter\",\"network_types\":[\"wifi\",\"ble\"]},"
            + "{\"key\":\"GPCAMERA_LOCATE_ID\",\"url\":\"/command/system/locate\",\"network_types\":[\"ble\",\"usb\"]}],"
            + "\"display_hints\":[],"
            + "\"filters\":[{\"activated_by\":[{\"setting_id\":3,\"setting_value\":1}],\"blacklist\":{\"setting_id\":2,\"values\":[9]}}],"
            + "\"services\":{\"live_stream_start_v2\":{\"url\":\"/x\"},"
            + "\"live_stream_start\":{\"url\":\"/start\"},\"live_stream_stop\":{\"url\":\"/stop\"}}}";

    /**
     * urls and supported are output maps the parser writes into; the test inspects them after the
     * call.
     */
    private SettingParser.SettingParseResults parse(String schema, Map<String, String> urls,
                                                    Map<GpNetworkType, Set<String>> supported) {
        String json = String.format(JSON, schema);
        return new SettingParser().parse(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), urls, supported);
    }

    /**
     * From schema 2.0, each command is filed under every network type it lists, so the locate
     * command is absent from WIFI. Below 2.0, every command goes under WIFI and none under BLE.
     */
    @Test
    public void commandsAreFiledByNetworkTypeFromSchema2AndUnderWifiBefore() {
        Map<String, String> urls = new HashMap<>();
        Map<GpNetworkType, Set<String>> supported = new HashMap<>();
        SettingParser.SettingParseResults results = parse("2.0", urls, supported);

        assertEquals(Set.of("GPCAMERA_SHUTTER"), supported.get(GpNetworkType.WIFI));
        assertEquals(Set.of("GPCAMERA_SHUTTER", "GPCAMERA_LOCATE_ID"), supported.get(GpNetworkType.BLE));
        // URLs are recorded per command key whatever the command's network types.
        assertEquals("/command/system/locate", urls.get("GPCAMERA_LOCATE_ID"));
        assertEquals(2, results.commands.size());
        // The v2 live stream service is filed under the key its capability check reads.
        assertTrue(results.services.containsKey("live_stream_stop_v2"));
        // The plain stop service keeps its own key and URL alongside the v2 entry.
        assertEquals("/stop", results.services.get("live_stream_stop").url);

        // Only supported is cleared; urls keeps the first parse's entries.
        supported.clear();
        parse("1.0", urls, supported);
        assertEquals(Set.of("GPCAMERA_SHUTTER", "GPCAMERA_LOCATE_ID"), supported.get(GpNetworkType.WIFI));
        assertEquals(null, supported.get(GpNetworkType.BLE));
    }

    /**
     * Traced: with setting 3 at 1 the filter removes value 9, leaving only 4K (value 1). With
     * setting 3 at 0 both options are available again, so each apply starts from the full option
     * list rather than from the previous result.
     */
    @Test
    public void filterHidesBlacklistedOptionsOnlyWhileItsConditionHolds() {
        SettingParser.SettingParseResults results = parse("2.0", new HashMap<>(), new HashMap<>());
        GoProSetting resolution = results.settings.iterator().next();
        SettingBlackList filter = results.blacklists.get(0);

        // Status values are keyed by setting id as a string.
        filter.apply(resolution, Map.of("3", 1));
        assertEquals(1, resolution.getAvailableOptions().size());
        assertEquals(1, resolution.getAvailableOptions().get(0).getValue());

        filter.apply(resolution, Map.of("3", 0));
        assertEquals(2, resolution.getAvailableOptions().size());
    }
}
