/*
 * Declares an empty deprecated class with no members beyond the default constructor.
 */
package com.torterex.wsdk.domain.camera.constants;

@Deprecated
public class CameraServiceIds {
}
