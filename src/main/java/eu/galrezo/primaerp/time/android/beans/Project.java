/*
 * Keeps a project, with its client and owner nested, both as JSON and as a row of the projects
 * table behind the content provider. values() flattens it into columns: the client's id, flags as
 * 1 or 0, and a full JSON copy. add, update and delete pass that row through the content resolver,
 * keyed by id, and equality and hashing go by the id regardless of case. The editable and state
 * fields are not exposed, so the exposeOnly JSON leaves them out while the stored JSON keeps them.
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

public class Project implements IData, Serializable {

	private static final long serialVersionUID = 5120738449167513203L;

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
	private Client client;

	@Expose
	private User owner;

	@Expose
	private String note;

	@Expose
	private boolean personal;

	@Expose
	private boolean billable;

	@Expose
	private boolean effective;

	@Expose
	private boolean active = true;

	/**
	 * Not part of the exposed JSON; it is stored in its own column and inside the full JSON copy.
	 */
	private boolean editable;

	private String state;

	public Project() {
		super();
	}

	/**
	 * A project built from an id is marked "new", while the no-argument constructor leaves state
	 * null.
	 */
	public Project(String id) {
		super();
		this.id = id;
		this.state = "new";
	}

	@Override
	public boolean equals(Object obj) {
		// Ids are compared regardless of case, matching hashCode, which lowercases the id.
		return obj instanceof Project && id != null && id.equalsIgnoreCase(((Project) obj).getId());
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

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public boolean getPersonal() {
		return personal;
	}

	public void setPersonal(boolean personal) {
		this.personal = personal;
	}

	public boolean getBillable() {
		return billable;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}

	public boolean getEffective() {
		return effective;
	}

	public void setEffective(boolean effective) {
		this.effective = effective;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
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
		// This is the full Gson output, so the nested client and owner are written into the row
		// with all their fields as they stand at save time.
		values.put(DatabaseHelper.COLUMN_OBJECT, this.getJSON());
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, this.getUpdatedAt());
		values.put(DatabaseHelper.COLUMN_CREATEDAT, this.getCreatedAt());
		values.put(DatabaseHelper.COLUMN_VERSION, this.getVersion());
		values.put(DatabaseHelper.COLUMN_STATE, this.getState());
		// A project without a client stores null in the client column.
		values.put(DatabaseHelper.COLUMN_TIME_PROJECTS_CLIENT_ID, this.getClient() == null ? null : this.getClient().getId());
		values.put(DatabaseHelper.COLUMN_NAME, this.getName());
		values.put(DatabaseHelper.COLUMN_ACTIVE, this.isActive() ? 1 : 0);
		// Booleans are stored as 1 or 0, the same as the active column above.
		values.put(DatabaseHelper.COLUMN_EDITABLE, this.isEditable() ? 1 : 0);
		return values;
	}

	@Override
	public boolean add(Context ctx) {
		ctx.getContentResolver().insert(MegaProvider.CONTENT_URI_PROJECTS, values());
		// The result tells nothing of the outcome: it is true whenever the insert call returns
		// without throwing.
		return true;
	}

	@Override
	public boolean update(Context ctx) {
		// Rewrites every column of the row whose id column equals this id.
		ctx.getContentResolver().update(MegaProvider.CONTENT_URI_PROJECTS, values(), DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		return true;
	}

	@Override
	public boolean delete(Context ctx) {
		// Removes the row by its id and returns true whenever the call does not throw.
		ctx.getContentResolver().delete(MegaProvider.CONTENT_URI_PROJECTS, DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		return true;
	}

	public String getJSON() {
		return new Gson().toJson(this);
	}

	/**
	 * The Expose filter also applies to the nested client, so the client's state, along with
	 * editable and this project's state, is left out.
	 */
	public String getJSON(boolean exposeOnly) {
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(this);
	}
}
