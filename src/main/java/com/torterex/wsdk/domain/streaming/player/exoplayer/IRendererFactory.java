package com.torterex.wsdk.domain.streaming.player.exoplayer;

/**
 * Marker for renderer factories. ExoPlayerController builds one renderer for each factory
 * interface (video, audio) the given factory implements.
 */
public interface IRendererFactory {
}
