/*
 * A fragment for the attendance dashboard with arrival, departure and up to three interruption
 * buttons, above a stopwatch child fragment and a two-page view pager. Each button press first
 * closes the running stopwatch into one or more time records, split at midnights. It then starts a
 * new stopwatch for the chosen work type, unless the departure button was pressed. Interruption
 * buttons are filled from the work-type provider. A content observer rebuilds them whenever the
 * watched attendance work-type URI changes. The observer is registered in onCreateView and
 * unregistered in onDestroyView.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.popup.PopUpActivity;
import eu.galrezo.primaerp.time.android.adapters.AttDashboardPageAdapter;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypes;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

public class AttDashboard extends Fragment {

    /**
     * Host activity, cast in onCreateView, so this fragment only works inside an
     * AttendanceActivity. It supplies the context, the content resolver and sendToApi.
     */
    private AttendanceActivity fa;
    private View v;

    Typeface fontAwesome;
    private LinearLayout arrivalButton;
    private LinearLayout departureButton;
    private TextView departureText;
    private TextView arrivalIcon;
    private TextView departureIcon;
    private LinearLayout interruptionGroup;
    private LinearLayout interruptionFirstButton;
    private TextView interruptionFirstIcon;
    private TextView interruptionFirstText;
    private LinearLayout interruptionSecondButton;
    private TextView interruptionSecondIcon;
    private TextView interruptionSecondText;
    private LinearLayout interruptionThirdButton;
    private TextView interruptionThirdText;
    private TextView interruptionThirdIcon;
    private LinearLayout interruptionMore;
    /**
     * Set by every loadWorkTypes call and closed at its end. onPause closes it again only if it is
     * still open.
     */
    private Cursor workTypeCursor;

    protected AttDashboardDailyReportFragment dailyFragment;
    protected AttDashboardStopWatchFragment stopWatchFragment;

    private TabHost tabHost;
    private ViewPager viewPager;
    private AttDashboardPageAdapter pageAdapter;

    /**
     * Watched by attWorkTypesObserver with descendants included, so changes on sub-URIs also
     * rebuild the interruption buttons.
     */
    Uri attWorkTypesURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/attworktypes");
    private AttWorkTypesObserver attWorkTypesObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle data) {
        // The cast throws ClassCastException if the host activity is any other type.
        fa = (AttendanceActivity)getActivity();

        LayoutInflater inflator = (LayoutInflater)fa.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout root's layout_* attributes are not applied
        // here.
        v = inflator.inflate(R.layout.dashboard,null);

        fontAwesome = Typeface.createFromAsset(fa.getAssets(),  "fontawesome-webfont.ttf");

        // deklaracie buttonov a ikon

        arrivalButton = v.findViewById(R.id.arrival_button);
        departureButton = v.findViewById(R.id.departure_button);
        departureText = v.findViewById(R.id.departure_text);
        arrivalIcon = v.findViewById(R.id.arrival_icon);
        departureIcon = v.findViewById(R.id.departure_icon);
        interruptionGroup =  v.findViewById(R.id.interruption_group);
        interruptionFirstButton = v.findViewById(R.id.interruption_first);
        interruptionFirstIcon = v.findViewById(R.id.interruption_first_icon);
        interruptionFirstText = v.findViewById(R.id.interruption_first_text);
        interruptionSecondButton = v.findViewById(R.id.interruption_second);
        interruptionSecondIcon = v.findViewById(R.id.interruption_second_icon);
        interruptionSecondText = v.findViewById(R.id.interruption_second_text);
        interruptionThirdButton = v.findViewById(R.id.interruption_third);
        interruptionThirdText = v.findViewById(R.id.interruption_third_text);
        interruptionThirdIcon = v.findViewById(R.id.interruption_third_icon);
        interruptionMore = v.findViewById(R.id.interruption_more);

        // načítanie tlačidiel a ikon
        loadInterruptionButtons();

        // The arrival and departure icons are glyph characters that only render in the FontAwesome
        // typeface loaded above.
        arrivalIcon.setTypeface(fontAwesome);
        departureIcon.setTypeface(fontAwesome);

        // obslužné metódy
        arrivalButton.setOnClickListener(getArrivalOnClickListener());
        // The departure listener only closes the running stopwatch. The arrival listener also
        // starts one for the default working work type.
        departureButton.setOnClickListener(getDepartureOnClickListener());

        // load stopwatch
        setStopWatch();


        // This must run after v is inflated, because initViewPager looks up R.id.pager inside it.
        initViewPager();

        /**
         * Detekcia změny v tabuľke pracovných činností
         */
        attWorkTypesObserver = new AttWorkTypesObserver(new Handler());
        // A Handler built here binds to the main looper, so onChange and the UI updates it
        // triggers run on the UI thread.
        fa.getContentResolver().registerContentObserver(attWorkTypesURI,true,attWorkTypesObserver);

        return v;
    }

    @Override
    public void onDestroyView() {
        // This pairs with the registration in onCreateView. Without it the observer would keep
        // calling into a destroyed view.
        fa.getContentResolver().unregisterContentObserver(attWorkTypesObserver);
        super.onDestroyView();
    }

    @Override
    public void onPause(){
        // This is a guard for a cursor left open by an interrupted loadWorkTypes. Normally it is
        // already closed there.
        if(workTypeCursor != null && ! workTypeCursor.isClosed()){
            workTypeCursor.close();
        }
        super.onPause();
    }


    /**
     * Načítanie interrupt-tlačidiel
     */
    private void loadInterruptionButtons() {
        // One listener is shared by the three interruption buttons. It reads the WorkType stored
        // as the clicked view's tag, so a button without a tag does nothing.
        final View.OnClickListener interruptionClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                WorkType workType = (WorkType) v.getTag();
                if (workType != null) {
                    createTimeRecordFromStopWatches(stopWatchFragment.getStopWatches());
                    createStopWatches(workType);
                }
            }
        };

        // The query excludes the default working work type, so the interruption slots never offer
        // it.
        WorkTypes workTypes = loadWorkTypes(false);

        // Everything is hidden first, so a rebuild after a provider change also hides slots that
        // now have no work type.
        interruptionFirstButton.setVisibility(View.GONE);
        interruptionSecondButton.setVisibility(View.GONE);
        interruptionThirdButton.setVisibility(View.GONE);
        interruptionMore.setVisibility(View.GONE);

        interruptionFirstIcon.setVisibility(View.GONE);
        interruptionSecondIcon.setVisibility(View.GONE);
        interruptionThirdIcon.setVisibility(View.GONE);

        // The query returns at most four rows. Three fill the buttons, and a fourth only signals
        // that more exist.
        if (workTypes != null) {
            if (workTypes.size() > 0) {
                WorkType workType = workTypes.get(0);
                interruptionFirstButton.setTag(workType);
                interruptionFirstButton.setVisibility(View.VISIBLE);
                interruptionFirstButton.setOnClickListener(interruptionClickListener);
                interruptionFirstText.setText(workType.getName() != null ? workType.getName() : "No name");
                // The icon is optional. If Helper returns no icon name for the work-type id, the
                // icon view stays hidden and only the text shows.
                String iconName = Helper.getIconName(fa, workType.getId());
                if (iconName != null) {
                    interruptionFirstIcon.setVisibility(View.VISIBLE);
                    interruptionFirstIcon.setTypeface(fontAwesome);
                    interruptionFirstIcon.setText(Helper.getStringResourceByName(iconName, fa));
                }
            }
            if (workTypes.size() > 1) {
                WorkType workType = workTypes.get(1);
                interruptionSecondButton.setTag(workType);
                interruptionSecondButton.setVisibility(View.VISIBLE);
                interruptionSecondButton.setOnClickListener(interruptionClickListener);
                interruptionSecondText.setText(workType.getName() != null ? workType.getName() : "No name");
                String iconName = Helper.getIconName(fa, workType.getId());
                if (iconName != null) {
                    interruptionSecondIcon.setVisibility(View.VISIBLE);
                    interruptionSecondIcon.setTypeface(fontAwesome);
                    interruptionSecondIcon.setText(Helper.getStringResourceByName(iconName, fa));
                }
            }
            if (workTypes.size() > 2) {
                WorkType workType = workTypes.get(2);
                interruptionThirdButton.setTag(workType);
                interruptionThirdButton.setVisibility(View.VISIBLE);
                interruptionThirdButton.setOnClickListener(interruptionClickListener);
                interruptionThirdText.setText(workType.getName() != null ? workType.getName() : "No name");
                String iconName = Helper.getIconName(fa, workType.getId());
                if (iconName != null) {
                    interruptionThirdIcon.setVisibility(View.VISIBLE);
                    interruptionThirdIcon.setTypeface(fontAwesome);
                    interruptionThirdIcon.setText(Helper.getStringResourceByName(iconName, fa));
                }
            }
            // The "more" button opens a selection pop-up. Its result arrives in onActivityResult.
            if (workTypes.size() > 3) {
                interruptionMore.setVisibility(View.VISIBLE);
                interruptionMore.setOnClickListener(getInterruptionOnClickListener());
            }
        }
    }

    /**
     * Zablokovanie bežiaceho tlačidla
     */
    private void disableRunningInterruptionButton(WorkType runningWorkType) {
        // All three buttons are reset to enabled and fully opaque before one may be dimmed again.
        // Without this, a previously running work type would stay disabled.
        interruptionFirstButton.setEnabled(true);
        interruptionSecondButton.setEnabled(true);
        interruptionThirdButton.setEnabled(true);
        interruptionFirstButton.setAlpha(1f);
        interruptionSecondButton.setAlpha(1f);
        interruptionThirdButton.setAlpha(1f);
        // A null work type means no interruption is running, so the departure button gets its
        // plain sign-out icon and label.
        if(runningWorkType == null){
            departureIcon.setText(getString(R.string.fa_sign_out));
            departureText.setText(getString(R.string.attendance_departure));
            return;
        }

        // Ids are compared case-insensitively against each button's tag. The matching button is
        // disabled and drawn at half opacity, so the running work type cannot be restarted.
        if( interruptionFirstButton.getTag() != null && ((WorkType) interruptionFirstButton.getTag()).getId().equalsIgnoreCase(runningWorkType.getId()) ){
            interruptionFirstButton.setEnabled(false);
            interruptionFirstButton.setAlpha(0.5f);
        }
        if( interruptionSecondButton.getTag() != null && ((WorkType) interruptionSecondButton.getTag()).getId().equalsIgnoreCase(runningWorkType.getId()) ){
            interruptionSecondButton.setEnabled(false);
            interruptionSecondButton.setAlpha(0.5f);
        }
        if( interruptionThirdButton.getTag() != null && ((WorkType) interruptionThirdButton.getTag()).getId().equalsIgnoreCase(runningWorkType.getId()) ){
            interruptionThirdButton.setEnabled(false);
            interruptionThirdButton.setAlpha(0.5f);
        }

        // The departure button is relabelled to finish the running work type, for example 'Finish
        // "Lunch"' using the finish string plus the quoted name. It keeps its previous icon if no
        // icon name is found.
        String iconName = Helper.getIconName(fa, runningWorkType.getId());
        if (iconName != null) {
            departureIcon.setText(Helper.getStringResourceByName(iconName,fa));
        }
        departureText.setText(getString(R.string.attendance_finish)+ " \""+runningWorkType.getName()+"\"");

    }

    /**
     * Načíta aktuálne pracovné činnosti
     */

    private WorkTypes loadWorkTypes(boolean equal) {
        // Only columns 1 and 2 (id and name) are read below. "_id" and state are fetched but not
        // used.
        String[] projection = new String[]{"_id", DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_NAME, DatabaseHelper.COLUMN_STATE};
        Uri uri = Uri.parse("content://eu.galrezo.primaerp.attendance.android/worktypes");

        // This is the id of the work type that counts as being at work. It is read from default
        // shared preferences.
        String defaultWorkTypeID = PreferenceManager.getDefaultSharedPreferences(fa).getString("attendace_working_worktype_id", "");

        // With equal false the clause becomes "id NOT LIKE ?". With equal true it becomes "id LIKE
        // ?".
        String equals = equal ? "" : " NOT";

        String selection = DatabaseHelper.COLUMN_ID + equals + " LIKE ? ";
        // The NOT LIKE branch passes the id without wildcards. It excludes an exact match, and
        // also one that differs only in case if LIKE ignores case. The LIKE branch wraps it in %
        // so that any id containing it matches.
        String[] selectionArgs = { equal ? "%" + defaultWorkTypeID + "%" : defaultWorkTypeID };

        // Sort the data

        String sort;
        // LIMIT is appended to the sort-order string because ContentResolver.query has no separate
        // limit argument. This caps the result at four rows.
        sort = DatabaseHelper.COLUMN_NAME + Helper.IGNORE_CASE + " LIMIT 4";

        // Execute the query
        workTypeCursor = fa.getContentResolver().query(uri, projection, selection, selectionArgs, sort);

        WorkTypes workTypes = new WorkTypes();

        // Rows with a null name get an empty name here. That is why the button text falls back to
        // "No name" only when the name is null.
        if (workTypeCursor.moveToFirst()) {
            do {
                WorkType workType = new WorkType(workTypeCursor.getString(1));
                workType.setName(workTypeCursor.getString(2) != null ? workTypeCursor.getString(2) : "");
                workTypes.add(workType);
            } while (workTypeCursor.moveToNext());
        }

        // The cursor is closed before returning, so the WorkTypes list is the only result the
        // caller gets.
        workTypeCursor.close();
        return workTypes;
    }

    private View.OnClickListener getArrivalOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The running stopwatch is saved first, so arriving again while a stopwatch runs
                // closes it before a new one starts.
                createTimeRecordFromStopWatches(stopWatchFragment.getStopWatches());
                // The LIKE branch looks up the default working work type. The first match, in name
                // order, starts the new stopwatch. If nothing matches, no stopwatch is started.
                WorkTypes workTypes = loadWorkTypes(true);
                if (workTypes != null && workTypes.size() > 0) {
                    createStopWatches(workTypes.get(0));
                }
            }
        };

    }


    private View.OnClickListener getDepartureOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Departure ends the current stopwatch without starting a new one.
                createTimeRecordFromStopWatches(stopWatchFragment.getStopWatches());
            }
        };
    }

    private View.OnClickListener getInterruptionOnClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The request code is passed both as an extra and as the result code. This lets
                // PopUpActivity know which selection to show and lets onActivityResult filter its
                // reply.
                Intent intent = new Intent(fa, PopUpActivity.class);
                intent.putExtra("request", PopUpActivity.WORKTYPE_SELECTION_REQUEST);
                startActivityForResult(intent, PopUpActivity.WORKTYPE_SELECTION_REQUEST);
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results, other request codes and null data are ignored. In those cases the
        // running stopwatch is left untouched.
        if ((requestCode == PopUpActivity.WORKTYPE_SELECTION_REQUEST) && (resultCode == Activity.RESULT_OK) && (data != null)) {
            Bundle bundle = data.getExtras();
            // The pop-up returns the chosen WorkType as a Serializable extra under
            // WORKTYPE_OBJECT.
            WorkType workType = (WorkType) bundle.getSerializable(WORKTYPE_OBJECT);
            if (workType != null) {
                createTimeRecordFromStopWatches(stopWatchFragment.getStopWatches());
                createStopWatches(workType);
            }
        }
    }

    public void setStopWatch() {
        // Each call replaces the stopwatch container with a fresh fragment and updates the
        // stopWatchFragment field. The three click listeners read their stopwatch from that field.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();

        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        stopWatchFragment = new AttDashboardStopWatchFragment();
        // commit() is asynchronous. stopWatchFragment can exist before its view is attached.
        fragmentTransaction.replace(R.id.stopwatch_group, stopWatchFragment).commit();
    }

    public void stopWatchesVisibilityChanged(boolean visible) {
        // This returns early when the fragment is detached, because fa and the views may not be
        // usable then.
        if(!isAdded())return;
        arrivalButton.setVisibility(View.VISIBLE);
        departureButton.setVisibility(View.VISIBLE);
        String defaultWorkTypeID = PreferenceManager.getDefaultSharedPreferences(fa).getString("attendace_working_worktype_id", "");
        WorkType workType = null;
        // With no StopWatches the work type stays null and the else branch hides departure.
        if (stopWatchFragment.getStopWatches() != null) workType = stopWatchFragment.getStopWatches().getWorkType();
        if (visible && workType != null) {
            // A running default work type means the user is at work. Arrival is hidden and no
            // interruption button is dimmed. Any other running work type is an interruption, and
            // its button is dimmed.
            if (workType.getId().equalsIgnoreCase(defaultWorkTypeID)) {
                arrivalButton.setVisibility(View.GONE);
                disableRunningInterruptionButton(null);
            } else {
                disableRunningInterruptionButton(workType);
            }
        } else {
            // With nothing running there is nothing to depart from, so only arrival stays visible.
            departureButton.setVisibility(View.GONE);
            disableRunningInterruptionButton(null);
        }
    }

    private void createTimeRecordFromStopWatches(StopWatches stopWatch) {
        // A null stopwatch means nothing is running, so there is nothing to save.
        if (stopWatch == null) return;
        TimeRecord timeRecordFromStopWatches = new TimeRecord(UUID.randomUUID().toString());
        timeRecordFromStopWatches.setStartInLong(stopWatch.getStartInLong());
        // The stop time is the current wall-clock time in epoch milliseconds.
        timeRecordFromStopWatches.setStopInLong((new Date()).getTime());

        /**
         * Kontrola na záznam v časovom období do výšky 10 dní
         */
        try{
            // The limit is 10 days: 1000 × 60 × 60 × 24 × 10 = 864,000,000 ms. The exception is
            // thrown only to reach the catch, which shows the message. The stopwatch is left
            // running and nothing is saved.
            if((timeRecordFromStopWatches.getStopInLong() - timeRecordFromStopWatches.getStartInLong()) > (1000L * 60L * 60L * 24L * 10L )){
                throw new Exception(getString(R.string.finish_too_many_days));
            }
        }catch (Exception e){
            MessageBoxActivity.show(fa,e.getMessage());
            return;
        }

        // Runs under 60,000 ms are not saved as records. The stopwatch is only deleted and that
        // deletion is synced, so a 45-second run leaves no trace.
        if ((timeRecordFromStopWatches.getStopInLong() - timeRecordFromStopWatches.getStartInLong())
                < (1000 * 60)) {
            // záznamy kratšie ako minúta sa neukladajú, stopky sa len vymažú
            stopWatch.deleteLocalOrRemote(fa);
            fa.sendToApi(MainActivity.TYPE_SW);
        } else {
            // The duration is the full span, even when splitSolveTimeRecord later shortens this
            // record to end at the first midnight.
            timeRecordFromStopWatches.setDuration((timeRecordFromStopWatches.getStopInLong() - timeRecordFromStopWatches.getStartInLong()));
            timeRecordFromStopWatches.setUser(stopWatch.getUser());
            timeRecordFromStopWatches.setProject(stopWatch.getProject());
            timeRecordFromStopWatches.setWorkType(stopWatch.getWorkType());
            timeRecordFromStopWatches.setDescription(stopWatch.getDescription() != null ? stopWatch.getDescription().toString() : "");
            // kontrola, či sa čas nenachádza v zamknutom období
            if(Lock.isLocked(fa, timeRecordFromStopWatches)){
                // In a locked period a message shows the locked-until date and the method returns.
                // The stopwatch is not deleted, so it keeps running.
                MessageBoxActivity.show(fa, getString(R.string.locked_period, Helper.formatDate(fa,Lock.lockedUntil(fa, timeRecordFromStopWatches))));
                return;
            }

            // false means the records are added as new ones rather than updated.
            splitSolveTimeRecord(timeRecordFromStopWatches, false);
            // The stopwatch is deleted only after the records are saved. Both changes are then
            // sent, time records before stopwatches.
            stopWatch.deleteLocalOrRemote(fa);
            fa.sendToApi(MainActivity.TYPE_TR);
            fa.sendToApi(MainActivity.TYPE_SW);
        }
    }

    private void createStopWatches(WorkType item) {
        // The new stopwatch starts now, for the default working project from preferences and the
        // given work type. The user comes from Helper.
        StopWatches stopWatch = new StopWatches(java.util.UUID.randomUUID().toString());
        stopWatch.setStartInLong((new Date()).getTime());
        String defaultProjectID = PreferenceManager.getDefaultSharedPreferences(fa).getString("attendace_working_project_id", "");
        stopWatch.setProject(new Project(defaultProjectID));
        stopWatch.setWorkType(item);
        User user = new User();
        user.setId(Helper.getUserId(fa));
        user.setNickName(Helper.getNickNameId(fa));
        stopWatch.setUser(user);
        // If the start time falls in a locked period, a message is shown and nothing is stored.
        if(Lock.isLocked(fa, stopWatch)){
            MessageBoxActivity.show(fa, getString(R.string.locked_period, Helper.formatDate(fa,Lock.lockedUntil(fa, stopWatch))));
            return;
        }
        stopWatch.add(fa);
        fa.sendToApi(MainActivity.TYPE_SW);
    }

    private void splitSolveTimeRecord(TimeRecord timeRecord, boolean toUpdate) {

        /**
         * inštancie Calendaru pre časovú os záznamu
         */

        Calendar from = Calendar.getInstance();
        Calendar to = Calendar.getInstance();

        /**
         * Nastavenie počiatočného a konečného timestampu
         */

        from.setTime(new Date(timeRecord.getStartInLong()));
        to.setTime(new Date(timeRecord.getStopInLong()));

        /**
         * Detekcia, či dochádza ku prekročeniu dátumov
         */
        boolean sameDay = from.get(Calendar.YEAR) == to.get(Calendar.YEAR) && from.get(Calendar.DAY_OF_YEAR) == to.get(Calendar.DAY_OF_YEAR);

        // A record that starts and ends on the same calendar day, in the default time zone, is
        // saved once, unchanged.
        if (sameDay) {
            if (toUpdate) {
                timeRecord.update(fa);
            } else {
                timeRecord.add(fa);
            }
            return;
        }
        /**
         * Počet dní na porovnanie
         */
        long daysToCheck = daysBetween(from, to);

        /**
         * Uloženie pôvodného konieca pre kalkuláciu
         */
        Calendar toOriginal = Calendar.getInstance();
        // A copy of the true end is kept, because the loop overwrites `to` for each day segment.
        toOriginal.setTimeInMillis(to.getTimeInMillis());

        // loopovanie počtu dní medzi dvoma dátumami
        for (int i = 0; i < daysToCheck; i++) {
            // existuje viacero časti splitu záznamu:
                /* a) startovací
                 * b) posledný deň
                 * c) celé dni medzi nimi
                 */

            /* a) startovací */
            if (i == 0) {

                // Example: Mon 22:00 to Wed 03:00 gives daysToCheck 3. i=0 saves the original
                // record as Mon 22:00 to Tue 00:00. i=1 adds Tue 00:00 to Wed 00:00. i=2 adds Wed
                // 00:00 to 03:00. Setting HOUR_OF_DAY to 24 relies on lenient Calendar rolling to
                // the next midnight.
                to.setTimeInMillis(from.getTimeInMillis()); // start = počiatočný čas
                to.set(Calendar.MINUTE, 0);
                to.set(Calendar.SECOND, 0);


                // nastavime koniec dňa
                to.set(Calendar.HOUR_OF_DAY, 24);

                // úprava záznamu - vrátane pridania do databázy
                timeRecord.setStopInLong(to.getTimeInMillis());
                // The first segment reuses the passed record and its id. Only later segments get
                // new ids.
                if (toUpdate) {
                    timeRecord.update(fa);
                } else {
                    timeRecord.add(fa);
                }

            } else {
                // b) posledný deň
                if ((i + 1) == daysToCheck) {

                    // nastavenie nového dňa na začiatok záznamu
                    from.add(Calendar.DATE, 1);
                    // opäť minutáž na 0
                    from.set(Calendar.MINUTE, 0);
                    // `from` moves one day on from the previous segment's start, then to midnight.
                    // In the example, 2 days on from Mon 22:00 gives Wed 00:00.
                    from.set(Calendar.SECOND, 0);

                    // nastavenie začiatku dňa
                    from.set(Calendar.HOUR_OF_DAY, 0);

                    // koniec na začiatok
                    to.setTimeInMillis(from.getTimeInMillis());

                    // nastavenie pôvodnej hodnoty po minútach
                    to.set(Calendar.MINUTE, toOriginal.get(Calendar.MINUTE));
                    // The end is rebuilt on the last day from the original hour, minute and
                    // second, for example Wed 03:00.
                    to.set(Calendar.SECOND, toOriginal.get(Calendar.SECOND));

                    // nastavenie pôvodného času konca
                    to.set(Calendar.HOUR_OF_DAY, toOriginal.get(Calendar.HOUR_OF_DAY));


                    //vytvorenie finálneho záznamu s parametrami
                    TimeRecord finishRecord = new TimeRecord(java.util.UUID.randomUUID().toString());
                    finishRecord.setProject(timeRecord.getProject());
                    finishRecord.setTask(timeRecord.getTask());
                    finishRecord.setWorkType(timeRecord.getWorkType());
                    finishRecord.setStartInLong(from.getTimeInMillis());
                    finishRecord.setStopInLong(to.getTimeInMillis());
                    finishRecord.setBillable(timeRecord.getBillable());
                    finishRecord.setDescription(timeRecord.getDescription());
                    finishRecord.setUser(timeRecord.getUser());
                    finishRecord.add(fa);

                } else {
                    // c) celý deň od začiatku do konca

                    /**
                     * Pridanie dňa
                     */

                    from.add(Calendar.DATE, 1);

                    /**
                     * Nastavenie začiatku dňa
                     */
                    from.set(Calendar.MINUTE, 0);
                    from.set(Calendar.SECOND, 0);
                    from.set(Calendar.HOUR_OF_DAY, 0);


                    // A middle day runs from this midnight to the next one, built by the same
                    // HOUR_OF_DAY 24 rollover.
                    to.setTimeInMillis(from.getTimeInMillis());

                    /**
                     * Nastavenie konca dňa
                     */

                    to.set(Calendar.MINUTE, 0);
                    to.set(Calendar.SECOND, 0);
                    to.set(Calendar.HOUR_OF_DAY, 24);

                    // Each middle day becomes its own new record with a fresh random id.
                    TimeRecord fullDayRecord = new TimeRecord(java.util.UUID.randomUUID().toString());
                    fullDayRecord.setProject(timeRecord.getProject());
                    fullDayRecord.setTask(timeRecord.getTask());
                    fullDayRecord.setWorkType(timeRecord.getWorkType());
                    fullDayRecord.setStartInLong(from.getTimeInMillis());
                    fullDayRecord.setStopInLong(to.getTimeInMillis());
                    fullDayRecord.setBillable(timeRecord.getBillable());
                    fullDayRecord.setDescription(timeRecord.getDescription());
                    fullDayRecord.setUser(timeRecord.getUser());
                    fullDayRecord.add(fa);
                }
            }
        }
    }

    private long daysBetween(Calendar from, Calendar to) {
        // The calendars are cloned so that stepping them here does not move the caller's from and
        // to.
        Calendar fromDate = (Calendar)from.clone();
        Calendar toDate = (Calendar)to.clone();
        toDate.set(Calendar.MINUTE, 0);
        toDate.set(Calendar.SECOND, 0);
        toDate.set(Calendar.HOUR_OF_DAY, 24);
        long days = 0;
        // This counts one per day from `from` until it passes the midnight after `to`'s day. The
        // result is the number of calendar days touched. Mon 22:00 to Tue 03:00 gives 2: Mon
        // 22→Tue 22→Wed 22, against Wed 00:00.
        while (fromDate.before(toDate)) {
            fromDate.add(Calendar.DATE, 1);
            days++;
        }
        return days;
    }

    /**
     * Nastavenie daily report záložiek
     */
    private void initViewPager() {
        // Page order matters. Index 0 is the summary and index 1 is the daily report, and the
        // titles list below must follow the same order.
        List<Fragment> fragments = new Vector<Fragment>();

        fragments.add(new AttDashboardSummaryFragment());
        // The daily-report page is also kept in dailyFragment so it can be reached directly.
        fragments.add(dailyFragment = new AttDashboardDailyReportFragment());

        List<String> pagesTitles = new Vector<String>();

        pagesTitles.add(getString(R.string.attendance_dashboard_summary));
        pagesTitles.add(getString(R.string.attendance_dashboard_daily_report));

        // Pages are managed by the fragment manager this dashboard belongs to, not by a child
        // manager.
        this.pageAdapter = new AttDashboardPageAdapter(super.getFragmentManager(), fragments,pagesTitles);
        this.viewPager = v.findViewById(R.id.pager);
        this.viewPager.setAdapter(this.pageAdapter);

    }

    /**
     * Content listener pre priebežné obnovovanie zmien v tabuľke pracovných činností
     */
    class AttWorkTypesObserver extends ContentObserver {
        /**
         * Creates a content observer.
         *
         * @param handler The handler to run {@link #onChange} on, or null if none.
         */
        public AttWorkTypesObserver(Handler handler) {
            // Any handler passed here decides which thread onChange runs on.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri){
            // Each provider change re-queries the work types and rebuilds all interruption
            // buttons.
            loadInterruptionButtons();
        }

        @Override
        public void onChange(boolean selfChange) {
            // The older single-argument callback is routed to the two-argument one, so both API
            // variants reload the buttons.
            this.onChange(selfChange,null);
        }
    }

    /**
     * The key under which PopUpActivity returns the selected WorkType. onActivityResult reads it.
     */
    public static final String WORKTYPE_OBJECT= "object";

}
