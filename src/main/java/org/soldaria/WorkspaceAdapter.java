/*
 * Feeds a ViewPager from an in-memory list of fragments. FragmentPagerAdapter keeps created
 * fragments in the FragmentManager under tags built by makeFragmentName, so clear,
 * notifyDataSetChanged, getFragment and getItemIdFromWorkspace find the live fragments through
 * those tags, not through the list. pagerId must equal the pager's view id, or no tag will match.
 */
package org.soldaria;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

import org.soldaria.fragments.EntityTableFragment;

public class WorkspaceAdapter extends FragmentPagerAdapter {

	private FragmentManager fm;

	private final int pagerId;

	private ArrayList<Fragment> workspaces;

	public WorkspaceAdapter(FragmentManager fm, int pagerId) {
		super(fm);
		this.fm = fm;
		this.pagerId = pagerId;
		workspaces = new ArrayList<Fragment>();
	}

	public void add(Fragment f) {
		Log.d("soldaria", "Adding fragment " + f);
		workspaces.add(f);
	}

	/**
	 * The tagged fragments are removed before the list is emptied; otherwise the pager would find
	 * them by tag and reattach them at the same positions in place of new ones.
	 */
	public void clear() {
		/*
		 * Remove all fragments from the manager
		 */
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < workspaces.size(); i++) {
			String name = makeFragmentName(pagerId, i);
			Fragment f = fm.findFragmentByTag(name);
			if (f != null) {
				ft.remove(f);
			}
		}
		ft.commit();
		workspaces.clear();
	}

	@Override
	public Fragment getItem(int position) {
		return workspaces.get(position);
	}

	@Override
	public int getCount() {
		return workspaces.size();
	}

	public String getTitle(int position) {
		return getItem(position).toString();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return getItem(position).toString();
	}

	/**
	 * Only device, group and sensor types are looked up. Any other type, or a fragment that throws
	 * IllegalStateException because it is not attached, yields null.
	 */
	public Pair<Integer, Integer> getItemIdFromWorkspace(int workspaceIndex, View v, int itemTypeId, boolean isLeft) {
		Pair<Integer, Integer> itemId = null;
		switch (itemTypeId) {
		case Constants.ITEM_TYPE_DEVICE:
		case Constants.ITEM_TYPE_GROUP:
		case Constants.ITEM_TYPE_SENSOR:
			EntityTableFragment fragment = ((EntityTableFragment) fm
					.findFragmentByTag(makeFragmentName(pagerId, workspaceIndex)));
			// The fragment may not be attached, which results in an
			// IllegalStateException
			try {
				itemId = fragment.getIdAndPositionForView(v, isLeft);
			} catch (IllegalStateException e) {
				// No item id when the fragment is not attached
			}
			break;
		}
		return itemId;
	}

	/**
	 * Every fragment found by tag is cast to FragmentRedrawable and redrawn before the base class
	 * is told that the data changed.
	 */
	@Override
	public void notifyDataSetChanged() {
		for (int i = 0; i < getCount(); i++) {
			String name = makeFragmentName(pagerId, i);
			FragmentRedrawable redrawable = (FragmentRedrawable) fm.findFragmentByTag(name);
			if (redrawable != null) {
				redrawable.onRedraw();
			}
		}
		super.notifyDataSetChanged();
	}

	public Fragment getFragment(int index) {
		return fm.findFragmentByTag(makeFragmentName(pagerId, index));
	}

	/**
	 * This is the fragment tag used by ViewPager when using FragmentPagerAdapter.
	 */
	private static String makeFragmentName(int viewId, int index) {
		// For example, pager id 7 and index 2 give "android:switcher:7:2".
		return "android:switcher:" + viewId + ":" + index;
	}

}
