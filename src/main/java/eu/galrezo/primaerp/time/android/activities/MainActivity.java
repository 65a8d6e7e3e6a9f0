/*
 * Runs the main screen after sign-in: a navigation drawer picks a section (dashboard, clients,
 * projects, work types, reports), and on drawer close the matching fragment replaces content_frame
 * while the action bar is switched between list navigation and a plain title. Options menu
 * visibility is recomputed in onPrepareOptionsMenu from the drawer state, the current position and
 * the type of fragment in detailView, and menu actions swap fragments in detailView between
 * detail, add and edit forms. A SyncStatusObserver drives the sync button, progress views and a
 * stale-sync bar. Six ContentObservers watch local tables and, whenever rows wait for upload,
 * request an expedited single-type sync. Local broadcasts can force logout, show an error box or
 * open the tooltips screen.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.DrawerAdapter;
import eu.galrezo.primaerp.time.android.adapters.NavigationAdapter;
import eu.galrezo.primaerp.time.android.beans.ErrorObj;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.LocalBroadcast;
import eu.galrezo.primaerp.time.android.common.MyGaTracker;
import eu.galrezo.primaerp.time.android.common.Preferences;
import eu.galrezo.primaerp.time.android.notifications.NotificationPlanner;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;
import eu.galrezo.primaerp.time.android.widgets.ABSearchView;

import io.intercom.android.sdk.Intercom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Receivers and content observers are set up in onCreate and released in onDestroy, while the sync
 * status listener only lives between onResume and onPause.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * 25 hours, 25 * 60 * 60 * 1000 = 90,000,000 ms, which still fits in an int before widening. A
	 * last sync older than this shows the sync bar and adds the last sync time to the logout
	 * question.
	 */
	public static final long SYNC_WARN_LIMIT = 25 * 60 * 60 * 1000;
	/**
	 * Used in onCreate and setSyncWidgetsState for the last-sync label, which is upper-cased after
	 * formatting.
	 */
	public static final String LAST_SYNC_DATE_FORMAT = "EEE, dd.MM.yyyy HH:mm:ss";

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private RelativeLayout mDrawerLinear;
	private ActionBarDrawerToggle mDrawerToggle;

	private Menu mOptionsMenu;

	/**
	 * Drawer index as used by loadFragment: 0 dashboard, 1 clients, 2 projects, 3 work types, 4
	 * reports. selectItem copies the old value into mLastPosition first.
	 */
	private int mPosition = 0;
	private int mLastPosition = 0;
	/**
	 * Index picked in the dashboard list navigation; values above 3 select the calendar dashboard,
	 * lower ones the list dashboard.
	 */
	private int mTypeView = 0;
	/**
	 * Set only by drawer clicks, so the drawer closing from selectItem(0) in onCreate does not
	 * load a fragment a second time.
	 */
	private boolean mRefresh = false;
	/**
	 * True when the layout has no noTablet view; edit and save items for clients, projects and
	 * work types only show when this is set.
	 */
	private boolean mIsTablet = false;

	private TextView mDateSync;
	private LinearLayout startSyncButton;

	private View mSyncBar;
	private TextView mSyncBarText;

	/**
	 * Non-null only between onResume and onPause, so onPause removes the listener at most once.
	 */
	private Object mSyncObserverHandle;
	/**
	 * Full progress view shown only while the very first sync runs, when no last sync time exists
	 * yet.
	 */
	private View mFirstSyncProgress;

	/**
	 * Both feed getRelativeDateTimeString in formatSyncBarText: HOUR is the smallest unit shown,
	 * DAY * 7 the age after which an absolute date is used.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	private static final long DAY = HOUR * 24;

	/**
	 * Set by fragments through setRunningStopWatches; while true the dashboard hides the new time
	 * record item.
	 */
	private boolean mRunningStopWatches;

	FragmentManager fragmentManager;

	/**
	 * Assigned only in setContentResolversForOnlineApp; every observer queries through it, so they
	 * must not fire before that call.
	 */
	ContentResolver mCr;

	/**
	 * Each URI is paired with one observer below and registered with descendants, and each
	 * observer queries its own URI again on change.
	 */
	Uri projectsURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/projects");
	Uri clientsURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/clients");
	Uri timeRecordsURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/timerecords");
	Uri stopWatchesURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/stopwatches");
	Uri taskURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/tasks");
	Uri workTypesURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/worktypes");

	/**
	 * Each Handler is created on the thread building the activity, the main thread, so onChange is
	 * delivered there.
	 */
	private final ContentObserver mProjectsObserver = new ProjectsObserver(new Handler());
	private final ContentObserver mClientsObserver = new ClientsObserver(new Handler());
	private final ContentObserver mTimeRecordsObserver = new TimeRecordsObserver(new Handler());
	private final ContentObserver mStopwatchesObserver = new StopwatchesObserver(new Handler());
	private final ContentObserver mTasksObserver = new TasksObserver(new Handler());
	private final ContentObserver mWorkTypesObserver = new WorkTypesObserver(new Handler());


	/**
	 * Columns read back by the observers; they only check whether any row matches, so the values
	 * themselves are not used here.
	 */
	private String[] projection = {"_id", DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT, DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE};
	/**
	 * Same columns prefixed with the time records table name, matching the table-qualified
	 * selection and sort order used in TimeRecordsObserver.
	 */
	private String[] projectionTR = {DatabaseHelper.TABLE_TIME_RECORDS + "._id", DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_ID, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_UPDATEDAT, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE};

	/**
	 * Object type codes go into the TYPE_OF_OBJECT sync extra through sendToApi; request codes
	 * such as TIME_RECORD_DIALOG_FOR_RESULTS, LOGOUT and UPDATE_TIMEZONE_REQUEST are matched in
	 * onActivityResult.
	 */
	public static final int TYPE_PROJECT = 1;
	public static final int TYPE_CLIENT = 2;
	public static final int TIME_RECORD_DIALOG_FOR_RESULTS = 10;
	public static final int LOGOUT = 88;
	public static final int UPDATE_TIMEZONE_REQUEST = 40;
	public static final int TYPE_TR = 3;
	public static final int TYPE_SW = 4;
	public static final int TYPE_SW_TR = 12;
	public static final int TYPE_TASK = 5;
	public static final int TYPE_WORK_TYPE = 6;
	public static final int TYPE_USER = 7;
	public static final int TYPE_ACCOUNT = 8;
	public static final int TYPE_WELCOME = 9;
	public static final int TYPE_ATT_SETTINGS = 10;
	public static final int TYPE_WORK_TYPE_LINK = 11;
	public static final int TYPE_PROJECT_MEMBER = 14;
	public static final int TYPE_AUTHORIZATION = 13;
	public static final int TYPE_LOCK = 15;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Without an account the method returns right after setContentView, leaving the drawer
		// toggle and views unset; the null checks in onPostCreate, onConfigurationChanged and
		// setSyncWidgetsState cover this case.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		final Account account = AccountUtil.getAccountFirst(this);
		if (account == null) {
			return;
		}

		View noTablet = findViewById(R.id.noTablet);
		// Only the phone layout contains noTablet, so its absence marks the tablet layout with a
		// detailView pane.
		mIsTablet = noTablet == null;

		startSyncButton = (LinearLayout) findViewById(R.id.syncButton);
		startSyncButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The analytics event is only sent when the user allows it; the sync request is
				// made either way.
				if (Helper.isAnalyticsAllowed(MainActivity.this)) {
					MyGaTracker.getInstance(MainActivity.this).send("ui_action", "button_press", "sync_button", null);
				}
				SyncUtils.triggerRefresh(account.name);
			}
		});

		long lastSyncTime = Helper.getLastSyncTime(this);
		// A stored last sync time of 0 means no sync has finished yet, so a full refresh starts at
		// once.
		if (lastSyncTime == 0) {
			SyncUtils.triggerRefresh(account.name);
		}

		// Notifications are planned again when the last planning is more than a week old; a stored
		// time of 0 always passes this test.
		if (System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS > Preferences.getNotificationScheduledTime(this)) {
			NotificationPlanner.scheduleAll(this);
		}

		// Action names are matched exactly: "UnAuth" logs out, "Err" shows an error box,
		// "ShowUserAndAccountSettings" opens the tooltips screen.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.registerReceiver(showSettingsReceiver, new IntentFilter("ShowUserAndAccountSettings"));
		localBroadcastManager.registerReceiver(unauthorizedReceiver, new IntentFilter("UnAuth"));
		localBroadcastManager.registerReceiver(errorReceiver, new IntentFilter("Err"));

		fragmentManager = getSupportFragmentManager();

		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerLinear = (RelativeLayout)findViewById(R.id.left_drawer);
		mDrawerList = (ListView)findViewById(R.id.left_drawer_list);
		mDateSync = (TextView) findViewById(R.id.dateSync);
		mFirstSyncProgress = findViewById(R.id.firstSync);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		// Item positions from the mainNavigation array become mPosition, so their order must match
		// the cases in loadFragment and onPrepareOptionsMenu.
		mDrawerList.setAdapter(new DrawerAdapter(this, R.layout.drawer_list_item, getResources().getStringArray(R.array.mainNavigation)));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

        // The menu is invalidated on both open and close, so onPrepareOptionsMenu hides actions
        // while the drawer is open and restores them afterwards.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.refresh) {
			@Override
			public void onDrawerClosed(View drawerView) {
				invalidateOptionsMenu();

                // The new fragment is loaded after the drawer finishes closing, and only when a
                // click changed the position; reselecting the current item does nothing.
                if(mPosition != mLastPosition && mRefresh) {
                    loadFragment();
                    mRefresh = false;
                }

                getActionBar().setLogo(R.drawable.ic_ab_launcher);

				if(mPosition == 0) {
					getActionBar().setDisplayShowTitleEnabled(false);
					getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

					// Reapplies the stored dashboard view index so list navigation shows the same
					// choice after the drawer closes.
					getActionBar().setSelectedNavigationItem(Helper.getLastView(MainActivity.this));
				}
				else {
					getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

					switch (mPosition) {
						case 1:
							getActionBar().setTitle(R.string.clients);
							break;
						case 2:
							getActionBar().setTitle(R.string.projects);
							break;
						case 3:
							getActionBar().setTitle(R.string.worktypes);
							break;
						case 4:
							getActionBar().setTitle(R.string.reports);
							break;
					}
					getActionBar().setDisplayShowTitleEnabled(true);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();

				getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(R.string.app_name);
				getActionBar().setLogo(R.drawable.ic_ab_launcher);
			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Without a past online sync the label keeps its layout text; otherwise it shows the
		// formatted, upper-cased time.
		long lastSync = Helper.getLastSyncTimeWithOnline(this);
		if (lastSync != 0) {
			SimpleDateFormat sdf = new SimpleDateFormat(LAST_SYNC_DATE_FORMAT);
			mDateSync.setText(String.valueOf(sdf.format(new Date(lastSync))).toUpperCase());
		}

		mSyncBar = findViewById(R.id.info_frame);
		mSyncBarText = (TextView) findViewById(R.id.info_text);
		if (shouldShowSyncBar(lastSync)) {
			mSyncBar.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.info_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing the dismissal time keeps the bar hidden: shouldShowSyncBar needs
				// lastSync later than this value, so the bar returns only after a newer sync has
				// also grown older than 25 hours.
				Helper.setSyncBarDismissed(MainActivity.this, System.currentTimeMillis());
				mSyncBar.setVisibility(View.GONE);
			}
		});
		mSyncBarText.setText(formatSyncBarText(lastSync));

		// Starts on the dashboard; loadFragment for position 0 installs list navigation, whose
		// callback commits the dashboard fragment.
		selectItem(0);
		loadFragment();
		// Observers are registered last, after the first fragment is set up.
		setContentResolversForOnlineApp();

		gaLiveUserEvent();
	}

	@Override
	protected void onDestroy() {
		// Mirrors onCreate: the three local receivers and six content observers are released
		// before the activity is gone.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.unregisterReceiver(unauthorizedReceiver);
		localBroadcastManager.unregisterReceiver(errorReceiver);
		localBroadcastManager.unregisterReceiver(showSettingsReceiver);
		ContentResolver cr = getContentResolver();
		cr.unregisterContentObserver(mProjectsObserver);
		cr.unregisterContentObserver(mClientsObserver);
		cr.unregisterContentObserver(mTimeRecordsObserver);
		cr.unregisterContentObserver(mStopwatchesObserver);
		cr.unregisterContentObserver(mTasksObserver);
		cr.unregisterContentObserver(mWorkTypesObserver);
		super.onDestroy();
	}

	/**
	 * Maps mPosition to a fragment and action bar state. Position 0 yields no fragment here
	 * because setDashBoardNavigation commits the dashboard through its navigation callback.
	 */
	private void loadFragment() {

		Fragment fragmentDashboard;

		switch(mPosition) {
			case 0:
				fragmentDashboard = null;
				setDashBoardNavigation();
				break;
			case 1:
				fragmentDashboard = new ClientsFragment();
				getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(R.string.clients);

				break;
			case 2:
				fragmentDashboard = new ProjectsFragment();
				getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(R.string.projects);

				break;
			case 3:
				fragmentDashboard = new WorkTypesFragment();
				getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(R.string.worktypes);

				break;
			case 4:
				fragmentDashboard = new ReportsFragment();
				getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(R.string.reports);

				break;
			default:
				fragmentDashboard = null;
				break;
		}


		// Only a chosen fragment is committed; positions 0 and unknown leave content_frame as it
		// is.
		if(fragmentDashboard != null) {
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			ft.replace(R.id.content_frame, fragmentDashboard).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so onPrepareOptionsMenu can look up items and setSyncWidgetsState can tell whether
		// the menu exists yet.
		mOptionsMenu = menu;
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		boolean isDrawerOpen = false;
		if(mDrawerLayout != null) {
			isDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerLinear);
		}

		boolean isEditorOpen = false;

		switch(mPosition) {

			case 0:

				// The stopwatch time record item also hides while stopwatches run; the manual
				// entry item stays available.
				mOptionsMenu.findItem(R.id.action_new_timerecord).setVisible(!isDrawerOpen && !mRunningStopWatches);
				mOptionsMenu.findItem(R.id.action_new_timerecord_manually).setVisible(!isDrawerOpen);

				break;
			case 1:

				Fragment fragmentClient = fragmentManager.findFragmentById(R.id.detailView);

				if(fragmentClient != null) {

					if(fragmentClient instanceof EditClientFragment) {
						isEditorOpen = true;

						// A hidden client editor counts as closed, so edit rather than save is
						// offered.
						if(fragmentClient.isHidden()) {
							isEditorOpen = false;
						}
					}
					else if(fragmentClient instanceof AddClientFragment) {
						isEditorOpen = true;

						if(fragmentClient.isHidden()) {
							isEditorOpen = false;
						}
					}
				}

				mOptionsMenu.findItem(R.id.action_search).setVisible(!isDrawerOpen && !isEditorOpen);
				// Edit and save need the tablet layout and the "time:client:update" permission and
				// are exclusive through isEditorOpen, so at most one of them shows.
				mOptionsMenu.findItem(R.id.action_edit_client).setVisible(!isDrawerOpen && mIsTablet && !isEditorOpen && Helper.isPermitted(this, "time:client:update"));
				mOptionsMenu.findItem(R.id.action_save_client).setVisible(!isDrawerOpen && mIsTablet && isEditorOpen && Helper.isPermitted(this, "time:client:update"));
				mOptionsMenu.findItem(R.id.action_filter).setVisible(false);

				break;
			case 2:

				Fragment fragmentProject = fragmentManager.findFragmentById(R.id.detailView);

				if(fragmentProject != null) {

					if(fragmentProject instanceof EditProjectFragment) {
						isEditorOpen = true;
					}
					else if(fragmentProject instanceof AddProjectFragment) {
						isEditorOpen = true;
					}
				}

				mOptionsMenu.findItem(R.id.action_search).setVisible(!isDrawerOpen && !isEditorOpen);
				mOptionsMenu.findItem(R.id.action_edit_project).setVisible(!isDrawerOpen && mIsTablet && !isEditorOpen);
				mOptionsMenu.findItem(R.id.action_save_project).setVisible(!isDrawerOpen && mIsTablet && isEditorOpen);
				// Project filter opens FilterActivity; its result is routed to ProjectsFragment in
				// onActivityResult.
				mOptionsMenu.findItem(R.id.action_filter).setVisible(!isDrawerOpen);

				break;
			case 3:
				Fragment wtFragment = fragmentManager.findFragmentById(R.id.detailView);

				if(wtFragment != null) {
					if(wtFragment instanceof EditWorkTypeFragment) {
						isEditorOpen = true;
					}
					else if(wtFragment instanceof AddWorkTypeFragment) {
						isEditorOpen = true;
					}
				}

				mOptionsMenu.findItem(R.id.action_search).setVisible(!isDrawerOpen && !isEditorOpen);
				mOptionsMenu.findItem(R.id.action_edit_worktype).setVisible(!isDrawerOpen && mIsTablet && !isEditorOpen && Helper.isPermitted(this, "time:worktype:update"));
				mOptionsMenu.findItem(R.id.action_save_worktype).setVisible(!isDrawerOpen && mIsTablet && isEditorOpen && Helper.isPermitted(this, "time:worktype:update"));
				break;
			case 4:
				mOptionsMenu.findItem(R.id.action_new_timerecord_manually).setVisible(!isDrawerOpen);
				break;
			default:
				break;
		}

		// Listeners are attached again on every prepare, replacing the previous ones on the same
		// search view.
		final ABSearchView searchView = (ABSearchView) mOptionsMenu.findItem(R.id.action_search).getActionView();
		searchView.mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With empty text the close button just collapses the search view; otherwise it
				// clears the text and resets the query of the current list with null.
				if (searchView.mSearchEditText.getText().toString().isEmpty()) {
					searchView.setIconified(true);
					return;
				}

				searchView.mSearchEditText.setText("");

				Fragment f = fragmentManager.findFragmentById(R.id.content_frame);

				if (mPosition == 1) {

					// The query is only passed on when content_frame holds the list fragment
					// expected for the position, which guards the ISearch cast.
					if (f == null || !(f instanceof ClientsFragment)) {
						return;
					}

					((ISearch) f).newQuery(null);
				}
				else if (mPosition == 2) {
					if (f == null || !(f instanceof ProjectsFragment)) {
						return;
					}

					((ISearch) f).newQuery(null);
				}
				else if (mPosition == 3) {
					if (f == null || !(f instanceof WorkTypesFragment)) {
						return;
					}

					((ISearch) f).newQuery(null);
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submitting sends the query to the list matching the position; returning true
				// stops the search view from its own handling.
				Fragment f = fragmentManager.findFragmentById(R.id.content_frame);

				if (mPosition == 1) {

					if (f == null || !(f instanceof ClientsFragment)) {
						return true;
					}

					((ISearch) f).newQuery(query);
				}
				else if (mPosition == 2) {
					if (f == null || !(f instanceof ProjectsFragment)) {
						return true;
					}

					((ISearch) f).newQuery(query);
				}
				else if (mPosition == 3) {
					if (f == null || !(f instanceof WorkTypesFragment)) {
						return true;
					}

					((ISearch) f).newQuery(query);
				}


				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Clearing the text by typing resets the query for clients and projects; for work
				// types only the close button does this.
				if (newText.isEmpty()) {
					Fragment f = fragmentManager.findFragmentById(R.id.content_frame);

					if (mPosition == 1) {
						if (f == null || !(f instanceof ClientsFragment)) {
							return false;
						}

						((ISearch) f).newQuery(null);
					}
					else if (mPosition == 2) {
						if (f == null || !(f instanceof ProjectsFragment)) {
							return false;
						}

						((ISearch) f).newQuery(null);
					}
				}

				return false;
			}
		});

		menu.findItem(R.id.action_about).setVisible(true);
		menu.findItem(R.id.action_logout).setVisible(true);
		menu.findItem(R.id.action_settings).setVisible(true);

		return super.onPrepareOptionsMenu(menu);
	}




	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The toggle handles the home button that opens and closes the drawer; every other item
		// first pops the fragment back stack.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		fragmentManager.popBackStack();

		MyGaTracker t = MyGaTracker.getInstance(this);

		switch (item.getItemId()) {
			case R.id.action_logout:
				showLogoutDialogActivity();
				return true;
			case R.id.action_new_timerecord:
				if (Helper.isAnalyticsAllowed(this)) {
					t.send("ui_action", "button_press", "timerecord_button_stopwatches", null);
				}
				// The result returns to onActivityResult, where resultCode 1 asks the dashboard
				// fragment to update its stopwatch.
				startActivityForResult(new Intent(this, RecordDialogActivity.class), TIME_RECORD_DIALOG_FOR_RESULTS);
				return true;
			case R.id.action_new_timerecord_manually:
				if (Helper.isAnalyticsAllowed(this)) {
					t.send("ui_action", "button_press", "timerecord_button_manually", null);
				}
				Intent i = new Intent(this, RecordDialogActivity.class);
				// State 1 opens the dialog for manual entry, and the dashboard fragment supplies
				// the default calendar it is showing.
				i.putExtra("state", 1);

				Fragment f = fragmentManager.findFragmentById(R.id.content_frame);
				if (f instanceof DashboardFragment) {
					i.putExtra("DefaultCalendar", ((DashboardFragment)f).getDefaultCalendar());
				}
				else if (f instanceof DashboardCalendarFragment) {
					i.putExtra("DefaultCalendar", ((DashboardCalendarFragment)f).getDefaultCalendar());
				}

				startActivity(i);
				return true;
			case R.id.action_save_project:
				Fragment projectFragment = fragmentManager.findFragmentById(R.id.detailView);

				if(projectFragment == null) {
					return true;
				}
				else if(projectFragment instanceof AddProjectFragment) {

					AddProjectFragment addFragment = (AddProjectFragment) fragmentManager.findFragmentById(R.id.detailView);
					// addProject and editProject return true on success; only then is the form
					// replaced by a detail fragment with the saved project under the key
					// "project".
					if (addFragment.addProject()) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("project", addFragment.getProject());
						Fragment detailFragment = new ProjectDetailActivity();
						detailFragment.setArguments(bundle);
						fragmentManager.beginTransaction().replace(R.id.detailView, detailFragment).commit();
					}
				}
				else if(projectFragment instanceof EditProjectFragment) {

					EditProjectFragment editFragment = (EditProjectFragment) fragmentManager.findFragmentById(R.id.detailView);

					if (editFragment.editProject()) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("project", editFragment.getProject());
						Fragment detailFragment = new ProjectDetailActivity();
						detailFragment.setArguments(bundle);
						fragmentManager.beginTransaction().replace(R.id.detailView, detailFragment).commit();
					}
				}

				invalidateOptionsMenu();

				return true;
			case R.id.action_save_client:

				Fragment clientFragment = fragmentManager.findFragmentById(R.id.detailView);

				if(clientFragment == null) {
					return true;
				}
				else if(clientFragment instanceof AddClientFragment) {
					AddClientFragment addFragment = (AddClientFragment) fragmentManager.findFragmentById(R.id.detailView);

					if (addFragment.addClient()) {
						Bundle bundle = new Bundle();
						// Client detail fragments read their object from the key "Client".
						bundle.putSerializable("Client", addFragment.getClient());
						Fragment detailFragment = new ClientDetailFragment();
						detailFragment.setArguments(bundle);
						fragmentManager.beginTransaction().replace(R.id.detailView, detailFragment).commit();
					}
				}
				else if(clientFragment instanceof EditClientFragment) {
					EditClientFragment editFragment = (EditClientFragment) fragmentManager.findFragmentById(R.id.detailView);

					if(editFragment.editClient()) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("Client", editFragment.getClient());
						Fragment detailFragment = new ClientDetailFragment();
						detailFragment.setArguments(bundle);
						fragmentManager.beginTransaction().replace(R.id.detailView, detailFragment).commit();
					}
				}

				return true;
			case R.id.action_edit_client:

				Fragment clientDetailsFragment = fragmentManager.findFragmentById(R.id.detailView);

				if(clientDetailsFragment == null) {
					return true;
				}
				else if(!(clientDetailsFragment instanceof ClientDetailFragment)) {
					return true;
				}

				// The editor reuses the detail fragment's own arguments bundle, so it receives the
				// same client under the same key.
				Bundle bundleparams = ((ClientDetailFragment) clientDetailsFragment).getArguments();

				EditClientFragment editClientFragment = new EditClientFragment();
				editClientFragment.setArguments(bundleparams);

				fragmentManager.beginTransaction().replace(R.id.detailView, editClientFragment).commit();

				return true;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				return true;
			case R.id.action_about:
				startActivity(new Intent(this, AboutActivity.class));
				return true;

			case R.id.action_filter:
				// The project filter result comes back under ProjectsFragment.REQUEST_CODE with
				// the chosen index in "RESULT".
				startActivityForResult(new Intent(this, FilterActivity.class), ProjectsFragment.REQUEST_CODE);
				return true;

			case R.id.action_edit_project:

				Fragment prDetailsFragment = fragmentManager.findFragmentById(R.id.detailView);
				if(prDetailsFragment == null) {
					return true;
				}
				else if(!(prDetailsFragment instanceof ProjectDetailActivity)) {
					return true;
				}

				Bundle bundlePrparams = ((ProjectDetailActivity) prDetailsFragment).getArguments();
				EditProjectFragment editProjectFragment = new EditProjectFragment();
				editProjectFragment.setArguments(bundlePrparams);
				fragmentManager.beginTransaction().replace(R.id.detailView, editProjectFragment).commit();

				invalidateOptionsMenu();

				return true;
			case R.id.action_edit_worktype:

				Fragment wtDetailsFragment = fragmentManager.findFragmentById(R.id.detailView);
				if(wtDetailsFragment == null) {
					return true;
				}
				else if(!(wtDetailsFragment instanceof WorkTypeDetailFragment)) {
					return true;
				}

				Bundle bundleWTparams = ((WorkTypeDetailFragment) wtDetailsFragment).getArguments();
				EditWorkTypeFragment editWorkTypeFragment = new EditWorkTypeFragment();
				editWorkTypeFragment.setArguments(bundleWTparams);
				fragmentManager.beginTransaction().replace(R.id.detailView, editWorkTypeFragment).commit();

				invalidateOptionsMenu();

				return true;
			case R.id.action_save_worktype:

				Fragment wtFragment = fragmentManager.findFragmentById(R.id.detailView);

				if(wtFragment == null) {
					return true;
				}
				else if(wtFragment instanceof AddWorkTypeFragment) {
					AddWorkTypeFragment addWorkTypeFragment = (AddWorkTypeFragment) fragmentManager.findFragmentById(R.id.detailView);
					if(addWorkTypeFragment.addWorkType()) {
						Bundle bundle = new Bundle();
						// Work type detail fragments read their object from the key "Activity".
						bundle.putSerializable("Activity", addWorkTypeFragment.getWorkType());
						Fragment detailFragment = new WorkTypeDetailFragment();
						detailFragment.setArguments(bundle);
						fragmentManager.beginTransaction().replace(R.id.detailView, detailFragment).commit();
					}
				}

				else if(wtFragment instanceof EditWorkTypeFragment) {
					EditWorkTypeFragment editFragment = (EditWorkTypeFragment) fragmentManager.findFragmentById(R.id.detailView);
					if(editFragment.editWorkType()) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("Activity", editFragment.getWorkType());
						Fragment detailFragment = new WorkTypeDetailFragment();
						detailFragment.setArguments(bundle);
						fragmentManager.beginTransaction().replace(R.id.detailView, detailFragment).commit();
					}
				}

				invalidateOptionsMenu();
				return true;

			case R.id.action_help:
				Helper.openWebBrowser(this, getString(R.string.help_url));
				return true;

			case R.id.action_contact_support:
				Helper.emailToSupport(this);
				return true;

			case R.id.action_tooltip:
				startActivity(new Intent(this, TooltipsActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    private void selectItem(int position) {
        // The old position is kept so onDrawerClosed can tell whether the section changed.
        mLastPosition = mPosition;
        mPosition = position;
        mDrawerList.setItemChecked(position, true);

        // Closing the drawer triggers onDrawerClosed, which loads the fragment when mRefresh is
        // set.
        mDrawerLayout.closeDrawer(mDrawerLinear);
    }

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

			// Marks this change as user-driven, so the drawer close that follows loads the new
			// section.
			mRefresh = true;
			selectItem(position);
		}
	}

	/**
	 * Switches the action bar to list navigation with the dashboard views; the selected index
	 * decides which dashboard fragment fills content_frame.
	 */
	private void setDashBoardNavigation() {

		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		NavigationAdapter nvAdapter = new NavigationAdapter(this, R.layout.item_navigation, getResources().getStringArray(R.array.navigationDashboard));

		getActionBar().setSelectedNavigationItem(Helper.getLastView(this));

		getActionBar().setListNavigationCallbacks(nvAdapter, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {

				Fragment listFragment = fragmentManager.findFragmentById(R.id.content_frame);

				// A replacement happens when content_frame is empty or its fragment is already
				// added, and the choice is stored as the last view for the next start.
				if(listFragment == null || listFragment.isAdded()) {
					mTypeView = itemPosition;

					Helper.setLastView(MainActivity.this, mTypeView);

					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

					// Indexes 4 and up use the calendar dashboard with a normal commit; indexes 0
					// to 3 use the list dashboard committed at once, allowing state loss. For
					// example, a stored last view of 5 opens the calendar.
					if(mTypeView > 3) {
						ft.replace(R.id.content_frame, new DashboardCalendarFragment()).commit();
					}
					else {
						ft.replace(R.id.content_frame, new DashboardFragment()).commitNowAllowingStateLoss();
					}
				}

				return true;
			}
		});

		// Selecting the last view after setting the callbacks triggers the callback for it.
		getActionBar().setSelectedNavigationItem(Helper.getLastView(this));
	}

	@Override
	public void setTitle(CharSequence title) {
		// Titles set through the activity go straight to the action bar.
		getActionBar().setTitle(title);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if(mDrawerToggle != null) {
			// Aligns the drawer icon with the drawer state once the views are restored.
			mDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Updates the sync button, progress views, last sync label and sync bar. It returns early
	 * until the menu and all views exist, and onResume calls it again through the observer.
	 */
	public void setSyncWidgetsState(boolean syncing)
	{
		View syncIcon = findViewById(R.id.syncIcon);
		View syncProgress = findViewById(R.id.syncProgress);
		if (mOptionsMenu == null || mFirstSyncProgress == null ||
				syncIcon == null || syncProgress == null) {
			return;
		}

		long lastSync = Helper.getLastSyncTimeWithOnline(this);
		// A last sync time of 0 while syncing means the first sync, which gets the full progress
		// view instead of only the small indicator.
		if (syncing && lastSync == 0) { // First sync, show only progress bar
			mFirstSyncProgress.setVisibility(View.VISIBLE);
		}
		else { // All others show normal progress indicator, no progress bar
			mFirstSyncProgress.setVisibility(View.GONE);
		}

		// The bar text is refreshed only when no sync runs, and the bar is hidden during a sync.
		if (!syncing) {
			mSyncBarText.setText(formatSyncBarText(lastSync));
			if (shouldShowSyncBar(lastSync)) {
				mSyncBar.setVisibility(View.VISIBLE);
			}
		}
		else {
			mSyncBar.setVisibility(View.GONE);
		}

		if (syncing) {
			syncProgress.setVisibility(View.VISIBLE);
			syncIcon.setVisibility(View.GONE);
			// The sync button ignores clicks while a sync is running and is enabled again once it
			// ends.
			startSyncButton.setFocusable(false);
			startSyncButton.setClickable(false);
			mDateSync.setText(getString(R.string.synchronization_in_progress));
		}
		else {
			syncIcon.setVisibility(View.VISIBLE);
			syncProgress.setVisibility(View.GONE);
			startSyncButton.setFocusable(true);
			startSyncButton.setClickable(true);

			if (lastSync != 0) {
				SimpleDateFormat sdf = new SimpleDateFormat(LAST_SYNC_DATE_FORMAT);
				mDateSync.setText(String.valueOf(sdf.format(new Date(lastSync))).toUpperCase());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Helper.checkPlayServices(this);

		// Called once directly so the widgets show the current sync state before the listener is
		// registered.
		mSyncStatusObserver.onStatusChanged(0);

		Account[] accounts = AccountUtil.getAccounts(this);
		// With no account left, for example after removal from system settings, the screen closes.
		if (accounts.length == 0) {
			finish();
		}

		// Watch for sync state changes
		final int mask = ContentResolver.SYNC_OBSERVER_TYPE_PENDING |
				ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE;
		mSyncObserverHandle = ContentResolver.addStatusChangeListener(mask, mSyncStatusObserver);

		// The timezone question is shown once; the flag is cleared right away and the answer
		// arrives as UPDATE_TIMEZONE_REQUEST.
		if (Preferences.isTimezoneChanged(this)) {
			QuestionActivity.show(this, UPDATE_TIMEZONE_REQUEST, getString(R.string.question_change_timezone, TimeZone.getDefault().getDisplayName()));
			Preferences.setTimezoneChanged(this, false);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mSyncObserverHandle != null) {
			// Removing the listener while paused stops sync updates to views that are not visible.
			ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
			mSyncObserverHandle = null;
		}
	}

	private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
		/** Callback invoked with the sync adapter status changes. */
		@Override
		public void onStatusChanged(final int which) {
			// Status callbacks may arrive off the main thread, so the view update is posted to it.
			// A sync that is either active or pending counts as refreshing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Account account = AccountUtil.getAccountFirst(MainActivity.this);
					if (account != null) {
						boolean syncActive = ContentResolver.isSyncActive(account, "eu.galrezo.primaerp.attendance.android");
						boolean syncPending = ContentResolver.isSyncPending(account, "eu.galrezo.primaerp.attendance.android");
						boolean refreshing = syncActive || syncPending;
						setSyncWidgetsState(refreshing);
					}
					else {
						setSyncWidgetsState(false);
					}
				}
			});
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == TIME_RECORD_DIALOG_FOR_RESULTS) {
			// Result code 1 from the time record dialog only matters on the dashboard, where
			// content_frame holds either the calendar or the list dashboard.
			if (resultCode == 1) {
				if (mPosition == 0) {

					Fragment dbFragment = fragmentManager.findFragmentById(R.id.content_frame);

					if(dbFragment instanceof DashboardCalendarFragment) {
						((DashboardCalendarFragment) fragmentManager.findFragmentById(R.id.content_frame)).setStopWatch();
					}
					else {
						((DashboardFragment) fragmentManager.findFragmentById(R.id.content_frame)).setStopWatch();
					}
				}
			}
		}
		else if (requestCode == ProjectsFragment.REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				ProjectsFragment f = (ProjectsFragment) fragmentManager.findFragmentById(R.id.content_frame);
				if (f == null) {
					return;
				}

				// The chosen filter index defaults to 0 when the extra is missing.
				int checked_position = data.getIntExtra("RESULT", 0);
				f.setFilter(checked_position);
			}
		}
		else if (requestCode == LOGOUT) {
			if (resultCode == QuestionActivity.RESULT_OK) {
				logOut();
			}
		}
		else if (requestCode == UPDATE_TIMEZONE_REQUEST) {
			if (resultCode == QuestionActivity.RESULT_OK) {
				// Copies the current profile fields into the "_new" keys together with the device
				// timezone, marks the user settings as "POST", then requests a user-only sync to
				// send them.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("user_timezone_new", TimeZone.getDefault().getID());
				editor.putString("first_name_new", preferences.getString("first_name", ""));
				editor.putString("last_name_new", preferences.getString("last_name", ""));
				editor.putString("position_new", preferences.getString("position", ""));
				editor.putString("phone_new", preferences.getString("phone", ""));
				editor.putString("state_of_settings_user", "POST");
				editor.apply();
				sendToApi(TYPE_USER);
			}
		}
	}

	/**
	 * Asks for confirmation through QuestionActivity and handles the answer under LOGOUT. For
	 * example, a last sync 30 hours ago exceeds the 25 hour limit, so the question names that sync
	 * time in short date and time form.
	 */
	private void showLogoutDialogActivity() {
		long lastSync = Helper.getLastSyncTimeWithOnline(this);

		String question;
		if (lastSync != 0 && lastSync < System.currentTimeMillis() - SYNC_WARN_LIMIT) {
			question = getString(R.string.sure_logout_last_sync,
					DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastSync)));
		}
		else {
			question = getString(R.string.sure_logout);
		}
		final Intent intent = new Intent(this, QuestionActivity.class);
		intent.putExtra("question", question);
		intent.putExtra("title", getString(R.string.app_name));
		startActivityForResult(intent, LOGOUT);
	}

	/**
	 * Cancels any running sync, then removes the account, preferences and local data, cancels
	 * notifications, resets Intercom, and returns to FirstLaunch.
	 */
	private void logOut() {
		Account account = AccountUtil.getAccountFirst(this);
		ContentResolver.cancelSync(account, "eu.galrezo.primaerp.attendance.android");
		AccountUtil.removeAccounts(this);
		// Nothing of this account stays for the next sign-in, which then gets a first full sync.
		AccountUtil.deletePreferences(this);
		// Delete on the maintenance URI clears the local store held by the provider.
		getContentResolver().delete(MegaProvider.CONTENT_URI_MAINTENANCE, null, null);

		NotificationPlanner.cancelAll(this);

		Intercom.client().reset();

		if (Helper.isAnalyticsAllowed(this)) {
			MyGaTracker t = MyGaTracker.getInstance(this);
			t.send("ui_action", "button_press", "log_out", null);
		}

		startActivity(new Intent(this, FirstLaunch.class));
		finish();
	}
	/**
	 * Called by fragments; invalidating the menu lets onPrepareOptionsMenu show or hide the new
	 * time record item.
	 */
	public void setRunningStopWatches(boolean running) {
		mRunningStopWatches = running;
		invalidateOptionsMenu();
	}

	/**
	 * These methods let fragments request a menu refresh after their editor state changes.
	 */
	public void refreshMenuClient() {
		invalidateOptionsMenu();
	}

	public void refreshMenuProject() {
		invalidateOptionsMenu();
	}

	public void refreshMenuWorkType() {
		invalidateOptionsMenu();
	}

	private final BroadcastReceiver unauthorizedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any "UnAuth" broadcast logs out without a question.
			Log.v("DB", "LOGOUT BAD SECRET KEY");
			logOut();
		}
	};

	private final BroadcastReceiver showSettingsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent i = new Intent(MainActivity.this, TooltipsActivity.class);
			startActivity(i);
		}
	};

	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Empty messages are dropped. A JSON message that parses as ErrorObj becomes "Error
			// <status>: <description>"; if parsing throws, the raw text is shown unchanged.
			String message = LocalBroadcast.getErrorMessage(intent);
			if (TextUtils.isEmpty(message)) {
				return;
			}

			try {
				ErrorObj err = new Gson().fromJson(message, ErrorObj.class);
				message = "Error " + err.getStatus() + ": " + err.getDescription();
			} catch (Exception e) {
			}

			MessageBoxActivity.show(MainActivity.this, message);
		}
	};


	/**
	 * Each observer works the same way: any change under its URI queries for rows waiting for
	 * upload and, when one exists, requests a sync for that single object type.
	 */
	class ProjectsObserver extends ContentObserver {

		public ProjectsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// The single-argument callback delegates to the two-argument form, so both paths run
			// the same query.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri changeUri) {

			// Projects count as pending in the states "waitingforsync" or "new"; rows marked
			// "todelete" are not checked here.
			Cursor c = mCr.query(projectsURI, projection, DatabaseHelper.COLUMN_STATE + " == ? or " + DatabaseHelper.COLUMN_STATE + " == ?", new String[]{"waitingforsync", "new"}, "_id DESC");

			// moveToFirst already returns false on an empty cursor, so the count test never
			// changes the outcome.
			if (c.moveToFirst() && c.getCount() > 0) {
				sendToApi(TYPE_PROJECT);
			}

			// The cursor is closed on every path after the check.
			c.close();
		}
	}

	class StopwatchesObserver extends ContentObserver {

		public StopwatchesObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri changeUri) {

			// Stopwatches also count "todelete" rows as pending, so deletions are sent as well.
			Cursor c = mCr.query(stopWatchesURI, projection, DatabaseHelper.COLUMN_STATE + " == ? or " + DatabaseHelper.COLUMN_STATE + " == ? or " + DatabaseHelper.COLUMN_STATE + " == ?",
					new String[]{"todelete", "waitingforsync", "new"}, "_id DESC");

			if (c.moveToFirst() && c.getCount() > 0) {
				sendToApi(TYPE_SW);
			}

			c.close();

		}
	}

	class TimeRecordsObserver extends ContentObserver {

		public TimeRecordsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);

		}

		@Override
		public void onChange(boolean selfChange, Uri changeUri) {

			// State and sort columns are qualified with the time records table name, matching
			// projectionTR.
			Cursor c = mCr.query(timeRecordsURI, projectionTR, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " == ? or " + DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " == ? or " + DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " == ?",
					new String[]{"todelete", "waitingforsync", "new"}, DatabaseHelper.TABLE_TIME_RECORDS + "._id DESC");

			if (c.moveToFirst() && c.getCount() > 0) {
				sendToApi(TYPE_TR);
			}

			c.close();

		}
	}

	class ClientsObserver extends ContentObserver {

		public ClientsObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri changeUri) {

			Cursor c = mCr.query(clientsURI, projection, DatabaseHelper.COLUMN_STATE + " == ? or " + DatabaseHelper.COLUMN_STATE + " == ?", new String[]{"waitingforsync", "new"}, "_id DESC");

			if (c.moveToFirst() && c.getCount() > 0) {
				sendToApi(TYPE_CLIENT);
			}

			c.close();
		}
	}

	class TasksObserver extends ContentObserver {

		public TasksObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri changeUri) {

			Cursor c = mCr.query(taskURI, projection, DatabaseHelper.COLUMN_STATE + " == ? or " + DatabaseHelper.COLUMN_STATE + " == ?", new String[]{"waitingforsync", "new"}, "_id DESC");

			if (c.moveToFirst() && c.getCount() > 0) {
				sendToApi(TYPE_TASK);
			}

			c.close();
		}
	}

	class WorkTypesObserver extends ContentObserver {

		public WorkTypesObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri changeUri) {

			Cursor c = mCr.query(workTypesURI, projection, DatabaseHelper.COLUMN_STATE + " == ? or " + DatabaseHelper.COLUMN_STATE + " == ?", new String[]{"waitingforsync", "new"}, "_id DESC");

			if (c.moveToFirst() && c.getCount() > 0) {
				sendToApi(TYPE_WORK_TYPE);
			}

			c.close();
		}
	}

	public void setContentResolversForOnlineApp() {
		// Sets mCr before registering, since the observers query through it as soon as they fire.
		mCr = getContentResolver();

		// Each observer is registered with notifyForDescendants set to true, so changes on item
		// URIs under these paths also fire it. The observers are unregistered in onDestroy.
		mCr.registerContentObserver(projectsURI, true, mProjectsObserver);
		mCr.registerContentObserver(clientsURI, true, mClientsObserver);
		mCr.registerContentObserver(timeRecordsURI, true, mTimeRecordsObserver);
		mCr.registerContentObserver(stopWatchesURI, true, mStopwatchesObserver);
		mCr.registerContentObserver(taskURI, true, mTasksObserver);
		mCr.registerContentObserver(workTypesURI, true, mWorkTypesObserver);
	}

	/**
	 * Requests a sync of one object type: "STRATEGY_SINGLE" and "TYPE_OF_OBJECT" tell the sync
	 * adapter what to send, and the manual and expedited flags ask the framework to run it now,
	 * even when automatic sync is off.
	 */
	private void sendToApi(int typeOfObject) {

		Bundle bundle = new Bundle();

		bundle.putBoolean("STRATEGY_SINGLE", true);
		bundle.putInt("TYPE_OF_OBJECT", typeOfObject);

		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

		ContentResolver.requestSync(AccountUtil.getAccountFirst(this), "eu.galrezo.primaerp.attendance.android", bundle);
	}

	/**
	 * Sends a LiveUser event once, when the stored registration time is more than a day old. For
	 * example, a registration 30 hours ago passes, the event is sent, and the time is set to 0 so
	 * the firstLogin > 0 test fails from then on.
	 */
	private void gaLiveUserEvent() {
		if (!Helper.isAnalyticsAllowed(this)) {
			return;
		}

		String login = Helper.getLastLogin(this);

		long firstLogin = Helper.getRegistrationTime(this, login);
		Log.d("MainActivity", "Registration: " + (firstLogin > 0 ? new Date(firstLogin).toString() : "-"));
		if (firstLogin > 0 && System.currentTimeMillis() - firstLogin > DateUtils.DAY_IN_MILLIS) {
			// Send LiveUser event
			MyGaTracker t = MyGaTracker.getInstance(this);
			t.send("inapp", "LiveUser", "mobileAndroidAttendance", null);

			// Save as already sent
			Helper.setRegistrationTime(this, login, 0);
		}
	}

	/**
	 * All three must hold: a sync has happened, it is later than the last dismissal, and it is
	 * older than 25 hours. For example, a sync 26 hours ago with no later dismissal shows the bar;
	 * one 2 hours ago does not.
	 */
	private boolean shouldShowSyncBar(long lastSync) {
		long barNotShownFrom = Helper.getSyncBarDismissed(this);
		return lastSync != 0 && barNotShownFrom < lastSync && lastSync < System.currentTimeMillis() - SYNC_WARN_LIMIT;
	}

	/**
	 * The relative time is counted in hours at least, and a sync older than seven days is shown as
	 * a date instead.
	 */
	private String formatSyncBarText(long lastSync) {
		return String.format(getString(R.string.sync_bar_text),
				DateUtils.getRelativeDateTimeString(this, lastSync, HOUR, DAY * 7, 0));
	}
}
