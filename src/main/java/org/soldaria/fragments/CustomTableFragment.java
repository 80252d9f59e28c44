/*
 * Placeholder page that shows a centred, tappable prompt; a tap opens SelectEntitiesFragment as a
 * dialog under the tag "selectEntities". Its page id and title live in the arguments bundle
 * written by newInstance, and redraw requests are accepted but change nothing.
 */
package org.soldaria.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import org.soldaria.FragmentRedrawable;
import org.soldaria.R;
import org.soldaria.Typefaces;

public class CustomTableFragment extends SherlockFragment implements IdentifiableFragment, FragmentRedrawable {
	protected static final String ARG_TITLE = "title";
	protected static final String ARG_ID = "pageId";

	public static CustomTableFragment newInstance(int id, String title, int foreignId) {
		CustomTableFragment f = new CustomTableFragment();

		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putInt(ARG_ID, id);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tv = new TextView(getActivity());
		tv.setText(R.string.fill_page_with_entities);
		Typefaces.setInAppTypeface(getActivity(), tv);
		tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectEntitiesFragment sef = new SelectEntitiesFragment();
				sef.show(getActivity().getSupportFragmentManager(), "selectEntities");
			}
		});
		return tv;
	}
	
	@Override
	public int getPageId() {
		// getArguments returns null unless arguments were set, so the fragment must be built
		// through newInstance.
		return getArguments().getInt(ARG_ID);
	}
	
	@Override
	public String toString() {
		return getArguments().getString(ARG_TITLE);
	}

	@Override
	public void onRedraw() {
	}
}
