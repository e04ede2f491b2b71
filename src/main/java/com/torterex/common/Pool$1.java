/*
 * Package-private class implementing Pool's element listener interface, with no members of its
 * own.
 */
package com.torterex.common;

class Pool$1 implements Pool.IElementListener {
}
