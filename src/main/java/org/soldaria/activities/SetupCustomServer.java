/*
 * Collects a custom server's hostname, port, API key and optional base path, and shows a live
 * preview of the resulting base URL. A single TextWatcher on all four fields rebuilds the preview
 * from their current text after any edit. The advanced checkbox only shows or hides the base-path
 * field and the preview. continueSetup stores the values in Settings, invalidates the service's
 * cached URL and opens WorkspaceActivity. The back key goes to AuthorizeActivity unless the intent
 * says the screen was opened from the widget or the preferences.
 */
package org.soldaria.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.soldaria.R;
import org.soldaria.Settings;
import org.soldaria.Typefaces;
import org.soldaria.Utils;
import org.soldaria.telldus.TelldusLiveService;

public class SetupCustomServer extends Activity {

	private EditText hostname;
	private EditText port;
	private EditText apiKey;
	private TextView baseUrl;
	private EditText basePath;
	
	/**
	 * Shared by all four fields. It reads every field directly rather than the edited text, so any
	 * change rebuilds the whole preview; the fields are assigned in onCreate before the watcher is
	 * attached.
	 */
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			String strHostname = hostname.getText().toString();
			String portPart = "";
			
			if (port.getText().length() == 0) {
				portPart = "";
			} else {
				portPart = ":" + port.getText().toString();
			}
			
			String basePathPart = basePath.getText().toString();
			
			// The base path passes through the same trailing-slash step as in continueSetup, so
			// the preview matches what gets saved.
			baseUrl.setText(String.format("http://%1$s%2$s%3$s", strHostname, portPart, Utils.ensureTrailingSlash(basePathPart)));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_custom_server);

		TextView title1 = (TextView) findViewById(R.id.title1);
		TextView title2 = (TextView) findViewById(R.id.title2);
		TextView descr1 = (TextView) findViewById(R.id.descr1);
		TextView readMore = (TextView) findViewById(R.id.txtReadMore);
		baseUrl = (TextView) findViewById(R.id.txtBaseUrl);
		basePath = (EditText) findViewById(R.id.editBasepath);
		
		CheckBox chkAdvanced = (CheckBox) findViewById(R.id.chkAdvanced);
		// Only visibility changes; continueSetup saves the base path whether the box is checked or
		// not.
		chkAdvanced.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					baseUrl.setVisibility(View.VISIBLE);
					basePath.setVisibility(View.VISIBLE);
				} else {
					baseUrl.setVisibility(View.GONE);
					basePath.setVisibility(View.GONE);
				}
				
			}
		});
		
		Typefaces.setInAppTypefaceLight(this, title1);
		Typefaces.setInAppTypefaceLight(this, title2);
		Typefaces.setInAppTypefaceLight(this, descr1);
		Typefaces.setInAppTypefaceLight(this, readMore);
		Typefaces.setInAppTypefaceLightItalic(this, baseUrl);

		hostname = (EditText) findViewById(R.id.editHostname);
		port = (EditText) findViewById(R.id.editPort);
		apiKey = (EditText) findViewById(R.id.editKey);

		// Opens the help article in whatever app handles ACTION_VIEW for the URL.
		readMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = "http://app-site.example/article/2013/04/16/custom-server.html";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});

		hostname.addTextChangedListener(watcher);
		port.addTextChangedListener(watcher);
		// The API key is not part of the preview, but editing it still triggers a rebuild.
		apiKey.addTextChangedListener(watcher);
		basePath.addTextChangedListener(watcher);

	}

	/**
	 * The View argument is unused. The values are saved exactly as typed, apart from the base
	 * path's trailing slash.
	 */
	public void continueSetup(View view) {
		Settings.setEnableCustomServer(this, true);
		Settings.setCustomServerHostname(this, hostname.getText().toString());
		Settings.setCustomServerPort(this, port.getText().toString());
		Settings.setCustomServerApiKey(this, apiKey.getText().toString());
		Settings.setCustomServerBasePath(this,
				Utils.ensureTrailingSlash(basePath.getText().toString()));
		// Runs after every setting is written, so a URL rebuilt from the preferences picks up the
		// new values.
		TelldusLiveService.invalidateUrl(PreferenceManager.getDefaultSharedPreferences(this));

		Intent parentActivityIntent = new Intent(this, WorkspaceActivity.class);

		startActivity(parentActivityIntent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// When the screen was opened from the widget or the preferences, the back key behaves
		// normally.
		if (getIntent().getBooleanExtra("authorizefromwidget", false) ||
			getIntent().getBooleanExtra("authorizefromprefs", false)) {
			
			// No need to intercept back button here
			result = super.onKeyDown(keyCode, event);
			
		} else {
			
			// The repeat-count check makes a held back key fire only once. NO_HISTORY keeps
			// AuthorizeActivity off the back stack once the user leaves it, and this activity is
			// not finished.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
				Intent intent = new Intent(this, AuthorizeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(intent);
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}

		}
		
		return result;
	}

}
