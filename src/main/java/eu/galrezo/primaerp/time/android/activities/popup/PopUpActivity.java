/*
 * Hosts one content frame in which fragments for choosing a work type, editing a record, editing a
 * time or day, and listing a day's records are swapped in. onCreate reads a request code and up to
 * three serialized extras: an existing time record, a stopwatch, or a day in milliseconds. When
 * none of them is given, it builds a fresh record that starts and stops now and belongs to the
 * working project stored in default preferences. Fragments read and change these shared objects
 * through the public getters and setters, most of which check the existing record first, then the
 * stopwatch, then the new record. Deletion marks objects "todelete" and requests a sync, and a
 * local "PermissionsSynced" broadcast lets the shown fragment reload permissions or makes the
 * popup leave.
 */
package eu.galrezo.primaerp.time.android.activities.popup;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.MessageBoxActivity;
import eu.galrezo.primaerp.time.android.activities.QuestionActivity;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecords;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

/**
 * This class is an activity that is used to create a popup to 
 * create and edit Time Records, a work type list and day view
 */
public class PopUpActivity extends FragmentActivity {



	/*
	 * request and fragment types
	 */
	public static final int WORKTYPE_SELECTION_REQUEST	= 987;
	/**
	 * These request codes, with the one above, are matched against the launching intent's
	 * "request" extra in onCreate to pick the first fragment; any other value finishes the
	 * activity.
	 */
	public static final int STOPWATCHES_EDITATION_REQUEST 	= 976;
	public static final int TIMERECORD_EDITATION_REQUEST	= 957;
	public static final int CRAETE_TIMERECORD_REQUEST 	   	= 937;
	public static final int SELECT_TIMERECORD_REQUEST	= 938;
	
	/**
	 * Fragment type codes for shiftFragment; getFragmentByType maps each one to a new fragment
	 * instance and returns null for any other value.
	 */
	public static final int FRAGMENT_TYPE_WORKTYPE_SELECTION	= -2000;
	public static final int FRAGMENT_TYPE_RECORD_EDITATION 		= -2001;
	public static final int FRAGMENT_TYPE_EDIT_TIME 		   	= -2002;
	public static final int FRAGMENT_TYPE_EDIT_DAY  		   	= -2003;
	public static final int FRAGMENT_TYPE_TIME_RECORDS	   	= -2004;
	
	
	/**
	 * Keys of the serializable extras read in onCreate; the day extra is a Long of epoch
	 * milliseconds that getDayOfTimeRecords feeds to setTimeInMillis.
	 */
	public static final String TIMERECORD_OBJECT = "PopUpActivity.TimeRecord.Object";
	public static final String STOPWATCHES_OBJECT = "PopUpActivity.StopWatches.Object";
	public static final String TIMERECORDS_DAY_LONG = "PopUpActivity.TimeRecords.Long";

	
	/*
	 * objects being edited, shared between all fragments of the popup
	 */
	private TimeRecord timeRecord = null;
	/**
	 * Created only in onCreate when no record, stopwatch or day was passed in, and then used as
	 * the last fallback by the getters and setters.
	 */
	private TimeRecord newTimeRecord = null;
	private StopWatches stopWatches = null;
	private Long timeRecordsDay = null;
	
	
	/**
	 * The fragment on screen now; permissionsSyncReceiver checks its type to decide how to react,
	 * and does nothing while it is null.
	 */
	private Fragment lastFragment = null;
	
