/*
 * Declares an empty public class with no members beyond the default constructor.
 */
package com.torterex.wsdk.domain.camera.constants;

public class CameraModel {
}
