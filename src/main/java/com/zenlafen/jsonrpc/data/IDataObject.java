/*
 * Marker interface with no methods, implemented by every data class here.
 */
package com.zenlafen.jsonrpc.data;

public interface IDataObject {
}
