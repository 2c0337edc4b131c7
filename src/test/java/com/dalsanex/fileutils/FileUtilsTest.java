/*
 * Tests the file helpers against Robolectric's external storage. It covers filtered listings, the
 * six sort codes that the audio and video lists share, sizes, renames and moves, numbered free
 * names, and the encoded-name scheme with its extensions. Each test starts from a fresh folder
 * made by dir. Files are written by file with a fixed modification time, so date sorts come out
 * the same on every run.
 */
package com.dalsanex.fileutils;

import static org.junit.Assert.*;

import android.os.Environment;

import com.dalsanex.hideitpro.encodelib.HIPEncoder;
import com.dalsanex.hideitprokey.audio.VideoFileSort;
import com.dalsanex.hideitprokey.objects.VideoFile;
import com.dalsanex.imageutils.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

	private File dir(String name) {
		File d = new File(Environment.getExternalStorageDirectory(), name);
		// Deleting the folder first means each run starts empty, whatever an earlier test left
		// behind.
		FileUtils.IO.deleteDirectory(d);
		d.mkdirs();
		return d;
	}

	private File file(File dir, String name, String content, long time) {
		File f = new File(dir, name);
		FileUtils.writeStringToFile(content, f);
		// The time is set after writing, because writing the content updates it.
		f.setLastModified(time);
		return f;
	}

	private String names(File[] files) {
		return Arrays.toString(FileUtils.Calculate.getNameListFromFiles(files));
	}

	@Test
	public void sortCodesAndFilters() {
		File album = dir("album");
		file(album, "b", "x", 3000000);
		file(album, "A", "xxx", 1000000);
		file(album, "c", "xx", 2000000);
		file(album, ".rotate", "", 0);
		new File(album, "sub").mkdir();
		new File(album, ".thumbs").mkdir();
		// as ThumbView lists an album: plain non-hidden files, sorted by the saved code
		String[] expected = { "[A, b, c]", "[c, b, A]", "[A, c, b]", "[b, c, A]", "[b, c, A]",
				"[A, c, b]" };
		// A is 3 bytes and the oldest, c is 2 bytes in the middle, and b is 1 byte and the newest.
		// Size order and date order therefore agree, so each of codes 2 to 5 gives either [A, c,
		// b] or its reverse.
		for (int code = 0; code < 6; code++) {
			// The filter drops .rotate, sub and .thumbs, so only the three plain files are sorted.
			File[] files = album.listFiles(FileUtils.Filters.nonHiddenFileFilter());
			// audio and video lists sort by the same codes
			ArrayList<VideoFile> list = new ArrayList<VideoFile>();
			for (File f : files)
				list.add(new VideoFile(f));
			// VideoFileSort must give the same order as FileUtils.Sort for the same code. Its
			// names are joined in the same format as Arrays.toString so the two results compare
			// directly.
			assertEquals(expected[code], names(FileUtils.Sort.sort(files, code)));
			String sorted = "";
			for (VideoFile v : VideoFileSort.sort(list, code))
				sorted += (sorted.length() > 0 ? ", " : "") + v.fileName;
			assertEquals(expected[code], "[" + sorted + "]");
		}
		// The folder filter keeps sub and drops the hidden .thumbs.
		assertEquals("[sub]", names(album.listFiles(FileUtils.Filters.nonHiddenFoldersFilter())));
		// nonHiddenFilter keeps both files and folders, and code 0 places sub after c.
		assertEquals("[A, b, c, sub]", names(FileUtils.Sort.sort(
				album.listFiles(FileUtils.Filters.nonHiddenFilter()), 0)));
		String[] list = album.list(FileUtils.Filters.nonHiddenFileNameFilter());
		Arrays.sort(list);
		assertEquals("[A, b, c, sub]", Arrays.toString(list));
		// The total comes from the three files only, 3 + 1 + 2 = 6 bytes; the empty .rotate and
		// the folders add nothing.
		assertEquals(6, FileUtils.Calculate.sizeOfDirectory(album));
		// 1536 is 1.5 × 1024, shown with one decimal and a KB unit.
		assertEquals("1.5 KB", FileUtils.Calculate.sizeToStr(1536));
	}

	@Test
	public void renamesAndMovesReportAndKeepNames() {
		File root = dir("moves");
		File from = file(root, "song.mp3", "abc", 1000);
		File taken = file(root, "taken.mp3", "x", 1000);
		File to = new File(root, "moved.mp3");
		assertTrue(FileUtils.IO.renameFile(from, to, false));
		assertFalse(from.exists());
		assertEquals(3, to.length());
		// Renaming onto an existing file fails and leaves the source where it was.
		assertFalse(FileUtils.IO.renameFile(to, taken, false));
		assertTrue(to.exists());
		// from was already moved away, so renaming it again fails.
		assertFalse(FileUtils.IO.renameFile(from, new File(root, "x"), false));
		// FileManager moves a folder into the chosen parent under its own name
		File album = new File(root, "Album");
		new File(album, "inner").mkdirs();
		file(new File(album, "inner"), "p.jpg", "pp", 1000);
		File dest = new File(root, "dest");
		dest.mkdir();
		// The second argument is the parent, so Album arrives as dest/Album with its nested
		// contents.
		assertTrue(FileUtils.IO.moveDirectory(album, dest));
		assertFalse(album.exists());
		assertEquals(2, new File(dest, "Album/inner/p.jpg").length());
		// A folder cannot be moved into its own subfolder.
		assertFalse(FileUtils.IO.moveDirectory(new File(dest, "Album"), new File(dest,
				"Album/inner")));
		// A taken name gets -1 before its extension, while a free name comes back unchanged.
		assertEquals("taken-1.mp3", FileUtils.IO.newFileName(taken).getName());
		assertEquals("fresh.mp3", FileUtils.IO.newFileName(new File(root, "fresh.mp3"))
				.getName());
	}

	@Test
	public void encodedNamesRoundTripWithTheirExtension() {
		File album = dir("enc");
		// as RemoteHide hides a picture whose name is already taken in the album
		String encoded = HIPEncoder.encodeName("Beach \u00dc.GIF");
		// The encoded name must not look hidden, must not keep the plain extension, must not
		// contain a path separator, and must not be recognised as a media type.
		assertFalse(encoded.startsWith("."));
		assertFalse(encoded.endsWith(".GIF") || encoded.contains("/"));
		assertNull(MediaFile.getFileType(encoded));
		file(album, encoded, "", 0);
		// Numbering an encoded name puts the counter inside the encoding, so the decoded result
		// reads Beach Ü-1.GIF.
		File next = FileUtils.IO.newFileName(new File(album, encoded));
		assertEquals("Beach \u00dc.GIF", HIPEncoder.decodeName(encoded));
		assertEquals("Beach \u00dc-1.GIF", HIPEncoder.decodeName(next.getName()));
		// as GalleryNew checks for a gif
		assertEquals("gif", FileUtils.IO.getExt(HIPEncoder.decodeName(encoded)));
		// Names that were never encoded decode to themselves, including .hip names and dot files.
		for (String plain : new String[] { "plain.jpg", "notes.hip", "cafe.hip", ".nomedia" })
			assertEquals(plain, HIPEncoder.decodeName(plain));
		// as ThumbView renames: base shown, extension added back
		assertEquals("[a.b, .jpg]", Arrays.toString(FileUtils.IO.splitName("a.b.jpg")));
		assertEquals("[noext, ]", Arrays.toString(FileUtils.IO.splitName("noext")));
		assertNull(FileUtils.IO.getExt("noext"));
		// Media types are matched from the extension regardless of its case or any leading path.
		assertTrue(MediaFile.isImageFileType(MediaFile.getFileType("/x/p.JPG").fileType));
		assertTrue(MediaFile.isVideoFileType(MediaFile.getFileType("v.mp4").fileType));
		assertTrue(MediaFile.isAudioFileType(MediaFile.getFileType("s.mp3").fileType));
		assertEquals("video/mp4", MediaFile.getFileType("v.mp4").mimeType);
		assertNull(MediaFile.getFileType("doc.xyz"));
	}
}
