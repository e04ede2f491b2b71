package com.torterex.wsdk.domain.camera.operation.media;

import com.torterex.wsdk.domain.camera.sender.ICameraCommandSender;

/**
 * Entry point for media commands, built on the shared command sender.
 */
public class GpMediaGateway {
    private final ICameraCommandSender commandSender;

    public GpMediaGateway(ICameraCommandSender commandSender) {
        this.commandSender = commandSender;
    }
}
