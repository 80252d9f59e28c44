/*
 * Presents a form for one timed device action: the device, the method to send with an optional
 * value, a clock time or a sunrise/sunset offset, a random interval and the weekdays it repeats
 * on. onCreate first wires listeners that show only the inputs that apply. It then either fills
 * the form from the incoming schedule with the device fixed, or loads all devices into a spinner
 * whose selection refills the action spinner with that device's methods. Service lookups run
 * synchronously, and each StringedException shows a toast and ends the activity. save checks the
 * inputs and packs them into a new Schedule instead of changing the incoming one.
 */
package org.soldaria.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.soldaria.Constants;
import org.soldaria.MatrixEntity;
import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.IdentifiableElement;
import org.soldaria.telldus.Methods;
import org.soldaria.telldus.Schedule;
import org.soldaria.telldus.TelldusLiveService;

/**
 * Edits a schedule passed in the "schedule" extra or builds a new one for a device chosen in the
 * spinner. Nothing is stored here: save returns Constants.ACTIVITY_OK with a "newschedule"
 * extra, cancel returns Constants.ACTIVITY_CANCELED, and a load error returns RESULT_OK.
 */
public class EditSchedule extends SherlockFragmentActivity {

	/**
	 * The schedule being edited, or null for a new one; save uses this to tell the two cases
	 * apart.
	 */
	private Schedule schedule;
	private Spinner spinnerDevice;
	/**
	 * Holds IdentifiableElement entries whose ids are method ids, filled by populateActionSpinner.
	 */
	private Spinner spinnerAction;
	private TimePicker timePicker;
	private EditText fieldSunOffset;
	private CheckBox boxMonday;
	private CheckBox boxTuesday;
	private CheckBox boxWednesday;
	private CheckBox boxThursday;
	private CheckBox boxFriday;
	private CheckBox boxSaturday;
	private CheckBox boxSunday;
	private EditText fieldRandomInterval;
	private ActionBar actionBar;
	/**
	 * Label and input for a method value, shown only while the selected action is a method that
	 * carries one.
	 */
	private TextView textMethodValue;
	private EditText fieldMethodValue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The device and method lookups below call the service on this thread.
		SoldaRiaApplication.networkOnMainThread();
		setContentView(R.layout.edit_schedule);
		
		actionBar = getSupportActionBar();
		
		spinnerDevice = (Spinner) findViewById(R.id.spinnerDevice);
		spinnerAction = (Spinner) findViewById(R.id.spinnerAction);
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
		fieldSunOffset = (EditText) findViewById(R.id.fieldSunOffset);
		fieldRandomInterval = (EditText) findViewById(R.id.fieldRandomInterval);
		boxMonday = (CheckBox) findViewById(R.id.checkBox1);
		boxTuesday = (CheckBox) findViewById(R.id.checkBox2);
		boxWednesday = (CheckBox) findViewById(R.id.checkBox3);
		boxThursday = (CheckBox) findViewById(R.id.checkBox4);
		boxFriday = (CheckBox) findViewById(R.id.checkBox5);
		boxSaturday = (CheckBox) findViewById(R.id.checkBox6);
		boxSunday = (CheckBox) findViewById(R.id.checkBox7);
		textMethodValue = (TextView) findViewById(R.id.textMethodValue);
		fieldMethodValue = (EditText) findViewById(R.id.fieldMethodValue);
		
		spinnerAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				
				IdentifiableElement e = (IdentifiableElement) parent.getSelectedItem();
				
