/*
 * Keeps its state in the private preferences file "apprater", which two paths share: app_launched,
 * called once per launch, bumps the counter and stamps the first launch, then may open
 * showRateDialog, whose button handlers write back to the same keys. Only KEY_NEVER ends the
 * cycle; a dialog closed with no button leaves the count as it was, so the next launch asks again.
 */
package com.bravinex.flashlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the launches and, once the app has been launched often enough over enough days, asks the
 * user to rate it. "Later" starts the launch count again; "Rate" and "Never" stop the asking.
 */
public class AppRater {
	private static final int LAUNCHES_UNTIL_PROMPT = 5;
	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	private static final String PREFS_NAME = "apprater";
	private static final String KEY_NEVER = "prefRateNever";
	private static final String KEY_LAUNCHES = "prefRateLaunches";
	private static final String KEY_FIRST_LAUNCH = "prefRateFirstLaunch";

	public static void app_launched(Context context, app myApp) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs.getBoolean(KEY_NEVER, false)) {
			return;
		}

		long lLaunches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
		long lNow = System.currentTimeMillis();
		// Missing on the first run, so the current time becomes the stored first launch; later
		// runs keep that stamp.
		long lFirstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, lNow);
		prefs.edit().putLong(KEY_LAUNCHES, lLaunches).putLong(KEY_FIRST_LAUNCH, lFirstLaunch)
				.commit();

		// DAYS_UNTIL_PROMPT * DAY_MS is 3 × 86,400,000 = 259,200,000 ms, and the long DAY_MS makes
		// the product long; so the fifth launch at least three days after the first one prompts.
		if (lLaunches >= LAUNCHES_UNTIL_PROMPT && lNow - lFirstLaunch >= DAYS_UNTIL_PROMPT * DAY_MS) {
			showRateDialog(context, myApp, prefs);
		}
	}

	private static void showRateDialog(final Context context, final app myApp,
			final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle("Rate this app")
				.setMessage("If you like this flashlight, please take a moment to rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_NEVER, true).commit();
						String sStore = myApp.isAppAmazon() ? "amzn://apps/android?p="
								: "market://details?id=";
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sStore
								+ context.getPackageName())));
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the count is reset; the first-launch stamp stays, so the day rule
						// already holds and five more launches bring the dialog back.
						prefs.edit().putLong(KEY_LAUNCHES, 0).commit();
					}
				})
				.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(KEY_NEVER, true).commit();
					}
				}).show();
	}
}
