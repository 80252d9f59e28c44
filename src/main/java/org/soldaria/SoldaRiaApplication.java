/*
 * Serves as the application class: at startup it schedules sensor polling alarms when the polling
 * service says they are needed. The annotation configures ACRA crash reports, which are sent as
 * JSON by PUT after a toast. The reports include the ClientPreferences shared preferences, except
 * keys starting with token or token_secret. A static helper lifts StrictMode restrictions on the
 * calling thread.
 */
package org.soldaria;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.StrictMode;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;
import org.soldaria.sensormonitoring.SensorPollAlarm;
import org.soldaria.sensormonitoring.SensorPollService;

@ReportsCrashes(
		formKey="",
		mode = ReportingInteractionMode.TOAST,
		resToastText = R.string.crash_toast_text,
		forceCloseDialogAfterToast = true,
		formUri = "https://reports.example/acra/_design/acra-storage/_update/report",
		formUriBasicAuthLogin="REPORT_USER",
		formUriBasicAuthPassword="REPORT_PASSWORD",
		httpMethod = HttpSender.Method.PUT,
		reportType = HttpSender.Type.JSON,
		resDialogText = R.string.crash_dialog_text,
		resDialogIcon = android.R.drawable.ic_dialog_info,
		resDialogTitle = R.string.crash_dialog_title,
		resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
		resDialogOkToast = R.string.crash_dialog_ok_toast,
		additionalSharedPreferences = {"ClientPreferences"},
		excludeMatchingSharedPreferencesKeys = {"^token", "^token_secret"}
		)
public class SoldaRiaApplication extends Application {
	@Override
	public void onCreate() {

		// Ensure that sensor poll alarms are scheduled
		ensureAlarms(this.getApplicationContext());
		
		super.onCreate();

	}

	// Creates and schedules an alarm only when shouldBeScheduled returns true; otherwise nothing
	// happens.
	private void ensureAlarms(Context applicationContext) {
		if (SensorPollService.shouldBeScheduled(applicationContext)) {
			SensorPollAlarm alarm = new SensorPollAlarm();
			SensorPollService.scheduleAlarms(alarm, applicationContext);
		}
	}

	// On API levels above 9, replaces the calling thread's StrictMode policy with one that permits
	// everything, including network access; level 9 and below are left unchanged, and other
	// threads are not affected.
	public static void networkOnMainThread() {
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
	}
}
