/*
 * A single callback that takes the full current list, typed by whatever record the discoverer
 * yields.
 */
package com.torterex.wsdk.domain.camera.discover.contract;

import java.util.List;

/**
 * Receives the records a discoverer currently sees; each call replaces the previous list.
 */
public interface IDiscoveryListener<T> {
    void onRecordsChanged(List<T> records);
}
