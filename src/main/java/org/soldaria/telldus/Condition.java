/*
 * Threshold comparisons on values given as strings. There are three condition codes, each with a
 * symbol, a label resource and an entry in the selection list, plus a check that parses both
 * strings as the chosen type and compares them. Only TYPE_DOUBLE yields comparable values; other
 * types and unparsable strings make getComparables return null.
 */
package org.soldaria.telldus;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.soldaria.Pair;
import org.soldaria.R;

public class Condition {
    
    public static final int LESS_THAN = 1;
    public static final int GREATER_THAN = 2;
    public static final int EQUALS = 3;
    
    /**
     * getConditions lists the choices in this array's order.
     */
    public static final int[] ALL_ARRAY = new int[] {LESS_THAN, GREATER_THAN, EQUALS};
    
    public static String getConditionSymbol(int condition) {
        switch (condition) {
        case LESS_THAN:
            return "<";
        case GREATER_THAN:
            return ">";
        case EQUALS:
            return "=";
        default:
            // Unknown codes give an empty symbol instead of failing.
            return "";
        }
    }
    
    public static final int TYPE_UNKNOWN = 1;
    public static final int TYPE_DOUBLE = 2;

    /**
     * Example: LESS_THAN with TYPE_DOUBLE on "21.5" and "22" parses to 21.5 and 22.0; compareTo
     * returns a negative number, so the result is true. An unknown condition code gives false.
     */
    public static boolean isSatistifed(int condition, int type, String sourceValue, String compareValue) {
        Pair<Comparable, Comparable> pair = getComparables(type, sourceValue, compareValue);
        boolean result;
        switch (condition) {
        case LESS_THAN:
            result = (pair.first.compareTo(pair.second) < 0);
            break;
        case GREATER_THAN:
            result = (pair.first.compareTo(pair.second) > 0);
            break;
        case EQUALS:
            result = (pair.first.compareTo(pair.second) == 0);
            break;
        default:
            result = false;
            break;
        }
        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Pair<Comparable, Comparable> getComparables(int type, String sourceValue, String compareValue) {
        Pair<Comparable, Comparable> pair;
        switch (type) {
        case TYPE_DOUBLE:
            try {
                // Double.compareTo places NaN above every other value and -0.0 below 0.0, so
                // EQUALS differs from == for those values.
                pair = new Pair<Comparable, Comparable>(Double.valueOf(sourceValue), Double.valueOf(compareValue) );
                // The break in the try and the break in the catch each leave the switch, so
                // neither falls into the TYPE_UNKNOWN case.
                break;
            } catch (NumberFormatException e) {
                Log.e("soldaria", "Value or threshold value is not of type Double. Got " + sourceValue + " and " + compareValue);
                pair = null;
                break;
            }

        case TYPE_UNKNOWN:
        default:
            pair = null;
            break;
        }
        return pair;
    }

    public static int getTextResourceId(int condition) {
        switch (condition) {
        case LESS_THAN:
            return R.string.condition_less_than;
        case GREATER_THAN:
            return R.string.condition_greater_than;
        case EQUALS:
            return R.string.condition_equals;
        default:
            return R.string.condition_unknown;
        }
    }

    /**
     * Each id is a condition code and each label is its localized text, in ALL_ARRAY order.
     */
    public static List<IdentifiableElement> getConditions(Context context) {
        List<IdentifiableElement> conditions = new ArrayList<IdentifiableElement>();
        for (int i : Condition.ALL_ARRAY) {
            conditions.add(new IdentifiableElement(i, context.getString(Condition.getTextResourceId(i))));
            
        }
        return conditions;
    }
}
