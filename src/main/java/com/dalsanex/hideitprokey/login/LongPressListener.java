/*
 * Runs a task only after a finger has stayed down for TIMEOUT milliseconds: ACTION_DOWN schedules
 * toRun, and ACTION_UP or ACTION_CANCEL removes it, so a release before the delay cancels the run.
 */
package com.dalsanex.hideitprokey.login;

import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class LongPressListener implements View.OnTouchListener {
	int TIMEOUT;
	Runnable toRun;
	Handler handle;

	public LongPressListener(int TIMEOUT, Runnable toRun) {
		this.TIMEOUT = TIMEOUT;
		this.toRun = toRun;
		// The Handler binds to the thread that builds the listener, so toRun runs on that thread.
		this.handle = new Handler();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// PRESSED
			Log.i("Vault", "DOWN");
			handle.postDelayed(toRun, TIMEOUT);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// RELEASED
			Log.i("Vault", "UP");
			handle.removeCallbacks(toRun);
			break;
		}
		return true; // consume the touch event
	}

}
