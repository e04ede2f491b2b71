package com.torterex.wsdk.domain.camera.discover;

import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;

/**
 * A camera found by discovery, on any network type.
 */
public interface GpScanRecord extends IConnectable {
}
