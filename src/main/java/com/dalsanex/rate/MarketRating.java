/*
 * The constructor adds one to a launch counter in the default SharedPreferences and shows a
 * three-button dialog once the counter reaches the threshold. The buttons then either reset the
 * counter or set a flag. Once the flag is set, later constructions return before counting. All
 * state lives in those two preference keys, so it carries over between instances and restarts.
 */
package com.dalsanex.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.dalsanex.hideitprokey.R;

/**
 * Counts the launches of the screen that creates it and, once the count reaches the given number,
 * asks for a rating on the market. "Later" starts the count again, "Never" and rating stop asking.
 */
public class MarketRating {

	private static final String LAUNCHES = "marketRatingLaunches";
	private static final String NEVER = "marketRatingNever";
	private final Activity act;
	private final SharedPreferences sp;

	public MarketRating(Activity act, int launches) {
		this.act = act;
		sp = PreferenceManager.getDefaultSharedPreferences(act);
		// Once the flag is set, the counter is never read or written again.
		if (sp.getBoolean(NEVER, false)) {
			return;
		}
		int count = sp.getInt(LAUNCHES, 0) + 1;
		sp.edit().putInt(LAUNCHES, count).commit();
		// Uses >= so that, with launches 3, the third construction shows the dialog. If the dialog
		// is closed without a button, the count keeps rising and the dialog shows again on the
		// fourth. With launches 1 or less, it shows on the first construction.
		if (count >= launches) {
			showDialog();
		}
	}

	private void showDialog() {
		new AlertDialog.Builder(act)
				.setTitle("Rate us")
				.setMessage(R.string.marketRatingMessage)
				.setPositiveButton("Rate now",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								sp.edit().putBoolean(NEVER, true).commit();
								Intent i = new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id="
												+ act.getPackageName()));
								act.startActivity(Intent.createChooser(i, "Lets Go"));
							}
						})
				.setNeutralButton("Later",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Setting the counter back to zero makes the dialog wait for
								// another full run of launches.
								sp.edit().putInt(LAUNCHES, 0).commit();
							}
						})
				.setNegativeButton("Never",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								sp.edit().putBoolean(NEVER, true).commit();
							}
						}).create().show();
	}
}
