/*
 * Shows and edits one attendance entry inside the pop-up activity: a running stopwatch, an
 * existing time record or a new time record, depending on which of these the host activity holds.
 * All state lives on the host PopUpActivity; the fragment reads start and stop dates, the note and
 * the work type from it, and writes changes back before saving. onCreateView binds views, attaches
 * listeners, fills in times and then applies permissions, which may hide or disable what the
 * earlier steps showed. Picking times, dates or work types hands over to other pop-up fragments
 * through shiftFragment. Accepting saves locally, splits time records that span several calendar
 * days into one record per day, asks the activity to send to the API, and then returns to the day
 * list or closes.
 */
package eu.galrezo.primaerp.time.android.activities.popup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.MessageBoxActivity;
import eu.galrezo.primaerp.time.android.beans.Impulse;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.widget.WidgetStopwatches;
import eu.galrezo.primaerp.time.android.widgets.PrimaChronometer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class RecordEditationFragment extends Fragment {
  private View rootView;
  /**
   * Host activity cast once in onCreateView; every read and write of the edited entry goes through
   * it, so this fragment only works inside a PopUpActivity.
   */
  private PopUpActivity activity;
  private TextView startTimeText;
  private TextView startDateText;
  private TextView finishTimeText;
  private TextView finishDateText;
  private ImageView minus5min;
  private ImageView plus5min;
  private LinearLayout activitySelect;
  private TextView dialogActivityText;
  private EditText dialogNoteText;
  private TextView stopWatchText;
  private PrimaChronometer stopWatchChronometer;
  private ImageView deleteTimeImage;
  private LinearLayout separator;
  private LinearLayout startTimeLayout;
  private LinearLayout stopTimeLayout;
  private LinearLayout startDateLayout;
  private LinearLayout stopDateLayout;
  private Button acceptButton;
  private Button closeButton;
  private RelativeLayout timeRecordHeader;
  private RelativeLayout stopWatchesHeader;
  private ImageView btnBack;
  /**
   * Both formats come from android.text.format.DateFormat, so they follow the device locale and
   * its 12/24-hour setting.
   */
  private DateFormat timeFormat;
  private DateFormat dateFormat;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The view is inflated with a null parent through the activity's inflater, so the inflater and
    // container passed in are not used.
    LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    rootView = layoutInflater.inflate(R.layout.fragment_record_dialog_editing,null);
    activity = (PopUpActivity) getActivity();
    timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
    dateFormat = android.text.format.DateFormat.getDateFormat(activity);

    // Order matters: setupContent assigns every view field the later calls use, and
    // loadPermissions runs last because it overrides visibility and enabled states set by
    // setupContent.
    setupContent(rootView);
    loadOnClickListeners();
    loadTime();
    loadPermissions();
    return rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  private void setupContent(View v) {
    activitySelect = (LinearLayout) v.findViewById(R.id.activitySelect);
    startTimeText = (TextView) v.findViewById(R.id.startTimeText);
    startDateText = (TextView) v.findViewById(R.id.startDateText);
    finishTimeText = (TextView) v.findViewById(R.id.finishTimeText);
    finishDateText = (TextView) v.findViewById(R.id.finishDateText);
    minus5min = (ImageView) v.findViewById(R.id.minus5min);
    plus5min = (ImageView) v.findViewById(R.id.plus5min);
    dialogActivityText = (TextView) v.findViewById(R.id.dialogActivityText);
    dialogNoteText = (EditText) v.findViewById(R.id.dialogNoteText);
    stopWatchText = (TextView) v.findViewById(R.id.stopWatchText);
    stopWatchChronometer = (PrimaChronometer) v.findViewById(R.id.stopWatchChronometer);
    startTimeLayout = (LinearLayout) v.findViewById(R.id.startTimeLayout);
    stopTimeLayout = (LinearLayout) v.findViewById(R.id.finishTimeLayout);
    startDateLayout = (LinearLayout) v.findViewById(R.id.startDateLayout);
    stopDateLayout = (LinearLayout) v.findViewById(R.id.finishDateLayout);
    deleteTimeImage = (ImageView) v.findViewById(R.id.deleteImage);
    acceptButton = (Button) v.findViewById(R.id.acceptButton);
    closeButton = (Button) v.findViewById(R.id.closeButton);
    timeRecordHeader = (RelativeLayout) v.findViewById(R.id.layoutChronometerTimeRecord);
    stopWatchesHeader = (RelativeLayout) v.findViewById(R.id.layoutChronometerStopWatches);
    btnBack = (ImageView) v.findViewById(R.id.btnBack);
    separator = (LinearLayout) v.findViewById(R.id.separator);

    // In stopwatch mode the finish date and time are hidden, only the start can be shifted by 5
    // minutes, and the time-record header is hidden; otherwise the stopwatch header is hidden.
    if (activity.getStopWatches() != null) { //stopwatch
      minus5min.setVisibility(View.VISIBLE);
      plus5min.setVisibility(View.VISIBLE);
      stopDateLayout.setVisibility(View.GONE);
      stopTimeLayout.setVisibility(View.GONE);
      timeRecordHeader.setVisibility(View.GONE);
    } else {
      stopWatchesHeader.setVisibility(View.GONE);
    }

    /** New TimeRecord doesn't have delete button */
    if (activity.getNewTimeRecord() != null) {
      deleteTimeImage.setVisibility(View.GONE);
    }
    /**
     * Show back button when the records of a day are set
     */
    if (activity.getTimeRecordsDay() != null) {
      btnBack.setVisibility(View.VISIBLE);
      btnBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Clearing the time record before returning to the day list means the entry is no longer
          // held as the one being edited; the keyboard is hidden because the note field may still
          // have focus.
          activity.setTimeRecord(null);
          activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_TIME_RECORDS, false);
          InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr.hideSoftInputFromWindow(dialogNoteText.getWindowToken(), 0);
        }
      });
    }
  }

  /**
   * Loads date and time
   */
  private void loadTime() {
    startTimeText.setText(timeFormat.format(activity.getStartDate()));
    startDateText.setText(dateFormat.format(activity.getStartDate()));
    finishTimeText.setText(timeFormat.format(activity.getStopDate()));
    finishDateText.setText(dateFormat.format(activity.getStopDate()));
    // For time records the duration is shown as text. Sign is dropped and seconds are truncated:
    // 08:00 to 10:45 gives 9,900,000 ms, 9900 s, 2 hours and 45 minutes, shown as "2 h 45 min".
    if (activity.getStopWatches() == null) { //time record
      long time = activity.getStopDate().getTime() - activity.getStartDate().getTime();
      if (time < 0) {
        time *= -1;
      }
      time = (time / 1000);
      long hours = time / 3600;
      long minutes = (time % 3600) / 60;
      stopWatchText.setText(hours + " h" + " " + minutes + " min");
    } else { //stopwatch
      // The chronometer is stopped and restarted from the start date so each reload, such as after
      // a 5 minute shift, counts from the updated start.
      stopWatchChronometer.stop();
      stopWatchChronometer.setStartTime(activity.getStartDate().getTime());
      stopWatchChronometer.start();
    }

    /**
     * load note and worktype
     */
    String note = null;
    String activityName = null;

    // The three sources are read in turn and later ones overwrite earlier ones, so a new time
    // record wins over stopwatches, which win over an existing record. A source whose work type is
    // null keeps the name from an earlier source.
    TimeRecord timeRecord = activity.getTimeRecord();
    if (timeRecord != null) {
      note = timeRecord.getDescription();
      if (timeRecord.getWorkType() != null) {
        activityName = timeRecord.getWorkType().getName();
      }
    }

    StopWatches stopWatches = activity.getStopWatches();
    if (stopWatches != null) {
      note = stopWatches.getDescription();
      if (stopWatches.getWorkType() != null) {
        activityName = stopWatches.getWorkType().getName();
      }
    }

    TimeRecord newTimeRecord = activity.getNewTimeRecord();
    if (newTimeRecord != null) {
      note = newTimeRecord.getDescription();
      if (newTimeRecord.getWorkType() != null) {
        activityName = newTimeRecord.getWorkType().getName();
      }
    }

    dialogNoteText.setText(note);
    dialogActivityText.setText(activityName);
  }

  /**
   * Load permissions
   */
  protected void loadPermissions() {
    String header = "";
    // The header text depends only on which kind of entry is held; a new record always gets the
    // create header, and if none is held the header stays empty.
    if (activity.getTimeRecord() != null) {
      if (Helper.isPermitted(activity, "attendance:record:update")) {
        header = getString(R.string.edit_time_record);
      } else {
        header = getString(R.string.view_details);
      }
    } else if (activity.getStopWatches() != null) {
      if (Helper.isPermitted(activity, "attendance:record:update")) {
        header = getString(R.string.edit_stop_watches);
      } else {
        header = getString(R.string.view_details);
      }
    } else if (activity.getNewTimeRecord() != null) {
      header = getString(R.string.action_create_time_record);
    }
    TextView textView = (TextView) rootView.findViewById(R.id.header);
    textView.setText(header);

    // Since && binds tighter than ||, the form is read-only when an existing time record lacks
    // record update rights or a stopwatch lacks clock update rights. A new record always falls
    // into the editable branch.
    if (activity.getTimeRecord() != null && !Helper.isPermitted(activity, "attendance:record:update")
        ||
        activity.getStopWatches() != null && !Helper.isPermitted(activity, "attendance:clock:update")
    ) {
      activitySelect.setEnabled(false);
      startTimeLayout.setEnabled(false);
      startDateLayout.setEnabled(false);
      stopTimeLayout.setEnabled(false);
      stopDateLayout.setEnabled(false);
      minus5min.setVisibility(View.GONE);
      plus5min.setVisibility(View.GONE);
      acceptButton.setVisibility(View.GONE);
      separator.setVisibility(View.GONE);
      dialogNoteText.setEnabled(false);
    } else {
      // This branch also shows the two 5 minute buttons for time records and new records,
      // overriding setupContent, which showed them only for stopwatches.
      activitySelect.setEnabled(true);
      startTimeLayout.setEnabled(true);
      startDateLayout.setEnabled(true);
      stopTimeLayout.setEnabled(true);
      stopDateLayout.setEnabled(true);
      minus5min.setVisibility(View.VISIBLE);
      plus5min.setVisibility(View.VISIBLE);
      acceptButton.setVisibility(View.VISIBLE);
      separator.setVisibility(View.VISIBLE);
      dialogNoteText.setEnabled(true);
    }

    // Deletion is allowed by default, except for a new record, and removed by missing delete
    // rights for the current kind, or by a locked period for an existing time record.
    boolean deletable = activity.getNewTimeRecord() == null;
    if (activity.getTimeRecord() != null && !Helper.isPermitted(activity, "attendance:record:delete")
        ||
        activity.getStopWatches() != null && !Helper.isPermitted(activity, "attendance:clock:delete")
    ) {
      deletable = false;
    }
    // The lock check applies only to an existing time record, not to stopwatches.
    if (activity.getTimeRecord() != null && Lock.isLocked(activity, activity.getTimeRecord())) {
      deletable = false;
    }
    if (deletable) {
      deleteTimeImage.setVisibility(View.VISIBLE);
    } else {
      deleteTimeImage.setVisibility(View.GONE);
    }
  }

  /**
   * Load listeners for OnClick
   */
  public void loadOnClickListeners() {
    // Deletion is confirmed and performed by the activity; this fragment only asks for the
    // confirmation.
    deleteTimeImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.showDeleteConfirmation();
      }
    });

    minus5min.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Moves the start 5 minutes later, which shortens the elapsed time: a start of 09:00
        // becomes 09:05. The change is dropped if the new start would lie in the future.
        long timeInMillis = activity.getStartDate().getTime() + 300_000;
        Date dateAdd5 = new Date(timeInMillis);
        if (dateAdd5.getTime() <= new Date().getTime()) {
          activity.setStartTime(dateAdd5);
          loadTime();
        }
      }
    });
    plus5min.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Moves the start 5 minutes earlier, lengthening the elapsed time. The new start is
        // applied only when it is not later than the current time, then loadTime redraws the texts
        // and restarts the chronometer.
        long timeInMillis = activity.getStartDate().getTime() - 300_000;
        Date dateMinus5 = new Date(timeInMillis);
        if (dateMinus5.getTime() <= new Date().getTime()) {
          activity.setStartTime(dateMinus5);
          loadTime();
        }
      }
    });
    /** Button for choose activity (worktypes) */
    activitySelect.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Work type selection is pushed as another fragment of the same activity, which holds the
        // chosen value.
        activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_WORKTYPE_SELECTION, true);
      }
    });
    /** Edit start time */
    startTimeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The flag is set before shifting so the time editor finds it; true means the start is
        // edited, false (in the finish listeners) the finish.
        activity.startEditation = true;
        activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_EDIT_TIME, true);
      }
    });
    /** Edit start date */
    startDateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.startEditation = true;
        activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_EDIT_DAY, true);
      }
    });
    /** Edit end time */
    stopTimeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.startEditation = false;
        activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_EDIT_TIME, true);
      }
    });

    /** Edit end date */
    stopDateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.startEditation = false;
        activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_EDIT_DAY, true);
      }
    });
    /** Send edited time record to api */
    acceptButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        /**
         * Reject time records longer than ten days
         */
        if (activity.getStopWatches() == null) {
          TimeRecord lookupRecord;
          // The limit is checked on the record held by the activity, not on the displayed texts. A
          // span of exactly 10 days is accepted because the comparison is strictly greater.
          if (activity.getTimeRecord() != null) {
            lookupRecord = activity.getTimeRecord();
          } else {
            lookupRecord = activity.getNewTimeRecord();
          }
          if (lookupRecord.getStopInLong() - lookupRecord.getStartInLong() > 864_000_000) { //24*3600*1000*10, ie 10 days
            MessageBoxActivity.show(activity, getString(R.string.finish_too_many_days));
            // Returning here leaves the dialog open so the user can correct the times; none of the
            // later save or navigation steps run.
            return;
          }
        }
        if (activity.getStopWatches() != null) {
          // The chronometer is stopped before saving so it no longer runs while the dialog closes
          // or changes.
          stopWatchChronometer.stop();
          StopWatches stopWatches = activity.getStopWatches();
          stopWatches.setDescription(dialogNoteText.getText().toString());
          if (checkPeriodLock(stopWatches)) return;

          // A stopwatch still in state "new" keeps that state; any other is marked
          // "waitingforsync" before being updated locally.
          if (stopWatches.getState().equalsIgnoreCase("new")) {
            stopWatches.update(activity);
          } else {
            stopWatches.setState("waitingforsync");
            stopWatches.update(activity);
          }
          activity.sendToApi(4);
        } else if (activity.getTimeRecord() != null) {
          /**Time record editation */
          TimeRecord timeRecord = activity.getTimeRecord();
          timeRecord.setDescription(dialogNoteText.getText().toString());
          if (checkPeriodLock(timeRecord)) return;

          // Same rule as for stopwatches: only records that are not "new" are marked
          // "waitingforsync"; the split then updates the existing record in place.
          if (!timeRecord.getState().equalsIgnoreCase("new")) {
            timeRecord.setState("waitingforsync");
          }
          splitSolveTimeRecord(timeRecord, true);
          activity.sendToApi(3);
        } else if (activity.getNewTimeRecord() != null) {
          /** Create new time record */
          TimeRecord timeRecord = activity.getNewTimeRecord();
          // A new record cannot be saved without a work type; the message is shown and the dialog
          // stays open.
          if (timeRecord.getWorkType() == null) {
            MessageBoxActivity.show(activity, getString(R.string.attendance_tr_without_worktype));
            return;
          }
          // The owner is built from the user id and nickname stored by Helper, and is copied to
          // every day piece the split creates.
          User user = new User();
          user.setId(Helper.getUserId(activity));
          user.setNickName(Helper.getNickNameId(activity));
          timeRecord.setUser(user);
          timeRecord.setDescription(dialogNoteText.getText().toString());
          if (checkPeriodLock(timeRecord)) return;
          splitSolveTimeRecord(timeRecord, false);
          activity.sendToApi(3);
        }

        /**
         * Update widgets
         */
        WidgetStopwatches.requestUpdate(activity);
        // When opened from a day's record list, the editor goes back to that list instead of
        // closing the activity, the same way the back and close buttons do.
        if (activity.getTimeRecordsDay() != null) {
          activity.setTimeRecord(null);
          activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_TIME_RECORDS, false);
          InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr.hideSoftInputFromWindow(dialogNoteText.getWindowToken(), 0);
        } else {
          activity.finish();
        }
      }
    });
    /**
     * Close the editor
     */
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (activity.getTimeRecordsDay() != null) {
          activity.setTimeRecord(null);
          activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_TIME_RECORDS, false);
          InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
          mgr.hideSoftInputFromWindow(dialogNoteText.getWindowToken(), 0);
        } else {
          activity.finish();
        }
      }
    });
  }

  /**
   * Creates timeRecord for every day between dateFrom and dateTo
   * @param timeRecord
   */
  private void splitSolveTimeRecord(TimeRecord timeRecord, boolean toUpdate) {
    // Entries that begin and end on the same calendar day are saved as they are. Otherwise the
    // original record is cut at its first midnight and saved with its own id (update or add), and
    // each later day becomes a new record with a random UUID, copying project, task, work type,
    // billable flag, description and user. Middle days run from midnight to midnight; the last day
    // runs from midnight to the original finish time.
    Calendar startCalendar = Calendar.getInstance();
    Calendar stopCalendar = Calendar.getInstance();
    startCalendar.setTime(new Date(timeRecord.getStartInLong()));
    stopCalendar.setTime(new Date(timeRecord.getStopInLong()));

    if (startCalendar.get(Calendar.YEAR) == stopCalendar.get(Calendar.YEAR) &&
        startCalendar.get(Calendar.DAY_OF_YEAR) == stopCalendar.get(Calendar.DAY_OF_YEAR)) {
        if (toUpdate) {
          timeRecord.update(getActivity());
        } else {
          timeRecord.add(getActivity());
        }
    } else {
      // Example: 22:00 on day one to 03:30 on day three gives days = 3, producing pieces 22:00 to
      // midnight, a full middle day, and midnight to 03:30.
      long days = daysBetween(startCalendar, stopCalendar);
      Calendar finishTime = Calendar.getInstance();
      // The original finish is kept here because stopCalendar is reused as the end of each piece.
      finishTime.setTimeInMillis(stopCalendar.getTimeInMillis());

      for (int i = 0; i < days; i++) {
        if (i == 0) {
          stopCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
          stopCalendar.set(Calendar.MINUTE, 0);
          stopCalendar.set(Calendar.SECOND, 0);
          // With a lenient Calendar, the default, hour 24 rolls over to 00:00 of the next day, so
          // this is midnight at the end of the start day.
          stopCalendar.set(Calendar.HOUR_OF_DAY, 24);

          // The original record is shortened to end at its first midnight before being saved.
          timeRecord.setStopInLong(stopCalendar.getTimeInMillis());
          if (toUpdate) {
            timeRecord.update(getActivity());
          } else {
            timeRecord.add(getActivity());
          }
        } else {
          if (i + 1 == days) {
            // Each later piece starts one day after the previous start, reset to 00:00, so pieces
            // follow each other with no gap.
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            stopCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
            stopCalendar.set(Calendar.MINUTE, finishTime.get(Calendar.MINUTE));
            stopCalendar.set(Calendar.SECOND, finishTime.get(Calendar.SECOND));
            stopCalendar.set(Calendar.HOUR_OF_DAY, finishTime.get(Calendar.HOUR_OF_DAY));
            TimeRecord newTimeRecord = new TimeRecord(UUID.randomUUID().toString());
            newTimeRecord.setProject(timeRecord.getProject());
            newTimeRecord.setTask(timeRecord.getTask());
            newTimeRecord.setWorkType(timeRecord.getWorkType());
            newTimeRecord.setStartInLong(startCalendar.getTimeInMillis());
            newTimeRecord.setStopInLong(stopCalendar.getTimeInMillis());
            newTimeRecord.setBillable(timeRecord.getBillable());
            newTimeRecord.setDescription(timeRecord.getDescription());
            newTimeRecord.setUser(timeRecord.getUser());
            newTimeRecord.add(getActivity());
          } else {
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
            startCalendar.set(Calendar.MINUTE, 0);
            startCalendar.set(Calendar.SECOND, 0);
            startCalendar.set(Calendar.HOUR_OF_DAY, 0);
            stopCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
            stopCalendar.set(Calendar.MINUTE, 0);
            stopCalendar.set(Calendar.SECOND, 0);
            stopCalendar.set(Calendar.HOUR_OF_DAY, 24);
            TimeRecord newTimeRecord = new TimeRecord(UUID.randomUUID().toString());
            newTimeRecord.setProject(timeRecord.getProject());
            newTimeRecord.setTask(timeRecord.getTask());
            newTimeRecord.setWorkType(timeRecord.getWorkType());
            newTimeRecord.setStartInLong(startCalendar.getTimeInMillis());
            newTimeRecord.setStopInLong(stopCalendar.getTimeInMillis());
            newTimeRecord.setBillable(timeRecord.getBillable());
            newTimeRecord.setDescription(timeRecord.getDescription());
            newTimeRecord.setUser(timeRecord.getUser());
            newTimeRecord.add(getActivity());
          }
        }
      }
    }
  }

  /**
   * Counts the number of days between two dates
   *
   * @param startDate
   * @param finishDate
   * @return number of days
   */
  private long daysBetween(Calendar startDate, Calendar finishDate) {
    // Works on clones, so the caller's calendars are not changed. The finish is moved to midnight
    // after its own day, and the count is how many one-day steps from the start are needed to pass
    // it, which equals the number of calendar days the span touches. For example, 22:00 on day one
    // to 03:30 on day three takes steps to day two, day three and day four, so the result is 3.
    Calendar date = (Calendar) startDate.clone();
    Calendar finishDateClone = (Calendar) finishDate.clone();
    long dayCount = 0;
    finishDateClone.set(Calendar.MINUTE, 0);
    finishDateClone.set(Calendar.SECOND, 0);
    finishDateClone.set(Calendar.HOUR_OF_DAY, 24);
    while (date.before(finishDateClone)) {
      date.add(Calendar.DAY_OF_MONTH, 1);
      dayCount++;
    }
    return dayCount;
  }

  /**
   * Show alert if impulse you want to change has already locked!
   * @return true if alert was shown
   */
  private boolean checkPeriodLock(Impulse impulse) {
    // The message names the lock date; callers return at once when this gives true, so nothing is
    // saved or sent.
    if (Lock.isLocked(activity, impulse)) {
      MessageBoxActivity.show(activity, this.getString(R.string.locked_period, Helper.formatDate(activity, Lock.lockedUntil(activity, impulse))));
      return true;
    } else {
      return false;
    }
  }
}
