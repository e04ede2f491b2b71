/*
 * Pairs a set of requested network types with the connectables a connection request serves,
 * holding both as the references passed in.
 */
package com.torterex.wsdk.domain.camera.connect.model;

import com.torterex.wsdk.domain.camera.GpNetworkType;
import com.torterex.wsdk.domain.camera.discover.contract.IConnectable;

import java.util.EnumSet;

public class GpConnectionRequest {

    /**
     * Network types that a connection is requested for
     */
    private final EnumSet<GpNetworkType> networkTypes;

    /**
     * Connectables this request is servicing
     */
    private final Iterable<? extends IConnectable> connectables;

    /**
     * Neither argument is null-checked or copied, so later changes to the passed set or iterable
     * show through.
     */
    public GpConnectionRequest(EnumSet<GpNetworkType> requestedNetworks, Iterable<? extends IConnectable> connectables) {
        this.networkTypes = requestedNetworks;
        this.connectables = connectables;

    }

    public Iterable<? extends IConnectable> getConnectables() {
        return connectables;
    }
}
