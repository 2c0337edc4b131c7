/*
 * Builds the help screen in code rather than from a layout. It adds a bold intro line, then each
 * topic as a bold heading followed by its body, into a vertical LinearLayout wrapped in a
 * ScrollView. VAULT_TOPICS are appended after TOPICS only when the launching Intent does not carry
 * a true "escape" extra.
 */
package com.dalsanex.hideitprokey.misc;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;

/**
 * The help screen. Opened with the extra "escape" (the vault was opened with the escape code), it
 * leaves out the topics that would tell of the lock screen, the escape code, hidden apps and the
 * plugins.
 */
public class Help extends LogoutActivity {

	/**
	 * Each entry is {heading, body}; addTopics reads only indexes 0 and 1, so every entry must
	 * hold both strings or the screen fails to build.
	 */
	private static final String[][] TOPICS = {
			{ "Pictures",
					"Open Pictures and create an album from the menu. Add pictures to it from your gallery; "
							+ "they are moved into the album and no longer show in the gallery. Long press an "
							+ "album or a picture to rename, move, unhide or delete it." },
			{ "Videos and Music",
					"Open Videos or Music, create a folder and add files to it the same way. Unhiding puts a "
							+ "file back where other apps can see it." },
			{ "Sharing into the vault",
					"In any gallery or file app choose Share and pick this app to move the shared files "
							+ "into an album." },
			{ "File manager",
					"Browse your storage, and move, rename or delete files and folders." },
			{ "File encryption",
					"Encrypt a file with a key of your own. An encrypted file can only be opened with its "
							+ "key, so keep it safe." } };

	private static final String[][] VAULT_TOPICS = {
			{ "Opening the vault",
					"The app opens on its disguise screen. Long press the title to reach the lock screen, "
							+ "then enter your PIN or password." },
			{ "Escape code",
					"Set an escape PIN or password in Settings. Entering it instead of the real one opens the "
							+ "vault with its private parts locked." },
			{ "Hidden apps",
					"On a rooted phone, tap an app to hide it from the launcher. Hidden apps are listed on "
							+ "the second page, where you can launch, unhide or uninstall them." },
			{ "Plugins",
					"The private browser, the SMS and call blocker and the app locker are separate free "
							+ "plugins. Tap their icons in the vault to get them." },
			{ "Vault icons",
					"Choose the icons the vault shows with the Vault Editor in Settings." } };

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(R.string.Help);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		// Converts 12 density-independent pixels to pixels using r's display density, e.g. 24 px
		// at density 2.0.
		int pad = (int) (12 * r.getDisplayMetrics().density);
		ll.setPadding(pad, pad, pad, pad);
		// The intro line is styled as a heading, so it gets the same bold face and top padding as
		// the topic titles.
		addText(ll, getString(R.string.ReadHelp), true);
		addTopics(ll, TOPICS);
		// When the extra is missing it defaults to false, so an ordinary launch shows both topic
		// groups.
		if (!getIntent().getBooleanExtra("escape", false)) {
			addTopics(ll, VAULT_TOPICS);
		}
		ScrollView sv = new ScrollView(this);
		sv.addView(ll);
		setContentView(sv);
	}

	private void addTopics(LinearLayout ll, String[][] topics) {
		for (String[] topic : topics) {
			addText(ll, topic[0], true);
			addText(ll, topic[1], false);
		}
	}

	private void addText(LinearLayout ll, String text, boolean heading) {
		TextView tv = new TextView(this);
		tv.setText(text);
		if (heading) {
			tv.setTypeface(Typeface.DEFAULT_BOLD);
			// This padding is in raw pixels and, unlike the outer padding, is not scaled by
			// density.
			tv.setPadding(0, 16, 0, 4);
		}
		ll.addView(tv);
	}
}
