/*
 * Finds camera access points: it turns Wi-Fi on, registers a receiver for scan-results broadcasts
 * on the application context, and then requests a scan. On each broadcast the receiver rebuilds
 * the list from the sorted scan results. It keeps only entries whose BSSID passes the camera MAC
 * check and hands them to the listener as ApScanResult records. start() calls stop() before
 * registering, so a repeated start unregisters the earlier receiver first.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.torterex.common.GPCommon;
import com.torterex.wsdk.domain.camera.discover.contract.IDeviceDiscoverer;
import com.torterex.wsdk.domain.camera.discover.contract.IDiscoveryListener;
import com.torterex.wsdk.domain.camera.network.CameraWifiManager;

import java.util.ArrayList;
import java.util.List;

public class ApScanDiscoverer implements IDeviceDiscoverer<ApScanResult> {
	private final Context appContext;
	private final CameraWifiManager wifiManager;
	private ScanResultReceiver receiver;
	
	public ApScanDiscoverer(Context context) {
		// Registration and unregistration both go through the application context, so start and
		// stop use the same context whatever kind of context was passed in.
		appContext = context.getApplicationContext();
		wifiManager = new CameraWifiManager(context);
	}
	
	@Override
	public void start(IDiscoveryListener<ApScanResult> listener) {
		wifiManager.setWifiEnabled(true);
		// Unregisters the receiver from an earlier start before the field is replaced, so two
		// receivers don't report to different listeners.
		stop();
		receiver = new ScanResultReceiver(listener);
		appContext.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		wifiManager.startScan();
	}

	@Override
	public void stop() {
		if (receiver != null) {
			GPCommon.unregisterQuietly(appContext, receiver);
		}
	}
	
	private class ScanResultReceiver extends BroadcastReceiver {
		private final IDiscoveryListener<ApScanResult> listener;

		public ScanResultReceiver(IDiscoveryListener<ApScanResult> listener) {
			this.listener = listener;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The list is rebuilt on every broadcast and passed whole, so the listener gets the
			// current set of cameras each time rather than only additions.
			List<ApScanResult> ssids = new ArrayList<ApScanResult>();
			for (ScanResult scanResult : wifiManager.getSortedScanResults()) {
				if (CameraWifiManager.isCameraMacAddress(scanResult.BSSID)) {
					ssids.add(toApScanResult(scanResult));
				}
			}
			listener.onRecordsChanged(ssids);
		}

		private ApScanResult toApScanResult(ScanResult scanResult) {
			return new ApScanResult.Builder(appContext)
				.setMacAddress(scanResult.BSSID)
				.setSsid(scanResult.SSID)
				.build();
		}
	}
}
