/*
 * Collects the callback, server and endpoint strings for the OAuth flow, along with the default
 * API location.
 */
package org.soldaria.oauth;

/**
 * Constants for OAuth.
 */
public class OAuthConstants {
	public static final String OAUTH_CALLBACK_HOST = "callback";
	public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow";
	/**
	 * Evaluates to the scheme, then ://, then the host; onPageFinished matches callbacks by this
	 * prefix.
	 */
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;
	// FIXME remove this hack
	public static final String OAUTH_CALLBACK_URL_HOTFIX = "http://api.telldus.com/oauth/" + OAUTH_CALLBACK_URL;

	public static final String ENCODING = "UTF-8";
	public static final String DEFAULT_HOSTNAME = "api.telldus.com";
	public static final String DEFAULT_BASE_URL = "/json/";
	public static final String DEFAULT_PORT = "80";
	/**
	 * Built from the default host and base path, and returned by getUrl when no custom server is
	 * enabled.
	 */
	public static final String DEFAULT_URL = "http://" + DEFAULT_HOSTNAME + DEFAULT_BASE_URL;

	// Key for retrieving oauth_token from shared preferences
	public static final String PREF_KEY_OAUTH_TOKEN = "oauth_token";
	// Key for retrieving oauth_token_secret from shared preferences
	public static final String PREF_KEY_OAUTH_TOKEN_SECRET = "oauth_token_secret";

	/**
	 * These three endpoints are passed to DefaultOAuthProvider in request, access, authorize
	 * order.
	 */
	public static final String REQUEST_URL = "https://api.telldus.com/oauth/requestToken";
	public static final String ACCESS_URL = "https://api.telldus.com/oauth/accessToken";
	public static final String AUTHORIZE_URL = "https://api.telldus.com/oauth/authorize";
}
