/*
 * Dialog that schedules one delayed command for a device. It lists the device's supported methods
 * except learn, and shows the dim slider only when the chosen method is dimmable. On OK, the delay
 * in minutes becomes an AlarmManager RTC_WAKEUP alarm. The alarm broadcasts an INVOKE_METHOD
 * intent to TelldusLiveInvokeReceiver, carrying a bundle from InvokeRequestBundleManager. The
 * device is stored as Gson JSON in the fragment arguments, so an instance made by the no-argument
 * constructor can restore it in onCreateView.
 */
package org.soldaria.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.List;

import org.soldaria.R;
import org.soldaria.receivers.InvokeRequestBundleManager;
import org.soldaria.receivers.TelldusLiveInvokeReceiver;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.IdentifiableElement;
import org.soldaria.telldus.Methods;

public class TimerDialogFragment extends DialogFragment {
	
	/**
	 * Null in an instance built by the no-argument constructor until onCreateView reads it from
	 * the arguments.
	 */
	private Device device;
	
	/** For the framework, which recreates the dialog with the device kept in its arguments. */
	public TimerDialogFragment() {
	}
	
	/**
	 * Sets both the field and the "device" JSON argument, so this instance and any later recreated
	 * one have the same device.
	 */
	public TimerDialogFragment(Device device) {
		this.device = device;
		Bundle args = new Bundle();
		args.putString("device", new Gson().toJson(device));
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (device == null) {
			device = new Gson().fromJson(getArguments().getString("device"), Device.class);
		}
		View view = inflater.inflate(R.layout.dialog_timer, container);
		final Spinner methodSpinner = (Spinner) view.findViewById(R.id.methodSpinner);
		// Iterables.removeIf changes this list in place, so it has to be a modifiable list.
		List<IdentifiableElement> methods = Methods.getSupportedMethods(device.getMethods(), getActivity());
		Iterables.removeIf(methods, new Predicate<IdentifiableElement>() {
			@Override
			public boolean apply(IdentifiableElement input) {
				return input.getId() == Methods.TELLSTICK_LEARN;  // learn is left out of the timer's choices
			}			
		});
		ArrayAdapter<IdentifiableElement> methodsAdapter = new ArrayAdapter<IdentifiableElement>(
				getActivity(), android.R.layout.simple_spinner_item, methods);
		methodsAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		methodSpinner.setAdapter(methodsAdapter);
		
		final LinearLayout dimLayout = (LinearLayout) view.findViewById(R.id.dimSettings);
		final SeekBar seekBarDimmer = (SeekBar) view.findViewById(R.id.seekBarDimmer);
		// The dim settings are shown only while the selected method is dimmable, and hidden again
		// when another method is chosen.
		methodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				IdentifiableElement e = (IdentifiableElement) methodSpinner.getItemAtPosition(position);
				if(Methods.isDimmable(e.getId())) {
					dimLayout.setVisibility(View.VISIBLE);
				} else {
					dimLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		getDialog().setTitle(device.getName());
		
		final EditText delayInMinField = (EditText) view.findViewById(R.id.delayInMin);
		
		final TextView textLevel = (TextView) view.findViewById(R.id.textLevel);
		// The suffix always comes from TELLSTICK_DIM, since the slider is shown only for dimmable
		// methods.
		final String suffix = Methods.getMethodValueSuffix(Methods.TELLSTICK_DIM);
		seekBarDimmer.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label shows the raw slider progress followed by the suffix. For example,
				// progress 128 gives "128" plus the suffix.
				textLevel.setText(progress + suffix);
			}
		});
		
		Button ok = (Button) view.findViewById(R.id.btnOk);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty, non-numeric, zero or negative delay returns without scheduling
				// anything, and the dialog stays open.
				Integer delayInMin;
				try {
					delayInMin = Integer.parseInt(delayInMinField.getText().toString());
					if(delayInMin <= 0) {
						return;
					}
				} catch (NumberFormatException e) {
					return;
				}
				
				// Create an alarm
				Intent intent = new Intent(getActivity(), TelldusLiveInvokeReceiver.class);
				intent.setAction("org.soldaria.action.INVOKE_METHOD");
				IdentifiableElement element = (IdentifiableElement) methodSpinner.getSelectedItem();
				// The dim level is sent as a string from the slider's current position, even when
				// the chosen method is not a dimming one.
				Bundle bundle = InvokeRequestBundleManager.createBundle(device.getId(), device.getItemTypeId(), element.getId(), "" + seekBarDimmer.getProgress(), false);
				intent.putExtra("org.soldaria.receivers.extra.BUNDLE", bundle);
				
				// unique data
				intent.setData(Uri.parse("remotetick://invoke/" + System.currentTimeMillis()));
				
				PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
				Calendar cal = Calendar.getInstance();					
				// The alarm time is now plus the delay. For example, 90 minutes at 10:45 gives
				// 12:15, with Calendar handling the hour and day rollover.
				cal.add(Calendar.MINUTE, delayInMin);
				AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
				// RTC_WAKEUP uses wall-clock time and wakes the device when the alarm fires.
				alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
				
				// The dialog closes only after the alarm has been set.
				getDialog().dismiss();
			}
		});
		
		Button cancel = (Button) view.findViewById(R.id.btnCancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		return view;
	}
}
