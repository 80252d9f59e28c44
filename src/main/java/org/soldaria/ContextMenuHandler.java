/*
 * Builds the context menu for one entity and carries out the item the user then picks. An instance
 * is registered as a view's listener for a single entity and fills the menu according to that
 * entity's type id. The static onContextItemSelected later receives only the chosen MenuItem and
 * finds the entity again through ContextMenuDataHolder, so the menu must be built before a
 * selection is handled. Remote changes run in AsyncTasks bracketed by incrementProgressors and
 * decrementProgressors on the ProgressViewer. The tasks that catch StringedException keep its
 * toast text and show it once the task has finished.
 */
package org.soldaria;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.soldaria.activities.EditDevice;
import org.soldaria.activities.EditGroup;
import org.soldaria.activities.EditScenario;
import org.soldaria.activities.ProgressViewer;
import org.soldaria.dialogs.DimDialog;
import org.soldaria.exceptions.StringedException;
import org.soldaria.fragments.TimerDialogFragment;
import org.soldaria.telldus.Device;
import org.soldaria.telldus.Group;
import org.soldaria.telldus.Methods;
import org.soldaria.telldus.Scenario;
import org.soldaria.telldus.Sensor;
import org.soldaria.telldus.TelldusLiveService;

/**
 * One instance per entity: registering it on a view ties that view's long-press menu to the stored
 * entity.
 */
public class ContextMenuHandler implements View.OnCreateContextMenuListener {
		private Context context;

		/**
		 * Its type id picks the menu resource and the class it is cast to, so the id must match
		 * the object's real class or the cast throws ClassCastException.
		 */
		private final MatrixEntity item;

		public ContextMenuHandler(Context context, MatrixEntity item) {
			this.context = context;
			this.item = item;
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			Log.v("remotesticklive", "View clicked: "+v);
			// Another listener may already have filled this menu during the same build; returning
			// early keeps a second set of items from being stacked on it and leaves the stored
			// entity unchanged.
			if(menu.hasVisibleItems())
			{
				// Menu is already populated
				Log.v("remotesticklive", "Menu already populated");
				return;
			}
			// Stored before inflating so the static selection handler, which gets no view or
			// entity, can find it; a menu built later for another entity overwrites it.
			ContextMenuDataHolder.getInstance().setContextEntity(item);

			// An id matching none of the cases inflates nothing, so the menu stays empty.
			switch(item.getItemTypeId())
			{
			case Constants.ITEM_TYPE_DEVICE:
				Device device = (Device)item;
				// Inflate the device menu
				new MenuInflater(context).inflate(R.menu.device_context_menu, menu);
				menu.setHeaderTitle(device.getName());
				// Learn is hidden for devices that cannot learn, whereas remove is only disabled,
				// so it stays visible but greyed out.
				if(!device.isLearnable()){
					menu.findItem(R.id.context_menu_device_learn).setVisible(false);
				}
				if(!device.isEditable()){
					menu.findItem(R.id.context_menu_device_remove).setEnabled(false);
				}
				// Dim is only ever switched on here, never off, so for a device whose methods are
				// not dimmable it keeps the visibility given by the menu resource.
				if(Methods.isDimmable(device.getMethods())){
					menu.findItem(R.id.context_menu_device_dim).setVisible(true);
				}
				break;
			case Constants.ITEM_TYPE_GROUP:
				Group group = (Group)item;
				// Inflate the group menu
				new MenuInflater(context).inflate(R.menu.group_context_menu, menu);
				menu.setHeaderTitle(context.getString(R.string.group)+": "+group.getName());
				// Groups follow the same dim rule as devices, tested on the group's own methods.
				if(Methods.isDimmable(group.getMethods())){
					menu.findItem(R.id.context_menu_group_dim).setVisible(true);
				}
				break;
			case Constants.ITEM_TYPE_SCENARIO:
				Scenario scenario = (Scenario)item;
				// Inflate the scenario menu
				new MenuInflater(context).inflate(R.menu.scenario_context_menu, menu);
				menu.setHeaderTitle(context.getString(R.string.scenario)+": "+scenario.getName());
				break;
			case Constants.ITEM_TYPE_SENSOR:
				Sensor sensor = (Sensor)item;
				// Inflate the sensor menu
				new MenuInflater(context).inflate(R.menu.sensor_context_menu, menu);
				// The last-updated entry serves as a read-only line: its title becomes the
				// sensor's formatted update time and it is disabled so it cannot be picked.
				MenuItem lastUpdatedMi  = menu.findItem(R.id.context_menu_sensor_last_updated);
				lastUpdatedMi.setTitle(sensor.getLastUpdatedFormatted(context));
				lastUpdatedMi.setEnabled(false);
				break;
			}
		}

