/*
 * Wraps a JSONRPCClient with typed calls to register, connect, send heartbeats, set video quality
 * and report SDP. Each method turns its arguments into JSON through the data classes, calls a
 * named remote method, and parses the reply back into a data object. Every call holds the client's
 * monitor, so calls through one client run one at a time. A JSONRPCException with the message
 * "interrupted", which JSONRPCTcpClient raises when its wait is interrupted, is rethrown as
 * InterruptedException.
 */
package com.zenlafen.jsonrpc;

import com.zenlafen.jsonrpc.data.ClientConnection;
import com.zenlafen.jsonrpc.data.ClientIdentity;
import com.zenlafen.jsonrpc.data.HeartbeatStatus;
import com.zenlafen.jsonrpc.data.Location;
import com.zenlafen.jsonrpc.data.MobileUser;
import com.zenlafen.jsonrpc.data.VideoQuality;

import org.zalnerio.jsonrpc.JSONRPCClient;
import org.zalnerio.jsonrpc.JSONRPCException;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonClient {
	
	private final JSONRPCClient client;
	public JSONRPCClient getClient() {
		return client;
	}


	public JsonClient(JSONRPCClient client) {
		this.client = client;

	}
	
	public ClientIdentity register(MobileUser user,String device) throws JSONRPCException, JSONException, InterruptedException {
		// Locking on the client also serializes these calls against any other code that
		// synchronizes on the object returned by getClient.
		synchronized(client) {


			// A null user is sent as an explicit JSON null, so the call still passes two
			// parameters.
			Object userJson = JSONObject.NULL;
			if (user != null)
				userJson = user.toJson();
			
			JSONObject id;
			try {
				id = client.callJSONObject("Register", userJson,device);
			} catch (JSONRPCException e) {
				// The new InterruptedException carries no cause, and any other failure is rethrown
				// unchanged; each method below repeats this mapping.
				if (e.getMessage().equals("interrupted"))
					throw new InterruptedException();
				else
					throw e;
			}
					
			return ClientIdentity.fromJson(id);
		}

	}

	public ClientConnection connect(ClientIdentity id) throws JSONRPCException, JSONException, InterruptedException {
		synchronized(client) {


			JSONObject json; 
			try {
				json = client.callJSONObject("Connect", id.toJson());
			} catch (JSONRPCException e) {
				if (e.getMessage().equals("interrupted"))
					throw new InterruptedException();
				else
					throw e;
			}
					
			return ClientConnection.fromJson(json);
		}
	}

	public HeartbeatStatus heartbeat(ClientIdentity id,Location location) throws JSONRPCException, JSONException, InterruptedException {
		synchronized(client){

			JSONObject json; 
			try {
				// Location is optional; without it the second parameter is JSON null rather than
				// left out.
				if (location != null)
					json = client.callJSONObject("HeartBeat", id.toJson(),location.toJson());
				else
					json = client.callJSONObject("HeartBeat", id.toJson(),JSONObject.NULL);

			} catch (JSONRPCException e) {
				if (e.getMessage().equals("interrupted"))
					throw new InterruptedException();
				else
					throw e;
			}
					
			return HeartbeatStatus.fromJson(json);
		}


	}

	public boolean setQuality(ClientIdentity id,VideoQuality quality) throws JSONRPCException, JSONException, InterruptedException {
		synchronized(client) {

			try {
                return client.callBoolean("SetQuality", id.toJson(), quality.toJson());
			} catch (JSONRPCException e) {
				if (e.getMessage().equals("interrupted"))
					throw new InterruptedException();
				else
					throw e;
			}	
		}

	}

	public void reportSdp(ClientIdentity id,String sdpFile) throws JSONRPCException, JSONException, InterruptedException {
		synchronized(client) {

			// A null SDP is likewise sent as JSON null, and the call's reply is ignored.
			Object sdpValue = sdpFile==null ? JSONObject.NULL : sdpFile;

			try {
				client.call("ReportSDP", id.toJson(), sdpValue);
			} catch (JSONRPCException e) {
				if (e.getMessage().equals("interrupted"))
					throw new InterruptedException();
				else
					throw e;
			}	

		}


	}
   
}
