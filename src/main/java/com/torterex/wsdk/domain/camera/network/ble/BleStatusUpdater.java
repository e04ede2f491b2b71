/*
 * Keeps a camera model in sync over BLE. On start it registers with the BleDevice for
 * characteristic and connection events, sends blocking notify-config requests that subscribe to
 * status and setting updates, and marks the camera ready and powered. Notifications on the
 * query-response characteristic are reassembled from normal, extended-header and continuation
 * packets under packetLock, then sent by their first byte to setting or status parsing. Each
 * parsed entry updates the camera and collects the changed CameraFields, and observers are told
 * once per message. A reconnect re-runs registration, and stop removes the listeners and
 * unsubscribes if still connected.
 */
package com.torterex.wsdk.domain.camera.network.ble;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.torterex.common.GPStreamUtil;
import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.IDisconnectionMonitor;
import com.torterex.wsdk.domain.camera.constants.CameraFields;
import com.torterex.wsdk.domain.camera.constants.CameraFwupdateOtaStatus;
import com.torterex.wsdk.domain.camera.constants.CameraModes;
import com.torterex.wsdk.domain.camera.constants.SdCardStatus;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.StatusUpdaterBase;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class BleStatusUpdater extends StatusUpdaterBase implements CharacteristicListener, DeviceStateListener {
    private static final String LOG_TAG = BleStatusUpdater.class.getSimpleName();
    /**
     * Counts consecutive nonzero status 55 reports; any zero report resets it, and once it reaches
     * 3 the camera is marked supported even while the busy flag is set.
     */
    private final AtomicInteger retryCount = new AtomicInteger(0);
    /**
     * Set in onStart; every update path writes into this model, so it must be assigned before
     * registration or any packet is parsed.
     */
    private GoProCamera camera;
    private BleDevice connectionManager;
    /**
     * Mode group from the latest status 43 entry, starting at 0; status 44 resolves its mode id
     * against this value, even when the group arrived in an earlier message.
     */
    private int lastModeGroup;

    /**
     * Reassembly state: expectedLength is the payload length from an extended header and
     * pendingPacket holds the payload gathered so far, null when no message is in progress; both
     * are read and reset only under packetLock.
     */
    private int expectedLength;
    private ByteArrayOutputStream pendingPacket;
    private Object packetLock = new Object();

    /**
     * Uses the no-op disconnection monitor; the camera model is not known until onStart.
     */
    public BleStatusUpdater(Context context, BleDevice connectionManager) {
        super(context, IDisconnectionMonitor.NO_OP, GpNetworkType.BLE);
        this.connectionManager = connectionManager;
    }


    @Override
    public void release() {

    }

    /*-------------------------------------------------------------------------*
     * CharacteristicListener methods
    /*-------------------------------------------------------------------------*/

    @Override
    public void onCharacteristicStatus(UUID serviceUuid, UUID characteristicUuid, int status) {
        //ignored
    }

    @Override
    public void onCharacteristicRead(UUID serviceUuid, UUID characteristicUuid, int status, byte[] data) {
        //ignored
    }

    @Override
    public void onCharacteristicChanged(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Only the query-response characteristic carries status and setting data; events for any
        // other characteristic are ignored.
        if (GoProCpChars.QueryResponse.getUuid().equals(characteristicUuid)) {
            if (data == null || data.length == 0) {
                Log.error(LOG_TAG, "onCharacteristicChanged: no data received");
            } else {
                synchronized (packetLock) {
                    // Three packet kinds: a continuation (payload after a 1-byte header), an
                    // extended header (payload after a 2-byte header, starting a new message) and
                    // a normal single packet (payload after a 1-byte header).
                    if (BlePacketReader.isContinuationPacket(data)) {
                        //continued packet
                        if (pendingPacket == null) {
                            Log.error(LOG_TAG, "onCharacteristicChanged: Received continuation packet, but no pending request exists....Dropping packet...");
                        } else {
                            // Size after appending this packet's payload without its header byte.
                            // Example: expectedLength 30 and a 20-byte first packet storing 18; a
                            // 13-byte continuation gives 18 + 12 = 30 and completes the message, a
                            // 14-byte one gives 31 and discards it.
                            int currentLength = pendingPacket.size() + data.length - 1;
                            // Overshoot means the stream is out of step, so the partial message is
                            // dropped and only the next extended header starts a new one.
                            if (expectedLength < currentLength) {
                                Log.error(LOG_TAG, "onCharacteristicChanged: data corruption.. Expected data length = " + expectedLength + ", actual length is now: " + currentLength);
                                GPStreamUtil.closeQuietly(pendingPacket);
                                pendingPacket = null;
                                expectedLength = 0;
                            } else {
                                //append the remaining of data to the buffer
                                pendingPacket.write(data, 1, data.length - 1);
                                // Completion needs an exact match; while the buffer is shorter, it
                                // waits for further continuations.
                                if (expectedLength == pendingPacket.size()) {
                                    //the packet is done
                                    Log.debug(LOG_TAG, "onCharacteristicChanged: packet completed: length=" + expectedLength);
                                    // State is cleared before processUpdate so the next header
                                    // starts fresh; parsing and observer notification still run
                                    // while packetLock is held.
                                    byte[] result = pendingPacket.toByteArray();
                                    GPStreamUtil.closeQuietly(pendingPacket);
                                    pendingPacket = null;

                                    expectedLength = 0;
                                    processUpdate(result);
                                }
                            }
                        }
                    } else if (BlePacketReader.isExtendedHeader(data)) {
                        // A new header replaces any unfinished message, whose bytes are lost.
                        if (pendingPacket != null) {
                            Log.warn(LOG_TAG, "onCharacteristicChanged: previous extended data packet not completed before starting a new one!!!!");
                        }
                        // The header takes two bytes, so a shorter packet cannot start a message,
                        // and any earlier partial message is cleared as well.
                        if (data.length < 2) {
                            Log.error(LOG_TAG, "onCharacteristicChanged: extended header too short: length=" + data.length + "...Dropping packet...");
                            GPStreamUtil.closeQuietly(pendingPacket);
                            pendingPacket = null;
                            expectedLength = 0;
                            return;
                        }
                        // The length covers only the payload after the 2-byte header, which is
                        // what pendingPacket accumulates and what the continuation checks compare
                        // against.
                        expectedLength = BlePacketReader.getPacketLength(data);
                        Log.debug(LOG_TAG, "onCharacteristicChanged: processing extended packet start: expectedDataLength=" + expectedLength);
                        pendingPacket = new ByteArrayOutputStream();
                        pendingPacket.write(data, 2, data.length - 2);
                    } else {
                        Log.debug(LOG_TAG, "onCharacteristicChanged: processing normal packet: length=" + data.length);
                        // Single-packet message: the header byte is dropped and the payload parsed
                        // at once.
                        int offset = 1;
                        processUpdate(Arrays.copyOfRange(data, offset, data.length));
                    }
                }
            }
        }
    }

    @Override
    public void onDescriptorWrite(UUID serviceUuid, UUID characteristicUuid, UUID descriptorUuid, int status) {
        //ignore
    }

    /**
     * Delegates to GpControlHttpCommandSender.findMode for the group/id to CameraModes mapping.
     */
    private CameraModes toCameraMode(int modeGroup, int modeId) {
        return GpControlHttpCommandSender.findMode(modeGroup, modeId);
    }

    /*-------------------------------------------------------------------------*
     * Common Status and Setting processing methods
    /*-------------------------------------------------------------------------*/

    private void clearSdFlags(GoProCamera camera) {
        // Resets all four SD flags so that a status 33 entry leaves at most one of them set.
        camera.setSdFull(false);
        camera.setSdMissing(false);
        camera.setSdError(false);
        camera.setSdBusy(false);
    }

    /**
     * A zero status 55 value resets the counter and clears supported. A nonzero value increments
     * the counter and sets supported when the model's busy flag is clear or the counter has
     * reached 3, otherwise clears it. Example: while busy, the first two nonzero reports leave
     * supported false and the third sets it true.
     */
    private boolean updateCameraPower(GoProCamera camera, EnumSet<CameraFields> updatedFields, boolean cameraBusy) {
        boolean result = false;
        if (!cameraBusy) {
            retryCount.set(0);
            //mark the camera as available.
            result = setCameraPower(camera, updatedFields, false);
        } else {
            boolean tooManyRetries = retryCount.incrementAndGet() >= 3;
            result = setCameraPower(camera, updatedFields, !camera.isCameraBusy() || tooManyRetries);
        }
        return result;
    }

    /**
     * Writes the supported flag only when it differs, then adds CameraPower and returns true;
     * otherwise returns false and leaves the field set untouched.
     */
    private boolean setCameraPower(GoProCamera camera, EnumSet<CameraFields> updatedFields, boolean powerEnabled) {
        boolean result = false;
        if (camera.isSupported() != powerEnabled) {
            camera.setSupported(powerEnabled);
            updatedFields.add(CameraFields.CameraPower);
            result = true;
        }
        return result;
    }

    /*
     *  Query Requests
     */

    private byte[] sendNotifyConfigRequest(byte[] data) {
        // Builds a retrying multi-packet query written to the query-request characteristic and
        // answered on the query-response characteristic, with a fixed recovery payload, then
        // blocks in executeRequestAndWait.
        BleRetryQueryRequest request = new BleRetryQueryRequest("SET_NOTIFY_CONFIG");
        request.setRecoveryPayload(new byte[]{2, 18, 1}, (byte) 18);
        request.configureUuids(BleServices.GoProCP.getServiceUuid(), GoProCpChars.QueryRequest.getUuid(), GoProCpChars.QueryResponse.getUuid());
        request.setMultiPacket(true);
        request.setRequestData(data);
        connectionManager.executeRequestAndWait(request);
        if (!request.isSuccess()) {
            Log.warn(LOG_TAG, "sendBleNotifyConfigRequest: error returned");
        }
        // The result is returned even after a failure; callers judge success from its first two
        // bytes, not from isSuccess.
        return request.getResult();
    }

    /*
     * Register for all status updates
     */

    public byte[] requestStatusRegistration() {
        // Sends the bytes 1, 83; isStatusRegistrationResponse expects the reply to begin with 83
        // followed by 0.
        return sendNotifyConfigRequest(new byte[]{0x1, 83});
    }

    /**
     * True only for a reply starting 83 then 0; any other pair, such as 83 then 1, gives false.
     */
    boolean isStatusRegistrationResponse(byte[] response) {
        boolean result = false;
        int firstByte = BlePacketReader.getFirstByte(response);
        int secondByte = BlePacketReader.getSecondByte(response);
        if (83 == firstByte && secondByte == 0) {
            result = true;
        }
        return result;
    }

    /*
     * Unregister all status updates
     */
    public byte[] requestStatusUnregistration() {
        // Sends the bytes 1, 115, matched by isStatusUnregistrationResponse.
        return sendNotifyConfigRequest(new byte[]{0x1, 115});
    }

    /**
     * True only for a reply starting 115 then 0.
     */
    boolean isStatusUnregistrationResponse(byte[] response) {
        boolean result = false;
        int firstByte = BlePacketReader.getFirstByte(response);
        int secondByte = BlePacketReader.getSecondByte(response);
        if (115 == firstByte && secondByte == 0) {
            result = true;
        }
        return result;

    }

    /*
     * Setting Registration
     */
    public byte[] requestSettingRegistration() {
        // Sends the bytes 1, 82, matched by isSettingRegistrationResponse.
        return sendNotifyConfigRequest(new byte[]{0x1, 82});
    }

    /**
     * True only for a reply starting 82 then 0.
     */
    boolean isSettingRegistrationResponse(byte[] response) {
        boolean result = false;
        int firstByte = BlePacketReader.getFirstByte(response);
        int secondByte = BlePacketReader.getSecondByte(response);
        if (82 == firstByte && secondByte == 0) {
            result = true;
        }
        return result;
    }

    /*
     * Unregister all setting updates
     */
    public byte[] requestSettingUnregistration() {
        // Sends the bytes 1, 114, matched by isSettingUnregistrationResponse.
        return sendNotifyConfigRequest(new byte[]{0x1, 114});
    }

    /**
     * True only for a reply starting 114 then 0.
     */
    boolean isSettingUnregistrationResponse(byte[] response) {
        boolean result = false;
        int firstByte = BlePacketReader.getFirstByte(response);
        int secondByte = BlePacketReader.getSecondByte(response);
        if (114 == firstByte && secondByte == 0) {
            result = true;
        }
        return result;
    }

    /*-------------------------------------------------------------------------*
     * StatusUpdaterBase methods
    /*-------------------------------------------------------------------------*/

    @Override
    protected void onStart(GoProCamera camera) {
        //register for characteristic changes, to be able to send commands and receive status/setting updates
        connectionManager.addCharacteristicListener(this);
        //register for connection changes
        connectionManager.addListener(this);

        // Assigned after the listeners are added; registerForUpdates and every notification path
        // read this field.
        this.camera = camera;

        // When disconnected, registration waits for onDeviceConnectedAndReady, which runs
        // registerForUpdates once the device reports ready.
        if (!connectionManager.isConnected()) {
            //if disconnected when start is called, skip the initial setup, the camera should notify when back
            Log.error(LOG_TAG, "start(): device is not connected...skipping register");

        } else {
            registerForUpdates();
        }
    }

    private void registerForUpdates() {
        // Both requests run one after the other and block; replies are checked only afterwards, so
        // a failed status registration does not prevent the setting registration.
        byte[] statusResp = requestStatusRegistration();
        byte[] settingResp = requestSettingRegistration();
        boolean settingSuccess = isSettingRegistrationResponse(settingResp);

        boolean statusSuccess = isStatusRegistrationResponse(statusResp);


        EnumSet<CameraFields> updatedFields = EnumSet.noneOf(CameraFields.class);

        // Defaults are applied whatever the registration outcome, so the camera shows as ready and
        // on even when subscribing failed.
        applyStatusDefaults(camera, updatedFields);
        notifyCameraChanges(camera, updatedFields);

        if (!statusSuccess) {
            Log.error(LOG_TAG, "start(): error registering status updates");
        }
        if (!settingSuccess) {
            Log.error(LOG_TAG, "start(): error registering setting updates");
        }
    }

    @Override
    protected void onStop() {
        // Listeners are removed first, so no further notifications or reconnect re-registrations
        // reach this object during unsubscribing.
        connectionManager.removeCharacteristicListener(this);
        connectionManager.removeListener(this);

        // Unsubscribing needs a live link; when disconnected, only the listeners are removed.
        if (!connectionManager.isConnected()) {
            Log.debug(LOG_TAG, "stop(): device is not connected...skipping unregister");

        } else {
            byte[] unregisterUpdateResp = requestStatusUnregistration();
            byte[] unmonitorResp = requestSettingUnregistration();
            boolean success = isSettingUnregistrationResponse(unmonitorResp);
            if (!isStatusUnregistrationResponse(unregisterUpdateResp)) {
                Log.error(LOG_TAG, "stop(): error unregistering status updates");
            }
            if (!success) {
                Log.error(LOG_TAG, "stop(): error unregistering setting updates");
            }
        }
    }

    @Override
    public boolean handlesStatus(int statusId) {
        // Only status id 1 is claimed by this updater.
        return statusId == 1;
    }

    /*-------------------------------------------------------------------------*
     * DeviceStateListener methods
    /*-------------------------------------------------------------------------*/

    @Override
    public void onDeviceConnectedAndReady(BleDevice device) {
        Log.debug(LOG_TAG, "onDeviceConnectedAndReady: reregistering for notifications");
        // Each time the device reports ready again, both subscriptions and the camera defaults are
        // sent again.
        registerForUpdates();
    }

    @Override
    public void onDeviceDisconnected(BleDevice device) {
        //ignore
    }

    @Override
    public void onDeviceConnectionError(BleDevice device, int error) {
        //ignore
    }

    /*-------------------------------------------------------------------------*
     * Status Processing methods (updates coming from asynchronous notifications)
    /*-------------------------------------------------------------------------*/

    private void processUpdate(byte[] data) {
        // A fresh field set and settings map per message, so everything changed while parsing it
        // is reported in one notifyCameraChanges call at the end.
        final EnumSet<CameraFields> updatedFields = EnumSet.noneOf(CameraFields.class);
        final Map<String, Number> settings = new ArrayMap<String, Number>();

        // The first payload byte picks the parser: 82 or 146 for settings, 83 or 147 for status;
        // anything else only logs, and nothing is notified because the field set stays empty.
        int queryType = BlePacketReader.getFirstByte(data);
        if (queryType == 82 || queryType == 146) {
            //settings
            processSettingUpdates(camera, updatedFields, settings, data);
        } else if (queryType == 83 || queryType == 147) {
            //status
            processStatusUpdates(camera, updatedFields, settings, data);

            //apply updated settings to camera settings(only if status contains setting info)
            if (settings.size() > 0 && camera.updateSettings(settings, updatedFields)) {
                if (!updatedFields.contains(CameraFields.General)) {
                    updatedFields.add(CameraFields.General);
                }
                if (!updatedFields.contains(CameraFields.GeneralExtended)) {
                    updatedFields.add(CameraFields.GeneralExtended);
                }
            }

        } else {
            Log.warn(LOG_TAG, "processUpdate: unsupported querytype: " + String.format("0x%02x", queryType));
        }

        notifyCameraChanges(camera, updatedFields);
    }

    /**
     * Each flag is set only when false, adding CameraReady for the two ready flags and CameraPower
     * for attached and on; the two preview settings are enabled without adding any field.
     */
    private void applyStatusDefaults(GoProCamera camera, EnumSet<CameraFields> updatedFields) {
        if (!camera.isCameraReady()) {
            camera.setCameraReady(true);
            updatedFields.add(CameraFields.CameraReady);
        }
        if (!camera.isBossReady()) {
            camera.setBossReady(true);
            updatedFields.add(CameraFields.CameraReady);
        }
        if (!camera.isCameraAttached()) {
            camera.setCameraAttached(true);
            updatedFields.add(CameraFields.CameraPower);    //TODO Why is this camera power?
        }
        if (!camera.isCameraOn()) {
            camera.setCameraOn(true);
            updatedFields.add(CameraFields.CameraPower);    //TODO Why is this camera power?
        }

        //change preview settings to enabled
        if (!camera.isPreviewAvailable()) {
            camera.setSettingEnabled("is_preview_available", true);
        }
        if (!camera.isPreviewActive()) {
            camera.setSettingEnabled("is_preview_active", true);
        }
    }


    private void processStatusUpdates(GoProCamera camera, EnumSet<CameraFields> updatedFields, Map<String, Number> settings, byte[] data) {

        // The reader walks the message's key/value entries; each step exposes the string key plus
        // the offset and length of its value in data, which processStatusUpdate bounds-checks
        // before reading.
        BlePacketReader reader = new BlePacketReader(data, true);

        while (reader.readNext()) {
            processStatusUpdate(camera, updatedFields, settings, reader.key, data, reader.valueOffset, reader.valueLength);
        }
    }

    private void processSettingUpdates(GoProCamera camera, EnumSet<CameraFields> updatedFields, Map<String, Number> settings, byte[] data) {
        BlePacketReader reader = new BlePacketReader(data, true);

        while (reader.readNext()) {
            // Only the bad entry is skipped; the rest of the message is still parsed.
            if (!isValueInBounds(data, reader.valueOffset, reader.valueLength)) {
                Log.error(LOG_TAG, "processCameraSettingUpdates: value out of range: settingId=" + reader.key + ", offset=" + reader.valueOffset + ", length=" + reader.valueLength);
                continue;
            }
            //always read int values
            int value = BleGattUtils.readInt(data, reader.valueOffset, reader.valueLength, -1, true);

            Log.debug(LOG_TAG, "processCameraSettingUpdates: settingId=" + reader.key + ", length=" + reader.valueLength + ", value=" + value);

            if (value < 0) {
                //skip invalid setting values
                Log.error(LOG_TAG, "processCameraSettingUpdates: invalid settings: settingId=" + reader.key + ", value=" + value);
                continue;
            }

            // A later entry with the same key overwrites the earlier value.
            settings.put(reader.key, value);
        }

        // Runs even when no entry survived; General and GeneralExtended are added only when
        // updateSettings reports a change.
        if (camera.updateSettings(settings, updatedFields)) {
            updatedFields.add(CameraFields.General);
            updatedFields.add(CameraFields.GeneralExtended);
        }
    }


    /**
     * Applies one status entry. Most branches compare the new value with the model, write only on
     * change and set updated, which later adds General and GeneralExtended; some branches add a
     * specific field instead, and unknown ids are ignored.
     */
    private void processStatusUpdate(GoProCamera camera, EnumSet<CameraFields> updatedFields, Map<String, Number> settings, String statusId, byte[] data, int offset, int length) {
        Log.debug(LOG_TAG, "processCameraStatusUpdate: statusId=" + statusId);
        if (!isValueInBounds(data, offset, length)) {
            Log.error(LOG_TAG, "processCameraStatusUpdate: value out of range: statusId=" + statusId + ", offset=" + offset + ", length=" + length);
            return;
        }
        boolean updated = false;
        // Captured before this entry is applied; when both general fields are already present, the
        // additions at the end are skipped.
        boolean settingsUpdated = (updatedFields.contains(CameraFields.General) && updatedFields.contains(CameraFields.GeneralExtended));

        if ("8".equals(statusId)) {

            boolean before = camera.isCameraBusy();
            // Any positive byte reads as true; Java bytes are signed, so 0 and 0x80 to 0xFF read
            // as false.
            boolean after = data[offset] > 0;
            if (before != after) {
                updated = true;
                camera.setCameraBusy(after);
            }

        } else if ("10".equals(statusId)) {

            boolean before = camera.isShutterOn();

            boolean after = data[offset] > 0;
            if (before != after) {
                updated = true;
                camera.setShutterOn(after);
            }

        } else if ("43".equals(statusId)) {

            // A new group keeps the current mode's id and re-resolves the mode. Example: current
            // mode value 1 and a group change from 0 to 2 give findMode(2, 1).
            if (lastModeGroup != data[offset]) {
                updated = true;
                lastModeGroup = data[offset];
                camera.setMode(toCameraMode(data[offset], GpControlHttpCommandSender.getModeValue(camera.getMode())));
                updatedFields.add(CameraFields.Mode);
            }

        } else if ("44".equals(statusId)) {

            // Uses the group from the last applied status 43; this branch adds Mode but does not
            // set updated, so no general field is added for it.
            CameraModes mode = toCameraMode(lastModeGroup, data[offset]);
            if (camera.getMode() != mode) {
                camera.setMode(mode);
                updatedFields.add(CameraFields.Mode);
            }

        } else if ("2".equals(statusId)) {

            // The level is stored on the camera and as a setting value, and reported as
            // BatteryLevelsAndTime rather than as a general change.
            if (camera.getCameraBatteryLevel() != data[offset]) {
                camera.setCameraBatteryLevel(data[offset]);
                camera.setSettingValue("GPCAMERA_BATTERY_LEVEL_ID", data[offset]);
                updatedFields.add(CameraFields.BatteryLevelsAndTime);
            }

        } else if ("38".equals(statusId)) {

            long val = BleGattUtils.readLong(data, offset, 0, true);
            if (camera.getPhotosOnCard() != val) {
                updated = true;
                camera.setPhotosOnCard(val);
            }
        } else if ("39".equals(statusId)) {

            long val = BleGattUtils.readLong(data, offset, 0, true);
            if (camera.getVideoOnCard() != val) {
                updated = true;
                camera.setVideoOnCard(val);
            }
        } else if ("34".equals(statusId)) {

            long val = BleGattUtils.readLong(data, offset, 0, true);
            if (camera.getPhotosAvailable() != val) {
                updated = true;
                camera.setPhotosAvailable(val);
            }
        } else if ("35".equals(statusId)) {

            //in seconds
            long val = BleGattUtils.readLong(data, offset, 0, true) / 60;
            // The raw value is divided by 60 with integer division before comparing, so 150 gives
            // 2 and a change from 150 to 170 still gives 2 and is not reported.
            if (camera.getVideoAvailable() != val) {
                updated = true;
                camera.setVideoAvailable(val);
            }
        } else if ("46".equals(statusId)) {

            boolean val = data[offset] > 0;
            if (camera.isProtuneDefaultVideo() != val) {
                updated = true;
                camera.setProtuneDefaultVideo(val);
            }
        } else if ("13".equals(statusId)) {

            long val = BleGattUtils.readLong(data, offset, 0, true);
            // Compared after narrowing to int, while the full long is stored.
            if (camera.getPlaybackPosition() != (int) val) {
                updated = true;
                camera.setPlaybackPosition(val);
            }
        } else if ("47".equals(statusId)) {

            boolean val = data[offset] > 0;
            if (camera.isProtuneDefaultPhoto() != val) {
                updated = true;
                camera.setProtuneDefaultPhoto(val);
            }
        } else if ("48".equals(statusId)) {

            boolean val = data[offset] > 0;
            if (camera.isProtuneDefaultMultishot() != val) {
                updated = true;
                camera.setProtuneDefaultMultishot(val);
            }
        } else if ("49".equals(statusId)) {

            long val = BleGattUtils.readLong(data, offset, 0, true);
            if (camera.getMultiShotCountdown() != (int) val) {
                updated = true;
                camera.setMultiShotCountdown(val);
            }
        } else if ("45".equals(statusId)) {

            boolean val = data[offset] > 0;
            if (camera.isKeepAwake() != val) {
                updated = true;
                camera.setKeepAwake(val);
            }
        } else if ("55".equals(statusId)) {

            boolean after = data[offset] > 0;
            // The byte is passed as updateCameraPower's busy flag; updated is true only when the
            // supported flag actually flipped.
            updated = updateCameraPower(camera, updatedFields, after);


        } else if ("33".equals(statusId)) {

            SdCardStatus status = SdCardStatus.fromValue(data[offset]);
            // Each problem state clears the other SD flags and sets its own, only when not already
            // set; OK clears all flags without setting updated, so no general field is added for
            // it.
            switch (status) {
                case Busy:
                    if (!camera.isSdBusy()) {
                        updated = true;
                        clearSdFlags(camera);
                        camera.setSdBusy(true);
                    }
                    break;
                case Error:
                    if (!camera.isSdError()) {
                        updated = true;
                        clearSdFlags(camera);
                        camera.setSdError(true);
                    }
                    break;
                case Full:
                    if (!camera.isSdFull()) {
                        updated = true;
                        clearSdFlags(camera);
                        camera.setSdFull(true);
                    }
                    break;
                case Missing:
                    if (!camera.isSdMissing()) {
                        updated = true;
                        clearSdFlags(camera);
                        camera.setSdMissing(true);
                    }
                    break;
                case OK:
                    clearSdFlags(camera);
                default:
            }
        } else if ("41".equals(statusId)) {

            boolean before = camera.isInOtaMode();
            // OTA mode is true only when the byte equals the downloading constant's value; every
            // other value clears it.
            boolean after = (data[offset] == CameraFwupdateOtaStatus.SMARTY_DOWNLOADING.getValue());
            if (before != after) {
                updated = true;
                camera.setInOtaMode(after);
            }

        } else if ("42".equals(statusId)) {

            // Nothing is stored, so any positive byte adds OtaCancelled on every message that
            // carries it.
            if (data[offset] > 0) {
                updatedFields.add(CameraFields.OtaCancelled);
            }
        } else if ("60".equals(statusId)) {
            // Stored on every message, with no change check and no field added.
            camera.setNextPollMs(data[offset]);

        } else if ("58".equals(statusId)) {

            if (camera.getHiLightCount() != data[offset]) {
                updated = true;
                camera.setHiLightCount(data[offset]);
            }
        } else if ("61".equals(statusId)) {

            // Always adds ServiceStatusUpdated, whether or not the ready state changed.
            camera.updateReadyState(data[offset]);
            updatedFields.add(CameraFields.ServiceStatusUpdated);
        } else if ("62".equals(statusId)) {
            //not used yet
        }

        // EnumSet ignores repeats, so several changed entries still yield one General and one
        // GeneralExtended.
        if (updated) {
            if (!settingsUpdated) {
                if (!updatedFields.contains(CameraFields.General)) {
                    updatedFields.add(CameraFields.General);
                }
                if (!updatedFields.contains(CameraFields.GeneralExtended)) {
                    updatedFields.add(CameraFields.GeneralExtended);
                }
            }
        }
    }


    /**
     * Comparing length with data.length - offset avoids the int overflow offset + length could
     * cause. Example: 5-byte data at offset 4 passes with length 1 and fails with length 2; offset
     * 5 fails even with length 0.
     */
    private static boolean isValueInBounds(byte[] data, int offset, int length) {
        return data != null && offset >= 0 && offset < data.length && length >= 0 && length <= data.length - offset;
    }

    private void notifyCameraChanges(GoProCamera camera, EnumSet<CameraFields> updatedFields) {
        // Observers are called only when at least one field changed.
        if (updatedFields.size() > 0) {
            camera.notifyObservers(updatedFields);
        }
    }


}
