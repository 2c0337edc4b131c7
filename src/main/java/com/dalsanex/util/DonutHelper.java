package com.dalsanex.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.dalsanex.hideitprokey.R;

/** Calls that need API level 5 (Android 2.0), kept apart from the callers' classes. */
public class DonutHelper {

	public static void overridePendingTransition(Activity activity) {
		activity.overridePendingTransition(R.anim.activity_open, R.anim.activity_close);
	}

	public static boolean hasTelephony(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
}
