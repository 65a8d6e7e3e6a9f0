package eu.galrezo.primaerp.time.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;
import android.widget.TextView;

/**
 * The action bar's search view, with its close button and text field open to the screen that
 * handles them.
 */
public class ABSearchView extends SearchView {

    public android.view.View mCloseButton;
    public TextView mSearchEditText;

    public ABSearchView(Context context) {
        super(context);
        init();
    }

    public ABSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // These framework child views are found by resource name at run time, not by a compiled id
        // constant.
        mCloseButton = findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
        mSearchEditText = (TextView) findViewById(getResources().getIdentifier("android:id/search_src_text", null, null));
    }
}
