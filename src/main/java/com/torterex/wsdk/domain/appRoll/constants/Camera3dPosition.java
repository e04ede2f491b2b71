/*
 * Enumerates camera 3D positions, each holding a fixed integer code.
 */
package com.torterex.wsdk.domain.appRoll.constants;

public enum Camera3dPosition {

	NONE(0),
	LEFT(1),
	RIGHT(2);

	private final int position;

	Camera3dPosition(int position) {

		this.position = position;
	}
}
