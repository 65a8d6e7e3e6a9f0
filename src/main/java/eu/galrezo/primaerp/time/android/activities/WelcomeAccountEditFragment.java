/*
 * Edits regional account settings (language, country, time zone, time and date format, first day
 * of week, currency) shown as clickable rows, and each row asks the host WelcomeActivity to swap
 * in a picker. Values live in the default SharedPreferences under paired keys, a plain one and a
 * "_new" one. load prefers the plain key, loadNew prefers "_new", and loadDefaults derives values
 * from the device locale. save writes every value to both keys, then sends a local
 * "RefreshUserSettings" broadcast. The activity's onActivityResult drives reload.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class WelcomeAccountEditFragment extends Fragment {

    /**
     * Cast from getActivity() in onCreateView, so this fragment only works inside WelcomeActivity;
     * it supplies the preferences context and commitPicker.
     */
    private WelcomeActivity fragmentActivity;

    private TextView tvLanguage, tvCountry, tvTimeZone, tvTimeFormat, tvDateFormat, tvCurrency, tvWeekStart;
    /**
     * Codes are kept apart from the displayed text because the text views show localized names;
     * save stores these codes, while time zone and currency are saved straight from their text
     * views.
     */
    private String mLanguageIso, mCountryIso, mTimeFormatsIso, mDateFormatIso;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_welcome_account_edit, container, false);

        fragmentActivity = (WelcomeActivity) getActivity();

        tvLanguage = (TextView) rootView.findViewById(R.id.accountEditLanguage);
        tvCountry = (TextView) rootView.findViewById(R.id.accountEditCountry);
        tvTimeZone = (TextView) rootView.findViewById(R.id.accountEditTimeZone);
        tvTimeFormat = (TextView) rootView.findViewById(R.id.accountEditTimeFormat);
        tvDateFormat = (TextView) rootView.findViewById(R.id.accountEditDateFormat);
        tvWeekStart = (TextView) rootView.findViewById(R.id.accountEditWeekStart);
        tvCurrency = (TextView) rootView.findViewById(R.id.accountEditCurrency);

        LinearLayout editLanguage = (LinearLayout) rootView.findViewById(R.id.editLanguage);
        LinearLayout editCountry = (LinearLayout) rootView.findViewById(R.id.editCountry);
        LinearLayout editTimeZone = (LinearLayout) rootView.findViewById(R.id.editTimeZone);
        LinearLayout editTimeFormat = (LinearLayout) rootView.findViewById(R.id.editTimeFormat);
        LinearLayout editDateFormat = (LinearLayout) rootView.findViewById(R.id.editDateFormat);
        LinearLayout editWeekStart = (LinearLayout) rootView.findViewById(R.id.editWeekStart);
        LinearLayout editCurrency = (LinearLayout) rootView.findViewById(R.id.editCurrency);

        editLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(WelcomePickerHelper.PICKER_LANGUAGE);
            }
        });

        editCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(WelcomePickerHelper.PICKER_COUNTRY);
            }
        });

        editTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(WelcomePickerHelper.PICKER_TIMEZONE);
            }
        });

        editTimeFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(WelcomePickerHelper.PICKER_TIME_FORMAT);
            }
        });

        editDateFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(WelcomePickerHelper.PICKER_DATE_FORMAT);
            }
        });

        editWeekStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(WelcomePickerHelper.PICKER_FIRST_DAY_OF_WEEK);
            }
        });

        editCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker(WelcomePickerHelper.PICKER_CURRENCY);
            }
        });

        // getArguments() must be non-null here. When fromPicker is true, the "_new" values are
        // shown without saving. When it is false or absent, the current values are loaded and
        // written back, so both key sets end up equal.
        if( getArguments().containsKey("fromPicker")) {
            if (getArguments().getBoolean("fromPicker")) {
                loadNew();
            } else {
                load(); //load current
                save(); //save current
            }
        } else {
            load(); //load current
            save(); //save current
        }

        return rootView;
    }

    /**
     * With defaults true the values are replaced by locale-derived ones, otherwise the saved ones
     * are re-read. Either way the result is saved and broadcast.
     */
    public void reload(boolean defaults) {
        if (defaults) {
            loadDefaults();
            save();
        } else {
            load();
            save();
        }
    }

    public void loadNew() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

        String[] timeFormats = getResources().getStringArray(R.array.time_format);
        String[] timeFormatsIso = getResources().getStringArray(R.array.time_format_iso);
        String[] languages = getResources().getStringArray(R.array.languages);
        String[] languagesIso = getResources().getStringArray(R.array.languages_iso);
        String[] countries = getResources().getStringArray(R.array.countries);
        String[] countriesIso = getResources().getStringArray(R.array.countries_iso);
        String tTimeFormat, tDateFormat, tTimeZone, tCountry, tLanguage;
        // Each "_new" value wins over the plain one, with "" as the last fallback.
        tLanguage = prefs.getString("language_new", prefs.getString("language", ""));
        mLanguageIso = tLanguage;
        tCountry = prefs.getString("country_new", prefs.getString("country", ""));
        mCountryIso = tCountry;
        tTimeZone = prefs.getString("time_zone_new", prefs.getString("time_zone", ""));
        tDateFormat = prefs.getString("date_format_new", prefs.getString("date_format", ""));
        mDateFormatIso = tDateFormat;
        tTimeFormat = prefs.getString("time_format_new", prefs.getString("time_format", ""));
        mTimeFormatsIso = tTimeFormat;

        // Display names are found by the code's index in the ISO array, so each display array must
        // stay parallel to its ISO array.
        tvLanguage.setText(languages[Helper.getPositionInArray(tLanguage, languagesIso)]);
        tvCountry.setText(countries[Helper.getPositionInArray(tCountry, countriesIso)]);
        tvTimeZone.setText(tTimeZone);
        tvTimeFormat.setText(timeFormats[Helper.getPositionInArray(tTimeFormat, timeFormatsIso)]);
        tvDateFormat.setText(tDateFormat);

        String[] firstDayOfWeek;
        firstDayOfWeek = getResources().getStringArray(R.array.firstDayOfWeek);
        // Only 1 selects the second entry. Any other stored value, including the 7 that save
        // writes or the default 0, shows the first entry.
        int weekStart = prefs.getInt("week_start_new", prefs.getInt("week_start", 0));

        if (weekStart == 1) {
            tvWeekStart.setText(firstDayOfWeek[1]);
        } else {
            tvWeekStart.setText(firstDayOfWeek[0]);
        }
        // The fallback here is "" while load falls back to "USD", so the two paths can show
        // different currencies on an empty store.
        tvCurrency.setText(prefs.getString("currency_new", prefs.getString("currency", "")));

    }

    private void load() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

        String[] timeFormats = getResources().getStringArray(R.array.time_format);
        String[] timeFormatsIso = getResources().getStringArray(R.array.time_format_iso);
        String[] languages = getResources().getStringArray(R.array.languages);
        String[] languagesIso = getResources().getStringArray(R.array.languages_iso);
        String[] countries = getResources().getStringArray(R.array.countries);
        String[] countriesIso = getResources().getStringArray(R.array.countries_iso);
        String tTimeFormat, tDateFormat, tTimeZone, tCountry, tLanguage;
        // Same steps as loadNew with the key order reversed: the plain saved value wins over
        // "_new".
        tLanguage = prefs.getString("language", prefs.getString("language_new", ""));
        mLanguageIso = tLanguage;
        tCountry = prefs.getString("country", prefs.getString("country_new", ""));
        mCountryIso = tCountry;
        tTimeZone = prefs.getString("time_zone", prefs.getString("time_zone_new", ""));
        tDateFormat = prefs.getString("date_format", prefs.getString("date_format_new", ""));
        mDateFormatIso = tDateFormat;
        tTimeFormat = prefs.getString("time_format", prefs.getString("time_format_new", ""));
        mTimeFormatsIso = tTimeFormat;

        tvLanguage.setText(languages[Helper.getPositionInArray(tLanguage, languagesIso)]);
        tvCountry.setText(countries[Helper.getPositionInArray(tCountry, countriesIso)]);
        tvTimeZone.setText(tTimeZone);
        tvTimeFormat.setText(timeFormats[Helper.getPositionInArray(tTimeFormat, timeFormatsIso)]);
        tvDateFormat.setText(tDateFormat);

        String[] firstDayOfWeek;
        firstDayOfWeek = getResources().getStringArray(R.array.firstDayOfWeek);
        int weekStart = prefs.getInt("week_start", prefs.getInt("week_start_new", 0));

        if (weekStart == 1) {
            tvWeekStart.setText(firstDayOfWeek[1]);
        } else {
            tvWeekStart.setText(firstDayOfWeek[0]);
        }
        tvCurrency.setText(prefs.getString("currency", prefs.getString("currency_new", "USD")));
    }

    private void showPicker(int type) {
        // 1 - language, 2 - timezone, 3 - time format, 4 - date format, 5 - first day of week, 6 - currency, 7 - country
        fragmentActivity.commitPicker(type);
    }

    public void save() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("language_new", mLanguageIso);
        editor.putString("country_new", mCountryIso);
        // Time zone and currency are stored exactly as their text views show them, so these views
        // must hold storable values and not formatted labels.
        editor.putString("time_zone_new", tvTimeZone.getText().toString());
        editor.putString("time_format_new", mTimeFormatsIso);
        editor.putString("date_format_new", mDateFormatIso);
        editor.putString("currency_new", tvCurrency.getText().toString());
        editor.putString("language", mLanguageIso);
        editor.putString("country", mCountryIso);
        editor.putString("time_zone", tvTimeZone.getText().toString());
        editor.putString("time_format", mTimeFormatsIso);
        editor.putString("date_format", mDateFormatIso);
        editor.putString("currency", tvCurrency.getText().toString());

        // first entry of the week start list is stored as 7, the other as 1
        int weekStart;
        String[] firstDayOfWeek = getResources().getStringArray(R.array.firstDayOfWeek);
        // The stored number round-trips through load: 7 falls to its else branch and shows the
        // first entry again, and 1 shows the second.
        if (tvWeekStart.getText().toString().equalsIgnoreCase(firstDayOfWeek[0])) {
            weekStart = 7;
        } else {
            weekStart = 1;
        }
        editor.putInt("week_start_new", weekStart);
        editor.putInt("week_start", weekStart);
        // apply() updates the in-memory preferences at once, so receivers of the broadcast below
        // read the new values even though the disk write is still pending.
        editor.apply();

        // Sent through LocalBroadcastManager, so it reaches only receivers registered in this
        // app's process.
        Intent intent = new Intent("RefreshUserSettings");
        LocalBroadcastManager.getInstance(fragmentActivity).sendBroadcast(intent);
    }

    private void loadDefaults() {
        String currency = Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        // Capitalises the locale's display language so it can match the languages array, for
        // example "français" becomes "Français".
        String language = Locale.getDefault().getDisplayLanguage().substring(0, 1).toUpperCase()
                + Locale.getDefault().getDisplayLanguage().substring(1);

        String[] languages;
        String[] languagesIso;

        languages = getResources().getStringArray(R.array.languages);
        languagesIso = getResources().getStringArray(R.array.languages_iso);
        // The match ignores case. If the language is not listed, it falls back to English and
        // "en_US", and the currency is also forced to "USD".
        boolean inTheList = isSupported(language, languages);
        if (inTheList) {
            mLanguageIso = languagesIso[Helper.getPositionInArray(language, languages)];
        } else {
            language = Locale.ENGLISH.getDisplayName();
            mLanguageIso = "en_US";
            currency = "USD";
        }

        tvLanguage.setText(language);
        tvCurrency.setText(currency);

        //COUNTRY
        String countryCode;
        String[] countries = getResources().getStringArray(R.array.countries);
        String[] countriesIso = getResources().getStringArray(R.array.countries_iso);

        countryCode = Helper.getDefaultCountryCode();
        inTheList = isSupported(countryCode, countriesIso);

        // An unsupported device country falls back to "USA", which must be present in countriesIso
        // for the lookup below.
        if (!inTheList) {
            countryCode = "USA";
        }
        mCountryIso = countryCode;

        tvCountry.setText(countries[Helper.getPositionInArray(countryCode, countriesIso)]);

        //TIME ZONE
        String timeZone = Helper.getDefaultTimeZone();
        tvTimeZone.setText(timeZone);

        //TIME FORMAT
        String tf;
        String[] timeFormats = getResources().getStringArray(R.array.time_format);
        String[] timeFormatsIso = getResources().getStringArray(R.array.time_format_iso);

        // Index 0 of the time-format arrays is taken for 24-hour devices and index 1 otherwise, so
        // both arrays must keep that order.
        if (DateFormat.is24HourFormat(fragmentActivity)) {
            mTimeFormatsIso = timeFormatsIso[0];
            tf = timeFormats[0];
        } else {
            mTimeFormatsIso = timeFormatsIso[1];
            tf = timeFormats[1];
        }
        tvTimeFormat.setText(tf);

        //DATE FORMAT
        Date date = new Date();
        String datePattern = Helper.getDefaultDateFormat(getActivity());
        mDateFormatIso = datePattern;
        // Unlike load, which shows the raw pattern, this shows today's date formatted with the
        // pattern. The pattern itself is kept in mDateFormatIso for save.
        String formattedDate = new SimpleDateFormat(datePattern, Locale.getDefault()).format(date);
        tvDateFormat.setText(formattedDate);

        //FIRST DAY OF WEEK
        String[] firstDayOfWeek;
        int weekStart;
        firstDayOfWeek = getResources().getStringArray(R.array.firstDayOfWeek);

        Calendar calendar = Calendar.getInstance();
        weekStart = calendar.getFirstDayOfWeek();
        // Monday maps to the second entry. Sunday and any other start day, such as Saturday, map
        // to the first entry.
        if (weekStart == Calendar.SUNDAY) {
            tvWeekStart.setText(firstDayOfWeek[0]);
        } else if (weekStart == Calendar.MONDAY) {
            tvWeekStart.setText(firstDayOfWeek[1]);
        } else {
            tvWeekStart.setText(firstDayOfWeek[0]);
        }
    }

    /**
     * Returns true if any element equals the value ignoring case. It scans the whole array without
     * stopping early and returns false for an empty array.
     */
    private boolean isSupported(String value, String[] array) {
        boolean inTheList = false;
        for (String n : array)
            if (n.toLowerCase().equalsIgnoreCase(value.toLowerCase())) {
                inTheList = true;
            }

        return inTheList;
    }
}
