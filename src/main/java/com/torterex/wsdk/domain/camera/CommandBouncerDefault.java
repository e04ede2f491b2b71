/*
 * Decides whether a camera command string may be sent, by mapping each command name to one of
 * several checks on a CameraFacade's state. bounce switches on the command name and returns a
 * BouncerResult. A bounced result carries a message naming the failed check, while the shared
 * NOT_BOUNCED instance means the command may proceed. Delete commands chain two checks: media
 * availability first, then SD card presence. Any command name not listed in the switch passes.
 */
package com.torterex.wsdk.domain.camera;

import com.torterex.wsdk.domain.camera.constants.CameraModes;

public class CommandBouncerDefault {

    /**
     * Evaluates whether or not the supplied commands and parameters are valid us the camera.
     * Will return the result and the reason the command was bounced.
     */
    public BouncerResult bounce(String command, CameraFacade camera) {

        // A String switch compares with equals, so a null command throws NullPointerException
        // before any check runs.
        switch (command) {
            // Change Camera Mode
            case "GPCAMERA_MODE":
            case "GPCAMERA_SUBMODE":
                // Mode and submode changes share the controls check used for setting changes,
                // which requires an attached, ready, switched-on camera that is not busy, not
                // recording and not 3D incompatible.
                return checkModeChange(camera);
            // Shutter Trigger
            case "GPCAMERA_SHUTTER":
                return checkShutter(camera);
            // Light Tag
            case "GPCAMERA_TAG_MOMENT":
                return checkHiLightMoment(camera);
            case "GPCAMERA_HILIGHT_PLAYBACK_MOMENT":
                return checkHiLightPlayback(camera);
            case "GPCAMERA_DELETE_ALL_FILES_ID":
            case "GPCAMERA_DELETE_FILE_ID":
            case "GPCAMERA_DELETE_LAST_FILE_ID":
                // The media check runs first and its result is returned when bounced, so the SD
                // card check only runs once media is available.
                BouncerResult canProcessMedia = checkMediaAvailable(camera);
                if(canProcessMedia.isBounced) {
                    return canProcessMedia;
                } else {
                    return checkSdCardPresent(camera);
                }
            // Listing and metadata only need media access, with no separate SD card step.
            case "GPCAMERA_MEDIA_LIST":
            case "GPCAMERA_MEDIA_METADATA":
                //Media List
                return checkMediaAvailable(camera);
            case "GPCAMERA_CHANGE_SETTING":
                //Change Setting
                return checkModeChange(camera);
            case "GPCAMERA_PREVIEW_ENABLED":
                return checkPreviewEnabled(camera);
        }

        return BouncerResult.NOT_BOUNCED;
    }

    private BouncerResult checkMediaAvailable(CameraFacade camera) {
        if(!camera.isMediaAvailable()) {
            return new BouncerResult(true, "Cannot process Media commands right now.  Check CameraFacade#isMediaAvailable.");
        } else {
            return BouncerResult.NOT_BOUNCED;
        }
    }

    private BouncerResult checkPreviewEnabled(CameraFacade camera) {
        // If the commands can't be sent, flag it.
        if(!camera.isPreviewAvailable()) {
            return new BouncerResult(true, "Can't process Preview Enabled right now.  Check CameraFacade#isCameraReadyForPreview");
        } else {
            return BouncerResult.NOT_BOUNCED;
        }
    }

    /**
     * Bounces only when the facade reports the SD card as missing.
     */
    private BouncerResult checkSdCardPresent(CameraFacade camera) {
        if(camera.isSdCardMissing()) {
            return new BouncerResult(true, "Sd Card isn't currently inserted.  Camera must have an Sd Card in order to process delete commands");
        } else {
            return BouncerResult.NOT_BOUNCED;
        }
    }

    /**
     * Tagging the current moment is bounced unless the camera shutter is on.
     */
    private BouncerResult checkHiLightMoment(CameraFacade camera) {
        // If the video isn't recording
        if(!camera.isRecording()) {
            //then flag it.
            return new BouncerResult("Camera must be recording in order to send Hi-Light the current moment.  " +
                    "For Hi-Lighting vidoes already on Sd Card, see GpMediaGateway#createHiLight");
        }
        return BouncerResult.NOT_BOUNCED;
    }

    /**
     * This is the inverse of checkHiLightMoment: tagging a stored file is bounced while the
     * shutter is on.
     */
    private BouncerResult checkHiLightPlayback(CameraFacade camera) {
        // A file on the Sd Card can't be Hi-Lighted while the camera is recording
        if(camera.isRecording()) {
            return new BouncerResult("Can't HiLight a file on the Sd Card while camera is recording.  " +
                    "To Hi-Light the current moment in the video that is being actively recorded, see GpControlGateway#hiLightMoment");
        }
        return BouncerResult.NOT_BOUNCED;
    }

    private BouncerResult checkShutter(CameraFacade camera) {

        // Settings mode is tested first, so in that mode this message wins even when the shutter
        // is also unavailable.
        if((camera.getCameraMode()) == CameraModes.Settings) {
            return new BouncerResult("Unable to send shutter command while camera is in Settings mode.");
        } else if (!camera.isShutterAvailable()) {
            return new BouncerResult("Camera unable to process the shutter command. Check CameraFacade#isShutterAvailable before sending command.");
        } else {
            return BouncerResult.NOT_BOUNCED;
        }
    }

    private BouncerResult checkModeChange(CameraFacade camera) {
        // Can the camera handle mode changes?
        if(!camera.isControlsAvailable()) {
            return new BouncerResult("Camera unable to process the mode change command. Check CameraFacade#isControlsAvailable before sending command.");
        } else {
            return BouncerResult.NOT_BOUNCED;
        }
    }

    /**
     * Describes the bounce reasons for a camera command.
     */
    public static class BouncerResult {
        public final boolean isBounced;
        public final String message;
        /**
         * Shared passing result with an empty message, returned by every check that does not
         * bounce.
         */
        static final BouncerResult NOT_BOUNCED = new BouncerResult(false, "");

        /**
         * A message alone always builds a bounced result.
         */
        public BouncerResult(String message) {
            this(true, message);
        }

        public BouncerResult(boolean isBounced, String message) {
            this.isBounced = isBounced;
            this.message = message;
        }
    }
}
