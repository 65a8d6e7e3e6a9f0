/*
 * Creates and maintains the local SQLite schema of seven tables. Each table shares a common set of
 * columns, built by createString, plus its own columns, which getColumns picks by table name.
 * Every table gets a unique index on its text id. Two triggers delete the tasks and time records
 * of a deleted project. Any version change, up or down, runs reset, which drops every table,
 * rebuilds the schema, cancels sync for the first account and removes the accounts. The public
 * name constants and TABLE_TIMERECORDS_JOINED let other code query the time records together with
 * their project, task, work type and client through LEFT JOINs on the text id.
 */
package eu.galrezo.primaerp.time.android.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Any change to this number, up or down, runs reset when the database next opens, which
     * discards all local rows.
     */
    public final static int DATABASE_VERSION = 100;

    /**
     * These names feed the DDL, the getColumns dispatch, the triggers and the joined-table string
     * alike, so a change here reaches all of them.
     */
    public static String TABLE_TIME_RECORDS = "TimeRecords";
    public static String TABLE_TIME_PROJECTS = "Projects";
    public static String TABLE_TIME_CLIENTS = "Clients";
    public static String TABLE_LOCKS = "Locks";
    public static String TABLE_TIME_STOP_WATCHES = "StopWatches";
    public static String TABLE_TIME_TASKS = "Tasks";
    public static String TABLE_TIME_WORKTYPES = "WorkTypes";

    /**
     * The stopwatch table reuses these same column constants, so both tables share identical extra
     * columns.
     */
    public static String COLUMN_TIME_RECORDS_CLIENT_ID = "clientId";
    public static String COLUMN_TIME_RECORDS_PROJECT_ID = "projectId";
    public static String COLUMN_TIME_RECORDS_USER_ID = "userId";
    public static String COLUMN_TIME_RECORDS_WORKTYPE_ID = "workTypeId";
    public static String COLUMN_TIME_RECORDS_TASK_ID = "taskId";
    public static String COLUMN_TIME_RECORDS_START = "start";
    public static String COLUMN_TIME_RECORDS_STOP = "stop";
    public static String COLUMN_TIME_RECORDS_PRICE = "price";
    public static String COLUMN_TIME_RECORDS_DURATION = "duration";

    /**
     * Several constants share the same text, so "clientId", "projectId" and "userId" each denote
     * one column name wherever they are used.
     */
    public static String COLUMN_TIME_PROJECTS_CLIENT_ID = "clientId";

    public static String COLUMN_EDITABLE = "editable";

    public static String COLUMN_CLIENT_ID = "clientId";
    public static String COLUMN_PROJECT_ID = "projectId";
    public static String COLUMN_LOCKED_TO = "lockedTo";

    public static String COLUMN_CATEGORY = "category";

    public static String COLUMN_TIME_TASKS_PROJECT_ID = "projectId";
    public static String COLUMN_TIME_TASKS_USER_ID = "userId";
    public static String COLUMN_NAME = "name";

    /**
     * Common content columns
     */
    public static String COLUMN_ID = "id";
    /**
     * These columns, together with COLUMN_ID, sit in every table because createString always emits
     * them before the table-specific part.
     */
    public static String COLUMN_UID = "uid";
    public static String COLUMN_STATE = "state";
    public static String COLUMN_USER_ID = "userId";
    public static String COLUMN_VERSION = "version";
    public static String COLUMN_CREATEDAT = "createdAt";
    public static String COLUMN_UPDATEDAT = "updatedAt";

    public static String COLUMN_ACTIVE = "active";
    public static String COLUMN_DONE = "done";

    public static String COLUMN_OBJECT = "object";
    public static String COLUMN_XML_OBJECT = "xmlObject";
    public static String COLUMN_DESC1 = "desc1";
    public static String COLUMN_DESC2 = "desc2";


    /**
     * Each fragment starts with a comma because createString appends it right after "version
     * INTEGER ", giving "... version INTEGER  , clientId TEXT, ...".
     */
    private static String COLUMNS_TIME_RECORDS = " , " +
            DatabaseHelper.COLUMN_TIME_RECORDS_CLIENT_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_USER_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_START + " INTEGER, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_STOP + " INTEGER, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_PRICE + " REAL, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_DURATION + " INTEGER ";

    /**
     * This is the same column list as the time records, so both tables take the same kind of row
     * shape.
     */
    private static String COLUMNS_TIME_STOP_WATCHES = " , " +
            DatabaseHelper.COLUMN_TIME_RECORDS_CLIENT_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_USER_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_START + " INTEGER, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_STOP + " INTEGER, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_PRICE + " REAL, " +
            DatabaseHelper.COLUMN_TIME_RECORDS_DURATION + " INTEGER ";

    /**
     * The tasks table links to its project through projectId, which the project-delete trigger
     * matches against the deleted project's id.
     */
    private static String COLUMNS_TIME_TASKS = " , " +
            DatabaseHelper.COLUMN_TIME_TASKS_PROJECT_ID + " TEXT, " +
            DatabaseHelper.COLUMN_TIME_TASKS_USER_ID + " TEXT, " +
            DatabaseHelper.COLUMN_NAME + " TEXT, " +
            DatabaseHelper.COLUMN_DONE + " INTEGER ";

    private static String COLUMNS_WORK_TYPES = " , " +
            DatabaseHelper.COLUMN_NAME + " TEXT, " +
            DatabaseHelper.COLUMN_CATEGORY + " TEXT, " +
            DatabaseHelper.COLUMN_ACTIVE + " INTEGER ";

    private static String COLUMNS_CLIENTS = " , " +
            DatabaseHelper.COLUMN_NAME + " TEXT, " +
            DatabaseHelper.COLUMN_ACTIVE + " INTEGER ";

    private static String COLUMNS_PROJECTS = " , " +
            DatabaseHelper.COLUMN_TIME_PROJECTS_CLIENT_ID + " TEXT, " +
            DatabaseHelper.COLUMN_NAME + " TEXT, " +
            DatabaseHelper.COLUMN_ACTIVE + " INTEGER, " +
            DatabaseHelper.COLUMN_EDITABLE + " INTEGER";

    /**
     * The locks table has its own columns; like the others, its leading comma joins it to the
     * common part.
     */
    private static String COLUMNS_LOCKS = ", " +
            DatabaseHelper.COLUMN_USER_ID + " TEXT, " +
            DatabaseHelper.COLUMN_CLIENT_ID + " TEXT, " +
            DatabaseHelper.COLUMN_PROJECT_ID + " TEXT, " +
            DatabaseHelper.COLUMN_LOCKED_TO + " INTEGER";

    /**
     * BaseColumns._ID is "_id", the integer rowid primary key; it is separate from the text "id"
     * column that the indexes, joins and triggers use.
     */
    public static final String COLUMN_ID_INT = BaseColumns._ID;

    // Joined Table for TimeRecords with Task,Project,Worktype,Client
    public static final String TABLE_TIMERECORDS_JOINED = TABLE_TIME_RECORDS +
            " LEFT JOIN " + TABLE_TIME_PROJECTS + " ON (" + TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID + " = " + TABLE_TIME_PROJECTS + "." + COLUMN_ID + ") " +
            " LEFT JOIN " + TABLE_TIME_TASKS + " ON (" + TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_TASK_ID + " = " + TABLE_TIME_TASKS + "." + COLUMN_ID + ") " +
            " LEFT JOIN " + TABLE_TIME_WORKTYPES + " ON (" + TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID + " = " + TABLE_TIME_WORKTYPES + "." + COLUMN_ID + ")" +
            " LEFT JOIN " + TABLE_TIME_CLIENTS + " ON (" + TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_CLIENT_ID + " = " + TABLE_TIME_CLIENTS + "." + COLUMN_ID + ")";

    /**
     * This context is kept only for reset, which needs it for the account and sync calls.
     */
    private Context context;


    /**
     * SQLiteOpenHelper compares DATABASE_VERSION with the stored version when the database is
     * opened, then calls onCreate, onUpgrade or onDowngrade.
     */
    public DatabaseHelper(Context context) {
        super(context, getDatabaseFileName(), null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createString(TABLE_TIME_RECORDS));

		/*
         * Ensuring that the application doesnt crash if our server side
		 * developers want to make new elements with the same ID
		 */
        db.execSQL("CREATE UNIQUE INDEX indexTR ON " + TABLE_TIME_RECORDS +
                " (" + COLUMN_ID + " ASC);");


        db.execSQL(createString(TABLE_TIME_PROJECTS));

		/*
		 * Ensuring that the application doesnt crash if our server side
		 * developers want to make new elements with the same ID
		 */
        db.execSQL("CREATE UNIQUE INDEX indexP ON " + TABLE_TIME_PROJECTS +
                " (" + COLUMN_ID + " ASC);");


        db.execSQL(createString(TABLE_TIME_CLIENTS));

		/*
         * Ensuring that the application doesnt crash if our server side
		 * developers want to make new elements with the same ID
		 */
        db.execSQL("CREATE UNIQUE INDEX indexC ON " + TABLE_TIME_CLIENTS +
                " (" + COLUMN_ID + " ASC);");


        db.execSQL(createString(TABLE_TIME_TASKS));

		/*
         * Ensuring that the application doesnt crash if our server side
		 * developers want to make new elements with the same ID
		 */
        db.execSQL("CREATE UNIQUE INDEX indexT ON " + TABLE_TIME_TASKS +
                " (" + COLUMN_ID + " ASC);");


        db.execSQL(createString(TABLE_TIME_STOP_WATCHES));

		/*
         * Ensuring that the application doesnt crash if our server side
		 * developers want to make new elements with the same ID
		 */
        db.execSQL("CREATE UNIQUE INDEX indexW ON " + TABLE_TIME_STOP_WATCHES +
                " (" + COLUMN_ID + " ASC);");


        db.execSQL(createString(TABLE_TIME_WORKTYPES));

		/*
         * Ensuring that the application doesnt crash if our server side
		 * developers want to make new elements with the same ID
		 */
        db.execSQL("CREATE UNIQUE INDEX indexWT ON " + TABLE_TIME_WORKTYPES +
                " (" + COLUMN_ID + " ASC);");


        // The locks table is the last one created; after it come the two triggers on Projects,
        // which needs the Tasks and TimeRecords tables to already exist.
        db.execSQL(createString(TABLE_LOCKS));

		/*
         * Ensuring that the application doesnt crash if our server side
		 * developers want to make new elements with the same ID
		 */
        db.execSQL("CREATE UNIQUE INDEX indexLocksId ON " + TABLE_LOCKS +
                " (" + COLUMN_ID + " ASC);");

		/*
         * Ensuring that all tasks of a project get deleted on PROJECT DELETE.
		 */
        db.execSQL("CREATE TRIGGER onDeleteProjectRemoveTasks AFTER DELETE ON " +
                TABLE_TIME_PROJECTS + " BEGIN " + "DELETE FROM " + TABLE_TIME_TASKS +
                " WHERE " + TABLE_TIME_TASKS + "." + COLUMN_TIME_TASKS_PROJECT_ID +
                " = old.id; END;");

		/*
         * Ensuring that all TimeRecords of a project get deleted on PROJECT DELETE.
		 */
        db.execSQL("CREATE TRIGGER onDeleteProjectRemoveTimeRecords AFTER DELETE ON " +
                TABLE_TIME_PROJECTS + " BEGIN " + "DELETE FROM " + TABLE_TIME_RECORDS +
                " WHERE " + TABLE_TIME_RECORDS + "." + COLUMN_TIME_RECORDS_PROJECT_ID +
                " = old.id; END;");
    }

    /**
     * There is no migration path: every higher version throws away the old tables and starts
     * empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            reset(db);
        }
    }

    /**
     * SQLiteOpenHelper's default onDowngrade throws; overriding it lets an older version open the
     * file by resetting instead.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion > newVersion) {
            reset(db);
        }
    }

    /**
     * Dropping a table in SQLite also drops its indexes and triggers, so onCreate can recreate
     * them without name clashes.
     */
    private void reset(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_RECORDS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_PROJECTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_CLIENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_TASKS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_STOP_WATCHES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_WORKTYPES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCKS);
        onCreate(db);

        // Sync for the first account is cancelled before the accounts are removed, using the
        // context stored by the constructor.
        ContentResolver.cancelSync(AccountUtil.getAccountFirst(context), "eu.galrezo.primaerp.attendance.android");
        AccountUtil.removeAccounts(context);
    }


    /**
     * For Clients, this yields "CREATE TABLE Clients(_id INTEGER PRIMARY KEY, id TEXT UNIQUE, ...,
     * version INTEGER  , name TEXT, active INTEGER );". Because of that, every insert must supply
     * a non-null state.
     */
    private String createString(String tableName) {
        return "CREATE TABLE " + tableName + "(" + COLUMN_ID_INT + " INTEGER PRIMARY KEY, " + COLUMN_ID + " TEXT UNIQUE," + COLUMN_CREATEDAT + " TEXT," + COLUMN_STATE + " TEXT NOT NULL," + COLUMN_UPDATEDAT
                + " TEXT," + COLUMN_OBJECT + " TEXT," + COLUMN_UID + " TEXT, " + COLUMN_DESC1 + " TEXT," + COLUMN_DESC2 + " TEXT," + COLUMN_XML_OBJECT + " TEXT, " + COLUMN_VERSION + " INTEGER " + getColumns
                (tableName) + ");";
    }

    /**
     * Names are matched with equals, and an unknown name returns an empty string, so such a table
     * would get only the common columns.
     */
    private String getColumns(String tableName) {
        if (TABLE_TIME_RECORDS.equals(tableName)) {
            return COLUMNS_TIME_RECORDS;
        } else if (TABLE_TIME_TASKS.equals(tableName)) {
            return COLUMNS_TIME_TASKS;
        } else if (TABLE_TIME_STOP_WATCHES.equals(tableName)) {
            return COLUMNS_TIME_STOP_WATCHES;
        } else if (TABLE_TIME_WORKTYPES.equals(tableName)) {
            return COLUMNS_WORK_TYPES;
        } else if (TABLE_TIME_CLIENTS.equals(tableName)) {
            return COLUMNS_CLIENTS;
        } else if (TABLE_TIME_PROJECTS.equals(tableName)) {
            return COLUMNS_PROJECTS;
        } else if (TABLE_LOCKS.equals(tableName)) {
            return COLUMNS_LOCKS;
        }
        return "";
    }


    /**
     * The method is static because the constructor passes its result to super before the instance
     * exists.
     */
    public static String getDatabaseFileName() {
        return "primatime_data.db";
    }

}
