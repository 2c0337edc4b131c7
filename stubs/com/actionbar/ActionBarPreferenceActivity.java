// Stand-in for the ActionBarPreferenceActivity of the "com.actionbar" action bar library (not
// available). The app's subclass only overrides onCreate and onDestroy, so the platform
// PreferenceActivity and its action bar do the work.
package com.actionbar;

import android.preference.PreferenceActivity;

public class ActionBarPreferenceActivity extends PreferenceActivity {
}
