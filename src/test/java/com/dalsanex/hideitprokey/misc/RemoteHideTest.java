/*
 * Robolectric tests that share files from DCIM into RemoteHide with SEND or SEND_MULTIPLE intents
 * and check where they end up in the vault. Hiding runs on another thread, so the tests poll the
 * main looper for the final "Where to next ?" dialog and poll the file system for thumbnails.
 * Further tests check that a lock screen or setup screen comes before hiding, and that the HTC
 * share target resends the stream.
 */
package com.dalsanex.hideitprokey.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.dalsanex.hideitpro.encodelib.HIPEncoder;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.PinLogin;
import com.dalsanex.hideitprokey.login.SplashScreen;
import com.dalsanex.hideitprokey.zzz.HTCsmsShareIntent;
import com.dalsanex.util.PrefManager;

/**
 * Native graphics mode backs Bitmap with real pixel code, so the pictures written by file() are
 * real JPEG data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteHideTest {
	private PrefManager prefs;
	private File ext;

	@Before
	public void setUp() {
		// Completes setup with the vault at ext/vault, so RemoteHide goes straight to its album
		// dialog.
		prefs = new PrefManager(RuntimeEnvironment.getApplication());
		ext = Environment.getExternalStorageDirectory();
		prefs.completeSetup(new File(ext, "vault").getAbsolutePath());
	}

	/**
	 * A picture is an 80x60 solid green JPEG at quality 90; any other file is three bytes. Both
	 * are placed under DCIM.
	 */
	private File file(String name, boolean picture) throws Exception {
		File f = new File(ext, "DCIM/" + name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		if (picture) {
			Bitmap b = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
			b.eraseColor(0xFF00FF00);
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} else {
			out.write(new byte[] { 1, 2, 3 });
		}
		out.close();
		return f;
	}

	private static Intent share(String type, File... files) {
		ArrayList<Parcelable> uris = new ArrayList<Parcelable>();
		for (File f : files)
			uris.add(Uri.fromFile(f));
		// One file uses ACTION_SEND with a single Uri in EXTRA_STREAM; two or more use
		// SEND_MULTIPLE with the whole list. With no files, uris.get(0) throws.
		Intent i = new Intent(files.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		i.setType(type);
		if (files.length > 1)
			i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		else
			i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		return i;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int button) {
		// Presses a button of the latest dialog and then drains the main looper.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the hiding thread has shown its last dialog. */
	private static void waitFor(String title) throws Exception {
		// Up to 200 rounds of 20 ms, about four seconds; on timeout it returns quietly and the
		// later asserts report the failure.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (dialog() != null && title.equals(shadowOf(dialog()).getTitle().toString()))
				return;
			Thread.sleep(20);
		}
	}

	private static void waitForFile(File f) throws Exception {
		// Same four-second bound, polling only the file system, since a thumbnail can appear after
		// the dialog.
		for (int i = 0; i < 200 && !f.exists(); i++)
			Thread.sleep(20);
	}

	@Test
	public void twoPicturesGoIntoANewAlbum() throws Exception {
		File one = file("one.jpg", true), two = file("two.jpg", true);
		Activity a = Robolectric.buildActivity(RemoteHide.class, share("image/*", one, two)).setup().get();
		// Item 0, together with the name Trip, makes a new album; the two positive clicks confirm
		// it.
		shadowOf(dialog()).clickOnItem(0);
		((EditText) dialog().findViewById(R.id.editText1)).setText("Trip");
		click(AlertDialog.BUTTON_POSITIVE);
		click(AlertDialog.BUTTON_POSITIVE);
		waitFor("Where to next ?");

		File album = new File(prefs.getMyPictures(), "Trip");
		for (File f : new File[] { one, two }) {
			// Pictures are stored under HIPEncoder.encodeName of their name, with their thumbnails
			// under that same name in .thumbs, and the DCIM originals are removed.
			String name = HIPEncoder.encodeName(f.getName());
			assertTrue(new File(album, name).isFile());
			waitForFile(new File(album, ".thumbs/" + name));
			assertTrue(new File(album, ".thumbs/" + name).isFile());
			assertFalse(f.exists());
		}
		// The album also gets a .thumbnail file.
		assertTrue(new File(album, ".thumbnail").isFile());

		// The negative button launches the app by its launch action, which resolves to
		// SplashScreen, and finishes RemoteHide.
		click(AlertDialog.BUTTON_NEGATIVE);
		Intent launch = shadowOf(a).getNextStartedActivity();
		assertEquals("com.dalsanex.hideitprokey.launch", launch.getAction());
		assertEquals(SplashScreen.class.getName(),
				launch.resolveActivity(a.getPackageManager()).getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void videoAndAudioGoIntoTheirAlbums() throws Exception {
		File video = file("clip.mp4", false), song = file("song.mp3", false);
		File videoAlbum = new File(prefs.getMyVideos(), "Clips"), audioAlbum = new File(prefs.getMyAudio(), "Songs");
		// Both albums exist before sharing, and item 1 of the first dialog places each file in its
		// album.
		videoAlbum.mkdirs();
		audioAlbum.mkdirs();
		// The frame is registered for the file's path inside the album, because that is where the
		// thumbnail is read from.
		ShadowMediaMetadataRetriever.addFrame(new File(videoAlbum, "clip.mp4").getAbsolutePath(), -1,
				Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));

		Robolectric.buildActivity(RemoteHide.class, share("video/mp4", video)).setup();
		shadowOf(dialog()).clickOnItem(1);
		click(AlertDialog.BUTTON_POSITIVE);
		waitFor("Where to next ?");
		// Videos keep their plain name, and their thumbnail is the name plus ".thumb".
		assertTrue(new File(videoAlbum, "clip.mp4").isFile());
		waitForFile(new File(videoAlbum, ".thumbs/clip.mp4.thumb"));
		assertTrue(new File(videoAlbum, ".thumbs/clip.mp4.thumb").isFile());

		Robolectric.buildActivity(RemoteHide.class, share("audio/mpeg", song)).setup();
		shadowOf(dialog()).clickOnItem(1);
		click(AlertDialog.BUTTON_POSITIVE);
		waitFor("Where to next ?");
		// The audio file lands in the Songs album and is gone from DCIM.
		assertTrue(new File(audioAlbum, "song.mp3").isFile());
		assertFalse(song.exists());
	}

	@Test
	public void lockScreenFirstWhenAskedAndSetupBeforeAll() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("showLockOnHiding", true).commit();
		prefs.setLockType("pin");
		Activity a = Robolectric.buildActivity(RemoteHide.class, share("image/*", file("p.jpg", true))).setup().get();
		Intent lock = shadowOf(a).getNextStartedActivity();
		assertEquals(PinLogin.class.getName(), lock.getComponent().getClassName());
		assertTrue(lock.getBooleanExtra("shouldFinish", false));
		assertNull(dialog());
		shadowOf(a).receiveResult(lock, Activity.RESULT_OK, null);
		assertTrue(dialog().isShowing());

		// With setupComplete cleared, sharing goes to ChoosePasswordType instead.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("setupComplete", false).commit();
		a = Robolectric.buildActivity(RemoteHide.class, share("image/*", file("q.jpg", true))).setup().get();
		assertEquals(ChoosePasswordType.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void htcShareTargetResendsAsSendMsg() {
		Uri picture = Uri.fromFile(new File(ext, ".temp/a.jpg"));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), HTCsmsShareIntent.class);
		i.putExtra(Intent.EXTRA_STREAM, picture);
		// The HTC target resends the same stream in a chooser as SEND_MSG with no component set,
		// so the chooser lists the handlers for it.
		Activity a = Robolectric.buildActivity(HTCsmsShareIntent.class, i).setup().get();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("android.intent.action.SEND_MSG", sent.getAction());
		assertNull(sent.getComponent());
		assertEquals(picture, sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
