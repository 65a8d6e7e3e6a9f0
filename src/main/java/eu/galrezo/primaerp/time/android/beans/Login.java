/*
 * Carries the access and refresh tokens with their expirations, and turns the expiration text into
 * long values.
 */
package eu.galrezo.primaerp.time.android.beans;

/**
 * Tokens of a sign-in; the expirations are epoch milliseconds written as text, as the account
 * stores them.
 */
public class Login {

	private String token;
	private String expiration;
	private String refreshToken;
	private String refreshExpiration;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getRefreshExpiration() {
		return refreshExpiration;
	}

	public void setRefreshExpiration(String refreshExpiration) {
		this.refreshExpiration = refreshExpiration;
	}

	public long getExpirationLong() {
		return toLong(expiration);
	}

	public long getRefreshExpirationLong() {
		return toLong(refreshExpiration);
	}

	/**
	 * Text that is not a whole number, null included, gives 0: "12345" gives 12345, while "" or
	 * "soon" gives 0.
	 */
	private static long toLong(String ms) {
		try {
			return Long.parseLong(ms);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
