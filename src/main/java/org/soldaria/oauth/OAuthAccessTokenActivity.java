/*
 * Runs the OAuth authorization flow in a WebView each time the activity resumes. A background task
 * fetches a request token and the authorization URL with the shared consumer, and each finished
 * page load is checked for the callback URL. When the callback carries a token and a verifier, a
 * second background task exchanges them for an access token and stores the token and secret. It
 * then returns RESULT_OK to a widget caller or opens WorkspaceActivity. Failures show a toast and
 * finish as cancelled, and a callback without a verifier clears stored credentials and restarts
 * from AuthorizeActivity.
 */
package org.soldaria.oauth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

import org.soldaria.R;
import org.soldaria.activities.AuthorizeActivity;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.telldus.TelldusLiveService;

/**
 * Wrapper for communication with the API server for OAuth authorization.
 */
public class OAuthAccessTokenActivity extends Activity {
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("soldaria", "Starting task to retrieve request token.");
		// prefs backs the credential store used in both the success path and the restart path
		// below.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume runs on every resume, so each resume builds a new WebView and restarts the
		// request-token step.
		final WebView webview = new WebView(this);

		webview.getSettings().setJavaScriptEnabled(true);
		webview.setVisibility(View.VISIBLE);
		setContentView(webview);

		// Cancelled is the default result, so any exit before the widget success branch reports
		// cancellation.
		setResult(RESULT_CANCELED);

		Log.i("soldaria", "Retrieving request token from Telldus Live! servers");

