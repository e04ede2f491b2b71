/*
 * Holds streaming constants, chiefly the transport stream PIDs for the default video, audio and
 * telemetry streams.
 */
package com.torterex.wsdk.domain.streaming;

/**
 * Streaming constants.
 * 
 */
public class StreamingConstants {
	
	public enum TransportStreamPid {
		DEFAULT_VIDEO(0x1011),
		DEFAULT_AUDIO(0x1100),
		DEFAULT_TELEMETRY(0x200);
		
		private int pid;
		private TransportStreamPid(final int pid) {
			this.pid = pid;
		}
		/**
		 * Returns the PID fixed in the enum constructor.
		 */
		public int getPid() {
			return pid;
		}
	}
	
    public class Video {}
}
