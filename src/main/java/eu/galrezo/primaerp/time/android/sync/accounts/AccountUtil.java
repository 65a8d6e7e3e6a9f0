/*
 * Calls the service's web API for sign-up, e-mail and URL checks, tenant lookup, login and secret
 * keys, and reads or removes the app's accounts in the Android account manager. Every HTTP call
 * uses the HttpGet, HttpAuthGet or HttpPost wrappers in the same order: build the URL, call init,
 * then execute. Gson parses response bodies into bean classes. Most parse and I/O errors are
 * printed and turned into a null or false result, while ApiException and
 * NoInternetConnectionException go up to the caller. Accounts are looked up by one fixed type, and
 * the first one found is treated as the current account.
 */
package eu.galrezo.primaerp.time.android.sync.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import eu.galrezo.primaerp.time.android.api.ApiException;
import eu.galrezo.primaerp.time.android.api.ExceptionPreconditionFailed;
import eu.galrezo.primaerp.time.android.api.HttpAuthGet;
import eu.galrezo.primaerp.time.android.api.HttpGet;
import eu.galrezo.primaerp.time.android.api.HttpPost;
import eu.galrezo.primaerp.time.android.beans.Login;
import eu.galrezo.primaerp.time.android.beans.SecretKey;
import eu.galrezo.primaerp.time.android.beans.SecretKeys;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.gcm.GcmHelper;
import eu.galrezo.primaerp.time.android.oauth.GoogleAccount;
import eu.galrezo.primaerp.time.android.sync.NoInternetConnectionException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Date;

