/*
 * Robolectric tests of the Settings preference screen, which call preference listeners directly
 * rather than tapping the list. open() prepares a finished setup with a lock type and starts
 * Settings; enter() answers an input dialog and returns the message of the dialog that follows.
 * Package signatures are faked to check that the PIN goes only to plugins signed like the app. The
 * tests also cover PIN and escape-PIN conflicts, lock type enabling, theme restart, the slideshow
 * shortcut, clearing video defaults, and moving the vault through MoveVault.
 */
package com.dalsanex.hideitprokey.misc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.EditText;

import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitprokey.MoveVault;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.Disguise;
import com.dalsanex.util.PrefManager;

import java.io.File;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private PrefManager prefs;
	private Settings settings;

	private Settings open(String lockType, Intent intent) {
		// Completes setup and sets the lock type before Settings is built; pref() and click() look
		// up preferences in the settings field set here.
		prefs = new PrefManager(RuntimeEnvironment.getApplication());
		prefs.completeSetup(prefs.getVaultLoc());
		prefs.setLockType(lockType);
		return settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	private Preference pref(String key) {
		return settings.findPreference(key);
	}

	private void click(String key) {
		// Calls the click listener directly; a key with no listener throws NullPointerException.
		pref(key).getOnPreferenceClickListener().onPreferenceClick(pref(key));
	}

	/** What a ListPreference does on a choice: ask the listener, then store. */
	private void choose(String key, String value) {
		if (pref(key).getOnPreferenceChangeListener().onPreferenceChange(pref(key), value))
			((android.preference.ListPreference) pref(key)).setValue(value);
	}

	private String enter(String text) {
		// Types into the latest dialog, presses positive, then reads the message of the dialog
		// shown after it, which is the result message.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void pinChangeAndEscapePinConflict() {
		open("pin", new Intent());
		prefs.setEscapePin("99");
		click("pin");
		assertTrue(enter("5678").contains("changed successfully"));
		assertEquals("5678", prefs.getPin());
		click("escapePin");
		// 56 is refused as the escape PIN because the PIN 5678 starts with 56, so the escape PIN
		// stays 99.
		assertTrue(enter("56").contains("starts with your actual pin"));
		assertEquals("99", prefs.getEscapePin());
		click("pin");
		// 991 is refused as the PIN because it starts with the escape PIN 99, so the PIN stays
		// 5678.
		assertTrue(enter("991").contains("starts with your \"escape pin\""));
		assertEquals("5678", prefs.getPin());
	}

	/** Installs pkg, or the app itself, signed with key. */
	private void signed(String pkg, String key) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The app's own installed info is changed in place, keeping its other fields; other
		// packages get a fresh PackageInfo.
		PackageInfo p = pkg.equals(settings.getPackageName())
				? Shadows.shadowOf(pm).getInternalMutablePackageInfo(pkg) : new PackageInfo();
		p.packageName = pkg;
		// Only whether two hex strings match matters in these tests.
		p.signatures = new Signature[] { new Signature(key) };
		Shadows.shadowOf(pm).installPackage(p);
	}

	/** The pins broadcast to the hide-icon plugin so far. */
	private String sentPins() {
		String pins = "";
		// Each hide-icon broadcast adds its pin and a space, so one broadcast of 4321 gives "4321
		// " and none gives "".
		for (Intent i : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("com.dalsanex.hideitpro.hideicon".equals(i.getAction()))
				pins += i.getStringExtra("pin") + " ";
		return pins;
	}

	@Test
	public void pinGoesOnlyToPluginsSignedLikeTheApp() {
		open("pin", new Intent());
		// The app is signed 0a0b, while both plugins are signed 0c0d.
		signed(settings.getPackageName(), "0a0b");
		signed("com.dalsanex.hideitprokey.webui", "0c0d");
		signed("com.dalsanex.hideitpro.hideicon", "0c0d");
		// With signatures that differ, web-UI shows a dialog titled "Web-UI" instead of starting
		// anything, and turning on hide-icon starts nothing.
		click("webUI");
		assertNull(Shadows.shadowOf(settings).getNextStartedActivity());
		assertEquals("Web-UI", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		CheckBoxPreference hide = (CheckBoxPreference) pref("hideAppIcon");
		hide.getOnPreferenceChangeListener().onPreferenceChange(hide, true);
		assertNull(Shadows.shadowOf(settings).getNextStartedActivity());
		// The hide-icon flag is on, yet a PIN change sends nothing while the signatures differ.
		prefs.setHideAppIcon(true);
		click("pin");
		enter("5678");
		assertEquals("", sentPins());

		// Once signatures match, web-UI starts with the PIN as the "password" extra, hide-icon
		// starts with it as "pin", and a PIN change is broadcast once.
		signed("com.dalsanex.hideitprokey.webui", "0a0b");
		signed("com.dalsanex.hideitpro.hideicon", "0a0b");
		click("webUI");
		assertEquals("5678", Shadows.shadowOf(settings).getNextStartedActivity().getStringExtra("password"));
		hide.getOnPreferenceChangeListener().onPreferenceChange(hide, true);
		assertEquals("5678", Shadows.shadowOf(settings).getNextStartedActivity().getStringExtra("pin"));
		click("pin");
		enter("4321");
		assertEquals("4321 ", sentPins());
	}

	@Test
	public void lockTypeSwitchEnablesItsItemsAndTheHideIconItem() {
		// With telephony reported present, hideAppIcon is enabled only under the PIN lock.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		open("password", new Intent());
		assertFalse(pref("pin").isEnabled() || pref("hideAppIcon").isEnabled());
		// Choosing pin enables both PIN items and hideAppIcon and disables the password items;
		// choosing password reverses this.
		choose("lockType", "pin");
		assertEquals("pin", prefs.getLockType());
		assertTrue(pref("pin").isEnabled() && pref("escapePin").isEnabled());
		assertFalse(pref("password").isEnabled() || pref("escapePassword").isEnabled());
		assertTrue(pref("hideAppIcon").isEnabled());
		choose("lockType", "password");
		assertTrue(pref("password").isEnabled() && pref("escapePassword").isEnabled());
		assertFalse(pref("hideAppIcon").isEnabled());
	}

	@Test
	public void themeChangeRestartsAtDisguiseInTheNewTheme() {
		open("pin", new Intent());
		// Theme "1" stores theme 1 and restarts at Disguise with CLEAR_TASK, and that Disguise
		// uses MyThemeLight.
		choose("themeType", "1");
		assertEquals(1, prefs.getTheme());
		Intent i = Shadows.shadowOf(settings).getNextStartedActivity();
		assertEquals(Disguise.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		Disguise d = Robolectric.buildActivity(Disguise.class, i).setup().get();
		assertEquals(R.style.MyThemeLight, d.getThemeResId());
		// Settings, a LogoutPreferenceActivity, takes the theme and closes on screen off
		assertEquals(R.style.MyThemeLight, open("pin", new Intent()).getThemeResId());
		settings.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void slideshowShortcutOpensSlideshowSettings() {
		open("pin", new Intent().putExtra("showSlideshow", true));
		// The showSlideshow extra opens the slideshow screen's dialog on start.
		assertTrue(((PreferenceScreen) pref("slideshowSettings")).getDialog().isShowing());
	}

	@Test
	public void clearVideoDefaults() {
		open("pin", new Intent());
		prefs.setDefaultSystemVideoPlayer("com.example.player", "com.example.player.Play");
		// Clearing shows a toast and leaves no stored player package.
		click("clearVideoDefaults");
		assertEquals("Video Player defaults cleared", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getDefaultSystemVideoPlayerPackage());
	}

	@Test
	public void moveVaultMovesTheFilesAndThePathsFollow() throws Exception {
		// The vault move runs inline, so files have moved by the time the confirm click returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		open("pin", new Intent());
		File photo = new File(prefs.getMyPictures(), "New Album/a.jpg");
		photo.getParentFile().mkdirs();
		photo.createNewFile();
		File dest = new File(Environment.getExternalStorageDirectory(), "Elsewhere");
		dest.mkdirs();

		click("vaultLocChooser");
		Intent i = Shadows.shadowOf(settings).getNextStartedActivity();
		assertEquals(MoveVault.class.getName(), i.getComponent().getClassName());
		MoveVault move = Robolectric.buildActivity(MoveVault.class, i).setup().get();
		// button1 asks FolderSelector for a folder, whose reply carries the path as the intent
		// action.
		move.findViewById(R.id.button1).performClick();
		ShadowActivity shadow = Shadows.shadowOf(move);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(FolderSelector.class.getName(), pick.getComponent().getClassName());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent(dest.getAbsolutePath()));
		// button2, then the positive confirm, moves the vault.
		move.findViewById(R.id.button2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(photo.exists());
		// The vault becomes .fr inside the chosen folder, the Pictures path follows it, and the
		// photo moves along.
		assertEquals(new File(dest, ".fr").getAbsolutePath(), prefs.getVaultLoc());
		assertEquals(new File(dest, ".fr/Pictures").getAbsolutePath(), prefs.getMyPictures());
		assertTrue(new File(prefs.getMyPictures(), "New Album/a.jpg").exists());
	}
}
