/*
 * Hosts the attendance screens behind a navigation drawer, shows sync progress, and runs the
 * logout flow. onCreate wires the sync button, the three local broadcast receivers and the drawer,
 * then calls selectItem(0) and loadFragment to show the dashboard. After that, a drawer click only
 * records the new position, and the fragment is swapped in onDrawerClosed. Sync state comes from a
 * ContentResolver status listener, which is added in onResume and removed in onPause, and
 * setSyncWidgetsState turns it into the button, progress, date and sync-bar views. Confirmation
 * dialogs run through QuestionActivity with request codes that onActivityResult dispatches on.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.app.ActionBarDrawerToggle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.popup.PopUpActivity;
import eu.galrezo.primaerp.time.android.adapters.DrawerAdapter;
import eu.galrezo.primaerp.time.android.beans.ErrorObj;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.LocalBroadcast;
import eu.galrezo.primaerp.time.android.common.MyGaTracker;
import eu.galrezo.primaerp.time.android.common.Preferences;
import eu.galrezo.primaerp.time.android.notifications.NotificationPlanner;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import io.intercom.android.sdk.Intercom;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fields hold drawer and menu state shared between the lifecycle callbacks, the drawer toggle and
 * the receivers.
 */
@SuppressWarnings("deprecation")
public class AttendanceActivity extends FragmentActivity {
	Context context;
	private DrawerLayout mDrawerLayout;
	private RelativeLayout mDrawerLinear;
	/**
	 * Request code for the logout question; showLogoutDialogActivity starts it and
	 * onActivityResult matches it.
	 */
	public static final int LOGOUT = 88;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	private TextView mDateSync;
	/**
	 * Current content fragment, replaced by loadFragment; setRunningStopWatches, onActivityResult
	 * and loadPermissions test it with instanceof before forwarding to the dashboard.
	 */
	private Fragment fragment = null;
	FragmentManager fragmentManager;
	private Menu mOptionsMenu;
	private boolean searchInTasks = false;
	/**
	 * Set by the toggle callbacks and read by onCreateOptionsMenu to hide the actions while the
	 * drawer is open.
	 */
	private boolean isDrawerOpened = false;
	/**
	 * selectItem shifts mPosition into mLastPosition before storing the new one, so onDrawerClosed
	 * can tell whether the selection changed.
	 */
	private int mPosition = 0;
	private int mLastPosition = 0;
	private int mTypeView = 0;
	/**
	 * Set only by drawer clicks, so the selectItem(0) call in onCreate does not make
	 * onDrawerClosed load the dashboard a second time.
	 */
	private boolean mRefresh = false;
	private int mProjectFragmentPosition = 0;
	private boolean mIsTablet = false;
	private boolean mDrawerOpen = false;
	private boolean mRunningStopWatches;
	private boolean isStopWatchesVisible = false;
	private LinearLayout startSyncButton;
	ContentResolver mCr;
	private View mSyncBar;
	private TextView mSyncBarText;
    private View mFirstSyncProgress;
	
	/**
	 * Handle of the registered sync status listener, used to unregister it again.
	 */
	private Object mSyncObserverHandle;

	public static final String STOP_WATCH_BEGINNING = "StopWatchStart";
	public static final int TIME_RECORD_DIALOG_FOR_RESULTS = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	    // Without an account the method stops after setting the layout, so no receivers, drawer
	    // views or sync views are set up; onResume then finishes the activity when no account is
	    // found.
	    final Account account = AccountUtil.getAccountFirst(this);
	    if (account == null) {
	        return;
	    }
		// A tablet is detected by the absence of the noTablet view in the inflated layout.
		mIsTablet = findViewById(R.id.noTablet) == null;
        
