/*
 * Exercises the video and audio albums and their file lists under Robolectric with native
 * graphics. It covers creating, renaming, unhiding and deleting albums, file jobs from long-press
 * menus and mark-multiple mode, sort orders, video thumbnails and player choice, and hiding a song
 * picked from a fake media store. setUp runs AsyncTasks inline and registers Media; settle then
 * drains the main looper repeatedly with short sleeps, so work posted from other threads lands
 * before the assertions. The dialog helpers act on the latest alert dialog, and row finds list
 * positions by the text shown, so each step works on what the previous step left on screen.
 */
package com.dalsanex.hideitprokey.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalsanex.hideitprokey.R;
import com.dalsanex.internalhide.InternalHiderAudio;
import com.dalsanex.util.CustomIntentChooser;
import com.dalsanex.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioVideoTest {
	/**
	 * These are the storage root and the video and audio vault roots taken from the preferences in
	 * setUp.
	 */
	File ext, videos, audio;
	PrefManager prefs;

	/** The device's media store: one row for the file at path. */
	public static class Media extends ContentProvider {
		/**
		 * This is the path returned in the provider's single row. It is static because Robolectric
		 * creates the provider instance, so a test sets the path before the query runs.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		/**
		 * Selection and sort order are ignored. The row always carries path, 1 and "song" in the
		 * order of the requested columns, so the projection must name exactly three columns or
		 * addRow throws.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { path, 1, "song" });
			return c;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		// AsyncTasks run straight away on the calling thread.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		// Media is registered under the "media" authority, the platform media store's own, so
		// media store queries reach this provider.
		Robolectric.setupContentProvider(Media.class, "media");
		ext = Environment.getExternalStorageDirectory();
		prefs = new PrefManager(RuntimeEnvironment.getApplication());
		videos = new File(prefs.getMyVideos());
		audio = new File(prefs.getMyAudio());
	}

	static File file(File dir, String name) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		// Writing the file's own name as its content makes each file non-empty and different from
		// the others.
		out.write(name.getBytes());
		out.close();
		return f;
	}

	static void settle() throws Exception {
		// The loop runs 20 rounds of idling and a 20 ms sleep, about 400 ms in total.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static <T extends Activity> T start(Class<T> c, Intent i) throws Exception {
		T a = Robolectric.buildActivity(c, i).setup().get();
		settle();
		return a;
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok() throws Exception {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Picks an item of the latest list dialog; single-choice ones are confirmed too. */
	static void choose(int item, boolean confirm) throws Exception {
		// In a single-choice list a click only selects an item, which is why confirm also presses
		// OK.
		shadowOf(dialog()).clickOnItem(item);
		settle();
		if (confirm)
			ok();
	}

	static void type(String text) throws Exception {
		((EditText) dialog().findViewById(R.id.editText1)).setText(text);
		ok();
	}

	/** The row showing name (in the TextView textId). */
	static int row(Activity a, int textId, String name) {
		AdapterView<?> l = (AdapterView<?>) a.findViewById(R.id.list);
		for (int i = 0; i < l.getCount(); i++) {
			// Each row view is built fresh to read its text; the method returns -1 when no row
			// shows the name.
			TextView t = (TextView) l.getAdapter().getView(i, null, l).findViewById(textId);
			if (t.getText().toString().equals(name))
				return i;
		}
		return -1;
	}

	/** Long-presses a row: the press is consumed, so no tap follows it. */
	static void longPress(Activity a, int pos) {
		AdapterView<?> l = (AdapterView<?>) a.findViewById(R.id.list);
		// The listener returns true when it consumes the press, and the assertion requires that it
		// does.
		assertTrue(l.getOnItemLongClickListener().onItemLongClick(l, null, pos, pos));
	}

	static void tap(Activity a, int pos) throws Exception {
		AdapterView<?> l = (AdapterView<?>) a.findViewById(R.id.list);
		l.performItemClick(null, pos, pos);
		settle();
	}

	/** Long-presses the album row and runs option n (Rename, Unhide, Delete, Details). */
	static void albumOption(Activity a, String album, int n) throws Exception {
		longPress(a, row(a, R.id.folderName, album));
		choose(n, true);
	}

	@Test
	public void albumsCreateRenameUnhideDelete() throws Exception {
		for (int type = 0; type < 2; type++) {
			File root = type == 0 ? videos : audio;
			String name = type == 0 ? "Clips" : "Songs";
			// Old holds one file and Gone stays empty, for the rename and delete steps below.
			file(new File(root, "Old"), "a.dat");
			new File(root, "Gone").mkdirs();
			GenericFolderActivity g = start(GenericFolderActivity.class,
					new Intent().putExtra("folderType", type));
			// The album row's statistics show its file count followed by the files string.
			assertEquals("1 " + g.getString(R.string.files),
					((TextView) ((AdapterView<?>) g.findViewById(R.id.list)).getAdapter()
							.getView(row(g, R.id.folderName, "Old"), null, null)
							.findViewById(R.id.folderStats)).getText().toString());

			shadowOf(g).clickMenuItem(R.id.createFolder);
			type("New");
			assertTrue(new File(root, "New").isDirectory());
			assertTrue(row(g, R.id.folderName, "New") >= 0);

			// Option 0 renames Old to the type's name, and the file comes along with it.
			albumOption(g, "Old", 0);
			type(name);
			assertTrue(new File(root, name + "/a.dat").isFile());
			assertTrue(row(g, R.id.folderName, name) >= 0);

			// the dialog offers <storage>/<album>; the files land right in it
			albumOption(g, name, 1);
			// The unhide dialog prefills storage/<album> as the target.
			assertEquals(new File(ext, name).getPath(),
					((EditText) dialog().findViewById(R.id.editText1)).getText().toString());
			ok();
			assertTrue(new File(ext, name + "/a.dat").isFile());
			// No nested album folder is made inside the target.
			assertFalse(new File(ext, name + "/" + name).exists());
			assertFalse(new File(root, name).exists());
			assertEquals(-1, row(g, R.id.folderName, name));

			// Option 2 deletes the empty Gone album.
			albumOption(g, "Gone", 2);
			ok();
			assertFalse(new File(root, "Gone").exists());
			assertEquals(-1, row(g, R.id.folderName, "Gone"));

			// Tapping an album opens the type's browser with the album name as the directory
			// extra.
			tap(g, row(g, R.id.folderName, "New"));
			Intent i = shadowOf(g).getNextStartedActivity();
			assertEquals((type == 0 ? VideoBrowserChild.class : AudioBrowserChild.class)
					.getName(), i.getComponent().getClassName());
			assertEquals("New", i.getStringExtra("directory"));
		}
	}

	/** Rename, unhide and delete from the long-press options, move in mark-multiple mode. */
	void fileJobs(Class<? extends Activity> c, File root, String ext1) throws Exception {
		File album = new File(root, "Clips");
		File f1 = file(album, "one" + ext1), f2 = file(album, "two" + ext1);
		file(album, "three" + ext1);
		// Other exists so that the move at the end has a second album to go to.
		new File(root, "Other").mkdirs();
		Activity a = start(c, new Intent().putExtra("directory", "Clips"));

		longPress(a, row(a, R.id.fileName, f1.getName()));
		// The effects checked below show that item 3 renames, item 1 unhides and item 2 deletes.
		choose(3, false);
		type("renamed" + ext1);
		assertFalse(f1.exists());
		assertTrue(new File(album, "renamed" + ext1).isFile());

		longPress(a, row(a, R.id.fileName, f2.getName()));
		choose(1, false);
		ok();
		// An unhidden file lands under storage/<album name>.
		assertTrue(new File(ext, "Clips/" + f2.getName()).isFile());
		assertFalse(f2.exists());

		longPress(a, row(a, R.id.fileName, "renamed" + ext1));
		choose(2, false);
		ok();
		assertFalse(new File(album, "renamed" + ext1).exists());

		shadowOf(a).clickMenuItem(R.id.markMultiple);
		tap(a, row(a, R.id.fileName, "three" + ext1));
		// button2 opens the album choice for moving the marked file; item 1 is Other here, as the
		// move result shows.
		a.findViewById(R.id.button2).performClick();
		choose(1, true);
		assertTrue(new File(root, "Other/three" + ext1).isFile());
		// Once all three files are gone, only entries starting with a dot, if any, remain in the
		// album.
		assertEquals(0, album.list(new java.io.FilenameFilter() {
			public boolean accept(File d, String n) {
				return !n.startsWith(".");
			}
		}).length);
	}

	/** Each album's unhide offers <storage>/<its own name>, also after another album's unhide. */
	@Test
	public void albumsUnhideEachIntoItsOwnFolder() throws Exception {
		file(new File(audio, "First"), "a.mp3");
		file(new File(audio, "Second"), "b.mp3");
		GenericFolderActivity g = start(GenericFolderActivity.class,
				new Intent().putExtra("folderType", 1));
		// Unhiding Second after First must offer Second's own folder, not reuse First's path.
		albumOption(g, "First", 1);
		ok();
		albumOption(g, "Second", 1);
		ok();
		assertTrue(new File(ext, "Second/b.mp3").isFile());
		assertFalse(new File(ext, "First/b.mp3").exists());
	}

	/** A re-sort in mark-multiple mode keeps the marked files marked. */
	@Test
	public void sortKeepsMarkedFiles() throws Exception {
		for (int type = 0; type < 2; type++) {
			File album = new File(type == 0 ? videos : audio, "Clips");
			File a = file(album, "a.dat"), b = file(album, "b.dat");
			Class<? extends Activity> k = type == 0 ? VideoBrowserChild.class
					: AudioBrowserChild.class;
			Activity c = start(k, new Intent().putExtra("directory", "Clips"));
			// Only a.dat is marked, then the list is re-sorted; button3 with OK then removes
			// marked files, so a.dat being gone while b.dat stays proves the mark survived the
			// sort.
			shadowOf(c).clickMenuItem(R.id.markMultiple);
			tap(c, row(c, R.id.fileName, "a.dat"));
			shadowOf(c).clickMenuItem(R.id.sortBy);
			choose(1, false);
			c.findViewById(R.id.button3).performClick();
			ok();
			assertFalse(a.exists());
			assertTrue(b.exists());
		}
	}

	@Test
	public void videoAlbumsSortByDate() throws Exception {
		// The times are 100 s apart from a fixed base, so Old is oldest and New is newest.
		long time = 1000000000000L;
		for (String name : new String[] { "Old", "Mid", "New" }) {
			new File(videos, name).mkdirs();
			new File(videos, name).setLastModified(time += 100000);
		}
		GenericFolderActivity g = start(GenericFolderActivity.class,
				new Intent().putExtra("folderType", 0));
		shadowOf(g).clickMenuItem(R.id.sortBy);
		// Option 4 sorts oldest first and option 5 newest first.
		choose(4, false);
		assertTrue(row(g, R.id.folderName, "Old") < row(g, R.id.folderName, "Mid"));
		assertTrue(row(g, R.id.folderName, "Mid") < row(g, R.id.folderName, "New"));
		shadowOf(g).clickMenuItem(R.id.sortBy);
		choose(5, false);
		assertTrue(row(g, R.id.folderName, "New") < row(g, R.id.folderName, "Mid"));
		assertTrue(row(g, R.id.folderName, "Mid") < row(g, R.id.folderName, "Old"));
	}

	@Test
	public void audioFiles() throws Exception {
		fileJobs(AudioBrowserChild.class, audio, ".mp3");
	}

	@Test
	public void videoFiles() throws Exception {
		fileJobs(VideoBrowserChild.class, videos, ".mp4");
	}

	@Test
	public void videoThumbnailsAndPlayers() throws Exception {
		File v = file(new File(videos, "Clips"), "v.mp4");
		// Only v.mp4 gets a 640×480 frame; broken.mp4 has none.
		ShadowMediaMetadataRetriever.addFrame(v.getAbsolutePath(), -1,
				Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		file(new File(videos, "Clips"), "broken.mp4");
		VideoBrowserChild a = start(VideoBrowserChild.class,
				new Intent().putExtra("directory", "Clips"));
		// Thumbnails are written to the album's .thumbs folder as the file name plus ".thumb".
		assertTrue(new File(videos, "Clips/.thumbs/v.mp4.thumb").length() > 0);
		// a failed frame leaves an empty marker, so it is not retried
		assertEquals(0, new File(videos, "Clips/.thumbs/broken.mp4.thumb").length());
		// the list shows the thumbnail, or the placeholder where there is none
		AdapterView<?> l = (AdapterView<?>) a.findViewById(R.id.list);
		ImageView shown = (ImageView) l.getAdapter().getView(row(a, R.id.fileName, "v.mp4"), null, l)
				.findViewById(R.id.ImageView01);
		ImageView none = (ImageView) l.getAdapter().getView(row(a, R.id.fileName, "broken.mp4"),
				null, l).findViewById(R.id.ImageView01);
		// settle lets image loads posted after getView reach the image views.
		settle();
		assertNotNull(((BitmapDrawable) shown.getDrawable()).getBitmap());
		// The placeholder is compared by ConstantState, because each getDrawable call returns a
		// new instance.
		assertEquals(a.getDrawable(R.drawable.video_nothumb).getConstantState(),
				none.getDrawable().getConstantState());

		tap(a, row(a, R.id.fileName, "v.mp4"));
		AlertDialog d = dialog();
		CustomIntentChooser.CustomIntentList first = (CustomIntentChooser.CustomIntentList) d
				.getListView().getAdapter().getItem(0);
		// With no default saved, a tap shows the chooser, which lists the app's own VideoPlayer
		// first under the app's name.
		assertEquals(VideoPlayer.class.getName(), first.activityName);
		assertEquals(a.getString(R.string.app_name), first.label);
		((CheckBox) shadowOf(d).getView()).setChecked(true);
		choose(0, false);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), i.getComponent().getClassName());
		assertEquals(Uri.fromFile(v), i.getData());
		assertEquals(VideoPlayer.class.getName(), prefs.getDefaultSystemVideoPlayerActivity());

		// the saved default starts at once, without the chooser
		tap(a, row(a, R.id.fileName, "broken.mp4"));
		i = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoPlayer.class.getName(), i.getComponent().getClassName());
		assertEquals("broken.mp4", i.getData().getLastPathSegment());
		// The latest dialog is still the chooser, so no new one appeared.
		assertEquals(d, dialog());

		VideoPlayer p = start(VideoPlayer.class, i);
		// The player passes the intent's uri on to its VideoView.
		assertEquals(i.getData().toString(),
				shadowOf((VideoView) p.findViewById(R.id.VideoView01)).getVideoURIString());
	}

	@Test
	public void internalHiderAudioHidesIntoAlbum() throws Exception {
		// The media store row points at a song outside the vault.
		Media.path = file(new File(ext, "Music"), "song.mp3").getAbsolutePath();
		new File(audio, "Mix").mkdirs();
		new File(audio, "Songs").mkdirs();
		AudioBrowserChild a = start(AudioBrowserChild.class,
				new Intent().putExtra("directory", "Songs"));
		shadowOf(a).clickMenuItem(R.id.menu_add);
		Intent i = shadowOf(a).getNextStartedActivity();
		// The Add menu starts the hider with a type extra of 3.
		assertEquals(3, i.getIntExtra("type", 0));
		InternalHiderAudio h = start(InternalHiderAudio.class, i);
		AdapterView<?> grid = (AdapterView<?>) h.findViewById(R.id.gridView1);
		// The grid lists the single media store row.
		assertEquals(1, grid.getCount());
		grid.performItemClick(null, 0, 0);
		// After selecting the song, button1 opens the album choice.
		h.findViewById(R.id.button1).performClick();
		// the album it came from is preselected
		ok();
		assertTrue(new File(audio, "Songs/song.mp3").isFile());
		assertFalse(new File(Media.path).exists());
		// The song has moved into Songs, its source is gone and the grid is empty.
		assertEquals(0, grid.getCount());
	}
}
