/*
 * Models a scenario as an ordered list of device commands that are replayed against
 * TelldusLiveService when the scenario is activated. Commands are appended with addCommand and
 * read back through getDeviceCommands. activate runs them synchronously with a supplied Caller.
 * The method click listener runs the same loop inside an AsyncTask and reports progress through a
 * ProgressViewer. A command whose method carries a value is sent with one request parameter built
 * from the converted value; other commands are sent without parameters. A failing command never
 * stops the loop; it only marks the overall result as failed.
 */
package org.soldaria.telldus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.soldaria.Caller;
import org.soldaria.DeviceCommand;
import org.soldaria.R;
import org.soldaria.Utils;
import org.soldaria.activities.ProgressViewer;
import org.soldaria.exceptions.StringedException;

public class Scenario extends AbstractDevice {

    private int scenarioId;
    private String name;
    /**
     * Kept in insertion order, and both activation paths walk it front to back. getDeviceCommands
     * hands out this same list, so changes made through it affect later activations.
     */
    private List<DeviceCommand> deviceCommands;

    public Scenario(int scenarioId, String name) {
        super();
        this.scenarioId = scenarioId;
        this.name = name;
        this.deviceCommands = new ArrayList<DeviceCommand>();
    }

    @Override
    public Integer getId() {
        return scenarioId;
    }

    @Override
    public Integer getMethods() {
        // A scenario exposes no method bitmask; its only widget action is the single activate
        // entry from getSupportedWidgets.
        return 0;
    }

    @Override
    public int getItemTypeId() {
        return R.id.item_type_scenario;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Uses only scenarioId, matching equals, so two scenarios with the same id but different names
     * or commands are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + scenarioId;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Scenario other = (Scenario) obj;
        if (scenarioId != other.scenarioId)
            return false;
        return true;
    }

    @Override
    public boolean isTurnedOn() {
        // A scenario has no on/off state, so it always reports off, and isOnline always reports
        // true.
        return false;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    OnClickListener getToggleButtonClickListener(final Activity context,
            final ProgressViewer progressViewer,
            final ToggleButton toggleButton) {
        return new OnClickListener() {
            public void onClick(View v) {
            }
        };
    }

    /**
     * Sends each command in list order through TelldusLiveService.invokeRaw on the current thread.
     * Returns false if at least one call threw StringedException; an empty list returns true.
     */
    public boolean activate(Caller caller) {
        boolean success = true;
        for (final DeviceCommand deviceCommand: deviceCommands) {
            try {
                // A method with a value needs one request parameter: its name comes from Methods
                // for that method, and its value is the converted integer as a decimal string.
                if (Methods.hasValue(deviceCommand.getMethod())) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    int methodValue = Methods.convertValue(
                            deviceCommand.getMethod(), deviceCommand.getMethodValue());
                    params.put(Methods.getMethodValueParameterName(
                            deviceCommand.getMethod()), "" + methodValue);
                    // invokeRaw takes a Device, so every command's device must be a Device
                    // instance for this cast to succeed.
                    TelldusLiveService.invokeRaw(
                            (Device) deviceCommand.getDevice(),
                            deviceCommand.getMethod(),
                            params,
                            caller);
                } else {
                    TelldusLiveService.invokeRaw(
                            (Device) deviceCommand.getDevice(),
                            deviceCommand.getMethod(),
                            null,
                            caller);
                }
            } catch (StringedException e) {
                // The exception is absorbed so that the remaining commands still run.
                success = false;
            }
        }
        return success;
    }

    @Override
    OnClickListener getMethodClickListener(final Activity context,
            final int method, final ProgressViewer progressViewer) {
        return new OnClickListener() {
            public void onClick(View v) {
                // Progress is raised before the task starts and lowered in onPostExecute, so the
                // indicator stays up for the whole batch.
                progressViewer.incrementProgressors();
                new AsyncTask<Void, Void, Boolean>() {

                    // Holds the toast text from the latest failure; when several commands fail,
                    // only the last message is shown.
                    private String mToastMessage;

                    protected Boolean doInBackground(
                            Void... v) {
                        // The Caller is built from the in-app user on the background thread, and
                        // then the same loop as in activate runs with it.
                        Caller caller = Caller.makeCallerFromUserInApp(context);
                        boolean success = true;
                        for (final DeviceCommand deviceCommand: deviceCommands) {
                            try {
                                if (Methods.hasValue(deviceCommand.getMethod())) {
                                    HashMap<String, String> params = new HashMap<String, String>();
                                    int methodValue = Methods.convertValue(
                                            deviceCommand.getMethod(), deviceCommand.getMethodValue());
                                    params.put(Methods.getMethodValueParameterName(
                                            deviceCommand.getMethod()), "" + methodValue);
                                    TelldusLiveService.invokeRaw(
                                            (Device) deviceCommand.getDevice(),
                                            deviceCommand.getMethod(),
                                            params,
                                            caller);
                                } else {
                                    TelldusLiveService.invokeRaw(
                                            (Device) deviceCommand.getDevice(),
                                            deviceCommand.getMethod(),
                                            null,
                                            caller);
                                }
                            } catch (StringedException e) {
                                // Only the message text is produced here; it is shown later from
                                // onPostExecute, which runs on the UI thread.
                                mToastMessage = Utils.handleExceptionGetToast(context, e);
                                success = false;
                            }
                        }
                        return success;
                    };

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // Runs on the UI thread, and the progressor is released whether or not any
                        // command failed.
                        progressViewer.decrementProgressors();
                        if (!success) {
                            Utils.handleExceptionLaterToast(
                                    context, mToastMessage);
                        }
                    };
                }.execute();
            }
        };
    }

    public List<DeviceCommand> getDeviceCommands() {
        return deviceCommands;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int getItemLayoutId(SharedPreferences prefs) {
        return R.layout.item_scenario;
    }

    @Override
    public void setView(Activity context, SharedPreferences prefs,
            ProgressViewer progressViewer, View parent) {
        super.setView(context, prefs, progressViewer, parent);
    }

    /**
     * Appends to the end, so commands run in the order they were added; a duplicate is kept and
     * runs twice.
     */
    public void addCommand(DeviceCommand command) {
        deviceCommands.add(command);
    }

    @Override
    public List<IdentifiableElement> getSupportedWidgets(Context context) {
        final List<IdentifiableElement> supportedMethods = new ArrayList<IdentifiableElement>();
        // Exactly one entry, with id 0, labelled with the activate string.
        supportedMethods.add(new IdentifiableElement(0,context.getString(R.string.activate)));
        return supportedMethods;
    }

    @Override
    public int getWidgetLayoutId(int method, boolean isTransparent) {
        // The transparent flag picks between the two scenario widget layouts; the method argument
        // is not consulted.
        if (isTransparent) {
            return R.layout.appwidget_scenario_t;
        } else {
            return R.layout.appwidget_scenario;
        }
    }
}
