/*
 * Drives the welcome wizard in the three forms chosen by a boolean intent extra: the profile page
 * alone, the account page alone, or the full wizard that moves from one page to the other. Each
 * edit goes through a picker opened from the page and filled by pick. The Next button finishes the
 * screen and requests a sync whose TYPE_OF_OBJECT is MainActivity.TYPE_WELCOME. The tests then run
 * that sync and read the server's stored user or account to see the edits arrive.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.TimeTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The welcome wizard: the user profile and the account settings with their pickers, pushed to the
 * server by the settings sync (type 9).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
@Category(TimeTracking.class)
public class WelcomeActivityTest extends TimeTrackingTestBase {

    /**
     * A null extra starts the full wizard, while "myprofile" or "accountprofile" set to true opens
     * only that page, as the titles checked in the tests show.
     */
    private WelcomeActivity welcome(String extra) {
        Intent intent = new Intent(app, WelcomeActivity.class);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        return launch(WelcomeActivity.class, intent);
    }

    /** Picks the entry with the given text in the open picker, after searching for it. */
    private void pick(WelcomeActivity screen, String entry) {
        ((EditText) screen.findViewById(R.id.searchView)).setText(entry);
        idle();
        ListView list = screen.findViewById(R.id.listView);
        // Each row is built through the adapter rather than read from the list's children, so
        // entries the ListView has not laid out are still found. The first row whose description
        // equals the entry is clicked, with its position also passed as its id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (entry.equals(text(row, R.id.welcomePickerItemDesc))) {
                list.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(entry + " not offered");
    }

    @Test
    public void profileIsEditedWithItsTimeZonePickerAndPushed() throws Exception {
        signInAndSync();
        WelcomeActivity screen = welcome("myprofile");
        assertEquals(screen.getString(R.string.my_profile), text(root(screen), R.id.welcomeTitle));
        // The first name shown comes from the profile stored by the first sync.
        assertEquals("Alice", text(root(screen), R.id.profileEditName));

        ((EditText) screen.findViewById(R.id.profileEditName)).setText("Alicia");
        click(root(screen), R.id.editTimeZone);
        assertEquals(screen.getString(R.string.choose_timezone), text(root(screen), R.id.pickerTitle));
        pick(screen, "Europe/Vienna");
        // back in the profile, showing the choice and the edited name
        assertEquals("Europe/Vienna", text(root(screen), R.id.profileEditTimeZone));
        assertEquals("Alicia", text(root(screen), R.id.profileEditName));

        click(root(screen), R.id.welcomeNextButton);

        assertTrue(screen.isFinishing());
        // requestedSync returns null when no sync was asked for, so a missing request fails here
        // with an exception rather than a failed assertion.
        assertEquals(MainActivity.TYPE_WELCOME, requestedSync().getInt("TYPE_OF_OBJECT"));
        AppTestSupport.runRequestedSync(account);
        // Both edits reach the server only after the requested sync has run.
        assertEquals("Alicia", server.entity("acme", "users", "u-alice").get("firstName").getAsString());
        assertEquals("Europe/Vienna", server.entity("acme", "users", "u-alice").get("timeZone").getAsString());
    }

    @Test
    public void emptyNameIsRefused() throws Exception {
        signInAndSync();
        WelcomeActivity screen = welcome("myprofile");
        ((EditText) screen.findViewById(R.id.profileEditName)).setText("");

        click(root(screen), R.id.welcomeNextButton);

        assertEquals(screen.getString(R.string.error_empty_name_field),
                started(screen, MessageBoxActivity.class).getStringExtra("question"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void accountSettingsAreEditedWithPickersAndPushed() throws Exception {
        signInAndSync();
        WelcomeActivity screen = welcome("accountprofile");
        assertEquals(screen.getString(R.string.account_settings), text(root(screen), R.id.welcomeTitle));
        // The starting country and currency are the account settings loaded by the first sync.
        assertEquals("Czech Republic", text(root(screen), R.id.accountEditCountry));
        assertEquals("EUR", text(root(screen), R.id.accountEditCurrency));

        click(root(screen), R.id.editCurrency);
        assertEquals(screen.getString(R.string.choose_currency), text(root(screen), R.id.pickerTitle));
        pick(screen, "CZK");
        click(root(screen), R.id.editCountry);
        pick(screen, "Germany");
        click(root(screen), R.id.editWeekStart);
        pick(screen, "Sunday");
        assertEquals("CZK", text(root(screen), R.id.accountEditCurrency));
        assertEquals("Germany", text(root(screen), R.id.accountEditCountry));
        assertEquals("Sunday", text(root(screen), R.id.accountEditWeekStart));

        click(root(screen), R.id.welcomeNextButton);

        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.TYPE_WELCOME, requestedSync().getInt("TYPE_OF_OBJECT"));
        AppTestSupport.runRequestedSync(account);
        eu.galrezo.primaerp.time.android.beans.Account onServer =
                AppTestSupport.requests(app, account).getGeneralPreferences().get(0);
        assertEquals("CZK", onServer.getCurrency());
        // The picked country name is sent as its two-letter code, and the picked Sunday is sent as
        // week start 7.
        assertEquals("DE", onServer.getCountryCode());
        assertEquals(7, onServer.getWeekStart());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The picked currency is also written to the local preferences.
        assertEquals("CZK", prefs.getString("currency", ""));
    }

    @Test
    public void wizardGoesFromProfileToAccountWithDeviceDefaultsOnRequest() throws Exception {
        signInAndSync();
        WelcomeActivity screen = welcome(null);
        // In the full wizard the profile page's button reads as a step forward rather than a
        // finish, and pressing it opens the account page instead of finishing the screen.
        assertEquals(screen.getString(R.string.following), text(root(screen), R.id.welcomeNextButton));

        click(root(screen), R.id.welcomeNextButton);

        assertEquals(screen.getString(R.string.account_settings), text(root(screen), R.id.welcomeTitle));
        Intent question = started(screen, QuestionActivity.class);
        assertEquals(screen.getString(R.string.load_android_defaults_for_account), question.getStringExtra("question"));
        // Accepting the question replaces the account values with ones derived from the device
        // locale.
        answer(screen, question, QuestionActivity.RESULT_OK, null);
        // device defaults of the test machine: en-US
        assertEquals("USD", text(root(screen), R.id.accountEditCurrency));
        assertEquals("United States", text(root(screen), R.id.accountEditCountry));
    }
}
