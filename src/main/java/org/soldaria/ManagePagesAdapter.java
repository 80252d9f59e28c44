/*
 * Backs an editable list of pages in which each row shows a page name, a selection box and up and
 * down buttons. Checked pages are kept in one set shared by every row's listener, and each change
 * tells the parent handler whether remove (one or more checked) and rename (exactly one checked)
 * should be enabled. Moving a row swaps its weight with its neighbour's, re-sorts the list by
 * weight and saves the new order through the data store. Remove and rename also go through the
 * store and then reload the whole list from it.
 */
package org.soldaria;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class ManagePagesAdapter extends ArrayAdapter<Page> {

	public interface ParentHandler {
		public void setRemoveButtonEnabled(boolean enabled);
		public void setRenameButtonEnabled(boolean enabled);
	}

	/**
	 * Orders pages by ascending weight, so the lowest weight comes first.
	 */
	public static class WeighComparator implements Comparator<Page> {
		@Override
		public int compare(Page lhs, Page rhs) {
			return lhs.getWeight().compareTo(rhs.getWeight());
		}
	}

	private static final WeighComparator COMPARATOR = new WeighComparator();

	private Context context;
	private List<Page> mPages;
	private final ParentHandler mParent;
	private final SoldaRiaData mDb;
	/**
	 * Pages checked across all rows; its size drives the parent's remove and rename buttons.
	 */
	private HashSet<Page> mChecked = new HashSet<Page>();

	public ManagePagesAdapter(Context context,
			List<Page> pages, ParentHandler parent, SoldaRiaData db) {
		super(context, 0, pages);
		this.context = context;
		// Kept as the same list the adapter was built on, so refresh can refill it in place and
		// weighPages receives the current sorted order.
		this.mPages = pages;
		this.mParent = parent;
		this.mDb = db;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View lineView = convertView;
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lineView = vi.inflate(R.layout.manage_pages_listview_item, null);
		}

		// Captured as final so the listeners below act on the page this row shows now, not on a
		// page a recycled view showed before.
		final Page page = getItem(position);

		TextView txtName = (TextView)lineView.findViewById(R.id.txtName);

		CheckBox checkbox = (CheckBox)lineView.findViewById(R.id.chkSelect);
		ImageButton btnDown = (ImageButton)lineView.findViewById(R.id.imgBtnDown);
		ImageButton btnUp = (ImageButton)lineView.findViewById(R.id.imgBtnUp);

		// The box is cleared before the listener is bound to this row's page: if it was checked, the
		// listener of the page it showed before fires, removing that page and updating the parent's
		// buttons.
		checkbox.setChecked(false);
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mChecked.add(page);
				} else {
					mChecked.remove(page);
				}
				mParent.setRemoveButtonEnabled(mChecked.size()>0);
				mParent.setRenameButtonEnabled(mChecked.size()==1);
			}
		});
		btnDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is looked up at click time because sorting may have moved the page
				// since the row was bound. Example: weights 1, 2, 3 and the first page is moved
				// down; it swaps with the second to give 2, 1, 3, the sort makes it second, and
				// the order is saved.
				int position = getPosition(page);
				if (position!=getCount()-1) {
					Page switcher = getItem(position+1);
					int buf = switcher.getWeight();
					switcher.setWeight(page.getWeight());
					page.setWeight(buf);
					weigh();
					mDb.weighPages(mPages);
				}
			}
		});
		btnUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = getPosition(page);
				// The top row has no neighbour above, so a click on it does nothing.
				if (position!=0) {
					Page switcher = getItem(position-1);
					int buf = switcher.getWeight();
					switcher.setWeight(page.getWeight());
					page.setWeight(buf);
					weigh();
					mDb.weighPages(mPages);
				}
			}
		});

		txtName.setText(page.getName());

		return lineView;
	}
	
	/**
	 * Sorts the backing list by weight and redraws; it does not save the order.
	 */
	public void weigh() {
		sort(COMPARATOR);
		notifyDataSetChanged();
	}
	
	/**
	 * Clears and refills the shared list from the store, so the earlier page objects are replaced
	 * by the store's.
	 */
	public void refresh() {
		mPages.clear();
		mPages.addAll(mDb.getPages());
		notifyDataSetChanged();
	}

	/**
	 * Returns the last page met while iterating the set, or null when nothing is checked; with
	 * exactly one checked page, as the rename button requires, that is the checked page.
	 */
	public Page getChecked() {
		Log.d("soldaria", "mcheckrf " + mChecked.size());
		Page p=null;
		for(Page page : mChecked) {
			Log.d("soldaria", "Found page " + page);
			p = page;
		}
		return p;
	}
	
	/**
	 * Deletes each checked page from the store, then empties the set before reloading so no
	 * removed page stays selected.
	 */
	public void removeChecked() {
		for(Page page : mChecked) {
			mDb.removePage(page);
		}
		mChecked.clear();
		refresh();
	}

	public void renameChecked(Page page, String newName) {
		mDb.renamePage(page, newName);
		refresh();
	}
}
