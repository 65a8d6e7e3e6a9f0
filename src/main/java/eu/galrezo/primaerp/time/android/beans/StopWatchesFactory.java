package eu.galrezo.primaerp.time.android.beans;

import com.google.gson.Gson;

/**
 * Creates a new instance of the {@link StopWatches} bean
 * from a JSON string.
 *
 */
public class StopWatchesFactory {

	/**
	 * JSON text given to the constructor and parsed on each call.
	 */
	private String mJSON;

	/**
	 * Constructor.
	 * @param json the JSON representation of the stopwatch bean.
	 */
	public StopWatchesFactory(String json) {
		super();
		this.mJSON = json;
	}

	/**
	 * Gets a new local stopwatch instance from JSON.
	 * @return the new local stopwatch.
	 */
	public StopWatches getStopWatchesLocalFromJSON() {
		// Gson fills fields here without the Expose filter, so unannotated fields in the JSON are
		// read as well.
		return new Gson().fromJson(mJSON, StopWatches.class);
	}
}
