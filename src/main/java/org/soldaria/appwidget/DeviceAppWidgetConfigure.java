/*
 * Lets the user bind a newly placed home-screen widget to one device and one widget kind, and
 * stores that choice in default shared preferences under keys suffixed with the widget id.
 * onResume fills the device spinner, each device selection refills the kind spinner, and save
 * writes the keys and asks DeviceAppWidgetProvider to redraw. The static load methods read the
 * same keys back for the provider's update service.
 */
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.soldaria.Constants;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.SoldaRiaData;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.oauth.OAuthAccessTokenActivity;
import org.soldaria.telldus.AbstractDevice;
import org.soldaria.telldus.IdentifiableElement;
import org.soldaria.telldus.TelldusLiveService;

public class DeviceAppWidgetConfigure extends Activity implements
		AdapterView.OnItemSelectedListener {

	/**
	 * Widget being configured, read from the launching intent in onResume; it suffixes every
	 * preference key, so widget 42 stores under device_id_42.
	 */
	private int mAppWidgetId;
	private Spinner spinnerDevices, spinnerKind;
	private CheckBox transparentBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SoldaRiaApplication.networkOnMainThread();
		// Without authorization the OAuth activity is started for a result; the layout is set
		// either way.
		if (!TelldusLiveService.isAuthenticated(this)){
			Toast.makeText(this, getString(R.string.authorize_needed), Toast.LENGTH_LONG).show();
			Intent i = new Intent(this, OAuthAccessTokenActivity.class);
			i.putExtra("authorizefromwidget", true);
			startActivityForResult(i, Constants.ACTIVITY_AUTHORIZE_FROM_WIDGET);
		}
		setContentView(R.layout.appwidget_configure_device);
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any cancelled result, whatever its request code, tells the user authorization is missing
		// and closes the screen.
		if (resultCode == RESULT_CANCELED){
			Toast.makeText(this, getString(R.string.not_authorized_text), Toast.LENGTH_LONG).show();				
			finish();
		}
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(DeviceAppWidgetConfigure.this);
		
		// Setup runs on every resume, including the return from the OAuth activity, but only once
		// authorization exists.
		if (TelldusLiveService.isAuthenticated(this)){
			TelldusLiveService.setupAuthorizer(prefs);
			
			SoldaRiaData db = new SoldaRiaData(this);
			Intent resultValue = new Intent();
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			// The result starts as cancelled so that leaving before save reports an unconfigured
			// widget, which the widget host then discards.
			setResult(RESULT_CANCELED, resultValue);

			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				finish();
			}

			transparentBackground = (CheckBox) findViewById(R.id.chkTransparentBg);			
			spinnerDevices = (Spinner) findViewById(R.id.spinnerChooseDevice);
			spinnerKind = (Spinner) findViewById(R.id.spinnerChooseKind);
			
			List<MatrixEntity> devices = new ArrayList<MatrixEntity>();

			// A failed fetch shows a toast and closes the activity before any adapter is attached.
			try {
			    devices.addAll(TelldusLiveService.getDevices(db));
            } catch (StringedException e) {
                Utils.handleExceptionToastOnMainThread(this, e);
                finish();
                return;
            }
			ArrayAdapter<MatrixEntity> devicesAdapter = new ArrayAdapter<MatrixEntity>(this, android.R.layout.simple_spinner_item, devices);
			devicesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			spinnerDevices.setAdapter(devicesAdapter);
			// Each device selection now reaches onItemSelected, which refills the kind spinner.
			spinnerDevices.setOnItemSelectedListener(this);
		}
	}
	
	public void cancel(View v){
		finish();
	}
	
	public void save(View v){
		SharedPreferences.Editor prefs = PreferenceManager
			.getDefaultSharedPreferences(DeviceAppWidgetConfigure.this).edit();

		AbstractDevice entity = (AbstractDevice) spinnerDevices.getSelectedItem();
		IdentifiableElement method = (IdentifiableElement)spinnerKind.getSelectedItem();

		// Four keys share the widget id suffix; the provider reads them back through the static
		// load methods below.
		prefs.putInt("device_id_"+ mAppWidgetId, entity.getId());
		prefs.putInt("device_type_"+ mAppWidgetId, entity.getItemTypeId());
		prefs.putInt("device_method_"+ mAppWidgetId, method.getId());
		prefs.putBoolean("device_transbg_"+ mAppWidgetId, transparentBackground.isChecked());
		// commit writes synchronously, so the keys are stored before the update service started
		// below reads them.
		prefs.commit();
		
		SharedPreferences read = PreferenceManager
        	.getDefaultSharedPreferences(DeviceAppWidgetConfigure.this); 
		
		Log.v("soldaria", "Read from device_id_"+mAppWidgetId);
		// The value is read back only for the log; -1 means the key is absent.
		Log.v("soldaria", ""+read.getInt("device_id_"+mAppWidgetId, -1));
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// The started service redraws every widget of this provider, this one among them.
		DeviceAppWidgetProvider.updateAppWidget(this, appWidgetManager, mAppWidgetId);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// RESULT_OK with the widget id tells the host the widget is configured and may stay.
		setResult(RESULT_OK, resultValue);
		finish();
	}
	
	/**
	 * Returns -1 until save has run for this widget; buildWidget treats -1 in type or id as
	 * unconfigured.
	 */
	public static int loadDeviceType(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		return prefs.getInt("device_type_"+appWidgetId, -1);
	}

	public static int loadDeviceId(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		return prefs.getInt("device_id_"+appWidgetId, -1);	
	}
	
	public static int loadDeviceMethod(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		return prefs.getInt("device_method_"+appWidgetId, -1);	
	}
	
	public static boolean isTransparent(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context); 
		// An unsaved widget defaults to an opaque background.
		return prefs.getBoolean("device_transbg_"+appWidgetId, false);	
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
		// The device is read from the spinner rather than from position, and its supported widgets
		// become the kind choices.
		AbstractDevice device = (AbstractDevice)spinnerDevices.getSelectedItem();
		List<IdentifiableElement> supportedWidgets = device.getSupportedWidgets(this);

		ArrayAdapter<IdentifiableElement> kindAdapter = new ArrayAdapter<IdentifiableElement>(this, android.R.layout.simple_spinner_item, supportedWidgets);
		kindAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		spinnerKind.setAdapter(kindAdapter);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
