/*
 * Shows a searchable list for one setting, chosen by the "id" argument, which matches a
 * WelcomePickerHelper constant. load() sets the title and the value array and passes both to
 * SearchAdapter together with the same id. Typing, or the keyboard search action, re-filters the
 * list through search(). Clicking an item writes the choice to a pending "_new" preference key and
 * then calls exitPicker, which returns to the user editor for the user time zone and to the
 * account editor for every other picker. The back button returns in the same way without writing
 * anything.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.SearchAdapter;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.widgets.SearchViewDialog;

public class WelcomePicker extends Fragment {
    private View v;
    private TextView tvTitle;
    /**
     * Picker kind from the arguments; it chooses the title, the values, the preference key written
     * on click, and the editor exitPicker returns to.
     */
    private int id;
    private String[] lvValues;
    private SearchViewDialog searchView;
    private SearchAdapter adapter;
    private WelcomeActivity fragmentActivity;

    /**
     * Filters with lower-cased text; empty text becomes "", which the adapter receives as the
     * unfiltered query.
     */
    private void search(){
        String searchText;
        if(searchView.getText().length() == 0){
            searchText = null;
        } else {
            searchText = searchView.getText().toString();
        }

        if(searchText != null){
            adapter.search(searchText.toLowerCase());
        } else {
            adapter.search("");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_welcome_picker, container, false);

        fragmentActivity = (WelcomeActivity) getActivity();

        searchView = v.findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search IME action is consumed; other actions return false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            // Filtering after every edit keeps the list in step with the typed text without
            // needing the search key.
            @Override
            public void afterTextChanged(Editable s)
            {
                search();

            }
        });

        // getInt returns 0 when "id" is absent; 0 matches no case in load(), so lvValues would
        // stay null.
        id = getArguments().getInt("id");

        tvTitle = v.findViewById(R.id.pickerTitle);

        v.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitPicker();
            }
        });

        // load() needs v and tvTitle, so it must run after the views are found.
        load();

        return v;
    }

    private void load(){
        switch(id){
            case WelcomePickerHelper.PICKER_TIMEZONE:
                tvTitle.setText(getString(R.string.choose_timezone));
                lvValues = Helper.getTimeZones();
                break;
            case WelcomePickerHelper.PICKER_FIRST_DAY_OF_WEEK:
                tvTitle.setText(getString(R.string.choose_first_day_of_week));
                lvValues = getResources().getStringArray(R.array.firstDayOfWeek);
                break;
            case WelcomePickerHelper.PICKER_DATE_FORMAT:
                tvTitle.setText(getString(R.string.choose_date_format));
                lvValues = getResources().getStringArray(R.array.date_format);
                break;
            case WelcomePickerHelper.PICKER_TIME_FORMAT:
                tvTitle.setText(getString(R.string.choose_time_format));
                lvValues = getResources().getStringArray(R.array.time_format);
                break;
            case WelcomePickerHelper.PICKER_CURRENCY:
                tvTitle.setText(getString(R.string.choose_currency));
                lvValues = Helper.getCurrencies();
                break;
            case WelcomePickerHelper.PICKER_COUNTRY:
                tvTitle.setText(getString(R.string.choose_country));
                lvValues = getResources().getStringArray(R.array.countries);
                break;
            case WelcomePickerHelper.PICKER_LANGUAGE:
                tvTitle.setText(getString(R.string.choose_language));
                lvValues = getResources().getStringArray(R.array.languages);
                break;
            // The user time zone picker reuses the same time zone list as the account time zone
            // picker; only the key written and the exit target differ.
            case WelcomePickerHelper.PICKER_USER_TIMEZONE:
                tvTitle.setText(getString(R.string.choose_timezone));
                lvValues = Helper.getTimeZones();
                break;
        }

        adapter = new SearchAdapter(fragmentActivity,
                R.layout.fragment_welcome_picker_item, lvValues, id);

        ListView lv = v.findViewById(R.id.listView);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedPreferences mShPref = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
                SharedPreferences.Editor editor = mShPref.edit();

                // Time zone, currency and user time zone store this displayed text as is.
                String selection = (((TextView) view.findViewById(R.id.welcomePickerItemDesc)).getText()).toString();

                // The index into the parallel *_iso arrays comes from the tag on the item's
                // description view, not from the click position, so the stored value is the code
                // at that index rather than the display text.
                Integer position_code = (Integer) view.findViewById(R.id.welcomePickerItemDesc).getTag();

                switch(WelcomePicker.this.id){
                    case WelcomePickerHelper.PICKER_TIMEZONE:
                        editor.putString("time_zone_new", selection).apply();
                        break;
                    case WelcomePickerHelper.PICKER_FIRST_DAY_OF_WEEK:
                        // Picking the first entry of firstDayOfWeek stores 7; any other entry
                        // stores 1.
                        int weekStart = selection.equals(getResources().getStringArray(R.array.firstDayOfWeek)[0]) ? 7 : 1;
                        editor.putInt("week_start_new", weekStart).apply();
                        break;
                    case WelcomePickerHelper.PICKER_DATE_FORMAT:
                        editor.putString("date_format_new",
                                getResources().getStringArray(R.array.date_format_iso)[position_code]).apply();
                        break;
                    case WelcomePickerHelper.PICKER_TIME_FORMAT:
                        editor.putString("time_format_new",
                                getResources().getStringArray(R.array.time_format_iso)[position_code]).apply();
                        break;
                    case WelcomePickerHelper.PICKER_CURRENCY:
                        editor.putString("currency_new", selection).apply();
                        break;
                    case WelcomePickerHelper.PICKER_COUNTRY:
                        editor.putString("country_new",
                                getResources().getStringArray(R.array.countries_iso)[position_code]).apply();
                        break;
                    case WelcomePickerHelper.PICKER_LANGUAGE:
                        editor.putString("language_new",
                                getResources().getStringArray(R.array.languages_iso)[position_code]).apply();
                        break;
                    case WelcomePickerHelper.PICKER_USER_TIMEZONE:
                        editor.putString("user_timezone_new", selection).apply();
                        break;
                }

                exitPicker();
            }
        });
    }

    /**
     * Returns to the editor that opened the picker; the user time zone belongs to the profile
     * editor and every other picker belongs to the account editor.
     */
    private void exitPicker(){
        if(id == WelcomePickerHelper.PICKER_USER_TIMEZONE) {
            fragmentActivity.commitUserEdit();
        } else {
            fragmentActivity.commitAccountEdit();
        }
    }
}
