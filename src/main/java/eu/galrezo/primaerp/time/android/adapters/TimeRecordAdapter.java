/*
 * Binds time-record cursor rows into swipeable list items, with optional group headers and
 * per-project total footers. Each bindView builds a TimeRecord from cursor columns and adds the
 * row's price and duration to the summary list. It then decides header and footer visibility by
 * comparing the row with its neighbours, and wires the row's click and swipe actions. A long press
 * slides the front panel left to reveal edit, add and start buttons. The static items list
 * remembers the revealed record, so rebinding keeps it open until onScrolled clears it.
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
import android.widget.LinearLayout;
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

public class TimeRecordAdapter extends CursorAdapter  {

    private LayoutInflater mInflater;
    /**
     * Static, so it is shared by every TimeRecordAdapter and replaced with an empty list by each
     * constructor; it holds the record whose front panel should stay slid open.
     */
    public static List<ItemVisible> items;
    /**
     * Running per-record totals filled as rows are bound; calcTotals reads them, so a footer only
     * counts rows that have already been bound.
     */
    private List<Summaries> summary;
    /**
     * At most one of these flags is set, by whichever constructor overload is used; with none set,
     * headers group by day and the project line shows the date.
     */
    private boolean dailyOrderByDay = false;
    private boolean dailyOrderByProjects = false;
    private boolean weeklyOrderByProjects = false;
    private boolean weeklyOrderByDate = false;

    public TimeRecordAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
        mInflater = LayoutInflater.from(context);
        items = new ArrayList<ItemVisible>();
        summary = new SummaryList();
    }

    /**
     * The boolean argument's value is not read; choosing this overload is what selects
     * date-ordered weekly mode.
     */
    public TimeRecordAdapter(Context context, Cursor c, boolean autoRequery) {
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
        weeklyOrderByDate = true;
        items = new ArrayList<ItemVisible>();
        summary = new SummaryList();
    }

    /**
     * Only the parameter count matters here: this overload selects weekly grouping by project.
     */
    public TimeRecordAdapter(Context context, Cursor c, boolean autoRequery, boolean projectOrder) {
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
        weeklyOrderByProjects = true;
        items = new ArrayList<ItemVisible>();
        summary = new SummaryList();
    }

    /**
     * Selects daily grouping by project; none of the boolean argument values are consulted.
     */
    public TimeRecordAdapter(Context context, Cursor c, boolean autoRequery, boolean weeklyOrder, boolean weeklyProjectOrder) {
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
        dailyOrderByProjects = true;
        items = new ArrayList<ItemVisible>();
        summary = new SummaryList();
    }

    /**
     * Selects daily-by-day mode, which hides headers entirely and shows the project or client name
     * on each row.
     */
    public TimeRecordAdapter(Context context, Cursor c, boolean autoRequery, boolean weeklyOrder, boolean weeklyProjectOrder, boolean projectTimeRecordOrder) {
        super(context, c, 0);
        mInflater = LayoutInflater.from(context);
        this.dailyOrderByDay = true;
        items = new ArrayList<ItemVisible>();
        summary = new SummaryList();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.activity_dashboard_timerecord_item, parent, false);
    }

    @Override
    public void bindView(final View view, final Context theContext, final Cursor cursor) {
        // Column 4 and columns 9, 10, 11 and 13 feed the factory's JSON parsing; state (12) and
        // price (5) are applied afterwards, and later code reads duration (6), start (7) and
        // project id (8).
        final TimeRecordsFactory trf = new TimeRecordsFactory(cursor.getString(4), cursor.getString(9), cursor.getString(10), cursor.getString(11), cursor.getString(13));
        final TimeRecord timeRecord = trf.getTimeRecordFromJSON();
        timeRecord.setState(cursor.getString(12));
        timeRecord.setPrice(cursor.getFloat(5));

        //summarize
        if(!cursor.isNull(8)) { // proj id != null
            if(!summary.contains(timeRecord.getId()))
                summary.add(new Summaries(cursor.getString(8), cursor.getFloat(5), cursor.getLong(6), timeRecord.isBillable(), timeRecord.getId())); // project, price, duration
        } else { // proj id == null
            if(!summary.contains(timeRecord.getId()))
                summary.add(new Summaries("null", cursor.getFloat(5), cursor.getLong(6), timeRecord.isBillable(),  timeRecord.getId())); // project, price, duration
        }

        TextView projectName = (TextView) view.findViewById(R.id.project);
        View header = view.findViewById(R.id.header);
        TextView day = (TextView)header.findViewById(R.id.day);
        final View front = view.findViewById(R.id.front);
        View back = view.findViewById(R.id.back);
        View footer = view.findViewById(R.id.footer);

        // Views are recycled, so a panel left slid open by another record is animated back to 0
        // before this row decides whether it should be open.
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

        // If this record is the one remembered as revealed, the front is moved a full width left
        // so the action buttons stay visible after a rebind.
        for(ItemVisible item : items) {
            if(item.getId().equalsIgnoreCase(timeRecord.getId())) {
                int adjust = 0;
                front.setTranslationX(-front.getWidth() + adjust);
            }
        }

        boolean showHeader = true;

        // The first row always gets a header; later rows compare with the previous row's project
        // id (column 8) or its start day (column 7).
        if(!dailyOrderByDay) {
            if (!(cursor.getPosition() == 0)) {
                if (dailyOrderByProjects || weeklyOrderByProjects) {
                    if (timeRecord.getProject() != null) {
                        showHeader = (!timeRecord.getProject().getId().equalsIgnoreCase(((Cursor) getItem(cursor.getPosition() - 1)).getString(8)));
                        // This only turns the footer on early; the block at the end of bindView
                        // makes the final visibility decision.
                        if (cursor.getPosition() + 1 <= cursor.getCount()) {
                            if (!timeRecord.getProject().getId().equalsIgnoreCase(((Cursor) getItem(cursor.getPosition() + 1)).getString(8))) {
                                footer.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (timeRecord.getProject() == null && ((Cursor) getItem(cursor.getPosition() - 1)).getString(8) == null) {
                        showHeader = false;
                    } else {
                        showHeader = true;
                    }
                } else {
                    // Rows on the same readable day share one header: for example, two records
                    // started on the same date both map to one day string, so the second hides its
                    // header.
                    showHeader = !Helper.getDayReadableTimeStamp(timeRecord.getStartInLong()).equalsIgnoreCase(Helper.getDayReadableTimeStamp(new PrimaDate(((Cursor) getItem(cursor.getPosition() - 1)).getString(7)).getTime()));
                }
            }

            header.setVisibility(showHeader ? View.VISIBLE : View.GONE);


            // In project modes the header names the project, and a record with no project gets an
            // empty header label.
            if (weeklyOrderByProjects || dailyOrderByProjects) {
                if (timeRecord.getProject() != null) {
                    day.setText(timeRecord.getProject().getName());
                } else {
                    day.setText("");
                }
            } else {
                day.setText(Helper.getDayReadableTimeStamp(timeRecord.getStartInLong()));
            }

            day.setFocusable(false);
        } else {
            header.setVisibility(View.GONE);
        } // end if daily order by Day

        // In date-ordered modes the header already shows the day, so the row line shows the
        // project name, then the client name, then nothing; in other modes it shows the date
        // instead.
        if (weeklyOrderByDate || dailyOrderByDay) {
            if (timeRecord.getProject() != null) {
                projectName.setText(timeRecord.getProject().getName());
            } else if (timeRecord.getClient() != null) {
                projectName.setText(timeRecord.getClient().getName());
            } else {
                projectName.setText("");
            }
        } else {
            projectName.setText(Helper.getDayReadableTimeStamp(timeRecord.getStartInLong()));
        }

        LinearLayout projectColor = (LinearLayout) view.findViewById(R.id.projectColor);

        // Zero is kept as a marker for "no project colour", which calcTotals uses to leave the
        // footer's colour strip untouched.
        int color = 0;
        if(timeRecord.getProject() != null) { // set color
            color = Helper.getColorByProject(theContext, timeRecord.getProject().getId());
            projectColor.setBackgroundColor(color);
        } else {
            projectColor.setBackgroundResource(R.color.calendar_default_item_color);
        }

        TextView taskName = (TextView) view.findViewById(R.id.task);
        TextView activity = (TextView) view.findViewById(R.id.activity);

        TextView projectSpendTime = (TextView) view.findViewById(R.id.project_spend_time);
        TextView spendTime_money = (TextView) view.findViewById(R.id.activity_money);
        TextView taskTimeRange = (TextView) view.findViewById(R.id.task_range);

        final ImageView edit = (ImageView) view.findViewById(R.id.context_edit);
        final ImageView add = (ImageView) view.findViewById(R.id.context_add);
        final ImageView start = (ImageView) view.findViewById(R.id.context_start);



        ///Set time

        long diff = timeRecord.getDuration() / 1000;
        long hours = diff / (60 * 60);
        long leftSeconds = diff % (60 * 60);
        long minutes = leftSeconds / 60;
        long seconds = leftSeconds % 60;

        DecimalFormat df = new DecimalFormat("00");
        projectSpendTime.setText(String.valueOf(hours) + ":" + df.format(minutes));
        // A record without a stop time, such as one still running, shows "?" as its end.
        taskTimeRange.setText(Helper.getTime(timeRecord.getStartInLong(), mContext) + " - " + (timeRecord.getStopInLong() != null ? Helper.getTime(timeRecord.getStopInLong(), mContext) : "?"));
        // The price is truncated, not rounded, so 12.9 is shown as "12".
        spendTime_money.setText(String.valueOf((long) timeRecord.getPrice()) + " " + Helper.getCurrency(theContext));


        if(timeRecord.getTask() != null)
            taskName.setText(timeRecord.getTask().getName());
        else
            taskName.setText("");

        if(timeRecord.getWorkType() != null)
            activity.setText(timeRecord.getWorkType().getName());
        else
            activity.setText("");

        front.setTag(timeRecord);

        // Describes this row as revealed; it only enters items when the long-press animation ends.
        final ItemVisible item = new ItemVisible();
        item.setId(timeRecord.getId());
        item.setIsVisible(true);
        item.setPosition(cursor.getPosition());

        // Touching the revealed back panel closes every open row, and returning false lets the
        // touch reach the buttons underneath.
        back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                onScrolled();
                return false;
            }
        });

        front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the front is slid open, a tap on it does nothing, so only an unshifted row
                // opens the record dialog.
                if(view.getTranslationX() < 0) {

                } else {
                    Intent i = new Intent(theContext, RecordDialogActivity.class);
                    i.putExtra("TimeRecord",  timeRecord);
                    theContext.startActivity(i);
                }
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onScrolled();
                Intent i = new Intent(theContext, RecordDialogActivity.class);
                i.putExtra("TimeRecord",  timeRecord);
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

        // Clearing and notifying first closes any other open row, so at most one row stays
        // revealed.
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
                                // Adding on animation end means a rebind during the slide does not
                                // yet treat this row as open.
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

        // The footer closes a project group: it is shown with totals when the next row's project
        // id differs or this is the last row, and hidden otherwise.
        if((dailyOrderByProjects || weeklyOrderByProjects) && timeRecord.getProject() != null) {
            if(cursor.getPosition() + 1 < cursor.getCount() ) {
                String projectId = ((Cursor)getItem(cursor.getPosition() + 1)).getString(8);

                // A null next project id is compared as "null", matching the id used for
                // project-less summary entries.
                if(!timeRecord.getProject().getId().equalsIgnoreCase(projectId != null ? projectId : "null")) {
                    calcTotals(footer, timeRecord.getProject() == null ? null : timeRecord, theContext, color);
                } else {
                    footer.setVisibility(View.GONE);
                }
            } else if(cursor.getPosition() + 1 == cursor.getCount()){
                calcTotals(footer, timeRecord.getProject() == null ? null : timeRecord, theContext, color);
            } else {
                footer.setVisibility(View.GONE);
            }
        } else {
            footer.setVisibility(View.GONE);
        }
    }

    // Calc totals for price, time
    private void calcTotals(View v, TimeRecord tr, Context theContext, int color) {
        v.setVisibility(View.VISIBLE);
        v.setFocusable(false);
        TextView price = (TextView) v.findViewById(R.id.price);
        TextView time = (TextView) v.findViewById(R.id.time);
        LinearLayout projectColor = (LinearLayout) v.findViewById(R.id.projectColorSum);

        float priceSum = 0;
        long timeSum = 0;
        long timeBillableSum = 0;

        for(Summaries pc : summary) {
            if(pc.getProjectId().equalsIgnoreCase(tr.getProject().getId())) {
                priceSum += pc.getMoney();
                timeSum += pc.getDuration();
                if(pc.isBillable()) {
                    timeBillableSum += pc.getDuration();
                }
            }
        }

        price.setText(String.valueOf((long)priceSum) + " " + Helper.getCurrency(theContext));
        // The display is total time / billable time: for example, entries of 3,600,000 ms billable
        // and 1,800,000 ms non-billable give "1:30 / 1:00".
        time.setText(getTimeFormat(timeSum) + " / " + getTimeFormat(timeBillableSum));

        if(color != 0) {
            projectColor.setBackgroundColor(color);
        }
    }

    // convert to 00:00 format
    private String getTimeFormat(long time) {
        long diff = time / 1000;
        long hours = diff / (60 * 60);
        long leftSeconds = diff % (60 * 60);
        long minutes = leftSeconds / 60;
        long seconds = leftSeconds % 60;

        DecimalFormat df = new DecimalFormat("00");

        return String.valueOf(hours) + ":" + df.format(minutes);
    }

    /**
     * Forgetting the revealed record and rebinding animates any open front panel back to position
     * 0.
     */
    public void onScrolled() {
        items.clear();
        notifyDataSetChanged();
    }
}