	public boolean recordEditation = false;
	public boolean startEditation = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_dialog);
        
        // A missing extra gives 0, which matches no request code, so the activity finishes below.
        int request = getIntent().getIntExtra("request", 0);
        timeRecord = (TimeRecord)getIntent().getSerializableExtra(TIMERECORD_OBJECT);
        stopWatches = (StopWatches)getIntent().getSerializableExtra(STOPWATCHES_OBJECT);
        timeRecordsDay = (Long)getIntent().getSerializableExtra(TIMERECORDS_DAY_LONG);



        // With nothing to edit, a new record with a random UUID is prepared; if no working project
        // id was ever stored, the project gets an empty id.
        if(timeRecord == null && stopWatches == null && timeRecordsDay == null) {
		  newTimeRecord = new TimeRecord(UUID.randomUUID().toString());
		  newTimeRecord.setStartInLong(new Date().getTime());
		  // Stop is set equal to start, so the new record spans no time until the user edits it.
		  newTimeRecord.setStopInLong(newTimeRecord.getStartInLong());
		  SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		  String workingProjectId = sharedPref.getString("attendace_working_project_id", "");
		  newTimeRecord.setProject(new Project(workingProjectId));
		}

        lastFragment = null;
        if(request == WORKTYPE_SELECTION_REQUEST)
        {
        	lastFragment = new WorkTypeSelectionFragment();
        }
        else if (request == STOPWATCHES_EDITATION_REQUEST ||
        		request == TIMERECORD_EDITATION_REQUEST   ||
        		request == CRAETE_TIMERECORD_REQUEST)
        {
        	recordEditation = true;
        	lastFragment = new RecordEditationFragment();

        	
        }
        else if (request == SELECT_TIMERECORD_REQUEST)
        {
           recordEditation = true;
           lastFragment = new TimeRecordsFragment();
           // The list fragment needs a day to query, so without one the activity closes before any
           // fragment is committed.
           if(timeRecordsDay == null)
           {
           		finish();
           		return;
           }
        }
        
        // Reached with a null fragment only for an unknown request code.
        if(lastFragment == null)
        {
        	finish();
        	return;
        }
        
        /*
         * displaying
         */
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
	    transaction.replace(R.id.content_frame, lastFragment).commit();
	    
	   // Registered only after a fragment has been committed; the early returns above skip
	   // registration.
	   LocalBroadcastManager.getInstance(this).registerReceiver(
               permissionsSyncReceiver, new IntentFilter("PermissionsSynced"));

	}

	@Override
	public void onResume() {
		super.onResume();
		// Checked on every resume, so the popup also closes if the account was removed while it
		// was paused.
		Account account[] = AccountUtil.getAccounts(this);
		if(account.length == 0)
		{
			finish();
		}
	}



    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(permissionsSyncReceiver);
        super.onDestroy();
    }

    /**
	 * Method that is used to change fragments inside the popup
	 * @param direction is the fragment type to shift and is one of the static integers
	 */
	public void shiftFragment(int direction, boolean nextController)
	{
  	  // lastFragment is overwritten even with null for an unknown type; in that case the screen
  	  // stays as it is and the receiver stops reacting.
  	  lastFragment = getFragmentByType(direction);
	  // true means moving forward (the new fragment slides in from the right); false moves back
	  // (it slides in from the left).
	  int enter = nextController ? R.anim.slide_in_right : android.R.anim.slide_in_left;
	  int exit = nextController ? R.anim.slide_out_left : android.R.anim.slide_out_right;
	  if(lastFragment != null)
	  {	  
		  FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		  transaction.setCustomAnimations(enter, exit);
		  transaction.replace(R.id.content_frame, lastFragment).commit();
	  }
	}
	
	/**
	 * get an instance of a fragment from the type
	 * @param type is the fragment type desired and is one of the static integers
	 */
	private Fragment getFragmentByType(int type)
	{
	   if(type == FRAGMENT_TYPE_WORKTYPE_SELECTION)
	   {
		   return new WorkTypeSelectionFragment();
	   }
	   else if(type == FRAGMENT_TYPE_RECORD_EDITATION)
	   {
		   return new RecordEditationFragment();
	   }
	   else if(type == FRAGMENT_TYPE_EDIT_TIME)
	   {
		   return new EditTimeFragment();
	   }
	   else if(type == FRAGMENT_TYPE_EDIT_DAY)
	   {
		   return new DatePickerFragment();
	   }
	   else if(type == FRAGMENT_TYPE_TIME_RECORDS)
	   {
		   return new TimeRecordsFragment();
	   }
	   return null;
	}
	
	/**
	 * A locked existing record shows the lock-until date and returns before anything is changed or
	 * synced. Otherwise each object present is marked "todelete" and saved through update, and
	 * then two sync requests follow.
	 */
	public void delete()
	{
		if(timeRecord != null) {
			if (Lock.isLocked(this, timeRecord)) {
				MessageBoxActivity.show(this, //context
						getString(R.string.locked_period, //text
								Helper.formatDate(this, Lock.lockedUntil(this, timeRecord)))); //arguments for text;
				return;
			}
		    timeRecord.setState("todelete");
		    timeRecord.update(this);
		}
		
		if(stopWatches != null) {
			stopWatches.setState("todelete");
			stopWatches.update(this);
		}
		
		// The whole day is deleted only when no single record is being edited. Locked records are
		// skipped with one message each, and the rest are marked.
		if(timeRecordsDay != null && timeRecord == null)
		{
			TimeRecords records = getTimeRecords();
			if (records != null) {
				for (TimeRecord record : records) {
					if (Lock.isLocked(this, record)) {
						MessageBoxActivity.show(this, //context
								getString(R.string.locked_period, //text
										Helper.formatDate(this, Lock.lockedUntil(this, record)))); //arguments for text;
						continue;
					}
					record.setState("todelete");
					record.update(this);
				}
			}
			// finish only schedules closing, so the sync requests below still run.
			finish();
		}
		
		sendToApi(3);
		sendToApi(4);
	}
	
	/**
	 * Unlike the getters, this applies the work type to every object present, not just the first
	 * one found.
	 */
	public void setWorkType(WorkType worktype)
	{  
        if(timeRecord != null)  
           timeRecord.setWorkType(worktype);
        if(stopWatches != null)
           stopWatches.setWorkType(worktype);
        if(newTimeRecord != null)
        {
           newTimeRecord.setWorkType(worktype);
        }
	}
	
	public TimeRecord getTimeRecord()
	{
		return timeRecord;
	}
	
	public TimeRecord getNewTimeRecord()
	{
		return newTimeRecord;
	}
	
	public StopWatches getStopWatches()
	{
		return stopWatches;
	}
	
	/**
	 * Order of precedence: existing record, then stopwatch, then new record; with none of them,
	 * the current time.
	 */
	public Date getStartDate()
	{
		if(timeRecord != null)
		{
	        return new Date(timeRecord.getStartInLong());
		}
		else if(stopWatches != null)
		{
			return new Date(stopWatches.getStartInLong());
			
		}
		else if(newTimeRecord != null)
		{
			return new Date(newTimeRecord.getStartInLong());
		}
		return new Date();
	}
	
	/**
	 * For a stopwatch the stored stop is not read; the current time is returned instead.
	 */
	public Date getStopDate()
	{
		if(timeRecord != null)
		{
			return new Date(timeRecord.getStopInLong());
		}
		else if(stopWatches != null)
		{
			return new Date();
		}
		else if(newTimeRecord != null)
		{
			return new Date(newTimeRecord.getStopInLong());
		}
		return new Date();
	}
	
	/**
	 * Duration is recomputed in milliseconds as stop minus the new start, e.g. stop 10:00 and
	 * start 9:30 give 1,800,000. A stopwatch only gets its start changed.
	 */
	public void setStartTime(Date startTime)
	{
		if(timeRecord != null)
		{
			 timeRecord.setStartInLong(startTime.getTime());
			 timeRecord.setDuration(timeRecord.getStopInLong() - startTime.getTime());
		}
		else if(stopWatches != null)
		{
			stopWatches.setStartInLong(startTime.getTime());
		}
		else if(newTimeRecord != null)
		{
			newTimeRecord.setStartInLong(startTime.getTime());
			newTimeRecord.setDuration(newTimeRecord.getStopInLong() - startTime.getTime());
		}
	}
	
	/**
	 * Mirrors setStartTime: duration becomes the new stop minus the current start; for a stopwatch
	 * only the stop is stored.
	 */
	public void setStopTime(Date stopTime)
	{
		if(timeRecord != null)
		{
			 timeRecord.setStopInLong(stopTime.getTime());
			 timeRecord.setDuration(stopTime.getTime()-timeRecord.getStartInLong());
		}
		else if(stopWatches != null)
		{
			stopWatches.setStopInLong(stopTime.getTime());
		}
		else if(newTimeRecord != null)
		{
			newTimeRecord.setStopInLong(stopTime.getTime());
			newTimeRecord.setDuration(stopTime.getTime()-newTimeRecord.getStartInLong());
		}
	}
	
	/**
	 * Returns an empty string both when the chosen object has no work type and when there is no
	 * object at all.
	 */
	public String getWorkTypeId()
	{
		if(timeRecord != null)
		{
			WorkType worktype = timeRecord.getWorkType();
			if(worktype != null)
			{
	            return timeRecord.getWorkType().getId();
			}
			else
				return "";
		}
		else if(stopWatches != null)
		{
			WorkType worktype = stopWatches.getWorkType();
			if(worktype != null)
			{
	            return stopWatches.getWorkType().getId();
			}
			else
				return "";
		}
		else if(newTimeRecord != null)
		{
			WorkType worktype = newTimeRecord.getWorkType();
			if(worktype != null)
			{
	            return newTimeRecord.getWorkType().getId();
			}
			else
				return "";
		}
		return "";
	}
	
	/**
	 * Once set, this record takes precedence over newTimeRecord in the getters and in delete.
	 */
	public void setTimeRecord(TimeRecord record)
	{
		this.timeRecord = record;
	}
	
	public Long getTimeRecordsDay()
	{
		return timeRecordsDay;
	}
	
	/**
	 * Signed whole-day offset of timeRecordsDay from today: negative in the past, positive in the
	 * future. Example: yesterday 15:00 seen at 10:00 today is earlier, so daysBetween(yesterday,
	 * today) gives 1 and the result is -1; an earlier time today gives 0. Requires timeRecordsDay
	 * to be non-null because it is unboxed.
	 */
	public long getDayOfTimeRecords()
	{
		   GregorianCalendar date = new GregorianCalendar(); 
		   date.setTimeInMillis(timeRecordsDay);
		   
		   Calendar today = Calendar.getInstance();
		   
		   if(date.getTime().getTime() < today.getTime().getTime()){
               return daysBetween(date, today) * -1;
		   }
			
		   return daysBetween(today, date);
	}
	
    /**
     * Truncates both calendars to midnight, then adds one day to the start copy until it is no
     * longer before the end, counting the steps; the result is 0 when start is not before end.
     * Only the start is cloned; the caller's endDate itself is truncated.
     */
    private static long daysBetween(Calendar startDate, Calendar endDate) {
        Calendar date = (Calendar) startDate.clone();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.clear(Calendar.MINUTE);
        date.clear(Calendar.SECOND);
        date.clear(Calendar.MILLISECOND);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.clear(Calendar.MINUTE);
        endDate.clear(Calendar.SECOND);
        endDate.clear(Calendar.MILLISECOND);
        long daysBetween = 0;
        while (date.before(endDate)) {
            date.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }
    
    /**
     * Requests a manual, expedited sync of one object type for the first account. The authority is
     * the same one used in the content URI of getTimeRecords.
     */
    public void sendToApi(int datatype)
    {
    	Bundle settingsBundle = new Bundle();
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		settingsBundle.putInt("TYPE_OF_OBJECT", datatype);
		settingsBundle.putBoolean("STRATEGY_SINGLE", true);
		ContentResolver.requestSync(AccountUtil.getAccountFirst(this), "eu.galrezo.primaerp.attendance.android", settingsBundle);
    }

	/**
	 * The question text follows the same precedence as the getters; if no object matches, no
	 * question extra is added. The answer returns to onActivityResult under code 199.
	 */
	public void showDeleteConfirmation() {
		Intent i = new Intent(PopUpActivity.this, QuestionActivity.class);
		if(timeRecord != null || newTimeRecord != null)
			i.putExtra("question", getString(R.string.delete_confirmation_message_tr));
		else if(stopWatches != null)
			i.putExtra("question" , getString(R.string.delete_confirmation_message_sw));
		else if(timeRecordsDay != null)
			i.putExtra("question" , getString(R.string.delete_confirmation_message_all_tr));
		i.putExtra("title", getString(R.string.app_name));
		startActivityForResult(i, 199);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// On confirmation, a day view goes back to a fresh list fragment, which queries again;
		// other cases close the popup.
		if (requestCode == 199)
		{
			if (resultCode == QuestionActivity.RESULT_OK)
			{
				delete();
				if (getTimeRecordsDay() != null) {
					shiftFragment(FRAGMENT_TYPE_TIME_RECORDS, false);
				}
				else
					finish();
			}

		}
	}

	/**
	 * Loads the day's records that are not marked "todelete", sorted by start, and builds each one
	 * from its JSON object column plus the joined work type, task and project names. Returns null,
	 * not an empty list, when the day has no rows.
	 */
	private TimeRecords getTimeRecords()
	{
	   String[] projection = { DatabaseHelper.TABLE_TIME_RECORDS  + "._id" ,
				               DatabaseHelper.TABLE_TIME_RECORDS  + "." + DatabaseHelper.COLUMN_ID,  
                               DatabaseHelper.TABLE_TIME_RECORDS  + "." + DatabaseHelper.COLUMN_CREATEDAT,
                               DatabaseHelper.TABLE_TIME_RECORDS  + "." + DatabaseHelper.COLUMN_UPDATEDAT,
                               DatabaseHelper.TABLE_TIME_RECORDS  + "." + DatabaseHelper.COLUMN_OBJECT,
                               DatabaseHelper.TABLE_TIME_RECORDS  + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PRICE,
                               DatabaseHelper.TABLE_TIME_RECORDS  + "." + DatabaseHelper.COLUMN_TIME_RECORDS_DURATION,
                               DatabaseHelper.TABLE_TIME_RECORDS  + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START,
                               DatabaseHelper.TABLE_TIME_RECORDS  + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID,
                               DatabaseHelper.TABLE_TIME_WORKTYPES+ "." + DatabaseHelper.COLUMN_NAME,
                               DatabaseHelper.TABLE_TIME_TASKS    + "." + DatabaseHelper.COLUMN_NAME,
                               DatabaseHelper.TABLE_TIME_PROJECTS + "." + DatabaseHelper.COLUMN_NAME,
                               DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE,
                               DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID};				               
	   
	    // The day offset from getDayOfTimeRecords is turned into the range segment of the provider
	    // path.
	    Uri uri = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/" + Helper.getDayRange(getDayOfTimeRecords()));
	    
		Cursor cursor = getContentResolver().query(uri, projection,  DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " != ?", new String[] {"todelete"}, DatabaseHelper.COLUMN_TIME_RECORDS_START + Helper.IGNORE_CASE);
		if(cursor.moveToFirst())
		{
			TimeRecords records = new TimeRecords();
			
			do
			{
               // Indices 4, 9, 10 and 11 follow the projection order above, so reordering the
               // projection changes what each argument receives.
               TimeRecordsFactory factory = new TimeRecordsFactory(
                                         		    cursor.getString(4),//object
                                         		    cursor.getString(9),//worktype name
                                         		    cursor.getString(10),//task name
                                         		    cursor.getString(11));//project name 
               
			   records.add(factory.getTimeRecordFromJSON());
			}
			while(cursor.moveToNext());
			cursor.close();
			return records;
			
		}
		cursor.close();
		return null;
	}
	
	/**
	 * Creating a new record from the editing fragment closes the popup. Editing an existing record
	 * or showing the list reloads that fragment's permissions. Any other fragment returns to the
	 * editing fragment when the update permission for the record or stopwatch is missing.
	 */
	private final BroadcastReceiver permissionsSyncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (lastFragment != null) {
				if(lastFragment instanceof RecordEditationFragment) {
					if (newTimeRecord != null) {
						finish();
					}
					else {
						((RecordEditationFragment) lastFragment).loadPermissions();
					}
				}
				else if(lastFragment instanceof TimeRecordsFragment) {
					((TimeRecordsFragment) lastFragment).loadPermissions();
				}
				else if(
						(getTimeRecord() != null && !Helper.isPermitted(PopUpActivity.this, "attendance:record:update")) ||
								(getStopWatches() != null && !Helper.isPermitted(PopUpActivity.this, "attendance:clock:update"))
						)
				{
					shiftFragment(FRAGMENT_TYPE_RECORD_EDITATION, false);
				}
			}
		}
	};
}
