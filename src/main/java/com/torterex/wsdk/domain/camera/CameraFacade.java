package com.torterex.wsdk.domain.camera;

import android.content.Context;

import com.torterex.wsdk.R;
import com.torterex.wsdk.domain.camera.constants.CameraModes;

public class CameraFacade {

    /* Tags */
    public static final String TAG = CameraFacade.class.getSimpleName();

    /* members */
    private GoProCamera camera;
    private Context context;

    public CameraFacade(Context context, GoProCamera camera) {
        this.camera = camera;
        this.context = context;
        // The context must be non-null. The messages are loaded once at construction.
        sdCardFullMessage = this.context.getString(R.string.sd_card_full);
        sdCardErrorMessage = this.context.getString(R.string.sd_card_error);
        noSdCardMessage = this.context.getString(R.string.no_sd_card);
    }
    
    /**
     * Is the camera shutter currently on.
     */
    public boolean isRecording() {
        // Every method except isShutterAvailable dereferences camera directly, so camera must be
        // non-null.
        return this.camera.isShutterOn();
    }

    /**
     * The current mode of the camera.
     */
    public CameraModes getCameraMode() {
        return this.camera.getMode();
    }

    /**
     * Can the camera position be used for live preview.
     */
    public boolean isPreviewAvailable() {
        return this.camera.canHandle("GPCAMERA_PREVIEW_ENABLED") &&
        		this.camera.isCameraAttached() &&
                this.camera.isCameraReady() &&
                this.camera.isBossReady() &&
                this.camera.isCameraOn();
    }

    /**
     * Can the shutter command be sent.
     */
    public boolean isShutterAvailable() {

        // The null check comes first so the remaining calls are skipped for a missing camera.
        boolean shutterAvailable =
        	this.camera != null &&
            this.camera.canHandle("GPCAMERA_SHUTTER") &&
        		this.camera.isCameraAttached() &&
                this.camera.isBossReady() &&
            this.camera.isCameraOn() &&
                    !isSdCardFull() &&
                    !isSdCardMissing();
        // If still capture is busy, the only case where it's okay to hit the shutter is if camera is in
        // SELF_TIMER, TIME_LAPSE, or NIGHT_LAPSE.
        if (shutterAvailable && isStillCaptureActive() &&
                !(camera.getMode() == CameraModes.SelfTimer
                || camera.getMode() == CameraModes.TimeLapse
                || camera.getMode() == CameraModes.NightLapse)) {
            shutterAvailable = false;
        }

        return shutterAvailable;
    }

    public boolean isStillCaptureActive() {

        CameraModes.ModeGroup modeGroup = this.camera.getMode().getGroup();
        boolean isInPhotoOrBurstMode = modeGroup == CameraModes.ModeGroup.Multishot || modeGroup == CameraModes.ModeGroup.Photo;

        // Being busy counts only in the Photo and Multishot groups.
        return this.camera.isCameraBusy() && isInPhotoOrBurstMode;
    }

    /**
     * Can changes to the camera mode be applied.
     */
    public boolean isControlsAvailable() {

        return this.camera.isCameraAttached() &&
                this.camera.isBossReady()&&
                this.camera.isCameraOn() &&
                !this.camera.isShutterOn() &&
                !this.camera.isCameraBusy() &&
                !this.camera.is3DIncompatible();
    }

    /**
     * Can media be fetched from the camera.
     */
    public boolean isMediaAvailable() {
        // This is the controls check plus an SD card being present.
        return isControlsAvailable() && !isSdCardMissing();
    }

    /**
     * Query the label of the model.
     */
    public String getModelLabel() {
        return this.camera.getSettingValue("3");
    }

    /**
     * Query the label of the type.
     */
    public String getTypeLabel() {
        final String settingId;
        // Model 1 reads its type label from a different setting id than all other models.
        if(camera.getModel() == 1) {
            settingId = "camera/VR";
        }
        else {
            settingId = "2";
        }
        return this.camera.getSettingValue(settingId);
    }
    
    public boolean isSdCardMissing() {
        return this.camera.isSdMissing();
    }
    
    public boolean isSdCardFull() {
        return this.camera.isSdFull();
    }

    private final String sdCardFullMessage;
    private final String sdCardErrorMessage;
    private final String noSdCardMessage;
}
