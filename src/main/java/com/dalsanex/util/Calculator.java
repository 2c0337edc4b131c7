/*
 * Each public entry point starts a DetailsTask subclass. onPreExecute opens the dialog on the UI
 * thread, doInBackground builds the text off it, and onPostExecute replaces the message in that
 * same dialog. Folder details walk the tree with count and sizeOfDirectory. File details read the
 * file's length, its image bounds and its modification time.
 */
package com.dalsanex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitpro.encodelib.HIPEncoder;
import com.dalsanex.hideitprokey.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * Details dialogs for a folder, a root of folders or a file. The figures are worked out off the
 * UI thread while the dialog shows "Calculating...".
 */
public class Calculator {

	private abstract static class DetailsTask extends AsyncTask<Void, Void, String> {
		final Activity act;
		private AlertDialog dialog;

		DetailsTask(Activity act) {
			this.act = act;
		}

		@Override
		protected void onPreExecute() {
			dialog = new AlertDialog.Builder(act).setTitle(R.string.Details)
					.setMessage("Calculating...").setPositiveButton(android.R.string.ok, null)
					.create();
			dialog.show();
		}

		@Override
		protected void onPostExecute(String result) {
			dialog.setMessage(result);
		}

		String sizeLine(long size) {
			return act.getString(R.string.file_size) + ": " + FileUtils.Calculate.sizeToStr(size);
		}
	}

	/** Number of non-hidden folders and files below dir: {folders, files}. */
	private static void count(File dir, int[] counts) {
		File[] children = dir.listFiles();
		// listFiles returns null when dir is not a directory or cannot be read, which adds nothing
		// to the counts.
		if (children == null)
			return;
		for (File f : children) {
			// A hidden folder is skipped together with its whole subtree, so nothing below it is
			// counted. The results build up in the shared counts array rather than being returned.
			if (f.getName().startsWith("."))
				continue;
			if (f.isDirectory()) {
				counts[0]++;
				count(f, counts);
			} else
				counts[1]++;
		}
	}

	private static void calculate(Activity act, final String dirPath, final boolean parent) {
		new DetailsTask(act) {
			@Override
			protected String doInBackground(Void... params) {
				File dir = new File(dirPath);
				int[] counts = new int[2];
				count(dir, counts);
				String s = "Folder: " + dir.getName() + "\n";
				// For a parent root the Folders line always appears, even as "Folders: 0". For an
				// ordinary folder it appears only when it has at least one subfolder.
				if (parent || counts[0] > 0)
					s += "Folders: " + counts[0] + "\n";
				return s + "Files: " + counts[1] + "\n"
						+ sizeLine(FileUtils.Calculate.sizeOfDirectory(dir));
			}
		}.execute();
	}

	public static void startCalculation(Activity act, String dirPath) {
		calculate(act, dirPath, false);
	}

	public static void startCalculationForParent(Activity act, String parentDir) {
		calculate(act, parentDir, true);
	}

	public static void showFileDetails(final String filePath, Activity act) {
		new DetailsTask(act) {
			@Override
			protected String doInBackground(Void... params) {
				File f = new File(filePath);
				String s = "Name: " + HIPEncoder.decodeName(f.getName()) + "\n"
						+ sizeLine(f.length());
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				// With inJustDecodeBounds set, only the dimensions are read and no pixels are
				// decoded. For a file that is not a decodable image, outWidth is not positive, so
				// the Dimensions line is left out.
				BitmapFactory.decodeFile(filePath, opts);
				if (opts.outWidth > 0)
					s += "\n" + act.getString(R.string.Dimensions) + ": " + opts.outWidth + " x "
							+ opts.outHeight;
				return s + "\nModified: "
						+ DateFormat.getDateTimeInstance().format(new Date(f.lastModified()));
			}
		}.execute();
	}
}
