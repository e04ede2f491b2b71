/*
 * Builds JSON-RPC request objects with an id, a method and positional params, and passes them to
 * the subclass's doJSONRequest. Any non-null error member in the reply becomes a JSONRPCException.
 * The public call methods all go through request and differ only in how they read the result
 * member.
 */
package org.zalnerio.jsonrpc;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JSON-RPC clients: builds a request with positional params and an id, hands it to
 * the transport, and reads the result from the reply. A reply with an error becomes a
 * JSONRPCException.
 */
public abstract class JSONRPCClient {

	private final Random random = new Random();

	/**
	 * Sends one request and returns the whole reply.
	 */
	protected abstract JSONObject doJSONRequest(JSONObject request) throws JSONRPCException;

	private JSONObject request(String method, Object... params) throws JSONRPCException {
		JSONObject request = new JSONObject();
		try {
			JSONArray array = new JSONArray();
			for (Object param : params) {
				array.put(param);
			}
			// Ids are random in 0 to Integer.MAX_VALUE - 1, and nothing here matches the reply's
			// id against the request's.
			request.put("id", random.nextInt(Integer.MAX_VALUE));
			request.put("method", method);
			request.put("params", array);
		} catch (JSONException e) {
			throw new JSONRPCException("Invalid JSON request", e);
		}
		JSONObject response = doJSONRequest(request);
		Object error = response.opt("error");
		// opt gives null for a missing error member and JSONObject.NULL for an explicit JSON null,
		// and both count as success.
		if (error != null && error != JSONObject.NULL) {
			throw new JSONRPCException(error);
		}
		return response;
	}

	/**
	 * Calls a method and returns its result as it is.
	 */
	public Object call(String method, Object... params) throws JSONRPCException {
		// A missing result gives null, while a JSON null result comes back as JSONObject.NULL.
		return request(method, params).opt("result");
	}

	/**
	 * Calls a method whose result is a boolean.
	 */
	public boolean callBoolean(String method, Object... params) throws JSONRPCException {
		try {
			return request(method, params).getBoolean("result");
		} catch (JSONException e) {
			throw new JSONRPCException("Cannot convert result to boolean", e);
		}
	}

	/**
	 * Calls a method whose result is a JSON object; a null result gives null.
	 */
	public JSONObject callJSONObject(String method, Object... params) throws JSONRPCException {
		Object result = call(method, params);
		if (result == null || result == JSONObject.NULL) {
			return null;
		}
		if (!(result instanceof JSONObject)) {
			// With a single String argument this resolves to the Object constructor, so the text
			// becomes the message through toString.
			throw new JSONRPCException("Cannot convert result to JSONObject");
		}
		return (JSONObject) result;
	}
}
