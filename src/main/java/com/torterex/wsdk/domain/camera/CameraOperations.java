/*
 * Declares a class marked deprecated that has no members at all.
 */
package com.torterex.wsdk.domain.camera;

@Deprecated
public class CameraOperations {
}
