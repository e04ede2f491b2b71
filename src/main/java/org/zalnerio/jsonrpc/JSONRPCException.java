/*
 * Carries either the server's error, whose toString becomes the message, or a message with a
 * cause.
 */
package org.zalnerio.jsonrpc;

/**
 * A failed JSON-RPC call: a transport failure, or the error object the server answered with.
 */
public class JSONRPCException extends Exception {

	public JSONRPCException(Object error) {
		super(error.toString());
	}

	public JSONRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
