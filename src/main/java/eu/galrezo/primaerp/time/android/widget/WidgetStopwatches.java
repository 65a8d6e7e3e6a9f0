/*
 * Keeps the stopwatch widget in step with the local stopwatch table. onUpdate loads the newest
 * stopwatch not in state todelete through the content provider, gives it a title and sets a
 * chronometer running from its start, or shows the no-stopwatch text when there is none.
 * requestUpdate lets other code trigger that redraw by broadcasting the standard widget update
 * action to this provider, with the ids of all placed widgets.
 */
package eu.galrezo.primaerp.time.android.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.RemoteViews;

import eu.galrezo.primaerp.time.android.BuildConfig;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.StopWatchesFactory;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

/**
 * Home-screen widget with the running stopwatch: what it is for and how long it has run. A tap
 * opens the main screen.
 */
public class WidgetStopwatches extends AppWidgetProvider {

    /**
     * Redraws every placed widget, e.g. after a stopwatch was started, changed or stopped.
     */
    public static void requestUpdate(Context context) {
        int[] ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetStopwatches.class));
        Intent intent = new Intent(context, WidgetStopwatches.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stopwatches);
        StopWatches running = getRunningStopwatch(context);
        // A stopwatch without a start time is treated as no stopwatch, and the chronometer is
        // hidden.
        if (running == null || running.getStartInLong() == null) {
            views.setTextViewText(R.id.widgetTitle, context.getString(R.string.widget_no_stopwatch));
            views.setViewVisibility(R.id.widgetChronometer, View.GONE);
        } else {
            views.setTextViewText(R.id.widgetTitle, getTitle(context, running));
            // The chronometer base uses the elapsedRealtime clock while the start is in epoch ms,
            // so the elapsed wall time is subtracted. A start 90 000 ms ago gives a base of
            // elapsedRealtime - 90 000, shown as 01:30.
            long base = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - running.getStartInLong());
            // A paused stopwatch gets a stopped chronometer, and the null format keeps the default
            // display.
            views.setChronometer(R.id.widgetChronometer, base, null, !running.isPaused());
            views.setViewVisibility(R.id.widgetChronometer, View.VISIBLE);
        }
        views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0,
                new Intent(context, BuildConfig.TYPE_MAIN_ACTIVITY), 0));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * Fallback order is the work type name, then the project name, then the description, then the
     * app name, so a non-null title is always returned.
     */
    private static String getTitle(Context context, StopWatches stopWatches) {
        if (stopWatches.getWorkType() != null && stopWatches.getWorkType().getName() != null)
            return stopWatches.getWorkType().getName();
        if (stopWatches.getProject() != null && stopWatches.getProject().getName() != null)
            return stopWatches.getProject().getName();
        if (stopWatches.getDescription() != null)
            return stopWatches.getDescription();
        return context.getString(R.string.app_name);
    }

    /**
     * The newest stopwatch not waiting to be deleted, or null.
     */
    private static StopWatches getRunningStopwatch(Context context) {
        // Only the object column is read, because it holds the whole stopwatch as JSON. Sorting by
        // _ID descending puts the latest insert first.
        String[] projection = {DatabaseHelper.COLUMN_OBJECT};
        Cursor c = context.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES, projection,
                DatabaseHelper.COLUMN_STATE + " != ?", new String[]{"todelete"}, BaseColumns._ID + " DESC");
        if (c == null) {
            return null;
        }
        // When there is no row the result is null, and the cursor is closed before returning
        // either way.
        StopWatches stopWatches = c.moveToFirst() ? new StopWatchesFactory(c.getString(0)).getStopWatchesLocalFromJSON() : null;
        c.close();
        return stopWatches;
    }
}
