/*
 * Declares a package-private class with no fields or methods.
 */
package com.zenlafen.stream.encoding;

class StsdBox {
}
