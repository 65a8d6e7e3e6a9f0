/*
 * Welcome screen shown before login. If any account already exists, it goes straight to the main
 * activity; otherwise it offers a sign-in button that opens LoginActivity and closes this screen.
 * The sign-up button is hidden.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

public class FirstLaunch extends AppCompatActivity {


    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start, so returning here after an account was added also forwards to
        // the main activity.
        if (AccountUtil.isExistAnyAccount(this)) {
            finish();
            startApp(this);
        }
    }

    private void startApp(Activity activity) {
        LoginActivity.startApp(activity);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_launch);

        ((TextView) findViewById(R.id.app_name)).setText("ATTENDANCE");

        TextView version = ((TextView) findViewById(R.id.version));
        // Shows the app version name on the welcome screen.
        version.setText(Helper.getAppVersionName());

        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishing after startActivity removes this screen from the back stack;
                // LoginActivity.back reopens it explicitly.
                final Intent intent = new Intent(FirstLaunch.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.sign_up).setVisibility(View.GONE);
    }

}
