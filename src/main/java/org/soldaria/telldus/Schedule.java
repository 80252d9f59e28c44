/*
 * Holds a scheduled device action (time of day or sunrise/sunset offset, weekdays, random
 * interval, retries) and can be passed between Android components as a Parcelable. Weekdays exist
 * in two forms: a comma-separated list of day numbers 1–7, Monday first, and a bitmask of the
 * MONDAY..SUNDAY flags. The constructors derive the string from the mask, while getWeekdaysInt
 * lazily derives the mask from the string. The type also exists as a string and as an id, and
 * getTypeId and getType each fill one from the other on first access. writeToParcel and the Parcel
 * constructor must keep the same field order: twelve ints, three strings, one long.
 */
package org.soldaria.telldus;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.soldaria.R;
import com.google.common.base.Joiner;

public class Schedule implements Parcelable {

    /**
     * Numeric form of the type string; TYPE_UNKNOWN marks a string that matches none of time,
     * sunrise or sunset.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_TIME = 1;
    public static final int TYPE_SUNRISE = 2;
    public static final int TYPE_SUNSET = 3;
    
    /**
     * One bit per day, with Monday as the lowest bit; for example, MONDAY|FRIDAY = 0x11
     * corresponds to the string "1,5".
     */
    public static final int MONDAY = 0x1;
    public static final int TUESDAY = 0x2;
    public static final int WEDNESDAY = 0x4;
    public static final int THURSDAY = 0x8;
    public static final int FRIDAY = 0x10;
    public static final int SATURDAY = 0x20;
    public static final int SUNDAY = 0x40;
    
    /**
     * -1 and the empty string mark unset values; active defaults to 1, so a new schedule counts as
     * active.
     */
    private Integer id = -1;
    private Integer deviceId = -1;
    private Integer method = -1;
    private Integer methodValue = -1;
    /**
     * getNextRunTimeMs multiplies this value by 1000 to get milliseconds.
     */
    private Long nextRunTime = -1L;
    private String type = "";
    private Integer hour = -1;
    private Integer minute = -1;
    private Integer offset = -1;
    private Integer randomInterval = -1;
    private Integer retries = -1;
    private Integer retryInterval = -1;
    private String weekdays = "";
    private String deviceName = "";
    private Integer typeId = -1;
    private Integer active = 1;
    
    /* Weekdays as an integer */
    private Integer weekdaysInt = null;
    
    public Schedule(){}
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change on either side must
     * be mirrored on the other.
     */
    public Schedule(Parcel source) {

        // The array lengths here (12 ints, 3 strings) must match the lengths that were written.
        // methodValue, hour, minute and offset come back as 0 if they were null when written.
        int[] ints = new int[12];
        source.readIntArray(ints);
        this.id = ints[0];
        this.deviceId = ints[1];
        this.method = ints[2];
        this.methodValue = ints[3];
        this.hour = ints[4];
        this.minute = ints[5];
        this.offset = ints[6];
        this.randomInterval = ints[7];
        this.retries = ints[8];
        this.retryInterval = ints[9];
        this.typeId = ints[10];
        this.active = ints[11];
        
        String[] strings = new String[3];
        source.readStringArray(strings);
        this.type = strings[0];
        this.weekdays = strings[1];
        this.deviceName = strings[2];
        
        this.nextRunTime = source.readLong();
    }
    
    public Schedule(Integer deviceId, int method, Integer methodValue,
                    int typeId, Integer hour, Integer minute, Integer sunOffset,
                    Integer randomInterval, int weekdays, int active) {
            // Same as the id-taking constructor below, but with id fixed at 0; retries,
            // retryInterval, type and nextRunTime keep their defaults.
            this.id = 0;
            this.deviceId = deviceId;
            this.method = method;
            this.methodValue = methodValue;
            this.typeId = typeId;
            this.hour = hour;
            this.minute = minute;
            this.offset = sunOffset;
            this.randomInterval = randomInterval;
            this.weekdaysInt = weekdays;
            this.weekdays = getWeeksdaysString(weekdays);
            this.active = active;
    }

    public Schedule(Integer id, Integer deviceId, int method, Integer methodValue,
            int typeId, Integer hour, Integer minute, Integer sunOffset,
            Integer randomInterval, int weekdays, int active) {
        this.id = id;
        this.deviceId = deviceId;
        this.method = method;
        this.methodValue = methodValue;
        this.typeId = typeId;
        this.hour = hour;
        this.minute = minute;
        this.offset = sunOffset;
        this.randomInterval = randomInterval;
        this.weekdaysInt = weekdays;
        this.weekdays = getWeeksdaysString(weekdays);
        this.active = active;
    }
    
    /**
     * Expands the bitmask into ascending day numbers, and bits above SUNDAY are ignored. For
     * example, 0x41 (MONDAY|SUNDAY) gives "1,7", and 0 gives an empty string.
     */
    private static String getWeeksdaysString(int weekdays) {
        final List<Integer> weekdaysList = new ArrayList<Integer>();
        if ((weekdays & MONDAY) > 0) {
            weekdaysList.add(1);
        }
        if ((weekdays & TUESDAY) > 0) {
            weekdaysList.add(2);
        }
        if ((weekdays & WEDNESDAY) > 0) {
            weekdaysList.add(3);
        }
        if ((weekdays & THURSDAY) > 0) {
            weekdaysList.add(4);
        }
        if ((weekdays & FRIDAY) > 0) {
            weekdaysList.add(5);
        }
        if ((weekdays & SATURDAY) > 0) {
            weekdaysList.add(6);
        }
        if ((weekdays & SUNDAY) > 0) {
            weekdaysList.add(7);
        }
        return Joiner.on(",").join(weekdaysList);
    }

