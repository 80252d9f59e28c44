/*
 * Hosts the main screen, which holds a ViewPager of page fragments with a title indicator and a
 * side menu drawer whose entries open schedules, sensors, NFC, settings, tutorial and add-device,
 * group or scenario screens. onCreate starts a license check and registers an EntityPersistence
 * listener with TelldusLiveService. It then builds the drawer and pager and launches refreshAll in
 * the background. onResume rebuilds the fragments only when the stored page list differs from the
 * one shown. Background fetches of clients, devices and sensors share one progress counter that
 * drives the action bar spinner, and the fetched client list decides which drawer entries are
 * enabled.
 */
package org.soldaria.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.common.collect.Iterables;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.simonvt.menudrawer.MenuDrawer;

import org.soldaria.ClientPreferences;
import org.soldaria.Constants;
import org.soldaria.EntityPersistence;
import org.soldaria.MatrixEntity;
import org.soldaria.MenuListView;
import org.soldaria.Page;
import org.soldaria.R;
import org.soldaria.SoldaRiaApplication;
import org.soldaria.SoldaRiaData;
import org.soldaria.Typefaces;
import org.soldaria.Utils;
import org.soldaria.WorkspaceAdapter;
import org.soldaria.exceptions.StringedException;
import org.soldaria.fragments.IdentifiableFragment;
import org.soldaria.sensormonitoring.SensorsActivity;
import org.soldaria.telldus.Client;
import org.soldaria.telldus.TelldusLiveService;
import org.soldaria.tutorial.TutorialActivity;

