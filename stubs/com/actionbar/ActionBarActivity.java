// Stand-in for the ActionBarActivity of the "com.actionbar" action bar library that the app was built
// with (not available). Written from the app's calls: a plain Activity whose ActionBarHelper exists
// from construction and works through the platform action bar.
package com.actionbar;

import android.app.Activity;
import android.os.Bundle;

public class ActionBarActivity extends Activity {

	final ActionBarHelper mActionBarHelper = new ActionBarHelper(this);

	protected ActionBarHelper getActionBarHelper() {
		return mActionBarHelper;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mActionBarHelper.onPostCreate();
	}
}
