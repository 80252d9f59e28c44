/*
 * Entry screen where the user chooses how the app reaches a server: Telldus Live through OAuth, or
 * a custom server. onCreate binds the two radio buttons and applies the in-app typefaces. Each
 * time the screen resumes, it checks authentication and either jumps to the workspace or shows the
 * changes dialog. The button handlers start the OAuth, custom-server or tutorial screens with
 * FLAG_ACTIVITY_NO_HISTORY, so those screens are not kept on the back stack. When one of them
 * ends, this screen resumes and its check runs again.
 */
package org.soldaria.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.Typefaces;
import org.soldaria.Utils;
import org.soldaria.oauth.OAuthAccessTokenActivity;
import org.soldaria.telldus.TelldusLiveService;
import org.soldaria.tutorial.TutorialActivity;

public class AuthorizeActivity extends Activity
{

	/**
	 * Set in onCreate and read by continueSetup when its button is pressed.
	 */
	private RadioButton radioCustomServer;
	private RadioButton radioTelldusLive;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
		SoldaRiaApplication.networkOnMainThread();
		
		setContentView(R.layout.setup);

		radioCustomServer = (RadioButton) findViewById(R.id.rdoCustomServer);
		radioTelldusLive = (RadioButton) findViewById(R.id.rdoTelldusLive);

		TextView title1 = (TextView) findViewById(R.id.title1);
		TextView descr1 = (TextView) findViewById(R.id.descr1);
		TextView descr2 = (TextView) findViewById(R.id.descr2);

		Typefaces.setInAppTypefaceLight(this, title1);
		Typefaces.setInAppTypefaceLightItalic(this, descr1);
		Typefaces.setInAppTypefaceLightItalic(this, descr2);
		Typefaces.setInAppTypefaceLight(this, radioCustomServer);
		Typefaces.setInAppTypefaceLight(this, radioTelldusLive);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// This runs on every return to this screen, so once authentication succeeds the workspace
		// opens. This activity then finishes, so Back from the workspace does not return here.
		if(TelldusLiveService.isAuthenticated(this)) {

			Intent i = new Intent(this, WorkspaceActivity.class);
			startActivity(i);
			finish();

		} else {
			Utils.showChangesDialog(this);
		}

	}

	public void continueSetup(View view)
	{
		// Any state other than Telldus Live being checked goes to custom server setup, including
		// the case where neither button is checked.
		if (radioTelldusLive.isChecked())
		{
			Intent intent = new Intent(this, OAuthAccessTokenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);

		} else
		{
			Intent intent = new Intent(this, SetupCustomServer.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	/**
	 * Unlike continueSetup, this ignores the radio buttons and always starts the OAuth flow.
	 */
	public void authorize(View view)
	{
		Intent intent = new Intent(this, OAuthAccessTokenActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

	public void tutorial(View view)
	{
		Intent intent = new Intent(this, TutorialActivity.class);
		intent.putExtra("return_to_authorize", true);
		// addFlags on a fresh Intent has the same effect as setFlags, since the Intent starts with
		// no flags.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
	}

}
