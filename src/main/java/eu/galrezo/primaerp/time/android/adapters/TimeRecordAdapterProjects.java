/*
 * Binds time-record cursor rows into swipeable list items for a project's record list, optionally
 * grouped under day headers. bindView parses each row into a TimeRecord and fills in its colour,
 * time, price, task and activity. It then wires a tap on the front panel to open the record
 * dialog, and the edit, add and start buttons to open it in their own modes. A long press slides
 * the front panel away to show these buttons. The static items list remembers the open row so that
 * rebinding keeps it open until onScrolled empties the list.
 */
package eu.galrezo.primaerp.time.android.adapters;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.RecordDialogActivity;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.PrimaDate;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class TimeRecordAdapterProjects extends CursorAdapter {

    /**
     * The extra key used when opening an existing record for viewing or editing; add and start use
     * "TimeRecordTemplate" instead.
     */
    protected static final String TIME_RECORD = "TimeRecord";
    private LayoutInflater mInflater;

    /**
     * When false, every row's day header is hidden.
     */
    private boolean headers = false;

    /**
     * Static and so shared by all instances; each constructor replaces it with a new empty list.
     */
    public static List<ItemVisible> items;

    public TimeRecordAdapterProjects(Context context, Cursor cursor) {
        super(context, cursor, 0);
        mInflater = LayoutInflater.from(context);
        items = new ArrayList<ItemVisible>();
    }

    /**
     * The daily argument is not read; only headers changes behaviour.
     */
    public TimeRecordAdapterProjects(Context context, Cursor c, boolean headers, boolean daily) {
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
        this.headers = headers;
        items = new ArrayList<ItemVisible>();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.activity_project_detail_timerecord_item, parent, false);
    }

    @Override
    public void bindView(final View view, final Context theContext, final Cursor cursor) {
        // Reads the same column layout as the dashboard adapter: columns 4, 9, 10, 11 and 13 go to
        // the factory, state comes from 12, price from 5, and column 7 holds the start time used
        // for headers.
        TimeRecordsFactory trf = new TimeRecordsFactory(cursor.getString(4), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(13));
        final TimeRecord timeRecord = trf.getTimeRecordFromJSON();
        timeRecord.setState(cursor.getString(12));
        timeRecord.setPrice(cursor.getFloat(5));

        View header = view.findViewById(R.id.header);
        TextView day = (TextView)header.findViewById(R.id.day);
        final View front = view.findViewById(R.id.front);
        View back = view.findViewById(R.id.back);

        final ImageView edit = (ImageView) view.findViewById(R.id.context_edit);
        final ImageView add = (ImageView) view.findViewById(R.id.context_add);
        final ImageView start = (ImageView) view.findViewById(R.id.context_start);

        View projectColor = front.findViewById(R.id.projectColor);

        // Rows without a project get no colour call here, so the strip keeps whatever background
        // the view already has.
        if(timeRecord.getProject() != null)
            projectColor.setBackgroundColor(Helper.getColorByProject(theContext, timeRecord.getProject().getId()));

        // Recycled views may arrive slid open, so the front panel is animated or set back to 0
        // before the open-row check below.
        if(front.getTranslationX() < 0) {
            ViewPropertyAnimator.animate(front)
                    .translationX(0)
                    .setDuration(200)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
        } else {
            front.setTranslationX(0);
        }

        // The remembered open record is shown with its front panel shifted a full width left,
        // keeping the action buttons visible.
        for(ItemVisible item : items) {
            if(item.getId().equalsIgnoreCase(timeRecord.getId())) {
                int adjust = 0;
                front.setTranslationX(-front.getWidth() + adjust);
            }
        }

        // The first row always shows its header; later rows show it only when their start day
        // differs from the previous row's day in column 7.
        if(headers) {
            boolean showHeader = (cursor.getPosition() == 0);
            if (!showHeader) {
                // Any failure while parsing or comparing the previous row's date leaves showHeader
                // false, so the header is hidden.
                try {
                    showHeader = !Helper.getDayReadableTimeStamp(timeRecord.getStartInLong()).equalsIgnoreCase(Helper.getDayReadableTimeStamp(new PrimaDate(((Cursor) getItem(cursor.getPosition() - 1)).getString(7)).getTime()));
                } catch (Exception e) {

                }
            }

            header.setVisibility(showHeader ? View.VISIBLE : View.GONE);

            // A record with no start time shows "-" as its day label.
            day.setText(timeRecord.getStartInLong() != null ? Helper.getDayReadableTimeStamp(timeRecord.getStartInLong()) : "-");
            day.setClickable(false);
        } else {
            header.setVisibility(View.GONE);
        }

        TextView taskName = (TextView) view.findViewById(R.id.task);
        TextView activity = (TextView) view.findViewById(R.id.activity);

        TextView projectSpendTime = (TextView) view.findViewById(R.id.project_spend_time);
        TextView spendTime_money = (TextView) view.findViewById(R.id.activity_money);
        TextView taskTimeRange = (TextView) view.findViewById(R.id.task_range);



        ///Set time

        long diff = timeRecord.getDuration() / 1000;
        long hours = diff / (60 * 60);
        long leftSeconds = diff % (60 * 60);
        long minutes = leftSeconds / 60;
        long seconds = leftSeconds % 60;

        DecimalFormat df = new DecimalFormat("00");
        projectSpendTime.setText(String.valueOf(hours) + ":" + df.format(minutes));
        // Either end of the time range falls back to "?" when that timestamp is missing.
        taskTimeRange.setText((timeRecord.getStartInLong() != null ? Helper.getTime(timeRecord.getStartInLong(), mContext) : "?") + " - " + (timeRecord.getStopInLong() != null ? Helper.getTime(timeRecord.getStopInLong(), mContext) : "?"));
        spendTime_money.setText(String.valueOf((long)timeRecord.getPrice()) + " " + Helper.getCurrency(theContext));

        if(timeRecord.getTask() != null)
            taskName.setText(timeRecord.getTask().getName());
        else
            taskName.setText("");

        if(timeRecord.getWorkType() != null)
            activity.setText(timeRecord.getWorkType().getName());
        else
            activity.setText("");

        front.setTag(timeRecord);

        // Becomes the remembered open row only once the long-press slide animation has finished.
        final ItemVisible item = new ItemVisible();
        item.setId(timeRecord.getId());
        item.setIsVisible(true);
        item.setPosition(cursor.getPosition());

        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                onScrolled();
                return false;
            }
        });

        // A tap is ignored while the front is slid open; otherwise it opens the record dialog with
        // the record itself.
        front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getTranslationX() < 0) {

                } else {
                    Intent i = new Intent(theContext, RecordDialogActivity.class);
                    i.putExtra(TIME_RECORD, timeRecord);
                    theContext.startActivity(i);
                }
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onScrolled();
                Intent i = new Intent(theContext, RecordDialogActivity.class);
                i.putExtra(TIME_RECORD, timeRecord);
                theContext.startActivity(i);
            }
        });

        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onScrolled();
                Intent i = new Intent(theContext, RecordDialogActivity.class);
                // add state to show differences between Add and Edit or Start
                i.putExtra("TimeRecordTemplate", timeRecord);
                i.putExtra("state", 1);
                theContext.startActivity(i);
            }
        });

        start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onScrolled();
                Intent i = new Intent(theContext, RecordDialogActivity.class);
                // add state to show differences between Add and Edit or Start
                i.putExtra("TimeRecordTemplate", timeRecord);
                i.putExtra("state", 2);
                theContext.startActivity(i);
            }
        });

        // Closes any other open row first, then slides this front panel left by its full width.
        front.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                items.clear();
                notifyDataSetChanged();

                int adjust = 0;
                int translation = -view.getWidth() + adjust;

                ViewPropertyAnimator.animate(view)
                        .translationX(translation)
                        .setDuration(200)
                        .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                items.add(item);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }
                        });

                return false;
            }
        });
    }

    /**
     * Empties the open-row list and rebinds, which animates any slid front panel back into place.
     */
    public void onScrolled() {
        items.clear();
        notifyDataSetChanged();
    }
}
