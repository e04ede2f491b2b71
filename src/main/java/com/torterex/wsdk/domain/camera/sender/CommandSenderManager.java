/*
 * Routes camera commands to one of several per-network senders. It picks the first network type
 * whose sender can handle the command and whose camera definition lists that command as supported.
 * The senders map is fixed at construction. The supported-command sets start empty and are filled
 * by updateSupportedCommands, so until that runs canHandle returns false and execute returns
 * FAILURE for every command. finish is passed on to every sender.
 */
package com.torterex.wsdk.domain.camera.sender;

import android.support.v4.util.ArrayMap;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class CommandSenderManager implements ICameraCommandSender {

    private static final String TAG = CommandSenderManager.class.getSimpleName();

    /**
     * Holds entries only for BLE and WIFI, and only when a sender exists for that type. A sender
     * registered under any other type never matches.
     */
    private Map<GpNetworkType, Set<String>> supportedCommands;
    private Map<GpNetworkType, ICameraCommandSender> senders;

    private boolean isCommandSupported(GpNetworkType key, String commandName) {
        Set<String> commands = supportedCommands.get(key);
        return commands == null ? false : commands.contains(commandName);
    }

    public CommandSenderManager(Map<GpNetworkType, ICameraCommandSender> senders) {
        // An unmodifiable view: this class cannot change the map, but changes the caller later
        // makes to the map it passed in still show through.
        this.senders = Collections.unmodifiableMap(senders);
        supportedCommands = new ArrayMap<>();
    }

    /**
     * Calling this again replaces the stored BLE and WIFI sets with the definition's current ones.
     */
    public void updateSupportedCommands(CameraDefinition cameraDefinition) {
        if (senders.containsKey(GpNetworkType.BLE)) {
            Set<String> bleSupportedCameraCommands = cameraDefinition.getSupportedCommands(GpNetworkType.BLE);
            Log.debug(TAG, "BLE supportedCameraCommands=" + bleSupportedCameraCommands);
            supportedCommands.put(GpNetworkType.BLE, Collections.unmodifiableSet(bleSupportedCameraCommands));
        }

        if (senders.containsKey(GpNetworkType.WIFI)) {
            Set<String> wifiSupportedCommands = cameraDefinition.getSupportedCommands(GpNetworkType.WIFI);
            Log.debug(TAG, "WIFI supportedCameraCommands=" + wifiSupportedCommands);
            supportedCommands.put(GpNetworkType.WIFI, Collections.unmodifiableSet(wifiSupportedCommands));
        }
    }

    @Override
    public boolean canHandle(String command) {
        // Both checks must pass for the same network type. If the camera lists a command only for
        // BLE but only the WIFI sender handles it, the result is false.
        for (GpNetworkType key : senders.keySet()) {
            ICameraCommandSender sender = senders.get(key);
            if (isCommandSupported(key, command) && sender.canHandle(command)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> CameraCommandResult<T> execute(ICameraCommand<T> command) {
        ICameraCommandSender sender = null;

        // The loop follows the senders map's key order, so when two types both qualify, the one
        // that comes first in that order wins.
        for (GpNetworkType key : senders.keySet()) {
            sender = senders.get(key);

            boolean cameraKnowsCommand = isCommandSupported(key, command.getName());
            boolean senderKnowsCommand = sender.canHandle(command.getName());

            if (cameraKnowsCommand && senderKnowsCommand) {
                Log.debug(TAG, "process: command " + command.getName() + " is supported on " + key);
                break;
            } else if (cameraKnowsCommand) {
                Log.warn(TAG, "Camera supports command, but WSDK doesn't: " + command.getName());
            } else if (senderKnowsCommand) {
                Log.warn(TAG, "WSDK supports command, but camera doesn't: " + command.getName());
            } else {
                Log.warn(TAG, "Neither WSDK or camera knows what you're trying to do right now :): " + command.getName());
            }

            // Clearing on each pass that does not match means sender is non-null after the loop
            // only when the break was taken.
            sender = null;
        }

        CameraCommandResult<T> result;
        if (sender != null) {
            result = sender.execute(command);
        } else {
            Log.error(TAG, "process: command " + command.getName() + " not supported ");
            // No network type qualified, so the shared FAILURE result is returned without calling
            // any sender.
            result = CameraCommandResult.FAILURE;
        }
        return result;
    }

    @Override
    public void finish() {
        // Every sender is finished, including any that had no supported commands.
        for (ICameraCommandSender sender : senders.values()) {
            sender.finish();
        }
    }
}
