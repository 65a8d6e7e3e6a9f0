/*
 * Fills the about layout: the name field gets the app-name string, and the version field gets the
 * about_version string formatted with the version name from Helper.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;

/**
 * The app's name and version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_app_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, Helper.getAppVersionName()));
    }
}
