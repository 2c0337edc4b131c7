/*
 * Preference-screen counterpart of LogoutActivity. It builds prefs and applies the theme before
 * super.onCreate, and when lock-on-screen-off is enabled it registers a receiver that finishes the
 * activity on screen off. onDestroy unregisters that receiver only if registration succeeded, and
 * errors in either step are ignored.
 */
package com.dalsanex.hideitprokey.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.actionbar.ActionBarPreferenceActivity;
import com.dalsanex.util.PrefManager;

public class LogoutPreferenceActivity extends ActionBarPreferenceActivity {

	public PrefManager prefs;
	public static final IntentFilter filter = new IntentFilter(
			Intent.ACTION_SCREEN_OFF);
	private boolean registered;

	@Override
	public void onCreate(Bundle icicle) {
		prefs = new PrefManager(this);
		prefs.changeThemes(this);
		super.onCreate(icicle);
		try {
			if (prefs.lockOnScreenOff()) {
				registerReceiver(mReciever, filter);
				registered = true;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (registered) {
				unregisterReceiver(mReciever);
			}
		} catch (Exception e) {

		}
	}

	private final BroadcastReceiver mReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			finish();
		}
	};
}
