package org.soldaria.telldus;

import java.util.ArrayList;

/**
 * Aggregated schedule for a given device.
 *
 */
public class DeviceSchedule {
    
    /**
     * Fixed by the first schedule. Later schedules are grouped here by this id.
     */
    final private int deviceId;
    private String deviceName;
    private ArrayList<Schedule> schedules;

    /**
     * Constructor
     * @param schedule Schedule for new device.
     */
    public DeviceSchedule(Schedule schedule) {
        deviceId = schedule.getDeviceId();
        // The name comes from the first schedule only. Names on schedules added later are ignored.
        deviceName = schedule.getDeviceName();
        this.schedules = new ArrayList<Schedule>();
        schedules.add(schedule);
    }

    /**
     * Gets number of active schedules and how many are inactive, e.g. "3 (2)" for three active schedules, 2 inactive.
     * If no inactive schedules, simply return number of schedules, e.g. "5".
     */
    public String getNumSchedules() {
        int inactiveSchedules = 0;
        for (Schedule s : schedules) {
            if (!s.isActive()) {
                inactiveSchedules++;
            }
        }
        if (inactiveSchedules == 0) {
            return "" + schedules.size();
        } else {
            // For example, 5 schedules with 2 inactive gives "3 (2)".
            return "" + (schedules.size() - inactiveSchedules) + " (" + inactiveSchedules + ")";
        }

    }

    /**
     * @see Schedule#getNextRunTimeMs()
     */
    public long getNextRunTimeMs() {
        // Long.MAX_VALUE is the starting point. The list always holds at least the constructor's
        // schedule.
        long nearestRuntime = Long.MAX_VALUE;
        for (Schedule s : schedules) {
            if (s.getNextRunTimeMs() < nearestRuntime) {
                nearestRuntime = s.getNextRunTimeMs();
            }
        }
        return nearestRuntime;
    }

    /**
     * Checks if the given schedule belongs to this device.
     */
    public boolean sameDevice(Schedule s) {
        return (s.getDeviceId() == deviceId);
    }

    /**
     * Adds the schedule to this device's schedules.
     */
    public void addDeviceSchedule(Schedule s) {
        // This does not check sameDevice, so the caller must.
        this.schedules.add(s);
    }

    public String getDeviceName() {
        return deviceName;
    }
    
    public void setDeviceName(String name) {
        this.deviceName = name;
    }
    
    public ArrayList<Schedule> getSchedules() {
        // Returns the live list, not a copy.
        return this.schedules;
    }
    
    public int  getDeviceId() {
        return this.deviceId;
    }
}
