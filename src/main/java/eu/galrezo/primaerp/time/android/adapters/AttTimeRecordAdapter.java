/*
 * Binds each time record row of a day list. It rebuilds a TimeRecord from the cursor, shows its
 * work type, duration and start and stop times, and routes a tap on the row's front view to record
 * editing. The column indexes it reads follow the projection built in TimeRecordsFragment. Each
 * bound record may also add a Summaries entry holding its project id, price, duration and billable
 * flag, unless summary.contains reports its id.
 */
package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.popup.PopUpActivity;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.common.Helper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AttTimeRecordAdapter extends CursorAdapter{

    private LayoutInflater mInflater;
    /**
     * Static, so every adapter instance shares it, and each new instance replaces it with an empty
     * list.
     */
    public static List<ItemVisible> items;
    private List<Summaries> summary;

    public AttTimeRecordAdapter(Context context, Cursor c) {
        super(context, c, 0);

        mInflater = LayoutInflater.from(context);
        items = new ArrayList<ItemVisible>();
        summary = new SummaryList();
    }

    public void bindView(View view, final Context context, Cursor cursor) {
        // On a closed cursor binding is skipped, leaving the view as it was.
        if (!cursor.isClosed()) {
            // Index 4 is the record's JSON, and 9 to 11 are the work type, task and project names
            // from the joined tables.
            final TimeRecord t = new TimeRecordsFactory(cursor.getString(4), cursor.getString(9), cursor.getString(10),cursor.getString(11)).getTimeRecordFromJSON();
            t.setState(cursor.getString(12));
            t.setPrice(cursor.getFloat(5));
            view.setTag(t);

            // Index 8 is the project id; a null id is recorded under the string "null".
            if (!cursor.isNull(8)) {
                if (!summary.contains(t.getId())) {
                    summary.add(new Summaries(cursor.getString(8), cursor.getFloat(5), cursor.getLong(6), t.isBillable(),t.getId()));
                }
            } else {
                if (!summary.contains(t.getId())) {
                    summary.add(new Summaries("null",cursor.getFloat(5),cursor.getLong(6),t.isBillable(), t.getId()));
                }
            }

            final View front = view.findViewById(R.id.front);

            final TextView activity = (TextView) view.findViewById(R.id.activity);
            TextView spendTime = (TextView) view.findViewById(R.id.project_spend_time);
            TextView start = (TextView) view.findViewById(R.id.start);
            TextView stop = (TextView) view.findViewById(R.id.stop);

            // Duration is in milliseconds: 5,430,000 ms gives 5430 s, h = 1 and m = 1830 / 60 =
            // 30, shown as "1:30". Minutes are padded to two digits; hours are not.
            long duration = t.getDuration() / 1000;

            long h = (duration / 3600);
            long m = (duration % 3600) / 60;
            String time = new DecimalFormat("00").format(m);

            String duration_timer = String.valueOf(h)+":"+time;

            spendTime.setText(duration_timer);

            if(t.getWorkType() != null)
                activity.setText(t.getWorkType().getName());
            else
                activity.setText("–");


            // The tag lets the click listener read the record back from the clicked view.
            front.setTag(t);

            start.setText(Helper.getTime(t.getStartInLong(),context));
            stop.setText(Helper.getTime(t.getStopInLong(),context));

            // Inside PopUpActivity, a tap switches to the editing fragment in place; from any
            // other context, it starts PopUpActivity with the record and the editation request
            // code.
            if (context instanceof PopUpActivity) {
                front.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((PopUpActivity)context).setTimeRecord((TimeRecord)v.getTag());
                        ((PopUpActivity)context).shiftFragment(PopUpActivity.FRAGMENT_TYPE_RECORD_EDITATION,true);
                    }
                });
            }
            else
            {
                front.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent i = new Intent(context, PopUpActivity.class);
                        i.putExtra(PopUpActivity.TIMERECORD_OBJECT,t);
                        i.putExtra("request",PopUpActivity.TIMERECORD_EDITATION_REQUEST);
                        // launch activity
                        context.startActivity(i);
                    }
                });
            }


        }
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater
                .inflate(R.layout.activity_dashboard_item, parent, false);
    }
}
