/*
 * Checks the start screen in two states of the device's account store. With no account it shows
 * the app name, the build's version name and a visible sign-in link, and hides sign-up. Tapping
 * sign in starts the login screen and finishes the start screen. With an account already present
 * it forwards at once to the build's main screen class and finishes.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.galrezo.primaerp.time.android.BuildConfig;
import eu.galrezo.primaerp.time.android.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen: what it shows, and that it steps aside once an account exists. */
@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {

    @Test
    public void showsNameVersionAndSignInWhichOpensTheLogin() {
        FirstLaunch first = Robolectric.buildActivity(FirstLaunch.class).setup().get();

        assertEquals("ATTENDANCE", ((TextView) first.findViewById(R.id.app_name)).getText().toString());
        assertEquals(BuildConfig.VERSION_NAME, ((TextView) first.findViewById(R.id.version)).getText().toString());
        TextView signIn = (TextView) first.findViewById(R.id.sign_in);
        assertEquals(View.VISIBLE, signIn.getVisibility());
        assertEquals(first.getString(R.string.sign_in), signIn.getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.sign_up).getVisibility());

        // Robolectric records the started intent instead of launching the activity, so the test
        // reads it from the shadow right after the click.
        signIn.performClick();

        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void withAnAccountOpensTheMainScreenAtOnce() {
        // The account goes in before the activity is built, because setup alone, with no click, is
        // expected to start the main screen.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(
                new Account("alice@acme.example", "eu.galrezo.primaerp.attendance.android"), "secret-key", null);

        FirstLaunch first = Robolectric.buildActivity(FirstLaunch.class).setup().get();

        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(BuildConfig.TYPE_MAIN_ACTIVITY.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());
    }
}
