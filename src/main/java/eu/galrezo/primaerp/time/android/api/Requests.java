/*
 * Wraps the tenant's REST API for time tracking. Each public method builds a URL on the tenant's
 * subdomain, puts in the current access token, sends it through the HttpGet, HttpPut, HttpPost,
 * HttpAuthGet or HttpDelete request classes, and decodes the JSON body with Gson into one of the
 * beans. Read methods return the decoded beans. The add and update methods store the server's
 * returned copy locally with state "last", or mark the local object "conflict" when the request
 * reports a failed precondition or a stale version. The access token in mLoginCredentials is read
 * each time a URL is built, and calls made after a successful refreshLogin or refreshLoginFirst
 * use the new token. The summary and report methods skip the request classes and return a raw
 * stream from HttpURLConnection, with a fallback stream for project and task summaries.
 */
package eu.galrezo.primaerp.time.android.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.galrezo.primaerp.time.android.beans.Account;
import eu.galrezo.primaerp.time.android.beans.Accounts;
import eu.galrezo.primaerp.time.android.beans.AttendaceSettings;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.Clients;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.Locks;
import eu.galrezo.primaerp.time.android.beans.Login;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.Projects;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.StopWatchesList;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.Tasks;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecords;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypes;
import eu.galrezo.primaerp.time.android.beans.WorkTypesLinks;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.sync.NoInternetConnectionException;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;

import okhttp3.Credentials;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no connection of its own: every method opens a new request, so one instance can serve a
 * whole sequence of calls against the same tenant.
 */
public class Requests {
    /**
     * Passed to every request's execute call and to the beans' update and delete methods, which
     * persist local copies.
     */
    private Context mContext;
    /**
     * Supplies the tenant subdomain through getAccountName; every URL template starts with it as
     * the host prefix.
     */
    private LocalUser mAccount;
    /**
     * Holds the access token put into each URL and the refresh token and expiry times that
     * refreshLogin reads; it is replaced only when a login response is successful.
     */
    private Login mLoginCredentials;
    /**
     * Used as the user name of the HTTP basic credentials (with an empty password) when a login
     * goes through the secret key.
     */
    private String mSecretKey;

    /**
     * Stores the references as given; the token object can later be swapped by the login refresh
     * methods, but the other three fields stay fixed for the life of the instance.
     */
    public Requests(Context context, LocalUser account, Login token, String secretKey) {
        mContext = context;
        mAccount = account;
        mLoginCredentials = token;
        mSecretKey = secretKey;
    }

    /**
     * Fetches one work type by id and decodes it. The JSON is read straight from the response
     * stream, so a body that does not match WorkType surfaces as ApiJsonParseException rather than
     * a partial object.
     */
    public WorkType getWorkType(String id) throws NoInternetConnectionException, ApiException, IllegalStateException, IOException {

        Log.d("REQUESTS", "Get worktype");

        // Placeholders in the form ${name} are filled by String.replace, which swaps every
        // occurrence and inserts the values verbatim.
        String url = "https://${tenant}.api.primaerp.com/v1/time/worktypes/${id}?token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${id}", id);
        url = url.replace("${token}", mLoginCredentials.getToken());

