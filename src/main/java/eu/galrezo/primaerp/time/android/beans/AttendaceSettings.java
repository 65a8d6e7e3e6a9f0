/*
 * Mutable pair of a project id and a work type id; both stay null until their setters run.
 */
package eu.galrezo.primaerp.time.android.beans;

public class AttendaceSettings {

	private String projectId;
	private String workTypeId;
	
	public AttendaceSettings() {
	}
	
	public void setProjectId(String value) {
		projectId = value;
	}
	
	public void setWorkTypeId(String value) {
		workTypeId = value;
	}
	
	public String getProjectId() {
		return projectId;
	}
	
	public String getWorkTypeId() {
		return workTypeId;
	}
}
