/*
 * Checks that the stopwatch home-screen widget shows its placeholder title and hides the
 * chronometer while no stopwatch is stored. After a stopwatch is added and
 * WidgetStopwatches.requestUpdate is called, the widget must show that stopwatch's work type name
 * with the chronometer visible.
 */
package eu.galrezo.primaerp.time.android.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.WorkType;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget follows the running stopwatch. */
@RunWith(RobolectricTestRunner.class)
public class WidgetStopwatchesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void theWidgetShowsTheRunningStopwatchAfterAnUpdateRequest() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // Robolectric's widget manager creates and renders one widget instance. getViewFor gives
        // the view as last rendered, so it is fetched again after the update.
        int id = widgets.createWidget(WidgetStopwatches.class, R.layout.widget_stopwatches);
        View widget = widgets.getViewFor(id);
        assertEquals(ctx.getString(R.string.widget_no_stopwatch), ((TextView) widget.findViewById(R.id.widgetTitle)).getText().toString());
        assertEquals(View.GONE, widget.findViewById(R.id.widgetChronometer).getVisibility());

        StopWatches running = new StopWatches("sw-1");
        WorkType work = new WorkType("wt-work");
        work.setName("Work");
        running.setWorkType(work);
        // The start is set one minute in the past. The test checks only the title and the
        // chronometer's visibility, not the elapsed time shown.
        running.setStartInLong(System.currentTimeMillis() - 60_000);
        running.add(ctx);
        WidgetStopwatches.requestUpdate(ctx);
        // Idling the main looper runs any work that requestUpdate queued there before the view is
        // read again.
        ShadowLooper.idleMainLooper();

        widget = widgets.getViewFor(id);
        assertEquals("Work", ((TextView) widget.findViewById(R.id.widgetTitle)).getText().toString());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetChronometer).getVisibility());
    }
}
