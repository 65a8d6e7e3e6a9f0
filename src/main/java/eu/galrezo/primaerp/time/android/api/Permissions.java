/*
 * String keys for permission checks, grouped under time tracking, attendance and account, plus two
 * bracketed literals that stand for boolean values.
 */
package eu.galrezo.primaerp.time.android.api;

public class Permissions {

    // boolean values
    public static final String TRUE = "[true]";
    /**
     * These are bracketed literals, not plain true and false, so comparisons must use these exact
     * strings.
     */
    public static final String FALSE = "[false]";

    // Permissions for Time Tracker
    public static final String TT_ACCESS = "time:access";
    /**
     * Keys follow module:object:action, with an optional fourth part such as personal.
     */
    public static final String TT_PROJECT_CREATE = "time:project:create";
    public static final String TT_PROJECT_PERSONAL_CREATE = "time:project:create:personal";
    public static final String TT_CLIENT_CREATE = "time:client:create";
    public static final String TT_WORK_TYPE_CREATE = "time:worktype:create";
    public static final String TT_WORK_TYPE_UPDATE = "time:worktype:update";
    public static final String TT_CLIENT_UPDATE = "time:client:update";
    public static final String TT_CLIENT_DELETE = "time:client:delete";
    public static final String TT_WORK_TYPE_DELETE = "time:worktype:delete";

    // Permissions for Attendance
    public static final String ATT_ACCESS = "attendance:access";
    /**
     * Attendance keys cover two objects, record and clock, each with create, update and delete.
     */
    public static final String ATT_RECORD_CREATE = "attendance:record:create";
    public static final String ATT_RECORD_UPDATE = "attendance:record:update";
    public static final String ATT_RECORD_DELETE = "attendance:record:delete";
    public static final String ATT_CLOCK_CREATE = "attendance:clock:create";
    public static final String ATT_CLOCK_UPDATE = "attendance:clock:update";
    /**
     * The account key below uses edit as its action where the other keys use update.
     */
    public static final String ATT_CLOCK_DELETE = "attendance:clock:delete";

    // Account permissions
    public static final String ACCOUNT_UPDATE = "account:edit";

}
