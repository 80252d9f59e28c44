/*
 * Builds the form for adding a device to a client or editing an existing device, and sends it to
 * the Telldus Live service. Picking a manufacturer sets the manufacturer key, the code-switch
 * variant and the self-learning code limits, then refills the device spinner. Picking a device
 * turns those fields into a model and protocol string and inflates the matching parameter layout.
 * save() then reads that layout's widgets into a parameter map, chosen by the layout id. It sends
 * the map through TelldusLiveService when editing or TelldusLiveService2 when adding. The device
 * listener reads what the manufacturer listener wrote, so a manufacturer choice must come before
 * the device choice is meaningful.
 */
package org.soldaria.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.Utils;
import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.Client;
import org.soldaria.telldus.StatusResponse;
import org.soldaria.telldus.TelldusLiveService;
import org.soldaria.tellduslive.TelldusLiveService2;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds the form state shared by the two spinner listeners and save(); whatever the listeners
 * leave in these fields is what save() sends when the user taps save.
 */
public class EditDevice extends SherlockFragmentActivity {

	/**
	 * Values for chosenType. The code-switch ones are also stored in codeSwitchType per
	 * manufacturer, the rest come from the device label; only the three self-learning values are
	 * ever compared, to decide whether the unit spinner gets filled.
	 */
	public static final int KOPPLA = 71;
	public static final int SELF_LEARNING_ONOFF = 31;
	public static final int SELF_LEARNING_DIMMER = 51;
	public static final int SELF_LEARNING = 91;
	public static final int PROJECTOR_SCREEN = 111;
	public static final int BELL = 131;
	public static final int CODE_SWITCH_ARCTECH = 1;
	public static final int CODE_SWITCH_SARTANO = 2;
	public static final int CODE_SWITCH_YIDONG = 3;
	public static final int CODE_SWITCH_RISINGSUN = 4;
	public static final int CODE_SWITCH_KJELL = 5;
	public static final int CODE_SWITCH_FUHAOTE = 6;
	public static final int CODE_SWITCH_WAVEMAN = 7;
	public static final int CODE_SWITCH_X10 = 8;

	/**
	 * model and protocol are built by the device listener and are only sent when adding; in edit
	 * mode save() sends just the name and the parameter map.
	 */
	private String model;
	private String protocol;
	private Client client;
	private int deviceId;
	private boolean mModifying;
	/**
	 * Starts as the arctech code switch and is overwritten on each recognised device selection.
	 */
	private int chosenType = CODE_SWITCH_ARCTECH;
	/**
	 * Self-learning limits, zero until a manufacturer branch sets them: slUnitCodeMax sets the
	 * unit spinner's length 1..max, and the remote-code pair is the clamp range applied in save().
	 */
	private int slRemoteCodeMax = 0;
	private int slRemoteCodeMin = 0;
	private int slUnitCodeMax = 0;
	private String manufacturer;
	private Spinner deviceSpinner;
	/**
	 * Set by the manufacturer listener and consulted by the device listener only for the plain
	 * "Code Switch" label, to pick protocol and parameter layout.
	 */
	private int codeSwitchType;
	/**
	 * Resource id of the layout currently inflated into parameterLayout; save() switches on it to
	 * know which widgets to read, so it must always match what is on screen.
	 */
	private int parameterLayoutId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// save() calls the service on this thread.
		SoldaRiaApplication.networkOnMainThread();
		// The presence of a "deviceId" extra selects edit mode, which saves to that device. Only
		// add mode reads the "client" extra, which save() later uses for its id.
		mModifying = getIntent().hasExtra("deviceId");

		if (!mModifying) {
			client = getIntent().getParcelableExtra("client");
			getSupportActionBar().setSubtitle(
					getString(R.string.add_device, client.getName()));
		} else {
			// The -1 default cannot be used here because hasExtra already confirmed the extra
			// exists.
			deviceId = getIntent().getIntExtra("deviceId", -1);
			getSupportActionBar().setSubtitle(R.string.edit_device);
		}
		setContentView(R.layout.add_device);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Container the device listener empties and refills with the parameter layout of the
		// chosen device type.
		final ViewGroup parameterLayout = (ViewGroup) findViewById(R.id.parameterLayout);
		Spinner manufacturerSpinner = (Spinner) findViewById(R.id.manufacturerSpinner);

