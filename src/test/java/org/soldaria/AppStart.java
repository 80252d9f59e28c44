/*
 * Runs the app's launch path once and prints what the first screen shows. It starts the server
 * through Host unless start.noserver is set, builds the activity named by the package's launch
 * intent, follows one hand-off if that activity finishes and starts another, and then walks the
 * window's view tree through print.
 */
package org.soldaria;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.CloudApiStandIn;

/**
 * The start (README: mvn -q test -Dtest=AppStart): starts the cloud API stand-in, points the app at
 * it, creates the manifest's launcher activity under Robolectric the way Android does and prints
 * the first screen. With -Dstart.noserver=true it starts with no server set, as a new user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		System.out.println("Application: " + app.getClass().getName());
		CloudApiStandIn api = null;
		// Boolean.getBoolean reads a system property, so -Dstart.noserver=true selects this
		// branch; the executor given to the AsyncTask shadow drops every task without running it.
		if (Boolean.getBoolean("start.noserver")) {
			// No server is set: the background requests are held, so none leaves this machine.
			ShadowPausedAsyncTask.overrideExecutor(r -> { });
		} else {
			api = Host.startApi();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		Host.settle();
		Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
		// Only one hand-off is followed: if the launcher finishes and has started a second
		// activity, that one is built from the started intent and becomes the screen printed, and
		// any further hop is not.
		if (activity.isFinishing() && next != null) {
			System.out.println(launcher.getSimpleName() + " finished and started " + next.getComponent().getShortClassName());
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			Host.settle();
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// An activity without a pager, or whose pager has no adapter yet, prints no page titles.
		if (pager != null && pager.getAdapter() != null) {
			for (int i = 0; i < pager.getAdapter().getCount(); i++) {
				System.out.println("Page " + (i + 1) + ": " + pager.getAdapter().getPageTitle(i));
			}
		}
		print(activity.getWindow().getDecorView(), "  ");
		if (api != null) {
			api.stop();
		}
	}

	/** Prints each shown text, and each toggle's state, in screen order. */
	private static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped with its whole subtree, so nothing inside a hidden
		// or gone container prints.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// CompoundButton is tested first because it is itself a TextView; toggles print in
		// brackets with a checked mark, while other TextViews print only when their text is not
		// empty.
		if (view instanceof CompoundButton) {
			System.out.println(indent + "[" + ((CompoundButton) view).getText() + (((CompoundButton) view).isChecked() ? " (checked)]" : "]"));
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// The indent is passed unchanged, so every line gets the same indent whatever the
				// view's depth.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
