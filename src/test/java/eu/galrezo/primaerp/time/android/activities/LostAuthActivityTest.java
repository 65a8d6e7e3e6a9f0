/*
 * Opens the e-mail lookup from the sign-in form's forgot link, as the app does. It keeps the login
 * screen, its form and the starting intent so that a result can be fed back to the login screen. A
 * known e-mail finishes the lookup with RESULT_OK, and handing that result to the login screen
 * fills the form's URL and e-mail. An unknown e-mail leaves the lookup open with an error on its
 * field.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;

import static eu.galrezo.primaerp.time.android.activities.LoginActivityTest.choose;
import static eu.galrezo.primaerp.time.android.activities.LoginActivityTest.openLogin;
import static eu.galrezo.primaerp.time.android.activities.LoginActivityTest.settle;
import static eu.galrezo.primaerp.time.android.activities.LoginActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding the company URL from an e-mail, from the sign-in form's "forgot" link. */
@RunWith(RobolectricTestRunner.class)
public class LostAuthActivityTest {

    private ApiServer server;
    private LoginActivity login;
    private View form;
    private Intent lostAuthIntent;
    private LostAuthActivity lostAuth;

    @Before
    public void openFromTheForm() {
        server = AppTestSupport.startServer();
        login = openLogin();
        form = choose(login, R.id.primaerp_login);
        form.findViewById(R.id.forgotUrl).performClick();
        // Kept because receiveResult matches a result to the intent that started the activity.
        lostAuthIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(LostAuthActivity.class.getName(), lostAuthIntent.getComponent().getClassName());
        lostAuth = Robolectric.buildActivity(LostAuthActivity.class, lostAuthIntent).setup().get();
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void knownEmailFillsTheForm() {
        search(AppTestSupport.EMAIL);
        // The lookup runs in the background; finishing is the sign that it found the address.
        waitFor(lostAuth::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(lostAuth).getResultCode());
        // The result is delivered with null data, so the URL and e-mail that appear in the form
        // cannot come from the result intent.
        shadowOf(login).receiveResult(lostAuthIntent, Activity.RESULT_OK, null);
        settle();
        assertEquals(AppTestSupport.TENANT, ((EditText) form.findViewById(R.id.url)).getText().toString());
        assertEquals(AppTestSupport.EMAIL, ((EditText) form.findViewById(R.id.email)).getText().toString());
    }

    @Test
    public void unknownEmailShowsNoAccount() {
        EditText email = search("nobody@acme.example");
        // The error set on the field is the sign that the failed lookup has ended.
        waitFor(() -> email.getError() != null);

        assertEquals(lostAuth.getString(R.string.no_account_for_email), email.getError().toString());
        // The field stays enabled and the screen open, so another address can be tried.
        assertTrue(email.isEnabled());
        assertFalse(lostAuth.isFinishing());
    }

    private EditText search(String address) {
        EditText email = (EditText) lostAuth.findViewById(R.id.email);
        email.setText(address);
        lostAuth.findViewById(R.id.yesButton).performClick();
        return email;
    }
}
