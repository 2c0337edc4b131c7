package com.dalsanex.fileutils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;

/**
 * File helpers of the vault: moving, copying and deleting (IO), listing filters that skip hidden
 * (dot) names (Filters), sorting (Sort) and sizes (Calculate).
 */
public class FileUtils {

	/** Writes content to file, replacing what it held. */
	public static void writeStringToFile(String content, File file) {
		try {
			FileWriter writer = new FileWriter(file, false);
			writer.write(content);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static class IO {

		public static boolean renameFile(File from, File to) {
			return renameFile(from, to, false);
		}

		/**
		 * Moves from to to and reports success. An existing target is replaced only when
		 * overwrite is true (every caller passes false). When a plain rename fails (another volume), the file or folder is
		 * copied and the source deleted.
		 */
		public static boolean renameFile(File from, File to, boolean overwrite) {
			// a folder can't move into itself
			if (!from.exists() || (to.exists() && !overwrite)
					|| to.getAbsolutePath().startsWith(from.getAbsolutePath() + "/"))
				return false;
			if (from.renameTo(to))
				return true;
			boolean copied = from.isDirectory() ? copyDirectory(from, to, null) : copyFile(from,
					to, overwrite);
			return copied && (from.isDirectory() ? deleteDirectory(from) : from.delete());
		}

		public static boolean deleteFile(File file) {
			return file.delete();
		}

		/** Deletes the folder with everything in it. */
		public static boolean deleteDirectory(File dir) {
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory())
						deleteDirectory(child);
					else
						child.delete();
				}
			}
			return dir.delete();
		}

		/** Moves the folder src into the folder destParent, keeping its name. */
		public static boolean moveDirectory(File src, File destParent) {
			return renameFile(src, new File(destParent, src.getName()), false);
		}

		/** Copies the folder src (only the entries filter accepts, all when null) to dst. */
		public static boolean copyDirectory(File src, File dst, FileFilter filter) {
			dst.mkdirs();
			File[] children = src.listFiles(filter);
			if (children == null)
				return false;
			boolean ok = true;
			for (File child : children) {
				File target = new File(dst, child.getName());
				ok &= child.isDirectory() ? copyDirectory(child, target, filter) : copyFile(child,
						target, true);
			}
			return ok;
		}

		public static boolean copyFile(File src, File dst, boolean overwrite) {
			if (dst.exists() && !overwrite)
				return false;
			try {
				InputStream in = new FileInputStream(src);
				OutputStream out = new FileOutputStream(dst);
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				in.close();
				out.close();
				dst.setLastModified(src.lastModified());
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}

		/** Returns file, or when it exists the first free "name-1.ext", "name-2.ext", ... */
		public static File newFileName(File file) {
			String[] name = splitName(file.getName());
			File f = file;
			for (int i = 1; f.exists(); i++)
				f = new File(file.getParentFile(), name[0] + "-" + i + name[1]);
			return f;
		}

		/** Lower-case extension without the dot, or null when the name has none. */
		public static String getExt(String name) {
			String ext = splitName(name)[1];
			return ext.length() == 0 ? null : ext.substring(1).toLowerCase();
		}

		/** {base, ".ext"}; the extension is "" when the name has none. */
		public static String[] splitName(String name) {
			int dot = name.lastIndexOf('.');
			if (dot <= 0)
				return new String[] { name, "" };
			return new String[] { name.substring(0, dot), name.substring(dot) };
		}
	}

	public static class Filters {

		public static FilenameFilter nonHiddenFileNameFilter() {
			return new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return !name.startsWith(".");
				}
			};
		}

		/** Plain files whose names don't start with ".". */
		public static FileFilter nonHiddenFileFilter() {
			return new FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.isFile() && !f.getName().startsWith(".");
				}
			};
		}

		/** Folders whose names don't start with ".". */
		public static FileFilter nonHiddenFoldersFilter() {
			return new FileFilter() {
				@Override
				public boolean accept(File f) {
					return f.isDirectory() && !f.getName().startsWith(".");
				}
			};
		}

		/** Files and folders whose names don't start with ".". */
		public static FileFilter nonHiddenFilter() {
			return new FileFilter() {
				@Override
				public boolean accept(File f) {
					return !f.getName().startsWith(".");
				}
			};
		}
	}

	public static class Sort {
		private static final int NAME_ASC = 0;
		private static final int NAME_DESC = 1;
		private static final int DATE_ASC = 2;
		private static final int DATE_DESC = 3;
		private static final int SIZE_ASC = 4;
		private static final int SIZE_DESC = 5;

		/**
		 * Sorts files in place by the code (name ignoring case, last-modified date or size; even
		 * codes ascending, odd descending) and returns them. Other codes leave the order as it is.
		 */
		public static File[] sort(File[] files, final int sortOrder) {
			if (sortOrder < NAME_ASC || sortOrder > SIZE_DESC)
				return files;
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File a, File b) {
					int c;
					if (sortOrder <= NAME_DESC)
						c = a.getName().compareToIgnoreCase(b.getName());
					else if (sortOrder <= DATE_DESC)
						c = Long.valueOf(a.lastModified()).compareTo(b.lastModified());
					else
						c = Long.valueOf(a.length()).compareTo(b.length());
					return sortOrder % 2 == 0 ? c : -c;
				}
			});
			return files;
		}
	}

	public static class Calculate {

		public static String[] getNameListFromFiles(File[] files) {
			String[] names = new String[files.length];
			for (int i = 0; i < files.length; i++)
				names[i] = files[i].getName();
			return names;
		}

		/** Total size in bytes of the files in dir and all its subfolders. */
		public static long sizeOfDirectory(File dir) {
			long size = 0;
			File[] children = dir.listFiles();
			if (children != null) {
				for (File child : children)
					size += child.isDirectory() ? sizeOfDirectory(child) : child.length();
			}
			return size;
		}

		/** E.g. "512 B", "1.2 MB". */
		public static String sizeToStr(long size) {
			String[] units = { "B", "KB", "MB", "GB", "TB" };
			double s = size;
			int i = 0;
			while (s >= 1024 && i < units.length - 1) {
				s /= 1024;
				i++;
			}
			return new DecimalFormat("0.#").format(s) + " " + units[i];
		}
	}
}
