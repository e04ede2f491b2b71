/*
 * Declares an empty class with no fields or methods.
 */
package com.torterex.wsdk.domain.camera.constants;

public class GoProActions {
}
