/*
 * Robolectric tests that drive FileManager and EncFileManager through their list, menus,
 * long-press options and dialogs on files made under external storage. Helpers build files and
 * folders, start an activity into the shared field a, read the list rows, and press dialog
 * buttons, each draining the main looper afterwards. The tests cover sorting, browsing, sharing,
 * moving, renaming, deleting, marking several rows, creating folders, and encrypting then
 * decrypting a file. The AsyncTask executor is replaced in setUp so that background work has
 * finished by the time an assertion runs.
 */
package com.dalsanex.hideitprokey.filemanager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitprokey.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	/**
	 * External storage root that every helper path is built under; it is set again before each
	 * test.
	 */
	File root;
	/**
	 * The activity most recently started by start(). Every view, menu and chooser helper reads
	 * from it, so calling start again moves the helpers to the new screen.
	 */
	Activity a;

	@Before
	public void setUp() {
		// Running AsyncTask work inline on the caller means a listing or copy started by a click
		// has finished before idle() returns.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		root = Environment.getExternalStorageDirectory();
	}

	/**
	 * Creates parent folders first so nested names such as "docs/inner.txt" work, then writes size
	 * zero bytes.
	 */
	File file(String name, int size) throws Exception {
		File f = new File(root, name);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[size]);
		out.close();
		return f;
	}

	File dir(String name) {
		File d = new File(root, name);
		d.mkdirs();
		return d;
	}

	Activity start(Class<? extends Activity> c) {
		// setup() carries the activity through resume; idle() then runs posted work such as the
		// first listing.
		a = Robolectric.buildActivity(c, new Intent()).setup().get();
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	ListView lv() {
		return (ListView) a.findViewById(R.id.listView1);
	}

	/**
	 * Builds each row with no recycled view and reads textView1, giving the labels in adapter
	 * order, including the "Files" row that comes between folders and files.
	 */
	List<String> rows() {
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < lv().getAdapter().getCount(); i++)
			l.add(((TextView) lv().getAdapter().getView(i, null, lv()).findViewById(R.id.textView1))
					.getText().toString());
		return l;
	}

	void tap(String name) {
		// indexOf gives -1 for a name that is not shown, and that -1 is passed on as the position.
		int p = rows().indexOf(name);
		lv().performItemClick(null, p, p);
		idle();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void ok(String text) {
		// A null text leaves the dialog's field as it is, for confirm dialogs that have nothing to
		// type.
		if (text != null)
			((EditText) dialog().findViewById(R.id.editText1)).setText(text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void choose(int item) {
		// Selects the entry in the latest list dialog; ok then confirms it with the positive
		// button.
		shadowOf(dialog()).clickOnItem(item);
		ok(null);
	}

	void menu(int id, int item) {
		shadowOf(a).clickMenuItem(id);
		// A negative item only opens the menu entry and leaves its dialog for the caller to
		// answer.
		if (item >= 0)
			choose(item);
	}

	/** Long-presses the row and picks the option (0 Share ... 4 Details) with Okay. */
	void option(String name, int item) {
		int p = rows().indexOf(name);
		// The listener must return true, which means it consumed the long press.
		assertTrue(lv().getOnItemLongClickListener().onItemLongClick(lv(), null, p, p));
		choose(item);
	}

	/** Answers FolderSelector the way it returns: RESULT_OK with the path as the action. */
	void pick(File dest) {
		// getNextStartedActivity takes the request off the queue, so each pick answers one folder
		// request.
		Intent req = shadowOf(a).getNextStartedActivity();
		assertEquals(FolderSelector.class.getName(), req.getComponent().getClassName());
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent(dest.getAbsolutePath()));
	}

	@Test
	public void browseAndSort() throws Exception {
		dir("b_dir");
		dir("a_dir");
		file("a.txt", 300);
		file("z.txt", 10);
		start(FileManager.class);
		// Folders come first by name, then the "Files" row, then files by name.
		assertEquals(Arrays.asList("a_dir", "b_dir", "Files", "a.txt", "z.txt"), rows());
		// Option 1 reverses both groups, folders and files alike.
		menu(R.id.sortBy, 1);
		assertEquals(Arrays.asList("b_dir", "a_dir", "Files", "z.txt", "a.txt"), rows());
		// Back again, Ok without a new pick keeps the order shown.
		start(FileManager.class);
		menu(R.id.sortBy, -1);
		ok(null);
		assertEquals(Arrays.asList("b_dir", "a_dir", "Files", "z.txt", "a.txt"), rows());
		// Option 4 lists z.txt (10 bytes) ahead of a.txt (300 bytes).
		menu(R.id.sortBy, 4);
		assertEquals(Arrays.asList("z.txt", "a.txt"), rows().subList(3, 5));
		// Option 0 is picked again so the rows after Back match the first listing.
		menu(R.id.sortBy, 0);
		tap("a_dir");
		// Opening a folder puts its absolute path in the title, and an empty folder shows only the
		// "Files" row.
		assertEquals(new File(root, "a_dir").getAbsolutePath(), a.getTitle());
		assertEquals(Arrays.asList("Files"), rows());
		// Back inside a subfolder returns to the parent listing instead of closing the activity.
		a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		idle();
		assertEquals(Arrays.asList("a_dir", "b_dir", "Files", "a.txt", "z.txt"), rows());
	}

	/** The chooser's target intent, after checking the chooser's title. */
	Intent chosen(String title) {
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void documentsShareAndOpenWithTheirType() throws Exception {
		File notes = file("notes.txt", 3);
		file("paper.pdf", 3);
		file("docs/inner.txt", 3);
		file("pic.jpg", 3);
		file("song.mp3", 3);
		start(FileManager.class);
		// Option 0 on a single file opens a chooser titled "View" whose target carries the type
		// from the file extension and the file Uri as its stream.
		option("notes.txt", 0);
		Intent i = chosen("View");
		assertEquals("text/plain", i.getType());
		assertEquals(Uri.fromFile(notes), i.getParcelableExtra(Intent.EXTRA_STREAM));
		option("paper.pdf", 0);
		assertEquals("application/pdf", chosen("View").getType());
		// Sharing a folder gives "Send Via" with one stream, its only file, inner.txt.
		option("docs", 0);
		i = chosen("Send Via");
		assertEquals("text/plain", i.getType());
		assertEquals(1, i.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		// In mark mode a tap marks a row, and button1 sends all marked rows together; the type
		// stays text/plain even though one of them is a PDF.
		menu(R.id.markMultiple, -1);
		tap("notes.txt");
		tap("paper.pdf");
		a.findViewById(R.id.button1).performClick();
		i = chosen("Send Via");
		assertEquals("text/plain", i.getType());
		assertEquals(2, i.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		// Picking the menu item again leaves mark mode, so a tap opens the file with ACTION_VIEW
		// and its Uri as data.
		menu(R.id.markMultiple, -1);
		tap("notes.txt");
		i = chosen("View");
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("text/plain", i.getType());
		assertEquals(Uri.fromFile(notes), i.getData());
	}

	@Test
	public void moveRenameDelete() throws Exception {
		File dest = dir("dest");
		file("src_dir/inner.txt", 5);
		file("f.txt", 7);
		file("g.txt", 7);
		start(FileManager.class);
		// Option 1 asks FolderSelector for a destination and then shows a confirm dialog; after
		// Okay the file exists only in dest.
		option("f.txt", 1);
		pick(dest);
		ok(null);
		assertTrue(new File(dest, "f.txt").isFile());
		assertFalse(new File(root, "f.txt").exists());
		// A folder moves together with its contents, and its row leaves the listing.
		option("src_dir", 1);
		pick(dest);
		ok(null);
		assertTrue(new File(dest, "src_dir/inner.txt").isFile());
		assertFalse(rows().contains("src_dir"));
		// Renaming dest to dest2 keeps the f.txt that was moved into it.
		option("dest", 2);
		ok("dest2");
		assertTrue(new File(root, "dest2/f.txt").isFile());
		option("g.txt", 3);
		ok(null);
		assertFalse(new File(root, "g.txt").exists());
		// A folder that is not empty is deleted whole, leaving only the "Files" row.
		option("dest2", 3);
		ok(null);
		assertFalse(new File(root, "dest2").exists());
		assertEquals(Arrays.asList("Files"), rows());
	}

	@Test
	public void markMultipleDelete() throws Exception {
		file("m1.txt", 1);
		file("m2.txt", 1);
		file("keep.txt", 1);
		start(FileManager.class);
		menu(R.id.markMultiple, -1);
		tap("m1.txt");
		tap("m2.txt");
		// button5 shows how many rows are marked, here 2.
		assertEquals("2", ((TextView) a.findViewById(R.id.button5)).getText().toString());
		// button3 deletes every marked row after a single confirm; unmarked keep.txt stays.
		a.findViewById(R.id.button3).performClick();
		ok(null);
		assertFalse(new File(root, "m1.txt").exists() || new File(root, "m2.txt").exists());
		assertEquals(Arrays.asList("Files", "keep.txt"), rows());
	}

	@Test
	public void createFolder() throws Exception {
		start(FileManager.class);
		menu(R.id.createFolder, -1);
		ok("newdir");
		assertTrue(new File(root, "newdir").isDirectory());
		// The new folder is listed first, ahead of the "Files" row.
		assertEquals("newdir", rows().get(0));
	}

	@Test
	public void afterFolderMoveAnotherFileManagerLists() throws Exception {
		File to = dir("to");
		dir("mv");
		file("x.txt", 1);
		start(FileManager.class);
		option("x.txt", 1);
		pick(to);
		// Cancelling the confirm leaves x.txt in root, so a fresh FileManager still lists it.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		start(FileManager.class);
		assertEquals(Arrays.asList("mv", "to", "Files", "x.txt"), rows());
		option("mv", 1);
		pick(to);
		ok(null);
		assertTrue(new File(to, "mv").isDirectory());
		// A FileManager started after the folder move no longer lists mv.
		start(FileManager.class);
		assertEquals(Arrays.asList("to", "Files", "x.txt"), rows());
	}

	void crypt(String name, String key) {
		((EditText) a.findViewById(R.id.enter_key)).setText(key);
		tap(name);
		ok(null);
	}

	@Test
	public void encryptThenDecrypt() throws Exception {
		byte[] data = "plain file bytes, longer than one AES block".getBytes();
		File f = file("secret.bin", 0);
		Files.write(f.toPath(), data);
		File enc = new File(root, "secret.bin.enc");
		start(EncFileManager.class);
		crypt("secret.bin", "pw");
		// Encrypting writes the name plus ".enc" and removes the plain file.
		assertFalse(f.exists());
		byte[] sealed = Files.readAllBytes(enc.toPath());
		// ISO-8859-1 maps each byte to one character, so this search runs over the raw bytes.
		assertFalse(new String(sealed, "ISO-8859-1").contains("plain file"));
		// A wrong key leaves the sealed file unchanged byte for byte and writes no plain file.
		crypt("secret.bin.enc", "wrong");
		assertArrayEquals(sealed, Files.readAllBytes(enc.toPath()));
		assertFalse(f.exists());
		// The right key restores the exact original bytes and removes the .enc file.
		crypt("secret.bin.enc", "pw");
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));
		assertFalse(enc.exists());
	}
}
