/*
 * Drives the vault home screen and the screens around it through Robolectric: tile taps and what
 * they start, warning dialogs, the rating prompt, caught mode, the tile editor, hidden apps,
 * missing plugins and the details counts. The helpers start fully set-up activities, tap adapter
 * views by position and then run the main looper, and read the latest alert dialog. Each check
 * therefore inspects what the previous tap left behind. Preferences and files persist across
 * vault() calls within one test, which the launch-count and editor tests rely on.
 */
package com.dalsanex.hideitprokey;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dalsanex.hideitprokey.misc.Details;
import com.dalsanex.hideitprokey.misc.Help;
import com.dalsanex.hideitprokey.misc.HiddenAppsParent;
import com.dalsanex.otherapps.OtherApps;
import com.dalsanex.util.PrefManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {

	// Tile positions with every tile shown (VaultCache order).
	static final int PIC = 0, VIDEO = 1, MUSIC = 2, APPS = 3, LOCKER = 4, FILES = 5, BROWSER = 6,
			SMS = 7, ENC = 8, SETTINGS = 9, HELP = 10, OTHER = 11;

	<T extends Activity> T start(Class<T> c, Intent i) {
		// setup runs the activity through create, start and resume, so its views and menus exist
		// before any tap.
		return Robolectric.buildActivity(c, i).setup().get();
	}

	Vault vault(boolean caught) {
		// The isCaught extra starts the vault in caught mode.
		return start(Vault.class, new Intent().putExtra("isCaught", caught));
	}

	/** Taps a tile (or list row) and returns the activity it started, or null. */
	Intent tap(Activity a, int id, int pos) {
		((AdapterView<?>) a.findViewById(id)).performItemClick(null, pos, pos);
		// Running queued main-looper work first makes dialogs or starts posted by the click
		// handler visible.
		idle();
		// Robolectric removes the intent it returns, so a later call sees only newer starts, or
		// null when there are none.
		return shadowOf(a).getNextStartedActivity();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlertDialog dialog() {
		// This is the most recent dialog shown during the test, even if it has since been
		// dismissed, or null when none was shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** Installs a launchable app with Robolectric's package manager. */
	ComponentName install(String pkg) {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName cn = new ComponentName(pkg, pkg + ".Main");
		// Registering both the component and a MAIN/LAUNCHER filter lets launcher queries list the
		// fake app.
		shadowOf(pm).addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
		f.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(cn, f);
		return cn;
	}

	String cls(Intent i) {
		// This is the class name relative to the package, e.g. ".misc.Help".
		return i.getComponent().getShortClassName();
	}

	@Test
	public void tilesOpenTheirScreens() throws Exception {
		// The vault is expected to delete this file in .temp when it starts; the end of the test
		// checks that it is gone.
		File temp = new File(Environment.getExternalStorageDirectory(), ".temp/a.jpg");
		temp.getParentFile().mkdirs();
		temp.createNewFile();
		Vault v = vault(false);
		assertEquals(".picture.PicsBrowserNew", cls(tap(v, R.id.GridView01, PIC)));
		Intent i = tap(v, R.id.GridView01, VIDEO);
		assertEquals(".audio.GenericFolderActivity", cls(i));
		// Videos and Music share one activity, told apart by folderType 0 and 1.
		assertEquals(0, i.getIntExtra("folderType", -1));
		assertEquals(1, tap(v, R.id.GridView01, MUSIC).getIntExtra("folderType", -1));
		assertEquals(".filemanager.FileManager", cls(tap(v, R.id.GridView01, FILES)));
		assertEquals(".misc.Settings", cls(tap(v, R.id.GridView01, SETTINGS)));
		i = tap(v, R.id.GridView01, HELP);
		assertEquals(".misc.Help", cls(i));
		// Help opened from a normal vault carries no escape extra.
		assertFalse(i.hasExtra("escape"));
		i = tap(v, R.id.GridView01, OTHER);
		assertEquals("com.dalsanex.otherapps.OtherApps", i.getComponent().getClassName());
		// The first row of Other apps starts a chooser; the EXTRA_INTENT inside it holds the
		// market link.
		Intent market = tap(start(OtherApps.class, i), android.R.id.list, 0);
		assertEquals("market://details?id=com.dalsanex.sms",
				((Intent) market.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		// The root and encryption warnings come first, until "do not show" is ticked.
		assertNull(tap(v, R.id.GridView01, APPS));
		assertEquals("Got Root ?", shadowOf(dialog()).getTitle());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".misc.HiddenAppsParent", cls(shadowOf(v).getNextStartedActivity()));
		assertNull(tap(v, R.id.GridView01, ENC));
		assertEquals("Serious Stuff !!", shadowOf(dialog()).getTitle());
		((CheckBox) shadowOf(dialog()).getView()).setChecked(true);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(".filemanager.EncFileManager", cls(shadowOf(v).getNextStartedActivity()));
		assertEquals(".filemanager.EncFileManager", cls(tap(v, R.id.GridView01, ENC)));
		// Vault clears the shared-copy folder on start.
		for (int n = 0; n < 100 && temp.exists(); n++) {
			Thread.sleep(20);
		}
		assertFalse(temp.exists());
		// The menu's media scan shows its start (behind no crouton of an earlier test).
		Crouton.cancelAllCroutons();
		v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_vault_mediascanner));
		idle();
		assertTrue(shows(v, v.getString(R.string.vault_scanstart)));
	}

	@Test
	public void ratingAskedOnTheTenthLaunch() {
		// Nine launches must pass without any dialog; the tenth one asks.
		for (int n = 1; n < 10; n++) {
			vault(false);
		}
		assertNull(dialog());
		Vault v = vault(false);
		assertEquals(v.getString(R.string.marketRatingMessage), shadowOf(dialog()).getMessage());
		AlertDialog asked = dialog();
		click(DialogInterface.BUTTON_NEGATIVE);
		vault(false);
		// After a negative answer the next launch opens no new dialog, so the latest one is still
		// the first prompt.
		assertSame(asked, dialog());
	}

	@Test
	public void caughtModeBlocksFiveTiles() {
		Vault v = vault(true);
		// In caught mode, each of these tiles starts nothing and shows no dialog either.
		for (int pos : new int[] { APPS, BROWSER, LOCKER, SETTINGS, SMS }) {
			assertNull(tap(v, R.id.GridView01, pos));
			assertNull(dialog());
		}
		assertEquals(".picture.PicsBrowserNew", cls(tap(v, R.id.GridView01, PIC)));
		Intent help = tap(v, R.id.GridView01, HELP);
		// Caught mode passes escape=true to Help, both from the tile and from the menu.
		assertTrue(help.getBooleanExtra("escape", false));
		v.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		assertTrue(shadowOf(v).getNextStartedActivity().getBooleanExtra("escape", false));
		// Help then keeps quiet about what would give the vault away.
		Activity escaped = start(Help.class, help);
		Activity full = start(Help.class, new Intent());
		// Full Help lists the escape code, while the escaped Help shows neither that nor the
		// hidden apps text.
		assertTrue(shows(full, "Escape code"));
		assertFalse(shows(escaped, "Escape code"));
		assertFalse(shows(escaped, "Hidden apps"));
	}

	@Test
	public void caughtModeMenuHidesSettingsAndDetails() {
		Menu caught = shadowOf(vault(true)).getOptionsMenu();
		assertFalse(caught.findItem(R.id.settings).isVisible());
		assertFalse(caught.findItem(R.id.details).isVisible());
		Menu normal = shadowOf(vault(false)).getOptionsMenu();
		assertTrue(normal.findItem(R.id.settings).isVisible());
		assertTrue(normal.findItem(R.id.details).isVisible());
	}

	boolean shows(Activity a, String s) {
		return shows(a.getWindow().getDecorView(), s);
	}

	boolean shows(View v, String s) {
		// Only a TextView whose whole text equals s counts; a text that merely contains s does
		// not.
		if (v instanceof TextView && s.equals(((TextView) v).getText().toString())) {
			return true;
		}
		// The search is depth-first and returns at the first match.
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int n = 0; n < g.getChildCount(); n++) {
				if (shows(g.getChildAt(n), s)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void editorSavedTilesAreTheGridsTiles() {
		ActivityController<VaultEditor> c = Robolectric.buildActivity(VaultEditor.class).setup();
		VaultEditor e = c.get();
		// Each editor tap toggles a tile, and quick_help saves the selection; after these taps
		// both Pictures and Apps are off.
		tap(e, R.id.GridView01, PIC);
		tap(e, R.id.GridView01, APPS);
		e.findViewById(R.id.quick_help).performClick();
		// Leaving and coming back keeps one tap per tile: this one shows Apps again.
		c.pause().resume();
		tap(e, R.id.GridView01, APPS);
		e.findViewById(R.id.quick_help).performClick();
		// The twelve tiles minus Pictures leave eleven saved.
		assertEquals(11, new PrefManager(e).getVaultDisplayedOpts().length);

		Vault v = vault(false);
		GridView gv = (GridView) v.findViewById(R.id.GridView01);
		String[] titles = v.getResources().getStringArray(R.array.vault_titles);
		assertEquals(11, gv.getAdapter().getCount());
		for (int n = 0; n < 11; n++) {
			TextView tv = (TextView) gv.getAdapter().getView(n, null, gv).findViewById(R.id.TextView01);
			// Tile n shows title n + 1, because the Pictures title at index 0 is no longer shown.
			assertEquals(titles[n + 1], tv.getText().toString());
		}
		// The first tile is now Videos.
		assertEquals(0, tap(v, R.id.GridView01, 0).getIntExtra("folderType", -1));
	}

	@Test
	public void hiddenAppsHideAndUnhide() {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ComponentName cn = install("com.example.notes");
		ActivityController<HiddenAppsParent> c = Robolectric.buildActivity(HiddenAppsParent.class).setup();
		Activity h = c.get();
		AdapterView<?> my = (AdapterView<?>) h.findViewById(R.id.listView1);
		AdapterView<?> hidden = (AdapterView<?>) h.findViewById(R.id.gridView1);
		// The installed fake app is the only row; nothing is hidden yet.
		assertEquals(1, my.getCount());
		assertEquals(0, hidden.getCount());

		tap(h, R.id.listView1, 0);
		// Confirming hides the app by disabling its package, which moves it from the list to the
		// grid.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				pm.getApplicationEnabledSetting("com.example.notes"));
		assertEquals(0, my.getCount());
		assertEquals(1, hidden.getCount());

		// Launch: enabled to start, hidden again on coming back.
		tap(h, R.id.gridView1, 0);
		// Item 0 of a hidden app's options launches it, re-enabling the package first.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals(cn, shadowOf(h).getNextStartedActivity().getComponent());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getApplicationEnabledSetting("com.example.notes"));
		c.pause().resume();
		// The grid still holds the app after onResume refreshes it.
		assertEquals(1, hidden.getCount());

		// Unhide.
		tap(h, R.id.gridView1, 0);
		// Item 1 unhides the app: it is re-enabled and moves back to the list.
		shadowOf(dialog()).clickOnItem(1);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getApplicationEnabledSetting("com.example.notes"));
		assertEquals(1, my.getCount());
		assertEquals(0, hidden.getCount());
	}

	@Test
	public void pluginMissingShowsItsDialog() {
		Vault v = vault(false);
		// With no app locker installed, the tile starts nothing and offers the market page
		// instead.
		assertNull(tap(v, R.id.GridView01, LOCKER));
		assertEquals("App Locker Plugin", shadowOf(dialog()).getTitle());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market://details?id=com.dalsanex.protect", market.getDataString());
		// Plugins that are not installed can't be started.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(tap(v, R.id.GridView01, SMS));
		assertEquals("SMS and Call Blocker", shadowOf(dialog()).getTitle());
		assertNull(tap(v, R.id.GridView01, BROWSER));
		assertEquals("VBrowser", shadowOf(dialog()).getTitle());
		// The browser's bookmarks are copied to the vault even so.
		assertTrue(new File(new PrefManager(v).getVaultLoc(), "Extras/bookmarks.mp3").exists());

		// Installed, the app locker starts with the passcode.
		ComponentName cn = install("com.dalsanex.protect");
		Intent i = tap(v, R.id.GridView01, LOCKER);
		assertEquals(cn, i.getComponent());
		// The vault's stored password is sent along as the passcode extra.
		assertEquals(new PrefManager(v).getPassword(), i.getStringExtra("passcode"));
	}

	@Test
	public void detailsShowsTheCounts() throws Exception {
		PrefManager p = new PrefManager(RuntimeEnvironment.getApplication());
		new File(p.getMyPictures(), "Trip").mkdirs();
		new File(p.getMyPictures(), "Trip/a.jpg").createNewFile();
		new File(p.getMyPictures(), "Trip/b.jpg").createNewFile();
		new File(p.getMyVideos(), "Clips").mkdirs();
		new File(p.getMyVideos(), "Clips/c.mp4").createNewFile();
		// Running AsyncTasks inline means the counts are filled in before they are read.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		Vault v = vault(false);
		v.onOptionsItemSelected(new RoboMenuItem(R.id.details));
		// The Details screen is started from the intent that the menu item queued.
		Activity d = start(Details.class, shadowOf(v).getNextStartedActivity());
		idle();
		// The expected counts are one picture album holding two images and one video album holding
		// one clip.
		assertEquals("1", ((TextView) d.findViewById(R.id.pic_folders)).getText().toString());
		assertEquals("2", ((TextView) d.findViewById(R.id.pic_images)).getText().toString());
		assertEquals("1", ((TextView) d.findViewById(R.id.vid_folders)).getText().toString());
		assertEquals("1", ((TextView) d.findViewById(R.id.vid_images)).getText().toString());
	}
}
