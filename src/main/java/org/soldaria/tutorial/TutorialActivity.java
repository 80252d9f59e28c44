/*
 * Hosts the tutorial. It builds an ordered list of page fragments, shows them in a swipeable pager
 * with a title indicator, and mirrors the same list in an action bar drop-down. A page's list
 * position is also its pager position, its drop-down position and its table-of-contents position.
 * Choosing an entry in either place therefore moves the pager, and a page change updates the
 * drop-down. The pager and list are exposed to the table-of-contents page, and the back key can
 * send the user to AuthorizeActivity.
 */
package org.soldaria.tutorial;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;

import org.soldaria.R;
import org.soldaria.activities.AuthorizeActivity;

public class TutorialActivity extends SherlockFragmentActivity {

    private ActionBar mActionBar;

    private TutorialPageAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Only filled in onCreate, so getPages returns null before then.
     */
    private ArrayList<Fragment> mTutorialPages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.tutorial);

        mActionBar = getSupportActionBar();
        mActionBar.setHomeButtonEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        mTutorialPages = new ArrayList<Fragment>();

        // The page number is passed as a format argument to each title string, so "1" through "11"
        // follow the add order. Inserting a page means renumbering the ones after it.
        mTutorialPages.add(TableOfContentsPageFragment.newInstance(
                getString(R.string.tutorial_page_t_introduction, "1"), R.layout.tutorial_page_introduction, true));
        // Text ids and string ids pair up by index: text1 gets the first string, text2 the second,
        // and image1 gets the single drawable.
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_tellstick, "2"),
                new int[] {R.id.text1, R.id.text2},
                new int[] {R.string.tutorial_text_tellstick_text1, R.string.tutorial_text_tellstick_text2},
                new int[] {R.id.image1},
                new int[] {R.drawable.tutorial_tellstick_net}));
        // Empty image arrays make the image loop in SimpleLayoutPageFragment run zero times, so no
        // image is shown.
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_telldus_live, "3"),
                new int[] {R.id.text1},
                new int[] {R.string.tutorial_text_tellduslive_text1},
                new int[] {},
                new int[] {}));
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_authorize, "4"),
                new int[] {R.id.text1},
                new int[] {R.string.tutorial_text_authorize_text1},
                new int[] {},
                new int[] {}));
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_pages, "5"),
                new int[] {R.id.text1, R.id.text2},
                new int[] {R.string.tutorial_text_pages_text1, R.string.tutorial_text_pages_text2},
                new int[] {R.id.image3},
                new int[] {R.drawable.tutorial_context_menu}));
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_floorplan, "6"),
                new int[] {R.id.text1, R.id.text2, R.id.text3},
                new int[] {R.string.tutorial_text_floorplan_text1, R.string.tutorial_text_floorplan_text2, R.string.tutorial_text_floorplan_text3},
                new int[] {},
                new int[] {}));
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_scheduler, "7"),
                new int[] {R.id.text1},
                new int[] {R.string.tutorial_text_scheduler_text1},
                new int[] {},
                new int[] {}));
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_monitoring, "8"),
                new int[] {R.id.text1},
                new int[] {R.string.tutorial_text_monitoring_text1},
                new int[] {},
                new int[] {}));
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_locale, "9"),
                new int[] {R.id.text1, R.id.text2, R.id.text3},
                new int[] {R.string.tutorial_text_locale_text1, R.string.tutorial_text_locale_text2, R.string.tutorial_text_locale_text3},
                new int[] {},
                new int[] {}));
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_tasker, "10"),
                new int[] {R.id.text1, R.id.text2},
                new int[] {R.string.tutorial_text_tasker_text1, R.string.tutorial_text_tasker_text2},
                new int[] {},
                new int[] {}));
        mTutorialPages.add(SimpleLayoutPageFragment.newInstance(
                getString(R.string.tutorial_page_t_nfc, "11"),
                new int[] {R.id.text1, R.id.text2, R.id.text3},
                new int[] {R.string.tutorial_text_nfc_text1, R.string.tutorial_text_nfc_text2, R.string.tutorial_text_nfc_text3},
                new int[] {R.id.image1},
                new int[] {R.drawable.nfc_tags}));

        mPager = (ViewPager)findViewById(R.id.pager);
        mAdapter = new TutorialPageAdapter(getSupportFragmentManager());
        mAdapter.add(mTutorialPages);
        mPager.setAdapter(mAdapter);

        final TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
        titleIndicator.setViewPager(mPager);

        // ArrayAdapter renders each item with toString, which is why every page fragment returns
        // its title there.
        ArrayAdapter<Fragment> listAdapter = new ArrayAdapter<Fragment>(this,
                android.R.layout.simple_list_item_1,
                mTutorialPages);
        listAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        mActionBar.setListNavigationCallbacks(listAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // The drop-down position equals the pager position, since both come from
                // mTutorialPages. Returning true marks the selection as handled.
                mPager.setCurrentItem(itemPosition);
                return true;
            }
        });
        // List mode must be set for the drop-down registered above to appear in the action bar.
        mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

        // Setup listener for when page is changed, so we can update the
        // navigation list selection
        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the drop-down on the page the pager now shows. The listener is set on the
                // indicator, which was attached to the pager above.
                mActionBar.setSelectedNavigationItem(position);
            }

            @Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Returns the live pager and list, not copies. TableOfContentsPageFragment reads them in
     * onCreateView, which needs this activity's onCreate to have assigned them first.
     */
    public ViewPager getPager() {
        return mPager;
    }

    public ArrayList<Fragment> getPages() {
        return mTutorialPages;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Without the return_to_authorize extra, every key, back included, gets the default
        // handling.
        if (!getIntent().getBooleanExtra("return_to_authorize", false)) {
            return super.onKeyDown(keyCode, event);
        }

        // A repeat count of zero means only the first press of back acts, not the auto-repeats
        // while the key is held.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            // Tutorial was opened with "return_to_authorize": the back
            // button returns to AuthorizeActivity.
            Intent i = new Intent(this, AuthorizeActivity.class);
            // NO_HISTORY keeps AuthorizeActivity out of the back stack once the user leaves it.
            // Returning true without calling super skips the default back handling, so this
            // activity is not finished here and stays beneath it.
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(i);

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home button, enabled in onCreate, closes the tutorial. Any other
                // item also returns true, so it is reported as handled.
                finish();
                break;
        }
        return true;
    }

}
