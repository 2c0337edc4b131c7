/*
 * Base activity for the login screens. It creates the shared PrefManager and applies the theme
 * before super.onCreate, optionally closes itself when the screen turns off, and offers Crouton
 * helpers for info, alert and confirm messages. Subclasses can use prefs and r once their call to
 * super.onCreate returns.
 */
package com.dalsanex.hideitprokey.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;

import com.actionbar.ActionBarActivity;
import com.dalsanex.util.MemoryCache;
import com.dalsanex.util.PrefManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class LogoutActivity extends ActionBarActivity {

	public PrefManager prefs;
	public Resources r;
	/**
	 * Static and shared by every instance; it matches only the screen-off broadcast.
	 */
	public static final IntentFilter filter = new IntentFilter(
			Intent.ACTION_SCREEN_OFF);
	/**
	 * True only after registration succeeded, so onDestroy unregisters only a receiver that was
	 * registered.
	 */
	private boolean registered;
	Crouton current=null;

	@Override
	public void onCreate(Bundle icicle) {
		prefs = new PrefManager(this);
		r = getResources();
		prefs.changeThemes(this);
		super.onCreate(icicle);
		// Failures while reading the preference or registering are ignored, and the activity then
		// stays open when the screen turns off.
		try {
			if (prefs.lockOnScreenOff()) {
				registerReceiver(mReciever, filter);
				registered = true;
			}
		} catch (Exception e) {

		}
	}

	public void showToast(String msg) {
		Crouton.showText(this, msg, Style.INFO);
	}
	
	public void hideCurrentToast(){
		if(current!=null)
			Crouton.hide(current);
	}
	
	public void showError(String msg) {
		Crouton.showText(this, msg, Style.ALERT);
	}

	public void showSuccess(String msg) {
		Crouton.showText(this, msg, Style.CONFIRM);
	}

	public void showSuccess(int resId) {
		Crouton.showText(this, resId, Style.CONFIRM);
	}

	public void showToast(int resId) {
		Crouton.showText(this, resId, Style.INFO);
	}

	public void showError(int resId) {
		Crouton.showText(this, resId, Style.ALERT);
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
		// Removes queued and shown Croutons so none outlive this activity.
		Crouton.cancelAllCroutons();
	}

	@Override
	public void onLowMemory() {
		try {
			MemoryCache.clear();
		} catch (Exception e) {

		}
	}

	/**
	 * Closes this activity whenever the screen-off broadcast arrives.
	 */
	private final BroadcastReceiver mReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			finish();
		}
	};
}
