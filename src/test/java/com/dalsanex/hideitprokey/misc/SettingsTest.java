package com.dalsanex.hideitprokey.misc;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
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
		prefs = new PrefManager(RuntimeEnvironment.getApplication());
		prefs.completeSetup(prefs.getVaultLoc());
		prefs.setLockType(lockType);
		return settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
	}

	private Preference pref(String key) {
		return settings.findPreference(key);
	}

	private void click(String key) {
		pref(key).getOnPreferenceClickListener().onPreferenceClick(pref(key));
	}

	/** What a ListPreference does on a choice: ask the listener, then store. */
	private void choose(String key, String value) {
		if (pref(key).getOnPreferenceChangeListener().onPreferenceChange(pref(key), value))
			((android.preference.ListPreference) pref(key)).setValue(value);
	}

	private String enter(String text) {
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
		assertTrue(enter("56").contains("starts with your actual pin"));
		assertEquals("99", prefs.getEscapePin());
		click("pin");
		assertTrue(enter("991").contains("starts with your \"escape pin\""));
		assertEquals("5678", prefs.getPin());
	}

	@Test
	public void lockTypeSwitchEnablesItsItemsAndTheHideIconItem() {
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		open("password", new Intent());
		assertFalse(pref("pin").isEnabled() || pref("hideAppIcon").isEnabled());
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
		assertTrue(((PreferenceScreen) pref("slideshowSettings")).getDialog().isShowing());
	}

	@Test
	public void clearVideoDefaults() {
		open("pin", new Intent());
		prefs.setDefaultSystemVideoPlayer("com.example.player", "com.example.player.Play");
		click("clearVideoDefaults");
		assertEquals("Video Player defaults cleared", ShadowToast.getTextOfLatestToast());
		assertNull(prefs.getDefaultSystemVideoPlayerPackage());
	}

	@Test
	public void moveVaultMovesTheFilesAndThePathsFollow() throws Exception {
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
		move.findViewById(R.id.button1).performClick();
		ShadowActivity shadow = Shadows.shadowOf(move);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(FolderSelector.class.getName(), pick.getComponent().getClassName());
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent(dest.getAbsolutePath()));
		move.findViewById(R.id.button2).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		ShadowLooper.idleMainLooper();

		assertFalse(photo.exists());
		assertEquals(new File(dest, ".fr").getAbsolutePath(), prefs.getVaultLoc());
		assertEquals(new File(dest, ".fr/Pictures").getAbsolutePath(), prefs.getMyPictures());
		assertTrue(new File(prefs.getMyPictures(), "New Album/a.jpg").exists());
	}
}
