/*
 * Holds the endpoint templates the app uses for sign-up, authentication and the time-tracking REST
 * resources, as string constants with positional %s placeholders. Registration lookups go to the
 * shared host and carry only query values. Tenant-scoped URLs take the tenant subdomain as their
 * first placeholder, and most of them end with the session token. Collection queries use $filter
 * clauses in which '+' stands for spaces. The class only holds these strings and sends no requests
 * itself.
 */
package eu.galrezo.primaerp.time.android.api;

public class RestHelper {
	
	/**
	 * Google OAuth2 userinfo endpoint; its single placeholder takes the access token as a query
	 * value.
	 */
	public final static String GET_GOOGLE_ACCOUNT = "https://www.googleapis.com/oauth2/v2/userinfo?access_token=%s";
	
	// API key appended to registration and authentication requests
	public final static String PRIMAERP_API_KEY = "YOUR_API_KEY";

	/**
	 * Shared host with no tenant subdomain; the one placeholder takes the email, and the fixed API
	 * key is the last parameter.
	 */
	public final static String GET_CHECK_EMAIL = "https://api.worktime.example/v1/register/checkemail?email=%s&apikey=" + PRIMAERP_API_KEY;
	
	public final static String GET_CHECK_URL = "https://api.worktime.example/v1/register/checkurl?url=%s&apikey=" + PRIMAERP_API_KEY;

	/**
	 * Keyed only by email on the shared host, so it can be filled before any tenant subdomain is
	 * known.
	 */
	public final static String GET_TENANT = "https://api.worktime.example/v1/register/findurl?email=%s&apikey=" + PRIMAERP_API_KEY;
		
	/**
	 * Two values in order: tenant subdomain, then the path segment after confirm/.
	 */
	public final static String POST_CONFIRM = "https://%s.api.worktime.example/v1/auth/confirm/%s?apikey=" + PRIMAERP_API_KEY;

	/**
	 * No placeholders, so the finished URL carries only the API key.
	 */
	public final static String POST_SIGN_UP = "https://api.worktime.example/v1/register/signup?apikey=" + PRIMAERP_API_KEY;
	
	/**
	 * Value order is tenant subdomain, then refresh token, because the API key sits between them
	 * rather than at the end.
	 */
	public final static String GET_REFRESH_TOKEN = "https://%s.api.worktime.example/v1/auth/refreshtoken?apikey=" + PRIMAERP_API_KEY + "&refresh_token=%s";

	/**
	 * Takes only the tenant and carries the API key but no token, whereas the time and user
	 * templates below carry a token and no key.
	 */
	public final static String GET_LOGIN = "https://%s.api.worktime.example/v1/auth/login?apikey=" + PRIMAERP_API_KEY;
	
	/**
	 * Single-record reads like this one take tenant, record id and token, in that order.
	 */
	public final static String GET_CLIENT = "https://%s.api.worktime.example/v1/time/clients/%s?token=%s&no_expand=true";
	
	/**
	 * Takes four values in order: tenant, the updatedAt timestamp, the createdAt timestamp, then
	 * token. Values t1 and t2 produce (updatedAt gt datetime't1' or createdAt gt datetime't2').
	 * Placeholders are replaced with the raw text, with no URL encoding applied.
	 */
	public final static String GET_CLIENTS = "https://%s.api.worktime.example/v1/time/clients?$filter=" +
			"(updatedAt+gt+datetime'%s'+or+createdAt+gt+datetime'%s')&token=%s&no_expand=true";
	
	/**
	 * Create and update templates add response_object=true. Create templates take tenant and
	 * token; update templates also take the record id after the collection path.
	 */
	public final static String POST_CLIENTS = "https://%s.api.worktime.example/v1/time/clients?token=%s&no_expand=true&response_object=true";
	
	public final static String PUT_CLIENTS = "https://%s.api.worktime.example/v1/time/clients/%s?" +
			"&token=%s&no_expand=true&response_object=true";
	