        startSyncButton = (LinearLayout) findViewById(R.id.syncButton);
        // A manual sync for the first account; the listener captures the final account read above.
        startSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Helper.isAnalyticsAllowed(AttendanceActivity.this)) {
                    MyGaTracker.getInstance(AttendanceActivity.this).send("ui_action", "button_press", "sync_button", null);
                }
                SyncUtils.triggerRefresh(account.name);
            }
        });

	    // A zero last-sync time means no sync has been recorded yet, so a first sync is started at
	    // once.
	    if (Helper.getLastSyncTime(this) == 0) {
            SyncUtils.triggerRefresh(account.name);
        }

        // reschedule all notifications if they are not scheduled during last week
        if (System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS > Preferences.getNotificationScheduledTime(this)) {
            // For example, if notifications were last scheduled eight days ago, now minus one week
            // is still later than that time, so everything is rescheduled.
            NotificationPlanner.scheduleAll(this);
        }

		// These receivers only get in-process broadcasts and stay registered until onDestroy
		// unregisters the same three.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.registerReceiver(unAuthReceiver, new IntentFilter("UnAuth"));
		lbm.registerReceiver(errorReceiver, new IntentFilter("Err"));
		lbm.registerReceiver(permSyncReceiver, new IntentFilter("PermissionsSynced"));

		context = getApplicationContext();
		fragmentManager = getSupportFragmentManager();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLinear = (RelativeLayout) findViewById(R.id.left_drawer);
		mDrawerList = (ListView) findViewById(R.id.left_drawer_list);
		mDateSync = (TextView) findViewById(R.id.dateSync);
		mFirstSyncProgress = findViewById(R.id.firstSync);

		// set a custom shadow that overlays the main content when the drawer
		// opens
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		// set up the drawer's list view with items and click listener
		
		mDrawerList.setAdapter(new DrawerAdapter(AttendanceActivity.this,
            R.layout.drawer_list_item, getResources().getStringArray(R.array.mainNavigation)));
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// enable ActionBar app icon to behave as action to toggle nav drawer
		android.app.ActionBar actionBar = getActionBar();
		// getActionBar must return a bar from the theme; the drawer toggle and every title change
		// below depend on it.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		mDrawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.app_name, /* "open drawer" description for accessibility */
		R.string.refresh /* "close drawer" description for accessibility */
		) {
			@Override
			public void onDrawerClosed(View view) {
				isDrawerOpened = false;
				invalidateOptionsMenu(); // rebuilds the menu with the actions shown again
				// The fragment is rebuilt only for a user click that changed the position. For
				// example, going from the dashboard (0) to the timesheet (1) gives mLastPosition
				// 0, mPosition 1 and mRefresh true, so AttTimeSheet loads and the flag resets.
				if (mPosition != mLastPosition
					&& mRefresh) {
					loadFragment();
					mRefresh = false;
				}
				getActionBar().setLogo(R.drawable.ic_ab_launcher);
				// Only positions 0 and 1 have titles; any other position keeps the app name that
				// onDrawerOpened set.
				switch (mPosition) {
				case 0:
					getActionBar().setTitle(R.string.attendance);
					break;
				case 1:
					getActionBar().setTitle(R.string.timesheet);
					break;
				}
				getActionBar().setDisplayShowTitleEnabled(true);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				isDrawerOpened = true;
				invalidateOptionsMenu(); // rebuilds the menu with the actions hidden
				getActionBar().setDisplayShowTitleEnabled(true);
				getActionBar().setTitle(R.string.app_name);
				getActionBar().setLogo(R.drawable.ic_ab_launcher);
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Zero means no recorded sync, and then the date label keeps its layout text.
        final long lastSyncTime = Helper.getLastSyncTimeWithOnline(this);
        if (lastSyncTime != 0) {
            // The pattern uses the default locale, and upper-casing turns the abbreviated day name
            // into capitals.
            final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd.MM.yyyy HH:mm:ss");
            mDateSync.setText(String.valueOf(sdf.format(new Date(lastSyncTime))).toUpperCase());
        }
			
		mSyncBar = findViewById(R.id.info_frame);
		mSyncBarText = (TextView) findViewById(R.id.info_text);
		
		// The bar starts hidden and is shown here only when the last sync is stale and has not
		// been dismissed since.
		if (shouldShowSyncBar(lastSyncTime)) {
			mSyncBar.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.info_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Storing the dismissal time keeps the bar hidden until a sync newer than this
				// moment has also gone stale; see shouldShowSyncBar.
				Helper.setSyncBarDismissed(AttendanceActivity.this, System.currentTimeMillis());
				mSyncBar.setVisibility(View.GONE);
			}
		});
		// The text is set even when the bar stays hidden, so it is already current if
		// setSyncWidgetsState shows the bar later.
		mSyncBarText.setText(formatSyncBarText(lastSyncTime));
		// selectItem records position 0 and checks that drawer item; loadFragment then shows the
		// dashboard directly, because mRefresh is still false.
		selectItem(0);
		loadFragment();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the same receivers that onCreate registered, so they stop receiving
		// broadcasts once the activity is gone.
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		lbm.unregisterReceiver(unAuthReceiver);
		lbm.unregisterReceiver(errorReceiver);
		lbm.unregisterReceiver(permSyncReceiver);
		super.onDestroy();
	}

	/**
	 * Builds a new fragment instance on every call, so nothing held by the previous screen's
	 * fragment carries over when switching.
	 */
	private void loadFragment() {
		switch (mPosition) {
		case 0:
			fragment = new AttDashboard();
			getActionBar().setDisplayShowTitleEnabled(true);
			break;
		case 1:
			fragment = new AttTimeSheet();
			getActionBar().setDisplayShowTitleEnabled(true);
			break;
		}
		if (fragment != null) {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
					android.R.anim.fade_out);
			// replace removes whatever is in content_frame; commit is scheduled and not run at
			// once.
			fragmentTransaction.replace(R.id.content_frame, fragment).commit();
		}
	}

	/**
	 * Builds the options menu; actions are hidden while the drawer is open.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// menu items defined in res/menu/main.xml file
		getMenuInflater().inflate(R.menu.main, menu);
		// Kept so setSyncWidgetsState can tell that the menu has been built; before that it does
		// nothing.
		mOptionsMenu = menu;
		if (isDrawerOpened) {
			// Hide all actions on the right
			menu.findItem(R.id.action_settings).setVisible(false);
            mOptionsMenu.findItem(R.id.action_new_timerecord_manually).setVisible(false);
            mOptionsMenu.findItem(R.id.action_about).setVisible(false);
            mOptionsMenu.findItem(R.id.action_logout).setVisible(false);
            mOptionsMenu.findItem(R.id.action_help).setVisible(false);
            mOptionsMenu.findItem(R.id.action_contact_support).setVisible(false);
		} else {
			menu.findItem(R.id.action_settings).setVisible(true);
            mOptionsMenu.findItem(R.id.action_about).setVisible(true);
            mOptionsMenu.findItem(R.id.action_logout).setVisible(true);
            mOptionsMenu.findItem(R.id.action_help).setVisible(true);
            mOptionsMenu.findItem(R.id.action_contact_support).setVisible(true);

            // The manual time-record action appears only with this permission; after a permission
            // sync, loadPermissions invalidates the menu so this check runs again.
            if (Helper.isPermitted(this, "attendance:record:update")) {
                mOptionsMenu.findItem(R.id.action_new_timerecord_manually).setVisible(true);
            }
        }

		// The tooltip action is hidden in both drawer states.
		mOptionsMenu.findItem(R.id.action_tooltip).setVisible(false);

		return super.onCreateOptionsMenu(mOptionsMenu);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false suppresses the menu; this happens when onCreate returned early without
        // an account and the drawer views were never looked up.
        if (null != mDrawerLayout && null != mDrawerLinear) {
            mDrawerOpen = mDrawerLayout.isDrawerOpen(mDrawerLinear);
        } else {
            return false;
        }
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarDrawerToggle should handle the events first
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		// Any action not consumed by the drawer toggle first pops the fragment back stack.
		fragmentManager.popBackStack(); // empty back stack from fragments
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_about:
			Intent about = new Intent(this, AboutActivity.class);
			startActivity(about);
			return true;
		case R.id.action_logout:
			showLogoutDialogActivity();
			return true;
        case R.id.action_contact_support:
            Helper.emailToSupport(this);
            return true;
        case R.id.action_help:
            Helper.openWebBrowser(this, getString(R.string.help_url));
            return true;
		case R.id.action_settings:
			Intent settings = new Intent(this, SettingsActivity.class);
			startActivity(settings);
			return true;
		case R.id.action_new_timerecord_manually:
            // The analytics event is sent only when the user allows analytics; the pop-up then
            // opens in create-record mode.
            if (Helper.isAnalyticsAllowed(this)) {
                MyGaTracker.getInstance(this).send("ui_action", "button_press", "timerecord_button_manually", null);
            }

            Intent intent = new Intent(this, PopUpActivity.class);
            intent.putExtra("request", PopUpActivity.CRAETE_TIMERECORD_REQUEST);
            startActivityForResult(intent, PopUpActivity.CRAETE_TIMERECORD_REQUEST);
			return true;
		}
        return super.onOptionsItemSelected(item);
	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Marks the selection as user-driven, which onDrawerClosed needs before it reloads the
			// fragment.
			mRefresh = true;
			selectItem(position);
		}
	}

	/**
	 * Only records the position and closes the drawer; the fragment swap happens in
	 * onDrawerClosed.
	 */
	private void selectItem(int position) {
		mLastPosition = mPosition;
		mPosition = position;
		// Highlight the selected item and close the drawer
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerLinear);
	}

	@Override
	public void setTitle(CharSequence title) {
		getActionBar().setTitle(title);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggle
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public int getTypeView() {
		return mTypeView;
	}

	/** Set the state of the Refresh button. If a sync is active, turn on the ProgressBar widget. Otherwise, turn it off. */
	public void setSyncWidgetsState(boolean isSyncActive) {
     	// The views are looked up on each call. The method returns early until the menu exists, or
     	// when the layout lacks the sync views, as after the early return in onCreate.
     	View imgIcon = findViewById(R.id.syncIcon);
     	View pgIcon = findViewById(R.id.syncProgress);
        if (mOptionsMenu == null || mFirstSyncProgress == null || imgIcon == null || pgIcon == null) {
            return;
        }

     	final long lastSyncTime = Helper.getLastSyncTimeWithOnline(this);

		// The full first-sync overlay appears only while a sync runs and no sync has been recorded
		// yet. For example, on the first launch, active with a time of 0 gives the overlay, the
		// spinner, a disabled button and the in-progress label.
		if (isSyncActive && lastSyncTime == 0) {
			mFirstSyncProgress.setVisibility(View.VISIBLE);
		} else {
			mFirstSyncProgress.setVisibility(View.GONE);
		}
		// When idle, the bar text is refreshed and the bar may be shown; an active sync always
		// hides it.
		if (!isSyncActive) {
			mSyncBarText.setText(formatSyncBarText(lastSyncTime));
			
			if (shouldShowSyncBar(lastSyncTime)) {
				mSyncBar.setVisibility(View.VISIBLE);
			}
		} else {
			mSyncBar.setVisibility(View.GONE);
		}
		if (isSyncActive) {
			pgIcon.setVisibility(View.VISIBLE);
			imgIcon.setVisibility(View.GONE);
			// The button is disabled while a sync is active or pending, so taps during that time
			// start no further sync.
			startSyncButton.setFocusable(false);
			startSyncButton.setClickable(false);
			mDateSync.setText(getString(R.string.synchronization_in_progress));
		} else {
			imgIcon.setVisibility(View.VISIBLE);
			pgIcon.setVisibility(View.GONE);
			startSyncButton.setFocusable(true);
			startSyncButton.setClickable(true);
			if (lastSyncTime != 0) {
	            final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd.MM.yyyy HH:mm:ss");
	            mDateSync.setText(String.valueOf(sdf.format(new Date(lastSyncTime))).toUpperCase());
			}
		}
	}

    /**
     * "PermissionsSynced" broadcasts rebuild the menu and the dashboard's daily permissions.
     */
    private final BroadcastReceiver permSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadPermissions();
        }
    };

	/**
	 * An "UnAuth" broadcast logs out straight away, without asking the user.
	 */
	private final BroadcastReceiver unAuthReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// do logout if authorization error occurred
			Log.v("DB", "LOGOUT BAD SECRET KEY");
			logOut();
		}
	};

	private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// An empty message shows nothing. A message Gson can parse into ErrorObj becomes
			// "Error status: description", and one that fails to parse is shown raw.
			String errorMsg = LocalBroadcast.getErrorMessage(intent);
            if (TextUtils.isEmpty(errorMsg)) {
                return;
            }
			try {
				ErrorObj error = new Gson().fromJson(errorMsg, ErrorObj.class);
                errorMsg = "Error " + error.getStatus() + ": " + error.getDescription();
			} catch (Exception e) {
                // not a parsable error object, show the raw message
			}
			MessageBoxActivity.show(AttendanceActivity.this, errorMsg);
		}
	};

	/**
	 * Status callbacks arrive off the UI thread, so the work is posted with runOnUiThread.
	 */
	private SyncStatusObserver mSyncStatusObserver = new SyncStatusObserver() {
		/** Callback invoked with the sync adapter status changes. */
		@Override
		public void onStatusChanged(int which) {
			runOnUiThread(new Runnable() {
				/**
				 * The SyncAdapter runs on a background thread. To update the UI, onStatusChanged()
				 * runs on the UI thread.
				 */
				@Override
				public void run() {
					// Query the system for the sync status of the first account; log out if there is none.
				    Account account = AccountUtil.getAccountFirst(AttendanceActivity.this);
		            if (account != null) {
		                // A pending sync counts as syncing just like an active one, so the widgets
		                // show progress from the moment a sync is requested.
		                boolean syncActive = ContentResolver.isSyncActive(account, "eu.galrezo.primaerp.attendance.android");
		                boolean syncPending = ContentResolver.isSyncPending(account, "eu.galrezo.primaerp.attendance.android");
		                AttendanceActivity.this.setSyncWidgetsState(syncActive || syncPending);
		            } else {
		                // If the account has disappeared while the activity lives, it logs out.
		                logOut();
		            }
				}
			});
		}
	};

	@Override
	public void onResume() {
		super.onResume();
        Helper.checkPlayServices(this);
		// Watch for sync state changes
		mSyncStatusObserver.onStatusChanged(0);

		// With no account the activity finishes, but the method goes on and adds the listener,
		// which onPause removes again.
		if (AccountUtil.getAccounts(this).length == 0) {
		    finish();
		}

		// Register an observer for sync state changes
        mSyncObserverHandle = ContentResolver.addStatusChangeListener(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE | 
				ContentResolver.SYNC_OBSERVER_TYPE_PENDING, mSyncStatusObserver);

        // The flag is cleared as soon as the question is shown, so the user is asked once per
        // timezone change whatever they answer.
        if (Preferences.isTimezoneChanged(this)) {
            QuestionActivity.show(this, MainActivity.UPDATE_TIMEZONE_REQUEST,
                getString(R.string.question_change_timezone, TimeZone.getDefault().getDisplayName()));
            Preferences.setTimezoneChanged(this, false);
        }
    }

	@Override
	public void onPause() {
		super.onPause();
		// Remove listener for sync state changes
		if (mSyncObserverHandle != null) {
			ContentResolver.removeStatusChangeListener(mSyncObserverHandle);
			mSyncObserverHandle = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the request codes: LOGOUT, 199 from showDeleteConfiration, and the
        // timezone question started in onResume.
        if (requestCode == LOGOUT) {
            if (resultCode == QuestionActivity.RESULT_OK) {
                logOut();
            }
		} else if (requestCode == 199) {
            if (resultCode == QuestionActivity.RESULT_OK) {
                // Only while the dashboard is shown, its stopwatch is marked "todelete" and saved
                // locally, and then a single TYPE_SW sync is requested.
                if (fragment instanceof AttDashboard) {
                    StopWatches stopWatches = ((AttDashboard) fragment).stopWatchFragment.getStopWatches();
                    stopWatches.setState("todelete");
                    stopWatches.update(this);
                    this.sendToApi(MainActivity.TYPE_SW);
                }
            }
        } else if (requestCode == MainActivity.UPDATE_TIMEZONE_REQUEST) {
            if (resultCode == QuestionActivity.RESULT_OK) {
                // Copies the current profile values into the "_new" keys together with the device
                // timezone and marks them "POST"; a single TYPE_USER sync is then requested.
                SharedPreferences userSettings = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = userSettings.edit();
                editor.putString("user_timezone_new", TimeZone.getDefault().getID());
                editor.putString("first_name_new", userSettings.getString("first_name", ""));
                editor.putString("last_name_new", userSettings.getString("last_name", ""));
                editor.putString("position_new", userSettings.getString("position", ""));
                editor.putString("phone_new", userSettings.getString("phone", ""));
                editor.putString("state_of_settings_user", "POST");
                editor.apply();
                sendToApi(MainActivity.TYPE_USER);
        }
		}
	}

	private void showLogoutDialogActivity() {
        String question;
        long lastSyncTime = Helper.getLastSyncTimeWithOnline(this);
        // The threshold is 25 hours. A last sync 30 hours ago puts its short date and time into
        // the question, a sync 2 hours ago or a time of 0 gives the plain question.
        if (lastSyncTime != 0 && lastSyncTime < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS * 25) {
            question = getString(R.string.sure_logout_last_sync,
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(lastSyncTime)));
        } else {
            question = getString(R.string.sure_logout);
        }
		Intent intent = new Intent(this, QuestionActivity.class);
		intent.putExtra("question", question);
		intent.putExtra("title", getString(R.string.app_name));
		startActivityForResult(intent, LOGOUT);
	}

	private void logOut() {
		// The running sync is cancelled before the account is removed.
		ContentResolver.cancelSync(AccountUtil.getAccountFirst(this), "eu.galrezo.primaerp.attendance.android");
		AccountUtil.removeAccounts(this);
		// Nothing of this account stays for the next sign-in, which then gets a first full sync.
		AccountUtil.deletePreferences(this);
		// A null selection deletes every row behind the maintenance URI.
		getContentResolver().delete(MegaProvider.CONTENT_URI_MAINTENANCE, null, null);
        NotificationPlanner.cancelAll(this);
        Intercom.client().reset();
        if (Helper.isAnalyticsAllowed(this)) {
            MyGaTracker.getInstance(this).send("ui_action", "button_press", "log_out", null);
        }
		// The activity finishes after starting FirstLaunch, so Back does not return to it.
		startActivity(new Intent(this, FirstLaunch.class));
		finish();
	}

	/**
	 * Stores the flag, rebuilds the menu and forwards the change to the dashboard if it is the
	 * current fragment.
	 */
	public void setRunningStopWatches(boolean running) {
		this.mRunningStopWatches = running;
		invalidateOptionsMenu();
		if (fragment instanceof AttDashboard) {
			((AttDashboard) fragment).stopWatchesVisibilityChanged(running);
		}
	}
	public void sendToApi(int typeOfObject) {
		Bundle settingsBundle = new Bundle();
		// These extras ask the sync adapter for a single, expedited sync of one object type given
		// by typeOfObject.
		settingsBundle.putBoolean("STRATEGY_SINGLE", true);
		settingsBundle.putInt("TYPE_OF_OBJECT", typeOfObject);
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		ContentResolver.requestSync(AccountUtil.getAccountFirst(this), "eu.galrezo.primaerp.attendance.android", settingsBundle);
	}

	/**
	 * For example, a sync 30 hours ago with the bar dismissed 40 hours ago gives true, a dismissal
	 * 10 hours ago (after that sync) gives false, and a time of 0 always gives false.
	 */
	private boolean shouldShowSyncBar(long lastSyncTime) { 
		long syncBarDismissed = Helper.getSyncBarDismissed(this);
		boolean syncingForSomeTime = lastSyncTime != 0 && syncBarDismissed < lastSyncTime &&
		lastSyncTime < System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS * 25; // last sync older than 25 hours and bar not dismissed since then
		return syncingForSomeTime;
	}

	private String formatSyncBarText(long lastSyncTime) {
		// The minimum resolution is hours. Times less than a week old read as relative ("hours
		// ago" style), older ones as an absolute date; the result fills the placeholder in
		// sync_bar_text.
		CharSequence daysAgo = DateUtils.getRelativeDateTimeString(this, lastSyncTime, DateUtils.HOUR_IN_MILLIS,
			DateUtils.WEEK_IN_MILLIS, 0);
		return String.format(getString(R.string.sync_bar_text), daysAgo);
	}

	public void showDeleteConfiration() {
		// Uses request code 199, which onActivityResult handles by deleting the dashboard's
		// stopwatch.
		Intent intent = new Intent(this, QuestionActivity.class);
		intent.putExtra("question", getString(R.string.delete_confirmation_message_sw));
		intent.putExtra("title", getString(R.string.app_name));
		startActivityForResult(intent, 199);
	}

    private void loadPermissions() {
        // Rebuilding the menu re-runs the permission check in onCreateOptionsMenu; the dashboard's
        // daily fragment reloads its own permissions only if it exists.
        invalidateOptionsMenu();

        if (fragment != null && fragment instanceof AttDashboard
                && ((AttDashboard) fragment).dailyFragment != null) {
            ((AttDashboard) fragment).dailyFragment.loadPermissions();
        }
    }
}
