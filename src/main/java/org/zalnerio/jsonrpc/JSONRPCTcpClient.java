package org.zalnerio.jsonrpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCTcpClient extends JSONRPCClient {

	Socket a;
	
	@Override
	protected JSONObject doJSONRequest(JSONObject request) throws JSONRPCException {
		try{
			BufferedOutputStream outStream = new BufferedOutputStream(a.getOutputStream());
			outStream.write(request.toString().getBytes("UTF8"));
			outStream.flush();

	        BufferedInputStream inStream = new BufferedInputStream(
	        		a.getInputStream());
	        ByteArrayOutputStream stringBuff = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int nRead;

	        // Bytes are decoded together, as a character may span two reads. The reply ends with
	        // its JSON object; the server may keep the connection open.
	        while((nRead = inStream.read(buffer)) != -1) {
	            stringBuff.write(buffer, 0, nRead);
	            try {
	                return new JSONObject(stringBuff.toString("UTF8"));
	            } catch (JSONException e) {
	                // Not all of it yet.
	            }
	        }
			
			return new JSONObject(stringBuff.toString("UTF8"));
		} catch (IOException e) {
			e.printStackTrace();
			throw new JSONRPCException("IO error", e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new JSONRPCException("Invalid JSON response", e);
		}
	}	
}