	public final static String GET_PROJECT = "https://%s.api.worktime.example/v1/time/projects/%s?token=%s&no_expand=true";
	
	public final static String GET_PROJECTS = "https://%s.api.worktime.example/v1/time/projects/@member?$filter=" +
			"(updatedAt+gt+datetime'%s'+or+createdAt+gt+datetime'%s')&token=%s&no_expand=true";
	
	public final static String GET_EDITABLE_PROJECTS = "https://%s.api.worktime.example/v1/time/projects/@editable?" +
			"&token=%s&no_expand=true";
	
	public final static String POST_PROJECTS = "https://%s.api.worktime.example/v1/time/projects?token=%s&response_object=true";
	
	/**
	 * Tenant, project id, token; the project id is the path segment before /members.
	 */
	public final static String POST_PROJECT_MEMBER = "https://%s.api.worktime.example/v1/time/projects/%s/members?token=%s&no_expand=true";
	
	public final static String PUT_PROJECTS = "https://%s.api.worktime.example/v1/time/projects/%s?" +
			"token=%s&no_expand=true&response_object=true";

	public final static String GET_TASK = "https://%s.api.worktime.example/v1/time/tasks/%s?token=%s&no_expand=true";
	
	public final static String GET_TASKS = "https://%s.api.worktime.example/v1/time/tasks?$filter=" +
			"(updatedAt+gt+datetime'%s'+or+createdAt+gt+datetime'%s')&token=%s&no_expand=true";

	public final static String PUT_TASKS = "https://%s.api.worktime.example/v1/time/tasks/%s?" +
			"token=%s&response_object=true";
	
	public final static String POST_TASKS = "https://%s.api.worktime.example/v1/time/tasks?" +
			"token=%s&response_object=true";
	
	public final static String GET_WORK_TYPE = "https://%s.api.worktime.example/v1/time/worktypes/%s?token=%s&no_expand=true";
	
	public final static String GET_USERS = "https://%s.api.worktime.example/v1/users/@self?token=%s";
	
	/**
	 * version_ignore=true appears only on this and the account update template.
	 */
	public final static String PUT_USERS = "https://%s.api.worktime.example/v1/users/%s?" +
			"token=%s&version_ignore=true&response_object=true";
	
	public final static String GET_ACCOUNTS = "https://%s.api.worktime.example/v1/accounts?token=%s&no_expand=true";
	
	public final static String PUT_ACCOUNTS = "https://%s.api.worktime.example/v1/accounts/%s?" +
			"token=%s&no_expand=true&version_ignore=true&response_object=true";

	public final static String GET_WORK_TYPES = "https://%s.api.worktime.example/v1/time/worktypes?$filter=" +
			"(updatedAt+gt+datetime'%s'+or+createdAt+gt+datetime'%s')&token=%s&no_expand=true";
	
	public final static String GET_PROJECT_WORKTYPE_LINKS = "https://%s.api.worktime.example/v1/time/projects/%s/worktypelinks?token=%s";
	
	public final static String PUT_WORK_TYPES = "https://%s.api.worktime.example/v1/time/worktypes/%s?" +
			"&token=%s&no_expand=true&response_object=true";

	public final static String POST_WORK_TYPES = "https://%s.api.worktime.example/v1/time/worktypes?" +
			"token=%s&response_object=true";

	/**
	 * Both delete templates add hard=true and take tenant, record id and token.
	 */
	public final static String DELETE_TIMERECORD = "https://%s.api.worktime.example/v1/time/timerecords/%s?" +
			"token=%s&hard=true";
	
	public final static String DELETE_IMPULSES = "https://%s.api.worktime.example/v1/time/impulses/%s?" +
			"token=%s&hard=true";

	public final static String GET_TIMERECORD = "https://%s.api.worktime.example/v1/time/timerecords/%s?" +
			"token=%s&no_expand=true&$orderby=start+desc";

