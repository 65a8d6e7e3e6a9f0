/*
 * Represents a work type that serializes itself with Gson and stores itself through the work types
 * content provider. Each row carries the id, a JSON snapshot, timestamps, state, name, category
 * and active flag, and update also writes the version. The state field is not marked Expose, so it
 * appears in the plain JSON written by add but not in the expose-only JSON written by update.
 * Equality, and so lookup in WorkTypes, is by id ignoring case.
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

public class WorkType implements IData, Serializable {

	private static final long serialVersionUID = 1475056487440368369L;

	@Expose
	private String id;

	@Expose
	private String createdAt;

	@Expose
	private String updatedAt;

	@Expose
	private String name;

	@Expose
	private boolean active = true;

	/**
	 * Starts at 0 and reaches the database only through update, since add does not write the
	 * version column.
	 */
	@Expose
	private long version = 0;
	
	@Expose
	private Boolean effective;
	
	@Expose
	private String category;
	
	/**
	 * Not marked Expose; the id constructor sets it to new, while the no-arg constructor leaves it
	 * null.
	 */
	private String state;

	public WorkType() {
		super();
	}

	public WorkType(String id) {
		super();
		this.id = id;
		this.state = "new";
	}

	@Override
	public boolean equals(Object obj) {
		WorkType other = (WorkType) obj;
		// Compares ids ignoring case, so WT1 equals wt1.
		return this.id.equalsIgnoreCase(other.getId());
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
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

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public String getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Returns the boxed flag, which is null when never set or absent from the JSON.
	 */
	public Boolean isEffective() {
		return effective;
	}

	public void setEffective(Boolean effective) {
		this.effective = effective;
	}
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	@Override
	public boolean add(Context ctx) {
		ContentValues values = new ContentValues();
		
		values.put(DatabaseHelper.COLUMN_ID, this.getId());
		// Plain Gson serialization, so fields without Expose, such as state, are included in the
		// stored JSON.
		values.put(DatabaseHelper.COLUMN_OBJECT, this.getJSON());
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, this.getUpdatedAt());
		values.put(DatabaseHelper.COLUMN_CREATEDAT, this.getCreatedAt());
		values.put(DatabaseHelper.COLUMN_STATE, this.getState());
		values.put(DatabaseHelper.COLUMN_NAME, this.getName());
		values.put(DatabaseHelper.COLUMN_CATEGORY, this.getCategory());
		// The active flag is stored as an integer, 1 for true and 0 for false.
		values.put(DatabaseHelper.COLUMN_ACTIVE, this.isActive() ? 1 : 0);
		ctx.getContentResolver().insert(MegaProvider.CONTENT_URI_WORK_TYPES, values);
		return true;
	}
	
	@Override
	public boolean delete(Context ctx) {
		ctx.getContentResolver().delete(MegaProvider.CONTENT_URI_WORK_TYPES, DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		// Returns false whether or not a row was removed.
		return false;
	}

	@Override
	public boolean update(Context ctx) {
		ContentValues values = new ContentValues();

		values.put(DatabaseHelper.COLUMN_ID, this.getId());
		values.put(DatabaseHelper.COLUMN_OBJECT, this.getJSON(true));
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, this.getUpdatedAt());
		values.put(DatabaseHelper.COLUMN_CREATEDAT, this.getCreatedAt());
		values.put(DatabaseHelper.COLUMN_VERSION, this.getVersion());
		values.put(DatabaseHelper.COLUMN_STATE, this.getState());
		values.put(DatabaseHelper.COLUMN_NAME, this.getName());
		values.put(DatabaseHelper.COLUMN_CATEGORY, this.getCategory());
		values.put(DatabaseHelper.COLUMN_ACTIVE, this.isActive() ? 1 : 0);
		ctx.getContentResolver().update(MegaProvider.CONTENT_URI_WORK_TYPES, values, DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		return true;
	}

	public String getJSON() {
		return new Gson().toJson(this);
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getJSON(boolean exposeOnly) {
		// Only fields marked Expose are written, so state is left out; the exposeOnly argument is
		// not read.
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}
}
