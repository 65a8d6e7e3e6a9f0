/*
 * Checks the reports section of the main screen against the report API. The test signs in and
 * syncs, opens drawer position 4, waits for the project table to fill, and compares the shown
 * total with one computed from the server's user summary for the same month. It checks the trend
 * icons against the month before, then steps back a month and forward again with the arrow
 * buttons, checking the month label and the total each time.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The reports section: the month's totals from the report API and the tables, and the month
 * arrows.
 */
@Category(TimeTracking.class)
public class ReportsFragmentTest extends RecordsScreenTestBase {

    /**
     * Asks the server for the user's summary of the month at that offset (0 this month, -1 the one
     * before), turns that user's "time" from milliseconds into seconds and formats it as hours and
     * two-digit minutes. For example, 5,430,000 ms is 5430 s, which gives "1:30". A user missing
     * from the summary counts as 0 and gives "0:00".
     */
    private String totalFor(int month) throws Exception {
        String uid = Helper.getUserId(app);
        JSONObject totals = new JSONObject(Utils.convertStreamToString(AppTestSupport.requests(app, account)
                .getUserSummary(uid, Helper.getMonthWhereSequence(month, app))));
        long time = totals.has(uid) ? totals.getJSONObject(uid).getLong("time") / 1000 : 0;
        return (time / 3600) + ":" + String.format("%02d", time % 3600 / 60);
    }

    @Test
    public void showsTheMonthsTotalsAndTablesAndMovesByMonth() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        ReportsFragment reports = (ReportsFragment) openSection(4);
        assertEquals(Helper.getMonthReadable(0, app), text(host, R.id.date_definition));
        String expected = totalFor(0);
        // The tables fill once the loader has run, so the total is read only after the project
        // table has rows.
        waitFor(() -> ((LinearLayout) host.findViewById(R.id.project_table_content)).getChildCount() > 0);
        assertEquals(expected, text(host, R.id.reportTotalTimeText));
        // the seed's records fill the client and work-type tables too
        assertTrue(((LinearLayout) host.findViewById(R.id.customer_table_content)).getChildCount() > 0);
        assertTrue(((LinearLayout) host.findViewById(R.id.worktype_table_content)).getChildCount() > 0);
        // the trend against the month before
        boolean up = minutes(expected) > minutes(totalFor(-1));
        assertEquals(up ? View.VISIBLE : View.GONE, host.findViewById(R.id.iconUpReportTotalTimeText).getVisibility());
        assertEquals(up ? View.GONE : View.VISIBLE, host.findViewById(R.id.iconDownReportTotalTimeText).getVisibility());

        host.findViewById(R.id.leftDay).performClick();
        idle();
        assertEquals(Helper.getMonthReadable(-1, app), text(host, R.id.date_definition));
        String previous = totalFor(-1);
        waitFor(() -> ((LinearLayout) host.findViewById(R.id.project_table_content)).getChildCount() > 0);
        // An empty total text is taken as "0:00", the same as totalFor gives for a month with no
        // time.
        assertEquals(previous, text(host, R.id.reportTotalTimeText).isEmpty() ? "0:00" : text(host, R.id.reportTotalTimeText));

        host.findViewById(R.id.rightDay).performClick();
        idle();
        assertEquals(Helper.getMonthReadable(0, app), text(host, R.id.date_definition));
        waitFor(() -> ((LinearLayout) host.findViewById(R.id.project_table_content)).getChildCount() > 0);
        assertEquals(expected, text(host, R.id.reportTotalTimeText));
    }

    /**
     * Turns "h:mm" into total minutes, so "1:30" gives 90, and totals compare as numbers rather
     * than text ("10:00" sorts before "9:00" as a string).
     */
    private static int minutes(String hoursAndMinutes) {
        String[] parts = hoursAndMinutes.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }
}
