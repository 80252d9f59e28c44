/*
 * An activity that only sets the credits layout as its content when it is created, with no further
 * state or logic.
 */
package org.soldaria.activities;

import android.app.Activity;
import android.os.Bundle;

import org.soldaria.R;

/**
 * Shows the credits text.
 */
public class CreditsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);
	}
}
