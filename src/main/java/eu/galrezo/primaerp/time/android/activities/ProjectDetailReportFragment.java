/*
 * Shows a summary report for one project: total, billable and effective time, the amount to
 * invoice and the average price per hour. The Project argument is read once the activity exists,
 * and its name becomes the title. A LoadSummary task then fetches the figures off the main thread
 * and writes them into the fragment's numeric fields. Its UI step formats those fields into the
 * text views and switches from the progress bar back to the bag image. An HTTP response cache is
 * installed when the activity is created and flushed on stop.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.api.LocalUser;
import eu.galrezo.primaerp.time.android.api.Requests;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.Utils;
import eu.galrezo.primaerp.time.android.sync.NoInternetConnectionException;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetailReportFragment extends Fragment {
    private static final String PROJECT = "project";
    private Project mProject;
    /**
     * These fields are filled by LoadSummary.doInBackground and read by onPostExecute. AsyncTask
     * runs onPostExecute only after the background step has returned, so the reads see the written
     * values.
     */
    private long time;
    private long effectiveTime;
    private long billableTime;
    private double money;
    private long averageTime;
    private double averagePricePerHour;
    private DecimalFormat df;
    private FragmentActivity fragmentActivity;
    private ProgressBar progress;
    private ImageView bag;
    private TextView reportTotalTimeText;
    private TextView reportTotalTimeDetail;
    private TextView reportInvoicedTimeText;
    private TextView reportInvoicedTimeDetail;
    private TextView reportForInvoicingText;
    private TextView reportForInvoicingDetail;
    private TextView reportEffectiveTimeText;
    private TextView reportEffectiveTimeDetail;
    private TextView reportTitleText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // This two-digit pattern is used for percentages, so 5 shows as "05". DecimalFormat rounds
        // rather than truncates, so 74.6 shows as "75".
        df = new DecimalFormat("00");
        fragmentActivity = getActivity();
        LayoutInflater vi = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.activity_project_report, container, false);

        reportTotalTimeText = v.findViewById(R.id.reportTotalTimeText);
        reportTotalTimeDetail = v.findViewById(R.id.reportTotalTimeDetail);
        reportInvoicedTimeText = v.findViewById(R.id.reportInvoicedTimeText);
        reportInvoicedTimeDetail = v.findViewById(R.id.reportInvoicedTimeDetail);
        reportForInvoicingText = v.findViewById(R.id.reportForInvoicingText);
        reportForInvoicingDetail = v.findViewById(R.id.reportForInvoicingDetail);
        reportEffectiveTimeText = v.findViewById(R.id.reportEffectiveTimeText);
        reportEffectiveTimeDetail = v.findViewById(R.id.reportEffectiveTimeDetail);
        reportTitleText = v.findViewById(R.id.reportTitleText);
        progress = v.findViewById(R.id.progress);
        bag = v.findViewById(R.id.bag);

        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedinstancestate) {
        super.onActivityCreated(savedinstancestate);

        try {
            // Installs a 10 MiB response cache in an "http" folder under the app cache directory.
            // If installation fails, the error is only logged and requests still run, uncached.
            File httpCacheDir = new File(fragmentActivity.getCacheDir(), "http");
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            Log.i("SUMMARY", "HTTP response cache installation failed:" + e);
        }

        // mProject may be null; the title then stays unset and the background task returns false without
        // sending a request.
        mProject = (Project) getArguments().getSerializable(PROJECT);
        if (mProject != null) {
            if (mProject.getName() != null) {
                reportTitleText.setText(mProject.getName());
            }
        }

        new LoadSummary().execute();
    }

    /**
     * Turns a millisecond duration into H:MM, with hours unpadded and leftover seconds dropped.
     * For 5,430,000 ms: 5430 s gives 1 hour and (5430 % 3600) / 60 = 30 minutes, so "1:30". For
     * 450,000,000 ms the result is "125:00".
     */
    private String getHoursAndMinutes(long time) {
        time = time / 1000; // Geliefert wird Millisekunden.
        long minutes = (time % 3600) / 60;
        long hours = time / 3600;
        DecimalFormat df = new DecimalFormat("00");
        return String.valueOf(hours) + ":" + df.format(minutes);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Flushes the installed cache so responses gathered on this screen reach disk.
        // getInstalled returns null when installation failed earlier, hence the check.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.flush();
        }
    }

    /**
     * Loads the project summary from the server. errorStringResId stays 0 unless there is no
     * connection, and onPostExecute checks it before looking at the success flag.
     */
    private class LoadSummary extends AsyncTask<Void, Void, Boolean> {

        int errorStringResId = 0;

        @Override
        protected Boolean doInBackground(Void... params) {

            // Uses the first account found. The account must be non-null, since its name is read
            // directly.
            Account account = AccountUtil.getAccountFirst(fragmentActivity);
            LocalUser localUser = new LocalUser(account.name, SyncUtils.getAccountName(account, fragmentActivity));
            AccountManager accountManager = (AccountManager) fragmentActivity.getSystemService(Context.ACCOUNT_SERVICE);

            // Builds the request client from the account's login info and its stored password.
            Requests baseRequest = new Requests(fragmentActivity, localUser, SyncUtils.getLoginInfoByAccount(account, fragmentActivity), accountManager.getPassword(account));

            // refresh the login first; if it fails, continue anyway
            try {
                baseRequest.refreshLogin(account);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mProject != null) {
                try {
                    // The raw response is saved through Helper.saveRequest under the project id,
                    // but only when it is non-empty. An empty body then fails in the JSON parse
                    // below, and the task returns false.
                    InputStream is = baseRequest.getProjectSummary(mProject);
                    String response = Utils.convertStreamToString(is);
                    if (!response.equalsIgnoreCase("")) {
                        Helper.saveRequest(mProject.getId(), fragmentActivity, response);
                    }

                    // The summary is expected as an object keyed by the project id. A missing key
                    // or field throws JSONException, which is only logged; the task returns false
                    // and no message is shown.
                    JSONObject jReport = new JSONObject(response).getJSONObject(mProject.getId());

                    time = jReport.getLong("time");
                    billableTime = jReport.getLong("billableTime");
                    effectiveTime = jReport.getLong("effectiveTime");
                    money = jReport.getDouble("money");
                    averagePricePerHour = jReport.getDouble("averagePricePerHour");
                    averageTime = jReport.getLong("averageTime");

                    return true;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NoInternetConnectionException exc) {
                    errorStringResId = R.string.noInternet;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            // The task can outlive the fragment, and touching views or resources after detach
            // would fail, so the result is dropped.
            if (!isAdded()) {
                return; // fragment is no longer attached
            }

            // The spinner is hidden whatever the outcome, including the error and failure paths.
            bag.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);

            // With no connection, the fields keep their previous text and the error is shown.
            if (errorStringResId != 0) {
                MessageBoxActivity.show(getActivity(), getResources().getString(errorStringResId));
                return;
            }

            // On failure without an error id, such as a JSON error, the views keep the text the
            // layout gave them.
            if (success) {
                reportTotalTimeText.setText(getHoursAndMinutes(time));
                reportTotalTimeDetail.setText(getHoursAndMinutes(averageTime));
                reportInvoicedTimeText.setText(getHoursAndMinutes(billableTime));
                // The billable share uses floating-point division: 2,700,000 of 3,600,000 ms gives
                // 75.0, shown as "75 %". A zero total shows "-  %" instead of dividing by zero.
                reportInvoicedTimeDetail.setText(time != 0 ?
                        df.format(((billableTime * (double) 100 / (double) time))) + " %" : "-  %");
                // Amounts use the pattern 00.00, so 5.5 becomes "05.50", followed by the currency
                // from Helper.getCurrency.
                reportForInvoicingText.setText(new DecimalFormat("00.00").format((money)) + " " + Helper.getCurrency(fragmentActivity));
                reportForInvoicingDetail.setText(new DecimalFormat("00.00").format((averagePricePerHour)) + " " + Helper.getCurrency(fragmentActivity));
                // The effective share uses long arithmetic, so the percentage is truncated before
                // formatting. For example, 1,000,000 of 3,000,000 ms gives 100,000,000 / 3,000,000
                // = 33, shown as "33 %".
                reportEffectiveTimeText.setText(time != 0 ?
                        df.format((effectiveTime * 100 / time)) + " %" : "-  %");
                reportEffectiveTimeDetail.setText(getHoursAndMinutes(effectiveTime));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!isAdded()) {
                return; // fragment is no longer attached
            }

            progress.setVisibility(View.VISIBLE);
            bag.setVisibility(View.GONE);
        }
    }
}
