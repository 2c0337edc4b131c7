package com.dalsanex.hideitprokey.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanex.croplib.SetWallpaper;
import com.dalsanex.gifviewnew.GifActivity;
import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitpro.encodelib.HIPEncoder;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.zzz.GifActivityNew;
import com.dalsanex.internalhide.InternalHider;
import com.dalsanex.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {
	/**
	 * ext is the external storage root, pics the app's pictures folder as read from its
	 * preferences, and album a sub folder that every test starts with.
	 */
	File ext, pics, album;

	/** The device's media store: one photo, and the rows that unhiding adds. */
	public static class Media extends ContentProvider {
		/**
		 * Path of the single photo the query reports; null makes the query return an empty cursor.
		 * It is static, so setUp clears it before each test.
		 */
		static String photo;
		/**
		 * Every ContentValues passed to insert, in order; the unhide tests read its "_data" entry
		 * to see which file was registered. setUp clears it.
		 */
		static ArrayList<ContentValues> inserted = new ArrayList<ContentValues>();

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// One row per query whatever the Uri or selection, with orientation 0, id 1, title
			// "photo" and bucket "Camera".
			MatrixCursor c = new MatrixCursor(new String[] { "_data", "orientation", "_id", "title", "bucket_display_name" });
			if (photo != null)
				c.addRow(new Object[] { photo, 0, 1, "photo", "Camera" });
			return c;
		}

		public Uri insert(Uri u, ContentValues v) {
			inserted.add(v);
			// Gives back the Uri it was handed, so the caller receives a non-null result.
			return u;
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

	/** The wallpaper service, with a launcher asking for a tall wallpaper. */
	@Implements(WallpaperManager.class)
	public static class Wallpaper {
		/**
		 * Last bitmap given to setBitmap; the viewer test checks its size and colour.
		 */
		static Bitmap set;

		@Implementation
		protected int getDesiredMinimumWidth() {
			// Together with the 200 below, this is the 100x200 size the viewer test expects the
			// saved wallpaper to have.
			return 100;
		}

		@Implementation
		protected int getDesiredMinimumHeight() {
			return 200;
		}

		@Implementation
		protected void setBitmap(Bitmap b) {
			set = b;
		}
	}

	@Before
	public void setUp() {
		// Each AsyncTask runs inline on the calling thread, so work queued that way is done before
		// the click that started it returns; other threads still need settle().
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		Media.photo = null;
		Media.inserted.clear();
		// Registers Media under the "media" authority, so the screens' media store queries and
		// inserts reach it.
		Robolectric.setupContentProvider(Media.class, "media");
		ext = Environment.getExternalStorageDirectory();
		// Reads the folder from the same preferences the screens use, so both sides see the same
		// pictures.
		pics = new File(new PrefManager(RuntimeEnvironment.getApplication()).getMyPictures());
		album = new File(pics, "Album");
		// Recreated for each test; tests that expect an empty or single album rely on it holding
		// only what they write.
		album.mkdirs();
	}

	/**
	 * Writes a solid-colour w x h JPEG at quality 90, creating parent folders. JPEG is lossy, so
	 * tests compare a colour channel against a threshold such as > 200 instead of an exact value.
	 */
	static File jpeg(File f, int w, int h, int color) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return f;
	}

	/** A hidden picture of the album under its encoded name. */
	File hidden(String name, int color) throws Exception {
		// 64x48 in the app's encoded-name form, so the screens list it as a hidden picture.
		return jpeg(new File(album, HIPEncoder.encodeName(name)), 64, 48, color);
	}

	/** Runs the main looper while the background threads finish. */
	static void settle() throws Exception {
		// Twenty rounds of idling plus a 20 ms sleep, about 400 ms in all; work a background
		// thread posts during one sleep runs in the next idle.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static <T extends Activity> T start(Class<T> c, Intent i) throws Exception {
		// setup() takes the activity through create, start and resume before settling.
		T a = Robolectric.buildActivity(c, i).setup().get();
		settle();
		return a;
	}

	static AlertDialog dialog() {
		// Always the most recent dialog shown anywhere, so each helper below acts on whatever the
		// last step opened.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok() throws Exception {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	/** Picks an item of the latest single-choice dialog and confirms it. */
	static void choose(int item) throws Exception {
		// clickOnItem marks the choice; ok() then presses the positive button to apply it.
		shadowOf(dialog()).clickOnItem(item);
		ok();
	}

	static void type(String text) throws Exception {
		((EditText) dialog().findViewById(R.id.editText1)).setText(text);
		ok();
	}

	static void longPress(Activity a, int grid, int pos) {
		// Calls the listener directly with a null view, passing the position as the id too.
		AdapterView<?> g = (AdapterView<?>) a.findViewById(grid);
		// The long press alone acts: it consumes the event, so no tap follows.
		assertTrue(g.getOnItemLongClickListener().onItemLongClick(g, null, pos, pos));
	}

	static Intent next(Activity a) {
		// Each call takes one started intent off the queue, so calls must match the activities the
		// screen started.
		return shadowOf(a).getNextStartedActivity();
	}

	ThumbView thumbView() throws Exception {
		return start(ThumbView.class, new Intent().putExtra("directory", album.getAbsolutePath()));
	}

	@Test
	public void hideFromDeviceThenAlbumShowsIt() throws Exception {
		// A red 120x90 photo under the camera folder, registered so InternalHider's grid lists
		// exactly one item.
		Media.photo = jpeg(new File(ext, "DCIM/Camera/photo.jpg"), 120, 90, 0xFFFF0000).getAbsolutePath();
		ThumbView tv = thumbView();
		assertEquals(View.VISIBLE, tv.findViewById(R.id.arrowView).getVisibility());
		shadowOf(tv).clickMenuItem(R.id.menu_add);
		Intent i = next(tv);
		// The add menu names the target by the album's folder name, not its path.
		assertEquals("Album", i.getStringExtra("folder"));
		InternalHider ih = start(InternalHider.class, i);
		AdapterView<?> grid = (AdapterView<?>) ih.findViewById(R.id.gridView1);
		assertEquals(1, grid.getCount());
		grid.performItemClick(null, 0, 0);
		assertEquals("(1)", ((TextView) ih.findViewById(R.id.textView1)).getText().toString());
		ih.findViewById(R.id.button1).performClick();
		// Confirming copies the photo in under its encoded name, deletes the original and writes
		// the album's .thumbnail cover, as the asserts below check.
		ok();
		File hidden = new File(album, HIPEncoder.encodeName("photo.jpg"));
		assertTrue(hidden.length() > 0);
		assertFalse(new File(Media.photo).exists());
		assertTrue(new File(album, ".thumbnail").length() > 0);

		// onResume is called directly to make the grid re-list the album; the listing also builds
		// the new file's thumbnail under .thumbs with the same encoded name.
		tv.onResume();
		settle();
		assertEquals(1, ((AdapterView<?>) tv.findViewById(R.id.thumb_view_grid)).getCount());
		assertTrue(new File(album, ".thumbs/" + hidden.getName()).length() > 0);
	}

	@Test
	public void thumbViewRenamesMovesDeletesUnhides() throws Exception {
		for (int n = 0; n < 4; n++)
			hidden("p" + n + ".jpg", 0xFF00FF00);
		File other = new File(pics, "Other");
		other.mkdirs();
		ThumbView tv = thumbView();
		for (int n = 0; n < 4; n++)
			assertTrue(new File(album, ".thumbs/" + HIPEncoder.encodeName("p" + n + ".jpg")).length() > 0);

		longPress(tv, R.id.thumb_view_grid, 0);
		// In this long-press menu item 2 renames, 3 moves, 5 deletes and 1 unhides, as the steps
		// below show.
		choose(2);
		// The rename field starts with the name without its extension; typing "renamed" keeps
		// ".jpg", and both file and thumbnail are renamed.
		assertEquals("p0", ((EditText) dialog().findViewById(R.id.editText1)).getText().toString());
		type("renamed");
		String renamed = HIPEncoder.encodeName("renamed.jpg");
		assertTrue(new File(album, renamed).length() > 0);
		assertTrue(new File(album, ".thumbs/" + renamed).length() > 0);
		assertFalse(new File(album, HIPEncoder.encodeName("p0.jpg")).exists());

		longPress(tv, R.id.thumb_view_grid, 1);
		// The second choose picks the move target, which the asserts show is Other; the thumbnail
		// moves with the picture.
		choose(3);
		choose(1);
		String p1 = HIPEncoder.encodeName("p1.jpg");
		assertTrue(new File(other, p1).length() > 0);
		assertTrue(new File(other, ".thumbs/" + p1).length() > 0);

		// Now p2, p3, renamed.
		longPress(tv, R.id.thumb_view_grid, 0);
		choose(5);
		ok();
		assertFalse(new File(album, HIPEncoder.encodeName("p2.jpg")).exists());
		assertFalse(new File(album, ".thumbs/" + HIPEncoder.encodeName("p2.jpg")).exists());

		longPress(tv, R.id.thumb_view_grid, 0);
		// Unhiding proposes a folder of the album's name under external storage; confirming writes
		// the decoded name p3.jpg there, records its path in a media row and leaves only
		// renamed.jpg in the grid.
		choose(1);
		File dest = new File(ext, "Album");
		assertEquals(dest.getAbsolutePath(), ((EditText) dialog().findViewById(R.id.editText1)).getText().toString());
		ok();
		assertTrue(new File(dest, "p3.jpg").length() > 0);
		assertEquals(new File(dest, "p3.jpg").getPath(), Media.inserted.get(0).getAsString("_data"));
		assertEquals(1, ((AdapterView<?>) tv.findViewById(R.id.thumb_view_grid)).getCount());
	}

	static int row(ListView l, String text) {
		// Renders each row through the adapter and compares its textView1; -1 when nothing
		// matches, so tap() expects the text to be listed.
		for (int i = 0; i < l.getCount(); i++)
			if (((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.textView1)).getText().toString().equals(text))
				return i;
		return -1;
	}

	static void tap(ListView l, String text) {
		int i = row(l, text);
		l.performItemClick(null, i, i);
	}

	@Test
	public void albumsCreateRenameDeleteUnhide() throws Exception {
		hidden("a.jpg", 0xFF0000FF);
		hidden("b.jpg", 0xFF0000FF);
		new File(ext, "Out").mkdirs();
		PicsBrowserNew pb = start(PicsBrowserNew.class, new Intent());
		AdapterView<?> grid = (AdapterView<?>) pb.findViewById(R.id.PicsBrowser_grid);
		// Album tiles read "name (picture count)".
		assertEquals("Album (2)", ((TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.PicsBrowser_textView)).getText().toString());
		shadowOf(pb).clickMenuItem(R.id.createFolder);
		// The create menu asks for a name and makes the folder under pics; the grid then shows
		// both albums.
		type("Trip");
		assertTrue(new File(pics, "Trip").isDirectory());
		assertEquals(2, grid.getCount());

		longPress(pb, R.id.PicsBrowser_grid, 1);
		// In the album menu item 2 renames, 4 deletes and 3 unhides.
		choose(2);
		type("Trip2");
		assertTrue(new File(pics, "Trip2").isDirectory());
		assertFalse(new File(pics, "Trip").exists());

		longPress(pb, R.id.PicsBrowser_grid, 1);
		choose(4);
		ok();
		assertFalse(new File(pics, "Trip2").exists());
		assertEquals(1, grid.getCount());

		// Unhide into a folder picked in FolderSelector.
		longPress(pb, R.id.PicsBrowser_grid, 0);
		choose(3);
		// The negative button of the unhide dialog opens FolderSelector instead of unhiding.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		Intent i = next(pb);
		FolderSelector fs = start(FolderSelector.class, i);
		tap((ListView) fs.findViewById(R.id.ListView01), "Out");
		fs.findViewById(R.id.Button01).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(fs).getResultCode());
		File out = new File(ext, "Out");
		// The selector returns the chosen path as the result intent's action; receiveResult hands
		// it back, and the dialog's field then shows that path.
		assertEquals(out.getAbsolutePath(), shadowOf(fs).getResultIntent().getAction());
		shadowOf(pb).receiveResult(i, Activity.RESULT_OK, shadowOf(fs).getResultIntent());
		assertEquals(out.getAbsolutePath(), ((EditText) dialog().findViewById(R.id.editText1)).getText().toString());
		ok();
		assertTrue(new File(out, "a.jpg").length() > 0 && new File(out, "b.jpg").length() > 0);
		// With both pictures unhidden the album folder itself is removed, and each picture gets
		// one media row.
		assertFalse(album.exists());
		assertEquals(2, Media.inserted.size());
		assertEquals(View.VISIBLE, pb.findViewById(R.id.arrowView).getVisibility());
	}

	@Test
	public void albumWithoutCoverShowsPlaceholder() throws Exception {
		PicsBrowserNew pb = start(PicsBrowserNew.class, new Intent());
		AdapterView<?> grid = (AdapterView<?>) pb.findViewById(R.id.PicsBrowser_grid);
		// The empty album has no .thumbnail, so its cover falls back to the pic_default drawable.
		ImageView cover = (ImageView) grid.getAdapter().getView(0, null, grid)
				.findViewById(R.id.PicsBrowser_imageView);
		settle();
		// Compared by constant state, since separate Drawable instances of one resource share it.
		assertEquals(pb.getDrawable(R.drawable.pic_default).getConstantState(),
				cover.getDrawable().getConstantState());
	}

	@Test
	public void albumsSortByDate() throws Exception {
		new File(pics, "Newer").mkdirs();
		new File(pics, "Older").mkdirs();
		// Times ascend Older, Album, Newer; sort item 4 lists oldest first and item 5 newest
		// first, each applied on the item click without a confirm.
		new File(pics, "Older").setLastModified(1000000000000L);
		album.setLastModified(1100000000000L);
		new File(pics, "Newer").setLastModified(1200000000000L);
		PicsBrowserNew pb = start(PicsBrowserNew.class, new Intent());
		AdapterView<?> grid = (AdapterView<?>) pb.findViewById(R.id.PicsBrowser_grid);
		shadowOf(pb).clickMenuItem(R.id.sortBy);
		shadowOf(dialog()).clickOnItem(4);
		assertEquals(Arrays.asList("Older (0)", "Album (0)", "Newer (0)"), titles(grid));
		shadowOf(pb).clickMenuItem(R.id.sortBy);
		shadowOf(dialog()).clickOnItem(5);
		assertEquals(Arrays.asList("Newer (0)", "Album (0)", "Older (0)"), titles(grid));
	}

	static List<String> titles(AdapterView<?> grid) {
		List<String> l = new ArrayList<String>();
		for (int n = 0; n < grid.getCount(); n++)
			l.add(((TextView) grid.getAdapter().getView(n, null, grid)
					.findViewById(R.id.PicsBrowser_textView)).getText().toString());
		return l;
	}

	@Test
	public void folderSelectorBrowsesAndCreates() throws Exception {
		new File(ext, ".secret").mkdirs();
		new File(ext, "Out").mkdirs();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), FolderSelector.class);
		// btnTitle sets the accept button's label and showHidden lets dot folders be listed.
		FolderSelector fs = start(FolderSelector.class, new Intent(i).putExtra("btnTitle", "Move Here").putExtra("showHidden", true));
		ListView l = (ListView) fs.findViewById(R.id.ListView01);
		assertEquals("Move Here", ((TextView) fs.findViewById(R.id.Button01)).getText().toString());
		assertTrue(row(l, ".secret") > 0);
		tap(l, "Out");
		// ".." returns from Out to its parent, the storage root.
		tap(l, "..");
		assertEquals(ext.getAbsolutePath(), ((TextView) fs.findViewById(R.id.TextView01)).getText().toString());
		// The "New folder" row asks for a name and then enters the folder it made.
		tap(l, "New folder");
		type("Made");
		assertEquals(new File(ext, "Made").getAbsolutePath(), ((TextView) fs.findViewById(R.id.TextView01)).getText().toString());
		// Button02 leaves with RESULT_CANCELED.
		fs.findViewById(R.id.Button02).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fs).getResultCode());
		fs = start(FolderSelector.class, i);
		// Opened without showHidden, the selector leaves .secret out.
		assertEquals(-1, row((ListView) fs.findViewById(R.id.ListView01), ".secret"));
	}

	static int pixel(View v, int x, int y) {
		// Draws the view into an off-screen bitmap of its own size, so it must already be laid out
		// with a non-zero size.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(x, y);
	}

	static void touch(View v, int action, float y) {
		// One event at the view's horizontal centre; the down time is 0 for every call.
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, v.getWidth() / 2f, y, 0));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	@Config(shadows = Wallpaper.class)
	public void viewerShowsZoomsRotatesSharesSetsDeletes() throws Exception {
		hidden("g0.jpg", 0xFFFF0000);
		hidden("g1.jpg", 0xFF00FF00);
		hidden("g2.jpg", 0xFF0000FF);
		ThumbView tv = thumbView();
		((AdapterView<?>) tv.findViewById(R.id.thumb_view_grid)).performItemClick(null, 1, 1);
		GalleryNew g = start(GalleryNew.class, next(tv));
		assertEquals("2/3", text(g, R.id.gallery_info));
		View zv = g.findViewById(R.id.currentView);
		assertTrue(Color.green(pixel(zv, zv.getWidth() / 2, zv.getHeight() / 2)) > 200);
		// The picture is fitted to the width, so the top edge shows the background until zoomed.
		assertEquals(0, pixel(zv, zv.getWidth() / 2, 2));
		// A press, a one-second wait and an upward drag to 20% of the height zoom the picture
		// until green reaches the top edge.
		touch(zv, MotionEvent.ACTION_DOWN, zv.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(zv, MotionEvent.ACTION_MOVE, zv.getHeight() * 0.2f);
		touch(zv, MotionEvent.ACTION_UP, zv.getHeight() * 0.2f);
		assertTrue(Color.green(pixel(zv, zv.getWidth() / 2, 2)) > 200);

		String g1 = HIPEncoder.encodeName("g1.jpg");
		File thumb = new File(album, ".thumbs/" + g1);
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the thumbnail's bounds into o.
		BitmapFactory.decodeFile(thumb.getPath(), o);
		int w = o.outWidth;
		g.findViewById(R.id.imageButton10).performClick();
		shadowOf(dialog()).clickOnItem(0);
		settle();
		// A 90-degree rotation is saved in .thumbs/.rotate as "encodedName:90" plus a newline, and
		// the thumbnail itself is turned, so its height becomes the old width.
		assertEquals(g1 + ":90\n", new String(Files.readAllBytes(new File(album, ".thumbs/.rotate").toPath())));
		BitmapFactory.decodeFile(thumb.getPath(), o);
		assertEquals(w, o.outHeight);
		g.findViewById(R.id.imageButton10).performClick();
		shadowOf(dialog()).clickOnItem(2);
		settle();
		g.findViewById(R.id.imageButton10).performClick();
		// 90 + 180 saved: the list opens on its +270 item
		assertEquals(1, dialog().getListView().getCheckedItemPosition());
		dialog().dismiss();

		// Sharing writes a decoded copy under the decoded name in .temp and starts a chooser whose
		// EXTRA_INTENT is an ACTION_SEND carrying that file's Uri.
		File temp = new File(ext, ".temp/g1.jpg");
		g.findViewById(R.id.imageButton4).performClick();
		settle();
		Intent share = next(g).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(temp), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(temp.length() > 0);
		temp.delete();
		g.findViewById(R.id.imageButton3).performClick();
		settle();
		// The set-as menu's chooser lists a SetWallpaper intent first; saving crops to the 100x200
		// size the shadow asks for, and the top-left pixel shows g1's green.
		Intent set = (Intent) next(g).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		Activity sw = start(SetWallpaper.class, set);
		sw.findViewById(R.id.save).performClick();
		assertTrue(sw.isFinishing());
		assertEquals(100, Wallpaper.set.getWidth());
		assertEquals(200, Wallpaper.set.getHeight());
		assertTrue(Color.green(Wallpaper.set.getPixel(0, 0)) > 200);

		// The slideshow hands back the index it reached, and the viewer goes there.
		g.findViewById(R.id.imageButton7).performClick();
		Intent si = next(g);
		Slideshow s = start(Slideshow.class, si);
		// Back brings up the overlay with the position reached instead of leaving; button2 then
		// ends the show.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, s.findViewById(R.id.relativeLayout1).getVisibility());
		assertEquals("Picture 2 of 3", text(s, R.id.textView1));
		s.findViewById(R.id.button2).performClick();
		// The viewer is moved on to 3/3 first, so returning to 2/3 proves the slideshow's result
		// moved it.
		g.findViewById(R.id.imageButton8).performClick();
		settle();
		assertEquals("3/3", text(g, R.id.gallery_info));
		shadowOf(g).receiveResult(si, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		settle();
		assertEquals("2/3", text(g, R.id.gallery_info));

		// Deleting after confirmation removes the picture and its thumbnail, and the counter drops
		// to 1/2.
		g.findViewById(R.id.imageButton1).performClick();
		ok();
		assertFalse(new File(album, g1).exists() || thumb.exists());
		assertEquals("1/2", text(g, R.id.gallery_info));
	}

	/** Decoding pictures of 800x600: a pixel decode runs out of memory while failures lasts. */
	@Implements(BitmapFactory.class)
	public static class LowMemory {
		static int failures, sample;

		@Implementation
		protected static Bitmap decodeFile(String path, BitmapFactory.Options o) {
			// Every path reports 800x600, so the empty files the slideshow test writes still count
			// as pictures.
			o.outWidth = 800;
			o.outHeight = 600;
			if (o.inJustDecodeBounds)
				return null;
			// Post-decrement: failures 1 throws on the first pixel decode only, while
			// Integer.MAX_VALUE throws on every decode a test can make.
			if (failures-- > 0)
				throw new OutOfMemoryError();
			// Keeps the last sample size and returns a bitmap scaled by it; with sample 2 that is
			// 400x300.
			sample = o.inSampleSize;
			return Bitmap.createBitmap(800 / sample, 600 / sample, Bitmap.Config.ARGB_8888);
		}
	}

	@Test
	@Config(shadows = LowMemory.class)
	public void slideshowStaysInLowMemoryModeAfterOutOfMemory() throws Exception {
		// Empty files suffice, since the shadow never reads them.
		new File(album, "a.jpg").createNewFile();
		new File(album, "b.jpg").createNewFile();
		Intent i = new Intent().putExtra("picsPath", album.getAbsolutePath()).putExtra("sortOrder", -1);
		// The first picture runs out of memory; the next one is still decoded at the low-memory size.
		LowMemory.failures = 1;
		Slideshow s = start(Slideshow.class, i);
		// A second of main-looper time lets the show advance to the second picture, whose decode
		// sets sample.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(2, LowMemory.sample);
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With every decode out of memory the show still starts.
		LowMemory.failures = Integer.MAX_VALUE;
		s = start(Slideshow.class, i);
		assertFalse(s.isFinishing());
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void albumUnhideThatCannotMoveAPictureKeepsTheAlbum() throws Exception {
		hidden("a.jpg", 0xFF0000FF);
		// An 8x8 red file already at the unhide target blocks the move of a.jpg.
		File kept = jpeg(new File(ext, "Album/a.jpg"), 8, 8, Color.RED);
		PicsBrowserNew pb = start(PicsBrowserNew.class, new Intent());
		longPress(pb, R.id.PicsBrowser_grid, 0);
		choose(3);
		// Accepts the proposed destination; afterwards the album, its hidden file and the blocking
		// file are all kept, and no media row is added.
		ok();
		assertEquals(1, ((AdapterView<?>) pb.findViewById(R.id.PicsBrowser_grid)).getCount());
		assertTrue(new File(album, HIPEncoder.encodeName("a.jpg")).exists());
		assertEquals(0, Media.inserted.size());
		assertEquals(8, BitmapFactory.decodeFile(kept.getPath()).getWidth());
	}

	/** A 1x1 GIF of two frames, red then blue, 100 ms each. */
	static final String GIF = "47494638396101000100800000ff00000000ff21ff0b4e45545343415045322e30030100000021f904000a0000002c0000000001000100000202"
			+ "44010021f904000a0000002c00000000010001000002024c01003b";

	static int centre(Activity a) {
		View v = a.findViewById(R.id.gifView);
		return pixel(v, v.getWidth() / 2, v.getHeight() / 2);
	}

	@Test
	public void gifPlaysAndStepsFrames() throws Exception {
		File gif = new File(album, HIPEncoder.encodeName("anim.gif"));
		FileOutputStream out = new FileOutputStream(gif);
		// Each pair of hex digits is written as one byte.
		for (int i = 0; i < GIF.length(); i += 2)
			out.write(Integer.parseInt(GIF.substring(i, i + 2), 16));
		out.close();
		ThumbView tv = thumbView();
		((AdapterView<?>) tv.findViewById(R.id.thumb_view_grid)).performItemClick(null, 0, 0);
		GalleryNew g = start(GalleryNew.class, next(tv));
		// imageButton9 starts the GIF player for the current picture.
		g.findViewById(R.id.imageButton9).performClick();
		Activity a = start(GifActivityNew.class, next(g));
		assertTrue(a.findViewById(R.id.imageButton2).isEnabled());
		assertEquals(Color.RED, centre(a));
		// After one frame's time the second frame is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Color.BLUE, centre(a));
		// imageButton4 followed by a second of idling leaves the first frame showing, and
		// imageButton1 then moves one frame on.
		a.findViewById(R.id.imageButton4).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(Color.RED, centre(a));
		a.findViewById(R.id.imageButton1).performClick();
		assertEquals(Color.BLUE, centre(a));

		// A GIF given as the intent's file Uri plays in both players.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(gif));
		for (Activity p : new Activity[] { start(GifActivityNew.class, view), start(GifActivity.class, view) }) {
			assertEquals(View.GONE, p.findViewById(R.id.textView1).getVisibility());
			assertEquals(Color.RED, centre(p));
		}

		// Other extras keep the Uri's file, and a player left and resumed shows its GIF again.
		view.putExtra("from", "files");
		for (Class<? extends Activity> c : Arrays.asList(GifActivityNew.class, GifActivity.class)) {
			ActivityController<? extends Activity> p = Robolectric.buildActivity(c, view).setup();
			settle();
			assertEquals(Color.RED, centre(p.get()));
			// A full pause, stop, restart, start and resume cycle; the frame is drawn again
			// afterwards.
			p.pause().stop().restart().start().resume();
			settle();
			assertEquals(Color.RED, centre(p.get()));
		}
	}

	static int centre(View v) {
		return pixel(v, v.getWidth() / 2, v.getHeight() / 2);
	}

	@Test
	public void viewerShowsThePictureItsCounterNames() throws Exception {
		hidden("g0.jpg", 0xFFFF0000);
		hidden("g1.jpg", 0xFF00FF00);
		// A large PNG, whose decode takes a while.
		Bitmap big = Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888);
		big.eraseColor(0xFF0000FF);
		FileOutputStream out = new FileOutputStream(new File(album, HIPEncoder.encodeName("g2.png")));
		big.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		ThumbView tv = thumbView();
		((AdapterView<?>) tv.findViewById(R.id.thumb_view_grid)).performItemClick(null, 0, 0);
		GalleryNew g = start(GalleryNew.class, next(tv));
		View zv = g.findViewById(R.id.currentView);
		// The picture shown stays drawable until its rotated copy replaces it.
		g.findViewById(R.id.imageButton10).performClick();
		shadowOf(dialog()).clickOnItem(0);
		// Checked before settle(), while the rotation is still being applied, so the old picture
		// is still drawn.
		assertTrue(Color.red(centre(zv)) > 200);
		settle();

		// Back to the large g2, and on to g0 while g2 still decodes.
		g.findViewById(R.id.imageButton6).performClick();
		// Going back from 1/3 wraps to 3/3; the main looper is idled until the counter shows it.
		while (!text(g, R.id.gallery_info).equals("3/3"))
			shadowOf(Looper.getMainLooper()).idle();
		// Going forward wraps to 1/3 while g2 still decodes; g0's red must then show, so g2's late
		// result does not overwrite it.
		g.findViewById(R.id.imageButton8).performClick();
		decoded(g);
		assertEquals("1/3", text(g, R.id.gallery_info));
		assertTrue(Color.red(centre(zv)) > 200);

		// g0 deleted: the viewer goes back to g2, and forward to g1.
		g.findViewById(R.id.imageButton1).performClick();
		// Deleting g0 leaves g2 at 2/2, and going forward wraps to g1, whose green is drawn.
		ok();
		decoded(g);
		assertEquals("2/2", text(g, R.id.gallery_info));
		g.findViewById(R.id.imageButton8).performClick();
		decoded(g);
		assertEquals("1/2", text(g, R.id.gallery_info));
		assertTrue(Color.green(centre(zv)) > 200);
	}

	/** Settles until the viewer's picture tasks have ended, for at most 20 s. */
	static void decoded(GalleryNew g) throws Exception {
		// Reads the viewer's private pool field by reflection, so renaming that field breaks this
		// helper.
		ThreadPoolExecutor pool = ReflectionHelpers.getField(g, "pool");
		// At most 50 rounds of about 400 ms while threads are active; the last settle() delivers
		// what they posted.
		for (int i = 0; i < 50 && pool.getActiveCount() > 0; i++)
			settle();
		settle();
	}
}
