/*
 * Drives the workspace, tutorial and settings screens under Robolectric against the API server
 * that startApi starts before each test and stopApi stops after it. Page state is read two ways:
 * rows lists the stored pages from SoldaRiaData as name and weight, and titles lists the workspace
 * pager's tab titles, so a test can compare what is stored with what is shown. Page edits happen
 * in a separate Preferences activity, and the workspace's titles are compared only after it has
 * been paused and resumed.
 */
package org.soldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.soldaria.activities.AuthorizeActivity;
import org.soldaria.activities.Preferences;
import org.soldaria.activities.WorkspaceActivity;
import org.soldaria.fragments.ManagePagesFragment;
import org.soldaria.telldus.IdentifiableElement;
import org.soldaria.tutorial.TutorialActivity;

import java.util.ArrayList;
import java.util.List;

import standin.CloudApiStandIn;

/** Tutorial, manage pages, start page. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
	/**
	 * Set in startApi and stopped in stopApi for every test.
	 */
	private CloudApiStandIn api;

	@Before
	public void startApi() throws Exception {
		api = Host.startApi();
	}

	@After
	public void stopApi() {
		api.stop();
	}


	/**
	 * Reads one title per page through the pager's adapter, in pager order; with pages Outdoor,
	 * Devices and Climate it returns [Outdoor, Devices, Climate].
	 */
	private static List<String> titles(WorkspaceActivity workspace) {
		ViewPager pager = (ViewPager) workspace.findViewById(R.id.pager);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		}
		return titles;
	}

	/**
	 * Joins each stored page's name and weight with a colon, so "Devices:1" is Devices with weight
	 * 1; weights are shown as stored, which lets a test see that a removal leaves gaps instead of
	 * renumbering.
	 */
	private static List<String> rows(SoldaRiaData db) {
		List<String> rows = new ArrayList<String>();
		for (Page page : db.getPages()) {
			rows.add(page.getName() + ":" + page.getWeight());
		}
		return rows;
	}

	@Test
	public void tutorialFromTheDrawerAndFromSetupReturnsToSetup() {
		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		assertEquals(TutorialActivity.class.getName(), Host.drawer(workspace, "Tutorial").getComponent().getClassName());

		AuthorizeActivity setup = Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
		// Earlier starts are cleared so the next started activity read afterwards is the one
		// tutorial(null) launched.
		Shadows.shadowOf(setup).clearNextStartedActivities();
		setup.tutorial(null);
		Intent toTutorial = Host.next(setup);
		// This extra is what makes back from the tutorial open AuthorizeActivity, which the end of
		// this test checks.
		assertTrue(toTutorial.getBooleanExtra("return_to_authorize", false));
		ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class, toTutorial).setup();
		TutorialActivity tutorial = controller.get();
		ViewPager pager = (ViewPager) tutorial.findViewById(R.id.pager);
		assertEquals(11, pager.getAdapter().getCount());
		// Titles number pages from one while pager indexes start at zero, so index 10 carries the
		// argument "11".
		assertEquals(tutorial.getString(R.string.tutorial_page_t_nfc, "11"), pager.getAdapter().getPageTitle(10));
		LinearLayout toc = (LinearLayout) tutorial.findViewById(R.id.tocLayout);
		assertEquals(11, toc.getChildCount());
		// Each table-of-contents child moves the pager to the index of the same position: child 4
		// selects index 4, the fifth page.
		toc.getChildAt(4).performClick();
		assertEquals(4, pager.getCurrentItem());
		for (int i = 5; i < 11; i++) {
			pager.setCurrentItem(i); // each page builds its views
		}
		// After a rotation the contents are back and still turn the pager.
		tutorial = controller.recreate().get();
		pager = (ViewPager) tutorial.findViewById(R.id.pager);
		// Going back to page 0 first means reaching index 4 below can only come from the recreated
		// table of contents.
		pager.setCurrentItem(0);
		toc = (LinearLayout) tutorial.findViewById(R.id.tocLayout);
		assertEquals(11, toc.getChildCount());
		toc.getChildAt(4).performClick();
		assertEquals(4, pager.getCurrentItem());

		// The next started activity after back must be AuthorizeActivity because of the extra
		// checked above.
		tutorial.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(AuthorizeActivity.class.getName(), Host.next(tutorial).getComponent().getClassName());
	}

	@Test
	public void pagesAreAddedRenamedMovedAndRemovedAndTheWorkspaceFollows() {
		ActivityController<WorkspaceActivity> controller = Robolectric.buildActivity(WorkspaceActivity.class).setup();
		Host.settle();
		SoldaRiaData db = new SoldaRiaData(controller.get());
		// Two pages exist to begin with, weights 1 and 2, and the weight arithmetic below starts
		// from them.
		assertEquals(List.of("Devices:1", "Sensors:2"), rows(db));

		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		// executePendingTransactions runs the fragment transaction now, so findFragmentByTag can
		// already return the manage fragment.
		prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("manage_pages"));
		settings.getFragmentManager().executePendingTransactions();
		ManagePagesFragment manage = (ManagePagesFragment) settings.getFragmentManager().findFragmentByTag("org.soldaria.MANAGE_PAGES");
		View root = manage.getView();

		root.findViewById(R.id.btnAddPage).performClick();
		Dialog add = ShadowDialog.getLatestDialog();
		((EditText) add.findViewById(R.id.editName)).setText("Outdoor");
		Spinner types = (Spinner) add.findViewById(R.id.spinnerPageType);
		// The page type is found by element id, not by position; if no entry matches, the spinner
		// keeps its default and the type assertion below fails.
		for (int i = 0; i < types.getCount(); i++) {
			if (((IdentifiableElement) types.getItemAtPosition(i)).getId() == Constants.PAGE_TYPE_ALL_SENSORS) {
				types.setSelection(i);
			}
		}
		add.findViewById(R.id.btnAdd).performClick();
		// The new page is appended with the next weight, 3 after 1 and 2.
		assertEquals(List.of("Devices:1", "Sensors:2", "Outdoor:3"), rows(db));
		assertEquals(Constants.PAGE_TYPE_ALL_SENSORS, db.getPages().get(2).getPageType());

		ListView list = (ListView) root.findViewById(R.id.list);
		Host.settle();
		// A ticked page that moves loses its tick; its row now shows another page.
		list.getChildAt(2).findViewById(R.id.chkSelect).performClick();
		// Up on the third row swaps weights with the row above: Outdoor goes from 3 to 2 and
		// Sensors from 2 to 3.
		list.getChildAt(2).findViewById(R.id.imgBtnUp).performClick();
		assertEquals(List.of("Devices:1", "Outdoor:2", "Sensors:3"), rows(db));
		Host.settle();
		// The only ticked page lost its tick when it moved, so nothing is selected and remove is
		// disabled.
		assertTrue(!root.findViewById(R.id.btnRemovePages).isEnabled());
		// Down on row 0 swaps the first two weights: Outdoor gets 1 and Devices 2.
		list.getChildAt(0).findViewById(R.id.imgBtnDown).performClick();
		assertEquals(List.of("Outdoor:1", "Devices:2", "Sensors:3"), rows(db));

		Host.settle();
		// Row 2 now holds Sensors, ticked for renaming; the rename keeps its weight 3.
		list.getChildAt(2).findViewById(R.id.chkSelect).performClick();
		root.findViewById(R.id.btnRenamePage).performClick();
		ShadowAlertDialog rename = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		((EditText) rename.getView()).setText("Climate");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		assertEquals(List.of("Outdoor:1", "Devices:2", "Climate:3"), rows(db));

		controller.pause().resume();
		assertEquals(List.of("Outdoor", "Devices", "Climate"), titles(controller.get()));

		Host.settle();
		list.getChildAt(0).findViewById(R.id.chkSelect).performClick();
		root.findViewById(R.id.btnRemovePages).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
		// Removing Outdoor leaves weights 2 and 3 as they were.
		assertEquals(List.of("Devices:2", "Climate:3"), rows(db));
		controller.pause().resume();
		assertEquals(List.of("Devices", "Climate"), titles(controller.get()));
	}

	@Test
	public void theChosenStartPageOpensFirst() {
		// An unstarted Preferences activity only serves as the Context for opening the page store.
		SoldaRiaData db = new SoldaRiaData(Robolectric.buildActivity(Preferences.class).get());
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference start = (ListPreference) prefs.findPreference("default_page");
		// Entries follow page order, so index 1 is the second page, and its entry value is what
		// setValue stores.
		assertEquals("Sensors", start.getEntries()[1]);
		start.setValue(start.getEntryValues()[1].toString());

		WorkspaceActivity workspace = Robolectric.buildActivity(WorkspaceActivity.class).setup().get();
		Host.settle();
		// Index 1 opens first, and the stored value is that page's id as text, so the preference
		// holds a page id and not a position.
		assertEquals(1, ((ViewPager) workspace.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(db.getPages().get(1).getId() + "", start.getValue());
	}
}
