/*
 * Holds one named sensor reading as raw strings and turns it into display text, export text, a
 * sort priority and a numeric type. getTypeByName maps short field names to type codes and
 * getNameByType maps them back; prioMap sets the display order that FIELD_COMPARATOR applies.
 * isReasonable checks that a value parses and lies in range for its field, and the Parcelable
 * members carry the name and value between Android components.
 */
package org.soldaria.telldus;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.common.base.Predicate;

import java.util.Comparator;
import java.util.HashMap;

import org.soldaria.R;

public class DataField implements Parcelable {

    public static final int TYPE_TEMPERATURE = 1;
    public static final int TYPE_HUMIDITY = 2;
    public static final int TYPE_WIND_AVG = 3;
    public static final int TYPE_WIND_GUST = 4;
    public static final int TYPE_WIND_DIRECTION = 5;
    public static final int TYPE_RAIN_TOTAL = 6;
    public static final int TYPE_RAIN_RATE = 7;

    public static final String TEMPERATURE = "temp";
    public static final String HUMIDITY = "humidity";
    public static final String WIND_AVG = "wavg";
    public static final String WIND_GUST = "wgust";
    public static final String WIND_DIRECTION = "wdir";
    public static final String RAIN_TOTAL = "rtot";
    public static final String RAIN_RATE = "rrate";

    private String name;
    private String value;

    /**
     * Lower numbers sort first. Names not listed get 1000 from getFieldPriority, so "temp" (10)
     * sorts before "rrate" (100), which sorts before any unlisted name.
     */
    private static final HashMap<String, Integer> prioMap = new HashMap<String, Integer>();
    static {
        prioMap.put(TEMPERATURE, 10);
        prioMap.put(HUMIDITY, 50);
        prioMap.put(WIND_AVG, 60);
        prioMap.put(WIND_DIRECTION, 70);
        prioMap.put(WIND_GUST, 80);
        prioMap.put(RAIN_TOTAL, 90);
        prioMap.put(RAIN_RATE, 100);
    }

    public static final Comparator<String> FIELD_COMPARATOR = new Comparator<String>() {
        @Override
        public int compare(String lhs, String rhs) {
            // Two unlisted names both map to 1000 and compare equal, so their relative order is
            // left to the sort.
            return getFieldPriority(lhs).compareTo(getFieldPriority(rhs));
        }
    };

    public String getName() {
        return name;
    }

    /**
     * Only wind direction is converted, to a compass label; every other field is exported as its
     * raw string.
     */
    public String getValueForExport(Context context) {
        if (WIND_DIRECTION.equals(name)) {
            return getWindDirectionFromDegree(context);
        } else {
            return value;
        }
    }

    public String getValue() {
        return value;
    }

    /**
     * Units are appended to the raw string without parsing it. Wind direction becomes a compass
     * label with no unit, and unknown names are returned bare.
     */
    public String getValueWithSuffix(Context context) {
        if (TEMPERATURE.equals(name)) {
            return getValue() + "°C";
        } else if (HUMIDITY.equals(name)) {
            return getValue() + "%";
        } else if (WIND_AVG.equals(name) || WIND_GUST.equals(name)) {
            return getValue() + "m/s";
        } else if (WIND_DIRECTION.equals(name)) {
            return getWindDirectionFromDegree(context);
        } else if (RAIN_TOTAL.equals(name)) {
            return getValue() + "mm";
        } else if (RAIN_RATE.equals(name)) {
            return getValue() + "mm/h";
        } else {
            return getValue();
        }
    }

    private String getWindDirectionFromDegree(Context context) {
        try {
            double direction = Double.valueOf(getValue());
            String[] windDirections = context.getResources().getStringArray(R.array.wind_directions);
            // Degrees are reduced modulo 360 and rounded to the nearest 45-degree step. For
            // example, 100 gives 2.22 and index 2, 22.5 gives 0.5 and rounds up to 1, and 360
            // wraps to 0.
            int dirId = (int) Math.round((direction % 360) / 45);
            return windDirections[dirId];
        } catch (NumberFormatException e) {
            return value;
        }
    }

    public DataField() {
    }

