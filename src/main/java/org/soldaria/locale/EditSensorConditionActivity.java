/*
 * Lets the user define a sensor condition for the Locale host app: a sensor, one of its data
 * fields, a comparison condition and a threshold value. onCreate scrubs the incoming extras,
 * inflates a themed layout with every input disabled, and fetches the sensor list on a background
 * AsyncTask. When the sensors arrive, it fills the sensor spinner, shows the edit layout and
 * restores any previously saved bundle. Restoring sets mRestoreField and mFieldToRestore, which
 * the sensor listener uses once to choose the saved field. finish() turns the current choices into
 * a result bundle and blurb unless mIsCancelled is set; the menu items call finish() for save,
 * don't save and home.
 */
package org.soldaria.locale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.twofortyfouram.locale.BreadCrumber;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.receivers.SensorQueryBundleManager;
import org.soldaria.telldus.Condition;
import org.soldaria.telldus.DataField;
import org.soldaria.telldus.IdentifiableElement;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

public class EditSensorConditionActivity extends Activity 
{
    private Spinner mConditionSpinner;
    private EditText mThresholdValue;
    
    /**
     * Set when the sensor fetch fails or the user picks don't save, so that finish() returns
     * RESULT_CANCELED without reading the spinners.
     */
    private boolean mIsCancelled;
    /**
     * Set only by readSavedInstanceState once the saved sensor is found; the sensor listener
     * clears it on first use, so later sensor changes by the user are not forced back to the saved
     * field.
     */
    private boolean mRestoreField;
    private String mFieldToRestore;
    
    private View mEditLayout;       	//Reference to the item that should be shown when done loading
    
    /**	Spinner for chosing the {@link Sensor} */
    private Spinner mSensorSpinner;
    
    /**	Spinner for chosing the {@link DataField} to compare */
    private Spinner mSensorFieldSpinner;
    
    /**	URL to send the user to when the help icon is tapped*/
    private static String HELP_URL = "http://plugin-help.example/locale/help.html";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        
        /*
         * Clean the incoming bundles to ensure that malicious 3rd parties can't inject them with "sniffed" private information. 
         */
        BundleScrubber.scrub(getIntent());

