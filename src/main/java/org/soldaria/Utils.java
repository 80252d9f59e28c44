/*
 * Static helpers: path slash normalisation, splitting entities into table rows, showing the
 * change-log dialog, mapping condition field names to types, and logging or toasting errors from
 * exceptions that produce their own message text.
 */
package org.soldaria;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.soldaria.exceptions.StringedException;
import org.soldaria.telldus.Condition;

/**
 * Some utilities
 */
public class Utils {

	/**
	 * Adds a missing leading slash as well as a missing trailing one: "api" becomes "/api/", while
	 * "/api/" comes back unchanged; null and "" are returned as given.
	 */
	public static String ensureTrailingSlash(String str) {
		if (str == null || str.length() == 0) {
			return str;
		}
		StringBuilder retval = new StringBuilder();
		if (str.charAt(0) != '/') {
			retval.append("/");
		}
		retval.append(str);
		if (str.charAt(str.length()-1) != '/') {
			retval.append("/");
		}
		return retval.toString();
	}

	/**
	 * Counter i marks the slot within the current row and runs from 1 to nbColumns, and a new row
	 * starts whenever it is 1. Five elements in 3 columns give [a,b,c] and [d,e]; nbColumns of 1
	 * or less puts one element in each row.
	 */
	public static List<List<MatrixEntity>> flatToTable(Collection<MatrixEntity> elements, int nbColumns) {
		List<List<MatrixEntity>> retval = new ArrayList<List<MatrixEntity>>();
		int i = 1;
		List<MatrixEntity> current = null;
		for (MatrixEntity element : elements) {
			if (i == 1) {
				current = new ArrayList<MatrixEntity>();
				retval.add(current);
			}
			current.add(element);
			if (i >= nbColumns) {
				i = 1;
			} else {
				i ++;
			}
		}
		return retval;
	}

	public static void forceShowChangesDialog(Context context) {
		ChangeLog cl = new ChangeLog(context);
		cl.getFullLogDialog().show();
	}

	/**
	 * Unlike forceShowChangesDialog, this shows the dialog only when ChangeLog reports that it
	 * should be shown.
	 */
	public static void showChangesDialog(Context context) {
		ChangeLog cl = new ChangeLog(context);
		if (cl.isDialogToBeShown()) {
			 cl.getFullLogDialog().show();
		}
	}

	public static int getFieldTypeByName(String name) {
		// "humidity" and "temp" compare as doubles; anything else, including null, is unknown.
		return "humidity".equals(name) || "temp".equals(name) ? Condition.TYPE_DOUBLE : Condition.TYPE_UNKNOWN;
	}

	/**
	 * Both handleExceptionSilent and handleExceptionGetToast log e, so one call writes the error
	 * to the log twice before the toast appears.
	 */
	public static void handleExceptionToastOnMainThread(final Context context, final StringedException e) {
		handleExceptionSilent(e);
		String toastMessage = handleExceptionGetToast(context, e);
		handleExceptionLaterToast(context, toastMessage);
	}

	public static String handleExceptionGetToast(Context context, StringedException e) {
		Log.e("soldaria", "Error communicating with Telldus Live!", e);
		// The toast text comes from the exception itself, resolved against the given context.
		return e.getString(context);
	}

	public static void handleExceptionLaterToast(Context context, String toast) {
		Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
	}

	public static void handleExceptionSilent(StringedException e) {
		Log.e("soldaria", "Error communicating with Telldus Live!", e);
	}

}