				if (Methods.hasValue(e.getId())) {
					textMethodValue.setVisibility(View.VISIBLE);
					fieldMethodValue.setVisibility(View.VISIBLE);
				}
				else {
					textMethodValue.setVisibility(View.GONE);
					fieldMethodValue.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Ignore		
			}
			
		});
		
		// The time picker and the sun-offset field are alternatives. Only the layout for the
		// checked radio button is visible, and the time layout is shown at start.
		final LinearLayout layoutTime = (LinearLayout) findViewById(R.id.layoutTime);
		final LinearLayout layoutSun = (LinearLayout) findViewById(R.id.layoutSun);
		layoutSun.setVisibility(View.GONE);
		RadioGroup timeGroup = (RadioGroup) findViewById(R.id.radioGroupTime);
		timeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				// Sunrise and sunset both use the offset field; which of the two was chosen is
				// read from the checked button in save.
				switch (id) {
				case R.id.radioTime:
					layoutSun.setVisibility(View.GONE);
					layoutTime.setVisibility(View.VISIBLE);
					break;
				case R.id.radioSunrise:
				case R.id.radioSunset:
					layoutTime.setVisibility(View.GONE);
					layoutSun.setVisibility(View.VISIBLE);
					break;
				}
			}
			
		});
		
		// Editing: the device is fixed, so the device chooser is hidden and only that device's
		// supported methods are offered.
		if (getIntent().hasExtra("schedule")) {
			schedule = getIntent().getParcelableExtra("schedule");
			// An extra that yields no schedule ends the activity with no result set.
			if (schedule == null) {
				finish();
			}
			else {
				if (actionBar != null) {
					String subTitle = getString(R.string.edit_schedule_for) + " " + 
							(schedule.getDeviceName() != null ? 
									schedule.getDeviceName() : "<>");
					
					actionBar.setSubtitle(subTitle);
				}
				
				findViewById(R.id.textChooseDevice).setVisibility(View.GONE);
				spinnerDevice.setVisibility(View.GONE);
				
				Device device;
				try {
					// Fetched only to learn which methods the device supports; the schedule itself
					// keeps just the device id.
					device = TelldusLiveService.getDevice(schedule.getDeviceId());
				} catch (StringedException e) {
					Utils.handleExceptionToastOnMainThread(this, e);
					 setResult(RESULT_OK);
					 finish();
					 // Return stops setup, because the action spinner cannot be filled without the
					 // device.
					 return;
				}
				
				// Preselects the schedule's stored method if the device still supports it;
				// otherwise the first supported method stays selected.
				populateActionSpinner(this, device.getMethods(), spinnerAction, schedule.getMethod());
				
				if (Methods.hasValue(schedule.getMethod())) {
					// The stored value goes through Methods.getRealMethodValue before display, and
					// save passes the typed number back through Methods.convertValue.
					fieldMethodValue.setText("" + Methods.getRealMethodValue(schedule.getMethod(), schedule.getMethodValue().intValue()));
				}
				
				// Checking a radio button runs the group listener above, which switches to the
				// matching time or offset layout. A type other than these three leaves the form's
				// starting state.
				switch (schedule.getTypeId()) {
				case Schedule.TYPE_TIME:
					((RadioButton) findViewById(R.id.radioTime)).setChecked(true);
					timePicker.setCurrentHour(schedule.getHour());
					timePicker.setCurrentMinute(schedule.getMinute());
					break;
				case Schedule.TYPE_SUNRISE:
					((RadioButton) findViewById(R.id.radioSunrise)).setChecked(true);
					fieldSunOffset.setText("" + schedule.getOffset());
					break;
				case Schedule.TYPE_SUNSET:
					((RadioButton) findViewById(R.id.radioSunset)).setChecked(true);
					fieldSunOffset.setText("" + schedule.getOffset());
					break;
				}
				
				// A zero interval leaves the field empty; save reads an empty field back as 0, so
				// the value round-trips.
				if (Math.abs(schedule.getRandomInterval()) > 0) {
					fieldRandomInterval.setText("" + schedule.getRandomInterval());
				}
				
				// Weekdays are bit flags, Monday = 1 up to Sunday = 64
				boxMonday.setChecked(schedule.isScheduledFor(Schedule.MONDAY));
				boxTuesday.setChecked(schedule.isScheduledFor(Schedule.TUESDAY));
				boxWednesday.setChecked(schedule.isScheduledFor(Schedule.WEDNESDAY));
				boxThursday.setChecked(schedule.isScheduledFor(Schedule.THURSDAY));
				boxFriday.setChecked(schedule.isScheduledFor(Schedule.FRIDAY));
				boxSaturday.setChecked(schedule.isScheduledFor(Schedule.SATURDAY));
				boxSunday.setChecked(schedule.isScheduledFor(Schedule.SUNDAY));
				
			}
		}
		else {
			// New schedule: the device comes from the spinner, and the action list follows
			// whichever device is chosen.
			actionBar.setSubtitle(getString(R.string.new_schedule));
			
			try {
				// Copied into a List of MatrixEntity so the spinner adapter gets a list of the
				// type it displays.
				List<MatrixEntity> devicesAndGroups = new ArrayList<MatrixEntity>(TelldusLiveService.getDevices());
				ArrayAdapter<MatrixEntity> adapter = new ArrayAdapter<MatrixEntity>(this, android.R.layout.simple_spinner_item, devicesAndGroups);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerDevice.setAdapter(adapter);
			} catch (StringedException e) {
				Utils.handleExceptionToastOnMainThread(this, e);
				setResult(RESULT_OK);
				finish();
				return;
			}
			
			// A spinner reports its first selection once it has an adapter and is laid out. The
			// action spinner is therefore also filled for the initially shown device without any
			// user input.
			spinnerDevice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				public void onItemSelected(AdapterView<?> parent, View view, int pos,
						long id) {
					try {
						// Each selection asks the service for that device again to get its
						// supported methods, and no earlier action is preselected.
						Device device = TelldusLiveService.getDevice(((MatrixEntity) spinnerDevice.getItemAtPosition(pos)).getId());
						populateActionSpinner(EditSchedule.this, device.getMethods(), spinnerAction, null);
					} catch (StringedException e) {
						Utils.handleExceptionToastOnMainThread(EditSchedule.this, e);
						setResult(RESULT_OK);
						finish();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
	}
		
	/**
	 * Builds the action choices from the device's methods value and optionally selects the element
	 * with a given id. Example: with three supported entries and selectedElement equal to the
	 * third one's id, the loop stops at i = 2 and selects that row. A null or unmatched id leaves
	 * the first row selected.
	 */
	public static void populateActionSpinner(Context context, int methods, Spinner spinner, Integer selectedElement) {
		List<IdentifiableElement> supportedMethods = Methods.getSupportedMethods(methods, context);
		
		ArrayAdapter<IdentifiableElement> adapter = new ArrayAdapter<IdentifiableElement>(context, android.R.layout.simple_spinner_item, supportedMethods);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		if (selectedElement != null) {
			int i = 0;
			for (IdentifiableElement element : supportedMethods) {
				if (element.getId() == selectedElement.intValue()) {
					spinner.setSelection(i);
					break;
				}
				i++;
			}			
		}
	}
	
	public void cancel(View v) {
		setResult(Constants.ACTIVITY_CANCELED);
		finish();
	}
	
	/**
	 * Checks run in order: action, then numbers, then weekdays. The first failure shows a toast
	 * and returns with the activity still open.
	 */
	public void save(View v) {
		findViewById(R.id.contentLayout).setEnabled(false);
		
		IdentifiableElement action = (IdentifiableElement) spinnerAction.getSelectedItem();
		// No device, or a device that lists no methods, leaves no action to schedule.
		if (action == null) {
			Toast.makeText(this, R.string.no_commands_chosen, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// An empty field counts as 0; text that is not a whole number (a lone minus sign, a number
		// too large) is refused with a toast. The same holds for the offset and interval fields.
		Integer methodValue;
		Integer offset;
		Integer randomInterval;
		try {
			// convertValue is applied for every action, including ones whose value field is
			// hidden.
			methodValue = Methods.convertValue(action.getId(), 
					(fieldMethodValue.getText().toString().length() > 0 ? 
							Integer.parseInt(fieldMethodValue.getText().toString()) : 0));
			offset = (fieldSunOffset.getText().toString().length() > 0 ? 
					Integer.parseInt(fieldSunOffset.getText().toString()) : 0);
			randomInterval = (fieldRandomInterval.getText().toString().length() > 0 ? 
					Integer.parseInt(fieldRandomInterval.getText().toString()) : 0);
		} catch (NumberFormatException e) {
			Toast.makeText(this, R.string.condition_value_not_reasonable, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Turns the checked radio button's id into the schedule's time type.
		int timeType = Schedule.getTimeTypeFromLayoutId(((RadioGroup) findViewById(R.id.radioGroupTime)).getCheckedRadioButtonId());
		
		// Hour, minute, offset and interval are all passed whatever the time type. A sun schedule
		// therefore still carries the picker's time, and a clock schedule the offset field's
		// value.
		Integer hour = timePicker.getCurrentHour();
		Integer minute = timePicker.getCurrentMinute();
		// Each weekday constant is its own bit, so adding them equals OR-ing them: Monday plus
		// Sunday gives 1 + 64 = 65. No box checked leaves 0, which is refused.
		int weekdays = 0;
		weekdays += (boxMonday.isChecked() ? Schedule.MONDAY : 0);
		weekdays += (boxTuesday.isChecked() ? Schedule.TUESDAY : 0);
		weekdays += (boxWednesday.isChecked() ? Schedule.WEDNESDAY : 0);
		weekdays += (boxThursday.isChecked() ? Schedule.THURSDAY : 0);
		weekdays += (boxFriday.isChecked() ? Schedule.FRIDAY : 0);
		weekdays += (boxSaturday.isChecked() ? Schedule.SATURDAY : 0);
		weekdays += (boxSunday.isChecked() ? Schedule.SUNDAY : 0);
		
		if (weekdays == 0) {
			Toast.makeText(this, R.string.schedules_at_least_one_weekday, 
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (schedule != null){
			// Editing keeps the schedule's id, device id, device name and active flag, and takes
			// everything else from the form.
			Schedule newSchedule = new Schedule(schedule.getId(), schedule.getDeviceId(), action.getId(), methodValue, timeType, hour, minute, offset, randomInterval, weekdays, schedule.isActive() ? 1 : 0);
			newSchedule.setDeviceName(schedule.getDeviceName());
			Intent i = new Intent();
			i.putExtra("newschedule", newSchedule);
			setResult(Constants.ACTIVITY_OK, i);
			finish();
		}
		else {
			MatrixEntity device = (MatrixEntity) spinnerDevice.getSelectedItem();
			// A new schedule is built without an id and starts active (last argument 1). The
			// caller receives it in the same "newschedule" extra and decides how to store it.
			Schedule newSchedule = new Schedule(device.getId(), action.getId(), methodValue, timeType, hour, minute, offset, randomInterval, weekdays, 1);
			Intent i = new Intent();
			i.putExtra("newschedule", newSchedule);
			setResult(Constants.ACTIVITY_OK, i);
			finish();
		}
	}
}
