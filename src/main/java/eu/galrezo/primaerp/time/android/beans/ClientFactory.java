/*
 * Keeps a JSON string and parses it into a Client with a new default Gson on each call.
 */
package eu.galrezo.primaerp.time.android.beans;

import com.google.gson.Gson;

public class ClientFactory {
	
	private String mJSON;
	
	public ClientFactory(String json) {
		mJSON = json;
	}
	
	public Client getClientFromJSON() {
		Gson gson = new Gson();
	    return gson.fromJson(mJSON, Client.class);
	}

}
