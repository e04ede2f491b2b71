/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.torterex.wsdk.domain.streaming.player;

class ReservedMarker {
}
