/*
 * Lists the user's sensors as swipeable pages with a title indicator. It sets up authorization,
 * then shows a loading text and spinner while sensors load asynchronously. On success it sorts the
 * sensors, builds the pager adapter and swaps the loading text for the pager. On failure it only
 * replaces the text with an error message. The action bar home item closes the screen.
 */
package org.soldaria.sensormonitoring;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.Typefaces;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;
import org.soldaria.telldus.TelldusLiveServiceAsync;

public class SensorsActivity extends SherlockFragmentActivity {

	private SensorsAdapter mAdapter;
	private ViewPager mPager;
	private TitlePageIndicator mTitleIndicator;
	private TextView emptyText;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Must happen before the asynchronous sensor request below is issued.
		TelldusLiveService.setupAuthorizer(prefs);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.workspaces);
		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setSubtitle(R.string.sensors);

		final View rootLayout = findViewById(R.id.rootLayout);
		mPager = (ViewPager) findViewById(R.id.pager);
		mTitleIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mTitleIndicator.setTypeface(Typefaces.getTypeface(this));
		emptyText = (TextView) findViewById(R.id.empty);
		Typefaces.setInAppTypeface(this, emptyText);
		// Pager and indicator stay hidden until sensors arrive, so the user sees only the loading
		// text.
		mPager.setVisibility(View.GONE);
		mTitleIndicator.setVisibility(View.GONE);
		emptyText.setText(R.string.loading_pages);
		emptyText.setVisibility(View.VISIBLE);
		setSupportProgressBarIndeterminateVisibility(true);
		TelldusLiveServiceAsync.getSensors(new TelldusLiveServiceAsync.Callback<Collection<MatrixEntity>>() {

			public void onFinished(Collection<MatrixEntity> entities) {
				setSupportProgressBarIndeterminateVisibility(false);
				ArrayList<Sensor> sensors = new ArrayList<Sensor>();
				for (MatrixEntity entity : entities) {
					// Assumes every returned entity is a Sensor; any other type throws
					// ClassCastException here.
					sensors.add((Sensor)entity);
				}
				// Uses Sensor's natural ordering to set the page order.
				Collections.sort(sensors);
				mAdapter = new SensorsAdapter(getApplicationContext(), getSupportFragmentManager(), sensors);
				mPager.setAdapter(mAdapter);
				// Bound only after the pager has its adapter, so the indicator can read page
				// titles.
				mTitleIndicator.setViewPager(mPager);
				mPager.setVisibility(View.VISIBLE);
				mTitleIndicator.setVisibility(View.VISIBLE);
				emptyText.setVisibility(View.GONE);
				rootLayout.invalidate();
			}

			public void onFailure(Exception e) {
				setSupportProgressBarIndeterminateVisibility(false);
				// Pager and indicator remain hidden; only the text changes.
				emptyText.setText(R.string.error_loading_sensors);
				rootLayout.invalidate();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Only the home item is handled below; other items fall through to the superclass.
		getSupportMenuInflater().inflate(R.menu.sensors_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == android.R.id.home) {
			// ActionBar icon clicked - close this activity
			finish();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

}
