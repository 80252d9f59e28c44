/*
 * A dialog fragment with a title and an OK button. OK has no listener, so pressing it only closes
 * the dialog.
 */
package org.soldaria.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import org.soldaria.R;

/**
 * The dialog for filling a custom table page with entities.
 */
public class SelectEntitiesFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.fill_page_with_entities)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
