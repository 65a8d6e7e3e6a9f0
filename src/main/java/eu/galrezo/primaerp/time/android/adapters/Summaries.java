/*
 * Plain holder for one record's values used in summaries, filled by one of two constructors: one
 * for money summaries (project id, money, duration, billable flag, record id) and one for time
 * spans (record id, start, duration, stop, work type id). Fields that a constructor does not take
 * keep the Java defaults of null, zero or false.
 */
package eu.galrezo.primaerp.time.android.adapters;

/**
 * Holds the information about a record that is needed for summaries.
 */
public class Summaries {
	
	
	private String trId;
	private long duration;
	private boolean billable;
	private String worktypeId;
	private long start;
	private long stop;
	private String projectId;
	private float money;
	
	
	public String getTrId() {
		return trId;
	}

	public void setTrId(String trId) {
		this.trId = trId;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean isBillable() {
		return billable;
	}

	public void setBillable(boolean billable) {
		this.billable = billable;
	}

	/**
	 * Java picks this constructor over the other by its float and boolean parameters; start, stop
	 * and worktypeId stay unset.
	 */
	public Summaries(String projectId, float money, long duration, boolean billable, String trId) {
		super();
		this.projectId = projectId;
		this.trId = trId;
		this.money = money;
		this.duration = duration;
		this.billable = billable;
	}
	
	/**
	 * Takes three longs in the order start, duration, stop; projectId and money stay unset and
	 * billable is false.
	 */
	public Summaries(String trId, long start, long duration, long stop, String worktypeId) {
		super();
		this.trId = trId;
		this.duration = duration;
		this.worktypeId = worktypeId;
		this.start = start;
		this.stop = stop;
	}

	public void setWorktypeId(String worktypeId) {
		this.worktypeId = worktypeId;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public void setStop(long stop) {
		this.stop = stop;
	}

	public String getWorktypeId() {
		return worktypeId;
	}

	public long getStart() {
		return start;
	}

	public long getStop() {
		return stop;
	}

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

}
