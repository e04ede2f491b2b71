package com.torterex.wsdk.domain.camera.operation.media;

import android.net.Uri;

import com.torterex.wsdk.domain.camera.operation.CameraCommandBase;

/**
 * Base for media uri camera commands.
 */
abstract class MediaUriCommand extends CameraCommandBase<Uri> {
    
}
