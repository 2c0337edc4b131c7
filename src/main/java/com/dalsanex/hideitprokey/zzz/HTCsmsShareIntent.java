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
		// The incoming intent is reused with action SEND_MSG and offered through a chooser.
		i.setAction("android.intent.action.SEND_MSG");
		startActivity(Intent.createChooser(i, "Send Message"));
		finish();
	}
}
