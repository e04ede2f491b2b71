/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.torterex.wsdk.domain.camera.network.wifipair;

class PairingStub {
}