	/**
	 * Five values in order: tenant, quoted user id, updatedAt timestamp, createdAt timestamp,
	 * token. Rows are ordered by start, descending.
	 */
	public final static String GET_TIMERECORDS = "https://%s.api.worktime.example/v1/time/timerecords?" +
			"$filter=(user/id+eq+'%s')+and+(updatedAt+gt+datetime'%s'+or+createdAt+gt+datetime'%s')" +
			"&token=%s&no_expand=true&$orderby=start+desc";

	/**
	 * Six values in order: tenant, user id, project id, the two timestamps, token. All of them are
	 * strings, so a swapped order still formats without error.
	 */
	public final static String GET_TIMERECORDS_WITH_PROJECT = "https://%s.api.worktime.example/v1/time/timerecords?" +
			"$filter=(user/id+eq+'%s')+and+(project/id+eq+'%s')+and+(updatedAt+gt+datetime'%s'+or+" +
			"createdAt+gt+datetime'%s')&token=%s&no_expand=true&$orderby=start+desc";

	public final static String POST_TIMERECORDS = "https://%s.api.worktime.example/v1/time/timerecords?" +
			"token=%s&no_expand=true&response_object=true";
	
	public final static String PUT_TIMERECORDS = "https://%s.api.worktime.example/v1/time/timerecords/%s?" +
			"token=%s&no_expand=true&response_object=true";
	
	/**
	 * Three values: tenant, user id, token. The source test is fixed to attendance, there is no
	 * date condition, and the newest createdAt comes first.
	 */
	public final static String GET_IMPULSES = "https://%s.api.worktime.example/v1/time/impulses?" +
			"$filter=(user/id+eq+'%s')+and+(source+eq+'attendance')&$orderby=" +
			"createdAt+desc&token=%s&no_expand=true";
	
	public final static String POST_IMPULSES = "https://%s.api.worktime.example/v1/time/impulses?" +
			"token=%s&no_expand=true&response_object=true";
	
	public final static String PUT_IMPULSES = "https://%s.api.worktime.example/v1/time/impulses/%s?" +
			"token=%s&no_expand=true&response_object=true";

	/**
	 * Tenant, the permissions value, token; the permissions value is inserted unchanged as a
	 * single query value.
	 */
	public final static String GET_PERMISSIONS = "https://%s.api.worktime.example/v1/users/@self/$isPermitted?" +
			"permissions=%s&token=%s";

	/**
	 * The third value is an unquoted clause joined to the user test by 'and' inside the same
	 * parentheses, so it must be a complete filter expression. Order: tenant, user id, clause,
	 * token.
	 */
	public final static String GET_SUMMARY_OF_USER = "https://%s.api.worktime.example/v1/time/reports/readtotals?" +
			"$filter=(user/id+eq+'%s'+and+%s)&summary=user/id;&token=%s";

	/**
	 * The project and task totals take no extra clause, only tenant, id and token.
	 */
	public final static String GET_SUMMARY_OF_PROJECT = "https://%s.api.worktime.example/v1/time/reports/readtotals?" +
			"$filter=(project/id+eq+'%s')&summary=project/id;&token=%s";

	public final static String GET_SUMMARY_OF_TASK = "https://%s.api.worktime.example/v1/time/reports/readtotals?" +
			"$filter=(task/id+eq+'%s')&summary=task/id;&token=%s";

	/**
	 * The placeholder sits inside square brackets, so the caller supplies only the contents of the
	 * id list.
	 */
	public final static String GET_RELATED_ACTIVITIES = "https://%s.api.worktime.example/v1/time/worktypes/@linked?" +
			"project_ids=[%s]&token=%s";

	/**
	 * The six report tables share the user-plus-clause filter. They differ only in the summary
	 * field: project, client or work type, each by name or by id.
	 */
	public final static String GET_REPORT_TABLE_BY_PROJECT_NAME = "https://%s.api.worktime.example/v1/time/reports/readtotals?" +
			"$filter=(user/id+eq+'%s'+and+%s)&summary=project/name;&token=%s";