    public DataField(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Integer getFieldPriority(String name) {
        Integer prio = prioMap.get(name);
        return (prio != null) ? prio : 1000;
    }

    public Integer getFieldPriority() {
        return getFieldPriority(name);
    }

    public boolean isReasonable() {
        return isReasonable(name, value);
    }

    /**
     * Each known field is checked by parsing its value, and a failed parse is logged and gives
     * false.
     */
    public static boolean isReasonable(String name, String value) {
        boolean result = true;
        if (HUMIDITY.equals(name)) {
            try {
                int humidity = Integer.parseInt(value);
                // Humidity must be a whole number from 1 to 100. "0" is rejected by the range, and
                // "55.5" is rejected because parseInt fails.
                return (humidity > 0 && humidity <= 100);
            } catch (NumberFormatException nfe) {
                Log.w("soldaria", "Humidity value '" + value + "' not a number", nfe);
                return false;
            }
        } else if (TEMPERATURE.equals(name)) {
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException nfe) {
                Log.w("soldaria", "Temperature value '" + value + "' not a number (Double)", nfe);
                return false;
            }
        } else if (WIND_DIRECTION.equals(name)) {
            try {
                double windDirection = Double.parseDouble(value);
                // Both 0 and 360 are accepted.
                return (windDirection >= 0 && windDirection <= 360) ? true : false;
            } catch (NumberFormatException nfe) {
                Log.w("soldaria", "Wind direction value '" + value + "' not a number", nfe);
                return false;
            }
        } else if (RAIN_TOTAL.equals(name)) {
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException nfe) {
                Log.w("soldaria", "Rain total value '" + value + "' not a number (Double)", nfe);
                return false;
            }
        } else if (RAIN_RATE.equals(name)) {
            try {
                Double.parseDouble(value);
            } catch (NumberFormatException nfe) {
                Log.w("soldaria", "Rain rate value '" + value + "' not a number (Double)", nfe);
                return false;
            }
        }

        // Wind average, wind gust and unrecognized names reach this point unchecked and count as
        // reasonable.
        return result;
    }

    public static Parcelable.Creator<DataField> CREATOR = new Parcelable.Creator<DataField>() {
        @Override
        public DataField createFromParcel(Parcel source) {
            // Reads the name and then the value, the same order writeToParcel writes them; Java
            // evaluates constructor arguments left to right.
            return new DataField(source.readString(), source.readString());
        }

        @Override
        public DataField[] newArray(int size) {
            return new DataField[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public int getType() {
        return getTypeByName(name);
    }

    /**
     * A Guava predicate for filtering raw field names by type. With type 0 it matches every name
     * that getTypeByName does not recognize, including null.
     */
    public static final class NameIsTypePredicate implements Predicate<String> {
        private int type;

        public NameIsTypePredicate(int type) {
            this.type = type;
        }

        @Override
        public boolean apply(String rawName) {
            return getTypeByName(rawName) == type;
        }
    }

    /**
     * Returns 0 for null or unrecognized names, a code that no TYPE_ constant uses.
     */
    public static int getTypeByName(String name) {
        if (HUMIDITY.equals(name)) {
            return TYPE_HUMIDITY;
        } else if (TEMPERATURE.equals(name)) {
            return TYPE_TEMPERATURE;
        } else if (WIND_AVG.equals(name)) {
            return TYPE_WIND_AVG;
        } else if (WIND_GUST.equals(name)) {
            return TYPE_WIND_GUST;
        } else if (WIND_DIRECTION.equals(name)) {
            return TYPE_WIND_DIRECTION;
        } else if (RAIN_RATE.equals(name)) {
            return TYPE_RAIN_RATE;
        } else if (RAIN_TOTAL.equals(name)) {
            return TYPE_RAIN_TOTAL;
        } else {
            return 0;
        }
    }

    /**
     * The inverse of getTypeByName for the seven type codes; any other code gives null.
     */
    public static String getNameByType(int type) {
        switch (type) {
        case DataField.TYPE_TEMPERATURE:
            return DataField.TEMPERATURE;
        case DataField.TYPE_HUMIDITY:
            return DataField.HUMIDITY;
        case DataField.TYPE_WIND_AVG:
            return DataField.WIND_AVG;
        case DataField.TYPE_WIND_GUST:
            return DataField.WIND_GUST;
        case DataField.TYPE_WIND_DIRECTION:
            return DataField.WIND_DIRECTION;
        case DataField.TYPE_RAIN_TOTAL:
            return DataField.RAIN_TOTAL;
        case DataField.TYPE_RAIN_RATE:
            return DataField.RAIN_RATE;
        default:
            return null;
        }
    }
}
