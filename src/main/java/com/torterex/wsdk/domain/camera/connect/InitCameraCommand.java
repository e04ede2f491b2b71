/*
 * Fetches a CameraDefinition over whichever transport runs the command. It delegates to one helper
 * per transport and maps that helper's no-result value to a shared failure result.
 */
package com.torterex.wsdk.domain.camera.connect;

import android.content.Context;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.connect.model.CameraDefinition;
import com.torterex.wsdk.domain.camera.network.ble.BleCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.InitHelperLegacy;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.setting.ILabelLookup;

/**
 * Command for initializing a camera.
 */
public class InitCameraCommand extends CameraCommandBase<CameraDefinition> {
    public static final String LOG_TAG = InitCameraCommand.class.getSimpleName();

    /**
     * One shared instance serves every failure. Its success flag is false, so GpCameraConnector
     * discards its DEFAULT data.
     */
    private static final CameraCommandResult<CameraDefinition> FAILURE_RESULT =
            new CameraCommandResult<>(false, CameraDefinition.DEFAULT);

    private final Context context;
    private final InitHelperGpControl gpControlHelper;
    private final InitHelperLegacy legacyHelper;
    private final InitHelperBle bleHelper;

    /**
     * All three helpers are built up front, though each execution path uses only one.
     */
    public InitCameraCommand(Context context, ILabelLookup labelLookup) {
        this.context = context;
        gpControlHelper = new InitHelperGpControl(context, labelLookup);
        legacyHelper = new InitHelperLegacy(context);
        bleHelper = new InitHelperBle(context, labelLookup);
    }

    @Override
    public String getName() {
        // This name matches the GPCAMERA_GENERIC entry that CameraDefinitionHelper adds to pre-2.0
        // Wi-Fi command sets.
        return "GPCAMERA_GENERIC";
    }

    @Override
    public CameraCommandResult<CameraDefinition> executeHttp(GpControlHttpCommandSender sender) {
        Log.debug(LOG_TAG, "fetching camera definition...");

        CameraDefinition result = gpControlHelper.fetchDefinition(sender);

        Log.debug(LOG_TAG, "fetch camera definition success: " + (result != null));

        // The HTTP and legacy helpers signal failure with null.
        return result == null ? FAILURE_RESULT : new CameraCommandResult<>(true, result);
    }

    @Override
    public CameraCommandResult<CameraDefinition> executeLegacy(LegacyCameraCommandSender sender) {
        CameraDefinition result = legacyHelper.fetchCameraDefinition(sender);

        Log.debug(LOG_TAG, "fetch camera definition: " + (result != null));

        return result == null ? FAILURE_RESULT : new CameraCommandResult<>(true, result);
    }

    @Override
    public CameraCommandResult<CameraDefinition> executeBle(BleCommandSender sender) {
        CameraDefinition result = bleHelper.fetchCameraDefinition(sender);

        // The BLE helper signals failure by returning the DEFAULT instance itself, so this is an
        // identity check rather than a null check.
        return CameraDefinition.DEFAULT == result ? FAILURE_RESULT : new CameraCommandResult<>(true, result);
    }
}
