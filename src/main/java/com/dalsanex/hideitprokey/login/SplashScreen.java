/*
 * Opens the Disguise activity at once and finishes, leaving nothing of itself in the back stack.
 */
package com.dalsanex.hideitprokey.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SplashScreen extends Activity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent i = new Intent(this,Disguise.class);
		startActivity(i);
		finish();
	}
}
