package eu.galrezo.primaerp.time.android.beans;

import com.google.gson.Gson;

/**
 * Creates a new instance of the {@link WorkType} bean
 * from a JSON string.
 * 
 *
 */
public class WorkTypeFactory {

	private String mJSON;

	public WorkTypeFactory(String json) {
		super();
		this.mJSON = json;
	}
	
	public WorkType getWorkTypeFromJSON() {
		// Parsed without the Expose filter, so a "state" key in the JSON is read too.
		return new Gson().fromJson(mJSON, WorkType.class);
	}
}
