package com.torterex.wsdk.domain.camera;

/**
 * Camera Status ids
 */
public class CameraStatusIds {
}
