package org.soldaria.telldus;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.soldaria.R;

/**
 * Methods supported by Tellcore.
 * All methods belong to the same bitmask,
 * which means
 * that every method can be identified with a unique integer which
 * is a power of two. For instance 1, 2, 4, 8, 16 etc.
 *
 */
public class Methods {
    /**
     * Turns on the device or group
     */
    public static final int TELLSTICK_TURNON = 1;

    /**
     * Turns off the device or group
     */
    public static final int TELLSTICK_TURNOFF = 2;

    /**
     * Sends a bell command
     */
    public static final int TELLSTICK_BELL = 4;

    /**
     * Toggles between turn on and turn off
     */
    public static final int TELLSTICK_TOGGLE = 8;

    /**
     * Sets a device to a specified dimmlevel
     */
    public static final int TELLSTICK_DIM = 16;

    /**
     * Learns a device
     */
    public static final int TELLSTICK_LEARN = 32;

    /**
     * Executes the last known command for a device
     */
    public static final int TELLSTICK_EXECUTE = 64;

    /**
     * Sends an up command to a device
     */
    public static final int TELLSTICK_UP = 128;

    /**
     * Sends a down command to a device
     */
    public static final int TELLSTICK_DOWN = 256;

    /**
     * Stops all commands for the device
     */
    public static final int TELLSTICK_STOP = 512;

    /**
     * Last supported method
     */
    public static final int MAX_METHOD = 512;

    /**
     * The "all" bitmask
     */
    public static final int ALL = 1023; // 2^(numberOfBitsInBitmask = 10) - 1

    /**
     * Returns the resource id of the text which names this method
     */
    public static int getTextResourceId(int method) {
        // Unknown values and combined bitmasks such as 3 fall through to method_unknown.
        switch (method) {
        case Methods.TELLSTICK_TURNON:
            return R.string.method_on;
        case Methods.TELLSTICK_TURNOFF:
            return R.string.method_off;
        case Methods.TELLSTICK_BELL:
            return R.string.method_bell;
        case Methods.TELLSTICK_EXECUTE:
            return R.string.method_execute;
        case Methods.TELLSTICK_LEARN:
            return R.string.method_learn;
        case Methods.TELLSTICK_STOP:
            return R.string.method_stop;
        case Methods.TELLSTICK_TOGGLE:
            return R.string.method_toggle;
        case Methods.TELLSTICK_DIM:
            return R.string.method_dim;
        case Methods.TELLSTICK_UP:
            return R.string.method_up;
        case Methods.TELLSTICK_DOWN:
            return R.string.method_down;
        }
        return R.string.method_unknown; // Unknown
    }

    public static int getTextResourceIdRetrospective(int method) {
        // Past-tense wording, with the same mapping as getTextResourceId.
        switch (method) {
        case Methods.TELLSTICK_TURNON:
            return R.string.method_retro_on;
        case Methods.TELLSTICK_TURNOFF:
            return R.string.method_retro_off;
        case Methods.TELLSTICK_BELL:
            return R.string.method_retro_bell;
        case Methods.TELLSTICK_EXECUTE:
            return R.string.method_retro_execute;
        case Methods.TELLSTICK_LEARN:
            return R.string.method_retro_learn;
        case Methods.TELLSTICK_STOP:
            return R.string.method_retro_stop;
        case Methods.TELLSTICK_TOGGLE:
            return R.string.method_retro_toggle;
        case Methods.TELLSTICK_DIM:
            return R.string.method_retro_dim;
        case Methods.TELLSTICK_UP:
            return R.string.method_retro_up;
        case Methods.TELLSTICK_DOWN:
            return R.string.method_retro_down;
        }
        return R.string.method_retro_unknown; // Unknown
    }

    /**
     * Returns whether the given method can have a value or not.
     * If this method returned true then one can call
     * getMethodValueParameterName and
     * getMethodValueHelpTextResourceId
     * as well to retrieve more information about the value of this method.
     */
    public static boolean hasValue(int method) {
        // Only DIM carries a value.
        switch(method) {
        case TELLSTICK_DIM:
            return true;
        default:
            return false;
        }
    }

    /**
     * Returns the suffix to be used for the value of the given method
     * 
     * @return The suffix, or empty if N/A
     */
    public static String getMethodValueSuffix(int method) {
        // The suffix for DIM is "%". Every other method gets an empty string.
        switch (method) {
        case TELLSTICK_DIM:
            return "%";
        default:
            return "";
        }
    }

    /**
     * Some methods may take some "value" but it is not necessarily the same
     * value which is sent to the device. Some methods want the value converted
     * somehow.
     * 
     * @return the real method value, or 0 if N/A
     */
    public static int getRealMethodValue(Integer method, int methodVal) {
        // For DIM, a 0–255 level becomes a percent using float division. For example, 255 gives
        // 100 and 128 gives 50. A null method throws NullPointerException when the switch unboxes
        // it.
        switch (method) {
        case TELLSTICK_DIM:
            // For dim transform it to percent
            return Math.round((float) methodVal * 100 / 255);
        default:
            return 0;
        }
    }

