// Stand-in for the ActionBarHelper of the "com.actionbar" action bar library (not available).
// Written from the app's calls; it drives the platform action bar of its activity.
package com.actionbar;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

public class ActionBarHelper {

	private final Activity mActivity;
	private boolean mShowOnPhone = true;

	ActionBarHelper(Activity activity) {
		mActivity = activity;
	}

	/** With false, the screen shows no action bar. Call before the activity's onCreate ends. */
	public void showActionBarOnPhone(boolean show) {
		mShowOnPhone = show;
	}

	/** Hides the bar if asked, else makes its home icon a button (android.R.id.home). */
	void onPostCreate() {
		ActionBar bar = mActivity.getActionBar();
		if (bar == null) {
			return;
		}
		if (!mShowOnPhone) {
			bar.hide();
		} else {
			bar.setHomeButtonEnabled(true);
		}
	}

	public void setTitle(CharSequence title) {
		mActivity.setTitle(title);
	}

	/** The drawable that the context's theme gives to the attribute attrId, or null. */
	public static Drawable getDrawableFromAttr(Context context, int attrId) {
		TypedArray a = context.obtainStyledAttributes(new int[] { attrId });
		Drawable d = a.getDrawable(0);
		a.recycle();
		return d;
	}
}