        // The nested host bundle is scrubbed as well because readSavedInstanceState reads the
        // saved settings from it later.
        BundleScrubber.scrub(getIntent().getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE));

        setContentView(R.layout.locale_edit);
        
        final String breadcrumb = getIntent().getStringExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BREADCRUMB);
        // The title is replaced only when the host supplies a breadcrumb extra; otherwise the
        // layout's default title stays.
        if (null != breadcrumb)
        {
           setTitle(BreadCrumber.generateBreadcrumb(getApplicationContext(), getIntent(), getString(R.string.locale_sensor_title)));
        }
       

       // The inflater is cloned with this dark theme, and every spinner adapter below is built
       // with the same wrapper, so the frame content and spinner rows share one theme.
       final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.Theme_Locale_Dark);
       final FrameLayout frame = (FrameLayout) findViewById(R.id.frame);
       frame.addView(getLayoutInflater().cloneInContext(contextThemeWrapper).inflate(R.layout.locale_sensor_frame, frame, false));

        
        mSensorSpinner = (Spinner) findViewById(R.id.locale_sensor);
        mSensorFieldSpinner = (Spinner) findViewById(R.id.locale_sensor_field);
        mConditionSpinner = (Spinner) findViewById(R.id.locale_sensor_value_condition);
        mThresholdValue = (EditText) findViewById(R.id.locale_sensor_value_threshold);
        
        //Don't want to screw up the user
        mSensorSpinner.setEnabled(false);
    	mSensorFieldSpinner.setEnabled(false);
    	mConditionSpinner.setEnabled(false);
    	mThresholdValue.setEnabled(false);
    	
    	// Stays hidden until onPostExecute hides the progress views and shows it.
    	mEditLayout = findViewById(R.id.locale_edit_layout);
    	mEditLayout.setVisibility(View.GONE);
        
        
        //Setup the authorizer
        TelldusLiveService.setupAuthorizer(PreferenceManager.getDefaultSharedPreferences(this));
        
        
        //Add the listener for the onChange for the Spinner to set the fields adapter
        mSensorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			// Rebuilds the field list from the chosen sensor's data fields on every selection,
			// replacing the previous adapter; the item is cast to Sensor although the adapter is
			// filled with MatrixEntity objects.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
				//Get the Sensor-object
				//Populate the fields Spinner with its fields
				 Sensor sensor = (Sensor)mSensorSpinner.getItemAtPosition(position);
		    	 List<String> fieldNames = new ArrayList<String>();
		    	 for(DataField df : sensor.getDataFields())
		    		 fieldNames.add(df.getName());
		    	 
		    	 final ArrayAdapter<String> fieldNamesAdapter = new ArrayAdapter<String>(contextThemeWrapper, android.R.layout.simple_spinner_item, fieldNames);
				 fieldNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				 mSensorFieldSpinner.setAdapter(fieldNamesAdapter);
				 mSensorFieldSpinner.setEnabled(true);
				 
				 // The selection made in readSavedInstanceState reaches this listener, and the
				 // field adapter must already be filled before the saved name can be matched, so
				 // the field is restored here rather than there.
				 if(mRestoreField)
				 {
					 mRestoreField = false;
					 boolean found = false;
					 // Linear search by exact name; the first match wins, and if none matches the
					 // spinner keeps its default position and the user is told.
					 for(int i = 0; i < mSensorFieldSpinner.getCount(); i++)
					 {
						 String current = (String)mSensorFieldSpinner.getItemAtPosition(i);
						 if(current.equals(mFieldToRestore))
						 {
							 mSensorFieldSpinner.setSelection(i);
							 found = true;
							 break;
						 }
					 }
					 if(!found)
					 {
						 //be nice and notify the user
							Toast.makeText(EditSensorConditionActivity.this, R.string.locale_field_not_found, Toast.LENGTH_LONG).show();
					 }
				 }
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With no sensor chosen there is no field list to pick from.
				mSensorFieldSpinner.setEnabled(false);
			} 
        });
        
        //Fetch the conditions and populate the corresponding Spinner
        List<IdentifiableElement> conditions = Condition.getConditions(this);
        // The conditions are loaded synchronously, so their spinner is already filled when
        // readSavedInstanceState searches it after the sensors arrive.
        ArrayAdapter<IdentifiableElement> conditionsAdapter = new ArrayAdapter<IdentifiableElement>(contextThemeWrapper, android.R.layout.simple_spinner_item,  conditions);
        conditionsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mConditionSpinner.setAdapter(conditionsAdapter);
        
        // The sensor fetch runs off the main thread; a null result means failure, and
        // mToastMessage carries the error text from doInBackground to onPostExecute.
        new AsyncTask<Void, Void, Collection<MatrixEntity>>()
        {
        	private String mToastMessage;
        	
			@Override
			protected Collection<MatrixEntity> doInBackground(Void... params) 
			{
				// Remains null when a StringedException is caught, which onPostExecute treats as
				// the failure signal; other exception types are not caught here.
				Collection<MatrixEntity> sensors = null;
				try 
				{
					sensors = TelldusLiveService.getSensors();
				}
				catch(StringedException e) 
				{
					mToastMessage = Utils.handleExceptionGetToast(EditSensorConditionActivity.this, e);
				}

				return sensors;
			}
			
			@Override
			protected void onPostExecute(Collection<MatrixEntity> sensors)
			{
				// The cancel flag is set before finish() so that finish() reports RESULT_CANCELED
				// instead of reading the still-empty spinners.
				if(sensors == null)
				{
					//Something's up, just send the toast back and say no
					Utils.handleExceptionLaterToast(EditSensorConditionActivity.this, mToastMessage);
					mIsCancelled = true;
					finish();
				}
				else
				{
					//All's good, populate the sensors and continue
					ArrayList<MatrixEntity> sensorsList = new ArrayList<MatrixEntity>();
					// The collection is copied into a list because ArrayAdapter takes a List.
					for(MatrixEntity sensor : sensors)
						sensorsList.add(sensor);
	
					ArrayAdapter<MatrixEntity> spinnerAdapter = new ArrayAdapter<MatrixEntity>(contextThemeWrapper, android.R.layout.simple_spinner_item, sensorsList);
					spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSensorSpinner.setAdapter(spinnerAdapter);
					mSensorSpinner.setEnabled(true);
					mSensorFieldSpinner.setEnabled(true);
			    	mThresholdValue.setEnabled(true);
			    	mConditionSpinner.setEnabled(true);
			    	findViewById(R.id.locale_progressbar).setVisibility(View.GONE);
			    	findViewById(R.id.locale_progressLbl).setVisibility(View.GONE);
			    	mEditLayout.setVisibility(View.VISIBLE);
			    	
			    	// Restoring has to follow setAdapter, since it searches the sensor spinner's
			    	// items.
			    	readSavedInstanceState();
				}	
			}
        	
        }.execute();
    
        
    }
    
    /**
     * Reads the same four keys that finish() writes, only when SensorQueryBundleManager accepts
     * the bundle; a missing sensor id or condition reads as 0.
     */
    private void readSavedInstanceState()
    {
    	//Get the passed in bundle, and populate the saved values
           final Bundle forwardedBundle = getIntent().getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);
           
           if (SensorQueryBundleManager.isBundleValid(forwardedBundle))
            {
        	   	int sensorId = forwardedBundle.getInt("org.soldaria.locale.extra.INTEGER_ID", 0);
        	   	
        	   	
        	   	String field = forwardedBundle.getString("org.soldaria.locale.extra.STRING_SENSOR_FIELD");
        	   	
        	   	
        	   	int condition = forwardedBundle.getInt("org.soldaria.locale.extra.INTEGER_CONDITION");
        	   	
        	   	
        	   	String conditionValue = forwardedBundle.getString("org.soldaria.locale.extra.STRING_CONDITION_VALUE");
        	   	//There has to be a better way...
        	   	boolean found = false;
        	   	for(int i = 0; i < mSensorSpinner.getCount(); i++)
        	   	{
        	   		Sensor current = (Sensor)mSensorSpinner.getItemAtPosition(i);
        	   		// getId() is compared with equals, so the int sensorId is boxed and matched by
        	   		// value.
        	   		if(current.getId().equals(sensorId))
        	   		{
        	   			mSensorSpinner.setSelection(i);
        	   			found = true;
        	   			break;
        	   		}
        	   	}
        	   	// If the sensor is missing, the method returns before any restore flag is set, so
        	   	// the field, condition and threshold are not restored either.
        	   	if(!found)
        	   	{
        	   		//oh noes, how did that happen?
        	   		//We can't connect this with a field unless we know for sure this sensor exists
        	   		//so we just exit
        	   		Toast.makeText(this, R.string.locale_sensor_not_found, Toast.LENGTH_LONG).show();
        	   		return;
        	   	}
        	   	// Picked up by the sensor spinner listener, which selects this field after
        	   	// rebuilding the field list for the selected sensor.
        	   	mRestoreField = true;
        	   	mFieldToRestore = field;
        	   	
        	   	found = false;
        	   	for(int i = 0; i < mConditionSpinner.getCount(); i++)
        	   	{
        	   		IdentifiableElement current = (IdentifiableElement)mConditionSpinner.getItemAtPosition(i);
        	   		if(condition ==  current.getId())
        	   		{
        	   			mConditionSpinner.setSelection(i);
        	   			found = true;
        	   			break;
        	   		}
        	   	}
        	   	// An unknown condition id stops the restore here, so the threshold text is left
        	   	// empty.
        	   	if(!found)
        	   	{
        	   		Toast.makeText(this, R.string.condition_unknown, Toast.LENGTH_LONG).show();
        	   		return;
        	   	}
        	   	
        	   	mThresholdValue.setText(conditionValue);
            }
    }
    
 /**
  * Back navigation also ends in finish(), so leaving without don't save returns the current
  * choices as the result.
  */
 @Override
 public void finish()
 {
	 if (mIsCancelled)
	 {
         setResult(RESULT_CANCELED);
     }
	 else
     {
		 Sensor sensor = (Sensor)mSensorSpinner.getSelectedItem();
		 String fieldName = (String)mSensorFieldSpinner.getSelectedItem();
		 IdentifiableElement condition = (IdentifiableElement)mConditionSpinner.getSelectedItem();
		 String conditionValue = mThresholdValue.getText().toString();
		 
		 // A spinner with no items returns null, for example a sensor with no data fields; the
		 // result is then a cancel.
		 if(sensor == null || fieldName == null || condition == null)
		 {
			setResult(RESULT_CANCELED);
		 }
		 else
		 {
			 // On an unreasonable value the method returns without calling super.finish(), so the
			 // activity stays open for the user to correct the threshold.
			 if(!DataField.isReasonable(fieldName, conditionValue))
			 {
				 Toast.makeText(this, this.getString(R.string.condition_value_not_reasonable), Toast.LENGTH_SHORT).show();
				 return;
			 }
			
			 final Intent returnIntent = new Intent();
			
			 //settings handed back to the host, read again when the condition is queried
			 Bundle bundle = new Bundle();
			 // These keys must match the ones readSavedInstanceState reads, or a saved condition
			 // cannot be reopened for editing.
			 bundle.putInt("org.soldaria.locale.extra.INTEGER_ID", sensor.getId());
			 bundle.putString("org.soldaria.locale.extra.STRING_SENSOR_FIELD", fieldName);
			 bundle.putInt("org.soldaria.locale.extra.INTEGER_CONDITION", condition.getId());
			 bundle.putString("org.soldaria.locale.extra.STRING_CONDITION_VALUE", conditionValue);
			
			 returnIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE, bundle);
			
			 //this is the important, user-visible string which displays
			 //what this Locale Setting does
			 String blurbMessage = String.format("%s, %s %s %s", sensor.getName(), fieldName, Condition.getConditionSymbol(condition.getId()), conditionValue);
			
			 // Over-long blurbs are cut to the host's maximum; with a limit of 60 and a
			 // 75-character blurb, characters 0 to 59 are kept.
			 if(blurbMessage.length() > getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length))
			 {
			   returnIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB, blurbMessage.substring(0,getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length)));
			 }
			 else
			 {
			   returnIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB, blurbMessage);
			 }
			
			 setResult(RESULT_OK, returnIntent);
		 }
     }
	 // Reached on both the cancel and the OK paths, but not when the threshold was rejected above.
	 super.finish();
 }
 
 
 @Override
 public boolean onCreateOptionsMenu(final Menu menu)
 {
     super.onCreateOptionsMenu(menu);
     // Inflates the help, save and don't save items from the Locale library's menu resource.
     getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);

     return true;
 }
 
 
 @SuppressLint("NewApi")
