package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;

/**
 * Test host with MainActivity's content_frame, for the sections while MainActivity does not
 * start under the tests yet.
 */
public class RecordsTestHost extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = new FrameLayout(this);
        frame.setId(R.id.content_frame);
        setContentView(frame);
    }
}
