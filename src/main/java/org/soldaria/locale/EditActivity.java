/*
 * Builds and edits the Locale plug-in setting, which is a device, one of its methods and, for
 * methods that take one, a value. onCreate scrubs the incoming intent, lays out the controls
 * hidden and disabled, wires the device spinner so that each device selection refills the method
 * spinner, and starts an AsyncTask that fetches the device list from TelldusLiveService. When the
 * list arrives, the controls are filled and shown, and readSavedInstanceState restores an earlier
 * selection from the Locale bundle. Restoring takes two stages: the device is selected at once,
 * while the method is chosen later by the method listener through the mRestoreMethod and
 * mMethodToRestore fields. finish turns the selection into the result bundle and blurb, or
 * cancels.
 */
package org.soldaria.locale;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.twofortyfouram.locale.BreadCrumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.receivers.InvokeRequestBundleManager;
import org.soldaria.telldus.AbstractDevice;
import org.soldaria.telldus.IdentifiableElement;
import org.soldaria.telldus.Methods;
import org.soldaria.telldus.Scenario;
import org.soldaria.telldus.TelldusLiveService;

/**
 * Locale plug-in edit Activity. The user picks a device, a method and,
 * where the method takes one, a value.
 * <ul>
 * <li> <b>Editing:</b> If the incoming {@link Intent} carries a valid
 * Locale bundle, the stored device, method and value are restored.</li>
 * <li> <b>Cancelled:</b> If the user chooses not to save, or the devices
 * cannot be loaded, the Activity is cancelled.</li>
 * <li> <b>Saved:</b> Otherwise the selection is returned to Locale as a
 * bundle together with a blurb to display in its UI.</li>
 * </ul>
 */
public class EditActivity extends Activity
{
  /**
   * Opened with ACTION_VIEW by the help menu item.
   */
  private static String HELP_URL = "http://help.example/locale/help.html";
	/**
	 * Method to set on plugin-preferences; after the restore, the method last selected
	 */
	private int mMethodToRestore;

	/**
	 * These start disabled and become enabled in onPostExecute once the device list has loaded.
	 */
	private Spinner mDeviceSpinner;
	private Spinner mMethodSpinner;
	private EditText mMethodValue;

	/**
	 * Flag boolean that is true if the post-edit configuration is cancelled.
	 * <p>
	 * Initial value is false
	 */
	private boolean mIsCancelled = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Scrubbing happens before any extra is read, so extras that cannot be unparcelled are
		// cleared instead of throwing later. The nested Locale bundle gets a second scrub because
		// reading the outer extras does not unparcel the nested bundle's contents.
		BundleScrubber.scrub(getIntent());
		BundleScrubber.scrub(getIntent().getBundleExtra(
				"com.twofortyfouram.locale.intent.extra.BUNDLE"));

		setContentView(R.layout.locale_edit);

		final String breadcrumbString = getIntent().getStringExtra(
				"com.twofortyfouram.locale.intent.extra.BREADCRUMB");

		// The title is set only when Locale supplied a breadcrumb.
		if (null != breadcrumbString)
		{
			setTitle(BreadCrumber.generateBreadcrumb(
					getApplicationContext(),
					getIntent(),
					getString(R.string.locale_device_title)));
		}

