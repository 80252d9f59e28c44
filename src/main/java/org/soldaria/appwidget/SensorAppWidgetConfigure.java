package org.soldaria.appwidget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;

import org.soldaria.Constants;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.oauth.OAuthAccessTokenActivity;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

/**
 * The configuration screen for the {@link SensorAppWidgetProvider} AppWidget.
 */
public class SensorAppWidgetConfigure extends Activity {

	private int mAppWidgetId;
	private Spinner spinnerSensors;
	private CheckBox transparentBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    SoldaRiaApplication.networkOnMainThread();

		// See if we're authenticated, if not, go authenticate.
		if (!TelldusLiveService.isAuthenticated(this)) {
			Toast.makeText(this, getString(R.string.authorize_needed),
					Toast.LENGTH_LONG).show();
			Intent i = new Intent(this, OAuthAccessTokenActivity.class);
			i.putExtra("authorizefromwidget", true);
			// This request code is never checked in onActivityResult. Any cancelled result closes
			// this screen.
			startActivityForResult(i, Constants.ACTIVITY_AUTHORIZE_FROM_WIDGET);
		}

		// Set the view layout resource to use.
		setContentView(R.layout.appwidget_configure_sensor);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only cancellation is handled here. On success, onResume builds the screen.
		if (resultCode == RESULT_CANCELED) {
			Toast.makeText(this, getString(R.string.not_authorized_text),
					Toast.LENGTH_LONG).show();
			// Not authorized
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// onResume runs again after the authorization activity returns, so the sensor list is only
		// built once authorized. Until then the layout stays empty.
		if (TelldusLiveService.isAuthenticated(this)) {
			TelldusLiveService.setupAuthorizer(prefs);

			// Set the result to CANCELED. This will cause the widget host to
			// cancel
			// out of the widget placement if they press the back button.
			Intent resultValue = new Intent();
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_CANCELED, resultValue);

			// If the intent doesn't have a widget ID, then call finish()
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}

			transparentBackground = (CheckBox) this
					.findViewById(R.id.chkTransparentBg);

			spinnerSensors = (Spinner) this.findViewById(R.id.spinnerChooseSensor);

			Collection<MatrixEntity> sensors = null;
			try {
				sensors = TelldusLiveService.getSensors();
			} catch (StringedException e) {
				Utils.handleExceptionToastOnMainThread(this, e);
				finish();
				return;
			}
			ArrayList<MatrixEntity> sensorsList = new ArrayList<MatrixEntity>();
			sensorsList.addAll(sensors);
			ArrayAdapter<MatrixEntity> sensorsAdapter = new ArrayAdapter<MatrixEntity>(
					this, android.R.layout.simple_spinner_item, sensorsList);
			sensorsAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerSensors.setAdapter(sensorsAdapter);

		}

	}

	/**
	 * The CANCELED result set in onResume stays in effect, so the host drops the widget placement.
	 */
	public void cancel(View v) {
		finish();
	}

	/**
	 * Called when we should save the widget settings
	 * 
	 * @param v
	 */
	public void save(View v) {

		// Attempt to store the selected sensor in the preferences
		SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(this).edit();
		// The cast requires every entity returned by getSensors to be a Sensor.
		Sensor sensor = (Sensor) spinnerSensors.getSelectedItem();
		// With no sensor to choose the screen stays open, and cancel drops the widget.
		if (sensor == null) {
			return;
		}
		// The keys are "sensor_id_" plus the widget id; widget 42 uses "sensor_id_42".
		// loadSensorId and isTransparent must build the same keys.
		prefs.putInt("sensor_id_" + mAppWidgetId, sensor.getId());
		prefs.putBoolean("sensor_transbg_" + mAppWidgetId,
				transparentBackground.isChecked());
		// commit() writes synchronously, so the service started below reads the new values.
		prefs.commit();
		Log.v("soldaria", "Stored to sensor_id_" + mAppWidgetId);

		// This read-back only feeds the log lines.
		SharedPreferences read = PreferenceManager
				.getDefaultSharedPreferences(this);
		Log.v("soldaria", "Read from sensor_id_" + mAppWidgetId);
		Log.v("soldaria",
				read.getInt("sensor_id_" + mAppWidgetId, -1) + "");

		// Push widget update to surface with newly set sensor
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		SensorAppWidgetProvider.updateAppWidget(this, appWidgetManager,
				mAppWidgetId);

		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(RESULT_OK, resultValue);
		finish();

	}

	// Read the id of the sensor from SharedPreferences
	public static int loadSensorId(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// -1 means no sensor was saved for this widget. buildUpdate then leaves that widget
		// untouched.
		return prefs.getInt("sensor_id_" + appWidgetId, -1);
	}

	// Read if this widget should have a transparent background
	public static boolean isTransparent(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Widgets without a saved choice get the opaque layout.
		return prefs.getBoolean("sensor_transbg_" + appWidgetId, false);
	}

}
