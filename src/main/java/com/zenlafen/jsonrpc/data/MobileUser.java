/*
 * User details sent with the Register call, with an optional identity nested as JSON.
 */
package com.zenlafen.jsonrpc.data;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileUser implements IDataObject {

	public ClientIdentity identity;
	public String firstName;
	public String lastName;
	public String phoneNumber;


    public MobileUser(ClientIdentity id, String firstName, String lastName, String phoneNumber) {
		this.identity = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.phoneNumber = phoneNumber;
	}
	
	
	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		if (identity != null)
			json.put("Id",identity.toJson());
		else
			json.put("Id", JSONObject.NULL);

		// In org.json, putting a null value removes the key, so a null name or phone number is
		// left out of the object rather than sent as null.
		json.put("FirstName", firstName);
		json.put("LastName",lastName);
		json.put("PhoneNumber", phoneNumber);
		return json;
	}
	

}
