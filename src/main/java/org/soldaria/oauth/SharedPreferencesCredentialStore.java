/*
 * Stores the OAuth token and secret in SharedPreferences and builds the API base URL from the
 * server preferences. The URL is cached in a static field shared by every instance, so preference
 * changes take effect only after invalidateUrl.
 */
package org.soldaria.oauth;

import android.content.SharedPreferences;

/**
 * A simple credential store that persists the credentials to shared preferences.
 */
public class SharedPreferencesCredentialStore implements CredentialStore {
	private SharedPreferences prefs;

	private static final String TOKEN = "token";
	private static final String TOKEN_SECRET = "token_secret";

	private static String cachedUrl = null;
	
	/**
	 * Constructor.
	 * 
	 * @param prefs The SharedPreferences object that our credentials are to be stored in.
	 */
	public SharedPreferencesCredentialStore(SharedPreferences prefs) {
		this.prefs = prefs;
	}

	@Override
	public String[] read() {
		return new String[] {
				this.prefs.getString(TOKEN, null),
				this.prefs.getString(TOKEN_SECRET, null) };
	}

	@Override
	public void write(String[] credentials) {
		SharedPreferences.Editor editor = this.prefs.edit();
		// Index 0 is the token and index 1 the secret, the same order read returns; keys that are
		// missing read back as null.
		editor.putString(TOKEN, credentials[0]);
		editor.putString(TOKEN_SECRET, credentials[1]);
		editor.commit();
	}

	@Override
	public void clearCredentials() {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.remove(TOKEN);
		editor.remove(TOKEN_SECRET);
		editor.commit();
	}
	
	private String getCustomServerHost() {
		String hostname = this.prefs.getString("customServerHostname", "");
		
		return "".equals(hostname) ? OAuthConstants.DEFAULT_HOSTNAME : hostname;
	}
	
	private String getCustomServerPort() {
		String port = this.prefs.getString("customServerPort", "");
		
		// A blank port adds nothing to the URL, while 8080 becomes :8080.
		return "".equals(port) ? "" : ":" + port;
	}
	
	public String getCustomServerApiKey() {
		return this.prefs.getString("customServerKey", "");
	}
	
	private String getCustomServerBaseUrl() {
		// A base path saved as blank falls back to the default, just as a missing one does.
		String baseUrl = this.prefs.getString("customServerBasePath", OAuthConstants.DEFAULT_BASE_URL);
		
		if ("".equals(baseUrl)) 
			baseUrl = OAuthConstants.DEFAULT_BASE_URL;
		
		return baseUrl;
	}
	
	public String getUrl() {
		if(cachedUrl == null) {
			// A missing customServer setting counts as disabled; only some other stored value
			// enables the custom server.
			if ("disabled".equals(this.prefs.getString("customServer", "disabled"))) {
				cachedUrl = OAuthConstants.DEFAULT_URL;
			} else {
				cachedUrl = "http://" + this.getCustomServerHost() + this.getCustomServerPort() + this.getCustomServerBaseUrl();
			}
		}
		
		return cachedUrl;
	}
	
	public void invalidateUrl() {
		cachedUrl = null;
	}
}
