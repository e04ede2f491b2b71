/*
 * Builds a CameraDefinition over Bluetooth LE. It queries camera info once, then downloads the
 * gzipped settings JSON through the control-point command characteristics and hands it to
 * CameraDefinitionHelper. The download is attempted up to three times. Failures come back as
 * values: an empty byte array for the JSON, a CameraInfo holding only the fields read for the
 * info, and CameraDefinition.DEFAULT for the definition.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;
import android.util.Log;

import com.torterex.common.GPStreamUtil;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.ble.BleCpCommands;
import com.torterex.wsdk.domain.camera.network.ble.BleDevice;
import com.torterex.wsdk.domain.camera.network.ble.BleGattUtils;
import com.torterex.wsdk.domain.camera.network.ble.BlePacketReader;
import com.torterex.wsdk.domain.camera.network.ble.BleQueryRequest;
import com.torterex.wsdk.domain.camera.network.ble.BleRetryQueryRequest;
import com.torterex.wsdk.domain.camera.network.ble.BleServices;
import com.torterex.wsdk.domain.camera.network.ble.GoProCpChars;
import com.torterex.wsdk.domain.camera.setting.GsonSettingModels;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;

import java.util.zip.GZIPInputStream;

public class InitHelperBle {
    public static final String LOG_TAG = InitHelperBle.class.getSimpleName();

    private final Context context;
    private final ILabelLookup labelLookup;
    private final CameraDefinitionHelper definitionHelper;

    public InitHelperBle(Context context, ILabelLookup labelLookup) {
        this.context = context;
        this.labelLookup = labelLookup;
        definitionHelper = new CameraDefinitionHelper();
    }

    byte[] fetchSettingsJson(BleDevice bleDevice) {
        // Sends GET_JSON as a retrying multi-packet request. The recovery payload and the
        // buffer-on-failure flag are configured on the request before it blocks in
        // executeRequestAndWait.
        BleRetryQueryRequest request = new BleRetryQueryRequest("GET_JSON");
        request.setRecoveryPayload(BleCpCommands.GET_JSON_VERSION.getCommandBytes(), (byte) 0x3a);
        request.setUseBufferOnFailure(true);
        request.configureUuids(
                BleServices.GoProCP.getServiceUuid(),
                GoProCpChars.Command.getUuid(),
                GoProCpChars.CommandResponse.getUuid());
        request.setMultiPacket(true);
        request.setRequestData(BleCpCommands.GET_JSON.getCommandBytes());
        bleDevice.executeRequestAndWait(request);

        byte[] result;
        if (!request.isSuccess()) {
            Log.e(LOG_TAG, "getSettingsJson: error getting JSON settings");
            // A failed request yields the shared empty array, which downloadCameraDefinition
            // treats like null.
            result = CameraDefinitionHelper.EMPTY_BYTES;
        } else {
            result = request.getResult();
        }

        return result;
    }

    GsonSettingModels.CameraInfo fetchCameraInfo(BleDevice bleDevice) {
        // Always returned, even when the query fails, so createCameraDefinition always gets a
        // non-null fallback. Fields not read keep their initial values.
        GsonSettingModels.CameraInfo camInfo = new GsonSettingModels.CameraInfo();

        BleQueryRequest request = new BleQueryRequest("GET_CAMERA_INFO");
        request.setUseBufferOnFailure(true);
        request.configureUuids(
                BleServices.GoProCP.getServiceUuid(),
                GoProCpChars.Command.getUuid(),
                GoProCpChars.CommandResponse.getUuid());
        request.setMultiPacket(true);
        request.setRequestData(BleCpCommands.GET_CAMERA_INFO.getCommandBytes());
        bleDevice.executeRequestAndWait(request);

        if (!request.isSuccess()) {
            Log.e(LOG_TAG, "getCameraInfo: error getting camera info");
        } else {
            byte[] value = request.getResult();
            Log.d(LOG_TAG, BleGattUtils.toHexString(value));
            // The reply must be longer than two bytes and have a zero second byte. Otherwise no
            // field is parsed.
            if (value != null && value.length > 2 && value[1] == 0x00) {
                BlePacketReader packetReader = new BlePacketReader(value, false);

                // Fields are read in a fixed order, and parsing stops at the first one the reader
                // cannot advance past. For example, a reply ending after the firmware version
                // leaves the serial, SSID, MAC and credential fields unread.
                if (!packetReader.readNext()) {
                    Log.w(LOG_TAG, "Unable to parse model number");
                } else {
                    camInfo.modelNumber = BleGattUtils.readInt(value, packetReader.valueOffset, packetReader.valueLength, -1, true);
                    // The model name is stepped over without being stored.
                    if (!packetReader.readNext()) {
                        Log.w(LOG_TAG, "Unable to parse model name");
                    } else {
                        if (!packetReader.readNext()) {
                            Log.w(LOG_TAG, "Unable to parse board type");
                        } else {
                            camInfo.boardType = BleGattUtils.readString(value, packetReader.valueOffset, packetReader.valueLength, "");
                            if (!packetReader.readNext()) {
                                Log.w(LOG_TAG, "Unable to parse firmware version");
                            } else {
                                camInfo.firmwareVersion = BleGattUtils.readString(value, packetReader.valueOffset, packetReader.valueLength, "");
                                if (!packetReader.readNext()) {
                                    Log.w(LOG_TAG, "Unable to parse serial number");
                                } else {
                                    camInfo.serialNumber = BleGattUtils.readString(value, packetReader.valueOffset, packetReader.valueLength, "");
                                    if (!packetReader.readNext()) {
                                        Log.w(LOG_TAG, "Unable to parse ssid");
                                    } else {
                                        camInfo.apSsid = BleGattUtils.readString(value, packetReader.valueOffset, packetReader.valueLength, "");
                                        if (!packetReader.readNext()) {
                                            Log.w(LOG_TAG, "Unable to parse ap mac");
                                        } else {
                                            camInfo.apMac = BleGattUtils.readString(value, packetReader.valueOffset, packetReader.valueLength, "");
                                            if (!packetReader.readNext()) {
                                                Log.w(LOG_TAG, "Unable to parse ap has default credentials");
                                            } else {
                                                // The credential flag is read as an int and stored
                                                // as text. CameraDefinitionHelper later treats only
                                                // "1" as true, so a value of 1 gives true.
                                                camInfo.apHasDefaultCredentials = String.valueOf(BleGattUtils.readInt(value, packetReader.valueOffset, packetReader.valueLength, 0, true));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                Log.e(LOG_TAG, "getCameraInfo: invalid camera info result");
            }
        }

        return camInfo;
    }

    public CameraDefinition fetchCameraDefinition(BleCommandSender cmdSender) {
        return downloadCameraDefinition(cmdSender.getDevice());
    }

    CameraDefinition downloadCameraDefinition(BleDevice bleDevice) {
        // Camera info is fetched once and reused by every JSON attempt.
        GsonSettingModels.CameraInfo camInfo = fetchCameraInfo(bleDevice);
        int retries = 3;

        CameraDefinition cameraDefinition = CameraDefinition.DEFAULT;

        // The loop ends as soon as a definition other than the DEFAULT instance is produced, or
        // after three attempts. If the first attempt fails and the second succeeds, it exits with
        // one retry left.
        while (cameraDefinition == CameraDefinition.DEFAULT && retries > 0) {
            Log.d(LOG_TAG, "Attempting to download JSON....");
            GZIPInputStream jsonStream = null;
            byte[] jsonZipResult = fetchSettingsJson(bleDevice);
            if (jsonZipResult == null || jsonZipResult.length == 0) {
                Log.e(LOG_TAG, "fetchCameraDefinition: error getting settings JSON (zipped)");
            } else {
                try {
                    // Unzip the file
                    jsonStream = definitionHelper.openUncompressedStream(jsonZipResult, 2);
                    cameraDefinition = definitionHelper.createCameraDefinition(context, jsonStream, labelLookup, camInfo);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Error loading and creating camera definition", t);
                    cameraDefinition = CameraDefinition.DEFAULT;
                }
                // Closed after every attempt, whether parsing succeeded or not.
                GPStreamUtil.closeQuietly(jsonStream);
            }
            // An empty fetch also uses up one of the three attempts.
            retries--;
        }

        return cameraDefinition;
    }
}
