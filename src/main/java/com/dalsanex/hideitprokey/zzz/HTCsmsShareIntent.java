package com.dalsanex.hideitprokey.zzz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class HTCsmsShareIntent extends Activity 
{
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent i = this.getIntent();
		// The incoming intent is resent with action SEND_MSG, without its own component, through a chooser.
		i.setAction("android.intent.action.SEND_MSG");
		i.setComponent(null);
		startActivity(Intent.createChooser(i, "Send Message"));
		finish();
	}
}