    public void writeToParcel(Parcel dest, int flags) {

        // methodValue, hour, minute and offset are written as 0 when null. The other Integer
        // fields are unboxed directly, so they must be non-null or a NullPointerException is
        // thrown.
        dest.writeIntArray(new int[]{
            this.id,
            this.deviceId,
            this.method,
            (this.methodValue != null ? this.methodValue : 0),
            (this.hour != null ? this.hour : 0),
            (this.minute != null ? this.minute : 0),
            (this.offset != null ? this.offset : 0),
            this.randomInterval,
            this.retries,
            this.retryInterval,
            this.typeId,
            this.active,
        });
        
        dest.writeStringArray(new String[]{this.type, this.weekdays, this.deviceName});
        
        dest.writeLong(this.nextRunTime);
    }

    public int describeContents() {
        return 0;
    }
    
    public static final Parcelable.Creator<Schedule> CREATOR
    = new Parcelable.Creator<Schedule>() {
        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    public Integer getId() {
        return id;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public Integer getMethod() {
        return method;
    }

    public Integer getMethodValue() {
        return methodValue;
    }
    
    /**
     * Converts the stored value to milliseconds; the default -1 yields -1000.
     */
    public Long getNextRunTimeMs() {
        return nextRunTime * 1000L;
    }

    /**
     * When typeId is null or -1, derives it case-insensitively from the type string and caches it.
     * For example, "Sunset" gives TYPE_SUNSET (3), while an empty or unrecognised string caches
     * TYPE_UNKNOWN.
     */
    public int getTypeId() {
        if (typeId == null || typeId == -1) {
            if ("time".equalsIgnoreCase(this.type)) {
                this.typeId = TYPE_TIME;
            } else if ("sunrise".equalsIgnoreCase(this.type)) {
                this.typeId = TYPE_SUNRISE;
            } else if ("sunset".equalsIgnoreCase(this.type)) {
                this.typeId = TYPE_SUNSET;
            } else {
                this.typeId = TYPE_UNKNOWN;
            }
        }
        return typeId;
    }

    /**
     * Inverse of getTypeId: fills an empty type string from typeId. TYPE_UNKNOWN or -1 leave the
     * string empty.
     */
    public String getType() {
        if (this.type == null || "".equals(this.type)) {
            switch (typeId) {
            case TYPE_TIME:
                this.type = "time";
                break;
            case TYPE_SUNRISE:
                this.type = "sunrise";
                break;
            case TYPE_SUNSET:
                this.type = "sunset";
                break;
            }
        }
        return type;
    }

    public Integer getHour() {
        return hour;
    }

    public Integer getMinute() {
        return minute;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getRandomInterval() {
        return randomInterval;
    }

    public Integer getRetries() {
        return retries;
    }

    public Integer getRetryInterval() {
        return retryInterval;
    }

    public String getWeekdays() {
        return weekdays;
    }

    /**
     * Parses the weekdays string into the bitmask on first call and caches it. For example, "2,4"
     * gives TUESDAY+THURSDAY = 0x0A. Numbers outside 1–7 are skipped, and a non-numeric entry
     * makes parseInt throw NumberFormatException. Because bits are added rather than OR-ed, a
     * repeated day counts twice, so "1,1" yields 2.
     */
    public int getWeekdaysInt() {
        if (weekdaysInt == null) {
            weekdaysInt = 0;
            // An empty string is handled separately because splitting it yields one empty element,
            // which parseInt would reject.
            String[] splittedWeekdays = this.weekdays.isEmpty() ? new String[0] : this.weekdays.split(",");
            int wds = 0;
            for (String wd : splittedWeekdays) {
                switch (Integer.parseInt(wd)) {
                case 1:
                    wds += MONDAY;
                    break;
                case 2:
                    wds += TUESDAY;
                    break;
                case 3:
                    wds += WEDNESDAY;
                    break;
                case 4:
                    wds += THURSDAY;
                    break;
                case 5:
                    wds += FRIDAY;
                    break;
                case 6:
                    wds += SATURDAY;
                    break;
                case 7:
                    wds += SUNDAY;
                    break;
                }
            }
            weekdaysInt = wds;
        }
        return weekdaysInt;
    }
    
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
    
    /**
     * day may be a single flag or a combination of flags; the result is true if any of its bits is
     * set in the mask.
     */
    public boolean isScheduledFor (final int day) {
        return (getWeekdaysInt() & day) > 0;
    }
    
    /**
     * Only the value 1 counts as active; setActive stores either 1 or 0.
     */
    public boolean isActive() {
        return this.active == 1;
    }

    /**
     * Maps a checked radio button's resource id to a TYPE_* value; any other id gives
     * TYPE_UNKNOWN.
     */
    public static int getTimeTypeFromLayoutId(int checkedRadioButtonId) {
        int timeType;
        switch(checkedRadioButtonId) {
        case R.id.radioTime:
            timeType = Schedule.TYPE_TIME;
            break;
        case R.id.radioSunrise:
            timeType = Schedule.TYPE_SUNRISE;
            break;
        case R.id.radioSunset:
            timeType = Schedule.TYPE_SUNSET;
            break;
        default:
            timeType = Schedule.TYPE_UNKNOWN;
            break;
        }
        return timeType;
    }

    public void setNextRunTime(Long nextRunTime) {
        this.nextRunTime = nextRunTime;
    }

    /**
     * Hashing and equality use only id, so any two schedules built with the id-less constructor
     * (id 0) are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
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
        Schedule other = (Schedule) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    public void setActive(boolean active) {
        this.active = active ? 1 : 0;
    }
}
