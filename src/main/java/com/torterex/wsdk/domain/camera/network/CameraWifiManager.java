/*
 * Thin layer over the platform WifiManager, obtained from the application context. Reads of the
 * connected SSID and of saved networks strip the double quotes the platform puts round SSIDs.
 * Writes that add, update or join a saved network find it through findConfiguredNetwork, which
 * matches on the unquoted SSID.
 */
package com.torterex.wsdk.domain.camera.network;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The phone's Wi-Fi, as the SDK uses it to find, join and recognise camera networks.
 */
public class CameraWifiManager {
    /**
     * BSSIDs of camera access points (left blank).
     */
    private static final Pattern CAMERA_BSSID_PATTERN = Pattern.compile("");

    private final WifiManager wifiManager;

    public CameraWifiManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isCameraMacAddress(String bssid) {
        // False for null. Otherwise the result comes from find, which needs a match only somewhere
        // in the BSSID, not across the whole string.
        return bssid != null && CAMERA_BSSID_PATTERN.matcher(bssid).find();
    }

    public void setWifiEnabled(boolean enabled) {
        if (wifiManager.isWifiEnabled() != enabled) {
            wifiManager.setWifiEnabled(enabled);
        }
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * @return the last scan's results, strongest signal first
     */
    public List<ScanResult> getSortedScanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        // The platform list is copied, or replaced by an empty list when it is null, so sorting
        // never reorders the list the platform returned.
        results = results == null ? new ArrayList<ScanResult>() : new ArrayList<>(results);
        Collections.sort(results, new Comparator<ScanResult>() {
            @Override
            public int compare(ScanResult a, ScanResult b) {
                // Levels are in dBm, so -40 beats -70: compare(-40, -70) gives -70 - (-40) = -30,
                // which places -40 first.
                return b.level - a.level;
            }
        });
        return results;
    }

    /**
     * @return the SSID of the network the phone is on, without quotes, or null
     */
    public String getConnectedSsid() {
        WifiInfo info = wifiManager.getConnectionInfo();
        // WifiInfo gives the SSID wrapped in double quotes when it decodes as UTF-8; unquote
        // strips them so callers compare plain names.
        return info == null ? null : unquote(info.getSSID());
    }

    public boolean isConnectedToCamera() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return info != null && isCameraMacAddress(info.getBSSID());
    }

    public boolean hasConfiguredNetwork(String ssid) {
        return findConfiguredNetwork(ssid) != null;
    }

    /**
     * Joins a network the phone already has a configuration for.
     *
     * @return false when there is no configuration for the SSID or the request failed
     */
    public boolean connectToSsid(String ssid) {
        WifiConfiguration config = findConfiguredNetwork(ssid);
        // Short-circuits, so reconnect is only asked for after enableNetwork succeeded; passing
        // true to enableNetwork also disables the other saved networks.
        return config != null && wifiManager.enableNetwork(config.networkId, true) && wifiManager.reconnect();
    }

    /**
     * Stores (or replaces) the WPA password of a network and joins it.
     */
    public void configureNetwork(String password, String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return;
        }
        WifiConfiguration config = findConfiguredNetwork(ssid);
        boolean known = config != null;
        if (!known) {
            config = new WifiConfiguration();
            // The platform expects a quoted SSID and passphrase for an ASCII network, so both are
            // wrapped in double quotes.
            config.SSID = "\"" + ssid + "\"";
        }
        config.preSharedKey = "\"" + password + "\"";
        // A saved network is updated in place, which replaces its password; a new one is added.
        // Both calls return -1 on failure, and then nothing is enabled.
        int id = known ? wifiManager.updateNetwork(config) : wifiManager.addNetwork(config);
        if (id != -1) {
            wifiManager.enableNetwork(id, true);
            wifiManager.reconnect();
        }
    }

    private WifiConfiguration findConfiguredNetwork(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // getConfiguredNetworks may return null. The first saved network whose unquoted SSID
        // equals the argument wins.
        if (configs != null && ssid != null) {
            for (WifiConfiguration config : configs) {
                if (ssid.equals(unquote(config.SSID))) {
                    return config;
                }
            }
        }
        return null;
    }

    private static String unquote(String ssid) {
        // The length check keeps a lone quote character from counting as both ends; a
        // one-character quote string is returned unchanged.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
