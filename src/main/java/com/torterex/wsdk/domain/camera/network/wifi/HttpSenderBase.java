/*
 * Base for HTTP command senders: it stores the camera IP address given at construction and exposes
 * it to subclasses and callers.
 */
package com.torterex.wsdk.domain.camera.network.wifi;

import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

public abstract class HttpSenderBase implements ICameraCommandSender {
    protected final String ipAddress;

    protected HttpSenderBase(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
