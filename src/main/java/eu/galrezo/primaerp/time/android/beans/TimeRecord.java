/*
 * Models one time record that is inserted into, updated in and deleted from the time records
 * content provider, with rows keyed by its id. Before any insert or update, duration is recomputed
 * as stop minus start, so the stored duration follows the current start and stop values. Inserts
 * build their row through getContentValues, which leaves out unset links, while update writes the
 * same columns but clears project, work type and task when they are absent. Price, unit price and
 * the auto-calculation flag are fields marked for Gson on top of what Impulse holds.
 */
package eu.galrezo.primaerp.time.android.beans;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.annotations.Expose;

import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

/**
 * Extends the {@link Impulse} class to store information for
 * time record objects. It has: price, unit price and price 
 * auto calculation.
 *
 */
public class TimeRecord extends Impulse {

	private static final long serialVersionUID = -2579600956299569614L;
	
	/**
	 * Stays 0 when never set or when the parsed JSON lacks it.
	 */
	@Expose
	private float price;

	@Expose
	private float unitPrice;
	
	/**
	 * A Boolean object, so it can be null as well as true or false, for example when the JSON
	 * lacks it.
	 */
	@Expose
	private Boolean priceAutoCalculation;
	
	/**
	 * An empty constructor.
	 */
	public TimeRecord(){
		super();
	}
	
	/**
	 * Constructor.
	 * @param id the ID for this time record.
	 */
	public TimeRecord(String id){
		super(id);
	}
	
	public float getPrice() { 
		return price;
	}
	
	public void setPrice(float price) {
		this.price = price;
	}
	
	public float getUnitPrice() {
		return unitPrice;
	}
	
	public void setUnitPrice(float unitPrice) {
		this.unitPrice = unitPrice;
	}
	
	public Boolean getPriceAutoCalculation() {
		return priceAutoCalculation;
	}
	
	public void setPriceAutoCalculation(Boolean priceAutoCalculation) {
		this.priceAutoCalculation = priceAutoCalculation;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Null and objects of other classes are never equal; two records are equal when their ids
		// match ignoring case, so AB1 equals ab1.
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (this == obj)
			return true;
		
		final TimeRecord other = (TimeRecord) obj;
		
		return this.getId().equalsIgnoreCase(other.getId());
	}
	
	/**
	 * Used to add a recent time record to the database.
	 */
	@Override
	public boolean add(Context ctx) {

		// Uses the standard time records URI; addNoRefresh builds the same row and differs only in
		// the URI it inserts through.
		ctx.getContentResolver().insert(MegaProvider.CONTENT_URI_TIME_RECORDS, getContentValues());
		return true;
	}
	
	/**
	 * Used to add a recent time record to the database through the no-refresh URI.
	 */
	public boolean addNoRefresh(Context ctx) {

		// Same row as add, sent through the no-refresh URI instead.
		ctx.getContentResolver().insert(MegaProvider.CONTENT_URI_TIME_RECORDS_NO_REF, getContentValues());
		return true;
	}

	@Override
	public boolean delete(Context ctx) {
		// Removes every row whose id column equals this record's id; no field of this object is
		// changed.
		ctx.getContentResolver().delete(MegaProvider.CONTENT_URI_TIME_RECORDS, DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		return true;
	}

	/**
	 * Used to update the recent time record in the database.
	 */
	@Override
	public boolean update(Context ctx) {
		//Sets the duration first
		long start = this.getStartInLong();
		long stop = this.getStopInLong();
		// For example start 1000 and stop 4600 give a duration of 3600; a stop before the start
		// gives a negative duration, which is stored as it is.
		long duration = stop - start;
		// Set before the values are built so that getDuration below returns the new value.
		this.setDuration(duration);
		//Create content values
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_ID, this.getId());
		values.put(DatabaseHelper.COLUMN_OBJECT, this.getJSON(true));
		values.put(DatabaseHelper.COLUMN_STATE, this.getState());
		values.put(DatabaseHelper.COLUMN_VERSION, this.getVersion());
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, this.getUpdatedAt());
		values.put(DatabaseHelper.COLUMN_CREATEDAT, this.getCreatedAt());
		// Client and user are written only when present, so an absent one leaves the stored column
		// as it was.
		if(this.getClient() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_CLIENT_ID, this.getClient().getId());
		// Writing null here clears a project link stored by an earlier save, whereas an insert
		// simply leaves the column out.
		if(this.getProject() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID, this.getProject().getId());
		else
			values.putNull(DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID);
		if(this.getUser() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_USER_ID, this.getUser().getId());
		if (this.getWorkType() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID, this.getWorkType().getId());
		else
			values.putNull(DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID);
		if(this.getTask() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID, this.getTask().getId());
		else
			values.putNull(DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID);
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_START, this.getStart());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_STOP, this.getStop());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_PRICE, this.getPrice());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_DURATION, this.getDuration());
		//Update in database
		ctx.getContentResolver().update(MegaProvider.CONTENT_URI_TIME_RECORDS, values, DatabaseHelper.COLUMN_ID + "= ?", new String[] { this.getId() });
		// The selection matches by id alone, so every row with this id receives these values.
		return true;
	}
	
	/**
	 * Gets the content values for this time record.
	 * @return the new content values.
	 */
	private ContentValues getContentValues(){
		//Sets the duration first
		long start = this.getStartInLong();
		long stop = this.getStopInLong();
		// Same computation as in update, so an inserted row never carries a duration out of step
		// with its start and stop.
		long duration = stop - start;
		this.setDuration(duration);
		//Create content values
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_ID, this.getId());
		values.put(DatabaseHelper.COLUMN_OBJECT, this.getJSON(true));
		values.put(DatabaseHelper.COLUMN_STATE, this.getState());
		values.put(DatabaseHelper.COLUMN_VERSION, this.getVersion());
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, this.getUpdatedAt());
		values.put(DatabaseHelper.COLUMN_CREATEDAT, this.getCreatedAt());
		if(this.getClient() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_CLIENT_ID, this.getClient().getId());
		// Unlike update, an absent project, work type, user, task or client is simply not put, so
		// the insert leaves those columns to the table's defaults.
		if(this.getProject() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID, this.getProject().getId());
		if (this.getWorkType() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID, this.getWorkType().getId());
		if(this.getUser() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_USER_ID, this.getUser().getId());
		if(this.getTask() != null)
			values.put(DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID, this.getTask().getId());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_START, this.getStart());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_STOP, this.getStop());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_PRICE, this.getPrice());
		values.put(DatabaseHelper.COLUMN_TIME_RECORDS_DURATION, this.getDuration());
		return values;
	}
}
