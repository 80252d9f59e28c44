/*
 * Helpers shared by the Robolectric tests. startApi belongs in each test's setup, and it returns
 * the server that the test stops afterwards. settle follows anything that starts network work or
 * posts to the main looper. The remaining helpers walk view trees or drive widgets as a user
 * would, and next and drawer take activity intents from the shadow's queue.
 */
package org.soldaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.soldaria.telldus.TelldusLiveService;

import java.util.List;

import standin.CloudApiStandIn;

/**
 * Plays the host's part for the tests and the start: starts the cloud API stand-in, points the
 * app's custom-server settings at it as SetupCustomServer does, runs AsyncTasks in turn on the
 * main thread and lets the main looper run until the app is quiet.
 */
public final class Host {
	private Host() {
	}

	/**
	 * The server starts first because its port is only known once it runs. The custom-server
	 * values are set before setupAuthorizer and invalidateUrl are handed the default preferences.
	 */
	public static CloudApiStandIn startApi() throws Exception {
		CloudApiStandIn api = new CloudApiStandIn();
		int port = api.start();
		Context app = RuntimeEnvironment.getApplication();
		Settings.setEnableCustomServer(app, true);
		Settings.setCustomServerHostname(app, "127.0.0.1");
		Settings.setCustomServerPort(app, String.valueOf(port));
		Settings.setCustomServerBasePath(app, "/json/");
		TelldusLiveService.setupAuthorizer(PreferenceManager.getDefaultSharedPreferences(app), true);
		TelldusLiveService.invalidateUrl(PreferenceManager.getDefaultSharedPreferences(app));
		// Because this executor calls run directly, each AsyncTask's background work runs at once
		// on the thread that calls execute. Anything the task posts back still waits for the main
		// looper, which is why settle is needed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return api;
	}

	/** Runs the main looper, giving Retrofit's background calls time to post their results. */
	public static void settle() {
		// Twenty rounds of idle plus a 25 ms sleep give background threads about half a second to
		// post. The final idle delivers whatever arrived during the last sleep. An interrupt only
		// restores the flag, so the loop still runs to the end.
		ShadowLooper looper = org.robolectric.Shadows.shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 20; i++) {
			looper.idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		looper.idle();
	}

	/** The first view of this class in the tree, depth first. */
	public static <T> T find(View view, Class<T> type) {
		// The view itself is checked before its children, so a matching ViewGroup wins over a
		// match inside it. null means there is no match anywhere in the tree.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The activity this one started last. */
	public static Intent next(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/** Picks the spinner's item with this text. */
	public static void choose(Spinner spinner, String text) {
		// The first item whose toString equals the text is selected. Idling the looper lets the
		// selection callbacks run before the caller moves on.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equals(text)) {
				spinner.setSelection(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(text + " not offered");
	}

	/** The texts of the TextViews with this id (0: any) in the tree, depth first. */
	public static List<String> texts(View view, int id, List<String> found) {
		// The caller's list is filled and returned, and a parent's text comes before its
		// children's.
		if (view instanceof TextView && (id == 0 || view.getId() == id)) {
			found.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), id, found);
		}
		return found;
	}

	/** Taps the workspace drawer's row with this label and returns the intent it starts. */
	public static Intent drawer(Activity workspace, String label) {
		// Every row whose text equals the label is clicked, not only the first. Each row is cast
		// to TextView. The result is null when no click started an activity.
		ListView drawer = find(workspace.getWindow().getDecorView(), MenuListView.class);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			View row = drawer.getAdapter().getView(i, null, drawer);
			if (label.equals(((TextView) row).getText().toString())) {
				drawer.performItemClick(row, i, drawer.getAdapter().getItemId(i));
			}
		}
		return Shadows.shadowOf(workspace).getNextStartedActivity();
	}
}
