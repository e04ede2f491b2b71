/*
 * A start and stop contract, generic in the record type. NO_OP is one shared raw-typed instance
 * whose methods do nothing, so callers can hold it in place of a real discoverer.
 */
package com.torterex.wsdk.domain.camera.discover.contract;

/**
 * Looks for devices and reports them to a listener until stopped.
 */
public interface IDeviceDiscoverer<T> {

    /**
     * Discoverer for platforms that can't discover: it never reports anything.
     */
    IDeviceDiscoverer NO_OP = new IDeviceDiscoverer() {
        @Override
        public void start(IDiscoveryListener listener) {
        }

        @Override
        public void stop() {
        }
    };

    void start(IDiscoveryListener<T> listener);

    void stop();
}
