/*
 * Click handler that opens the SignUp screen from FirstLaunch. When the user allows analytics, it
 * first sends a registration event to the tracker. The FirstLaunch instance serves as its context.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.view.View;

import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.MyGaTracker;

class SignUpClickListener implements View.OnClickListener {

    final FirstLaunch firstLaunch;

    SignUpClickListener(FirstLaunch firstLaunch) {
        this.firstLaunch = firstLaunch;
    }

    @Override
    public void onClick(View view) {
        // Without analytics consent the event is skipped, but the screen still opens.
        if (Helper.isAnalyticsAllowed(firstLaunch)) {
            MyGaTracker.getInstance(firstLaunch).send("ui_action", "first_launch", "registration", null);
        }

        Intent intent = new Intent(firstLaunch, SignUp.class);
        firstLaunch.startActivity(intent);
    }

}
