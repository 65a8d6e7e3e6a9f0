/*
 * Edits the user's name, surname, position, phone and time zone, which are kept in default shared
 * preferences under committed keys and pending "_new" keys. Opening the time zone picker first
 * stores the fields in the pending keys with saveNew. When the editor is recreated with
 * "fromPicker", loadNew reads the pending keys first, so typed text survives the trip through the
 * picker. save() checks the input, writes both sets of keys and sends a local
 * "RefreshUserSettings" broadcast.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;

public class WelcomeUserProfileEditFragment extends Fragment {

    private WelcomeActivity mActivity;
    private EditText etName;
    private EditText etSurname;
    private EditText etPosition;
    private EditText etTelephone;
    private TextView tvTimeZone;

    private SharedPreferences mShPref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome_userprofile_edit, container, false);

        mActivity = (WelcomeActivity) getActivity();
        mShPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

        etName = v.findViewById(R.id.profileEditName);
        etSurname = v.findViewById(R.id.profileEditSurname);
        etPosition = v.findViewById(R.id.profileEditPosition);
        etTelephone = v.findViewById(R.id.profileEditTelephone);
        tvTimeZone = v.findViewById(R.id.profileEditTimeZone);

        v.findViewById(R.id.editTimeZone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker replaces this fragment, so the current field values must be stored
                // first or they are lost.
                saveNew();
                showPicker(WelcomePickerHelper.PICKER_USER_TIMEZONE);
            }
        });

        // load() runs first; when the editor returns from the picker, loadNew then overwrites the
        // fields so the pending values take precedence.
        load();

        if(getArguments() != null && getArguments().getBoolean("fromPicker")){
            loadNew();
        }

        return v;
    }

    private void showPicker(int id){
        mActivity.commitPicker(id);
    }

    private void load(){
        // Committed values are preferred; each falls back to its pending "_new" value and then to
        // "".
        etName.setText(mShPref.getString("first_name", mShPref.getString("first_name_new", "")));
        etSurname.setText(mShPref.getString("last_name", mShPref.getString("last_name_new", "")));
        etPosition.setText(mShPref.getString("position", mShPref.getString("position_new", "")));
        etTelephone.setText(mShPref.getString("phone", mShPref.getString("phone_new", "")));
        tvTimeZone.setText(mShPref.getString("user_timezone", mShPref.getString("user_timezone_new", "")));

        // Only load() falls back to the device default time zone; loadNew keeps whatever was
        // stored, even when it is empty.
        if(tvTimeZone.getText().length() == 0){
            tvTimeZone.setText((Helper.getDefaultTimeZone()));
        }
    }

    private void loadNew(){
        // The reverse of load(): a pending value wins and the committed value is the fallback.
        etName.setText(mShPref.getString("first_name_new", mShPref.getString("first_name", "")));
        etSurname.setText(mShPref.getString("last_name_new", mShPref.getString("last_name", "")));
        etPosition.setText(mShPref.getString("position_new", mShPref.getString("position", "")));
        etTelephone.setText(mShPref.getString("phone_new", mShPref.getString("phone", "")));
        tvTimeZone.setText(mShPref.getString("user_timezone_new", mShPref.getString("user_timezone", "")));
    }

    /**
     * Throws with a localized message when the first name or surname is empty, and nothing is
     * written in that case; position and phone may be empty. The caller shows the message.
     */
    public void save() throws Exception {
        if(etName.getText().length() == 0 || etSurname.getText().length() == 0){
            throw new Exception((getString(R.string.error_empty_name_field)));
        }

        SharedPreferences.Editor editor = mShPref.edit();
        editor.putString("first_name_new", etName.getText().toString());
        editor.putString("last_name_new", etSurname.getText().toString());
        editor.putString("position_new", etPosition.getText().toString());
        editor.putString("phone_new", etTelephone.getText().toString());
        editor.putString("user_timezone_new", tvTimeZone.getText().toString());

        editor.putString("first_name", etName.getText().toString());
        editor.putString("last_name", etSurname.getText().toString());
        editor.putString("position", etPosition.getText().toString());
        editor.putString("phone", etTelephone.getText().toString());
        editor.putString("user_timezone", tvTimeZone.getText().toString());

        // The user state flag is set to "POST" in the same apply call as the values.
        editor.putString("state_of_settings_user", "POST");
        editor.apply();

        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent("RefreshUserSettings"));
    }

    public void saveNew(){
        SharedPreferences.Editor editor = mShPref.edit();
        editor.putString("first_name_new", etName.getText().toString());
        editor.putString("last_name_new", etSurname.getText().toString());
        editor.putString("position_new", etPosition.getText().toString());
        editor.putString("phone_new", etTelephone.getText().toString());
        editor.putString("user_timezone_new", tvTimeZone.getText().toString());
        editor.apply();
    }
}
