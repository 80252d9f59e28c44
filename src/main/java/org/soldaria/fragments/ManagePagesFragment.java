/*
 * Shows the list of pages and lets the user add, remove and rename them. onCreateView loads the
 * pages from SoldaRiaData, runs weighPages on them and gives them to a ManagePagesAdapter. The
 * adapter also gets the same database handle and this fragment as its ParentHandler, so it can
 * switch the remove and rename buttons on and off. Each button opens a dialog. Removing and
 * renaming are left to the adapter. Adding goes through the database first and then updates the
 * adapter.
 */
package org.soldaria.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.soldaria.Constants;
import org.soldaria.ManagePagesAdapter;
import org.soldaria.Page;
import org.soldaria.R;
import org.soldaria.SoldaRiaData;
import org.soldaria.telldus.IdentifiableElement;

public class ManagePagesFragment extends Fragment implements
		ManagePagesAdapter.ParentHandler {
	/**
	 * Kept as a field so the list stays reachable after onCreateView returns.
	 */
	private ListView mListView;
	/**
	 * The remove and rename buttons are fields because the ParentHandler callbacks below enable
	 * and disable them after the view is built.
	 */
	private Button mRemovePages;
	private Button mRenamePage;
	private ManagePagesAdapter mAdapter;
	/**
	 * One handle, created in onCreateView, shared between this fragment's dialogs and the adapter.
	 */
	private SoldaRiaData mDb;

	public static ManagePagesFragment newInstance() {
		return new ManagePagesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.manage_pages, null);
		// Built once per view and marked final so the add dialog can reuse it. Each entry pairs a
		// PAGE_TYPES key (the type id) with the label from the string resource it maps to. The
		// spinner order follows the map's iteration order.
		final ArrayList<IdentifiableElement> pageTypes = new ArrayList<IdentifiableElement>();
		for (Map.Entry<Integer, Integer> entry : Constants.PAGE_TYPES.entrySet()) {
			pageTypes.add(new IdentifiableElement(entry.getKey(), getString(entry.getValue())));
		}
		mListView = (ListView) v.findViewById(R.id.list);
		mDb = new SoldaRiaData(getActivity());
		// The same List object is given to the adapter, after weighPages has been run on it.
		final List<Page> pages = mDb.getPages();
		mDb.weighPages(pages);
		mAdapter = new ManagePagesAdapter(getActivity(), pages, this, mDb);
		mListView.setAdapter(mAdapter);
		Button addPage = (Button) v.findViewById(R.id.btnAddPage);
		mRemovePages = (Button) v.findViewById(R.id.btnRemovePages);
		mRenamePage = (Button) v.findViewById(R.id.btnRenamePage);
		mRemovePages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
				// The title fills the confirm_remove format with the selected_pages string, so it
				// names the checked pages as a group rather than each one.
				b.setTitle(getActivity().getString(R.string.confirm_remove, getActivity().getString(R.string.selected_pages)));
				b.setMessage(R.string.remove_pages_description);
				b.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removal happens only on the positive button. Which pages count as
						// checked is decided by the adapter.
						mAdapter.removeChecked();
						dialog.dismiss();
					}
				});
				b.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
			}
		});
		addPage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Dialog d = new Dialog(getActivity());
				d.setTitle(R.string.add_page);
				d.setContentView(R.layout.manage_pages_add);
				final EditText editName = (EditText) d
						.findViewById(R.id.editName);
				final Spinner spinnerPageType = (Spinner) d
						.findViewById(R.id.spinnerPageType);
				ArrayAdapter<IdentifiableElement> adapter = 
						new ArrayAdapter<IdentifiableElement>(
						getActivity(), android.R.layout.simple_spinner_item,
						pageTypes);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerPageType.setAdapter(adapter);
				Button btnAdd = (Button) d.findViewById(R.id.btnAdd);
				Button btnCancel = (Button) d.findViewById(R.id.btnCancel);
				btnCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						d.dismiss();
					}
				});
				btnAdd.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// createPage receives the name as typed, which may be empty, and the id of
						// the chosen page type.
						Page page = mDb.createPage(editName.getText().toString(), ((IdentifiableElement) spinnerPageType
								.getSelectedItem()).getId());
						// A null result means nothing was stored, so the dialog closes without
						// touching the list.
						if(page == null) { // page was not created
							d.dismiss();
							return;
						}
						mAdapter.add(page);
						mAdapter.notifyDataSetChanged();
						// Copies every adapter item, in display order, into a new list so
						// weighPages sees the new page together with the existing ones.
						ArrayList<Page> pages = new ArrayList<Page>();
						for(int i = 0; i < mAdapter.getCount(); i++) {
							pages.add(mAdapter.getItem(i));
						}
						mDb.weighPages(pages);
						d.dismiss();
					}
				});
				d.show();
			}
		});
		mRenamePage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText input = new EditText(getActivity());
				input.setHint(getActivity().getString(R.string.new_name));
				// The checked page is read when the dialog opens, not when Ok is pressed, and that
				// same object is passed to renameChecked.
				final Page page = mAdapter.getChecked();
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.change_name_page)
						.setView(input)
						.setPositiveButton("Ok",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										mAdapter.renameChecked(page, input.getText().toString());
										dialog.dismiss();
									}
								})
						.setNegativeButton("Cancel", null).show();
			}
		});
		return v;
	}

	@Override
	public void setRemoveButtonEnabled(boolean enabled) {
		mRemovePages.setEnabled(enabled);
	}

	@Override
	public void setRenameButtonEnabled(boolean enabled) {
		mRenamePage.setEnabled(enabled);
	}
}
