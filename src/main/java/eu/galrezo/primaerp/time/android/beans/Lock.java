/*
 * Stores the locks sent by the server in the locks table and decides whether an impulse falls
 * inside one. values() flattens a lock into its user, client and project ids and its end in
 * milliseconds. lockedUntil scans every stored row, keeps those whose scope matches the impulse
 * and returns the latest end. isLocked compares the impulse's start with that end.
 */
package eu.galrezo.primaerp.time.android.beans;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import eu.galrezo.primaerp.time.android.common.PrimaDate;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

/**
 * A closed period: records that start before lockedTo may not be changed. A lock with a user,
 * client or project applies only to records of that user, client or project. Locks are read-only
 * here; they come from the server.
 */
public class Lock {

	@Expose
	private String id;

	@Expose
	private String createdAt;

	@Expose
	private String updatedAt;

	@Expose
	private long version = 0;

	@Expose
	private User user;

	@Expose
	private Client client;

	@Expose
	private Project project;

	@Expose
	private String lockedTo;

	private String state;

	@Override
	public boolean equals(Object obj) {
		// Ids are compared regardless of case, matching the lowercased id in hashCode.
		return obj instanceof Lock && id != null && id.equalsIgnoreCase(((Lock) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.toLowerCase().hashCode();
	}

	public long getVersion() {
		return version;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public long getLockedToLong() {
		// A lock without lockedTo ends at 0, so no start at or after the epoch lies before it.
		return lockedTo == null ? 0 : new PrimaDate(lockedTo).getTime();
	}

	private ContentValues values() {
		ContentValues values = new ContentValues();
		values.put(DatabaseHelper.COLUMN_ID, id);
		values.put(DatabaseHelper.COLUMN_OBJECT, new Gson().toJson(this));
		values.put(DatabaseHelper.COLUMN_UPDATEDAT, updatedAt);
		values.put(DatabaseHelper.COLUMN_CREATEDAT, createdAt);
		values.put(DatabaseHelper.COLUMN_VERSION, version);
		values.put(DatabaseHelper.COLUMN_STATE, state);
		values.put(DatabaseHelper.COLUMN_USER_ID, user == null ? null : user.getId());
		values.put(DatabaseHelper.COLUMN_CLIENT_ID, client == null ? null : client.getId());
		values.put(DatabaseHelper.COLUMN_PROJECT_ID, project == null ? null : project.getId());
		// lockedUntil reads this column with getLong, so it has to hold the millisecond value
		// rather than the date text.
		values.put(DatabaseHelper.COLUMN_LOCKED_TO, getLockedToLong());
		return values;
	}

	public boolean add(Context ctx) {
		ctx.getContentResolver().insert(MegaProvider.CONTENT_URI_LOCKS, values());
		return true;
	}

	public boolean update(Context ctx) {
		ctx.getContentResolver().update(MegaProvider.CONTENT_URI_LOCKS, values(), DatabaseHelper.COLUMN_ID + "= ?", new String[] { id });
		return true;
	}

	public static boolean isLocked(Context ctx, Impulse impulse) {
		String start = impulse.getStart();
		// The start must be epoch milliseconds as text, or parseLong throws; a record with no
		// start is never locked. With a latest end of 2000, a start of 1000 is locked, but a start
		// of 2000 is not, because the comparison is strict.
		return start != null && Long.parseLong(start) < lockedUntil(ctx, impulse);
	}

	/**
	 * The end of the latest lock that applies to the impulse, in epoch milliseconds; 0 when none does.
	 */
	public static long lockedUntil(Context ctx, Impulse impulse) {
		String[] projection = { DatabaseHelper.COLUMN_USER_ID, DatabaseHelper.COLUMN_CLIENT_ID,
				DatabaseHelper.COLUMN_PROJECT_ID, DatabaseHelper.COLUMN_LOCKED_TO };
		// No selection is passed, so all locks are read and filtered here with applies.
		Cursor cursor = ctx.getContentResolver().query(MegaProvider.CONTENT_URI_LOCKS, projection, null, null, null);
		long until = 0;
		// A null cursor is treated as having no locks.
		if (cursor == null) {
			return until;
		}
		while (cursor.moveToNext()) {
			// A lock matches only when each of its three scopes is empty or equals the impulse's
			// value. For example, a lock limited to project P alone matches any user's record on
			// P, but not a record on another project or one with no project.
			if (applies(cursor.getString(0), impulse.getUser() == null ? null : impulse.getUser().getId())
					&& applies(cursor.getString(1), impulse.getClient() == null ? null : impulse.getClient().getId())
					&& applies(cursor.getString(2), impulse.getProject() == null ? null : impulse.getProject().getId())) {
				// Of the matching locks, the latest end wins, so a narrower lock can extend a
				// broader one.
				until = Math.max(until, cursor.getLong(3));
			}
		}
		cursor.close();
		return until;
	}

	private static boolean applies(String lockScope, String impulseValue) {
		// A null scope leaves the lock unlimited on that dimension, while a set scope never
		// matches a null value.
		return lockScope == null || lockScope.equalsIgnoreCase(impulseValue);
	}
}
