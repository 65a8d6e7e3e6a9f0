package eu.galrezo.primaerp.time.android.beans;

/**
 * The error body the API answers with.
 */
public class ErrorObj {

	/**
	 * There are no setters; a fresh instance holds status 0 and a null description.
	 */
	private int status;
	private String description;

	public int getStatus() {
		return status;
	}

	public String getDescription() {
		return description;
	}
}
