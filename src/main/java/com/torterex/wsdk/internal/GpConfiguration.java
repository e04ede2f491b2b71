/*
 * Holds process-wide settings in one eagerly created instance reached through getInstance; the
 * class has getters and no setters, so the packet size and flags keep their initial values.
 */
package com.torterex.wsdk.internal;

 public final class GpConfiguration {

   private static final GpConfiguration instance = new GpConfiguration();
   private int packetSize = 1328;
    private boolean debugLogging = false;

    private boolean enabled = false;

    private boolean cameraVideoStreamingDisabled = false;

    private GpConfiguration() {

    }

    public static GpConfiguration getInstance() {
        return instance;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public boolean isEnabled() { return enabled; }

    public boolean isCameraVideoStreamingDisabled() { return cameraVideoStreamingDisabled; }
}
