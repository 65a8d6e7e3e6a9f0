/*
 * Moves the start of the dialog's impulse earlier by one of nine fixed offsets, from 5 to 180
 * minutes, and previews the result. startDateTime keeps the original start, and newTime is the
 * candidate that onClick computes and updateTime displays. For a TimeRecord the preview is the
 * duration up to the activity's stop time; for any other impulse it is a running chronometer from
 * the new start. Only the OK button writes newTime back to the activity, while back leaves the
 * start untouched.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.widgets.PrimaChronometer;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class RecordDialogAddTimeFragment extends Fragment implements View.OnClickListener{
    private RecordDialogActivity activity;
    private DateFormat timeFormat;
    private DateFormat dateFormat;
    private Date startDate;
    /**
     * The candidate start in epoch milliseconds, shown by updateTime and saved by OK.
     */
    private long newTime;
    /**
     * The original start, which is never changed after onCreateView; each offset is measured from
     * it.
     */
    private Long startDateTime;
    private ImageView btnBack;
    private TextView originalTimeText;
    private TextView originalDateText;
    private TextView duration;
    /**
     * True when the impulse is a TimeRecord. That selects the fixed duration display over the live
     * chronometer.
     */
    private boolean mIsTimeRecord;
    private TextView add5;
    private TextView add10;
    private TextView add15;
    private TextView add30;
    private TextView add60;
    private TextView add90;
    private TextView add120;
    private TextView add150;
    private TextView add180;
    private Button btnOK;

    private PrimaChronometer stopWatchChronometer;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.fragment_record_dialog_add_time, null);
        activity = (RecordDialogActivity) getActivity();
        mIsTimeRecord = activity.getImpulse() instanceof TimeRecord;
        stopWatchChronometer = (PrimaChronometer) view.findViewById(R.id.stopWatchChronometer);
        duration = (TextView) view.findViewById(R.id.duration);
        btnBack = (ImageView) view.findViewById(R.id.btnBack);
        timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        dateFormat = android.text.format.DateFormat.getDateFormat(activity);
        originalTimeText = (TextView) view.findViewById(R.id.originalTimeText);
        originalDateText = (TextView) view.findViewById(R.id.originalDateText);

        add5 = (TextView) view.findViewById(R.id.add5);
        add10 = (TextView) view.findViewById(R.id.add10);
        add15 = (TextView) view.findViewById(R.id.add15);
        add30 = (TextView) view.findViewById(R.id.add30);
        add60 = (TextView) view.findViewById(R.id.add60);
        add90 = (TextView) view.findViewById(R.id.add90);
        add120 = (TextView) view.findViewById(R.id.add120);
        add150 = (TextView) view.findViewById(R.id.add150);
        add180 = (TextView) view.findViewById(R.id.add180);

        add5.setOnClickListener(this);
        add10.setOnClickListener(this);
        add15.setOnClickListener(this);
        add30.setOnClickListener(this);
        add60.setOnClickListener(this);
        add90.setOnClickListener(this);
        add120.setOnClickListener(this);
        add150.setOnClickListener(this);
        add180.setOnClickListener(this);

        // Both values start equal to the activity's start time, so pressing OK before choosing an
        // offset keeps the start as it was.
        startDate = new Date(activity.getStartTime());
        startDateTime = startDate.getTime();
        newTime = startDateTime;

        if(mIsTimeRecord) {
            stopWatchChronometer.setVisibility(View.GONE);
            duration.setVisibility(View.VISIBLE);
        } else {
            stopWatchChronometer.setVisibility(View.VISIBLE);
            duration.setVisibility(View.GONE);
        }
        // Shows the unchanged start once before any offset is chosen.
        updateTime();
        btnOK = (Button) view.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen start reaches the activity only here; back discards it.
                activity.setStartTime(newTime);
                activity.refresh();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.refresh();
            }
        });
        return view;
    }

    private void updateTime() {
        Date date = new Date(newTime);
        this.originalTimeText.setText(timeFormat.format(date));
        this.originalDateText.setText(dateFormat.format(date));
        if(!mIsTimeRecord) {
            // The chronometer is restarted from the new start, so it shows the time elapsed since
            // then.
            stopWatchChronometer.setStartTime(newTime);
            stopWatchChronometer.start();
        } else {
            // The whole seconds between stop and the new start are split into hours and minutes,
            // and any leftover seconds are dropped. For example, a stop at 10:00 and a start at
            // 08:25 give 5700 s, so hours is 1, minutes is 35, and the text is "1:35".
            long timeDiff = (activity.getStopTime() - newTime) / 1000;
            long hours = timeDiff / 3600;
            long minutes = (timeDiff % 3600) / 60;
            duration.setText(String.valueOf(hours) + ":" + new DecimalFormat("00").format(minutes));
        }
    }

    @Override
    public void onClick(View v) {
        // The candidate is reset to the original start first, so offsets replace each other rather
        // than add up. Tapping 30 after 15 gives 30 minutes earlier, not 45.
        newTime = startDateTime;
        switch (v.getId()) {
            case R.id.add5: {
                // 5 * 60 * 1000 = 300000 ms. The largest offset, 180 minutes, is 10800000 ms,
                // which still fits in int arithmetic.
                newTime = newTime - (5 * 60 * 1000);
                break;
            }
            case R.id.add10: {
                newTime = newTime - (10 * 60 * 1000);
                break;
            }
            case R.id.add15: {
                newTime = newTime - (15 * 60 * 1000);
                break;
            }
            case R.id.add30: {
                newTime = newTime - (30 * 60 * 1000);
                break;
            }
            case R.id.add60: {
                newTime = newTime - (60 * 60 * 1000);
                break;
            }
            case R.id.add90: {
                newTime = newTime - (90 * 60 * 1000);
                break;
            }
            case R.id.add120: {
                newTime = newTime - (120 * 60 * 1000);
                break;
            }
            case R.id.add150: {
                newTime = newTime - (150 * 60 * 1000);
                break;
            }
            case R.id.add180: {
                newTime = newTime - (180 * 60 * 1000);
                break;
            }
        }

        // Every bubble is reset before the tapped one gets the border, so exactly one offset
        // appears selected.
        add5.setBackgroundResource(R.drawable.bubble);
        add10.setBackgroundResource(R.drawable.bubble);
        add15.setBackgroundResource(R.drawable.bubble);
        add30.setBackgroundResource(R.drawable.bubble);
        add60.setBackgroundResource(R.drawable.bubble);
        add90.setBackgroundResource(R.drawable.bubble);
        add120.setBackgroundResource(R.drawable.bubble);
        add150.setBackgroundResource(R.drawable.bubble);
        add180.setBackgroundResource(R.drawable.bubble);
        v.setBackgroundResource(R.drawable.bubble_border);

        updateTime();
    }
}
