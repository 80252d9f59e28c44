/*
 * Models one remote device: its id, name, bitmask of supported methods, online and editable flags,
 * and current state, plus click listeners that send commands through TelldusLiveService on a
 * background AsyncTask. Each listener increments the shared ProgressViewer before starting and
 * decrements it in onPostExecute, and shows a toast only when the call threw a StringedException.
 * State lives in two fields: state holds a method code (TURNON, DIM, or 0 for off) and statevalue
 * holds the dim level as text. setState, setTurnedOn and setDimValue change them locally, and
 * isTurnedOn and getDimValue read them back. Equality and hashing use only id.
 */
package org.soldaria.telldus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ToggleButton;

import java.util.HashMap;
import java.util.List;

import org.soldaria.Caller;
import org.soldaria.R;
import org.soldaria.Utils;
import org.soldaria.activities.ProgressViewer;
import org.soldaria.dialogs.DimDialog;
import org.soldaria.exceptions.StringedException;

public class Device extends AbstractDevice {
    private String name;
    /**
     * Holds a method code rather than a flag: 1 (TURNON), 16 (DIM), or 0 after setTurnedOn(false).
     */
    private Integer state;
    private Integer id;
    /**
     * Bitmask of supported methods from Methods; it is unboxed by isLearnable and isDimmable
     * checks, so it must be set before those are called.
     */
    private Integer methods;
    private Integer client;
    private String clientName;
    /**
     * Dim level kept as text; getDimValue parses it and setDimValue writes it.
     */
    private String statevalue;
    /**
     * Stored as a number; only the value 1 makes isEditable return true.
     */
    private Integer editable;
    private String timezone;
    /**
     * Only the value 1 makes isOnline return true; 0 or any other number counts as offline.
     */
    private Integer online;
    private String protocol;
    private String model;
    private List<Parameter> parameter;

    public Integer getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Integer getState() {
        return this.state;
    }

    public String getStateValue() {
        return this.statevalue;
    }

    public Integer getMethods() {
        return this.methods;
    }

    public boolean isLearnable() {
        // Example: methods 49 (1 + 16 + 32) & 32 gives 32, which is above 0, so the device is
        // learnable; with methods 17 the result is 0.
        return (this.methods.intValue() & Methods.TELLSTICK_LEARN) > 0;
    }

    public Integer getClient() {
        return this.client;
    }

    public String getClientName() {
        return this.clientName;
    }

    public boolean isOnline() {
        return this.online.intValue() == 1;
    }

    public boolean isEditable() {
        return this.editable.intValue() == 1;
    }

    public String getTimezone() {
        return this.timezone;
    }

    public boolean isTurnedOn() {
        // A device counts as on when state is TURNON, or when state is DIM with a level
        // above 0. The isDimmable check has to come before getDimValue, because getDimValue throws
        // for devices that are not dimmable.
        return (this.state.intValue() == Methods.TELLSTICK_TURNON) || (this.state.intValue() == Methods.TELLSTICK_DIM && Methods.isDimmable(this.getMethods()) && this.getDimValue() > 0);
    }

    public String getProtocol() {
        return this.protocol;
    }

    public String getModel() {
        return this.model;
    }

    public List<Parameter> getParameters() {
        return this.parameter;
    }

    public int getItemTypeId() {
        return R.id.device;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id feeds the hash, matching equals; a null id gives 31 * 1 + 0 = 31, and id 5 gives
        // 36.
        result = prime * result + (id == null ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing classes rather than using instanceof means an instance of a subclass never
        // equals a plain Device.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Device other = (Device) obj;
        // Two devices that both have a null id count as equal.
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    /**
    * Returns a listener that turns on/off tellstick defined by this object
    */
    View.OnClickListener getToggleButtonClickListener(
        final Activity context, final ProgressViewer progressViewer,
        final ToggleButton toggleButton) {
        // A new AsyncTask is built on every click because an AsyncTask instance can be executed
        // only once.
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Must stay paired with the decrement in onPostExecute, which runs on both the
                // success and the failure path; otherwise the progress indicator never clears.
                progressViewer.incrementProgressors();
                AsyncTask<Boolean, Void, Boolean> task;
                task = new AsyncTask<Boolean, Void, Boolean>() {
                    // Set only in the catch branch of doInBackground and read in onPostExecute
                    // when the result is false.
                    private String mToastMessage;

                    protected Boolean doInBackground(Boolean... onOff) {
                        try {
                            TelldusLiveService.turnOnOffDevice(Device.this, 
                                                               onOff[0],
                                                               Caller.makeCallerFromUserInApp(context));
                            return true;
                        } catch (StringedException e) {
                            mToastMessage = Utils.handleExceptionGetToast(context,
                                                                          e);
                            return false;
                        }
                    }

                    protected void onPostExecute(Boolean success) {
                        progressViewer.decrementProgressors();
                        if (!success) {
                            Utils.handleExceptionLaterToast(context,
                                                            mToastMessage);
                        }
                    }
                };
                // A ToggleButton flips its checked state before calling its click listener, so
                // isChecked here is the new state the user asked for, which becomes onOff[0].
                task.execute(toggleButton.isChecked());
            }
        };
    }

