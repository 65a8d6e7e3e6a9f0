/*
 * Shows the time records of one day or one week in a list, with a header that totals their hours
 * and price. The view type saved by Helper.getLastView chooses the adapter, the date range, the
 * label and the sort order. The arrow buttons and the picker activity change a shared Calendar and
 * the day and week offset counters. Each change then rebuilds mContentUriDashBoard and starts or
 * restarts the loader. onLoadFinished rebuilds the adapter, swaps in the cursor and recomputes the
 * header totals.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.TimeRecordAdapter;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DashboardFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>

{
	public static final String TIME_RECORD = "TimeRecord";
	public static final String PROJECT = "Project";
	public static final String CLIENT_ID = "ClientId";
	public static final String PROJECT_ID = "ProjectId";
	public static final String TASK_ID = "TaskId";
	public static final String ACTIVITY_ID = "ActivityId";
	public static final String TIME_RECORD_TEMPLATE = "TimeRecordTemplate";
	public static final String PROJECT_TEMPLATE = "ProjectTemplate";
	public static final String TASK_TEMPLATE = "TaskTemplate";
	public static final String NAVIGATION = "Navigation";
	public static final String IMPULSE = "Impulse";
	public static final String DEFAULT_CALENDAR = "DefaultCalendar";


	/**
	 * One loader id is used for every init and restart call, so restartLoader replaces the
	 * previous date-range query instead of adding a second loader.
	 */
	private static final int LOADER_ID = 2;

	private TimeRecordAdapter adapter;

	private ListView mListView;
	private Uri mContentUriDashBoard;

	private FragmentActivity fragmentActivity;

	/**
	 * Offsets from today start at zero. Each arrow tap moves both by one, even in week views where
	 * the calendar moves seven days.
	 */
	private long mWeekCounter = 0;
	private long mDateCounter = 0;
	/**
	 * View types 0 and 1 show a day and 2 and 3 show a week. Types 0 and 2 sort by start time, and
	 * 1 and 3 group by project.
	 */
	private int mTypeView = 0;

	private TextView dateDefinition;
	private TextView summaryHours;
	private TextView summaryMoney;
	private TextView summaryMoneyCurrency;
	private View shadow;

	/**
	 * The currently shown date is sent to the picker and returned by getDefaultCalendar. A picker
	 * result replaces the whole object.
	 */
	private Calendar calendar;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.activity_dashboard, container, false);

		calendar = Calendar.getInstance();

		fragmentActivity = this.getActivity();
		mTypeView = Helper.getLastView(fragmentActivity);

		// The header is inflated without a parent and added to the list before setAdapter is
		// called below.
		final View header = inflater.inflate(R.layout.activity_dashboard_header, null);
		mListView = view.findViewById(R.id.listTimeRecordsToday);
		shadow = view.findViewById(R.id.bottomSeparator);

		final LinearLayout emptyView = view.findViewById(R.id.empty_view);
		final ImageView imageView = view.findViewById(R.id.placeholder_image);
		final TextView mainText = view.findViewById(R.id.placeholder_text);
		final TextView subText = view.findViewById(R.id.placeholder_text_how);

		imageView.setImageResource(R.drawable.placeholder_dashboard);
		mainText.setText(R.string.noTimeRecords);
		subText.setText(R.string.noTimeRecordsHow);

		mListView.setEmptyView(emptyView);
		header.setClickable(false);

		mListView.addHeaderView(header);

		final LinearLayout picker = view.findViewById(R.id.picker);
		final ImageView leftDay = view.findViewById(R.id.leftDay);
		final ImageView rightDay = view.findViewById(R.id.rightDay);
		dateDefinition = view.findViewById(R.id.date_definition);

		summaryHours = header.findViewById(R.id.summary_hours);
		summaryMoney = header.findViewById(R.id.summary_money);
		summaryMoneyCurrency = header.findViewById(R.id.summary_money_symbol);

		picker.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), PickerActivity.class);
				// Week views also send the calendar under "current_week". Request code 647 is the
				// one onActivityResult checks for.
				if(mTypeView >1) intent.putExtra("current_week", calendar);
				intent.putExtra("current_calendar", calendar);
				startActivityForResult(intent, 647);
			}
		});
		leftDay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both counters always move together. Day views then shift the calendar one day
				// and week views shift it seven.
				mDateCounter--;
				mWeekCounter--;

				if(mTypeView == 0 || mTypeView == 1) calendar.add(Calendar.DAY_OF_MONTH, -1);
				else calendar.add(Calendar.DAY_OF_MONTH, -7);

				refreshDefinitions();
				// The URI must be rebuilt before the loader call, because onCreateLoader reads
				// this field to build its query.
				mContentUriDashBoard = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/" + getRange());

				// initLoader is used only when no loader exists yet. Otherwise restartLoader
				// forces a fresh query with the new URI instead of reusing the old cursor.
				if(fragmentActivity.getSupportLoaderManager().getLoader(LOADER_ID) == null) fragmentActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, DashboardFragment.this);
				else fragmentActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, DashboardFragment.this);
			}
		});
		rightDay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDateCounter++;
				mWeekCounter++;

				if(mTypeView == 0 || mTypeView == 1) calendar.add(Calendar.DAY_OF_MONTH, 1);
				else calendar.add(Calendar.DAY_OF_MONTH, 7);

				refreshDefinitions();
				mContentUriDashBoard = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/" + getRange());

				if(fragmentActivity.getSupportLoaderManager().getLoader(LOADER_ID) == null) fragmentActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, DashboardFragment.this);
				else fragmentActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, DashboardFragment.this);
			}
		});

		// The first load uses counters of zero. The label and URI are set before the loader
		// starts, for the same reason as in the click handlers.
		refreshDefinitions();
		mContentUriDashBoard = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/" + getRange());
		if(fragmentActivity.getSupportLoaderManager().getLoader(LOADER_ID) == null) fragmentActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		else fragmentActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);

		// The adapter starts with a null cursor and is rebuilt on every finished load.
		setAdapters();
		mListView.setAdapter(adapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// TimeRecordAdapter.items is a static field, so this check looks at shared state
				// rather than this fragment's adapter.
				if(TimeRecordAdapter.items.size() > 0) adapter.onScrolled();

				//surimposed shadow container
				if(firstVisibleItem>0) shadow.setVisibility(View.VISIBLE);
				else shadow.setVisibility(View.GONE);
			}
		});
		setStopWatch();

		return view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		shadow.setVisibility(View.GONE);
	}

	/**
	 * Each view type passes a different number of boolean flags. There is no default case, so any
	 * other type leaves adapter unchanged, which is still null on the first call.
	 */
	private void setAdapters()
	{
		switch(mTypeView) // calendar view type
		{
			case 0:
			{
				adapter = new TimeRecordAdapter(fragmentActivity, null, true, true, true, true);
				break;
			}
			case 1:
			{
				adapter = new TimeRecordAdapter(fragmentActivity, null, true, true, true);
				break;
			}
			case 2:
			{
				adapter = new TimeRecordAdapter(fragmentActivity, null, true);
				break;
			}
			case 3:
			{
				adapter = new TimeRecordAdapter(fragmentActivity, null, true, true);
				break;
			}
		}
	}

	/**
	 * Day views build the range from the day offset alone, while week views pass both counters.
	 * Any other type yields an empty string, so the URI ends right after "recordsbydaterange/".
	 */
	private String getRange()
	{
		switch(mTypeView) // calendar view type
		{
			case 0:
			{
				return Helper.getDayRange(mDateCounter);
			}
			case 1:
			{
				return Helper.getDayRange(mDateCounter);
			}
			case 2:
			{
				return Helper.getWeekRange(mWeekCounter, mDateCounter, fragmentActivity);
			}
			case 3:
			{
				return Helper.getWeekRange(mWeekCounter, mDateCounter, fragmentActivity);
			}
			default: return "";
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only a picker result with RESULT_FIRST_USER is handled, and its data intent is read
		// without a null check.
		if(requestCode == 647 && resultCode == Activity.RESULT_FIRST_USER)
		{
			// The picked date becomes the new shared calendar, and both counters are recomputed
			// relative to the current moment.
			calendar = (Calendar) data.getSerializableExtra("new_date");

			//in case date is in past, we set back
			Calendar today = Calendar.getInstance();

			//simple day counter
			if(calendar.getTime().getTime() < today.getTime().getTime())
			{
				mDateCounter = Helper.daysBetween(calendar, today) * -1;
				mWeekCounter = weeksBetween(calendar, today) * -1;

			}
			else
			{
				mDateCounter = Helper.daysBetween(today, calendar);
				mWeekCounter = weeksBetween(today, calendar);
			}

			refreshDefinitions();
			mContentUriDashBoard = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/" + getRange());

			if(fragmentActivity.getSupportLoaderManager().getLoader(LOADER_ID) == null) fragmentActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, DashboardFragment.this);
			else fragmentActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, DashboardFragment.this);
		}
	}
	/**
	 * Counts the calendar weeks between two dates in either order, returning 0 if either date is
	 * null or both fall in the same week.
	 */
	public static int weeksBetween(Calendar c1, Calendar c2)
	{
		int weeksBetween = 0;
		Calendar sDate;
		Calendar eDate;

		if (c1 != null && c2 != null) {
			sDate = new GregorianCalendar();
			eDate = new GregorianCalendar();

			if (c1.getTimeInMillis() < c2.getTimeInMillis()) {
				// The earlier date goes to sDate. Only the raw zone offset is added, so daylight
				// saving shifts are not included.
				sDate.setTimeInMillis(c1.getTimeInMillis() + c1.getTimeZone().getRawOffset());
				eDate.setTimeInMillis(c2.getTimeInMillis() + c2.getTimeZone().getRawOffset());
			} else {
				sDate.setTimeInMillis(c2.getTimeInMillis() + c2.getTimeZone().getRawOffset());
				eDate.setTimeInMillis(c1.getTimeInMillis() + c1.getTimeZone().getRawOffset());
			}
			// Both dates are cut to midnight so that the time of day cannot change the day count.
			sDate.set(Calendar.HOUR_OF_DAY, 0);
			sDate.clear(Calendar.MINUTE);
			sDate.clear(Calendar.SECOND);
			sDate.clear(Calendar.MILLISECOND);

			eDate.set(Calendar.HOUR_OF_DAY, 0);
			eDate.clear(Calendar.MINUTE);
			eDate.clear(Calendar.SECOND);
			eDate.clear(Calendar.MILLISECOND);

			// Moving both dates to the Thursday of their own week puts them on the same weekday.
			// For example, a Monday and the Tuesday of the following week both become Thursdays
			// seven days apart, so the count is 1.
			sDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
			eDate.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);

			int sWeek = sDate.get(Calendar.WEEK_OF_YEAR);
			int eWeek = eDate.get(Calendar.WEEK_OF_YEAR);

			// The day count is divided by 7 and rounded up, so any partial week counts as a whole
			// one.
			int weeks = (int) Math.ceil(Helper.daysBetween(sDate, eDate) / 7.0);
			if (weeks >= 0 && sWeek!=eWeek) weeksBetween = weeks;
			// Two dates in different week-of-year numbers always count as at least one week apart.
			if (weeksBetween == 0 && sWeek!=eWeek) weeksBetween = 1;
		}

		return weeksBetween;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Build the projection for the time records
		String[] projection = {
				DatabaseHelper.TABLE_TIME_RECORDS + "." + "_id",
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_ID,
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_CREATEDAT,
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_UPDATEDAT,
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_OBJECT,
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PRICE,
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_DURATION,
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START,
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID,
				DatabaseHelper.TABLE_TIME_WORKTYPES + "." + DatabaseHelper.COLUMN_NAME,
				DatabaseHelper.TABLE_TIME_TASKS + "." + DatabaseHelper.COLUMN_NAME,
				DatabaseHelper.TABLE_TIME_PROJECTS + "." + DatabaseHelper.COLUMN_NAME,
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE,
				DatabaseHelper.TABLE_TIME_CLIENTS + "." + DatabaseHelper.COLUMN_NAME
		};

		// First we let android sort the records for us by the startdate

		String orderBy = "";

		// Types 0 and 2 list records by newest start first. Types 1 and 3 order by project id,
		// then newest start within each project.
		if(mTypeView == 0 || mTypeView == 2)
		{
			orderBy = DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START + " DESC";
		} else
		{
			orderBy = DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID + "," +
					DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START + " DESC";
		}

		// Records whose state equals "todelete" are excluded through the bound selection argument.
		return new CursorLoader(fragmentActivity, mContentUriDashBoard, projection, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " != ?", new String[]{"todelete"}, orderBy);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// A new adapter is created on every load before the cursor is swapped in.
		setAdapters();
		mListView.setAdapter(adapter);
		adapter.swapCursor(data);
		adapter.notifyDataSetChanged();
		// Show the shadow when there's no data
		if(data.getCount() == 0)
		{
			shadow.setVisibility(View.VISIBLE);
		}

		long totalDuration = 0;
		float totalPrice = 0;

		// The totals start at zero and stay at zero when the cursor is empty.
		if(data.moveToFirst())
		{
			do
			{
				totalPrice += data.getFloat(5);
				totalDuration += data.getLong(6);
			} while(data.moveToNext());
		}

		// Duration is summed in milliseconds. For example, 5,400,000 ms is 5400 s, which gives 1
		// hour and 30 minutes and displays as "1:30".
		long totalSeconds = totalDuration / 1000;

		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds % 3600)/60;

		summaryHours.setText(String.format(Locale.US,"%d:%02d", hours, minutes));
		// The price is cut to whole units, so 12.9 is shown as "12".
		summaryMoney.setText(String.valueOf((long) totalPrice));
		summaryMoneyCurrency.setText(Helper.getCurrency(fragmentActivity));
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Detaches the cursor when the loader is reset so the adapter no longer reads from it.
		adapter.swapCursor(null);
	}

	/**
	 * Puts a new stopwatch fragment into the stopwatch_group container. It does nothing when there
	 * is no fragment manager.
	 */
	public void setStopWatch()
	{
		FragmentManager fragMan = getFragmentManager();
		if(fragMan == null) return;

		FragmentTransaction fragTransaction = fragMan.beginTransaction();

		fragTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
		// commitAllowingStateLoss lets the commit go through even after the activity's state has
		// been saved.
		fragTransaction.replace(R.id.stopwatch_group, new DashboardStopWatchFragment()).commitAllowingStateLoss();

		((MainActivity) fragmentActivity).setRunningStopWatches(true);
	}

	/**
	 * Sets the header label from the day offset for types 0 and 1 and from the week offset for
	 * types 2 and 3. Any other type leaves the label unchanged.
	 */
	private void refreshDefinitions()
	{
		switch(mTypeView) // calendar view type
		{
			case 0:
			{
				dateDefinition.setText(Helper.getDayReadable(mDateCounter));
				break;
			}
			case 1:
			{
				dateDefinition.setText(Helper.getDayReadable(mDateCounter));
				break;
			}
			case 2:
			{
				dateDefinition.setText(Helper.getWeekReadable(mWeekCounter, fragmentActivity));
				break;
			}
			case 3:
			{
				dateDefinition.setText(Helper.getWeekReadable(mWeekCounter, fragmentActivity));
				break;
			}
		}
	}
	/**
	 * Returns the fragment's own Calendar object, so any change a caller makes to it also changes
	 * this fragment's state.
	 */
	public Calendar getDefaultCalendar() {
		return calendar;
	}
}
