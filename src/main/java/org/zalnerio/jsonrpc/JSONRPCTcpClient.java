package org.zalnerio.jsonrpc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONRPCTcpClient extends JSONRPCClient {

	Socket a;
	
	@Override
	protected JSONObject a(JSONObject request) throws JSONRPCException {
		try{
			BufferedOutputStream outStream = new BufferedOutputStream(a.getOutputStream());
			outStream.write(request.toString().getBytes("UTF8"));
			outStream.flush();

	        BufferedInputStream inStream = new BufferedInputStream(
	        		a.getInputStream());
	        StringBuffer stringBuff = new StringBuffer();
	        byte[] buffer = new byte[1024];
	        int nRead;

	        while((nRead = inStream.read(buffer)) != -1) {
	            String tempString = new String(buffer, 0, nRead, "UTF8");
	            stringBuff.append(tempString);
	        }
			
			return new JSONObject(stringBuff.toString());
		} catch (IOException e) {
			e.printStackTrace();
			throw new JSONRPCException("IO error", e);
		} catch (JSONException e) {
			e.printStackTrace();
			throw new JSONRPCException("Invalid JSON response", e);
		}
	}	
}
