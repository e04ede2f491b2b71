/*
 * An AsyncTask that the caller prepares by setting pairingCode and pairingHelper before execute.
 * doInBackground sends the code with the helper's MAC and IP address through
 * WifiPairingHelper.pair, off the main thread. onPostExecute then runs on the main thread and
 * copies the result into the helper's paired and errorReason fields.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import android.os.AsyncTask;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.network.wifipair.WifiPairingHelper;

/**
 * Sends the client's PIN in the background and records the outcome on the PairingHelper. Counting
 * down its latch releases awaitPairing.
 */
class PairingCodeTask extends AsyncTask<Void, Void, WifiPairingHelper.WifiPairingResult> {
    String pairingCode;
    /**
     * Must be set before execute, because both task methods dereference it.
     */
    ApScanResult.PairingHelper pairingHelper;

    PairingCodeTask() {
    }

    protected WifiPairingHelper.WifiPairingResult doInBackground(Void... voids) {
        Log.debug(ApScanResult.TAG, "send pairing code: " + this.pairingCode + ", thread: " + Thread.currentThread().getName());
        return pairingHelper.wifiPairingHelper.pair(String.valueOf(this.pairingCode), pairingHelper.macAddress, pairingHelper.ipAddress);
    }

    protected void onPostExecute(WifiPairingHelper.WifiPairingResult pairingResult) {
        Log.debug(ApScanResult.TAG, "post execute: " + Thread.currentThread().getName());
        pairingHelper.paired = pairingResult.success;
        // Error 101 maps to reason 2 and 102 to reason 3, and an invalid PIN overrides either with
        // 1. Other codes leave the reason unchanged, which is 0 on a fresh helper.
        switch (pairingResult.errorCode) {
        case 101: // unable to establish a secure connection
            pairingHelper.errorReason = 2;
            break;
        case 102: // secure connection timed out
            pairingHelper.errorReason = 3;
            break;
        }
        if (pairingResult.isInvalidPin()) { // invalid pin
            pairingHelper.errorReason = 1;
        }
        Log.info(ApScanResult.TAG, "pairing result success: " + pairingHelper.paired + ", reason: " + pairingHelper.errorReason);
        // Counted down last, after paired and errorReason are written, so a thread woken by the
        // latch reads the final values.
        pairingHelper.latch.countDown();
    }
}
