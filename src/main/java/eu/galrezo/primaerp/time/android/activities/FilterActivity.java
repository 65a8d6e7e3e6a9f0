/*
 * Presents a three-checkbox screen for choosing which projects to show (all, active or inactive).
 * It starts from the choice stored in the default shared preferences. A row click toggles its
 * checkbox by hand and then runs the same sync logic as a direct checkbox click, so the "all" box
 * follows whether both other boxes are checked. Accept writes the chosen constant to preferences
 * and to the result intent, while close returns a cancelled result without saving. The screen also
 * closes itself on resume when no account exists.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

public class FilterActivity extends FragmentActivity {

    private RelativeLayout allProjects;
    private RelativeLayout activeProjects;
    private RelativeLayout inactiveProjects;

    private CheckBox allCheckbox;
    private CheckBox activeCheckbox;
    private CheckBox inactiveCheckbox;

    private Button closeButton;
    private Button acceptButton;

    /**
     * Default shared preferences, read in onCreate for the initial state and written again when
     * the user accepts.
     */
    private SharedPreferences pref;

    @Override
    public void onResume() {
        super.onResume();

        // With no account there is nothing to filter, so the screen finishes; the check runs on
        // every resume, not only the first.
        if (AccountUtil.getAccounts(this).length == 0) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_filter);

        allProjects = (RelativeLayout) findViewById(R.id.allProjects);
        activeProjects = (RelativeLayout) findViewById(R.id.activeProjects);
        inactiveProjects = (RelativeLayout) findViewById(R.id.inactiveProjects);

        allCheckbox = (CheckBox) findViewById(R.id.allCheckbox);
        activeCheckbox = (CheckBox) findViewById(R.id.activeCheckbox);
        inactiveCheckbox = (CheckBox) findViewById(R.id.inactiveCheckbox);

        closeButton = (Button) findViewById(R.id.closeButton);
        acceptButton = (Button) findViewById(R.id.acceptButton);

        pref = PreferenceManager.getDefaultSharedPreferences(this);

        // Falls back to the active-only filter when no choice has been stored yet.
        int result = pref.getInt(ProjectsFragment.RESULT, ProjectsFragment.ACTIVE_PROJECTS);

        switch (result) {
            case ProjectsFragment.ALL_PROJECTS:
                allCheckbox.setChecked(true);
                activeCheckbox.setChecked(true);
                inactiveCheckbox.setChecked(true);
                break;
            case ProjectsFragment.ACTIVE_PROJECTS:
            // Any unknown stored value is treated like the active-only choice, so only the active
            // box is checked.
            default:
                activeCheckbox.setChecked(true);
                break;
            case ProjectsFragment.INACTIVE_PROJECTS:
                inactiveCheckbox.setChecked(true);
                break;
        }

        allProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on the row container does not reach the checkbox, so the row toggles it
                // by hand; both sub-boxes then copy its new state, e.g. all unchecked -> all,
                // active and inactive all become checked.
                allCheckbox.toggle();
                activeCheckbox.setChecked(allCheckbox.isChecked());
                inactiveCheckbox.setChecked(allCheckbox.isChecked());
            }
        });

        allCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox has already flipped itself when this listener runs, so only the two
                // sub-boxes need to follow it.
                activeCheckbox.setChecked(allCheckbox.isChecked());
                inactiveCheckbox.setChecked(allCheckbox.isChecked());
            }
        });

        activeProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same pattern as the "all" row: toggle by hand for row clicks, then recompute the
                // "all" box.
                activeCheckbox.toggle();
                calculateCheckboxes();
            }
        });

        activeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calculateCheckboxes();
            }
        });

        inactiveProjects.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inactiveCheckbox.toggle();
                calculateCheckboxes();
            }
        });

        inactiveCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calculateCheckboxes();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = getIntent();
                // Starts from active-only, which is also the result when neither box or only the
                // active box is checked.
                int result = ProjectsFragment.ACTIVE_PROJECTS;

                if (allCheckbox.isChecked()) {
                    result = ProjectsFragment.ALL_PROJECTS;
                } else {
                    // Inactive-only is chosen only when inactive is checked and active is not;
                    // with both checked, calculateCheckboxes has already checked the "all" box, so
                    // the earlier branch wins.
                    if (!activeCheckbox.isChecked() && inactiveCheckbox.isChecked()) {
                        result = ProjectsFragment.INACTIVE_PROJECTS;
                    }
                }

                // commit writes synchronously, so the stored choice is in place before the result
                // is delivered and the activity finishes.
                pref.edit().putInt(ProjectsFragment.RESULT, result).commit();

                // The launching intent is reused as the result carrier, and the caller gets the
                // same value under the same key that is used for storage.
                intent.putExtra(ProjectsFragment.RESULT, result);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Keeps the "all" box equal to the AND of the two sub-boxes: active and inactive both checked
     * -> all checked; either one unchecked -> all unchecked.
     */
    private void calculateCheckboxes() {
        if (inactiveCheckbox.isChecked() && activeCheckbox.isChecked()) {
            allCheckbox.setChecked(true);
        } else {
            allCheckbox.setChecked(false);
        }
    }
}
