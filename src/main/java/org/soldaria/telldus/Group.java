/*
 * Treats a list of devices as one AbstractDevice with its own id and name. Its supported methods
 * are the bitwise AND of the members' masks, and it counts as on or online only when every member
 * is. Its listeners send the chosen command to each member in turn on a background AsyncTask,
 * using the same ProgressViewer counter and failure toast pattern as Device. Members are added
 * with addDevice; an empty group reports no methods and counts as off and offline.
 */
package org.soldaria.telldus;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.soldaria.Caller;
import org.soldaria.R;
import org.soldaria.Utils;
import org.soldaria.activities.ProgressViewer;
import org.soldaria.dialogs.DimDialog;
import org.soldaria.exceptions.StringedException;

public class Group extends AbstractDevice {
    private int groupId;
    private String name;
    /**
     * Commands go to the members in the order they were added; the ArrayList does not reject
     * duplicates, so a device added twice gets each command twice.
     */
    private List<Device> devices;

    public Group(int groupId, String name) {
        this.groupId = groupId;
        this.name = name;
        this.devices = new ArrayList<Device>();
    }

    public Integer getId() {
        return groupId;
    }

    public Integer getMethods() {
        // The empty case returns 0 explicitly, because the loop below would otherwise leave ALL
        // (1023) and claim that every method is supported.
        if (this.devices.isEmpty()) {
            return 0;
        }
        // Starting from all bits set means the AND keeps only methods every member shares; for
        // example, members with 19 (1 + 2 + 16) and 3 give 3, so the group can switch on and off
        // but is not dimmable.
        int allMethodsForDevices = Methods.ALL;
        for (Device d : this.devices) {
            allMethodsForDevices &= d.getMethods();
        }
        return allMethodsForDevices;
    }

    public int getItemTypeId() {
        return R.id.group;
    }

    public String getName() {
        return name;
    }

    public void addDevice(Device d) {
        this.devices.add(d);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only groupId feeds the hash, matching equals: group 7 hashes to 31 + 7 = 38 whatever its
        // name.
        result = prime * result + groupId;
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
        if (getClass() != obj.getClass()) {
            return false;
        }
        Group other = (Group) obj;
        // The name and members play no part in equality; two groups with the same id are equal.
        if (groupId != other.groupId) {
            return false;
        }
        return true;
    }

    public boolean isTurnedOn() {
        if (this.devices.isEmpty()) {
            return false;
        }
        // The loop stops at the first member that is off, so a single member that is off makes the
        // whole group read as off.
        for (Device d : this.devices) {
            if (!d.isTurnedOn()) {
                return false;
            }
        }
        return true;
    }

    public boolean isOnline() {
        if (this.devices.isEmpty()) {
            return false;
        }
        for (Device d : this.devices) {
            if (!d.isOnline()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a listener that turns on/off this group
     */
    View.OnClickListener getToggleButtonClickListener(
        final Activity context, final ProgressViewer progressViewer,
        final ToggleButton toggleButton) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                progressViewer.incrementProgressors();
                AsyncTask<Boolean, Void, Boolean> task;
                task = new AsyncTask<Boolean, Void, Boolean>() {
                    private String mToastMessage;

                    protected Boolean doInBackground(Boolean... onOff) {
                        try {
                            // Members are switched one after another; the first StringedException
                            // leaves the loop, so the devices before it have been switched and the
                            // ones after it have not.
                            for (Device d : Group.this.devices) {
                                TelldusLiveService.turnOnOffDevice(d, onOff[0],
                                            Caller.makeCallerFromUserInApp(context));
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
                task.execute(toggleButton.isChecked());
            }
        };
    }

    /**
     * Return a listener that performs the given method on this Group.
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
                        // One Caller is shared by every member call in this click.
                        Caller caller = Caller.makeCallerFromUserInApp(context);
                        try {
                            // As with Device, codes not listed here send nothing and still return
                            // true.
                            switch (methods[0]) {
                            case Methods.TELLSTICK_TURNON:
                                for (Device d : Group.this.devices) {
                                    TelldusLiveService.turnOnOffDevice(d,
                                                                       true,
                                                                       caller);
                                }
                                break;
                            case Methods.TELLSTICK_TURNOFF:
                                for (Device d : Group.this.devices) {
                                    TelldusLiveService.turnOnOffDevice(d,
                                                                       false,
                                                                       caller);
                                }
                                break;
                            case Methods.TELLSTICK_BELL:
                                for (Device d : Group.this.devices) {
                                    TelldusLiveService.bell(d, caller);
                                }
                                break;
                            case Methods.TELLSTICK_STOP:
                                for (Device d : Group.this.devices) {
                                    TelldusLiveService.stop(d, caller);
                                }
                                break;
                            case Methods.TELLSTICK_DOWN:
                                for (Device d : Group.this.devices) {
                                    TelldusLiveService.down(d, caller);
                                }
                                break;
                            case Methods.TELLSTICK_UP:
                                for (Device d : Group.this.devices) {
                                    TelldusLiveService.up(d, caller);
                                }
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
                task.execute(method);
            }
        };
    }

    /**
     * Returns the underlying list of devices in this group.
     */
    public List<Device> getDevices() {
        // Changes made through this list affect later getMethods, isTurnedOn, isOnline and
        // listener runs.
        return this.devices;
    }

    @Override
    public String toString() {
        return this.name;
    }

    /** {@inheritDoc} */
    @Override
    public void setView(final Activity context,
                        final SharedPreferences prefs,
                        ProgressViewer progressViewer, View viewGroup) {
        super.setView(context, prefs, progressViewer, viewGroup);
        // The group is dimmable only when every member has the DIM bit, because getMethods ANDs
        // the members' masks.
        boolean isDimmable = Methods.isDimmable(this.getMethods());
        if (isDimmable) {
            viewGroup.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog receives the group itself rather than a single member.
                    DimDialog dimDialog = new DimDialog(context, Group.this);
                    dimDialog.setup();
                    dimDialog.show();
                }
            });
        }
    }
}
