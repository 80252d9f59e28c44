/*
 * Builds a tutorial page from a caller-chosen layout and, when asked, appends a table of contents
 * listing every page of the hosting TutorialActivity. Each entry shows a page's toString, which is
 * its title. Tapping an entry moves the activity's pager to that page's position. The pager and
 * page list are the activity's own objects, so entry order matches pager order.
 */
package org.soldaria.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;

import org.soldaria.R;
import org.soldaria.Typefaces;

public class TableOfContentsPageFragment extends SherlockFragment {

    private static final String ARG_TITLE = "title";
    private static final String LAYOUT_ID = "layoutId";

    private static final String SHOW_TABLE_OF_CONTENTS = "showToc";

    /**
     * Both references are set in onCreateView and are read later by the entry click listeners.
     */
    private ViewPager mPager;
    private ArrayList<Fragment> mTutorialPages;

    public static TableOfContentsPageFragment newInstance(String title, int layoutId, boolean showTableOfContents) {

        TableOfContentsPageFragment f = new TableOfContentsPageFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putInt(LAYOUT_ID, layoutId);
        args.putBoolean(SHOW_TABLE_OF_CONTENTS, showTableOfContents);

        f.setArguments(args);

        return f;
    }

    /**
     * The host must be TutorialActivity, or the cast throws ClassCastException. Pager and page
     * list are fetched here, not when attached: a restored fragment is attached before the
     * activity has set them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        TutorialActivity tutorialActivity = (TutorialActivity) getActivity();
        mPager = tutorialActivity.getPager();
        mTutorialPages = tutorialActivity.getPages();

        View layout = inflater.inflate(getArguments().getInt(LAYOUT_ID), null);
        // Defaults to false when the argument is missing; the page is then only the inflated
        // layout.
        boolean showToc = getArguments().getBoolean(SHOW_TABLE_OF_CONTENTS, false);
        if (showToc) {

            TextView introductionText = (TextView) layout.findViewById(R.id.introductionText);
            Typefaces.setInAppTypeface(getActivity(), introductionText);

            // The chosen layout must contain tocLayout whenever showToc is true; otherwise list is
            // null and addView throws.
            final LinearLayout list = (LinearLayout)layout.findViewById(R.id.tocLayout);

            for (int i = 0; i < mTutorialPages.size(); i++) {

                View vi = inflater.inflate(R.layout.tutorial_table_of_contents_item, null);
                TextView text = (TextView) vi.findViewById(R.id.text1);
                text.setText(mTutorialPages.get(i).toString());
                Typefaces.setInAppTypeface(getActivity(), text);

                // Position i is copied to a final local so the anonymous listener can capture it.
                // With the activity's page list, index 0 is this introduction page itself.
                final int index = i;
                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(index);
                    }
                });

                list.addView(vi);
            }
        }

        return layout;
    }

    @Override
    public String toString() {
        return getArguments().getString(ARG_TITLE);
    }

}
