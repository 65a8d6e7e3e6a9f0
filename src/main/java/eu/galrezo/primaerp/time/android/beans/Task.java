/*
 * A task is kept both as JSON and as a row of the tasks table. add, update and delete turn its
 * fields into ContentValues through values() and pass them to the content resolver at
 * MegaProvider.CONTENT_URI_TASKS, matching rows by id. Equality and hashing use the id ignoring
 * case, so ids that differ only in case are one task. desc1 and state have no @Expose, so
 * getJSON(true) leaves them out, while the full JSON in the row keeps them.
 */
package eu.galrezo.primaerp.time.android.beans;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import java.io.Serializable;

public class Task implements IData, Serializable {

	private static final long serialVersionUID = 2968093118804412213L;

	@Expose
	private String id;

	@Expose
	private String createdAt;

	@Expose
	private String updatedAt;

	/**
	 * Starts at 0 for a task built here, and is written to the version column on every add or
	 * update.
	 */
	@Expose
	private long version = 0;

	@Expose
	private String name;

	@Expose
	private String note;

	@Expose
	private User owner;

	@Expose
	private Project project;

	@Expose
	private boolean done;

	@Expose
	private boolean effective;

	private String desc1;

	/**
	 * Stored in its own column. It is null after the no-argument constructor and "new" after the
	 * id constructor.
	 */
	private String state;

	public Task() {
		super();
	}

	public Task(String id) {
		super();
		this.id = id;
		this.state = "new";
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when both ids match ignoring case; a task whose id is null equals nothing, not
		// even itself.
		return obj instanceof Task && id != null && id.equalsIgnoreCase(((Task) obj).getId());
	}

	@Override
	public int hashCode() {
		// Lower-casing keeps the hash in step with the case-insensitive equals: "AB1" and "ab1"
		// both hash as "ab1".
		return id == null ? 0 : id.toLowerCase().hashCode();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public User getOwner() {
		return owner;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isEffective() {
		return effective;
	}

	public void setEffective(boolean effective) {
		this.effective = effective;
	}

	public String getDesc1() {
		return desc1;
	}

	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Builds the row: the full JSON goes in the object column, and the fields queried on their own
	 * get columns too. Project and owner ids are null when those are absent, and done is stored as
	 * 1 or 0.
	 */
	private ContentValues values() {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_ID, this.getId());
		values.put(DatabaseHelper.COLUMN_OBJECT, this.getJSON());
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, this.getUpdatedAt());
		values.put(DatabaseHelper.COLUMN_CREATEDAT, this.getCreatedAt());
		values.put(DatabaseHelper.COLUMN_VERSION, this.getVersion());
		values.put(DatabaseHelper.COLUMN_STATE, this.getState());
		values.put(DatabaseHelper.COLUMN_TIME_TASKS_PROJECT_ID, this.getProject() == null ? null : this.getProject().getId());
		values.put(DatabaseHelper.COLUMN_TIME_TASKS_USER_ID, this.getOwner() == null ? null : this.getOwner().getId());
		values.put(DatabaseHelper.COLUMN_NAME, this.getName());
		values.put(DatabaseHelper.COLUMN_DONE, this.isDone() ? 1 : 0);
		values.put(DatabaseHelper.COLUMN_DESC1, this.getDesc1());
		return values;
	}

	@Override
	public boolean add(Context ctx) {
		ctx.getContentResolver().insert(MegaProvider.CONTENT_URI_TASKS, values());
		return true;
	}

	@Override
	public boolean update(Context ctx) {
		// The row is matched by id as a bound argument, and every column, the JSON included, is
		// overwritten.
		ctx.getContentResolver().update(MegaProvider.CONTENT_URI_TASKS, values(), DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		return true;
	}

	@Override
	public boolean delete(Context ctx) {
		ctx.getContentResolver().delete(MegaProvider.CONTENT_URI_TASKS, DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		return true;
	}

	/**
	 * Gson skips static fields, so serialVersionUID is left out. Every instance field goes in,
	 * desc1 and state included.
	 */
	public String getJSON() {
		return new Gson().toJson(this);
	}

	public String getJSON(boolean exposeOnly) {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}
}