@Override
   public boolean onMenuItemSelected(
      final int featureId,
      final MenuItem item)
   {
      boolean result = true;

      // android.R.id.home is read by reflection and only on Honeycomb or later; a missing or
      // inaccessible field is rethrown as a RuntimeException.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
         try
         {
            if (item.getItemId() == android.R.id.class.getField("home").getInt(null))
            {
               // Home reopens the calling package's launch screen with CLEAR_TOP and then
               // finishes, which still saves the result unless the activity was cancelled.
               final Intent homeIntent = new Intent(getPackageManager().getLaunchIntentForPackage(getCallingPackage()));
               homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
               startActivity(homeIntent);

               /*
                * go back to the host application's launch screen
                */
               finish();

               return true;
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
         case R.id.twofortyfouram_locale_menu_dontsave:
         {
            // The flag makes finish() return RESULT_CANCELED, discarding the edits.
            mIsCancelled = true;
            finish();
            break;
         }
         case R.id.twofortyfouram_locale_menu_help:
         {
            try
            {
               // Any failure to open the help page, such as having no app to view it, is shown as
               // a toast instead of crashing.
               startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(HELP_URL)));
            }
            catch (final Exception e)
            {
               Toast.makeText(getApplicationContext(), R.string.twofortyfouram_locale_application_not_available, Toast.LENGTH_LONG).show();
            } 
            break;
         }
         case R.id.twofortyfouram_locale_menu_save:
         {
            // Saving needs no extra step, because finish() builds the result from the spinners.
            finish();
            break;
         }
         default:
         {
            // Items not handled here are passed to onOptionsItemSelected, and its return value
            // becomes this method's result.
            result = super.onOptionsItemSelected(item);
         }
      }

      return result;
   }
}
