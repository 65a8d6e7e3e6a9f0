/*
 * Sets a record's finish to its start plus one of nine preset durations, from 5 to 180 minutes,
 * and writes it to the hosting RecordDialogActivity on OK. onCreateView reads the start time,
 * registers the fragment itself as click listener of every preset, and shows either the duration
 * text for a TimeRecord or the chronometer otherwise. Each preset click recomputes newTime from
 * the start, highlights the pressed bubble and redraws the duration through updateTime. OK stores
 * newTime as the stop time and calls refresh; Back only calls refresh.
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

public class RecordDialogSetDurationFragment extends Fragment implements View.OnClickListener {
    private RecordDialogActivity activity;
    private PrimaChronometer stopWatchChronometer;
    private TextView originalTimeText;
    private TextView originalDateText;
    private Date startDate;
    private Long startDateTime;
    /**
     * Pending stop time in epoch milliseconds; it starts equal to the start time, so OK without a
     * preset gives a zero duration.
     */
    private long newTime;
    private DateFormat time;
    private DateFormat date;
    private Button btnOK;
    private ImageView btnBack;
    private TextView duration;
    /**
     * True when the impulse is a TimeRecord; it decides whether the duration text or the
     * chronometer is visible.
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

    public RecordDialogSetDurationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the layout for this fragment
        View view = layoutInflater.inflate(R.layout.fragment_record_dialog_set_duration,null);

        // Requires a RecordDialogActivity host; the cast throws otherwise.
        activity = (RecordDialogActivity) getActivity();
        mIsTimeRecord = (activity.getImpulse() instanceof TimeRecord);
        stopWatchChronometer = (PrimaChronometer) view.findViewById(R.id.stopWatchChronometer);
        duration = (TextView) view.findViewById(R.id.duration);
        btnBack = (ImageView) view.findViewById(R.id.btnBack);
        time = android.text.format.DateFormat.getTimeFormat(activity);
        date = android.text.format.DateFormat.getDateFormat(activity);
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

        // Read without the getStartTimeClassic null check that the date and time fragments use.
        startDate = new Date(activity.getStartTime());

        startDateTime = startDate.getTime();

        newTime = startDateTime;

        if (mIsTimeRecord) {
            stopWatchChronometer.setVisibility(View.GONE);
            duration.setVisibility(View.VISIBLE);
        } else {
            stopWatchChronometer.setVisibility(View.VISIBLE);
            duration.setVisibility(View.GONE);
        }

        // Draws the initial 0:00 duration, since newTime still equals the start.
        updateTime();

        btnOK = (Button) view.findViewById(R.id.btnOK);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the stop time is written; the start is left as it is.
                activity.setStopTime(newTime);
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
        // Shows the duration as hours:minutes
        long timePart = (newTime - activity.getStartTime()) / 1000;
        long hours = timePart / 3600;
        timePart = timePart % 3600;
        long minutes = timePart / 60;
        // Minutes are padded to two digits; hours are neither padded nor capped.
        DecimalFormat minuteFormat = new DecimalFormat("00");
        duration.setText(hours + ":" + minuteFormat.format(minutes));
    }


    @Override
    public void onClick(View v) {
        newTime = startDateTime;  // Always base minute addition from current record start time.
        // Presets replace rather than add up: pressing 30 and then 15 leaves 15 minutes.
        switch (v.getId()) {
            case R.id.add5:
                // These products are int arithmetic; the largest, 180 minutes, is 10 800 000 ms,
                // well inside int range before widening to long.
                newTime += (5 * 60 * 1000);
                break;
            case R.id.add10:
                newTime += (10 * 60 * 1000);
                break;
            case R.id.add15:
                newTime += (15 * 60 * 1000);
                break;
            case R.id.add30:
                newTime += (30 * 60 * 1000);
                break;
            case R.id.add60:
                newTime += (60 * 60 * 1000);
                break;
            case R.id.add90:
                newTime += (90 * 60 * 1000);
                break;
            case R.id.add120:
                newTime += (120 * 60 * 1000);
                break;
            case R.id.add150:
                newTime += (150 * 60 * 1000);
                break;
            case R.id.add180:
                newTime += (180 * 60 * 1000);
                break;
        }

        // All bubbles are reset before the pressed one gets the border, so exactly one preset is
        // highlighted.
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