        // init must run before execute. This read-then-decode sequence is repeated by the other
        // GET methods below.
        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        // The body stream from Helper.content is decoded as UTF-8 whatever charset the server
        // declares.
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            WorkType workType = gson.fromJson(r, WorkType.class);
            Log.d("REQUESTS", "Get worktype OK");
            return workType;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Incremental fetch: returns only work types created or changed after the given time, so
     * passing the last sync time keeps the download small.
     */
    public WorkTypes getWorkTypes(long time) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {

        Log.d("REQUESTS", "Get worktypes");

        // The date placeholder occurs twice in the $filter, once for updatedAt and once for
        // createdAt, and the single replace call below fills both.
        String url = "https://${tenant}.api.primaerp.com/v1/time/worktypes?$filter=(updatedAt+gt+datetime'${dateGreteherThen}'+or+createdAt+gt+datetime'${dateGreteherThen}')&token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        // The raw time value is turned into the filter's datetime literal by
        // Helper.getDayGreaterThen, which also receives the context.
        url = url.replace("${dateGreteherThen}", Helper.getDayGreaterThen(time, mContext));
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            WorkTypes worktypes = gson.fromJson(r, WorkTypes.class);
            Log.d("REQUESTS", "Get worktypes OK");
            return worktypes;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    public User getUserProfile() throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "Get userPreferences");
        String url = "https://${tenant}.api.primaerp.com/v1/users/@self?token=${token}";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            User user = gson.fromJson(r, User.class);
            Log.d("REQUESTS", "get userPreferences OK");
            return user;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Sends the given JSON string unchanged as the PUT body. version_ignore asks the server to
     * accept it regardless of version, and response_object makes it answer with the stored user,
     * which is decoded and returned.
     */
    public User putUserProfile(String id, String json) throws ApiException, IOException, NoInternetConnectionException, IllegalStateException {
        Log.d("REQUESTS", "Put userPreferences");
        String url = "https://${tenant}.api.primaerp.com/v1/users/${id}?token=${token}&version_ignore=true&response_object=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${id}", id);
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpPut request = new HttpPut(url);
        request.init(json);
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            User user = gson.fromJson(r, User.class);
            Log.d("REQUESTS", "Put userPreferences OK");
            return user;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Same PUT pattern as putUserProfile but against the accounts collection. It returns a single
     * Account, while getGeneralPreferences returns the Accounts collection.
     */
    public Account putGeneralPreferences(String id, String json) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "Put generalPreferences");
        String url = "https://${tenant}.api.primaerp.com/v1/accounts/${id}?token=${token}&no_expand=true&version_ignore=true&response_object=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${id}", id);
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpPut request = new HttpPut(url);
        request.init(json);
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            Account generalPreferences = gson.fromJson(r, Account.class);
            Log.d("REQUESTS", "Get generalPreferences OK");
            return generalPreferences;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Lists the accounts collection without expansion. The caller picks the relevant entry from
     * the returned Accounts.
     */
    public Accounts getGeneralPreferences() throws ApiException, NoInternetConnectionException, IOException {
        Log.d("REQUESTS", "Get generalPreferences");
        String url = "https://${tenant}.api.primaerp.com/v1/accounts?token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            Accounts generalPreferences = gson.fromJson(r, Accounts.class);
            Log.d("REQUESTS", "Get generalPreferences OK");
            return generalPreferences;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Fetches one time record by id; the $orderby parameter has no effect on a single-item lookup
     * but is sent as is.
     */
    public TimeRecord getTimeRecord(String id) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "get TIMERECORD ");

        String url = "https://${tenant}.api.primaerp.com/v1/time/timerecords/${id}?token=${token}&no_expand=true&$orderby=start+desc";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${id}", id);
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            TimeRecord timerecord = gson.fromJson(r, TimeRecord.class);
            Log.d("REQUESTS", "get TIMERECORD OK");
            return timerecord;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Returns the given user's time records created or updated after the time, newest start first.
     * Both the user filter and the date filter must match, since the two clauses are joined with
     * "and".
     */
    public TimeRecords getTimeRecords(String uuid, long time) throws ApiException, IOException, NoInternetConnectionException, IllegalStateException {
        Log.d("REQUESTS", "get TIMERECORDS ");

        String url = "https://${tenant}.api.primaerp.com/v1/time/timerecords?$filter=(user/id+eq+'${uuid}')+and+(updatedAt+gt+datetime'${dateGreteherThen}'+or+createdAt+gt+datetime'${dateGreteherThen}')&token=${token}&no_expand=true&$orderby=start+desc";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${uuid}", uuid);
        url = url.replace("${dateGreteherThen}", Helper.getDayGreaterThen(time, mContext));
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);


        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            TimeRecords timerecords = gson.fromJson(r, TimeRecords.class);
            Log.d("REQUESTS", "get TIMERECORDS OK");
            return timerecords;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }

    }

    /**
     * Narrows the previous query further to one project: user, project and change date must all
     * match, still ordered by start descending.
     */
    public TimeRecords getTimeRecords(String uuid, String projecId, long updateDate) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "get TIMERECORDS ");

        String url = "https://${tenant}.api.primaerp.com/v1/time/timerecords?$filter=(user/id+eq+'${userId}')+and+(project/id+eq+'${projectId}')+and+(updatedAt+gt+datetime'${dateGreteherThen}'+or+createdAt+gt+datetime'${dateGreteherThen}')&token=${token}&no_expand=true&$orderby=start+desc";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${userId}", uuid);
        url = url.replace("${projectId}", projecId);
        url = url.replace("${dateGreteherThen}", Helper.getDayGreaterThen(updateDate, mContext));
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            TimeRecords timerecords = gson.fromJson(r, TimeRecords.class);
            Log.d("REQUESTS", "get TIMERECORDS OK");
            return timerecords;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Fetches one client by id without expansion of linked objects.
     */
    public Client getClient(String id) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "get CLIENT");

        String url = "https://${tenant}.api.primaerp.com/v1/time/clients/${id}?token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${id}", id);
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            Client client = gson.fromJson(r, Client.class);
            Log.d("REQUESTS", "get CLIENT OK");
            return client;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }

    }

    /**
     * Incremental client download, using the same updatedAt or createdAt window as the other list
     * methods.
     */
    public Clients getClients(long time) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "get CLIENTS");

        String url = "https://${tenant}.api.primaerp.com/v1/time/clients?$filter=(updatedAt+gt+datetime'${dateGreteherThen}'+or+createdAt+gt+datetime'${dateGreteherThen}')&token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${dateGreteherThen}", Helper.getDayGreaterThen(time, mContext));
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            Clients clients = gson.fromJson(r, Clients.class);
            Log.d("REQUESTS", "get CLIENTS OK");
            return clients;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Creates a client on the server, then saves the server's version locally so that fields the
     * server assigns replace the local draft.
     */
    public void addClients(Client client) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "add CLIENTS");

        String url = "https://${tenant}.api.primaerp.com/v1/time/clients?token=${token}&no_expand=true&response_object=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpPost request = new HttpPost(url);

        // The request body is built by the bean itself through getJSON(true).
        request.init(client.getJSON(true));
        try {
            Response respEntity = request.execute(mContext);

            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));

            try {
                // The object saved is the decoded response, not the argument, so the local copy
                // takes on whatever id and version the server returned.
                Client clientWithState = gson.fromJson(r, Client.class);
                clientWithState.setState("last");
                clientWithState.update(mContext);
                Log.d("REQUESTS", "add CLIENTS OK");
            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionPreconditionFailed e) {
            client.setState("conflict");
            client.update(mContext);
            e.printStackTrace();
        }

    }


    /**
     * Returns the raw totals report stream for one project, trying the network first. If opening
     * the connection or reading the response fails, it falls back to Helper.openRequest for the
     * project id, and only when that also yields nothing does it throw
     * NoInternetConnectionException.
     */
    public InputStream getProjectSummary(Project project) throws NoInternetConnectionException {


        URL url;
        try {
            // The full URL is passed through HttpBaseRequest.route before the connection opens;
            // the format arguments are filled in order as tenant, project id and token.
            url = new URL(HttpBaseRequest.route(String.format("https://%s.api.primaerp.com/v1/time/reports/readtotals?$filter=(project/id+eq+'%s')&summary=project/id;&token=%s", mAccount.getAccountName(), project.getId(), mLoginCredentials.getToken())));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.addRequestProperty("Accept", "application/json");
            connection.addRequestProperty("Content-Type", "application/json");
            // HttpURLConnection.getInputStream throws FileNotFoundException for a 404 or 410
            // answer and IOException for other failures; both are routed to the same fallback
            // below.
            return connection.getInputStream();
        } catch (FileNotFoundException e) {
            InputStream inputStream = Helper.openRequest(project.getId(), mContext);
            if (inputStream == null) {
                throw new NoInternetConnectionException();
            } else {
                return inputStream;
            }
        } catch (IOException e) {
            InputStream inputStream = Helper.openRequest(project.getId(), mContext);
            if (inputStream == null) {
                throw new NoInternetConnectionException();
            } else {
                return inputStream;
            }
        }
    }

    /**
     * Works like getProjectSummary but in the opposite order: the stream from Helper.openRequest
     * for the task id is used first when one exists, and the network is asked only when it returns
     * null.
     */
    public InputStream getTaskSummary(Task task) throws NoInternetConnectionException {


        URL url;
        try {
            // A non-null stream here ends the method with no network traffic at all.
            InputStream inputStream = Helper.openRequest(task.getId(), mContext);
            if (inputStream != null) {

                return inputStream;
            }

            url = new URL(HttpBaseRequest.route(String.format("https://%s.api.primaerp.com/v1/time/reports/readtotals?$filter=(task/id+eq+'%s')&summary=task/id;&token=%s", mAccount.getAccountName(), task.getId(), mLoginCredentials.getToken())));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.addRequestProperty("Accept", "application/json");
            connection.addRequestProperty("Content-Type", "application/json");
            return connection.getInputStream();
        } catch (FileNotFoundException e) {


            // Asks Helper.openRequest again after the network failed, which gives the same result
            // as the first check unless it changed in between.
            InputStream inputStream = Helper.openRequest(task.getId(), mContext);
            if (inputStream == null) {
                throw new NoInternetConnectionException();
            } else {
                return inputStream;
            }

        } catch (IOException e) {
            InputStream inputStream = Helper.openRequest(task.getId(), mContext);
            if (inputStream == null) {
                throw new NoInternetConnectionException();
            } else {
                return inputStream;
            }
        }
    }

    /**
     * Totals for one user combined with a caller-supplied filter clause. The filter is inserted
     * verbatim inside the $filter parentheses after "and", so it must already be in the API's
     * query syntax; for example "date+gt+..." gives (user/id+eq+'u'+and+date+gt+...).
     */
    public InputStream getUserSummary(String uuid, String filter) throws NoInternetConnectionException {


        URL url;
        try {
            // The real URL carries the token; the logged copy below is built from the same
            // template with the token replaced by asterisks.
            url = new URL(HttpBaseRequest.route(String.format("https://%s.api.primaerp.com/v1/time/reports/readtotals?$filter=(user/id+eq+'%s'+and+%s)&summary=user/id;&token=%s", mAccount.getAccountName(), uuid, filter, mLoginCredentials.getToken())));
            // the access token is masked in the log
            Log.d("URL", String.format("https://%s.api.primaerp.com/v1/time/reports/readtotals?$filter=(user/id+eq+'%s'+and+%s)&summary=user/id;&token=%s", mAccount.getAccountName(), uuid, filter, "***"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.addRequestProperty("Accept", "application/json");
            connection.addRequestProperty("Content-Type", "application/json");
            return connection.getInputStream();

        } catch (IOException e) {
            // Every I/O failure, including an HTTP error status, is reported as
            // NoInternetConnectionException; unlike the project and task summaries there is no
            // fallback stream.
            throw new NoInternetConnectionException();
        }
    }

    public InputStream getUserReportUniversal(String uuid, String filter, String urlSource) throws NoInternetConnectionException {


        URL url;
        try {
            // Formatted twice, once for the request and once for the log, so the token never
            // appears in the logged URL.
            url = new URL(HttpBaseRequest.route(String.format(urlSource, mAccount.getAccountName(), uuid, filter, mLoginCredentials.getToken())));
            // the access token is masked in the log
            Log.d("URL", String.format(urlSource, mAccount.getAccountName(), uuid, filter, "***"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.addRequestProperty("Accept", "application/json");
            connection.addRequestProperty("Content-Type", "application/json");
            return connection.getInputStream();
        } catch (FileNotFoundException e) {

            // A not-found answer and any other I/O error give the same exception, so callers
            // cannot tell them apart.
            throw new NoInternetConnectionException();

        } catch (IOException e) {
            throw new NoInternetConnectionException();
        }
    }


    /**
     * Fetches one project by id, decoded from an unexpanded response.
     */
    public Project getProject(String id) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "get PROJECT");

        String url = "https://${tenant}.api.primaerp.com/v1/time/projects/${id}?token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${id}", id);
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            Project project = gson.fromJson(r, Project.class);
            Log.d("REQUESTS", "get PROJECT OK");
            return project;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Builds the per-project update permission string "time:project:update:<id>" and delegates to
     * hasPermission.
     */
    public boolean isProjectEditable(String id) throws ApiException, IOException, NoInternetConnectionException {
        return hasPermission("time:project:update:" + id);
    }

    /**
     * Asks the server whether the current user holds one permission, sending the name as the
     * permissions query value.
     */
    public boolean hasPermission(String permision) throws ApiException, IOException, NoInternetConnectionException {
        Log.d("REQUESTS", "Get User Permission: " + permision);
        String url = "https://${tenant}.api.primaerp.com/v1/users/@self/$isPermitted?permissions=${permission}&token=${token}";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${permission}", permision);
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        // The $isPermitted endpoint is read as plain text, so the Accept header is changed before
        // init.
        request.setAccept("text/plain");
        request.init();
        Response respEntity = request.execute(mContext);

        // A missing body is reported as a bare IOException rather than as a denied permission.
        ResponseBody body = respEntity.body();
        if (body == null)
            throw new IOException();

        String resultBoolean = body.string();

        Log.d("REQUESTS", "Get User Permission OK: " + resultBoolean);

        // Only a body of exactly "[false]" (after trimming, any letter case) denies. Every other
        // answer, including "[true]" or any unexpected text, grants; for example " [FALSE] "
        // returns false and "[]" returns true.
        if ("[false]".equalsIgnoreCase(resultBoolean.trim())) {
            return false;
        }

        return true;
    }

    public Projects getProjects(long time) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "get PROJECTS");

        String url = "https://${tenant}.api.primaerp.com/v1/time/projects/@member?$filter=(updatedAt+gt+datetime'${dateGreteherThen}'+or+createdAt+gt+datetime'${dateGreteherThen}')&token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${dateGreteherThen}", Helper.getDayGreaterThen(time, mContext));
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            Projects projects = gson.fromJson(r, Projects.class);
            Log.d("REQUESTS", "get PROJECTS OK");
            return projects;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }

    }

    public Projects getEditableProjects() throws ApiException, NoInternetConnectionException, IOException {
        Log.d("REQUESTS", "get EDITABLE PROJECTS");

        String url = "https://${tenant}.api.primaerp.com/v1/time/projects/@editable?&token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));

        Gson gson = new Gson();

        try {
            Projects projects = gson.fromJson(r, Projects.class);
            Log.d("REQUESTS", "get EDITABLE PROJECTS OK");
            return projects;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }

    }

    /**
     * Fetches one task by id without expansion.
     */
    public Task getTask(String id) throws ApiException, NoInternetConnectionException, IOException, IllegalStateException {

        Log.d("REQUESTS", "get TASK");

        String url = "https://${tenant}.api.primaerp.com/v1/time/tasks/${id}?token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${id}", id);
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            Task task = gson.fromJson(r, Task.class);
            Log.d("REQUESTS", "get TASK OK");
            return task;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }

    }


    /**
     * Incremental task download over the same change window used for clients and projects.
     */
    public Tasks getTasks(long time) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {

        Log.d("REQUESTS", "get TASKS");

        String url = "https://${tenant}.api.primaerp.com/v1/time/tasks?$filter=(updatedAt+gt+datetime'${dateGreteherThen}'+or+createdAt+gt+datetime'${dateGreteherThen}')&token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${dateGreteherThen}", Helper.getDayGreaterThen(time, mContext));
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            Tasks tasks = gson.fromJson(r, Tasks.class);
            Log.d("REQUESTS", "get TASKS OK");
            return tasks;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }

    }

    /**
     * Returns the stored project colour data as a raw JSON string, not decoded into a bean. An
     * empty string means there was no body or the body was not a JSON object.
     */
    public String getColors() throws ApiException, IllegalStateException, IOException, NoInternetConnectionException {
        Log.d("REQUESTS", "Get colors");
        String url = "https://${tenant}.api.primaerp.com/v1/storage/projects/colors/private?token=${token}";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        try {
            ResponseBody body = respEntity.body();
            if (body != null) {
                // ResponseBody.string reads the whole body once; the body cannot be read again
                // after this.
                String colors = body.string();
                // validates that the body is a JSON object
                new JSONObject(colors);
                Log.d("REQUESTS", "Get colors OK");
                return colors;
            } else
                return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Logs in with the secret key alone, ignoring the current token and its expiry times. On
     * success the new Login is written to the sync account and replaces mLoginCredentials for
     * later calls.
     */
    public void refreshLoginFirst(android.accounts.Account account) throws ApiException, IllegalStateException, NoInternetConnectionException, IOException {
        Log.d("REQUESTS", "Get Login first");
        String url = "https://${tenant}.api.primaerp.com/v1/auth/login?apikey=${apiKey}";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${apiKey}", "YOUR_API_KEY");

        // The secret key becomes the basic-auth user name with an empty password, encoded as UTF-8
        // by the OkHttp Credentials helper.
        HttpGet request = new HttpAuthGet(url, Credentials.basic(mSecretKey, "", Charset.forName("UTF-8")));
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        // The body is decoded before the status is checked, so a failed login body is still
        // parsed, but it is discarded below.
        Login login = gson.fromJson(r, Login.class);

        // The stored credentials change only on a 2xx answer; on any other status the old token
        // stays in place and no error is raised here.
        if (respEntity.isSuccessful()) {
            SyncUtils.updateSyncAccount(account, mContext, login);
            mLoginCredentials = login;
        }

        Log.d("REQUESTS", "Get Login first ok");

    }


    /**
     * Chooses how to renew the login. While the refresh token is usable, it does nothing if the
     * access token still has 30 minutes or more left, and otherwise renews it through the
     * refresh-token endpoint. When the refresh token is too old, or anything in that path throws,
     * it logs in again with the secret key.
     */
    public void refreshLogin(android.accounts.Account account) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {


        //pokud mame refresh token vic jak den neobnovuju tokeny a ziskavim ho pomoci secret tokenu
        try {
            // The refresh path is taken when the refresh token's expiry lies later than 24 hours
            // before now. For example, with now at 200,000,000 ms the limit is 200,000,000 -
            // 86,400,000 = 113,600,000, so an expiry of 150,000,000 qualifies and one of
            // 100,000,000 does not.
            if (mLoginCredentials.getRefreshExpirationLong() > new Date().getTime() - 1000 * 60 * 60 * 24) {
                //obnova po 30 minutach pokus nova vyprsi;
                boolean needOnlyRefresh = mLoginCredentials.getExpirationLong() - new Date().getTime() < 30 * 60 * 1000;
                if (needOnlyRefresh) {

                    Log.d("REQUESTS", "Get Login via token");
                    String url = "https://${tenant}.api.primaerp.com/v1/auth/refreshtoken?apikey=${apiKey}&refresh_token=${rToken}";
                    url = url.replace("${tenant}", mAccount.getAccountName());
                    url = url.replace("${apiKey}", "YOUR_API_KEY");
                    url = url.replace("${rToken}", mLoginCredentials.getRefreshToken());

                    HttpGet request = new HttpGet(url);
                    request.init();
                    Response respEntity = request.execute(mContext);

                    Gson gson = new Gson();
                    Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
                    Login login = gson.fromJson(r, Login.class);
                    if (respEntity.isSuccessful()) {
                        SyncUtils.updateSyncAccount(account, mContext, login);
                        mLoginCredentials = login;
                    }
                    Log.d("REQUESTS", "Get Login via token OK");

                }
                // Ends the method whether or not a refresh request was sent, so the secret-key
                // login below runs only when the refresh-token check fails or throws.
                return;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Same request as refreshLoginFirst; a non-successful answer again leaves the old
        // credentials unchanged.
        Log.d("REQUESTS", "Get Login via secret key");
        String url = "https://${tenant}.api.primaerp.com/v1/auth/login?apikey=${apiKey}";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${apiKey}", "YOUR_API_KEY");

        HttpGet request = new HttpAuthGet(url, Credentials.basic(mSecretKey, "", Charset.forName("UTF-8")));
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        Login login = gson.fromJson(r, Login.class);
        if (respEntity.isSuccessful()) {

            SyncUtils.updateSyncAccount(account, mContext, login);
            mLoginCredentials = login;
        }
        Log.d("REQUESTS", "Get Login via secret key OK");

    }

    /**
     * Creates a project, saves the server's copy locally, then registers the project's owner as a
     * member of it in a second request.
     */
    public void addProjects(Project project) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {

        Log.d("REQUESTS", "add project");
        String url = "https://${tenant}.api.primaerp.com/v1/time/projects?token=${token}&response_object=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpPost request = new HttpPost(url);
        request.init(project.getJSON(true));

        try {
            Response respEntity = request.execute(mContext);
            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
            try {
                // The id that the member request needs comes from this decoded response, so this
                // decode and save must come before the member URL is built.
                Project projectWithState = gson.fromJson(r, Project.class);
                projectWithState.setState("last");
                projectWithState.update(mContext);

                // adds the project owner as a member of the created project
                String memeberUrl = "https://${tenant}.api.primaerp.com/v1/time/projects/${id}/members?token=${token}&no_expand=true";
                memeberUrl = memeberUrl.replace("${tenant}", mAccount.getAccountName());
                memeberUrl = memeberUrl.replace("${id}", projectWithState.getId());

                memeberUrl = memeberUrl.replace("${token}", mLoginCredentials.getToken());

                HttpPost memberRequest = new HttpPost(memeberUrl);
                // The member body comes from the owner of the argument project, not from the
                // server copy. The member response is not read, and an ExceptionPreconditionFailed
                // from this second request is also caught below and marks the project as a
                // conflict even though it was created.
                memberRequest.init(project.getOwner().getJSONForMember());
                memberRequest.execute(mContext);

                Log.d("REQUESTS", "add project ok");

            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionPreconditionFailed e) {
            project.setState("conflict");
            project.update(mContext);
            e.printStackTrace();
        }


    }

    /**
     * Creates a task and stores the server's copy with state "last"; a failed precondition marks
     * the argument as a conflict instead.
     */
    public void addTasks(Task task) throws ApiException, NoInternetConnectionException, IOException, IllegalStateException {
        Log.d("REQUESTS", "Add TASK");
        String url = "https://${tenant}.api.primaerp.com/v1/time/tasks?token=${token}&response_object=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpPost request = new HttpPost(url);
        request.init(task.getJSON(true));

        try {
            Response respEntity = request.execute(mContext);
            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
            try {
                Task taskWithState = gson.fromJson(r, Task.class);
                taskWithState.setState("last");
                taskWithState.update(mContext);
                Log.d("REQUESTS", "Add TASK OK");
            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionPreconditionFailed e) {
            task.setState("conflict");
            task.update(mContext);
            e.printStackTrace();
        }

    }


    /**
     * Same create-then-save flow as addTasks, for work types.
     */
    public void addWorkTypes(WorkType workType) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "Add WORK TYPES");
        String url = "https://${tenant}.api.primaerp.com/v1/time/worktypes?token=${token}&response_object=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpPost request = new HttpPost(url);
        request.init(workType.getJSON(true));

        try {
            Response respEntity = request.execute(mContext);
            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));

            try {
                WorkType workTypeWithState = gson.fromJson(r, WorkType.class);
                workTypeWithState.setState("last");
                workTypeWithState.update(mContext);
                Log.d("REQUESTS", "Add WORK TYPE OK");
            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionPreconditionFailed e) {
            workType.setState("conflict");
            workType.update(mContext);
            e.printStackTrace();
        }
    }

    /**
     * PUTs the work type to its own id and keeps the server's answer as the local copy. The
     * version is logged before and after so a version change can be traced in the log.
     */
    public void updateWorkType(WorkType workType) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        try {
            Log.d("REQUESTS", "Update WORK TYPE");
            Log.d("VERSION", String.valueOf(workType.getVersion()));
            String url = "https://${tenant}.api.primaerp.com/v1/time/worktypes/${id}?&token=${token}&no_expand=true&response_object=true";
            url = url.replace("${tenant}", mAccount.getAccountName());
            url = url.replace("${token}", mLoginCredentials.getToken());
            // The id is filled last, after the token; the order does not matter because the
            // placeholders differ.
            url = url.replace("${id}", workType.getId());

            HttpPut request = new HttpPut(url);
            request.init(workType.getJSON(true));

            Response respEntity = request.execute(mContext);


            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));


            try {
                WorkType workTypeWithState = gson.fromJson(r, WorkType.class);
                workTypeWithState.setState("last");
                workTypeWithState.update(mContext);
                Log.d("VERSION", String.valueOf(workTypeWithState.getVersion()));

                Log.d("REQUESTS", "Update Work Type OK");
            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionVersionStale e) {
            workType.setState("conflict");
            workType.update(mContext);
            e.printStackTrace();
        }
    }


    /**
     * Same update flow as updateWorkType, for clients, with the version logged before and after.
     */
    public void updateClient(Client client) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        try {
            Log.d("REQUESTS", "Update CLIENT");
            Log.d("VERSION", String.valueOf(client.getVersion()));
            String url = "https://${tenant}.api.primaerp.com/v1/time/clients/${id}?&token=${token}&no_expand=true&response_object=true";
            url = url.replace("${tenant}", mAccount.getAccountName());
            url = url.replace("${token}", mLoginCredentials.getToken());
            url = url.replace("${id}", client.getId());

            HttpPut request = new HttpPut(url);
            request.init(client.getJSON(true));

            Response respEntity = request.execute(mContext);

            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
            try {
                Client clientWithState = gson.fromJson(r, Client.class);
                clientWithState.setState("last");
                clientWithState.update(mContext);
                Log.d("VERSION", String.valueOf(clientWithState.getVersion()));

                Log.d("REQUESTS", "Update Client OK");
            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionVersionStale e) {
            client.setState("conflict");
            client.update(mContext);
            e.printStackTrace();
        }
    }

    /**
     * Updates a project in place; unlike addProjects it sends no member request.
     */
    public void updateProjects(Project project) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        try {
            Log.d("REQUESTS", "Update Project");

            String url = "https://${tenant}.api.primaerp.com/v1/time/projects/${id}?token=${token}&no_expand=true&response_object=true";
            url = url.replace("${tenant}", mAccount.getAccountName());
            url = url.replace("${token}", mLoginCredentials.getToken());
            url = url.replace("${id}", project.getId());

            HttpPut request = new HttpPut(url);
            request.init(project.getJSON(true));

            Response respEntity = request.execute(mContext);

            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
            try {
                Project projectWithState = gson.fromJson(r, Project.class);
                projectWithState.setState("last");
                projectWithState.update(mContext);

                Log.d("REQUESTS", "Update Project OK");
            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionVersionStale e) {
            project.setState("conflict");
            project.update(mContext);
            e.printStackTrace();
        }

    }

    /**
     * Updates a task; the URL omits no_expand, unlike the other update methods.
     */
    public void updateTask(Task task) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        try {
            Log.d("REQUESTS", "Update TASK");
            String url = "https://${tenant}.api.primaerp.com/v1/time/tasks/${id}?token=${token}&response_object=true";
            url = url.replace("${tenant}", mAccount.getAccountName());
            url = url.replace("${token}", mLoginCredentials.getToken());
            url = url.replace("${id}", task.getId());

            HttpPut request = new HttpPut(url);

            request.init(task.getJSON(true));

            Response respEntity = request.execute(mContext);

            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
            try {
                Task taskWithState = gson.fromJson(r, Task.class);
                taskWithState.setState("last");
                taskWithState.update(mContext);
                Log.d("REQUESTS", "Update TASK OK");
            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionVersionStale e) {
            task.setState("conflict");
            task.update(mContext);
            e.printStackTrace();
        }

    }

    /**
     * Updates a time record and reconciles the local version with the server's answer. The
     * response body is decoded whatever the status, so it must be a TimeRecord body even for an
     * error answer.
     */
    public void updateTimeRecord(TimeRecord timeRecord) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        try {
            Log.d("REQUESTS", "Update TimeRecord");

            String url = "https://${tenant}.api.primaerp.com/v1/time/timerecords/${id}?token=${token}&no_expand=true&response_object=true";
            url = url.replace("${tenant}", mAccount.getAccountName());
            url = url.replace("${token}", mLoginCredentials.getToken());
            url = url.replace("${id}", timeRecord.getId());

            HttpPut request = new HttpPut(url);
            request.init(timeRecord.getJSON(true));
            Response respEntity = request.execute(mContext);

            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));

            try {
                Log.d("VERSION", String.valueOf(timeRecord.getVersion()));
                TimeRecord timeRecordWithState = gson.fromJson(r, TimeRecord.class);
                timeRecordWithState.setState("last");
                // On success, a returned version equal to the one sent is bumped by one locally.
                // For example, sent 4 and returned 4 stores 5, while sent 4 and returned 5 keeps
                // 5.
                if (respEntity.isSuccessful()) {
                    if (timeRecord.getVersion() == timeRecordWithState.getVersion())
                        timeRecordWithState.setVersion(timeRecordWithState.getVersion() + 1);
                } else if (respEntity.code() == 404) {
                    timeRecordWithState.delete(mContext);
                }
                // Runs for every decoded record, whatever the status, after the version adjustment
                // above.
                timeRecordWithState.update(mContext);
                Log.d("VERSION", String.valueOf(timeRecordWithState.getVersion()));

                Log.d("REQUESTS", "Update TimeRecord OK");
            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionVersionStale e) {
            timeRecord.setState("conflict");
            timeRecord.update(mContext);
            e.printStackTrace();
        }

    }

    /**
     * Creates a time record and replaces the local draft with the server's copy in state "last"; a
     * failed precondition saves the argument as "conflict".
     */
    public void addTimeRecord(TimeRecord timeRecord) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "ADD TimeRecord");

        String url = "https://${tenant}.api.primaerp.com/v1/time/timerecords?token=${token}&no_expand=true&response_object=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpPost request = new HttpPost(url);
        request.init(timeRecord.getJSON(true));
        try {
            Response respEntity = request.execute(mContext);

            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));

            try {
                TimeRecord timeRecordWithState = gson.fromJson(r, TimeRecord.class);
                timeRecordWithState.setState("last");
                timeRecordWithState.update(mContext);

                Log.d("REQUESTS", "ADD TimeRecord OK");
            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionPreconditionFailed e) {
            timeRecord.setState("conflict");
            timeRecord.update(mContext);
            e.printStackTrace();
        }
    }

    /**
     * Lists the user's impulses whose source is 'attendance', newest created first.
     */
    public StopWatchesList getRunningStopWatches(String uuid) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("IMPULSES", "GET IMPULSES");

        String url = "https://${tenant}.api.primaerp.com/v1/time/impulses?$filter=(user/id+eq+'${userId}')+and+(source+eq+'attendance')&$orderby=createdAt+desc&token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());
        url = url.replace("${userId}", uuid);

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            StopWatchesList stopwatches = gson.fromJson(r, StopWatchesList.class);
            Log.d("REQUESTS", "GET IMPULSES OK");
            // The method returns what relatedStopWatches() gives for the decoded list, not the
            // decoded list itself.
            return stopwatches.relatedStopWatches();
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Creates an impulse and returns the server's copy without storing it locally; a null return
     * means a failed precondition, with the argument saved as "conflict".
     */
    public StopWatches postRunningStopWatches(StopWatches stopwatch) throws ApiException, IOException, NoInternetConnectionException, IllegalStateException {
        Log.v("IMPULSES", "POST IMPULSES");
        String url = "https://${tenant}.api.primaerp.com/v1/time/impulses?token=${token}&no_expand=true&response_object=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpPost request = new HttpPost(url);
        request.init(stopwatch.getJSON(true));

        try {
            Response respEntity = request.execute(mContext);

            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));

            try {
                StopWatches stopWatchWithState = gson.fromJson(r, StopWatches.class);
                Log.v("REQUESTS", "POST IMPULSES OK");
                return stopWatchWithState;

            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionPreconditionFailed e) {
            stopwatch.setState("conflict");
            stopwatch.update(mContext);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Updates an impulse by id and returns the server's copy. A stale version saves the argument
     * as "conflict" and returns null.
     */
    public StopWatches putRunningStopWatches(StopWatches stopwatch) throws ApiException, IOException, NoInternetConnectionException, IllegalStateException {
        try {
            Log.v("IMPULSES", "PUT IMPULSES");
            String url = "https://${tenant}.api.primaerp.com/v1/time/impulses/${id}?token=${token}&no_expand=true&response_object=true";
            url = url.replace("${tenant}", mAccount.getAccountName());
            url = url.replace("${token}", mLoginCredentials.getToken());
            url = url.replace("${id}", stopwatch.getId());

            HttpPut request = new HttpPut(url);
            request.init(stopwatch.getJSON(true));

            Response respEntity = request.execute(mContext);

            Gson gson = new Gson();
            Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));

            try {
                StopWatches stopWatchWithState = gson.fromJson(r, StopWatches.class);
                Log.v("REQUESTS", "PUT IMPULSES OK");
                return stopWatchWithState;

            } catch (JsonParseException e) {
                e.printStackTrace();
                throw new ApiJsonParseException(respEntity.toString(), e);
            }
        } catch (ExceptionVersionStale e) {
            stopwatch.setState("conflict");
            stopwatch.update(mContext);
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Removes an impulse on the server with hard=true. Every exception from execute is caught and
     * printed, so the caller gets no sign of failure.
     */
    public void deleteRunningStopWatches(StopWatches stopwatch) {
        Log.v("REQUEST", "DELETE IMPULSES");

        String url = "https://${tenant}.api.primaerp.com/v1/time/impulses/${id}?token=${token}&hard=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());
        url = url.replace("${id}", stopwatch.getId());
        HttpDelete delete = new HttpDelete(url);
        delete.init();
        try {
            delete.execute(mContext);
            Log.v("REQUEST", "DELETE IMPULSES OK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Same fire-and-forget hard delete for a time record; local storage is not touched here.
     */
    public void deleteTimeRecord(TimeRecord timeRecord) {
        Log.v("REQUEST", "DELETE TIMERECORD");

        String url = "https://${tenant}.api.primaerp.com/v1/time/timerecords/${id}?token=${token}&hard=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());
        url = url.replace("${id}", timeRecord.getId());
        HttpDelete delete = new HttpDelete(url);
        delete.init();
        try {
            delete.execute(mContext);
            Log.v("REQUEST", "DELETE TIMERECORD OK");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the links between a project and its work types. It is private and used only by
     * getAttendaceWorktypes.
     */
    private WorkTypesLinks getProjectWorkTypeLinks(String uuid) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "Get PROJECT WORKTYPE LINKS");

        String url = "https://${tenant}.api.primaerp.com/v1/time/projects/${id}/worktypelinks?token=${token}";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());
        url = url.replace("${id}", uuid);

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            WorkTypesLinks workTypesLinks = gson.fromJson(r, WorkTypesLinks.class);
            Log.d("REQUESTS", "Get PROJECT WORKTYPE LINKS OK");
            return workTypesLinks;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Builds the list of work types usable for attendance in one project: the project's linked
     * work types plus the given default work type. It returns null when no links object was
     * decoded.
     */
    public WorkTypes getAttendaceWorktypes(String projectId, String workTypeId) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        Log.d("REQUESTS", "Get ATTENDANCE ACTIVITIES");
        // Both requests run on every call: first the project's links, then the default work type
        // by id.
        WorkTypesLinks workTypesLinks = getProjectWorkTypeLinks(projectId);
        if (workTypesLinks != null) {
            WorkTypes workTypes = workTypesLinks.getWorkTypes();

            WorkType defaultWorkType = getWorkType(workTypeId);
            if (defaultWorkType != null) {
                // Duplicates are judged by WorkType.contains and equals, so the default is
                // appended at the end only when the linked list does not already hold an equal
                // entry.
                if (!workTypes.contains(defaultWorkType)) {
                    workTypes.add(defaultWorkType);
                }
            }

            return workTypes;
        }
        return null;


    }


    /**
     * Reads the public attendance settings document from storage and decodes it into
     * AttendaceSettings.
     */
    public AttendaceSettings getAttendaceSettings() throws ApiException, IllegalStateException, NoInternetConnectionException, IOException {
        Log.d("REQUESTS", "get ATTENDANCE SETTINGS");

        String url = "https://${tenant}.api.primaerp.com/v1/storage/attendance/settings/public?token=${token}";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            AttendaceSettings attendaceSettings = gson.fromJson(r, AttendaceSettings.class);
            Log.d("REQUESTS", "get ATTENDANCE SETTINGS OK");
            return attendaceSettings;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }


    /**
     * Same raw-string handling as getColors, for the public work type icon document: the body is
     * returned only if it parses as a JSON object, and an empty string otherwise.
     */
    public String getWorkTypeIcons() throws ApiException, NoInternetConnectionException, IOException, IllegalStateException {
        Log.d("REQUESTS", "Get WorkTypeIcon");
        String url = "https://${tenant}.api.primaerp.com/v1/storage/worktype/icons/public?token=${token}";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);


        try {
            ResponseBody body = respEntity.body();
            if (body != null) {
                String icons = body.string();
                // validates that the body is a JSON object
                new JSONObject(icons);
                Log.d("REQUESTS", "Get WorkTypeIcon OK");
                return icons;
            } else
                return "";
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }


    /**
     * Checks 15 fixed permissions in one request and returns the granted ones as a comma-separated
     * string, each followed by a comma, or an empty string when there is no body.
     */
    public String getPermissions() throws ApiException, NoInternetConnectionException, IOException, IllegalStateException {
        Log.d("REQUESTS", "Get Permissions");
        // The array order is significant: the server's answers are matched back to these entries
        // by position.
        String permissions[] = new String[15];
        permissions[0] = "attendance:record:create";
        permissions[1] = "attendance:record:update";
        permissions[2] = "attendance:record:delete";
        permissions[3] = "attendance:clock:create";
        permissions[4] = "attendance:clock:update";
        permissions[5] = "attendance:clock:delete";
        permissions[6] = "account:edit";
        permissions[7] = "time:project:create";
        permissions[8] = "time:project:create:personal";
        permissions[9] = "time:client:create";
        permissions[10] = "time:client:update";
        permissions[11] = "time:client:delete";
        permissions[12] = "time:worktype:create";
        permissions[13] = "time:worktype:update";
        permissions[14] = "time:worktype:delete";

        String permissionsLink = "";
        // Joins the names with ",+" and then cuts the last two characters. With three names "a",
        // "b", "c" the loop gives "a,+b,+c,+" and the substring gives "a,+b,+c".
        for (int i = 0; i < permissions.length; i++) {
            permissionsLink += permissions[i] + ",+";
        }
        permissionsLink = permissionsLink.substring(0, permissionsLink.length() - 2);
        String url = "https://${tenant}.api.primaerp.com/v1/users/@self/$isPermitted?permissions=${permission}&token=${token}";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${permission}", permissionsLink);
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.setAccept("text/plain");
        request.init();
        Response respEntity = request.execute(mContext);


        try {
            ResponseBody body = respEntity.body();
            if (body != null) {
                String permissionsResult = body.string();
                // Expects a bracketed, comma-separated list such as "[true,false,true]": the first
                // and last characters are stripped and the rest is split on commas, giving one
                // answer per requested permission.
                String permissionResult[] = permissionsResult.substring(1, permissionsResult.length() - 1).split(",");
                String permissionsShort = "";
                for (int i = 0; i < permissionResult.length; i++) {
                    String aktualPermissionResult = permissionResult[i];
                    // Answer i grants permissions[i]. With "[true,false,true]" the result is
                    // "attendance:record:create,attendance:record:delete,", trailing comma
                    // included.
                    if (aktualPermissionResult.trim().equalsIgnoreCase("true")) {
                        permissionsShort += permissions[i] + ",";
                    }

                }
                Log.d("REQUESTS", "Get Permissions OK");
                return permissionsShort;

            } else
                return "";
        } catch (JsonParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Fetches one lock by id without expansion.
     */
    public Lock getLock(String id) throws ApiException, NoInternetConnectionException, IOException, IllegalStateException {
        Log.d("REQUESTS", "Get LOCK");
        String url = "https://${tenant}.api.primaerp.com/v1/time/locks/${id}?token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${id}", id);
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Gson gson = new Gson();
        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));
        try {
            Lock lock = gson.fromJson(r, Lock.class);
            Log.d("REQUESTS", "Get LOCK OK");
            return lock;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Incremental lock download over the same updatedAt or createdAt window as the other list
     * methods.
     */
    public Locks getLocks(long time) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {

        Log.d("REQUESTS", "get LOCKS");

        String url = "https://${tenant}.api.primaerp.com/v1/time/locks?$filter=(updatedAt+gt+datetime'${dateGreteherThen}'+or+createdAt+gt+datetime'${dateGreteherThen}')&token=${token}&no_expand=true";
        url = url.replace("${tenant}", mAccount.getAccountName());
        url = url.replace("${dateGreteherThen}", Helper.getDayGreaterThen(time, mContext));
        url = url.replace("${token}", mLoginCredentials.getToken());

        HttpGet request = new HttpGet(url);
        request.init();
        Response respEntity = request.execute(mContext);

        Reader r = new BufferedReader(new InputStreamReader(Helper.content(respEntity), "UTF-8"));

        Gson gson = new Gson();
        try {
            Locks locks = gson.fromJson(r, Locks.class);
            Log.d("REQUESTS", "get LOCKS OK");
            return locks;
        } catch (JsonParseException e) {
            e.printStackTrace();
            throw new ApiJsonParseException(respEntity.toString(), e);
        }
    }

    /**
     * Delegates to AccountUtil.createSecretKey with the current login and tenant name, so a
     * successful refreshLogin before it changes which token is passed.
     */
    public void createSecretKey() throws NoInternetConnectionException, ApiException {

        AccountUtil.createSecretKey(mContext, mLoginCredentials, mAccount.getAccountName());
    }
}
