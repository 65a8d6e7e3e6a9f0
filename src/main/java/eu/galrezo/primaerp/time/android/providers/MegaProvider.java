/*
 * Exposes the app's SQLite tables through a content provider whose URIs a static UriMatcher turns
 * into integer codes. Each code picks a table, or a joined view of time records, and for
 * single-segment paths a WHERE clause on an id, project, task or start range. insert, update,
 * delete and bulkInsert write through the shared DatabaseHelper and then call notifyChange on one
 * or more fixed content URIs. query registers each cursor on the URI it served or on one of those
 * fixed URIs, so open lists refresh after writes. delete on the maintenance URI drops and
 * recreates the whole database file.
 */
package eu.galrezo.primaerp.time.android.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

/**
 * Every public method first reads the database field that onCreate sets, so the framework's
 * onCreate call must come before any of them.
 */
public class MegaProvider extends ContentProvider {

	// used for the UriMatcher
	private static final int TIME_RECORDS = 53;
	/**
	 * Only insert handles this code. It writes to the same time records table as TIME_RECORDS but
	 * sends no change notification, so observing cursors keep their data until another write
	 * notifies them. query and update throw for it, and delete returns 0.
	 */
	private static final int TIME_RECORDS_NO_REFRESH = 503;
	/**
	 * Codes ending in _ID are served only by query: insert and update throw for them, and delete
	 * logs and returns 0.
	 */
	private static final int TIME_RECORDS_ID = 103;
	private static final int TIME_WORKTYPES = 19;
	private static final int TIME_WORKTYPES_ID = 199;
	private static final int TIME_STOPWATCHES = 49;
	private static final int TIME_CLIENTS = 50;
	private static final int TIME_CLIENTS_ID = 100;
	private static final int TIME_PROJECTS = 51;
	private static final int TIME_PROJECTS_ID = 101;
	private static final int TIME_TASKS = 52;
	private static final int TIME_TASKS_ID = 102;
	/**
	 * The by-project, by-task and date-range codes also filter reads only. Writes go through the
	 * collection codes and reach these readers through the fixed URIs they notify.
	 */
	private static final int TIME_TASKS_BY_PROJECT = 152;
	private static final int TIME_RECORDS_DAY = 153;
	private static final int TIME_RECORDS_BY_PROJECT = 303;
	private static final int TIME_RECORDS_BY_TASK = 353;
	private static final int TIME_LOCKS = 54;

	private static final String TAG = "MegaProvider";

	/**
	 * Every matcher entry and content URI below is built from this string, so changing it changes
	 * all of them at once.
	 */
	public static final String AUTHORITY = "eu.galrezo.primaerp.attendance.android";

	public static final String BASE_PATH_WORK_TYPES = "worktypes";
	public static final String BASE_PATH_TIME_RECORDS = "timerecords";
	/**
	 * Same segment as BASE_PATH_TIME_RECORDS. The matcher tells plain records from one record only
	 * by whether a second segment follows.
	 */
	public static final String BASE_PATH_TIME_RECORDS_BY_ID = "timerecords";
	public static final String BASE_PATH_TIME_RECORDS_NO_REFRESH = "timerecordsnorefresh";
	public static final String BASE_PATH_TIME_RECORDS_DAY = "recordsbydaterange";
	public static final String BASE_PATH_STOP_WATCHES = "stopwatches";
	public static final String BASE_PATH_TASKS = "tasks";
	public static final String BASE_PATH_TASKS_BY_PROJECT = "tasksbyproject";
	public static final String BASE_PATH_TASKS_BY_ID = "tasks";
	public static final String BASE_PATH_PROJECTS = "projects";
	public static final String BASE_PATH_CLIENTS = "clients";
	public static final String BASE_PATH_ATT_WORK_TYPES = "attworktypes";
	public static final String BASE_PATH_ATT_SETTINGS = "attsettings";
	public static final String BASE_PATH_TIME_RECORDS_BY_PROJECT = "recordsbyproject";
	public static final String BASE_PATH_TIME_RECORDS_BY_TASK = "recordsbytask";
	public static final String BASE_PATH_LOCKS = "locks";

	/**
	 * This URI has no matcher entry, so delete checks for it with equals before matching, and only
	 * an equal URI triggers the reset.
	 */
	public static final Uri CONTENT_URI_MAINTENANCE = Uri
			.parse("content://" + AUTHORITY + "/maintenance");

