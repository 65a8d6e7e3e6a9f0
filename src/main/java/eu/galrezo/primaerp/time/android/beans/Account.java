/*
 * Holds the company account's fields and builds the update request from edits that the settings
 * screens leave in the default shared preferences. isReadyToUpdate reads the pending-state flag
 * and newUpdateJsonString reads the edited values. Neither one writes to the preferences.
 */
package eu.galrezo.primaerp.time.android.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

/**
 * The company account and its general settings.
 */
public class Account {

	private String id;
	private String name;
	private String timeZone;
	private String timeFormat;
	private String dateFormat;
	private String language;
	private String countryCode;
	private int weekStart;
	private String currency;
	private String affiliateId;
	private String createdAt;
	private String source;
	private String campaign;

	/**
	 * Pending account changes are marked by the settings screens with this state.
	 */
	public static boolean isReadyToUpdate(Context ctx) {
		// A missing key reads as empty, which is not "POST", so nothing counts as pending;
		// comparing from the constant also keeps a null from throwing.
		return "POST".equals(PreferenceManager.getDefaultSharedPreferences(ctx).getString("state_of_settings_account", ""));
	}

	/**
	 * The PUT body: the settings edited locally (the non-empty "*_new" preferences; week start -1 is unset).
	 */
	public String newUpdateJsonString(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		JsonObject json = new JsonObject();
		// Unedited keys read as empty strings, and User.putIfSet decides which values go into the
		// body.
		User.putIfSet(json, "timeZone", pref.getString("time_zone_new", ""));
		User.putIfSet(json, "timeFormat", pref.getString("time_format_new", ""));
		User.putIfSet(json, "dateFormat", pref.getString("date_format_new", ""));
		User.putIfSet(json, "language", pref.getString("language_new", ""));
		User.putIfSet(json, "countryCode", pref.getString("country_new", ""));
		User.putIfSet(json, "currency", pref.getString("currency_new", ""));
		// Only negative values are left out, so a stored 0 is still sent as "weekStart":0.
		int weekStart = pref.getInt("week_start_new", -1);
		if (weekStart >= 0) {
			json.addProperty("weekStart", weekStart);
		}
		return json.toString();
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public String getTimeFormat() {
		return timeFormat;
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public String getLanguage() {
		return language;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public int getWeekStart() {
		return weekStart;
	}

	public String getCurrency() {
		return currency;
	}

	public String getAffiliateId() {
		return affiliateId;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getSource() {
		return source;
	}

	public String getCampaign() {
		return campaign;
	}
}
