/*
 * Robolectric tests of PrefManager over the app's default shared preferences: the pin, password
 * and escape-code defaults, the vault path and album roots after setup, parsing of the visible
 * vault tiles string, the theme kept as a string, the video player and low-memory flags, and the
 * media-scanner broadcasts. Where a test builds a second PrefManager, it shows that a value was
 * stored in the preferences and not only held by the first instance.
 */
package com.dalsanex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.VaultCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefManagerTest {

	/**
	 * Robolectric gives each test a fresh application, so the default preferences start empty and
	 * every getter here returns its default until the test writes a value.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final PrefManager prefs = new PrefManager(ctx);

	// Settings refuses a new pin/password that starts with the escape code (and an escape pin
	// that the pin starts with); the login screens compare both exactly.
	@Test
	public void defaultsLetPinAndPasswordChange() {
		assertEquals("8888", prefs.getPin());
		assertEquals("8888", prefs.getPassword());
		// Both directions are checked because either prefix relation would block a change. The
		// isEmpty check comes first because an empty code is a prefix of every string.
		for (String esc : new String[] { prefs.getEscapePin(), prefs.getEscapePassword() }) {
			assertFalse(esc.isEmpty());
			assertFalse("8888".startsWith(esc));
			assertFalse(esc.startsWith("8888"));
		}
		// There is no assertion here: parseInt throws NumberFormatException and fails the test
		// unless the escape pin is a decimal integer (a leading sign aside).
		Integer.parseInt(prefs.getEscapePin());
		assertEquals("", prefs.getRecoveryEmail());
		assertEquals("password", prefs.getLockType());
		// The two-argument switchers call writes the flag and the one-argument call reads it back,
		// with true as the default for showRootPop.
		assertTrue(prefs.switchers("showRootPop"));
		prefs.switchers("showRootPop", false);
		assertFalse(prefs.switchers("showRootPop"));
	}

	// Setup writes the vault path; the albums roots follow it, absolute with no trailing "/".
	@Test
	public void pathsFollowCompleteSetup() {
		String ext = Environment.getExternalStorageDirectory().getAbsolutePath();
		assertFalse(prefs.isSetupCompleted());
		// Before setup, the vault lies at a fixed path under external storage.
		assertEquals(ext + "/ProgramData/Android/Language/.fr", prefs.getVaultLoc());
		String vault = ext + "/elsewhere/.v";
		prefs.completeSetup(vault);
		// Reading the raw key pins its name, "setupComplete", and its boolean type in the default
		// preferences file.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("setupComplete", false));
		// A fresh PrefManager sees the flag, so it is read from storage and not cached.
		assertTrue(new PrefManager(ctx).isSetupCompleted());
		assertEquals(vault, prefs.getVaultLoc());
		// Each album root is vault plus "/Pictures", "/Videos" or "/Audio"; this gives a single
		// slash only because the vault path has no trailing one.
		assertEquals(vault + "/Pictures", prefs.getMyPictures());
		assertEquals(vault + "/Videos", prefs.getMyVideos());
		assertEquals(vault + "/Audio", prefs.getMyAudio());
	}

	// VaultEditor saves the visible tiles as "0:2:5", or null when it hid them all.
	@Test
	public void vaultTilesParseAndMap() {
		Integer[] all = prefs.getVaultDisplayedOpts();
		// With nothing stored, all 12 tiles are shown, indices 0 to 11 in order; the check on
		// all[11] catches an off-by-one.
		assertEquals(12, all.length);
		assertEquals(11, (int) all[11]);
		prefs.setVaultDisplayedOpts("0:2:5");
		Integer[] opts = prefs.getVaultDisplayedOpts();
		// The stored string is split on ':' into indices, kept in the order given.
		assertArrayEquals(new Integer[] { 0, 2, 5 }, opts);
		String[] titles = ctx.getResources().getStringArray(R.array.vault_titles);
		// Titles and icons are taken by index from vault_titles and VaultCache.images, so {0, 2,
		// 5} gives the 1st, 3rd and 6th entries.
		assertArrayEquals(new String[] { titles[0], titles[2], titles[5] },
				prefs.getVaultTitles(ctx.getResources(), opts));
		assertArrayEquals(new Integer[] { VaultCache.images[0], VaultCache.images[2],
				VaultCache.images[5] }, prefs.getVaultIcons(opts));
		// Both null and "" fall back to showing all 12 tiles.
		prefs.setVaultDisplayedOpts(null);
		assertEquals(12, prefs.getVaultDisplayedOpts().length);
		prefs.setVaultDisplayedOpts("");
		assertEquals(12, prefs.getVaultTitles(ctx.getResources(), prefs.getVaultDisplayedOpts()).length);
	}

	// The themeType ListPreference stores a String; getTheme reads it and changeThemes applies it.
	@Test
	public void themeKeyIsAStringList() {
		// commit() writes at once, so getTheme reads "3" and parses it to 3.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("themeType", "3").commit();
		assertEquals(3, prefs.getTheme());
		Activity a = Robolectric.buildActivity(Activity.class).get();
		prefs.changeThemes(a);
		// callGetThemeResId returns the resource that changeThemes passed to setTheme; theme 3
		// maps to MyThemeLinen.
		assertEquals(R.style.MyThemeLinen, (int) Shadows.shadowOf(a).callGetThemeResId());
		// The int is stored as its decimal string, the same form getTheme reads.
		prefs.setTheme(9);
		assertEquals("9", PreferenceManager.getDefaultSharedPreferences(ctx).getString("themeType", null));
	}

	@Test
	public void videoPlayerDefaultsAndLowMemory() {
		// No player is set until one is chosen.
		assertNull(prefs.getDefaultSystemVideoPlayerPackage());
		prefs.setDefaultSystemVideoPlayer("p", "p.A");
		assertEquals("p.A", prefs.getDefaultSystemVideoPlayerActivity());
		// Passing nulls clears both the package and the activity, and the call reports true.
		assertTrue(prefs.setDefaultSystemVideoPlayer(null, null));
		assertNull(prefs.getDefaultSystemVideoPlayerPackage());
		assertNull(prefs.getDefaultSystemVideoPlayerActivity());

		assertFalse(prefs.isLowMemory());
		// tempIsLowMemory switches what this instance reports both ways. Only isLowMemory(true)
		// below is checked through a fresh PrefManager, which shows it was stored.
		prefs.tempIsLowMemory(true);
		assertTrue(prefs.isLowMemory());
		prefs.tempIsLowMemory(false);
		assertFalse(prefs.isLowMemory());
		prefs.isLowMemory(true);
		assertTrue(new PrefManager(ctx).isLowMemory());
	}

	// Vault and InternalHider listen for the scanner broadcasts with scheme "file".
	@Test
	public void scanMediaSendsScannerBroadcasts() {
		final List<String> got = new ArrayList<String>();
		IntentFilter f = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		f.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// A filter that names a scheme matches only intents whose data URI has that scheme, so
		// scanMedia's broadcasts must carry a file: URI to arrive here.
		f.addDataScheme("file");
		ctx.registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				got.add(i.getAction());
			}
		}, f);
		prefs.scanMedia();
		// Broadcasts are delivered through the main looper; idling it runs them before the
		// asserts.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// Exactly two actions arrive, with the finished action second.
		assertEquals(2, got.size());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_FINISHED, got.get(1));
	}
}
