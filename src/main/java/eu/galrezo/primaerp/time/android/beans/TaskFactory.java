/*
 * Keeps a JSON string and parses it with Gson into a new Task on each call.
 */
package eu.galrezo.primaerp.time.android.beans;

import com.google.gson.Gson;

public class TaskFactory {

	private String mJSON;
	
	public TaskFactory(String json) {
		super();
		this.mJSON = json;
	}
	
	public Task getTaskFromJSON() {
		return new Gson().fromJson(mJSON, Task.class);
	}
}