    /**
     * Get supported methods for this device
     * 
     * @param supportedMethods bitmask of methods
     */
    public static List<IdentifiableElement> getSupportedMethods(
            int supportedMethods, Context context) {
        List<IdentifiableElement> methodList;
        methodList = new ArrayList<IdentifiableElement>();
        // The list follows the order of ALL_ARRAY, not bit order.
        for (int method : Methods.ALL_ARRAY) {
            if ((supportedMethods & method) > 0) {
                methodList.add(new IdentifiableElement(
                        method, context.getString(Methods.getTextResourceId(method))));
            }
        }
        return methodList;
    }

    /**
     * Certain methods needs to have their methodValue converted in some way. For
     * instance the TELLSTICK_DIM method needs a value between 0 and 255 and if
     * we want to exposet this to the user they probably want it between 0 and
     * 100. This method converts from the human accessible
     * format to the computer format.
     * 
     * @param method
     *            Method to run
     * @param humanReadableValue
     *            Something that a human can read and understand
     * @return a value which the underlying Telldus software can understand
     */
    public static int convertValue(int method, int humanReadableValue) {
        switch (method) {
        case Methods.TELLSTICK_DIM:
            // Percent to the 0–255 scale. For example, 100 gives 255 and 20 gives 51. Other
            // methods return the value unchanged.
            return (int) Math.round((double) humanReadableValue * 2.55);
        }
        return humanReadableValue;
    }

    /**
     * Returns true if the given methodsBitMask can be turned on/turned off
     *
     * @param methods bitmask of methods
     */
    public static boolean isTurnOnOffable(int methods) {
        // Both the TURNON bit and the TURNOFF bit must be set.
        return (methods & TELLSTICK_TURNON) > 0
                && (methods & TELLSTICK_TURNOFF) > 0;
    }

    /**
     * Returns true if the given methodsBitMask can send up and down commands
     *
     * @param iMethodsBitMask bitmask of methods
     */
    public static boolean isUpDownable(int iMethodsBitMask) {
        // Both the UP bit and the DOWN bit must be set.
        return (iMethodsBitMask & TELLSTICK_UP) > 0
                && (iMethodsBitMask & TELLSTICK_DOWN) > 0;
    }

    /**
     * Returns true if the given methodsBitMask can be dimmed
     * 
     * @param iMethodsBitMask bitmask of methods
     */
    public static boolean isDimmable(int iMethodsBitMask) {
        return (iMethodsBitMask & TELLSTICK_DIM) > 0;
    }

    /**
     * Returns true if the given methodsBitMask can send bell commands
     * 
     * @param methods bitmask of methods
     */
    public static boolean isBellable(int methods) {
        return (methods & TELLSTICK_BELL) > 0;
    }

    /**
     * Gets the resource id of a text which explains the
     * usage of the method value
     */
    public static int getMethodValueHelpTextResourceId(int method) {
        switch (method) {
        case TELLSTICK_DIM:
            return R.string.method_value_help_dim;
        }
        // Methods other than DIM get method_unknown.
        return R.string.method_unknown;
    }

    /**
     * Checks whether the given method and methodVal are valid or not.
     * Makes typing checks and behaviour checks.
     * 
     * @return true if valid
     */
    public static boolean isValidValue(int method, String methodVal) {
        // Every known method except DIM accepts any value, even null. Unknown methods and combined
        // bitmasks return false.
        switch (method) {
        case TELLSTICK_TURNON:
        case TELLSTICK_TURNOFF:
        case TELLSTICK_BELL:
        case TELLSTICK_TOGGLE:
        case TELLSTICK_EXECUTE:
        case TELLSTICK_LEARN:
        case TELLSTICK_STOP:
        case TELLSTICK_UP:
        case TELLSTICK_DOWN:
            return true;
        case TELLSTICK_DIM:
            try {
                // A null value also throws NumberFormatException here, so it is rejected.
                int dimValue = Integer.parseInt(methodVal);
                // Dimming only works between 0 and 100 percent!
                return dimValue >= 0 && dimValue <= 100;
            } catch (NumberFormatException nfe) {
                Log.w("soldaria", methodVal + " is not a valid value for method " + method);
                return false;
            }
        }
        return false;
    }

    /**
     * All methods as array
     */
    public static final int[] ALL_ARRAY = {
        TELLSTICK_BELL,
        TELLSTICK_DIM,
        TELLSTICK_DOWN,
        TELLSTICK_EXECUTE,
        TELLSTICK_LEARN,
        TELLSTICK_STOP,
        TELLSTICK_TOGGLE,
        TELLSTICK_TURNOFF,
        TELLSTICK_TURNON,
        TELLSTICK_UP
    };

    /**
     * Checks if the given method is a valid method (i.e. not "1024" and not
     * "513")
     * 
     * @param methodToCheck numeric method to check
     * @return true if it is valid
     */
    public static boolean isValidSingleMethod(int methodToCheck) {
        // This is an exact match against ALL_ARRAY. A method missing from ALL_ARRAY is rejected
        // here and is also left out of getSupportedMethods.
        for (int method : Methods.ALL_ARRAY) {
            if (methodToCheck == method) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the name of the parameter to be used to send the method value
     * when sending the method
     */
    public static String getMethodValueParameterName(int method) {
        // Returns null for methods without a value, so callers should check hasValue first.
        switch (method) {
        case TELLSTICK_DIM:
            return "level";
        }
        return null;
    }
}
