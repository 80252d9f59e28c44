/*
 * Shows and manages an internal log file, debug.log, in the app's external files directory. A
 * checkbox stores the "internalLogging" preference and makes sure the file exists. readLog loads
 * the whole file into a scrollable text view. clear deletes the file and reloads the view. Each
 * method builds the same path from getExternalFilesDir(null), so they all work on one file.
 */
package org.soldaria.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.soldaria.R;

public class DebugActivity extends Activity
{

	CheckBox internalLogging;
	TextView logView;
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.debug_activity);

		internalLogging = (CheckBox) findViewById(R.id.internalLogging);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The saved state is applied before the listener is attached, so restoring the checkbox
		// does not write the preference back or create the file.
		internalLogging.setChecked(prefs.getBoolean("internalLogging", false));
		internalLogging
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						// commit writes synchronously, so the preference is stored before the file
						// check below runs.
						prefs.edit().putBoolean("internalLogging", isChecked)
								.commit();
						File file = new File(getExternalFilesDir(null),
								"debug.log");
						// This runs on both check and uncheck, so toggling the box either way
						// leaves an empty debug.log behind if none existed.
						if (!file.exists())
						{
							try
							{
								file.createNewFile();
							} catch (IOException e)
							{

							}
						}
					}
				});

		logView = (TextView) findViewById(R.id.log);
		// Without a movement method, a plain TextView does not scroll through long log text.
		logView.setMovementMethod(new ScrollingMovementMethod());
		readLog();

		Button sendButton = (Button) findViewById(R.id.sendAccessCrendentials);
		// The send button from the shared layout is hidden on this screen.
		sendButton.setVisibility(View.GONE);
	}

	private void readLog()
	{
		File file = new File(getExternalFilesDir(null), "debug.log");

		// canRead is false when the file does not exist, so a missing log falls through to the
		// preference-based message below.
		if (file.canRead())
		{
			BufferedReader in;

			try
			{

				in = new BufferedReader(new FileReader(file));

				StringBuffer buffer = new StringBuffer();

				String line;
				try
				{
					while ((line = in.readLine()) != null)
					{
						// Each line is followed by a blank line, so a log with lines "a" and "b"
						// shows as "a", an empty line, "b" and another empty line.
						buffer.append(line + "\r\n\r\n");
					}
				} finally
				{
					// The reader is closed even when readLine throws; that IOException then
					// reaches the outer catch and its message.
					in.close();
				}
				logView.setText(buffer.toString());
			} catch (FileNotFoundException e)
			{
				logView.setText("FileNotFoundException trying to load debug.log: "
						+ file.getAbsolutePath());
			} catch (IOException e)
			{
				logView.setText("IOException trying to load debug.log: "
						+ file.getAbsolutePath());
			}
		} else
		{
			// A missing or unreadable file is reported only while logging is on; with logging off,
			// the view is simply cleared.
			if (prefs.getBoolean("internalLogging", false))
			{
				logView.setText("Could not load debug.log: "
						+ file.getAbsolutePath());
			} else
			{
				logView.setText("");
			}
		}
	}

	public void clear(View view)
	{
		File file = new File(getExternalFilesDir(null), "debug.log");
		file.delete();
		// Right after the delete, the file no longer exists, so with logging on the view shows the
		// "Could not load" message, and with it off the view is empty.
		readLog();
	}
}
