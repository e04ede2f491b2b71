package com.torterex.wsdk.domain.camera;

import java.util.EnumSet;

/**
 * Enum to represent all of the camera capabilities.
 */
public enum CameraCapability {

	/**
	 * An index of -1 means the capability is never read from the bytes, so parseCapabilities never
	 * reports it.
	 */
	HI_LIGHT(-1,-1),
	PAIRABLE(-1, -1),
	HAS_HLS(-1,-1),
	CLIPPING(-1,-1),
	CAMERA_ROLL(30, 0x01),
	OTA_UPDATABLE(30, 0x02),
	VARIABLE_LENGTH_LTP(-1,-1),
	HAS_LTP(30, 0x04);

	private final int index;
	private final int bitmask;

	CameraCapability(int index, int bitmask) {
		this.index = index;
		this.bitmask = bitmask;
	}

	/**
	 * @param capsBytes The CAM_CAPABILITIES byte array response from the camera.
	 * @param offset This is added to each capability's index.
	 *
	 * @return A set of CameraCapability values from the provided byte array.
	 */
	public static EnumSet<CameraCapability> parseCapabilities(byte[] capsBytes, int offset) {
		final EnumSet<CameraCapability> capabilities = EnumSet.noneOf(CameraCapability.class);
		for(CameraCapability c : CameraCapability.values()) {
			// Bytes shorter than index + offset leave the capability out. A null array throws.
			if(c.index >= 0 && (c.index + offset) < capsBytes.length) {
				final int a = capsBytes[c.index + offset];
				// Every bit of the mask must be set in that byte.
				if((a & c.bitmask) == c.bitmask) {
					capabilities.add(c);
				}
			}
		}
		return capabilities;
	}
}
