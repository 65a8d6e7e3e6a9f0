package eu.galrezo.primaerp.time.android.adapters;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * A time record block of the calendar dashboard: its view and where it sits in the day.
 */
public class CalendarItem {

    private View view;
    /**
     * Null until setParams is called. The view and its position are set separately, and nothing
     * here links them.
     */
    private RelativeLayout.LayoutParams params;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public RelativeLayout.LayoutParams getParams() {
        return params;
    }

    public void setParams(RelativeLayout.LayoutParams params) {
        this.params = params;
    }
}
