/*
 * Shows one user's figures for one month: total, billable and effective time, money and average
 * rate. Each figure has an up or down icon comparing it with the month before. Below them are
 * per-project, per-client and per-work-type tables, each ending in a totals row. onCreateView
 * binds the views, onActivityCreated reads the month offset from the arguments and starts
 * LoadSummary, whose doInBackground runs five report requests in sequence and resolves row ids to
 * names through the local content provider, storing results and per-section success flags in its
 * own fields. onPostExecute then fills the views from those fields, and the pull-to-refresh
 * spinner is borrowed from the enclosing ReportsFragment so each pull starts a new LoadSummary.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.api.LocalUser;
import eu.galrezo.primaerp.time.android.api.Requests;
import eu.galrezo.primaerp.time.android.beans.Login;
import eu.galrezo.primaerp.time.android.beans.ReportWrapper;
import eu.galrezo.primaerp.time.android.beans.ReportWrapperList;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.Utils;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.sync.NoInternetConnectionException;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import java.text.DecimalFormat;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsSummaryFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Captured in onAttach and used from the background task to look up names; onAttach runs
     * before onActivityCreated, which starts the first load, so it is set by then.
     */
    private ContentResolver mContentResolver;

    /**
     * Month offset taken from the "month" argument; the summary requests use it for the shown
     * month and the value minus one for the comparison month, both turned into a filter by
     * Helper.getMonthWhereSequence.
     */
    private int mMonthCounter;
    /**
     * Belongs to the enclosing ReportsFragment rather than to this layout; it stays null when
     * content_frame holds another fragment or one not yet added, and every use checks for null
     * first.
     */
    private SwipeRefreshLayout mRefreshLayout;
    private FragmentActivity fragmentActivity;

    /**
     * Two-digit whole-number pattern for the percentage texts, for example 75.0 formats as "75"
     * and 7.0 as "07".
     */
    private DecimalFormat df;
    /**
     * Assigned only in onPostExecute before any table row is built; newItemRow and newSummaryRow
     * rely on it being set by then.
     */
    private LayoutInflater mInflater;

    /**
     * Up and down icon pairs for the four headline figures; after a successful summary load
     * exactly one icon of each pair is visible.
     */
    private ImageView iconUpReportTotalTimeText;
    private ImageView iconDownReportTotalTimeText;
    private ImageView iconUpReportInvoicedTimeText;
    private ImageView iconDownReportInvoicedTimeText;
    private ImageView iconUpReportForInvoicingText;
    private ImageView iconDownReportForInvoicingText;
    private ImageView iconUpReportEffectiveTimeText;
    private ImageView iconDownReportEffectiveTimeText;
    private TextView userName;

    /**
     * Each headline figure has a main text and a detail text whose hints give the zero display
     * shown until data arrives.
     */
    private TextView reportTotalTimeText;
    private TextView reportTotalTimeDetail;
    private TextView reportInvoicedTimeText;
    private TextView reportInvoicedTimeDetail;
    private TextView reportForInvoicingText;
    private TextView reportForInvoicingDetail;
    private TextView reportEffectiveTimeText;
    private TextView reportEffectiveTimeDetail;

    /**
     * Row containers for the three breakdown tables; each onPostExecute clears them first so
     * repeated refreshes don't stack rows.
     */
    private LinearLayout worktypeTableContent;
    private LinearLayout projectTableContent;
    private LinearLayout customerTableContent;

    @Override
    public void onAttach(android.content.Context context) {
        super.onAttach(context);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_reports_summary, container, false);

        df = new DecimalFormat("00");
        fragmentActivity = getActivity();

        // Registers this fragment as the refresh listener of the parent ReportsFragment's swipe
        // layout, so a pull calls onRefresh here; the nested checks skip this when the fragment in
        // content_frame is of another type or not added.
        Fragment contentView = getFragmentManager().findFragmentById(R.id.content_frame);
        if (contentView != null) {
            if (contentView instanceof ReportsFragment) {
                if (contentView.isAdded()) {
                    mRefreshLayout = ((ReportsFragment) getFragmentManager().findFragmentById(R.id.content_frame)).getRefreshLayout();
                    mRefreshLayout.setOnRefreshListener(this);
                }
            }
        }

        userName = (TextView) view.findViewById(R.id.user_name);
        // The displayed user name is the "nick_name" preference, or an empty string when it is not
        // stored.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userName.setText(sp.getString("nick_name", ""));

        iconUpReportTotalTimeText = (ImageView) view
                .findViewById(R.id.iconUpReportTotalTimeText);
        iconDownReportTotalTimeText = (ImageView) view
                .findViewById(R.id.iconDownReportTotalTimeText);
        iconUpReportInvoicedTimeText = (ImageView) view
                .findViewById(R.id.iconUpReportInvoicedTimeText);
        iconDownReportInvoicedTimeText = (ImageView) view
                .findViewById(R.id.iconDownReportInvoicedTimeText);
        iconUpReportForInvoicingText = (ImageView) view
                .findViewById(R.id.iconUpReportForInvoicingText);
        iconDownReportForInvoicingText = (ImageView) view
                .findViewById(R.id.iconDownReportForInvoicingText);
        iconUpReportEffectiveTimeText = (ImageView) view
                .findViewById(R.id.iconUpReportEffectiveTimeText);
        iconDownReportEffectiveTimeText = (ImageView) view
                .findViewById(R.id.iconDownReportEffectiveTimeText);

        reportTotalTimeText = (TextView) view.findViewById(R.id.reportTotalTimeText);
        reportTotalTimeDetail = (TextView) view.findViewById(R.id.reportTotalTimeDetail);
        reportInvoicedTimeText = (TextView) view.findViewById(R.id.reportInvoicedTimeText);
        reportInvoicedTimeDetail = (TextView) view.findViewById(R.id.reportInvoicedTimeDetail);
        reportForInvoicingText = (TextView) view.findViewById(R.id.reportForInvoicingText);
        reportForInvoicingDetail = (TextView) view.findViewById(R.id.reportForInvoicingDetail);
        reportEffectiveTimeText = (TextView) view.findViewById(R.id.reportEffectiveTimeText);
        reportEffectiveTimeDetail = (TextView) view.findViewById(R.id.reportEffectiveTimeDetail);

        worktypeTableContent = (LinearLayout) view.findViewById(R.id.worktype_table_content);
        projectTableContent = (LinearLayout) view.findViewById(R.id.project_table_content);
        customerTableContent = (LinearLayout) view.findViewById(R.id.customer_table_content);

        // Hints only show while a text is empty, so these zero values stay visible until
        // onPostExecute writes real figures.
        reportTotalTimeText.setHint("0:00");
        reportTotalTimeDetail.setHint("0:00");
        reportInvoicedTimeText.setHint("0");
        reportInvoicedTimeDetail.setHint("0 %");
        // The currency from Helper.getCurrency is appended so the zero hints read like the
        // formatted amounts that replace them.
        reportForInvoicingText.setHint("0 " + Helper.getCurrency(fragmentActivity));
        reportForInvoicingDetail.setHint("0 " + Helper.getCurrency(fragmentActivity));
        reportEffectiveTimeText.setHint("0 %");
        reportEffectiveTimeDetail.setHint("0:00");

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment has to be created with an arguments bundle, since getInt is called on it
        // directly; a bundle without "month" yields 0.
        Bundle b = getArguments();
        mMonthCounter = b.getInt("month");

        // First load; later loads come from onRefresh.
        new LoadSummary().execute();
    }

    /**
     * Background loader; each execution is a fresh instance, so every run starts with zero
     * figures, null table lists and false flags.
     */
    private class LoadSummary extends AsyncTask<Void, Void, Boolean> {
        /**
         * Non-zero only after some request reported no internet connection; onPostExecute then
         * shows that message instead of any data.
         */
        private int errorStringResId = 0;
        long effectiveTime, billableTime, time;
        /**
         * Previous-month figures; when that request fails they stay 0, so the trend icons compare
         * against zero.
         */
        long effectiveTimeLast, billableTimeLast, timeLast;
        long averageTime, averageTimeLast;
        double money, moneyLast;
        double averagePricePerHour, averagePricePerHourLast;
        /**
         * Each flag turns true only once its section has parsed completely; onPostExecute fills
         * only the sections whose flag is set.
         */
        boolean summary, projectTable, activityTable, clientTable;

        ReportWrapperList projectTableData;
        ReportWrapperList activityTableData;
        ReportWrapperList clientTableData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Starts the spinner on the main thread before the requests run; skipped when no swipe
            // layout was found.
            if (mRefreshLayout != null) {
                mRefreshLayout.setRefreshing(true);
            }
        }

        public LoadSummary() {
            summary = false;
            projectTable = false;
            activityTable = false;
            clientTable = false;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The first account from AccountUtil supplies the email, instance name, stored login
            // info and password that build the Requests client used for all five calls.
            Account account = AccountUtil.getAccountFirst(fragmentActivity);
            String email = account.name;
            String instance = SyncUtils.getAccountName(account, fragmentActivity);
            LocalUser user = new LocalUser(email, instance);
            AccountManager am = (AccountManager) fragmentActivity.getSystemService(Context.ACCOUNT_SERVICE);
            Login login = SyncUtils.getLoginInfoByAccount(account, fragmentActivity);
            String pw = am.getPassword(account);
            Requests r = new Requests(fragmentActivity, user, login, pw);
            // A failed login refresh is only printed; the requests below still run and their
            // failures are handled section by section.
            try {
                r.refreshLogin(account);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String uid = Helper.getUserId(fragmentActivity);
            // Filter for the shown month; the same helper with mMonthCounter - 1 builds the
            // comparison month's filter below.
            String where = Helper.getMonthWhereSequence(mMonthCounter, fragmentActivity);
            String summaryResult;
            try {
                // The response is a JSON object keyed by the user id whose value holds the six
                // figures read here; a missing key or field throws JSONException and leaves
                // summary false.
                summaryResult = Utils.convertStreamToString(r.getUserSummary(uid, where));
                JSONObject jobject = new JSONObject(summaryResult);
                JSONObject userResult = jobject.getJSONObject(uid);

                time = userResult.getLong("time");
                billableTime = userResult.getLong("billableTime");
                effectiveTime = userResult.getLong("effectiveTime");
                money = userResult.getDouble("money");
                averagePricePerHour = userResult.getDouble("averagePricePerHour");
                averageTime = userResult.getLong("averageTime");

                summary = true;
            } catch (JSONException e) {
                e.printStackTrace();
                summary = false;
            } catch (NoInternetConnectionException e) {
                errorStringResId = R.string.noInternet;
            }

            // previous month, used for the up/down trend icons
            try {
                // Same request and parsing for the previous month; it sets no flag, and a failure
                // leaves the *Last fields at 0.
                summaryResult = Utils.convertStreamToString(r.getUserSummary(uid, Helper.getMonthWhereSequence(mMonthCounter - 1, fragmentActivity)));
                JSONObject jobject = new JSONObject(summaryResult);
                JSONObject userResult = jobject.getJSONObject(uid);

                timeLast = userResult.getLong("time");
                billableTimeLast = userResult.getLong("billableTime");
                effectiveTimeLast = userResult.getLong("effectiveTime");
                moneyLast = userResult.getDouble("money");
                averagePricePerHourLast = userResult.getDouble("averagePricePerHour");
                averageTimeLast = userResult.getLong("averageTime");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NoInternetConnectionException e) {
                errorStringResId = R.string.noInternet;
            }

            // Format string with four %s placeholders handed to getUserReportUniversal; its
            // summary parameter groups the totals by project id, and the two later strings differ
            // only in grouping by client id and by work type id.
            String filter = "https://%s.api.worklog.example/v1/time/reports/readtotals?$filter=(user/id+eq+'%s'+and+%s)&summary=project/id;&token=%s";
            try {
                String summaryProjects;
                summaryProjects = Utils.convertStreamToString(r.getUserReportUniversal(uid, Helper.getMonthWhereSequence(mMonthCounter, fragmentActivity), filter));
                JSONObject jobject = new JSONObject(summaryProjects);
                // Each key of the response is a project id whose value holds that project's
                // totals; rows are added in the order keys() yields them.
                Iterator<?> keys = jobject.keys();
                ReportWrapperList list = new ReportWrapperList();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Looks the name up in the local provider on this background thread; an id
                    // with no stored row is shown as "-".
                    String name = getProjectName(key);
                    JSONObject obj = jobject.getJSONObject(key);

                    ReportWrapper reportWrapper = new ReportWrapper();

                    reportWrapper.setName(name == null ? "-" : name);
                    reportWrapper.setTime(obj.getLong("time"));
                    reportWrapper.setBillableTime(obj.getLong("billableTime"));
                    reportWrapper.setEffectiveTime(obj.getLong("effectiveTime"));
                    reportWrapper.setMoney(obj.getDouble("money"));
                    reportWrapper.setAveragePricePerHour(obj.getDouble("averagePricePerHour"));
                    reportWrapper.setAverageTime(obj.getLong("averageTime"));

                    list.add(reportWrapper);
                }

                // Assigned only after the loop has finished, so a JSONException part way through
                // leaves the list null and the flag false instead of a partial table.
                projectTableData = list;

                projectTable = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NoInternetConnectionException e) {
                errorStringResId = R.string.noInternet;
            }

            // Same parsing as the project table, but the keys are client ids resolved through the
            // clients table.
            filter = "https://%s.api.worklog.example/v1/time/reports/readtotals?$filter=(user/id+eq+'%s'+and+%s)&summary=project/client/id;&token=%s";
            try {
                String summaryClients;
                summaryClients = Utils.convertStreamToString(r.getUserReportUniversal(uid, Helper.getMonthWhereSequence(mMonthCounter, fragmentActivity), filter));
                JSONObject jobject = new JSONObject(summaryClients);
                Iterator<?> keys = jobject.keys();
                ReportWrapperList list = new ReportWrapperList();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String name = getClientName(key);
                    JSONObject obj = jobject.getJSONObject(key);

                    ReportWrapper reportWrapper = new ReportWrapper();

                    reportWrapper.setName(name == null ? "-" : name);
                    reportWrapper.setTime(obj.getLong("time"));
                    reportWrapper.setBillableTime(obj.getLong("billableTime"));
                    reportWrapper.setEffectiveTime(obj.getLong("effectiveTime"));
                    reportWrapper.setMoney(obj.getDouble("money"));
                    reportWrapper.setAveragePricePerHour(obj.getDouble("averagePricePerHour"));
                    reportWrapper.setAverageTime(obj.getLong("averageTime"));

                    list.add(reportWrapper);
                }

                clientTableData = list;

                clientTable = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NoInternetConnectionException e) {
                errorStringResId = R.string.noInternet;
            }

            // Same parsing again, with work type ids resolved through the work types table; the
            // result fills the worktype table.
            filter = "https://%s.api.worklog.example/v1/time/reports/readtotals?$filter=(user/id+eq+'%s'+and+%s)&summary=workType/id;&token=%s";
            try {
                String summaryActivities;
                summaryActivities = Utils.convertStreamToString(r.getUserReportUniversal(uid, Helper.getMonthWhereSequence(mMonthCounter, fragmentActivity), filter));
                JSONObject jobject = new JSONObject(summaryActivities);
                Iterator<?> keys = jobject.keys();
                ReportWrapperList list = new ReportWrapperList();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    String name = getWorkTypeName(key);
                    JSONObject obj = jobject.getJSONObject(key);

                    ReportWrapper reportWrapper = new ReportWrapper();

                    reportWrapper.setName(name == null ? "-" : name);
                    reportWrapper.setTime(obj.getLong("time"));
                    reportWrapper.setBillableTime(obj.getLong("billableTime"));
                    reportWrapper.setEffectiveTime(obj.getLong("effectiveTime"));
                    reportWrapper.setMoney(obj.getDouble("money"));
                    reportWrapper.setAveragePricePerHour(obj.getDouble("averagePricePerHour"));
                    reportWrapper.setAverageTime(obj.getLong("averageTime"));

                    list.add(reportWrapper);
                }

                activityTableData = list;

                activityTable = true;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NoInternetConnectionException e) {
                errorStringResId = R.string.noInternet;
            }
            // Always true; success is carried by the flags and errorStringResId, and onPostExecute
            // does not read this value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The spinner belongs to the enclosing ReportsFragment, so it is stopped even when
            // this fragment is gone.
            if (mRefreshLayout != null) {
                mRefreshLayout.setRefreshing(false);
            }

            // The view updates below and getResources need an attached fragment, so a task that
            // finishes after the fragment was removed stops here.
            if (!isAdded()) {
                return;
            }

            // Cleared before the error check, so after a connection error the tables show nothing
            // rather than the previous refresh's rows.
            worktypeTableContent.removeAllViews();
            projectTableContent.removeAllViews();
            customerTableContent.removeAllViews();

            // A connection failure in any one of the five requests hides all data, including
            // sections that did load.
            if (errorStringResId != 0) {
                MessageBoxActivity.show(getActivity(),
                        getResources().getString(errorStringResId));
            } else {
                // The inflater comes from the activity and is kept in the field that the row
                // builders read.
                mInflater = (LayoutInflater) fragmentActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // When the summary did not parse, the headline texts and icons keep whatever they
                // showed before.
                if (summary) {
                    reportTotalTimeText.setText(getHoursAndMinutes(time));
                    reportTotalTimeDetail.setText(getHoursAndMinutes(averageTime));
                    reportInvoicedTimeText.setText(getHoursAndMinutes(billableTime));
                    // Skipped when time is 0 to avoid dividing by zero; e.g. billableTime
                    // 10,800,000 ms over time 14,400,000 ms gives 75.0, shown as "75 %".
                    if (time != 0) {
                        reportInvoicedTimeDetail.setText(String.valueOf(df.format((100 * (double) billableTime / (double) time)))
                                + " %");
                    }
                    // "00.00" pads to at least two integer digits and exactly two decimals: 5.5
                    // becomes "05.50" and 1234.567 becomes "1234.57".
                    reportForInvoicingText.setText(new DecimalFormat("00.00").format(money)
                            + " " + Helper.getCurrency(fragmentActivity));
                    reportForInvoicingDetail.setText(new DecimalFormat("00.00").format(averagePricePerHour)
                            + " " + Helper.getCurrency(fragmentActivity));
                    // Effective share of total time, also skipped when time is 0, which leaves the
                    // earlier text or hint in place.
                    if (time != 0) {
                        reportEffectiveTimeText.setText(String.valueOf(df.format((100 * effectiveTime / time)))
                                + " %");
                    }
                    reportEffectiveTimeDetail.setText(getHoursAndMinutes(effectiveTime));

                    // Up shows only when the current value is strictly greater than last month's;
                    // equal values, such as 10 hours in both months, show the down icon.
                    iconDownReportTotalTimeText.setVisibility(time > timeLast ? View.GONE : View.VISIBLE);
                    iconUpReportTotalTimeText.setVisibility(time > timeLast ? View.VISIBLE : View.GONE);

                    iconDownReportInvoicedTimeText.setVisibility(billableTime > billableTimeLast ? View.GONE : View.VISIBLE);
                    iconUpReportInvoicedTimeText.setVisibility(billableTime > billableTimeLast ? View.VISIBLE : View.GONE);

                    iconDownReportForInvoicingText.setVisibility(money > moneyLast ? View.GONE : View.VISIBLE);
                    iconUpReportForInvoicingText.setVisibility(money > moneyLast ? View.VISIBLE : View.GONE);

                    iconDownReportEffectiveTimeText.setVisibility(effectiveTime > effectiveTimeLast ? View.GONE : View.VISIBLE);
                    iconUpReportEffectiveTimeText.setVisibility(effectiveTime > effectiveTimeLast ? View.VISIBLE : View.GONE);
                }

                // Each row shows time / billable time and money, while the running sums become a
                // final totals row; an empty list still gets that row with "0:00 / 0:00" and
                // "00.00" plus currency.
                if (projectTable && (projectTableData != null)) {
                    long totalTime = 0;
                    long totalBillableTime = 0;
                    double totalMoney = 0;
                    for (ReportWrapper data : projectTableData) {
                        totalTime += data.getTime();
                        totalBillableTime += data.getBillableTime();
                        totalMoney += data.getMoney();
                        projectTableContent.addView(newItemRow(String.valueOf(data.getName()),
                                getHoursAndMinutes(data.getTime()),
                                getHoursAndMinutes(data.getBillableTime()),
                                new DecimalFormat("00.00").format(data.getMoney())
                                        + " " + Helper.getCurrency(fragmentActivity)));
                    }
                    projectTableContent.addView(newSummaryRow(getHoursAndMinutes(totalTime), getHoursAndMinutes(totalBillableTime), new DecimalFormat("00.00").format(totalMoney) + " " + Helper.getCurrency(fragmentActivity)));
                }

                // Same table building as for projects, written into the worktype container.
                if (activityTable && (activityTableData != null)) {
                    long totalTime = 0;
                    long totalBillableTime = 0;
                    double totalMoney = 0;
                    for (ReportWrapper data : activityTableData) {
                        totalTime += data.getTime();
                        totalBillableTime += data.getBillableTime();
                        totalMoney += data.getMoney();
                        worktypeTableContent.addView(newItemRow(String.valueOf(data.getName()),
                                getHoursAndMinutes(data.getTime()),
                                getHoursAndMinutes(data.getBillableTime()),
                                new DecimalFormat("00.00").format(data.getMoney())
                                        + " " + Helper.getCurrency(fragmentActivity)));
                    }
                    worktypeTableContent.addView(newSummaryRow(getHoursAndMinutes(totalTime), getHoursAndMinutes(totalBillableTime), new DecimalFormat("00.00").format(totalMoney) + " " + Helper.getCurrency(fragmentActivity)));
                }

                // Same table building again, written into the customer container from the client
                // list.
                if (clientTable && (clientTableData != null)) {
                    long totalTime = 0;
                    long totalBillableTime = 0;
                    double totalMoney = 0;
                    for (ReportWrapper data : clientTableData) {
                        totalTime += data.getTime();
                        totalBillableTime += data.getBillableTime();
                        totalMoney += data.getMoney();
                        customerTableContent.addView(newItemRow(String.valueOf(data.getName()),
                                getHoursAndMinutes(data.getTime()),
                                getHoursAndMinutes(data.getBillableTime()),
                                new DecimalFormat("00.00").format(data.getMoney())
                                        + " " + Helper.getCurrency(fragmentActivity)));
                    }
                    customerTableContent.addView(newSummaryRow(getHoursAndMinutes(totalTime), getHoursAndMinutes(totalBillableTime), new DecimalFormat("00.00").format(totalMoney) + " " + Helper.getCurrency(fragmentActivity)));
                }
            }
        }
    }

    /**
     * Inflates one table row without a parent for the caller to add; the time column joins both
     * durations, for example "3:30 / 2:15".
     */
    private View newItemRow(String name, String time, String billableHours, String money) {
        View view = mInflater.inflate(R.layout.activity_reports_summary_item, null);

        TextView txtName = (TextView) view.findViewById(R.id.name);
        TextView txtTime = (TextView) view.findViewById(R.id.time);
        TextView txtPrice = (TextView) view.findViewById(R.id.price);

        txtName.setText(name);
        txtTime.setText(time + " / " + billableHours);
        txtPrice.setText(money);

        return view;
    }

    /**
     * Totals row built like newItemRow, but from a separate layout and without a name column.
     */
    private View newSummaryRow(String time, String billableHours, String money) {
        View view = mInflater.inflate(R.layout.activity_reports_summary_total, null);

        TextView txtTime = (TextView) view.findViewById(R.id.time);
        TextView txtPrice = (TextView) view.findViewById(R.id.price);

        txtTime.setText(time + " / " + billableHours);
        txtPrice.setText(money);

        return view;
    }

    /**
     * Builds an icon view from a drawable resource with 2 pixels of padding on the left and right.
     */
    private ImageView newImage(int res) {
        ImageView img = new ImageView(getActivity());
        img.setImageResource(res);
        img.setPadding(2, 0, 2, 0);

        return img;
    }

    /**
     * Converts milliseconds to hours:minutes, dropping leftover seconds and not wrapping hours at
     * 24: 5,400,000 ms is 5400 s, so "1:30"; 90,061,000 ms is 90,061 s, so 25 hours and 61 s,
     * giving "25:01".
     */
    private String getHoursAndMinutes(long milis) {
        long seconds = milis / 1000;
        long minutes = seconds % 3600 / 60;
        long hours = seconds / 3600;
        return String.valueOf(hours) + ":" + new DecimalFormat("00").format(minutes);
    }

    @Override
    public void onRefresh() {
        new LoadSummary().execute();
    }

    /**
     * These three lookups differ only in which provider table they query through getNameFromDb.
     */
    private String getProjectName(String id) {
        return getNameFromDb(MegaProvider.CONTENT_URI_PROJECTS, id);
    }

    private String getClientName(String id) {
        return getNameFromDb(MegaProvider.CONTENT_URI_CLIENTS, id);
    }

    private String getWorkTypeName(String id) {
        return getNameFromDb(MegaProvider.CONTENT_URI_WORK_TYPES, id);
    }

    /**
     * Passes id as a selection argument against the id column and returns the name from the first
     * matching row, or null when the cursor is null or empty; the cursor is closed on both paths.
     */
    private String getNameFromDb(Uri uri, String id) {
        Cursor cursor = mContentResolver.query(
                uri,
                new String[] {DatabaseHelper.COLUMN_NAME},
                DatabaseHelper.COLUMN_ID + " = ?",
                new String[] {id},
                null
        );

        if (cursor != null && cursor.moveToFirst()) {
            String name = cursor.getString(
                    cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_NAME)
            );
            cursor.close();
            return name;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }
}