		// Used to inflate the frame and as the context of both spinner adapters, so all of them
		// take the dark Locale style.
		final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this,
				R.style.Theme_Locale_Dark);

		final FrameLayout frame = (FrameLayout) findViewById(R.id.frame);

		// The frame is passed as parent only for layout parameters, with attachToRoot false, and
		// addView then attaches the view.
		frame.addView(getLayoutInflater()
				.cloneInContext(contextThemeWrapper)
				.inflate(R.layout.locale_device_frame, frame, false));

		mDeviceSpinner = (Spinner) findViewById(R.id.locale_device);
		mMethodSpinner = (Spinner) findViewById(R.id.locale_method);
		mMethodValue = (EditText) findViewById(R.id.locale_methodValue);

		mDeviceSpinner.setEnabled(false);
		mMethodSpinner.setEnabled(false);
		mMethodValue.setEnabled(false);

		textDeviceSpinner = (TextView) findViewById(R.id.locale_deviceLbl);
		textMethodSpinner = (TextView) findViewById(R.id.locale_methodLbl);
		textMethodValue = (TextView) findViewById(R.id.locale_methodValueLbl);

		// The controls stay hidden while the devices load; onPostExecute and the method listener
		// show them again.
		hideAll();


		final SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Runs before the background device request below is started.
		TelldusLiveService.setupAuthorizer(preferences);

		mDeviceSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id)
					{
						// Assumes every entity in the loaded device list is an AbstractDevice.
						AbstractDevice dev = (AbstractDevice) mDeviceSpinner
								.getItemAtPosition(position);

						// A scenario has no methods of its own; it offers its one action.
						List<IdentifiableElement> methods = dev instanceof Scenario
								? dev.getSupportedWidgets(EditActivity.this)
								: Methods.getSupportedMethods(
										dev.getMethods(),
										EditActivity.this);

						// Each device selection builds a new adapter and a new listener. Replacing
						// the adapter resets the method selection to the first item, which fires
						// the listener set below, and that callback is the one a pending restore
						// waits for.
						final ArrayAdapter<IdentifiableElement> methodsAdapter = new ArrayAdapter<IdentifiableElement>(
								contextThemeWrapper,
								android.R.layout.simple_spinner_item, methods);
						methodsAdapter
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						mMethodSpinner.setAdapter(methodsAdapter);

						mMethodSpinner
								.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
								{
									@Override
									public void onItemSelected(
											AdapterView<?> parent, View view,
											int position,
											long id)
									{
										IdentifiableElement item = methodsAdapter
												.getItem(position);
										// The value field and its label are shown only for methods
										// that take a value, with a hint from Methods.
										if (Methods.hasValue(item.getId()))
										{
											mMethodValue
													.setHint(Methods
															.getMethodValueHelpTextResourceId(item
																	.getId()));
											textMethodValue
													.setVisibility(View.VISIBLE);
											mMethodValue
													.setVisibility(View.VISIBLE);
										}
										else
										{
											textMethodValue
													.setVisibility(View.INVISIBLE);
											mMethodValue
													.setVisibility(View.INVISIBLE);
										}
										// mRestoreMethod is cleared before setSelection, so the
										// callback that setSelection triggers takes the else
										// branch. Example: the stored method 5 sits at position 2,
										// so the loop stops at i=2; the next callback sees id 5
										// equal to mMethodToRestore and keeps the restored value.
										if (mRestoreMethod)
										{
											mRestoreMethod = false;
											boolean found = false;
											// Set it
											Log.d("soldaria",
													"Looking for method "
															+ mMethodToRestore);
											for (int i = 0; i < mMethodSpinner
													.getCount(); i++)
											{
												IdentifiableElement element = (IdentifiableElement) mMethodSpinner
														.getItemAtPosition(i);
												Log.d("soldaria",
														"Method spinner contained: "
																+ element
																		.debug());
												if (element.getId() == mMethodToRestore)
												{
													mMethodSpinner
															.setSelection(i);
													found = true;
													break;
												}
											}
											// The stored method is not offered by this device, so
											// the spinner stays on its first method.
											if (!found)
											{
												Toast.makeText(
														EditActivity.this,
														R.string.locale_method_not_found,
														Toast.LENGTH_LONG)
														.show();
											}
										}
										else
										{
											// Clean value field when another method is picked; a
											// repeated selection of the same one, as the restore's
											// own, keeps the value.
											if (Methods.hasValue(item.getId())
													&& item.getId() != mMethodToRestore)
												mMethodValue.setText("");
											// Records the last method picked, so that picking the
											// same method again does not clear its value.
											mMethodToRestore = item.getId();
										}
									}

									@Override
									public void onNothingSelected(
											AdapterView<?> parent)
									{
										textMethodValue
												.setVisibility(View.INVISIBLE);
										mMethodValue
												.setVisibility(View.INVISIBLE);
									}
								});
						mMethodSpinner.setEnabled(true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent)
					{
						mMethodSpinner.setEnabled(false);
					}
				});

		/*
		 * Get devices
		 */
		new AsyncTask<Void, Void, Collection<MatrixEntity>>()
		{

			// Written in doInBackground and read in onPostExecute only when the fetch failed.
			private String mToastMessage;

			@Override
			protected Collection<MatrixEntity> doInBackground(
					final Void... params)
			{
				// Stays null when a StringedException is caught, and onPostExecute treats null as
				// a failure.
				Collection<MatrixEntity> devices = null;
				try
				{
					devices = TelldusLiveService.getDevices(new SoldaRiaData(
							EditActivity.this));
				}
				catch (final StringedException e)
				{
					mToastMessage = Utils.handleExceptionGetToast(
							EditActivity.this, e);
				}

				return devices;
			}

			@Override
			protected void onPostExecute(Collection<MatrixEntity> devices)
			{
				// Marks the activity cancelled before finishing, so finish returns RESULT_CANCELED
				// instead of reading spinners that were never filled.
				if (devices == null)
				{
					Utils.handleExceptionLaterToast(EditActivity.this,
							mToastMessage);

					mIsCancelled = true;
					finish();

				}
				else
				{
					// Populate various.
					final ArrayAdapter<MatrixEntity> deviceAdapter = new ArrayAdapter<MatrixEntity>(
							contextThemeWrapper,
							android.R.layout.simple_spinner_item, new ArrayList<MatrixEntity>(
									devices));
					deviceAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					// Setting the adapter selects the first device, which fires the device
					// listener and fills the methods.
					mDeviceSpinner.setAdapter(deviceAdapter);
					mDeviceSpinner.setEnabled(true);
					mMethodSpinner.setEnabled(true);
					mMethodValue.setEnabled(true);

					findViewById(R.id.locale_progressbar).setVisibility(
							View.GONE);
					findViewById(R.id.locale_progressLbl)
							.setVisibility(View.GONE);

					showAllButValue();
					// Must run after the adapter is set, because the restore searches the device
					// spinner's items by position.
					readSavedInstanceState();

				}

			}

		}.execute();

	}

	private TextView textDeviceSpinner;
	private TextView textMethodSpinner;
	private TextView textMethodValue;
	/**
	 * Set only by readSavedInstanceState and cleared by the first method selection after it.
	 */
	private boolean mRestoreMethod = false;

	private void hideAll() {
		mDeviceSpinner.setVisibility(View.GONE);
		mMethodSpinner.setVisibility(View.GONE);
		mMethodValue.setVisibility(View.GONE);

		textDeviceSpinner.setVisibility(View.GONE);
		textMethodSpinner.setVisibility(View.GONE);
		textMethodValue.setVisibility(View.GONE);
	}

	/**
	 * The value label and field are left to the method listener, which shows them only for methods
	 * that take a value.
	 */
	private void showAllButValue() {
		mDeviceSpinner.setVisibility(View.VISIBLE);
		mMethodSpinner.setVisibility(View.VISIBLE);
		textDeviceSpinner.setVisibility(View.VISIBLE);
		textMethodSpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Missing id or method keys read as 0. The device match compares the boxed device id with
	 * equals.
	 */
	private void readSavedInstanceState()
	{
		// Check if we have some prefs saved in the intent. The spinners are refilled on every
		// create, so this runs after a recreation too.
			Bundle bundle = getIntent().getBundleExtra(
					"com.twofortyfouram.locale.intent.extra.BUNDLE");
			if (InvokeRequestBundleManager.isBundleValid(bundle))
			{
				final int id = bundle
						.getInt("org.soldaria.locale.extra.INTEGER_ID", 0);
				final int method = bundle
						.getInt("org.soldaria.locale.extra.INTEGER_METHOD",
								0);
				final String methodValue = bundle
						.getString("org.soldaria.locale.extra.STRING_METHOD_VALUE");

				boolean found = false;
				for (int i = 0; i < mDeviceSpinner.getCount(); i++)
				{
				  AbstractDevice device = (AbstractDevice) mDeviceSpinner.getItemAtPosition(i);
					if (device.getId().equals(id))
					{
						mDeviceSpinner.setSelection(i);
						found = true;
						break;
					}
				}
				// If the stored device is gone, the method and value are not restored and the
				// spinner stays on the first device.
				if (!found)
				{
					Toast.makeText(this, R.string.locale_device_not_found,
							Toast.LENGTH_LONG).show();
					return;
				}

				// Set methods
				mRestoreMethod = true;
				// The method cannot be selected yet, because the method spinner is refilled only
				// when the device callback runs later.
				mMethodToRestore = method;

				if (methodValue != null)
				{
					// Set before the method callbacks run; the restore's own selection keeps this
					// text because of the id check in the else branch.
					mMethodValue.setText(methodValue);
				}

			}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finish()
	{
		// Save, home and the device-load failure all reach this method, and mIsCancelled decides
		// which result is set.
		if (mIsCancelled)
		{
			setResult(RESULT_CANCELED);
		}
		else
		{
			// Get values
			AbstractDevice device = (AbstractDevice) mDeviceSpinner
					.getSelectedItem();
			IdentifiableElement methodEle = (IdentifiableElement) mMethodSpinner
					.getSelectedItem();
			final String methodValue = mMethodValue.getText().toString();

			// Either spinner can be empty, for example when the loaded list holds no devices, and
			// then the result is cancelled.
			if (device == null || methodEle == null)
			{
				setResult(RESULT_CANCELED);
			}
			else
			{
				final int method = methodEle.getId();

				/*
				 * Validate data
				 */
				if (!(device instanceof Scenario) && !Methods.isValidValue(method, methodValue))
				{
					// Returning here skips super.finish, so the activity stays open for the user
					// to correct the value. Scenarios skip this check.
					Toast.makeText(
							this,
							getString(
									R.string.method_value_invalid,
									getString(Methods.getTextResourceId(method))),
							Toast.LENGTH_SHORT).show();
					return;
				}

				// Return a bundle to Locale
				final Intent resultIntent = new Intent();
				final Bundle resultBundle = new Bundle();

				// ID, METHOD and STRING_METHOD_VALUE are the keys readSavedInstanceState reads
				// back. The TYPE key is written but not read in this class.
				resultBundle.putInt("org.soldaria.locale.extra.INTEGER_TYPE",
						device.getItemTypeId());
				resultBundle.putInt("org.soldaria.locale.extra.INTEGER_ID",
						device.getId());
				resultBundle.putInt(
						"org.soldaria.locale.extra.INTEGER_METHOD", method);
				resultBundle.putString(
						"org.soldaria.locale.extra.STRING_METHOD_VALUE",
						methodValue);

				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE",
						resultBundle);

				// Example: device "Lamp" with method text "Dim" and value "50" gives "Lamp, Dim,
				// 50", followed by the method's suffix.
				String blurb = String.format("%s, %s",
						device.getName(),
						methodEle.getTextual());

				if (Methods.hasValue(method))
				{
					blurb = blurb + ", " + methodValue
							+ Methods.getMethodValueSuffix(method);
				}

				final int MAX_BLURB_LENGTH = getResources().getInteger(
						R.integer.twofortyfouram_locale_maximum_blurb_length);

				// Cut to the maximum length Locale gives in its integer resource. For example,
				// with a limit of 60, a 75-character blurb keeps its first 60 characters.
				if (blurb.length() > MAX_BLURB_LENGTH)
				{
					blurb = blurb.substring(0, MAX_BLURB_LENGTH);
				}

				resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB",
						blurb);
				setResult(RESULT_OK, resultIntent);
			}
		}

		// Every path reaches this call except a failed value check.
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(
				R.menu.twofortyfouram_locale_help_save_dontsave, menu);
		return true;

	}

	@Override
	public boolean onMenuItemSelected(final int featureId,
			final MenuItem item)
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				// android.R.id.home is looked up by reflection at run time. A failed lookup is
				// rethrown unchecked.
				if (item.getItemId() == android.R.id.class
						.getField("home").getInt(null))
				{
					Intent intent = new Intent(getPackageManager().getLaunchIntentForPackage(getCallingPackage()));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					startActivity(intent);
					
					// Goes through the save branch of finish, so home saves the selection the same
					// way the save item does.
					finish();
					return result;
				}
			}
			catch (final NoSuchFieldException e)
			{
				throw new RuntimeException(e);
			}
			catch (final IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
		}

		switch (item.getItemId())
		{

			case R.id.twofortyfouram_locale_menu_help:

				try
				{
					// Without an app that can open the URL, the exception is caught and a toast is
					// shown instead.
					startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri
								.parse(HELP_URL)));
				}
				catch (final Exception e)
				{
					Toast.makeText(
							getApplicationContext(),
							R.string.twofortyfouram_locale_application_not_available,
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.twofortyfouram_locale_menu_save:
				finish();
				break;
			case R.id.twofortyfouram_locale_menu_dontsave:
				// The flag must be set before finish, which reads it to choose RESULT_CANCELED.
				mIsCancelled = true;
				finish();
				break;
			default:
				// Items not handled here go to onOptionsItemSelected.
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
}