		ArrayAdapter<CharSequence> manufacturerAdapter = ArrayAdapter
				.createFromResource(this, R.array.manufacturers,
						android.R.layout.simple_spinner_item);
		manufacturerAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		manufacturerSpinner.setAdapter(manufacturerAdapter);
		deviceSpinner = (Spinner) findViewById(R.id.deviceSpinner);

		// Each branch sets manufacturer and only some of codeSwitchType and the self-learning limits.
		// A field a branch leaves out keeps the value from the previously selected manufacturer.
		manufacturerSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Matched against the display strings of R.array.manufacturers, so an
						// entry renamed there falls through to the error log and leaves every
						// field unchanged.
						final CharSequence man = (CharSequence) parent
								.getItemAtPosition(position);
						if ("Bye Bye Standby".equals(man)) {
							manufacturer = "byebyestandby";
							codeSwitchType = CODE_SWITCH_ARCTECH;
							setDeviceSpinner(R.array.bye_bye_standby);
						} else if ("Chacon".equals(man)) {
							manufacturer = "chacon";
							codeSwitchType = CODE_SWITCH_ARCTECH;
							slRemoteCodeMax = 67108863;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
							setDeviceSpinner(R.array.chacon);
						} else if ("CoCo Technologies".equals(man)) {
							manufacturer = "coco";
							codeSwitchType = CODE_SWITCH_ARCTECH;
							slRemoteCodeMax = 67108863;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
							setDeviceSpinner(R.array.coco_technologies);
						} else if ("Conrad".equals(man)) {
							manufacturer = "conrad";
							slRemoteCodeMax = 33554432;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
							setDeviceSpinner(R.array.conrad);
						} else if ("Elro".equals(man)) {
							manufacturer = "elro";
							codeSwitchType = CODE_SWITCH_SARTANO;
							setDeviceSpinner(R.array.elro);
						} else if ("Goobay".equals(man)) {
							manufacturer = "goobay";
							codeSwitchType = CODE_SWITCH_YIDONG;
							setDeviceSpinner(R.array.goobay);
						} else if ("GAO".equals(man)) {
							manufacturer = "gao";
							codeSwitchType = CODE_SWITCH_RISINGSUN;
							slRemoteCodeMax = 16383;
							slRemoteCodeMin = 0;
							slUnitCodeMax = 4;
							setDeviceSpinner(R.array.gao);
						} else if ("Hasta".equals(man)) {
							manufacturer = "hasta";
							slRemoteCodeMax = 67108863;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
							setDeviceSpinner(R.array.hasta);
						} else if ("HomeEasy".equals(man)) {
							manufacturer = "homeeasy";
							codeSwitchType = CODE_SWITCH_ARCTECH;
							setDeviceSpinner(R.array.home_easy);
							slRemoteCodeMax = 67108863;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
						} else if ("HQ".equals(man)) {
							manufacturer = "fuhaote";
							codeSwitchType = CODE_SWITCH_FUHAOTE;
							setDeviceSpinner(R.array.hq);
						} else if ("IKEA".equals(man)) {
							manufacturer = "ikea";
							setDeviceSpinner(R.array.ikea);
						} else if ("Intertechno".equals(man)) {
							manufacturer = "intertechno";
							codeSwitchType = CODE_SWITCH_ARCTECH;
							slRemoteCodeMax = 67108863;
							slUnitCodeMax = 16;
							slRemoteCodeMin = 1;
							setDeviceSpinner(R.array.intertechno);
						} else if ("Kappa".equals(man)) {
							manufacturer = "kappa";
							codeSwitchType = CODE_SWITCH_ARCTECH;
							slRemoteCodeMax = 67108863;
							slUnitCodeMax = 16;
							slRemoteCodeMin = 1;
							setDeviceSpinner(R.array.kappa);
						} else if ("Kjell & Company".equals(man)) {
							manufacturer = "kjelloco";
							codeSwitchType = CODE_SWITCH_KJELL;
							setDeviceSpinner(R.array.kjell_o_company);
						} else if ("KlikAanKlikUit".equals(man)) {
							manufacturer = "klikaanklikuit";
							codeSwitchType = CODE_SWITCH_ARCTECH;
							slRemoteCodeMax = 67108863;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
							setDeviceSpinner(R.array.klikaanklikuit);
						} else if ("Nexa".equals(man)) {
							manufacturer = "nexa";
							codeSwitchType = CODE_SWITCH_ARCTECH;
							slRemoteCodeMax = 67108863;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
							setDeviceSpinner(R.array.nexa);
						} else if ("Otio".equals(man)) {
							manufacturer = "otio";
							slRemoteCodeMax = 33554432;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
							setDeviceSpinner(R.array.otio);
						} else if ("Proove".equals(man)) {
							manufacturer = "proove";
							codeSwitchType = CODE_SWITCH_ARCTECH;
							slRemoteCodeMax = 67108863;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
							setDeviceSpinner(R.array.proove);
						} else if ("Roxcore".equals(man)) {
							manufacturer = "roxcore";
							setDeviceSpinner(R.array.roxcore);
						} else if ("Rusta".equals(man)) {
							manufacturer = "rusta";
							codeSwitchType = CODE_SWITCH_SARTANO;
							slRemoteCodeMax = 67108863;
							slRemoteCodeMin = 1;
							slUnitCodeMax = 16;
							setDeviceSpinner(R.array.rusta);
						} else if ("Sartano".equals(man)) {
							manufacturer = "sartano";
							codeSwitchType = CODE_SWITCH_SARTANO;
							setDeviceSpinner(R.array.sartano);
						} else if ("UPM".equals(man)) {
							manufacturer = "upm";
							setDeviceSpinner(R.array.upm);
							slRemoteCodeMax = 4095;
							slRemoteCodeMin = 0;
							slUnitCodeMax = 4;
						} else if ("Waveman".equals(man)) {
							manufacturer = "waveman";
							codeSwitchType = CODE_SWITCH_WAVEMAN;
							setDeviceSpinner(R.array.waveman);
						} else if ("X10".equals(man)) {
							manufacturer = "x10";
							codeSwitchType = CODE_SWITCH_X10;
							setDeviceSpinner(R.array.X10);
						} else {
							Log.e("soldaria", "Unrecognized manufacturer: "
									+ man);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Nothing needs to be done here
					}
				});
		deviceSpinner
				.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Labels come from the manufacturer's device array set by
						// setDeviceSpinner; each recognised branch fixes chosenType, model,
						// protocol and the parameter layout together.
						final CharSequence dev = (CharSequence) parent
								.getItemAtPosition(position);
						// Removing the old views first means only one layout's widgets exist, so
						// save() finds the right fields when it looks them up by id.
						parameterLayout.removeAllViews();
						if ("Code Switch".equals(dev)) {
							chosenType = codeSwitchType;
							// Example: Elro sets CODE_SWITCH_SARTANO, giving model
							// "codeswitch:elro", protocol "sartano" and the ten-switch binary
							// layout.
							switch (codeSwitchType) {
							case CODE_SWITCH_ARCTECH:
								model = "codeswitch:" + manufacturer;
								protocol = "arctech";
								parameterLayoutId = R.layout.parameters_code_switch;
								break;
							case CODE_SWITCH_SARTANO:
								model = "codeswitch:" + manufacturer;
								protocol = "sartano";
								parameterLayoutId = R.layout.parameters_code_switch_binary;
								break;
							case CODE_SWITCH_YIDONG:
								// This variant repeats the manufacturer key on both sides, so
								// Goobay gives "goobay:goobay".
								model = manufacturer + ":" + manufacturer;
								protocol = "yidong";
								parameterLayoutId = R.layout.parameters_code_switch_unit_only;
								break;
							case CODE_SWITCH_RISINGSUN:
								model = "codeswitch:" + manufacturer;
								protocol = "risingsun";
								parameterLayoutId = R.layout.parameters_code_switch_unit_only_type2;
								break;
							// Shares the risingsun protocol with GAO but uses its own layout,
							// whose roman-numeral house codes save() turns into digits.
							case CODE_SWITCH_KJELL:
								model = "codeswitch:" + manufacturer;
								protocol = "risingsun";
								parameterLayoutId = R.layout.parameters_code_switch_kjell;
								break;
							case CODE_SWITCH_FUHAOTE:
								model = "codeswitch:" + manufacturer;
								protocol = "fuhaote";
								parameterLayoutId = R.layout.parameters_code_switch_binary;
								break;
							case CODE_SWITCH_WAVEMAN:
								model = "codeswitch:" + manufacturer;
								protocol = "waveman";
								parameterLayoutId = R.layout.parameters_code_switch;
								break;
							case CODE_SWITCH_X10:
								model = "codeswitch:" + manufacturer;
								protocol = "x10";
								parameterLayoutId = R.layout.parameters_code_switch;
								break;
							// An unmatched variant assigns nothing, so model, protocol and layout
							// stay as the previous selection left them.
							default:

							}

						} else if ("Code Switch - System AB600".equals(dev)) {
							chosenType = CODE_SWITCH_ARCTECH;
							model = "codeswitch:" + manufacturer;
							protocol = "arctech";
							parameterLayoutId = R.layout.parameters_code_switch;
						} else if ("Koppla".equals(dev)) {
							// Fixed to the ikea model and protocol regardless of the selected
							// manufacturer.
							chosenType = KOPPLA;
							model = "selflearning:ikea";
							protocol = "ikea";
							parameterLayoutId = R.layout.parameters_koppla;
						} else if ("Self Learning On/Off".equals(dev)) {
							model = "selflearning-switch:" + manufacturer;
							protocol = "arctech";
							chosenType = SELF_LEARNING_ONOFF;
							parameterLayoutId = R.layout.parameters_selflearning;
						} else if ("Self Learning Dimmer".equals(dev)) {
							chosenType = SELF_LEARNING_DIMMER;
							model = "selflearning-dimmer:" + manufacturer;
							protocol = "arctech";
							parameterLayoutId = R.layout.parameters_selflearning;
						} else if ("Self Learning".equals(dev)) {
							chosenType = SELF_LEARNING;
							model = "selflearning:" + manufacturer;
							protocol = "risingsun";
							parameterLayoutId = R.layout.parameters_selflearning;
						} else if ("Self Learning (UPM)".equals(dev)) {
							chosenType = SELF_LEARNING;
							model = "selflearning:" + manufacturer;
							protocol = "upm";
							parameterLayoutId = R.layout.parameters_selflearning;
						} else if ("Projector Screen".equals(dev)) {
							model = "codeswitch:" + manufacturer;
							protocol = "brateck";
							chosenType = PROJECTOR_SCREEN;
							parameterLayoutId = R.layout.parameters_projector_screen;
						} else if ("Bell".equals(dev)) {
							chosenType = BELL;
							model = "bell:" + manufacturer;
							protocol = "arctech";
							parameterLayoutId = R.layout.parameters_bell;
						} else if ("Blinds".equals(dev)) {
							chosenType = SELF_LEARNING;
							model = "selflearning:" + manufacturer;
							// The manufacturer key itself is sent as the protocol here.
							protocol = manufacturer;
							parameterLayoutId = R.layout.parameters_selflearning;
						} else {
							// An unrecognised label leaves the previous model, protocol and layout
							// id, so the previous parameter layout is inflated again below.
							Log.w("remotesticklive",
									"Unrecognized device type: " + dev);
						}
						View layout = inflater.inflate(
								parameterLayoutId, null);

						// Only self-learning layouts get a unit list; with Chacon's slUnitCodeMax
						// of 16 it holds the Integers 1..16, which save() reads back with an
						// Integer cast.
						if(chosenType == SELF_LEARNING_DIMMER || chosenType == SELF_LEARNING_ONOFF || chosenType == SELF_LEARNING){
							Spinner spinnerUnitCodes = (Spinner)layout.findViewById(R.id.spinnerUnitCode);
							List<Integer> codes = new ArrayList<Integer>();
							for(int i = 1; i <= slUnitCodeMax; i++){
								codes.add(i);
							}
							ArrayAdapter<Integer> vals = new ArrayAdapter<Integer>(EditDevice.this, android.R.layout.simple_spinner_item, codes);
							vals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spinnerUnitCodes.setAdapter(vals);
						}

						parameterLayout.addView(layout);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Nothing needs to be done here
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Every item is reported as handled; Up only finishes, leaving the result at the activity
		// default of RESULT_CANCELED.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Fills the device spinner from a string-array resource; the device listener compares against
	 * these same strings, so array entries and its labels must agree.
	 */
	private void setDeviceSpinner(int resId) {
		ArrayAdapter<CharSequence> deviceAdapter = ArrayAdapter
				.createFromResource(this, resId,
						android.R.layout.simple_spinner_item);
		deviceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		deviceSpinner.setAdapter(deviceAdapter);
	}

	/**
	 * Click handler on a button inside a parameter layout; it finds the remote-code field among
	 * the button's siblings. Math.random() is below 1, so the code ranges 0..9999998, and save()
	 * clamps it later, e.g. 5000000 becomes 4095 for UPM.
	 */
	public void randomize(View v) {
		int remoteCode = (int) (Math.random() * (10000000 - 1));
		TextView field = (TextView) ((ViewGroup) v.getParent())
				.findViewById(R.id.fieldRemoteCode);
		field.setText("" + remoteCode);
	}

	/**
	 * Reports cancellation and closes without any network call.
	 */
	public void cancel(View view) {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/**
	 * Gathers parameters from the shown layout, checks the name, then updates the device
	 * synchronously or adds it asynchronously. If no device layout has been inflated yet,
	 * parameterLayoutId matches no case and the map stays empty.
	 */
	public void save(View view) {
		final Map<String, String> parameters = new HashMap<String, String>();
		switch (parameterLayoutId) {
		// A bell only lets the house code be chosen; the unit is always sent as "1".
		case R.layout.parameters_bell:
			Spinner spinner = (Spinner) findViewById(R.id.spinnerHouseCode);
			parameters.put("house", (String) spinner.getSelectedItem());
			parameters.put("unit", "1");
			break;

		case R.layout.parameters_code_switch:
			spinner = (Spinner) findViewById(R.id.spinnerHouseCode);
			parameters.put("house", (String) spinner.getSelectedItem());
			spinner = (Spinner) findViewById(R.id.spinnerUnitCode);
			parameters.put("unit", (String) spinner.getSelectedItem());
			break;
		case R.layout.parameters_code_switch_kjell:
			spinner = (Spinner) findViewById(R.id.spinnerHouseCode);
			String kjellCode = (String) spinner.getSelectedItem();
			if ("I".equals(kjellCode)) {
				parameters.put("house", "1");
			} else if ("II".equals(kjellCode)) {
				parameters.put("house", "2");
			} else if ("III".equals(kjellCode)) {
				parameters.put("house", "3");
			} else if ("IV".equals(kjellCode)) {
				parameters.put("house", "4");
			}
			spinner = (Spinner) findViewById(R.id.spinnerUnitCode);
			parameters.put("unit", (String) spinner.getSelectedItem());
			break;
		// Each of the ten radio groups adds one digit in order radio1..radio10, "1" when radioOn
		// is checked and "0" otherwise, so On for only the first and third gives "1010000000".
		case R.layout.parameters_code_switch_binary:
			String house = "";
			RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radio1);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			radioGroup = (RadioGroup) findViewById(R.id.radio2);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			radioGroup = (RadioGroup) findViewById(R.id.radio3);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			radioGroup = (RadioGroup) findViewById(R.id.radio4);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			radioGroup = (RadioGroup) findViewById(R.id.radio5);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			radioGroup = (RadioGroup) findViewById(R.id.radio6);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			radioGroup = (RadioGroup) findViewById(R.id.radio7);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			radioGroup = (RadioGroup) findViewById(R.id.radio8);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			radioGroup = (RadioGroup) findViewById(R.id.radio9);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			radioGroup = (RadioGroup) findViewById(R.id.radio10);
			house += getValueFromBinaryRadioGroup(radioGroup
					.getCheckedRadioButtonId());
			parameters.put("code", house);
			break;
		case R.layout.parameters_code_switch_unit_only:
			spinner = (Spinner) findViewById(R.id.spinnerUnitCode);
			parameters.put("unit", (String) spinner.getSelectedItem());
			break;
		// The label's first letter becomes the house number counted from A and the rest becomes
		// the unit: "C2" gives house 3 and unit 2.
		case R.layout.parameters_code_switch_unit_only_type2:
			spinner = (Spinner) findViewById(R.id.spinnerUnitCode);
			String unit = (String) spinner.getSelectedItem();
			Log.v("remotesticklive", "House code: " + (unit.charAt(0) - 'A' + 1));
			parameters.put("house", "" + (unit.charAt(0) - 'A' + 1));
			parameters.put("unit", unit.substring(1));
			break;
		// Checked boxes join into a comma list, so units 2 and 5 give "2,5" and no boxes give an
		// empty string; fade is true only when the soft tone radio is checked.
		case R.layout.parameters_koppla:
			spinner = (Spinner) findViewById(R.id.spinnerSystem);
			parameters.put("system", (String) spinner.getSelectedItem());
			String units = "";
			CheckBox checkbox = (CheckBox) findViewById(R.id.unit1);
			if (checkbox.isChecked()) {
				units += "1,";
			}
			checkbox = (CheckBox) findViewById(R.id.unit2);
			if (checkbox.isChecked()) {
				units += "2,";
			}
			checkbox = (CheckBox) findViewById(R.id.unit3);
			if (checkbox.isChecked()) {
				units += "3,";
			}
			checkbox = (CheckBox) findViewById(R.id.unit4);
			if (checkbox.isChecked()) {
				units += "4,";
			}
			checkbox = (CheckBox) findViewById(R.id.unit5);
			if (checkbox.isChecked()) {
				units += "5,";
			}
			checkbox = (CheckBox) findViewById(R.id.unit6);
			if (checkbox.isChecked()) {
				units += "6,";
			}
			checkbox = (CheckBox) findViewById(R.id.unit7);
			if (checkbox.isChecked()) {
				units += "7,";
			}
			checkbox = (CheckBox) findViewById(R.id.unit8);
			if (checkbox.isChecked()) {
				units += "8,";
			}
			checkbox = (CheckBox) findViewById(R.id.unit9);
			if (checkbox.isChecked()) {
				units += "9,";
			}
			checkbox = (CheckBox) findViewById(R.id.unit10);
			if (checkbox.isChecked()) {
				units += "10,";
			}
			if (units.length() > 0) {
				// drop the trailing comma
				units = units.substring(0, units.length() - 1);
			}
			parameters.put("units", units);
			RadioGroup tone = (RadioGroup) findViewById(R.id.radioTone);
			boolean fade = tone.getCheckedRadioButtonId() == R.id.radioSoft;
			parameters.put("fade", Boolean.toString(fade));
			break;
		// Each of the eight seek bars adds one character through getValueFromProjectorCode, so
		// progress 0, 1 and 2 on the first three start the code with "0-1".
		case R.layout.parameters_projector_screen:
			String projectorCode = "";
			SeekBar seekbar = (SeekBar) findViewById(R.id.code1);
			projectorCode += EditDevice.getValueFromProjectorCode(projectorCode,
					seekbar.getProgress());
			seekbar = (SeekBar) findViewById(R.id.code2);
			projectorCode += EditDevice.getValueFromProjectorCode(projectorCode,
					seekbar.getProgress());
			seekbar = (SeekBar) findViewById(R.id.code3);
			projectorCode += EditDevice.getValueFromProjectorCode(projectorCode,
					seekbar.getProgress());
			seekbar = (SeekBar) findViewById(R.id.code4);
			projectorCode += EditDevice.getValueFromProjectorCode(projectorCode,
					seekbar.getProgress());
			seekbar = (SeekBar) findViewById(R.id.code5);
			projectorCode += EditDevice.getValueFromProjectorCode(projectorCode,
					seekbar.getProgress());
			seekbar = (SeekBar) findViewById(R.id.code6);
			projectorCode += EditDevice.getValueFromProjectorCode(projectorCode,
					seekbar.getProgress());
			seekbar = (SeekBar) findViewById(R.id.code7);
			projectorCode += EditDevice.getValueFromProjectorCode(projectorCode,
					seekbar.getProgress());
			seekbar = (SeekBar) findViewById(R.id.code8);
			projectorCode += EditDevice.getValueFromProjectorCode(projectorCode,
					seekbar.getProgress());
			parameters.put("house", projectorCode);
			break;
		// The unit spinner here holds Integers from the list built on selection, so it is cast to
		// Integer, not String. Empty or non-numeric text is refused with a toast and nothing is
		// saved. The code is then clamped into the manufacturer's range: with Chacon
		// (1..67108863), 99999999 becomes 67108863 and 0 becomes 1.
		case R.layout.parameters_selflearning:
			EditText field = (EditText) findViewById(R.id.fieldRemoteCode);
			spinner = (Spinner) findViewById(R.id.spinnerUnitCode);
			parameters.put("unit", Integer.toString((Integer)spinner.getSelectedItem()));
			Integer remoteCode;
			try {
				remoteCode = Integer.parseInt(field.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.condition_value_not_reasonable,
						Toast.LENGTH_LONG).show();
				return;
			}
			if(remoteCode > slRemoteCodeMax){
				remoteCode = slRemoteCodeMax;
			}
			if(remoteCode < slRemoteCodeMin){
				remoteCode = slRemoteCodeMin;
			}
			parameters.put("house", remoteCode.toString());
			break;
		}
		// The name is checked after parameters are gathered, so an unparsable remote code is
		// reported first, and an empty name stops the save with the form still open.
		final EditText fieldName = (EditText) findViewById(R.id.fieldName);

		if (fieldName.getText().length() <= 0) {
			Toast.makeText(this, R.string.edit_device_name_empty,
					Toast.LENGTH_LONG).show();
		} else if (mModifying) {
			// Edit mode sends the name first and then the parameters, both blocking on this
			// thread; an exception from either shows a toast and keeps the form open.
			try {
				TelldusLiveService.setDeviceName(deviceId, fieldName.getText().toString());
				TelldusLiveService.setDeviceParameters(deviceId, parameters);
			} catch (StringedException e) {
				Utils.handleExceptionToastOnMainThread(getApplicationContext(), e);
				return;
			}
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			// Add mode creates the device first because the id it returns is needed to attach the
			// parameters, so the parameters are sent from the callback.
			final TelldusLiveService2 service = TelldusLiveService2
					.create(getApplicationContext());
			service.addDevice(client.getId(), fieldName.getText().toString(),
					protocol, model, new Callback<StatusResponse>() {
						@Override
						public void success(StatusResponse statusResponse,
								Response response) {
							int deviceId = statusResponse.getId();
							// An id of zero or less skips the parameters but still finishes with
							// RESULT_OK.
							if (deviceId > 0) {
								try {
									service.setParameters(deviceId, parameters);
								} catch (StringedException e) {
									Utils.handleExceptionToastOnMainThread(
											getApplicationContext(), e);
									try {
										service.removeDevice("" + deviceId);
										return;
									} catch (Exception e1) {
										Toast.makeText(
												getApplicationContext(),
												R.string.edit_device_partially_added,
												Toast.LENGTH_LONG).show();
										return;
									}
								}
							}
							setResult(Activity.RESULT_OK);
							finish();
						}

						@Override
						public void failure(RetrofitError retrofitError) {
							// A failed add shows a generic error toast, reports RESULT_CANCELED
							// and closes the form.
							Utils.handleExceptionLaterToast(
									getApplicationContext(),
									getApplicationContext().getString(
											R.string.error));
							setResult(Activity.RESULT_CANCELED);
							finish();
						}
					});
		}
	}

	/**
	 * Maps one seek bar position to a code character: 1 gives "-", 0 gives "0", and any other
	 * value gives "1".
	 */
	public static String getValueFromProjectorCode(String lastValue, int value) {
		String code = "";
		if (value == 1) {
			code += "-";
		} else if (value == 0) {
			code += "0";
		} else {
			code += "1";
		}
		return code;
	}

	/**
	 * Any id other than radioOn, including -1 from a group with nothing checked, yields "0".
	 */
	public static String getValueFromBinaryRadioGroup(int resId) {
		return (resId == R.id.radioOn) ? "1" : "0";
	}
}
