/*
 * Builds a TimeRecord from JSON with Gson, then overwrites the names of its client, project, task
 * and work type with the names given to the constructor.
 */
package eu.galrezo.primaerp.time.android.beans;

import android.text.TextUtils;

import com.google.gson.Gson;

public class TimeRecordsFactory {

	private String mJSON;
	
	private String taskName;
	
	private String projectName;
	
	private String workTypeName;
	
	private String clientName;

	public TimeRecordsFactory(String json) {
		super();
		this.mJSON = json;
	}

	/**
	 * Passes a null client name, so a parsed client's name becomes null and no client is added to
	 * the project.
	 */
	public TimeRecordsFactory(String json,String workTypeName, String taskName, String projectName) {
		this(json, workTypeName, taskName, projectName, null);
	}

	public TimeRecordsFactory(String json,String workTypeName, String taskName, String projectName, String clientName) {
		super();
		this.mJSON = json;
		this.workTypeName = workTypeName;
		this.taskName = taskName;
		this.projectName = projectName;
		this.clientName = clientName;
	}
	
	public TimeRecord getTimeRecordFromJSON() {
		TimeRecord t = new Gson().fromJson(mJSON, TimeRecord.class);
		// Names are set even when null, so with the one-argument constructor any names read from
		// the JSON are replaced by null.
		if(t.getClient() != null)
			t.getClient().setName(clientName);
		if(t.getProject() != null) {
			t.getProject().setName(projectName);
			// Only a project with no client gets a new Client holding just this name; an empty or
			// null name adds nothing.
			if (!TextUtils.isEmpty(clientName) && t.getProject().getClient() == null) {
				Client client = new Client();
				client.setName(clientName);
				t.getProject().setClient(client);
			}
		}
		if(t.getTask() != null) 
			t.getTask().setName(taskName);
		if (t.getWorkType() != null)
			t.getWorkType().setName(workTypeName);
		return t;
	}
}
