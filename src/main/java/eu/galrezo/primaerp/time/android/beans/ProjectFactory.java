/*
 * Keeps a JSON string and parses it into a Project with a new default Gson on each call.
 */
package eu.galrezo.primaerp.time.android.beans;

import com.google.gson.Gson;

public class ProjectFactory {
	
	private String mJSON;
	
	public ProjectFactory(String json) {
		mJSON = json;
	}
	
	public Project getProjectFromJSON() {
		Gson gson = new Gson();
	    return gson.fromJson(mJSON, Project.class);
	}

}
