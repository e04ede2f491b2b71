/*
 * Identifies a client by numeric ID, context ID and UUID string, with JSON conversion in both
 * directions and value equality.
 */
package com.zenlafen.jsonrpc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientIdentity implements IDataObject
{
	public int clientId;
	public int contextId;
	public String uuid;


    public ClientIdentity(int id, int contextId, String UUID) {
		clientId = id;
		this.contextId = contextId;
		uuid = UUID;
	}

	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("ID", clientId);
		json.put("ContextID", contextId);
        // A null UUID is written as the string "-1", so fromJson on that output gives an identity
        // whose uuid is "-1", which does not equal the original.
        if(uuid!= null)
            json.put("UUID",uuid);
        else
            json.put("UUID", "-1");
		return json;
	}
	
	public static ClientIdentity fromJson(JSONObject obj) throws JSONException {
		
		if (obj == null || obj == JSONObject.NULL)
			return null;
		
		ClientIdentity id = new ClientIdentity(
				obj.getInt("ID"),
				obj.getInt("ContextID"),
                obj.getString("UUID")
				);
		
		return id;
	}

    @Override
    public boolean equals(final Object obj) {

        if (obj == null)
            return false;

        if (!(obj instanceof ClientIdentity))
            return super.equals(obj);

        final ClientIdentity hc = (ClientIdentity) obj;

        return hc.clientId == clientId && hc.contextId == contextId
                && (hc.uuid == null ? uuid == null : hc.uuid.equals(uuid));
    }

    @Override
    public int hashCode() {
        // Uses only the two ints; identities that are equal always share both, so leaving out the
        // UUID keeps hashCode consistent with equals. For example, ID 3 and context 2 give 3 + 262
        // = 265.
        return  clientId + contextId * 131;
    }
}
