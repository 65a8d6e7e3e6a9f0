/*
 * Keeps a client both as JSON and as a row of the clients table behind the content provider.
 * values() flattens it into columns plus a full JSON copy, and add, update and delete pass that
 * row through the content resolver, matched by id. Equality and hashing go by the id regardless of
 * case. The local state field has no Expose annotation, so only the full JSON carries it.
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

public class Client implements IData, Serializable {

	private static final long serialVersionUID = 4816374851324081517L;

	@Expose
	private String id;

	@Expose
	private String createdAt;

	@Expose
	private String updatedAt;

	@Expose
	private long version = 0;

	@Expose
	private String name;

	@Expose
	private String email;

	@Expose
	private String phone;

	@Expose
	private String website;

	@Expose
	private boolean active = true;

	private String state;

	public Client() {
		super();
	}

	/**
	 * A client built from an id is marked "new", while the no-argument constructor leaves state
	 * null.
	 */
	public Client(String id) {
		super();
		this.id = id;
		this.state = "new";
	}

	@Override
	public boolean equals(Object obj) {
		// Ids are compared regardless of case, matching hashCode, which lowercases the id.
		return obj instanceof Client && id != null && id.equalsIgnoreCase(((Client) obj).getId());
	}

	@Override
	public int hashCode() {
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

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getWebsite() {
		return website;
	}

	public void setWebsite(String website) {
		this.website = website;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	private ContentValues values() {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_ID, this.getId());
		// The object column holds the full Gson output, the unexposed state included.
		values.put(DatabaseHelper.COLUMN_OBJECT, this.getJSON());
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, this.getUpdatedAt());
		values.put(DatabaseHelper.COLUMN_CREATEDAT, this.getCreatedAt());
		values.put(DatabaseHelper.COLUMN_VERSION, this.getVersion());
		values.put(DatabaseHelper.COLUMN_STATE, this.getState());
		values.put(DatabaseHelper.COLUMN_NAME, this.getName());
		// The boolean is stored as 1 or 0.
		values.put(DatabaseHelper.COLUMN_ACTIVE, this.isActive() ? 1 : 0);
		return values;
	}

	@Override
	public boolean add(Context ctx) {
		ctx.getContentResolver().insert(MegaProvider.CONTENT_URI_CLIENTS, values());
		// The result tells nothing of the outcome: it is true whenever the insert call returns
		// without throwing.
		return true;
	}

	@Override
	public boolean update(Context ctx) {
		// Rewrites every column of the row whose id column equals this id.
		ctx.getContentResolver().update(MegaProvider.CONTENT_URI_CLIENTS, values(), DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		return true;
	}

	@Override
	public boolean delete(Context ctx) {
		ctx.getContentResolver().delete(MegaProvider.CONTENT_URI_CLIENTS, DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		return true;
	}

	public String getJSON() {
		return new Gson().toJson(this);
	}

	/**
	 * Keeps only the Expose-annotated fields, so the local state is left out of this JSON.
	 */
	public String getJSON(boolean exposeOnly) {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}
}
