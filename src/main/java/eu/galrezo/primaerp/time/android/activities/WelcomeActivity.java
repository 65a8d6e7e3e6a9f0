/*
 * Hosts the welcome flow in one content frame by swapping fragments. It starts with a
 * WelcomeContentFragment, switches to a WelcomePicker for a chosen setting, and returns to a
 * WelcomeContentFragment with settings shown. The fragment field tracks the most recently
 * committed fragment, and onActivityResult uses it to reach the nested WelcomeAccountEditFragment
 * and reload it.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.galrezo.primaerp.time.android.R;

public class WelcomeActivity extends FragmentActivity {
    private FragmentManager mFragmentManager;
    /**
     * Reassigned by each commit method, so it always refers to the last fragment this activity
     * placed in the content frame.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);


        mFragmentManager = getSupportFragmentManager();
        fragment = new WelcomeContentFragment();

        Bundle bundle = new Bundle();
        // The first screen hides settings; the profile flags are copied from the intent and
        // default to false.
        bundle.putBoolean("showSettings", false);

        if (getIntent() != null) {
            bundle.putBoolean("myprofile", getIntent().getBooleanExtra("myprofile", false));
            bundle.putBoolean("accountprofile", getIntent().getBooleanExtra("accountprofile", false));
        }

        fragment.setArguments(bundle);

        // commitAllowingStateLoss lets the transaction run even after the activity's state has
        // been saved, but that change can be lost if the activity is later restored.
        mFragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    public void commitPicker(int type) {
        fragment = new WelcomePicker();

        Bundle bundle = new Bundle();
        // The picker reads its setting type from the "id" argument.
        bundle.putInt("id", type);

        fragment.setArguments(bundle);

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // The picker slides in from the right, while the return methods below slide from the left.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    public void commitAccountEdit() {
        fragment = new WelcomeContentFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("showSettings", true);

        fragment.setArguments(bundle);

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    public void commitUserEdit() {
        fragment = new WelcomeContentFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("showSettings", true);
        // Unlike commitAccountEdit, this also sets userSettings and forces myprofile to true.
        bundle.putBoolean("userSettings", true);
        bundle.putBoolean("myprofile", true);

        fragment.setArguments(bundle);

        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(R.id.content_frame, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean defaults = false;

        // RESULT_OK resets to locale defaults, and any other result code reloads the saved values.
        if (resultCode == QuestionActivity.RESULT_OK) {
            defaults = true;
        }

        if (fragment != null && fragment.isAdded()) {
            if (fragment instanceof WelcomeContentFragment) {
                // The reload only happens while a WelcomeContentFragment is current. If a picker
                // is showing, the instanceof check fails and nothing reloads.
                WelcomeAccountEditFragment welcomeAccountEditFragment = (WelcomeAccountEditFragment) ((WelcomeContentFragment) fragment).getChildFragment();

                welcomeAccountEditFragment.reload(defaults);
            }
        }
    }

}