		/**
		 * Runs the action for the picked item on the entity saved by the latest
		 * onCreateContextMenu, and returns true for every id it handles and false otherwise.
		 * Renames and removals wait for the user in an AlertDialog, edits start an activity for
		 * result, and dimming and delayed execution open their own dialogs.
		 */
		public static boolean onContextItemSelected(MenuItem item, final SherlockFragmentActivity context, final ProgressViewer progressViewer, final SoldaRiaData db){
			boolean result = true;
			// Each case casts this to the class its menu was built for, which holds only while the
			// selection comes from the menu that stored this entity.
			final MatrixEntity entity = ContextMenuDataHolder.getInstance().getContextEntity();

			switch (item.getItemId()) {
			case R.id.context_menu_device_rename:
				final Device device = (Device)entity;
				// The field is read only when Ok is pressed, so the name sent is whatever it holds
				// at that moment.
				final EditText input = new EditText(context);
				input.setHint(context.getString(R.string.new_name));
				new AlertDialog.Builder(context).setTitle(String.format(context.getString(R.string.change_name), device.getName()))
				.setView(input).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Raised on the UI thread before the task starts; both the success path
						// and the StringedException path reach onPostExecute, which lowers it
						// once, keeping the count balanced.
						progressViewer.incrementProgressors();
						final Editable value = input.getText();
						new AsyncTask<Void, Void, Boolean>() {
							private String mToastMessage;

							@Override
							protected Boolean doInBackground(Void... params) {
								try {
									// The device list is reloaded into db only after the rename
									// call succeeds; if either call throws, the catch records a
									// message and the task reports false.
									TelldusLiveService.setDeviceName(device.getId(), value.toString());
									TelldusLiveService.getDevices(db);
									return true;
								}catch (StringedException e) {
									// The message is built on the background thread but shown only
									// in onPostExecute, back on the UI thread.
									mToastMessage = Utils.handleExceptionGetToast(context, e);
									return false;
								}
							}
							@Override
							protected void onPostExecute(Boolean success) {
								progressViewer.decrementProgressors();
								if(!success)
									Utils.handleExceptionLaterToast(context, mToastMessage);
							}
						}.execute();
					}
				})
				.setNegativeButton("Cancel", null).show();
				break;
			case R.id.context_menu_device_edit: {
				Device dev = (Device) entity;
				final Intent i = new Intent(context, EditDevice.class);
				i.putExtra("deviceId", dev.getId());
				// The request code identifies this launch when the result comes back to the
				// activity.
				context.startActivityForResult(i, Constants.ACTIVITY_EDIT_DEVICE);
				break;
			}
			case R.id.context_menu_device_learn:
				// Learn starts at once, with no confirmation dialog and no reload of the device
				// list afterwards.
				progressViewer.incrementProgressors();
				new AsyncTask<Void, Void, Boolean>() {
					private String mToastMessage;

					@Override
					protected Boolean doInBackground(Void... params) {
						try {
							TelldusLiveService.learnDevice((Device)entity, Caller.makeCallerFromUserInApp(context));
							return true;
						}catch (StringedException e) {
							mToastMessage = Utils.handleExceptionGetToast(context, e);
							return false;
						}
					}
					@Override
					protected void onPostExecute(Boolean success) {
						if(!success)
							Utils.handleExceptionLaterToast(context, mToastMessage);
						progressViewer.decrementProgressors();
					}
				}.execute();
				break;
			case R.id.context_menu_device_remove:
				final Device device_ = (Device)entity;
				// Removal only starts once the user presses yes; the no button has no listener and
				// just closes the dialog.
				new AlertDialog.Builder(context)
				.setTitle(String.format(context.getString(R.string.confirm_remove), device_.getName()))
				.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressViewer.incrementProgressors();
						new AsyncTask<Void, Void, Boolean>() {
							private String mToastMessage;

							@Override
							protected Boolean doInBackground(Void... params) {
								try {
									// The device list is fetched again into db after the removal,
									// and that reload is skipped if removeDevice throws.
									TelldusLiveService.removeDevice(device_);
									TelldusLiveService.getDevices(db);
									return true;
								}catch (StringedException e) {
									mToastMessage = Utils.handleExceptionGetToast(context, e);
									return false;
								}
							}
							@Override
							protected void onPostExecute(Boolean success) {
								progressViewer.decrementProgressors();
								if(!success)
									Utils.handleExceptionLaterToast(context, mToastMessage);
							}
						}.execute();
					}
				})
				.setNegativeButton(context.getString(R.string.no), null)
				.setMessage(R.string.confirm_remove_device_descr)
				.show();
				break;
			case R.id.context_menu_group_rename:
				final Group group = (Group)entity;
				final EditText input_ = new EditText(context);
				input_.setHint(context.getString(R.string.new_name));
				new AlertDialog.Builder(context).setTitle(String.format(context.getString(R.string.change_name), group.getName()))
				.setView(input_).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Group rename passes db straight to the service call and has no reload
						// step and no StringedException handling, so onPostExecute only lowers the
						// progress count.
						progressViewer.incrementProgressors();
						final Editable value = input_.getText();
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								TelldusLiveService.setGroupName(db, group.getId(), value.toString());
								return null;
							}
							@Override
							protected void onPostExecute(Void ret) {
								progressViewer.decrementProgressors();
							}
						}.execute();
					}
				})
				.setNegativeButton("Cancel", null).show();
				break;
			case R.id.context_menu_group_dim:
				final Group group_dim = (Group)entity;
				// Dimming opens DimDialog at once, without confirmation and without a progress
				// count raised in this method.
				DimDialog dimDialog = new DimDialog(context, group_dim);
				dimDialog.setup();
				dimDialog.show();
				break;
			case R.id.context_menu_group_edit: {
				Group grp = (Group) entity;
				final Intent i = new Intent(context, EditGroup.class);
				i.putExtra("groupId", grp.getId());
				// The request code identifies this launch when the result comes back to the
				// activity.
				context.startActivityForResult(i, Constants.ACTIVITY_EDIT_GROUP);
			}
			break;
			case R.id.context_menu_group_remove:
				final Group group_ = (Group)entity;
				new AlertDialog.Builder(context)
				.setTitle(String.format(context.getString(R.string.confirm_remove), group_.getName()))
				.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressViewer.incrementProgressors();
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// Like group rename, removal hands db to the service call and has
								// no reload or error handling of its own here.
								TelldusLiveService.removeGroup(db, group_.getId());
								return null;
							}
							@Override
							protected void onPostExecute(Void ret) {
								progressViewer.decrementProgressors();
							}
						}.execute();
					}
				})
				.setNegativeButton(context.getString(R.string.no), null)
				.setMessage(R.string.confirm_remove_group_descr)
				.show();
				break;
			case R.id.context_menu_scenario_rename:
				final Scenario scenario = (Scenario)entity;
				final EditText input__ = new EditText(context);
				input__.setHint(context.getString(R.string.new_name));
				new AlertDialog.Builder(context).setTitle(String.format(context.getString(R.string.change_name), scenario.getName()))
				.setView(input__).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						progressViewer.incrementProgressors();
						final Editable value = input__.getText();
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// Scenario rename follows the group pattern: db goes into the call
								// and nothing is caught here.
								TelldusLiveService.setScenarioName(db, scenario.getId(), value.toString());
								return null;
							}
							@Override
							protected void onPostExecute(Void ret) {
								progressViewer.decrementProgressors();
							}
						}.execute();
					}
				})
				.setNegativeButton("Cancel", null).show();
				break;
			case R.id.context_menu_scenario_remove:
				final Scenario scenario_ = (Scenario)entity;
				new AlertDialog.Builder(context)
				.setTitle(String.format(context.getString(R.string.confirm_remove), scenario_.getName()))
				.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressViewer.incrementProgressors();
						new AsyncTask<Void, Void, Void>() {
							@Override
							protected Void doInBackground(Void... params) {
								// Scenario removal also takes db in the call itself.
								TelldusLiveService.removeScenario(db, scenario_.getId());
								return null;
							}
							@Override
							protected void onPostExecute(Void ret) {
								progressViewer.decrementProgressors();
							}
						}.execute();
					}
				})
				.setNegativeButton(context.getString(R.string.no), null)
				.setMessage(R.string.confirm_remove_scenario_descr)
				.show();
				break;
			case R.id.context_menu_scenario_edit: {
				Scenario scen = (Scenario) entity;
				final Intent i = new Intent(context, EditScenario.class);
				i.putExtra("scenarioId", scen.getId());
				// The request code identifies this launch when the result comes back to the
				// activity.
				context.startActivityForResult(i, Constants.ACTIVITY_EDIT_SCENARIO);
			}
			break;
			case R.id.context_menu_device_dim:
				final Device device_dim = (Device)entity;
				// Device dimming uses the same DimDialog as groups, built with the device instead.
				DimDialog deviceDimDialog = new DimDialog(context, device_dim);
				deviceDimDialog.setup();
				deviceDimDialog.show();
				break;
			case R.id.context_menu_sensor_rename:
				final Sensor sensor = (Sensor)entity;
				final EditText inputS = new EditText(context);
				inputS.setHint(context.getString(R.string.new_name));
				new AlertDialog.Builder(context).setTitle(String.format(context.getString(R.string.change_name), sensor.getNameOrUndefined(context)))
				.setView(inputS).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						progressViewer.incrementProgressors();
						final Editable value = inputS.getText();
						new AsyncTask<Void, Void, Boolean>() {
							private String mToastMessage;

							@Override
							protected Boolean doInBackground(Void... params) {
								try {
									// Sensors are reloaded with getSensors, which takes no db,
									// unlike the device reload after a device rename.
									TelldusLiveService.setSensorName(sensor.getId(), value.toString());
									TelldusLiveService.getSensors();
									return true;
								}catch (StringedException e) {
									mToastMessage = Utils.handleExceptionGetToast(context, e);
									return false;
								}
							}
							@Override
							protected void onPostExecute(Boolean success) {
								progressViewer.decrementProgressors();
								if(!success)
									Utils.handleExceptionLaterToast(context, mToastMessage);
							}
						}.execute();
					}
				})
				.setNegativeButton("Cancel", null).show();
				break;
			case R.id.context_menu_sensor_ignore:
				final Sensor sensor_ = (Sensor)entity;
				new AlertDialog.Builder(context)
				.setTitle(String.format(context.getString(R.string.confirm_ignore), sensor_.getName()))
				.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progressViewer.incrementProgressors();
						new AsyncTask<Void, Void, Boolean>() {
							private String mToastMessage;

							@Override
							protected Boolean doInBackground(Void... params) {
								try {
									// After confirmation the sensor's ignore flag is set to true
									// and the sensor list is reloaded; the reload is skipped if
									// setting the flag throws.
									TelldusLiveService.setSensorIgnore(sensor_.getId(), true);
									TelldusLiveService.getSensors();
									return true;
								}catch (StringedException e) {
									mToastMessage = Utils.handleExceptionGetToast(context, e);
									return false;
								}
							}
							@Override
							protected void onPostExecute(Boolean success) {
								progressViewer.decrementProgressors();
								if(!success)
									Utils.handleExceptionLaterToast(context, mToastMessage);
							}
						}.execute();
					}
				})
				.setNegativeButton(context.getString(R.string.no), null)
				.setMessage(R.string.sensor_ignore_information)
				.show();
				break;
			case R.id.context_menu_device_delayed:
				final Device device_delayed = (Device)entity;
				// The timer fragment is shown through the activity's support fragment manager
				// under the tag "delayedExecution", which names it within that manager.
				TimerDialogFragment tdf = new TimerDialogFragment(device_delayed);
				tdf.show(context.getSupportFragmentManager(), "delayedExecution");
				break;
			default:
				// Ids not handled here return false straight away, so the caller can tell a
				// handled selection from one it must deal with itself.
				return false;
			}
			return result;
		}

	}
