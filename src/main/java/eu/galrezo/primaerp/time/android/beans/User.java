/*
 * A user of the service, with profile fields that screens read. The @Expose marks trim its JSON to
 * id and nick name. It also builds two request bodies: the profile update, read from the "*_new"
 * default preferences, and the project-membership body. Equality and hashing use the id, ignoring
 * case.
 */
package eu.galrezo.primaerp.time.android.beans;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class User implements Serializable {

	private static final long serialVersionUID = -3412296380912736105L;

	/**
	 * id and nickName are the only fields kept when Gson excludes unannotated fields, as
	 * Task.getJSON(true) does for the owner.
	 */
	@Expose
	private String id;

	@Expose
	private String nickName;

	private String firstName;
	private String lastName;
	private String position;
	private String phone;
	private String email;
	private String timeZone;
	private String language;
	private String created;
	/**
	 * A Boolean, so null means unknown, and isConfirmedEmail can return null.
	 */
	private Boolean confirmedEmail;

	public User() {
		super();
	}

	@Override
	public boolean equals(Object obj) {
		// Ids are compared ignoring case; a user with a null id equals no user, not even itself.
		return obj instanceof User && id != null && id.equalsIgnoreCase(((User) obj).getId());
	}

	@Override
	public int hashCode() {
		// Lower-cased to agree with equals: "U1" and "u1" share a hash.
		return id == null ? 0 : id.toLowerCase().hashCode();
	}

	/**
	 * Pending profile changes are marked by the settings screens with this state.
	 */
	public static boolean isReadyToUpdate(Context ctx) {
		// The "" default keeps a missing entry from matching, so nothing counts as pending until
		// "POST" is written.
		return "POST".equals(PreferenceManager.getDefaultSharedPreferences(ctx).getString("state_of_settings_user", ""));
	}

	/**
	 * The PUT body: the profile fields edited locally (the non-empty "*_new" preferences).
	 */
	public String newUpdateJsonString(Context ctx) {
		// Each preference is read with an empty default, so unset ones are skipped. With only
		// first_name_new = "x" set, the body is {"firstName":"x"}, and with none set it is {}.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		JsonObject json = new JsonObject();
		putIfSet(json, "firstName", pref.getString("first_name_new", ""));
		putIfSet(json, "lastName", pref.getString("last_name_new", ""));
		putIfSet(json, "position", pref.getString("position_new", ""));
		putIfSet(json, "phone", pref.getString("phone_new", ""));
		putIfSet(json, "timeZone", pref.getString("user_timezone_new", ""));
		return json.toString();
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so neither adds a property.
	 */
	static void putIfSet(JsonObject json, String name, String value) {
		if (!TextUtils.isEmpty(value)) {
			json.addProperty(name, value);
		}
	}

	/**
	 * The body that makes this user a member of a project.
	 */
	public String getJSONForMember() {
		// Only the id is nested, as {"user":{"id":...}}. A null id becomes JSON null, since
		// addProperty stores JsonNull for a null string.
		JsonObject user = new JsonObject();
		user.addProperty("id", id);
		JsonObject member = new JsonObject();
		member.add("user", user);
		return member.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPosition() {
		return position;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public String getLanguage() {
		return language;
	}

	public String getCreated() {
		return created;
	}

	public Boolean isConfirmedEmail() {
		return confirmedEmail;
	}
}