		try {
			// setupAuthorizer runs before getConsumer, and that one consumer is then used for both
			// the request-token and access-token calls.
			TelldusLiveService.setupAuthorizer(PreferenceManager.getDefaultSharedPreferences(this));
			final OAuthConsumer consumer = TelldusLiveService.getConsumer();
			final OAuthProvider provider = new DefaultOAuthProvider(
					OAuthConstants.REQUEST_URL,
					OAuthConstants.ACCESS_URL,
					OAuthConstants.AUTHORIZE_URL);

			new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					try {
						// Returns the authorization URL to open; any of the four OAuth failures
						// falls through to null.
						return provider.retrieveRequestToken(consumer,
								OAuthConstants.OAUTH_CALLBACK_URL);
					} catch (OAuthMessageSignerException e) {
						e.printStackTrace();
					} catch (OAuthNotAuthorizedException e) {
						e.printStackTrace();
					} catch (OAuthExpectationFailedException e) {
						e.printStackTrace();
					} catch (OAuthCommunicationException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(String url) {
					super.onPostExecute(url);
					if (url != null) {
						webview.setWebViewClient(new WebViewClient() {

							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								Log.i("remotesticklive", "onPageStarted : " + withoutQuery(url));
							}

							public void onPageFinished(WebView view, String url) {
								Log.i("remotesticklive", "onPageFinished: " + withoutQuery(url));

								// The callback may arrive as the bare custom-scheme URL or wrapped
								// in the server's http path, so both prefixes are matched.
								if (url.startsWith(OAuthConstants.OAUTH_CALLBACK_URL)
										|| url.startsWith(OAuthConstants.OAUTH_CALLBACK_URL_HOTFIX)) {

									try {
										// Both the token and the verifier must be present; any
										// other callback is handled as a failed authorization.
										if (url.indexOf("oauth_token=") != -1
												&& url.indexOf("oauth_verifier") != -1) {
											final String verifier = extractParamFromUrl(url, "oauth_verifier");

											// Hides the callback page while the access token is
											// fetched.
											view.setVisibility(View.INVISIBLE);

											new AsyncTask<Void, Void, Boolean>() {
												@Override
												protected Boolean doInBackground(Void... params) {
													try {
														// The provider leaves the access token and secret on
														// the consumer. They are read back from it and
														// written in the token-then-secret order the store
														// expects.
														provider.retrieveAccessToken(consumer, verifier);

														CredentialStore credentialStore = new SharedPreferencesCredentialStore(prefs);
														credentialStore.write(new String[] {
																consumer.getToken(),
																consumer.getTokenSecret() });
														return true;
													} catch (OAuthMessageSignerException e) {
														e.printStackTrace();
													} catch (OAuthNotAuthorizedException e) {
														e.printStackTrace();
													} catch (OAuthExpectationFailedException e) {
														e.printStackTrace();
													} catch (OAuthCommunicationException e) {
														e.printStackTrace();
													}

													return false;
												}

												@Override
												protected void onPostExecute(Boolean saved) {
													if (!saved) {
														Toast.makeText(OAuthAccessTokenActivity.this,
																R.string.communication_problem_unknown,
																Toast.LENGTH_SHORT).show();
														setResult(RESULT_CANCELED);
														finish();
													} else if (getIntent().getBooleanExtra("authorizefromwidget", false)) {
														setResult(RESULT_OK);
														finish();
													} else {
														Intent i = new Intent(OAuthAccessTokenActivity.this,
																WorkspaceActivity.class);
														startActivity(i);
													}
												}
											}
												.execute();
										} else {
											// Something went wrong with authentication so start over
											if (getIntent().getBooleanExtra("authorizefromwidget", false)) {
												setResult(RESULT_CANCELED);
												finish();
											} else {
												view.setVisibility(View.INVISIBLE);

												// Drops any stored token so that the restart from
												// AuthorizeActivity begins without old credentials;
												// NO_HISTORY keeps that screen out of the back
												// stack.
												CredentialStore credentialStore = new SharedPreferencesCredentialStore(prefs);
												credentialStore.clearCredentials();

												Intent i = new Intent(OAuthAccessTokenActivity.this,
														AuthorizeActivity.class);
												i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
												i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
												startActivity(i);
											}
										}
									} catch (Exception e) {
										Toast.makeText(OAuthAccessTokenActivity.this,
												R.string.communication_problem_unknown,
												Toast.LENGTH_SHORT).show();
										Log.e("soldaria",
												"Got exception " + e.getMessage(),
												e);
										setResult(RESULT_CANCELED);
										finish();
									}

								}

							}

							private String extractParamFromUrl(String url, String paramName) {
								String queryString = url.substring(url.indexOf("?", 0) + 1, url.length());
								QueryStringParser queryStringParser = new QueryStringParser(queryString);
								return queryStringParser.getQueryParamValue(paramName);
							}

							// Keeps OAuth tokens and verifiers in the query out of the log
							private String withoutQuery(String url) {
								if (url == null)
									return null;
								int queryStart = url.indexOf('?');
								return queryStart == -1 ? url : url.substring(0, queryStart);
							}
						});

						webview.loadUrl(url);
					} else {
						Toast.makeText(OAuthAccessTokenActivity.this, R.string.communication_problem_unknown,
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}.execute();
		} catch (Exception ex) {
			Toast.makeText(this, R.string.communication_problem_unknown, Toast.LENGTH_SHORT)
					.show();
			Log.e("soldaria", "Got exception " + ex.getMessage(), ex);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;

		// When the activity is opened from the widget or from preferences, keys behave normally,
		// so back simply leaves.
		if (getIntent().getBooleanExtra("authorizefromwidget", false)
				|| getIntent().getBooleanExtra("authorizefromprefs", false)) {
			retValue = super.onKeyDown(keyCode, event);
		} else {
			// Otherwise the first back press, ignoring key repeats, restarts at AuthorizeActivity
			// and consumes the event without finishing this activity.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				// this is where we handle the user backing out of the browser part way through
				// of the OAuth authorization workflow
				Intent i = new Intent(OAuthAccessTokenActivity.this, AuthorizeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(i);
				retValue = true;
			} else {
				retValue = super.onKeyDown(keyCode, event);
			}
		}

		return retValue;
	}
}