import okhttp3.Credentials;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUtil {

    /**
     * Returns early when there is no account, so removeAccount never gets null. Only the first
     * account is removed, and the removal runs asynchronously with no callback, so the account may
     * still be listed right after this returns.
     */
    public static void removeAccounts(Context context) {
        Account[] accounts = AccountUtil.getAccounts(context);
        if (accounts.length == 0) return;
        AccountManager accountManager = AccountManager.get(context);
        Account firstAccount = AccountUtil.getAccountFirst(context);
        accountManager.removeAccount(firstAccount, null, null);
    }

    /**
     * The returned array is empty, not null, when no account of the type exists.
     */
    public static Account[] getAccounts(Context context) {
        AccountManager manager = AccountManager.get(context);
        return manager.getAccountsByType("eu.galrezo.primaerp.attendance.android");
    }

    /**
     * Callers such as SyncWorker treat a null result as no account.
     */
    public static Account getAccountFirst(Context context) {
        Account[] appAccounts = getAccounts(context);
        if (appAccounts.length != 0) {
            return appAccounts[0];
        } else {
            return null;
        }
    }

    public static boolean isExistAnyAccount(Context context) {
        return getAccounts(context).length > 0;
    }

    /**
     * Logs in with HTTP Basic credentials encoded as UTF-8 on the tenant's subdomain and returns
     * the parsed Login, or null when the body cannot be read or parsed. The finally block closes
     * the response on every path, including a successful parse.
     */
    public static Login login(Context context, String email, String password, String tenant) throws ApiException, NoInternetConnectionException, IllegalStateException, IOException {
        String apiUrl = String.format("https://%s.api.service.example/v1/auth/login?apikey=API_KEY_PLACEHOLDER", tenant);
        HttpGet mHttpGet = new HttpAuthGet(apiUrl, Credentials.basic(email, password, Charset.forName("UTF-8")));
        mHttpGet.init();
        Response response = mHttpGet.execute(context);
        Gson gson = new Gson();
        try {
            // Helper.content supplies the body stream, which is decoded as UTF-8 before Gson maps
            // it onto Login.
            return gson.fromJson(new BufferedReader(new InputStreamReader(Helper.content(response),"UTF-8")), Login.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            response.close();
        }
        return null;
    }

    /**
     * Calls Google's OAuth userinfo endpoint with the access token in the query string and returns
     * the parsed profile, or null on a read or parse error.
     */
    public static GoogleAccount getGoogleAccount(Context context, String accessToken) throws ApiException, NoInternetConnectionException {
        try {
            String apiUrl = String.format("https://www.googleapis.com/oauth2/v2/userinfo?access_token=%s", accessToken);
            HttpGet mHttpGet = new HttpGet(apiUrl);
            mHttpGet.init();
            Response response = mHttpGet.execute(context);
            Gson gson = new Gson();
            return gson.fromJson(new BufferedReader(new InputStreamReader(Helper.content(response), "UTF-8")), GoogleAccount.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the tenant for an e-mail address. The address is URL-encoded so characters such as
     * + and @ survive in the query. Returns the body text only for a 2xx response that has a body,
     * otherwise null.
     */
    public static String getTenant(Context context, String email) throws ApiException, NoInternetConnectionException {
        try {
            String emailEncode = URLEncoder.encode(email, "UTF-8");
            String apiUrl = String.format("https://api.service.example/v1/register/findurl?email=%s&apikey=API_KEY_PLACEHOLDER", emailEncode);
            HttpGet mHttpGet = new HttpGet(apiUrl);
            // Asks for text/plain because the answer is read as a raw string, not as JSON.
            mHttpGet.setAccept("text/plain");
            mHttpGet.init();
            Response response = mHttpGet.execute(context);
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    return body.string();
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the same login endpoint as the password variant but authenticates with a Google access
     * token in an AccessToken authorization value; returns null on read or parse errors.
     */
    public static Login login(Context context, String accessToken, String tenant) throws ApiException, NoInternetConnectionException {
        try {
            String apiUrl = String.format("https://%s.api.service.example/v1/auth/login?apikey=API_KEY_PLACEHOLDER", tenant);
            String auth = String.format("AccessToken provider=\"google\" token=\"%s\"", accessToken);
            HttpGet mHttpGet = new HttpAuthGet(apiUrl, auth);
            mHttpGet.init();
            Response response = mHttpGet.execute(context);
            Gson gson = new Gson();
            return gson.fromJson(new BufferedReader(new InputStreamReader(Helper.content(response), "UTF-8")), Login.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the server-side secret key that matches this device's push registration id, creating
     * it if needed. It downloads the user's existing keys and builds a model key from the
     * registration id. If the list already contains that key, it returns the server's copy.
     * Otherwise it posts the model key and returns the key the server sends back. The registration
     * id is saved only after one of these paths succeeds, and any caught error gives null.
     */
    public static SecretKey createSecretKey(Context context, Login loginInfo, String tenant) throws ApiException, NoInternetConnectionException {
        try {
            Date now = new Date();
            HttpGet mHttpGet = new HttpGet(String.format("https://%s.api.service.example/v1/users/@self/secretkeys?token=%s",
                    tenant,
                    loginInfo.getToken()));
            mHttpGet.init();
            Response response = mHttpGet.execute(context);
            Log.v("SYNC/DOWNLOAD SK", String.valueOf((new Date().getTime() - now.getTime())));
            now = new Date();
            Gson gson = new Gson();
            SecretKeys keyResponse = gson.fromJson(new BufferedReader(new InputStreamReader(Helper.content(response), "UTF-8")), SecretKeys.class);
            Log.v("SYNC/DESERIALIZE SK", String.valueOf((new Date().getTime() - now.getTime())));
            now = new Date();
            // When no registration id has been stored yet, the current Firebase instance token is
            // used instead.
            String registrationId = GcmHelper.getRegistrationId(context);
            if (TextUtils.isEmpty(registrationId)) {
                FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
                registrationId = instance.getToken();
            }
            SecretKey modelKey = SecretKey.create(registrationId);

            // contains and indexOf rely on SecretKey equality, so the entry is returned as the
            // server holds it.
            if (keyResponse.contains(modelKey)) {
                Log.v("SYNC/SAME SK", String.valueOf((new Date().getTime() - now.getTime())));
                GcmHelper.setRegistrationId(context, registrationId);
                return keyResponse.get(keyResponse.indexOf(modelKey));
            }

            now = new Date();
            HttpPost mHttpPost = new HttpPost(String.format("https://%s.api.service.example/v1/users/@self/secretkeys?token=%s&response_object=true",
                    tenant,
                    loginInfo.getToken()));
            mHttpPost.init(modelKey.getJSON());
            response = mHttpPost.execute(context);
            Log.v("SYNC/POST SK", String.valueOf((new Date().getTime() - now.getTime())));
            now = new Date();
            gson = new Gson();
            // The reply to the post is parsed as a single SecretKey and replaces the local model
            // key.
            modelKey = gson.fromJson(new BufferedReader(new InputStreamReader(Helper.content(response), "UTF-8")), SecretKey.class);
            Log.v("SYNC/DESERIALIZE SK", String.valueOf((new Date().getTime() - now.getTime())));
            now = new Date();
            GcmHelper.setRegistrationId(context, registrationId);
            return modelKey;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ExceptionPreconditionFailed exceptionPreconditionFailed) {
            exceptionPreconditionFailed.printStackTrace();
        }
        return null;
    }


    /**
     * Returns whether the server accepts the URL, judged only by a 2xx status. The body is never
     * read, so the response is closed before the status is checked.
     */
    public static boolean checkUrl(Context context, String url) throws ApiException, NoInternetConnectionException {
        String apiUrl = String.format("https://api.service.example/v1/register/checkurl?url=%s&apikey=API_KEY_PLACEHOLDER", url);
        HttpGet mHttpGet = new HttpGet(apiUrl);
        mHttpGet.init();
        Response response = mHttpGet.execute(context);
        response.close();
        return response.isSuccessful();
    }

    /**
     * Same check for an e-mail address, URL-encoded first; an encoding or state error gives false.
     */
    public static boolean checkEmail(Context context, String email) throws ApiException, NoInternetConnectionException {
        try {
            String emailEncode = URLEncoder.encode(email, "UTF-8");
            String apiUrl = String.format("https://api.service.example/v1/register/checkemail?email=%s&apikey=API_KEY_PLACEHOLDER", emailEncode);
            HttpGet mHttpGet = new HttpGet(apiUrl);
            mHttpGet.init();
            Response response = mHttpGet.execute(context);
            response.close();
            return response.isSuccessful();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Registers a new tenant and its owner in one JSON post. The account object uses the tenant
     * name as both URL prefix and name, and the owner object holds the credentials. Both objects
     * get the device's default date format, time format, time zone, week start and language, and
     * only the account gets a country code. Returns the body text of a successful response,
     * otherwise null.
     */
    public static String signUp(Context context, String tenantName, String email, String password) throws ApiException, NoInternetConnectionException {
        try {
            JSONObject tenant = new JSONObject();
            tenant.put("urlPrefix", tenantName);
            tenant.put("name", tenantName);
            tenant.put("dateFormat", Helper.getDefaultDateFormat(context));
            tenant.put("timeFormat", Helper.getDefaultTimeFormat(context));
            tenant.put("timeZone", Helper.getDefaultTimeZone());
            tenant.put("weekStart", Helper.getDefaultWeekStart());
            tenant.put("language", Helper.getDefaultLanguage(context));
            tenant.put("countryCode", Helper.getDefaultCountryCode());

            JSONObject user = new JSONObject();
            user.put("email", email);
            user.put("password", password);
            user.put("dateFormat", Helper.getDefaultDateFormat(context));
            user.put("timeFormat", Helper.getDefaultTimeFormat(context));
            user.put("timeZone", Helper.getDefaultTimeZone());
            user.put("weekStart", Helper.getDefaultWeekStart());
            user.put("language", Helper.getDefaultLanguage(context));

            JSONObject post = new JSONObject();
            post.put("account", tenant);
            post.put("owner", user);

            HttpPost mHttpPost = new HttpPost("https://api.service.example/v1/register/signup?apikey=API_KEY_PLACEHOLDER");
            mHttpPost.setAccept("text/plain");
            mHttpPost.init(post.toString());
            Response response = mHttpPost.execute(context);
            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                if (body != null) {
                    return body.string();
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ExceptionPreconditionFailed exceptionPreconditionFailed) {
            exceptionPreconditionFailed.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Posts an empty body to the tenant's confirm path, with the verification value in the URL;
     * returns true only for a 2xx status.
     */
    public static boolean confirm(Context context, String tenant, String verifyValue) throws ApiException, NoInternetConnectionException {
        try {
            HttpPost mHttpPost = new HttpPost(String.format("https://%s.api.service.example/v1/auth/confirm/%s?apikey=API_KEY_PLACEHOLDER", tenant, verifyValue));
            mHttpPost.init("");
            Response response = mHttpPost.execute(context);
            response.close();
            return response.isSuccessful();
        } catch (ExceptionPreconditionFailed exceptionPreconditionFailed) {
            exceptionPreconditionFailed.printStackTrace();
        }
        return false;
    }


    /**
     * Clears all default shared preferences but keeps the last login, the last tenant and the
     * registration_times_ms value. These values are read before the clear and written back after
     * it.
     */
    public static void deletePreferences(Context context) {
        String email = Helper.getLastLogin(context);
        String tenant = Helper.getLastTenant(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Read before the clear, since edit.clear wipes it along with everything else.
        String registrationTimes = pref.getString("registration_times_ms", "");
        SharedPreferences.Editor edit = pref.edit();
        edit.clear();
        //region keep registration times across the reset
        if (!TextUtils.isEmpty(registrationTimes))
            edit.putString("registration_times_ms", registrationTimes);
        //endregion
        edit.apply();

        // apply has already cleared the in-memory preferences, so writing these afterwards keeps
        // them even if Helper stores them in the same preferences.
        if (!TextUtils.isEmpty(email))
            Helper.setLastLogin(context, email);
        if (!TextUtils.isEmpty(tenant))
            Helper.setLastTenant(context, tenant);
    }
}