	public final static String GET_REPORT_TABLE_BY_PROJECT_ID = "https://%s.api.worktime.example/v1/time/reports/readtotals?" +
			"$filter=(user/id+eq+'%s'+and+%s)&summary=project/id;&token=%s";

	public final static String GET_REPORT_TABLE_BY_CLIENT_NAME = "https://%s.api.worktime.example/v1/time/reports/readtotals?" +
			"$filter=(user/id+eq+'%s'+and+%s)&summary=project/client/name;&token=%s";

	public final static String GET_REPORT_TABLE_BY_CLIENT_ID = "https://%s.api.worktime.example/v1/time/reports/readtotals?" +
			"$filter=(user/id+eq+'%s'+and+%s)&summary=project/client/id;&token=%s";

	public final static String GET_REPORT_TABLE_BY_WORKTYPE_NAME = "https://%s.api.worktime.example/v1/time/reports/readtotals?" +
			"$filter=(user/id+eq+'%s'+and+%s)&summary=workType/name;&token=%s";

	public final static String GET_REPORT_TABLE_BY_WORKTYPE_ID = "https://%s.api.worktime.example/v1/time/reports/readtotals?" +
			"$filter=(user/id+eq+'%s'+and+%s)&summary=workType/id;&token=%s";

	/**
	 * Only tenant and token, read under a public storage path.
	 */
	public final static String GET_ATTENDACE_SETTINGS = "https://%s.api.worktime.example/v1/storage/attendance/settings/public?" +
			"token=%s";
	
	/**
	 * The three count templates group time records by project, task or client id with count(). An
	 * added 'ne null' test leaves out records without that link.
	 */
	public final static String GET_REPORT_NUMBER_PROJECTS = "https://%s.api.worktime.example/v1/time/timerecords/summary?" +
			"$filter=(user/id+eq+'%s'+and+%s)+and+project+ne+null&summary=project/id;count()&token=%s";

	public final static String GET_REPORT_NUMBER_TASKS = "https://%s.api.worktime.example/v1/time/timerecords/summary?" +
			"$filter=(user/id+eq+'%s'+and+%s)+and+task+ne+null&summary=task/id;count()&token=%s";

	public final static String GET_REPORT_NUMBER_CLIENTS = "https://%s.api.worktime.example/v1/time/timerecords/summary?" +
			"$filter=(user/id+eq+'%s'+and+%s)+and+project/client+ne+null&summary=project/client/id;count()&token=%s";

	/**
	 * Same user-plus-clause filter, but on the spendingtime summary, totalling sum(duration)
	 * instead of grouping by a field.
	 */
	public final static String GET_REPORT_TIME_IN_PRIMAERP = "https://%s.api.worktime.example/v1/spendingtime/summary?" +
			"$filter=(user/id+eq+'%s'+and+%s)&summary=sum(duration);&token=%s";

	public final static String GET_WORKTYPE_ICONS = "https://%s.api.worktime.example/v1/storage/worktype/icons/public?token=%s";
	
	public final static String GET_PROJECTS_COLORS = "https://%s.api.worktime.example/v1/storage/projects/colors/private?token=%s";
	
	public final static String GET_SECRET_KEYS = "https://%s.api.worktime.example/v1/users/@self/secretkeys?" +
			"token=%s";
	
	public final static String POST_SECRET_KEYS = "https://%s.api.worktime.example/v1/users/@self/secretkeys?" +
			"token=%s&response_object=true";

	public final static String GET_LOCK = "https://%s.api.worktime.example/v1/time/locks/%s?token=%s&no_expand=true";
	
	/**
	 * Same four-value change filter as the clients, projects, tasks and work types queries.
	 */
	public final static String GET_LOCKS = "https://%s.api.worktime.example/v1/time/locks?$filter=" +
			"(updatedAt+gt+datetime'%s'+or+createdAt+gt+datetime'%s')&token=%s&no_expand=true";

}
