/*
 * Hosts the welcome flow that swaps one child editor, the user profile editor or the account
 * settings editor, into the activity's content area and adjusts the title and next button to
 * match. The "myprofile" and "accountprofile" arguments choose between profile only, account only,
 * or profile followed by account. Each press of the next button calls changeFragment(false), which
 * saves the current child and then either advances to the account step or requests a sync and
 * finishes the WelcomeActivity. changeFragment(true, ...) rebuilds an editor with "fromPicker"
 * set, so it shows the pending "_new" preference values written by a picker.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

public class WelcomeContentFragment extends Fragment {
    private FragmentManager mFragmentManager;
    /**
     * The editor currently shown; null until the first changeFragment call, which is how the first
     * step is recognised.
     */
    private Fragment mChildFragment;
    private boolean myprofile = false;
    private boolean accountprofile = false;
    private TextView title;
    private ImageView editButton;
    private Button nextButton;
    private WelcomeActivity fragmentActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_welcome_content, container, false);

        fragmentActivity = (WelcomeActivity) getActivity();

        title = view.findViewById(R.id.welcomeTitle);
        editButton = view.findViewById(R.id.welcomeEdit);
        nextButton = view.findViewById(R.id.welcomeNextButton);

        mFragmentManager = fragmentActivity.getSupportFragmentManager();
        // Arguments must be set, because getArguments() is dereferenced directly; a missing flag
        // key leaves that flag false.
        if (getArguments().containsKey("myprofile")) {
            myprofile = getArguments().getBoolean("myprofile");
        }
        if (getArguments().containsKey("accountprofile")) {
            accountprofile = getArguments().getBoolean("accountprofile");
        }
        // This must run after the three views are found, because changeFragment writes to title,
        // editButton and nextButton.
        if (getArguments().containsKey("showSettings")) {
            changeFragment(getArguments().getBoolean("showSettings"), getArguments().getBoolean("userSettings"));
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The next button always takes the forward path, never the back path.
                changeFragment(false);
            }
        });

        view.findViewById(R.id.welcomeCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing discards the flow: every pending "_new" value is cleared (week start to
                // 0, strings to empty), "state_of_settings" is set to "LAST", and the activity
                // finishes without saving either editor.
                SharedPreferences mShPref = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
                SharedPreferences.Editor editor = mShPref.edit();
                editor.putInt("week_start_new", 0);
                editor.putString("currency_new", "");
                editor.putString("language_new", "");
                editor.putString("country_new", "");
                editor.putString("time_zone_new", "");
                editor.putString("time_format_new", "");
                editor.putString("date_format_new", "");
                editor.putString("first_name_new", "");
                editor.putString("last_name_new", "");
                editor.putString("position_new", "");
                editor.putString("phone_new", "");
                editor.putString("user_timezone_new", "");
                editor.putString("state_of_settings", "LAST");
                editor.apply();
                fragmentActivity.finish();
            }
        });

        return view;
    }

    public Fragment getChildFragment(){
        return mChildFragment;
    }

    private void changeFragment(boolean back){
        changeFragment(back, false);
    }

    /**
     * back=true recreates an editor after a picker, with userSettings choosing profile or account;
     * back=false moves one step forward from the current child. Every path that does not return
     * early ends in the replace transaction at the bottom.
     */
    public void changeFragment(boolean back, boolean userSettings){
        if(back){
            if(userSettings){
                title.setText(R.string.my_profile);
                editButton.setVisibility(View.INVISIBLE);
                nextButton.setText(getString(R.string.ok));
                mChildFragment = new WelcomeUserProfileEditFragment();
                Bundle args = new Bundle();
                // "fromPicker" makes the profile editor call loadNew, so values typed before
                // opening the picker are restored.
                args.putBoolean("fromPicker", true);
                mChildFragment.setArguments(args);
            } else {
                title.setText(R.string.account_settings);
                editButton.setVisibility(View.INVISIBLE);
                nextButton.setText(getString(R.string.ok));
                mChildFragment = new WelcomeAccountEditFragment();
                Bundle args = new Bundle();
                args.putBoolean("fromPicker", true);
                mChildFragment.setArguments(args);
            }
        } else if(mChildFragment == null){
            if(myprofile){
                title.setText(R.string.my_profile);
                mChildFragment = new WelcomeUserProfileEditFragment();
                editButton.setVisibility(View.INVISIBLE);
                nextButton.setText(getString(R.string.ok));
            } else if(accountprofile) {
                title.setText(R.string.account_settings);
                mChildFragment = new WelcomeAccountEditFragment();
                editButton.setVisibility(View.INVISIBLE);
                nextButton.setText(getString(R.string.ok));
                Bundle args = new Bundle();
                mChildFragment.setArguments(args);
            } else {
                title.setText(R.string.my_profile);
                mChildFragment = new WelcomeUserProfileEditFragment();
                editButton.setVisibility(View.INVISIBLE);
                nextButton.setText(getString(R.string.following));
            }
        } else if(mChildFragment instanceof WelcomeUserProfileEditFragment){
            if(myprofile){
                try {
                    ((WelcomeUserProfileEditFragment)mChildFragment).save();
                } catch (Exception e){
                    MessageBoxActivity.show(fragmentActivity, e.getMessage());
                    return;
                }

                // A manual, expedited sync with the welcome object type is requested on the first
                // account for the attendance authority, and then the activity finishes.
                Bundle args = new Bundle();
                args.putBoolean("STRATEGY_SINGLE", true);
                args.putInt("TYPE_OF_OBJECT", MainActivity.TYPE_WELCOME);
                args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                ContentResolver.requestSync(AccountUtil.getAccountFirst(fragmentActivity),
                        "eu.galrezo.primaerp.attendance.android", args);

                fragmentActivity.finish();
            } else if (!accountprofile){
                try {
                    ((WelcomeUserProfileEditFragment) mChildFragment).save();
                } catch (Exception e) {
                    MessageBoxActivity.show(fragmentActivity, e.getMessage());
                    return;
                }

                title.setText(R.string.account_settings);
                editButton.setVisibility(View.INVISIBLE);
                nextButton.setText(getString(R.string.ok));
                mChildFragment = new WelcomeAccountEditFragment();

                Bundle args = new Bundle();
                mChildFragment.setArguments(args);

                Intent intent = new Intent(fragmentActivity, QuestionActivity.class);
                intent.putExtra("question", getString(R.string.load_android_defaults_for_account));
                intent.putExtra("title", getString(R.string.app_name));
                startActivityForResult(intent, 888);
            }

        } else if(mChildFragment instanceof WelcomeAccountEditFragment){
            // The account state flag is set to "POST" before the account editor saves and the sync
            // is requested.
            SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
            shPref.edit().putString("state_of_settings_account", "POST").apply();

            ((WelcomeAccountEditFragment) mChildFragment).save();

            Bundle args = new Bundle();
            args.putBoolean("STRATEGY_SINGLE", true);
            args.putInt("TYPE_OF_OBJECT", MainActivity.TYPE_WELCOME);
            args.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            args.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

            ContentResolver.requestSync(AccountUtil.getAccountFirst(fragmentActivity),
                    "eu.galrezo.primaerp.attendance.android", args);

            fragmentActivity.finish();
        }

        // Fade in and out animations are used, and committing with state loss allowed keeps the
        // commit from throwing if the state has already been saved.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.content, mChildFragment).commitAllowingStateLoss();
    }
}
