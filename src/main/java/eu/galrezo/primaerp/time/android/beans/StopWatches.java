package eu.galrezo.primaerp.time.android.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.google.gson.annotations.Expose;

import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

/**
 * Extends the {@link Impulse} class to store stopwatch 
 * information.
 *
 */
public class StopWatches extends Impulse{
	
	/**
	 * Refers to a regular time recording stopwatch within the database.
	 */
	public static final String MODE_STOPWATCH = "STOPWATCH";
	
	/**
	 * Refers to a pause within the database.
	 */
	public static final String MODE_PAUSE = "PAUSE";
	
	private static final long serialVersionUID = -1786495065767429504L;
	@Expose
	private String source = "attendance";
	@Expose
	private String mode = MODE_STOPWATCH;
	
	/**
	 * Default constructor.
	 */
	public StopWatches(){
		super();
	}
	
	/**
	 * Constructor
	 * @param id the ID of the stored stopwatch.
	 */
	public StopWatches(String id){
		super(id);
	}
	
	/**
	 * Returns the source for this stopwatch.
	 * @return the source string.
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Sets the source for this stopwatch.
	 * @param source the source string.
	 */
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * Gets the mode of this stopwatch.
	 * @return the mode (use only MODE_STOPWATCH and MODE_PAUSE).
	 */
	public String getMode() {
		return mode;
	}

	/**
	 * Sets the mode of this stopwatch.
	 * @param mode should be either MODE_STOPWATCH or MODE_PAUSE.
	 */
	public void setMode(String mode) {
		this.mode = mode;
	}
	
	/**
	 * equals is overridden without hashCode, so hashed collections may not find equal stopwatches.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (this == obj)
			return true;
		final StopWatches other = (StopWatches) obj;
		
		// Two stopwatches are equal when their IDs match ignoring case; a null ID on this side
		// throws.
		return getId().equalsIgnoreCase(other.getId());
	}
	
	/**
	 * Inserts the recent stopwatch in the database.
	 */
	@Override
	public boolean add(Context ctx) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_ID, this.getId());
		values.put(DatabaseHelper.COLUMN_STATE, this.getState());
		values.put(DatabaseHelper.COLUMN_VERSION, this.getVersion());
		// One timestamp is taken so that a new stopwatch missing both values gets equal createdAt
		// and updatedAt.
		long time = System.currentTimeMillis();
		// Set updatedAt to 'recent' if not already set.
		if(this.getUpdatedAt() == null)
			setUpdatedAtInLong(time);
		// Set createdAt to 'recent' if not already set.
		if(this.getCreatedAt() == null)
			setCreatedAtInLong(time);
		// The stored JSON holds only @Expose fields, so source and mode go into it along with the
		// inherited exposed fields.
		values.put(DatabaseHelper.COLUMN_OBJECT, this.getJSON(true));
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, this.getUpdatedAt());
		values.put(DatabaseHelper.COLUMN_CREATEDAT, this.getCreatedAt());
		if(this.getClient() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_CLIENT_ID, this.getClient().getId());
		if(this.getProject() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID, this.getProject().getId());
		if(this.getUser() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_USER_ID, this.getUser().getId());
		if(this.getTask() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID, this.getTask().getId());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_START, this.getStart());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_STOP, this.getStop());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_DURATION, this.getDuration());
		// The result of the insert is ignored, so this always returns true.
		ctx.getContentResolver().insert(MegaProvider.CONTENT_URI_STOPWATCHES, values);
		return true;
	}
	
	/**
	 * Updates a stopwatch in the database.
	 */
	@Override
	public boolean update(Context ctx) {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_ID, this.getId());
		values.put(DatabaseHelper.COLUMN_OBJECT, this.getJSON(true));
		values.put(DatabaseHelper.COLUMN_STATE, this.getState());
		values.put(DatabaseHelper.COLUMN_VERSION, this.getVersion());
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, this.getUpdatedAt());
		values.put(DatabaseHelper.COLUMN_CREATEDAT, this.getCreatedAt());
		// Unlike add, update writes an explicit null for project and task, so clearing them on the
		// bean clears the stored columns too; client and user are left untouched when null.
		if(this.getProject() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID, this.getProject().getId());
		else
			values.putNull(DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID);
		if(this.getTask() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID, this.getTask().getId());
		else
			values.putNull(DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID);
		if(this.getClient() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_CLIENT_ID, this.getClient().getId());
		if(this.getUser() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_USER_ID, this.getUser().getId());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_START, this.getStart());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_STOP, this.getStop());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_DURATION, this.getDuration());
		// Rows are matched by the string ID column, not by the row _ID.
		ctx.getContentResolver().update(MegaProvider.CONTENT_URI_STOPWATCHES, values, DatabaseHelper.COLUMN_ID + " = ?", new String[] { this.getId() });
		return true;
	}

	/**
	 * Deletes a stopwatch from the database.
	 */
	@Override
	public boolean delete(Context ctx) {
		ctx.getContentResolver().delete(MegaProvider.CONTENT_URI_STOPWATCHES, DatabaseHelper.COLUMN_ID + " = ?", new String[] { this.getId() });
		return true;
	}
	
	/**
	 * Deletes a local/remote stopwatch from the database.
	 */
	public void deleteLocalOrRemote(Context ctx){
		// A stopwatch still in state "new" is removed outright; any other one is kept and marked
		// "todelete" so the removal can be handled later.
		if("new".equalsIgnoreCase(getState()))
			this.delete(ctx);
		else{
			this.setState("todelete");
			this.update(ctx);
		}
	}

	/**
	 * Indicates whether this stopwatch is actually a pause.
	 */
	public boolean isPaused(){
		// The comparison ignores case, and a null mode counts as not paused.
		return MODE_PAUSE.equalsIgnoreCase(getMode());
	}
	
	/**
	 * Gets whether there is a currently running stopwatch available.
	 */
	public static boolean checkRunningStopwatch(Context ctx) {
		// Show only 'valid' stopwatches
		boolean hasRunningStopwatch = false;
		// Every row whose state is not "todelete" counts as running; mode and stop are not
		// checked.
		String[] projection = {BaseColumns._ID, DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_STATE};
		Cursor c = ctx.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES, projection, DatabaseHelper.COLUMN_STATE + " != ?", new String [] { "todelete" }, BaseColumns._ID + " DESC");
		if (c != null) {
			// A successful moveToFirst already means at least one row, so the count test never
			// changes the result.
			if (c.moveToFirst()) {
				if (c.getCount() > 0)
					hasRunningStopwatch = true;
			}
			c.close();
		}
		return hasRunningStopwatch;
	}
	
}
