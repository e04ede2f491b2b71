/*
 * Starts or stops the camera's live preview stream. The constructor picks one of three HTTP
 * preview commands from the camera's capabilities and version name, and executeHttp forwards to it
 * unless streaming is disabled in GpConfiguration. The Legacy path instead sends a fixed exec
 * request, and only when enabling. BLE is not overridden and returns FAILURE.
 */
package com.torterex.wsdk.domain.camera.operation.control;

import android.text.TextUtils;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.GoProCamera;
import com.torterex.wsdk.domain.camera.network.wifi.GpControlHttpCommandSender;
import com.torterex.wsdk.domain.camera.network.wifi.LegacyCameraCommandSender;
import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;
import com.torterex.wsdk.domain.camera.operation.CameraCommandResult;
import com.torterex.wsdk.domain.camera.operation.ICameraCommand;
import com.torterex.wsdk.internal.GpConfiguration;

/**
 * This is a composite command, it chooses which command to use based on the passed in camera and the current
 * active sender.
 */
class PreviewEnabledCommand extends CameraCommandBase {

    /**
     * Chosen once at construction, so later changes to the camera object do not change which HTTP
     * command runs.
     */
    private final ICameraCommand delegate;
    private final boolean enabled;

    public PreviewEnabledCommand(GoProCamera camera, boolean enabled) {
        this.enabled = enabled;

        // This check runs first, so a variable-length LTP camera gets PreviewV2Command even when
        // its version name is HD4.01 or HD4.02.
        if (camera.hasVariableLengthLtp()) {
            // Variable-length LTP cameras take priority
            delegate = new PreviewV2Command(enabled);
        } else if ((TextUtils.equals(camera.getVersionName(), "HD4.01") || TextUtils.equals(camera.getVersionName(), "HD4.02"))
                && camera.getGpVersion().getMajor() > 1) {
            // An HD4.01/HD4.02 camera whose gp version major is above 1 (for example 2) uses
            // gpControl execute; major 1 or lower falls through to the exec branch.
            delegate = new PreviewGpControlCommand(enabled);
        } else if (TextUtils.equals(camera.getVersionName(), "HD4.01") || TextUtils.equals(camera.getVersionName(), "HD4.02")) {
            // HD4.01/HD4.02 with an older control version use exec
            delegate = new PreviewExecCommand(enabled);
        } else {
            // Every remaining camera also uses the gpControl command, so only HD4.01/HD4.02
            // cameras with major 1 or lower get the exec variant.
            delegate = new PreviewGpControlCommand(enabled);
        }
    }

  @Override
  public String getName() {
    return "GPCAMERA_PREVIEW_ENABLED";
  }

    @Override
    public CameraCommandResult executeHttp(GpControlHttpCommandSender goProSender) {
        // The configuration is read on each call rather than at construction. When streaming is
        // disabled, the method returns a failure carrying a message instead of delegating.
        if (GpConfiguration.getInstance().isCameraVideoStreamingDisabled()) {
            return new CameraCommandResult<Boolean>("GpConfiguration#isCameraVideoStreamingDisabled was true, so command wasn't sent");
        }
        return delegate.executeHttp(goProSender);
    }

    @Override
    public CameraCommandResult executeLegacy(LegacyCameraCommandSender goProSender) {
        // Disabling over Legacy sends nothing and still reports success.
        if (enabled) {
            // Only allow starting the preview stream, don't allow stopping the stream
            if (GpConfiguration.getInstance().isCameraVideoStreamingDisabled()) {
                return new CameraCommandResult<Boolean>("GpConfiguration#isCameraVideoStreamingDisabled was true, so command wasn't sent");
            }
            // Restart the preview stream on Hero3+
            String command;
            command = "/gp/gpExec?p1=gpTsFeeder&a1=%22%22&c1=restart&p2=gpStream&a2=%22%22&c2=restart";
            // The success reported below does not depend on what this call returns.
            goProSender.sendPreviewRequestDefault(command);
            Log.debug("Preview", "Hero3+ send " + command + ", result: true");
        }
        // Reached both after the restart request and when disabling.
        return new CameraCommandResult<Boolean>(true);
    }
}