public class WorkspaceActivity extends SherlockFragmentActivity implements ProgressViewer,
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Key string handed to LicenseChecker in checkLicense.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	/**
	 * Drawer entry ids: Item.getId returns them, MenuAdapter.getItemId passes them on and the
	 * click listener switches on that id, so each must be distinct and nonzero, since Category
	 * rows report id 0.
	 */
	private static final int MENU_ADD_DEVICE = 3;
	private static final int MENU_ADD_GROUP = 4;
	private static final int MENU_ADD_SCENARIO = 5;
	private static final int MENU_HELP = 7;
	private static final int MENU_MONITORING = 2;
	private static final int MENU_NFC = 8;
	private static final int MENU_PUSH = 9;
	private static final int MENU_SCHEDULES = 1;
	private static final int MENU_SETTINGS = 6;
	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate.
	 */
	private static final String STATE_ACTIVE_POSITION = "org.soldaria.WorkspaceActivity.activePosition";
	private static final String STATE_MENUDRAWER = "org.soldaria.WorkspaceActivity.menuDrawer";
	private static final String TAG = WorkspaceActivity.class.getSimpleName();

	// Salt for the license response obfuscator
	private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Database helper used on the main thread for the page list; it is also passed to getDevices,
	 * getGroup and getScenario.
	 */
	private SoldaRiaData db;
	private EntityPersistence entityPersistence;
	private WorkspaceAdapter mAdapter;
	private LicenseChecker mChecker;
	/**
	 * Null until the first successful fetch; refreshAll assigns it in doInBackground,
	 * refreshClients in onPostExecute, and getMenuItems reads it to enable entries.
	 */
	private List<Client> mClients;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	private MenuListView mList;
	private MenuDrawer mMenuDrawer;
	private MenuAdapter mMenuListAdapter;
	private ViewPager mPager;
	/**
	 * Pages currently loaded into the pager; onResume compares them with the database to decide
	 * whether to reload.
	 */
	private List<Page> mPages;
	private TitlePageIndicator mTitleIndicator;
	/**
	 * Number of background tasks in flight; the spinner is visible while it is above zero.
	 */
	private AtomicInteger mProgressors = new AtomicInteger(0);
	/**
	 * Drawer row that getView marks active; -1 matches no row, so nothing is marked unless a saved
	 * value was restored.
	 */
	private int mActivePosition = -1;

	/**
	 * The 'on item click' listener in the left menu
	 * 
	 */
	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		// Closes the drawer first, then switches on the row id, which MenuAdapter.getItemId takes
		// from the Item's MENU_ constant; category rows are disabled and so never reach here.
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			mMenuDrawer.closeMenu();
			switch ((int) id) {
			case MENU_SCHEDULES:
				startActivity(new Intent(WorkspaceActivity.this,
						SchedulesActivity.class));
				break;
			case MENU_MONITORING:
				startActivity(new Intent(WorkspaceActivity.this,
						SensorsActivity.class));
				break;
			case MENU_ADD_DEVICE:
				// The chooser opens only when at least one client is known.
				if (mClients.size() > 0) {
					Intent i = new Intent(WorkspaceActivity.this,
							AddDeviceChooseClientActivity.class);
					// putParcelableArrayListExtra needs an ArrayList, so the List is copied into
					// one and sent under the key clients.
					ArrayList<Client> clientsArray = new ArrayList<Client>();
					for (Client client : mClients) {
						clientsArray.add(client);
					}
					i.putParcelableArrayListExtra("clients", clientsArray);
					// This request code makes onActivityResult refresh devices on return.
					startActivityForResult(i, Constants.ACTIVITY_ADD_DEVICE_CHOOSE_CLIENT);
				}
				break;
			case MENU_ADD_GROUP:
				Intent i = new Intent(WorkspaceActivity.this, EditGroup.class);
				// onActivityResult fetches the new group by the groupId extra when this returns
				// RESULT_OK.
				startActivityForResult(i, Constants.ACTIVITY_ADD_GROUP);
				break;
			case MENU_ADD_SCENARIO:
				Intent intent = new Intent(WorkspaceActivity.this,
						EditScenario.class);
				// On RESULT_OK onActivityResult fetches the scenario named by the scenarioId
				// extra.
				startActivityForResult(intent, Constants.ACTIVITY_ADD_SCENARIO);
				break;
			case MENU_SETTINGS:
				startActivity(new Intent(WorkspaceActivity.this,
						Preferences.class));
				break;
			case MENU_HELP:
				Intent tutorialIntent = new Intent(WorkspaceActivity.this,
						TutorialActivity.class);
				startActivity(tutorialIntent);
				break;

			case MENU_NFC:
				Log.d(TAG, "Opening NFC page");
				Intent nfcIntent = new Intent(WorkspaceActivity.this,
						NfcActivity.class);
				startActivity(nfcIntent);
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Removes the listener added in onCreate, so each activity instance registers and
		// unregisters exactly one.
		super.onDestroy();
		TelldusLiveService.removeListener(entityPersistence);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SoldaRiaApplication.networkOnMainThread();

		// The license result arrives later through MyLicenseCheckerCallback, which only logs it.
		checkLicense();

		// This listener is registered with TelldusLiveService here and removed in onDestroy.
		entityPersistence = new EntityPersistence(this);
		TelldusLiveService.addListener(entityPersistence);

		TelldusLiveService.setupAuthorizer(PreferenceManager
				.getDefaultSharedPreferences(this));
		// Indeterminate progress in the action bar
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The spinner stays hidden until incrementProgressors moves the counter from 0 to 1.
		setSupportProgressBarIndeterminateVisibility(false);

		// The drawer's active row survives a recreation through this saved position.
		if (savedInstanceState != null) {
			mActivePosition = savedInstanceState
					.getInt(STATE_ACTIVE_POSITION);
		}

		mMenuDrawer = MenuDrawer.attach(this);
		mList = new MenuListView(this);
		mMenuListAdapter = new MenuAdapter(getMenuItems());
		mList.setAdapter(mMenuListAdapter);
		mList.setOnItemClickListener(mItemClickListener);
		// Each scroll of the menu list invalidates the drawer so it is redrawn.
		mList.setOnScrollChangedListener(new MenuListView.OnScrollChangedListener() {

			@Override
			public void onScrollChanged() {
				mMenuDrawer.invalidate();
			}
		});
		mMenuDrawer.setContentView(R.layout.workspaces);
		mMenuDrawer.setMenuView(mList);
		mMenuDrawer.setMenuView(mList);
		if (savedInstanceState != null) {
			// Restores the drawer's open or closed state saved in onSaveInstanceState.
			mMenuDrawer.restoreState(savedInstanceState.getParcelable(STATE_MENUDRAWER));
		}
		// While the peek preference is true, the drawer briefly slides out on each start, until
		// the user opens it fully once.
		if (ClientPreferences.getShowMenuDrawerPeek(this)) {
			mMenuDrawer
					.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

						@Override
						public void onDrawerStateChange(int oldState, int newState) {
							// Once the drawer is fully open, the peek hint is turned off for
							// good and the listener removes itself, so this runs at most once.
							if (newState == MenuDrawer.STATE_OPEN) {
								ClientPreferences.setShowMenuDrawerPeek(WorkspaceActivity.this, false);
								mMenuDrawer.setOnDrawerStateChangeListener(null);
							}
						}

						@Override
						public void onDrawerSlide(float openRatio, int offsetPixels) {
						}
					});
			mMenuDrawer.peekDrawer();
		}
		// The home button toggles the drawer in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		db = new SoldaRiaData(this);
		mPager = (ViewPager) findViewById(R.id.pager);
		// The adapter receives the pager's view id along with the fragment manager.
		mAdapter = new WorkspaceAdapter(getSupportFragmentManager(),
				mPager.getId());
		mPages = new ArrayList<Page>();
		mTitleIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		mTitleIndicator.setTypeface(Typefaces.getTypeface(this));

		// Fetching runs in the background; the pager itself is filled in onResume, which follows
		// onCreate.
		refreshAll();

		Utils.showChangesDialog(this);
		PreferenceManager.getDefaultSharedPreferences(this)
				.registerOnSharedPreferenceChangeListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Without authentication the activity finishes and opens AuthorizeActivity.
		if (!TelldusLiveService.isAuthenticated(this)) {
			finish();
			startActivity(new Intent(this, AuthorizeActivity.class));
		}

		// Fragments are rebuilt when the counts differ or any page at the same index differs by
		// equals or by name. Example: shown [A, B] and stored [A, B'] where B' was renamed
		// triggers a reload, while identical lists keep the current fragments. On the first resume
		// mPages is empty, so any stored page triggers loadFragments.
		final List<Page> pages = db.getPages();
		Log.d("soldaria", "Pages in db: " + pages.size()
				+ ", Size of mPages: " + mPages.size());
		if (pages.size() == mPages.size()) {
			for (int i = 0; i < mPages.size(); i++) {
				if (!mPages.get(i).equals(pages.get(i))
						|| !mPages.get(i).getName()
								.equals(pages.get(i).getName())) {
					loadFragments(pages);
					break;
				}
			}
		} else {
			loadFragments(pages);
		}

		mTitleIndicator.invalidate();

		Log.d("soldaria",
				"Current page: " + mPager.getCurrentItem());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void checkLicense() {
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);

		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
				new AESObfuscator(SALT, getPackageName(), deviceId)),
				BASE64_PUBLIC_KEY);
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putParcelable(STATE_MENUDRAWER,
				mMenuDrawer.saveState());
		outState.putInt(STATE_ACTIVE_POSITION,
				mActivePosition);
	}

	/**
	 * Loads the page fragments to the pager adapter.
	 */
	public void loadFragments(List<Page> pages) {
		// Records the page id shown before the reload so the same page can be selected again;
		// selectedPage stays -1 when the adapter has no fragment at the current index.
		int currentItem = mPager.getCurrentItem();
		Fragment selectedFragment = mAdapter.getFragment(currentItem);
		int selectedPage = -1;
		if (selectedFragment != null) {
			selectedPage = ((IdentifiableFragment) mAdapter
					.getFragment(currentItem)).getPageId();
		}
		int indexToSelect = -1;

		// The old fragments are cleared and the pager detached before the new set is added, then
		// the adapter is reattached below so the pager asks it again.
		mPages = pages;
		Log.d("soldaria", "Loading page fragments");
		mAdapter.clear();
		mAdapter.notifyDataSetChanged();
		mPager.setAdapter(null);

		// What page to show:
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// default_page is stored as a string: a missing key gives 0, and a non-number leaves -1,
		// which no page id is expected to match.
		int defaultPage = -1;
		try {
			defaultPage = Integer.parseInt(prefs.getString("default_page", "0"));
		} catch (NumberFormatException e) {
			// Not a number
		}
		int index = 0;
		int defaultIndex = -1;
		// The loop records the index of the page whose id equals the default page id, and the
		// index of the first fragment whose page id equals the previously shown one. Example: ids
		// 5, 9, 12 with previous page 9 and default 12 give indexToSelect 1 and defaultIndex 2,
		// and index 1 is selected.
		for (Page page : mPages) {
			if (defaultPage == page.getId()) {
				defaultIndex = index;
			}
			Fragment f = page.instantiateFragment();
			mAdapter.add(f);
			if (indexToSelect == -1
					&& ((IdentifiableFragment) f).getPageId() == selectedPage) {
				// getCount() - 1 is the index of the fragment just added.
				indexToSelect = mAdapter.getCount() - 1;
			}
			index += 1;
		}
		mPager.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		// The indicator is bound after the adapter is set so it reads the new page titles.
		mTitleIndicator.setViewPager(mPager);

		// Keep showing the page shown before the reload, else switch to the default page when its
		// id was found among the pages.
		if (indexToSelect > -1) {
			mTitleIndicator.setCurrentItem(indexToSelect);
		} else if (defaultIndex > -1) {
			mTitleIndicator.setCurrentItem(defaultIndex);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Only this key causes the pager adapter to be notified, so the pages refresh when that
		// setting changes.
		if (key.equals("toggle_button_as_onoff")) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * True only when frag is the very instance at the pager's current index.
	 */
	public boolean isFragmentActive(Fragment frag) {
		int curr = mPager.getCurrentItem();
		return (curr >= 0 && curr <= mAdapter.getCount() && mAdapter
				.getFragment(curr) == frag);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// ACTIVITY_ADD_DEVICE_CHOOSE_CLIENT comes from the add-device entry and ACTIVITY_EDIT_DEVICE
		// from a device's edit entry. Devices are refreshed whatever the result code.
		if (requestCode == Constants.ACTIVITY_ADD_DEVICE_CHOOSE_CLIENT || requestCode == Constants.ACTIVITY_EDIT_DEVICE) {
			refreshDevices();
		} else if ((requestCode == Constants.ACTIVITY_ADD_GROUP || requestCode == Constants.ACTIVITY_EDIT_GROUP)
				&& resultCode == RESULT_OK) {
			// ACTIVITY_ADD_GROUP and ACTIVITY_ADD_SCENARIO are sent from the drawer menu.
			if (data != null) {
				// groupId falls back to -1 when the extra is absent.
				TelldusLiveService.getGroup(db,
						data.getIntExtra("groupId", -1));
			}
		} else if ((requestCode == Constants.ACTIVITY_ADD_SCENARIO
				|| requestCode == Constants.ACTIVITY_EDIT_SCENARIO)
				&& resultCode == RESULT_OK) {
			TelldusLiveService.getScenario(db,
					data.getIntExtra("scenarioId", -1));
		}

	}

	/**
	 * Each task's onPostExecute calls this once to match its onPreExecute increment; the spinner
	 * hides only when the last running task ends.
	 */
	public void decrementProgressors() {
		int i = mProgressors.decrementAndGet();
		if (i == 0) {
			setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * The spinner is shown only on the step from 0 to 1, so overlapping tasks do not toggle it.
	 */
	public void incrementProgressors() {
		int i = mProgressors.incrementAndGet();
		if (i == 1) {
			setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	/**
	 * Fetches clients off the main thread. A StringedException leaves the result null, the toast
	 * text is prepared in doInBackground and shown after, and mClients keeps its old value; on
	 * success the drawer menu is rebuilt.
	 */
	public void refreshClients() {
		new AsyncTask<Void, Void, List<Client>>() {
			private String mToastMessage = null;

			@Override
			protected void onPreExecute() {
				incrementProgressors();
			}

			@Override
			protected List<Client> doInBackground(Void... arg0) {
				List<Client> clients = null;
				try {
					clients = TelldusLiveService.getClients();
				} catch (StringedException e) {
					mToastMessage = Utils.handleExceptionGetToast(
							WorkspaceActivity.this, e);
				}
				return clients;
			}

			@Override
			protected void onPostExecute(List<Client> result) {
				decrementProgressors();
				if (result == null) {
					Utils.handleExceptionLaterToast(WorkspaceActivity.this,
							mToastMessage);
				}
				if (result != null) {
					mClients = result;
					invalidateMenu();
				}

			}
		}.execute();
	}

	protected void invalidateMenu() {
		// MenuAdapter holds a fixed list, so a fresh adapter is built to pick up the current
		// client state.
		mMenuListAdapter = new MenuAdapter(getMenuItems());
		mList.setAdapter(mMenuListAdapter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getSupportMenuInflater().inflate(R.menu.options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the home and refresh items are handled here; any other item goes to the superclass.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			mMenuDrawer.toggleMenu();
			break;
		// Starts three tasks, so the progress counter briefly reaches 3.
		case R.id.refresh:
			refreshClients();
			refreshDevices();
			refreshSensors();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * getDevices receives db; the returned collection is only checked for null, which marks a
	 * failure to report.
	 */
	public void refreshDevices() {
		new AsyncTask<Void, Void, Collection<MatrixEntity>>() {
			private String mToastMessage;

			@Override
			protected void onPreExecute() {
				incrementProgressors();
			}

			@Override
			protected Collection<MatrixEntity> doInBackground(
					Void... params) {
				Collection<MatrixEntity> d = null;
				try {
					d = TelldusLiveService.getDevices(db);
				} catch (StringedException e) {
					mToastMessage = Utils.handleExceptionGetToast(
							WorkspaceActivity.this, e);
				}
				return d;
			}

			@Override
			protected void onPostExecute(Collection<MatrixEntity> result) {
				decrementProgressors();
				if (result == null) {
					Utils.handleExceptionLaterToast(WorkspaceActivity.this,
							mToastMessage);
				}
			}
		}.execute();
	}

	public void disallowViewPagerInterception(boolean disallow) {
		// Lets a child view keep touch events from being taken by the pager's swipe handling.
		mPager.requestDisallowInterceptTouchEvent(disallow);
	}

	/**
	 * Same pattern as refreshDevices, but getSensors takes no database.
	 */
	public void refreshSensors() {

		new AsyncTask<Void, Void, Collection<MatrixEntity>>() {
			private String mToastMessage;

			@Override
			protected void onPreExecute() {
				incrementProgressors();
			}

			@Override
			protected Collection<MatrixEntity> doInBackground(
					Void... params) {
				Collection<MatrixEntity> d = null;
				try {
					d = TelldusLiveService.getSensors();
				} catch (StringedException e) {
					mToastMessage = Utils.handleExceptionGetToast(
							WorkspaceActivity.this, e);
				}
				return d;
			}

			@Override
			protected void onPostExecute(Collection<MatrixEntity> result) {
				decrementProgressors();
				if (result == null) {
					Utils.handleExceptionLaterToast(WorkspaceActivity.this,
							mToastMessage);
				}
			}
		}.execute();
	}

	/**
	 * Runs the three fetches in one task; a failure at any step skips the later ones and its
	 * message is shown afterwards. Both menus are rebuilt either way, using whatever mClients
	 * holds at that point.
	 */
	public void refreshAll() {
		new AsyncTask<Void, Void, Void>() {
			private String mToastMessage = null;
			private SoldaRiaData rsDb;

			@Override
			protected void onPreExecute() {
				incrementProgressors();
				// The task opens its own database handle here and closes it in doInBackground's
				// finally block.
				rsDb = new SoldaRiaData(getApplicationContext());
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					mClients = TelldusLiveService.getClients();
					TelldusLiveService.getDevices(rsDb);
					TelldusLiveService.getSensors();
				} catch (StringedException e) {
					mToastMessage = Utils.handleExceptionGetToast(
							WorkspaceActivity.this, e);
				} finally {
					rsDb.close();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				decrementProgressors();
				if (mToastMessage != null) {
					Utils.handleExceptionLaterToast(WorkspaceActivity.this,
							mToastMessage);
				}
				invalidateMenu();
				invalidateOptionsMenu();
			}
		}.execute();
	}

	/**
	 * Builds the drawer rows in order, each category followed by its items. Schedules are enabled
	 * only if any client passes Client.isEditable, and the three add entries only with at least
	 * one client. NFC appears only on API level 10 or higher with an NFC adapter. With mClients
	 * null, as before the first fetch, schedules and the add entries come out disabled.
	 */
	private List<Identifiable> getMenuItems() {
		List<Identifiable> items = new ArrayList<Identifiable>();
		String title = getString(R.string.menu_control_and_monitor);
		items.add(new Category(title));	
		
		if (mClients != null
				&& Iterables.any(mClients, Client.isEditable)) {
			items.add(new Item(MENU_SCHEDULES, getString(R.string.scheduler), R.drawable.si_menu_schedules, true));
		} else {
			items.add(new Item(MENU_SCHEDULES, getString(R.string.scheduler), R.drawable.si_menu_schedules_disabled, false));
		}
		items.add(new Item(MENU_MONITORING, getString(R.string.sensors), R.drawable.si_menu_monitor));
		if (Build.VERSION.SDK_INT >= 10
				&& NfcAdapter.getDefaultAdapter(this) != null) {
			items.add(new Item(MENU_NFC, getString(R.string.nfc_writer),
					R.drawable.si_menu_nfc));

		}
		title = getString(R.string.devices);
		items.add(new Category(title));
		if (mClients != null && mClients.size() > 0) {
			items.add(new Item(MENU_ADD_DEVICE, getString(R.string.add_device), R.drawable.si_menu_add_device));
			items.add(new Item(MENU_ADD_GROUP, getString(R.string.add_group), R.drawable.si_menu_add_group));
			items.add(new Item(MENU_ADD_SCENARIO, getString(R.string.add_scenario), R.drawable.si_menu_scenarios));
		} else {
			items.add(new Item(MENU_ADD_DEVICE, getString(R.string.add_device), R.drawable.si_menu_add_device, false));
			items.add(new Item(MENU_ADD_GROUP, getString(R.string.add_group), R.drawable.si_menu_add_group, false));
			items.add(new Item(MENU_ADD_SCENARIO, getString(R.string.add_scenario), R.drawable.si_menu_scenarios, false));
		}
		items.add(new Category("Soldaria"));
		items.add(new Item(MENU_SETTINGS, getString(R.string.preferences), R.drawable.si_menu_settings));
		items.add(new Item(MENU_HELP, getString(R.string.tutorial), R.drawable.si_menu_help));
		return items;
	}

	/**
	 * Every outcome is only logged; a denied license does not change the screen.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow(int policyReason) {
			Log.d("soldaria", "License checker - allow");
		}

		public void dontAllow(int policyReason) {
			Log.d("soldaria",
					"License checker - don't allow: " + policyReason);
		}

		public void applicationError(int errorCode) {
			Log.d("soldaria",
					"License checker - Application error: " + errorCode);
		}

	}

	/**
	 * Two row types, 0 for Item and 1 for Category, match getViewTypeCount, so the ListView hands
	 * getView only a convertView of the same type, which the casts and styling rely on.
	 */
	private class MenuAdapter extends BaseAdapter {
		private List<Identifiable> mItems;

		MenuAdapter(List<Identifiable> items) {
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public Identifiable getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).getId();
		}

		@Override
		public int getItemViewType(int position) {
			return (getItem(position) instanceof Item) ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return getItem(position).isEnabled();
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the ListView ask isEnabled per row, which keeps category rows
			// and disabled items from being clicked.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Identifiable item = getItem(position);

			if (item instanceof Category) {
				if (view == null) {
					view = getLayoutInflater().inflate(
							R.layout.menu_row_category, parent, false);
				}
				TextView tv = ((TextView) view);
				tv.setText(((Category) item).mTitle);

				Typefaces.setInAppTypeface(getApplicationContext(), tv);
			} else {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.menu_row_item,
							parent, false);
				}
				TextView tv = ((TextView) view);
				tv.setText(((Item) item).mTitle);

				Typefaces.setInAppTypefaceLight(getApplicationContext(), tv);
				tv.setCompoundDrawablesWithIntrinsicBounds(
						((Item) item).mIconRes, 0, 0, 0);
				// A recycled row may have shown a disabled item before.
				tv.setTextColor(getResources().getColor(item.isEnabled() ? R.color.menu_enabled : R.color.menu_disabled));
			}

			// MenuDrawer reads this tag to find the row's position for its active indicator.
			view.setTag(R.id.mdActiveViewPosition, position);

			if (position == mActivePosition) {
				mMenuDrawer.setActiveView(view, position);
			}

			return view;
		}
	}

	/**
	 * Header row: it reports id 0 and is never enabled.
	 */
	private static final class Category implements Identifiable {
		String mTitle;

		Category(String title) {
			mTitle = title;
		}

		@Override
		public int getId() {
			return 0;
		}
		
		@Override
		public boolean isEnabled() {
			return false;
		}
	}

	private static final class Item implements Identifiable {

		private final int id;
		String mTitle;
		int mIconRes;
		private final boolean enabled;

		/**
		 * Items built without the flag are enabled.
		 */
		Item(int id, String title, int iconRes) {
			this(id, title, iconRes, true);
		}
		
		Item(int id, String title, int iconRes, boolean enabled) {
			this.id = id;
			mTitle = title;
			mIconRes = iconRes;
			this.enabled = enabled;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public boolean isEnabled() {
			return enabled;
		}
	}
	
	/**
	 * Common view of drawer rows, giving MenuAdapter the id and enabled state of each.
	 */
	private interface Identifiable {
		public int getId();
		public boolean isEnabled();
	}

}
