package eu.galrezo.primaerp.time.android.beans;

import com.google.gson.Gson;

/**
 * A device's secret key: it signs the device in again without a password, and carries the push
 * registration of the device.
 */
public class SecretKey {

	private String id;
	private String secretKey;
	private String registrationId;
	private User user;

	/**
	 * Only the registration is set; id, key and user stay null.
	 */
	public static SecretKey create(String registrationId) {
		SecretKey key = new SecretKey();
		key.registrationId = registrationId;
		return key;
	}

	/**
	 * Gson leaves null fields out, so a key from create() serializes to its registration alone.
	 */
	public String getJSON() {
		return new Gson().toJson(this);
	}

	public String getSecretKey() {
		return secretKey;
	}

	public User getUser() {
		return user;
	}

	/**
	 * Keys are the same when they carry the same push registration.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof SecretKey && registrationId != null && registrationId.equals(((SecretKey) obj).registrationId);
	}

	@Override
	public int hashCode() {
		// A key without a registration hashes to 0 and is equal to no key.
		return registrationId == null ? 0 : registrationId.hashCode();
	}
}
