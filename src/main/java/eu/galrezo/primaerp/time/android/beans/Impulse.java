/*
 * Holds one impulse record: links to user, client, project, task and work type, plus start, stop
 * and audit times. Times are stored as /Date(millis)/ text. The InLong setters build that text,
 * and the getters parse it back through PrimaDate. There are two Gson views: the plain one and an
 * @Expose-only one. All IData persistence methods throw.
 */
package eu.galrezo.primaerp.time.android.beans;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import eu.galrezo.primaerp.time.android.common.PrimaDate;

import java.io.Serializable;

public class Impulse implements IData, Serializable {

	private static final long serialVersionUID = -1671101607230539767L;

	@Expose
	private String id;
	@Expose
	private String createdAt;
	@Expose
	private String updatedAt;
	/**
	 * Set to new only by the id constructor; the no-argument constructor leaves it null.
	 */
	private String state;
	@Expose
	private String stop;
	@Expose
	private String start;
	@Expose
	private User user;
	@Expose
	private Client client;
	@Expose
	private Project project;
	/**
	 * Zero means unset, and getDuration then derives the span from stop and start.
	 */
	@Expose
	private long duration = 0L;
	@Expose
	private WorkType workType;
	private Tags tags;
	@Expose
	private long version = 0L;
	@Expose
	private Task task;
	@Expose
	private String description;
	@Expose
	private boolean billable = false;
	private Boolean priceModified;
	private Boolean approved;

	public Impulse() {
		
	}

	public Impulse(String id) {
		this.id = id;
		this.state = "new";
	}

	/**
	 * Compares ids ignoring case; a null id throws NullPointerException.
	 */
	@Override
	public boolean equals(Object object) {
		// A non-Impulse argument fails this cast with ClassCastException; a null argument passes
		// the cast but then fails on getId.
		Impulse impulse = (Impulse) object;
		return this.id.equalsIgnoreCase(impulse.getId());
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public long getVersion() {
		return version;
	}

	public void setVersion(long version) {
		this.version = version;
	}

	public String getJSON() {
		// Default Gson skips null fields and the static serial id, and includes fields without
		// @Expose.
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public String getJSON(boolean excludeWithoutExpose) {
		// Writes null exposed fields as explicit JSON nulls instead of dropping them.
		GsonBuilder gsonBuilder = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().serializeNulls();
		Gson gson =	gsonBuilder.create();
		return gson.toJson(this);	
	}

	/**
	 * Boxes the primitive flag, so unlike getPriceModified and getApproved this getter never
	 * returns null.
	 */
	public Boolean getBillable() {
		return billable;
	}

	public Boolean getPriceModified() {
		return priceModified;
	}

	public Boolean getApproved() {
		return approved;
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

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public WorkType getWorkType() {
		return workType;
	}

	public void setWorkType(WorkType workType) {
		this.workType = workType;
	}

	public String getStart() {
		if (this.start == null) {
			return null;
		} else {
			// Returns the parsed epoch millis as decimal text, not the stored /Date(...)/ string
			// that getStartClassic returns.
			return String.valueOf((new PrimaDate(this.start)).getTime());
		}
	}
	
	public String getStartClassic() {
		return this.start;
	}
	
	public String getStopClassic() {
		return this.stop;
	}

	public Long getStartInLong() {
		if (this.start == null) {
			return null;
		} else {
			return (new PrimaDate(this.start)).getTime();
		}
	}

	public void setUpdatedAtInLong(Long updated) {
		// Stores millis in the /Date(n)/ form; for example, 1500 gives /Date(1500)/. A null
		// argument is joined as the text null.
		this.updatedAt = "/Date(" + updated + ")/";
	}

	public void setCreatedAtInLong(Long created) {
		this.createdAt = "/Date(" + created + ")/";
	}

	public void setStartInLong(Long start) {
		this.start = "/Date(" + start + ")/";
	}

	public void setStopInLong(Long stop) {
		this.stop = "/Date(" + stop + ")/";
	}

	public String getStop() {
		if (this.stop == null) {
			return null;
		} else {
			return String.valueOf((new PrimaDate(this.stop)).getTime());
		}
	}

	public Long getStopInLong() {
		if (this.stop == null) {
			return null;
		} else {
			return (new PrimaDate(this.stop)).getTime();
		}
	}

	public Long getCreatedAtInLong() {
		if (this.createdAt == null) {
			return null;
		} else {
			return (new PrimaDate(this.createdAt)).getTime();
		}
	}

	public void setStop(String stop) {
		this.stop = stop;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public long getDuration() {
		try {
			// With no stored duration, start millis 1000 and stop millis 4000 give 3000. A stored
			// non-zero value is returned unchanged.
			if (this.duration == 0L) {
				return this.getStopInLong() - this.getStartInLong();
			} else {
				return this.duration;
			}
		} catch (Exception e) {
			return this.duration;
		}
	}

	/**
	 * Assigning to the primitive field unboxes the argument, so null throws NullPointerException.
	 */
	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isBillable() {
		return billable;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}

	public Boolean isPriceModified() {
		return priceModified;
	}

	public void setPriceModified(Boolean priceModified) {
		this.priceModified = priceModified;
	}

	public Boolean isApproved() {
		return approved;
	}

	public void setApproved(Boolean approved) {
		this.approved = approved;
	}

	public Tags getTags() {
		return tags;
	}

	public void setTags(Tags tags) {
		this.tags = tags;
	}

	/**
	 * All three IData operations throw IllegalArgumentException, so an impulse cannot be added,
	 * updated or deleted through this interface.
	 */
	@Override
	public boolean add(Context context) {
		throw new IllegalArgumentException("Cannot add impulse!!!");
	}

	@Override
	public boolean update(Context context) {
		throw new IllegalArgumentException("Cannot add impulse!!!");
	}

	@Override
	public boolean delete(Context context) {
		throw new IllegalArgumentException("Cannot add impulse!!!");
	}

}