	public static final Uri CONTENT_URI_STOPWATCHES = Uri
			.parse("content://" + AUTHORITY + "/" + BASE_PATH_STOP_WATCHES);
	public static final Uri CONTENT_URI_CLIENTS = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_CLIENTS);
	public static final Uri CONTENT_URI_PROJECTS = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_PROJECTS);
	public static final Uri CONTENT_URI_TASKS = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_TASKS);
	/**
	 * These constants end in a literal "/#" and are used as fixed keys for notifyChange and
	 * setNotificationUri, not as row addresses. A query for a concrete project, task or range
	 * registers on the constant so that writes notifying it reach that query.
	 */
	public static final Uri CONTENT_URI_TASKS_BY_ID = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_TASKS_BY_ID + "/#");
	public static final Uri CONTENT_URI_TASKS_BY_PROJECT = Uri
			.parse("content://" + AUTHORITY + "/" + BASE_PATH_TASKS_BY_PROJECT
					+ "/#");
	public static final Uri CONTENT_URI_TIME_RECORDS = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_TIME_RECORDS);
	public static final Uri CONTENT_URI_TIME_RECORDS_NO_REF = Uri
			.parse("content://" + AUTHORITY + "/"
					+ BASE_PATH_TIME_RECORDS_NO_REFRESH);
	public static final Uri CONTENT_URI_TIME_RECORDS_BY_ID = Uri
			.parse("content://" + AUTHORITY + "/" + BASE_PATH_TIME_RECORDS_BY_ID
					+ "/#");
	public static final Uri CONTENT_URI_TIME_RECORDS_DAY = Uri
			.parse("content://" + AUTHORITY + "/" + BASE_PATH_TIME_RECORDS_DAY
					+ "/#");
	public static final Uri CONTENT_URI_TIME_RECORDS_BY_PROJECT = Uri
			.parse("content://" + AUTHORITY + "/"
					+ BASE_PATH_TIME_RECORDS_BY_PROJECT + "/#");
	public static final Uri CONTENT_URI_TIME_RECORDS_BY_TASK = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_TIME_RECORDS_BY_TASK + "/#");
	public static final Uri CONTENT_URI_WORK_TYPES = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_WORK_TYPES);
	public static final Uri CONTENT_URI_ATT_WORK_TYPES = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_ATT_WORK_TYPES);
	public static final Uri CONTENT_URI_ATT_SETTINGS = Uri.parse("content://"
			+ AUTHORITY + "/" + BASE_PATH_ATT_SETTINGS);
	public static final Uri CONTENT_URI_LOCKS = Uri
			.parse("content://" + AUTHORITY + "/" + BASE_PATH_LOCKS);

	// URI matcher
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	static {
		// A "*" entry matches any single segment, so "projects/abc" still gives TIME_PROJECTS_ID
		// and passes "abc" to query as the id, while "projects" alone gives TIME_PROJECTS. Deeper
		// paths such as "projects/1/2" give NO_MATCH.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_WORK_TYPES, TIME_WORKTYPES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_WORK_TYPES + "/*",
				TIME_WORKTYPES_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_STOP_WATCHES, TIME_STOPWATCHES);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_CLIENTS, TIME_CLIENTS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_CLIENTS + "/*", TIME_CLIENTS_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_PROJECTS, TIME_PROJECTS);
		sURIMatcher
				.addURI(AUTHORITY, BASE_PATH_PROJECTS + "/*", TIME_PROJECTS_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_TASKS, TIME_TASKS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_TASKS + "/*", TIME_TASKS_ID);
		// tasksbyproject and the three record-filter paths have no bare entry, so a URI without
		// the trailing segment gives NO_MATCH and query throws.
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_TASKS_BY_PROJECT + "/*",
				TIME_TASKS_BY_PROJECT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_TIME_RECORDS, TIME_RECORDS);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_TIME_RECORDS_NO_REFRESH,
				TIME_RECORDS_NO_REFRESH);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_TIME_RECORDS + "/*",
				TIME_RECORDS_ID);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_TIME_RECORDS_DAY + "/*",
				TIME_RECORDS_DAY);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_TIME_RECORDS_BY_PROJECT + "/*",
				TIME_RECORDS_BY_PROJECT);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_TIME_RECORDS_BY_TASK + "/*",
				TIME_RECORDS_BY_TASK);
		sURIMatcher.addURI(AUTHORITY, BASE_PATH_LOCKS, TIME_LOCKS);
	}

	/**
	 * Set in onCreate and replaced by deleteDatabase. Each operation reads the field afresh, so
	 * calls after a maintenance delete use the new helper.
	 */
	private DatabaseHelper database;

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {

		sURIMatcher.match(uri);

		// bulk inserts always go to the time records table
		String table = DatabaseHelper.TABLE_TIME_RECORDS;

		SQLiteDatabase db = database.getWritableDatabase();
		int count = 0;
		// All rows share one transaction. If any insertOrThrow throws, the catch skips
		// setTransactionSuccessful and count stays 0, so endTransaction rolls every row back. For
		// example, three values where the second violates a constraint leave no new rows and
		// return 0; a null array fails in the loop the same way.
		db.beginTransaction();

		try {
			for (ContentValues value : values) {
				db.insertOrThrow(table, null, value);
			}
			db.setTransactionSuccessful();
			// Notifies the same four record URIs that a single insert does, so each record list
			// refreshes once for the whole batch rather than once per row.
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_BY_PROJECT, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_BY_TASK, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_DAY, null);
			// Reports the array length, not a per-row count, since reaching this line means every
			// insert succeeded.
			count = values.length;

		} catch (Exception e) {
			Log.e(TAG, "Bulk insert failed", e);
		} finally {
			db.endTransaction();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {

		// Checked before matching because the maintenance path has no match code. The whole file
		// is dropped regardless of selection, and 1 is returned.
		if (CONTENT_URI_MAINTENANCE.equals(uri)) {
			deleteDatabase();
			Log.v("DB", "DELETE DB");
			getContext().getContentResolver().notifyChange(uri, null, false);
			return 1;
		}

		SQLiteDatabase db = database.getWritableDatabase();
		int uriType = sURIMatcher.match(uri);

		// Each case passes the caller's selection to db.delete, where a null selection removes
		// every row of that table. The method returns 1 whatever number of rows were removed.
		switch (uriType) {
		case TIME_STOPWATCHES:
			db.delete(DatabaseHelper.TABLE_TIME_STOP_WATCHES, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_STOPWATCHES, null);
			break;
		case TIME_WORKTYPES:
			db.delete(DatabaseHelper.TABLE_TIME_WORKTYPES, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_WORK_TYPES, null);
			break;
		case TIME_CLIENTS:
			db.delete(DatabaseHelper.TABLE_TIME_CLIENTS, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(CONTENT_URI_CLIENTS,
					null);
			break;
		case TIME_PROJECTS:
			db.delete(DatabaseHelper.TABLE_TIME_PROJECTS, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_PROJECTS, null);
			break;
		case TIME_TASKS:
			db.delete(DatabaseHelper.TABLE_TIME_TASKS, selection, selectionArgs);
			getContext().getContentResolver()
					.notifyChange(CONTENT_URI_TASKS, null);
			break;
		// A record change can alter any record list, so every record URI is notified: by project,
		// plain, by task and by day range, matching what query registers for each.
		case TIME_RECORDS:
			db.delete(DatabaseHelper.TABLE_TIME_RECORDS, selection,
					selectionArgs);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_BY_PROJECT, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_BY_TASK, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_DAY, null);
			break;
		case TIME_LOCKS:
			db.delete(DatabaseHelper.TABLE_LOCKS, selection, selectionArgs);
			getContext().getContentResolver()
					.notifyChange(CONTENT_URI_LOCKS, null);
			break;
		default:
			// Unmatched and id-style URIs end here: nothing is deleted and 0 is returned, whereas
			// insert and update throw.
			Log.w(TAG, "Unknown URI code for delete");
			return 0;
		}

		return 1;
	}

	/**
	 * Closes the current helper before deleting its file, then installs a fresh helper on the same
	 * context for later calls. Any exception is dropped, and the field keeps whichever helper was
	 * last assigned.
	 */
	private void deleteDatabase() {
		try {
			database.close();
			Context ctx = getContext();
			ctx.deleteDatabase(DatabaseHelper.getDatabaseFileName());

			database = new DatabaseHelper(ctx);
		} catch (Exception e) {
		}
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, so no MIME type is reported.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase db = database.getWritableDatabase();

		// db.insert returns -1 when the row cannot be added. The returned Uri then ends in "/-1",
		// for example "clients/-1", and the notifications are still sent.
		long id = 0;
		switch (uriType) {
		case TIME_STOPWATCHES:
			id = db.insert(DatabaseHelper.TABLE_TIME_STOP_WATCHES, null, values);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_STOPWATCHES, null);
			// Returned URIs hold only the base path and id, such as "stopwatches/12", with no
			// scheme or authority.
			return Uri.parse(BASE_PATH_STOP_WATCHES + "/" + id);
		case TIME_WORKTYPES:
			id = db.insert(DatabaseHelper.TABLE_TIME_WORKTYPES, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.parse(BASE_PATH_WORK_TYPES + "/" + id);
		case TIME_CLIENTS:
			id = db.insert(DatabaseHelper.TABLE_TIME_CLIENTS, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.parse(BASE_PATH_CLIENTS + "/" + id);
		case TIME_PROJECTS:
			id = db.insert(DatabaseHelper.TABLE_TIME_PROJECTS, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.parse(BASE_PATH_PROJECTS + "/" + id);
		case TIME_TASKS:
			id = db.insert(DatabaseHelper.TABLE_TIME_TASKS, null, values);
			// Notifies the by-project constant so cursors from query's TIME_TASKS_BY_PROJECT case,
			// which registered on it, refresh along with plain task lists.
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TASKS_BY_PROJECT, null);
			getContext().getContentResolver()
					.notifyChange(CONTENT_URI_TASKS, null);
			return Uri.parse(BASE_PATH_TASKS + "/" + id);
		case TIME_RECORDS:
			id = db.insert(DatabaseHelper.TABLE_TIME_RECORDS, null, values);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_BY_PROJECT, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_BY_TASK, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_DAY, null);
			return Uri.parse(BASE_PATH_TIME_RECORDS_BY_ID + "/" + id);
		// Same table and returned path as TIME_RECORDS, but no notifyChange call.
		case TIME_RECORDS_NO_REFRESH:
			id = db.insert(DatabaseHelper.TABLE_TIME_RECORDS, null, values);
			return Uri.parse(BASE_PATH_TIME_RECORDS_BY_ID + "/" + id);
		case TIME_LOCKS:
			id = db.insert(DatabaseHelper.TABLE_LOCKS, null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.parse(BASE_PATH_LOCKS + "/" + id);
		default:
			// Id-style and filter codes also end here, since they support reads only.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public boolean onCreate() {

		database = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		int uriType = sURIMatcher.match(uri);
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// Lists of one project, task or range watch the URI that insert, update and delete notify.
		Uri notifyUri = uri;

		switch (uriType) {
		case TIME_STOPWATCHES:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_STOP_WATCHES);
			break;
		case TIME_WORKTYPES:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_WORKTYPES);
			break;
		case TIME_WORKTYPES_ID:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_WORKTYPES);
			queryBuilder.appendWhere(DatabaseHelper.COLUMN_ID + "=");
			// appendWhereEscapeString writes the segment as an SQL string literal with any single
			// quote doubled. For example, "clients/7" gives the id column = '7'.
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
			break;
		case TIME_CLIENTS:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_CLIENTS);
			break;
		case TIME_CLIENTS_ID:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_CLIENTS);
			queryBuilder.appendWhere(DatabaseHelper.COLUMN_ID + "=");
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
			break;
		case TIME_PROJECTS:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_PROJECTS);
			break;
		case TIME_PROJECTS_ID:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_PROJECTS);
			queryBuilder.appendWhere(DatabaseHelper.COLUMN_ID + "=");
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
			break;
		case TIME_TASKS:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_TASKS);
			break;
		case TIME_TASKS_ID:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_TASKS);
			queryBuilder.appendWhere(DatabaseHelper.COLUMN_ID + "=");
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
			break;
		case TIME_TASKS_BY_PROJECT:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_TASKS);
			queryBuilder.appendWhere(DatabaseHelper.COLUMN_TIME_TASKS_PROJECT_ID
					+ "=");
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
			// Filters by the segment's project but watches the shared constant, so any task insert
			// or update refreshes every per-project task list.
			notifyUri = CONTENT_URI_TASKS_BY_PROJECT;
			break;
		case TIME_RECORDS:
			// Plain and per-id record queries read the joined view, which is why the id condition
			// qualifies the column with the records table name.
			queryBuilder.setTables(DatabaseHelper.TABLE_TIMERECORDS_JOINED);
			break;
		case TIME_RECORDS_ID:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIMERECORDS_JOINED);
			queryBuilder.appendWhere(DatabaseHelper.TABLE_TIME_RECORDS + "."
					+ DatabaseHelper.COLUMN_ID + "=");
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
			break;
		case TIME_RECORDS_BY_TASK:
			// Unlike the by-id, by-project and range cases, this reads the bare records table
			// rather than the joined view.
			queryBuilder.setTables(DatabaseHelper.TABLE_TIME_RECORDS);
			queryBuilder.appendWhere(DatabaseHelper.TABLE_TIME_RECORDS + "."
					+ DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID + "=");
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
			notifyUri = CONTENT_URI_TIME_RECORDS_BY_TASK;
			break;
		case TIME_RECORDS_BY_PROJECT:
			queryBuilder.setTables(DatabaseHelper.TABLE_TIMERECORDS_JOINED);
			queryBuilder.appendWhere(DatabaseHelper.TABLE_TIME_RECORDS + "."
					+ DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID + "=");
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
			notifyUri = CONTENT_URI_TIME_RECORDS_BY_PROJECT;
			break;
		case TIME_RECORDS_DAY:
			// last path segment holds the range as "from:to"
			queryBuilder.setTables(DatabaseHelper.TABLE_TIMERECORDS_JOINED);
			// For "recordsbydaterange/1000:2000" the clause becomes start >= '1000' and start <
			// '2000', a half-open range, so a record starting exactly at 2000 falls in the next
			// range. A segment without a colon makes split(":")[1] throw
			// ArrayIndexOutOfBoundsException.
			queryBuilder.appendWhere(DatabaseHelper.TABLE_TIME_RECORDS
					+ "."
					+ DatabaseHelper.COLUMN_TIME_RECORDS_START
					+ " >= ");
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment()
					.split(":")[0]);
			queryBuilder.appendWhere(" and " + DatabaseHelper.TABLE_TIME_RECORDS
					+ "." + DatabaseHelper.COLUMN_TIME_RECORDS_START + " < ");
			queryBuilder.appendWhereEscapeString(uri.getLastPathSegment()
					.split(":")[1]);
			notifyUri = CONTENT_URI_TIME_RECORDS_DAY;
			break;
		case TIME_LOCKS:
			queryBuilder.setTables(DatabaseHelper.TABLE_LOCKS);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// SQLiteQueryBuilder combines the caller's selection and selectionArgs with the WHERE
		// built above using AND. Group-by and having are always null.
		SQLiteDatabase db = database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
		// The cursor refreshes when that URI, or an ancestor notified with descendants, changes.
		cursor.setNotificationUri(getContext().getContentResolver(), notifyUri);

		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int uriType = sURIMatcher.match(uri);
		SQLiteDatabase db = database.getWritableDatabase();

		int rowsUpdated = 0;
		// rowsUpdated is the count from db.update, which is 0 when the selection matches nothing.
		// The notifications are sent even then.
		switch (uriType) {
		case TIME_STOPWATCHES:
			rowsUpdated = db.update(DatabaseHelper.TABLE_TIME_STOP_WATCHES,
					values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_STOPWATCHES, null);
			break;
		case TIME_WORKTYPES:
			rowsUpdated = db.update(DatabaseHelper.TABLE_TIME_WORKTYPES,
					values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_WORK_TYPES, null);
			break;
		case TIME_CLIENTS:
			rowsUpdated = db.update(DatabaseHelper.TABLE_TIME_CLIENTS, values,
					selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver().notifyChange(CONTENT_URI_CLIENTS,
					null);
			break;
		case TIME_PROJECTS:
			rowsUpdated = db.update(DatabaseHelper.TABLE_TIME_PROJECTS, values,
					selection, selectionArgs);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_PROJECTS, null);
			break;
		case TIME_TASKS:
			rowsUpdated = db.update(DatabaseHelper.TABLE_TIME_TASKS, values,
					selection, selectionArgs);
			getContext().getContentResolver()
					.notifyChange(CONTENT_URI_TASKS, null);
			// Task updates also notify the by-project constant, so per-project task lists from
			// query refresh.
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TASKS_BY_PROJECT, null);
			break;
		case TIME_RECORDS:
			rowsUpdated = db.update(DatabaseHelper.TABLE_TIME_RECORDS, values,
					selection, selectionArgs);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_BY_PROJECT, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_BY_TASK, null);
			getContext().getContentResolver().notifyChange(
					CONTENT_URI_TIME_RECORDS_DAY, null);
			break;
		case TIME_LOCKS:
			rowsUpdated = db.update(DatabaseHelper.TABLE_LOCKS, values,
					selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			getContext().getContentResolver()
					.notifyChange(CONTENT_URI_LOCKS, null);
			break;
		default:
			// Id-style, filter and no-refresh codes are rejected, so updates must address a
			// collection URI and narrow the rows with selection.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return rowsUpdated;
	}

}