    /**
     * Return a listener that performs the given method on a Tellstick
     */
    View.OnClickListener getMethodClickListener(final Activity context,
                                                final int method,
                                                final ProgressViewer progressViewer) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                progressViewer.incrementProgressors();
                AsyncTask<Integer, Void, Boolean> task;
                task = new AsyncTask<Integer, Void, Boolean>() {
                    private String mToastMessage;

                    protected Boolean doInBackground(Integer... methods) {
                        // One Caller is built per click and used for whichever command the switch
                        // picks.
                        Caller caller = Caller.makeCallerFromUserInApp(context);
                        try {
                            // Methods not listed here, such as DIM, LEARN, TOGGLE or EXECUTE, send
                            // nothing and still reach return true, so no toast appears.
                            switch (methods[0]) {
                            case Methods.TELLSTICK_TURNON:
                                TelldusLiveService.turnOnOffDevice(Device.this,
                                                                   true, caller);
                                break;
                            case Methods.TELLSTICK_TURNOFF:
                                TelldusLiveService.turnOnOffDevice(Device.this,
                                                                   false,
                                                                   caller);
                                break;
                            case Methods.TELLSTICK_BELL:
                                TelldusLiveService.bell(Device.this, caller);
                                break;
                            case Methods.TELLSTICK_STOP:
                                TelldusLiveService.stop(Device.this, caller);
                                break;
                            case Methods.TELLSTICK_DOWN:
                                TelldusLiveService.down(Device.this, caller);
                                break;
                            case Methods.TELLSTICK_UP:
                                TelldusLiveService.up(Device.this, caller);
                                break;
                            }
                            return true;
                        } catch (StringedException e) {
                            mToastMessage = Utils.handleExceptionGetToast(context,
                                    e);
                            return false;
                        }
                    }

                    protected void onPostExecute(Boolean success) {
                        progressViewer.decrementProgressors();
                        if (!success) {
                            Utils.handleExceptionLaterToast(context,
                                                            mToastMessage);
                        }
                    }
                };
                // The int is autoboxed and arrives in doInBackground as methods[0].
                task.execute(method);
            }
        };
    }

    /**
     * Gets the dim value of this Telldus device, or throws an exception if it
     * is not
     * dimmable
     */
    public int getDimValue() {
        // Checking the bitmask first means a non-dimmable device fails loudly instead of returning
        // a parsed number.
        if (!Methods.isDimmable(this.getMethods())) {
            throw new IllegalStateException("Device is not dimmable");
        }
        int dimValue = 0;
        try {
            // Integer.parseInt throws NumberFormatException for null or non-numeric text, so an
            // unset or odd statevalue yields 0 and the device reads as dimmed to zero.
            dimValue = Integer.parseInt(this.statevalue);
        } catch (NumberFormatException e) {
        }
        return dimValue;
    }

    /**
     * Sets the dim value of this Telldus device, unless it is not dimmable, in
     * which case it will throw an exception
     */
    public void setDimValue(int dimValue) {
        if (!Methods.isDimmable(this.getMethods())) {
            throw new IllegalStateException("Device is not dimmable");
        }
        // The level is stored with no range check, and state becomes DIM (16), so isTurnedOn then
        // depends on this level: setDimValue(0) reads as off and setDimValue(128) as on.
        this.statevalue = String.valueOf(dimValue);
        this.state = Methods.TELLSTICK_DIM;
    }

    /** {@inheritDoc} */
    @Override
    public void setView(final Activity context,
                        final SharedPreferences prefs,
                        ProgressViewer progressViewer, View viewGroup) {
        // The parent sets up the view first; for a dimmable device the click listener set here
        // replaces any the parent put on viewGroup.
        super.setView(context, prefs, progressViewer, viewGroup);
        boolean isDimmable = Methods.isDimmable(this.getMethods());
        if (isDimmable) {
            viewGroup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Each click creates a fresh dialog bound to this device; setup runs before
                    // show.
                    DimDialog dimDialog = new DimDialog(context, Device.this);
                    dimDialog.setup();
                    dimDialog.show();
                }
            });
        }
    }

    public void setTurnedOn(boolean turnedOn) {
        // Off is stored as 0, not as TURNOFF (2). isTurnedOn reads both as off because it only
        // checks TURNON and DIM.
        this.state = turnedOn ? Methods.TELLSTICK_TURNON : 0;
    }

    /**
     * Sets the state for this device
     */
    public void setState(int method, HashMap<String, String> arguments) {
        // Codes other than TURNON, TURNOFF and DIM, such as BELL or UP, leave the stored state
        // unchanged.
        switch (method) {
        case Methods.TELLSTICK_TURNON:
            setTurnedOn(true);
            break;
        case Methods.TELLSTICK_TURNOFF:
            setTurnedOn(false);
            break;
        case Methods.TELLSTICK_DIM:
            String dimValueAsString;
            // For DIM the key is "level", from getMethodValueParameterName(16); arguments must be
            // non-null in this case, because get is called on it.
            dimValueAsString = arguments.get(Methods.getMethodValueParameterName(method));
            // A missing level leaves both state and statevalue as they were.
            if (dimValueAsString != null) {
                try {
                    // The incoming level is on a 0–255 scale and is stored as it is, like the
                    // server's statevalue.
                    int dimValue = Integer.parseInt(dimValueAsString);
                    // setDimValue throws IllegalStateException for a non-dimmable device, and only
                    // NumberFormatException is caught here, so that exception reaches the caller.
                    setDimValue(dimValue);
                } catch (NumberFormatException nfe) {
                }
            }
            break;
        }
    }
}
