/*
 * Static builders for the app's AlertDialogs. The text-entry and folder-picker dialogs share show,
 * which connects the negative button and cancel handling to an OnSelectionListener. The
 * delete-confirmation, sort and audio-options dialogs report through their own listeners. No
 * method waits for a choice: each returns once its dialog is shown, and results arrive later on
 * the UI thread through the listener.
 */
package com.dalsanex.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitprokey.R;

import java.io.File;
import java.util.Arrays;

/**
 * The app's common dialogs. Each dialog with an OnSelectionListener makes exactly one call: the
 * positive button onSelected, the negative button onCancelled, back or a touch outside
 * onDismissed.
 */
public class MyDialogs {

	public interface OnSelectionListener {
		void onSelected(String selection);

		void onDismissed();

		void onCancelled();
	}

	public interface OnDeleteConfirmedListener {
		void onConfirmed();
	}

	public interface OnSortListener {
		void onSort(int sortType);
	}

	/** Codes of FileUtils.Sort. */
	private static final String[] FILE_SORTS = { "Name Ascending", "Name Descending",
			"Date Ascending", "Date Descending", "Size Ascending", "Size Descending" };

	/** Codes of FolderUtil.SORT_*. */
	private static final String[] FOLDER_SORTS = { "Name Ascending", "Name Descending",
			"Count Ascending", "Count Descending", "Date Ascending", "Date Descending" };

	/**
	 * Creates and shows the dialog, so it must be the last building step, after the caller has set
	 * the title, content and positive button. The negative label varies, for example the
	 * select-folder string in unhideDialog.
	 */
	private static void show(AlertDialog.Builder b, final OnSelectionListener listener,
			String negLabel) {
		b.setNegativeButton(negLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				listener.onCancelled();
			}
		});
		// Buttons dismiss without cancelling, so this runs only for back or outside touches.
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				listener.onDismissed();
			}
		});
		b.create().show();
	}

	private static void textDialog(Activity act, int layout, String title, String text,
			String negLabel, final OnSelectionListener listener) {
		View v = act.getLayoutInflater().inflate(layout, null);
		// The layout passed in must contain an EditText with id editText1. Otherwise findViewById
		// yields null and the later setText or getText throws.
		final EditText edit = (EditText) v.findViewById(R.id.editText1);
		if (text != null) {
			edit.setText(text);
			// Puts the cursor after the prefilled text, for example at 8 for "holidays", so typing
			// adds to the end.
			edit.setSelection(text.length());
		}
		AlertDialog.Builder b = new AlertDialog.Builder(act).setTitle(title).setView(v)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only surrounding whitespace is trimmed. A blank entry is still
						// delivered, as an empty string.
						listener.onSelected(edit.getText().toString().trim());
					}
				});
		show(b, listener, negLabel);
	}

	public static void createFolderDialog(Activity act, OnSelectionListener listener) {
		textDialog(act, R.layout.edittext, act.getString(R.string.create_folder), null,
				act.getString(android.R.string.cancel), listener);
	}

	public static void showRenameDialog(Activity act, String current,
			OnSelectionListener listener) {
		textDialog(act, R.layout.edittext, act.getString(R.string.Rename), current,
				act.getString(android.R.string.cancel), listener);
	}

	/** OK unhides to the path in the box; the negative button asks to browse for a folder. */
	public static void unhideDialog(Activity act, String defaultPath,
			OnSelectionListener listener) {
		textDialog(act, R.layout.unhidedialog, act.getString(R.string.Unhide), defaultPath,
				act.getString(R.string.select_folder), listener);
	}

	public static void deleteConfirmDialog(Activity act, OnDeleteConfirmedListener listener) {
		deleteConfirmDialog(act, "Are you sure you want to delete?", listener);
	}

	public static void deleteConfirmDialog(Activity act, String message,
			final OnDeleteConfirmedListener listener) {
		new AlertDialog.Builder(act).setTitle(R.string.Delete).setMessage(message)
				.setPositiveButton(R.string.Delete, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onConfirmed();
					}
				}).setNegativeButton(android.R.string.cancel, null).create().show();
	}

	public static void showFoldersDialog(Activity act, String rootDir,
			OnSelectionListener listener, String posLabel, String negLabel, String title) {
		showFoldersDialog(act, rootDir, null, listener, posLabel, negLabel, title);
	}

	/**
	 * Lists the non-hidden subfolders of rootDir; the positive button hands back the checked
	 * folder's name (not its path).
	 */
	public static void showFoldersDialog(Activity act, String rootDir, String selected,
			final OnSelectionListener listener, String posLabel, String negLabel, String title) {
		// A missing or unreadable rootDir lists as null and is treated as having no folders.
		File[] dirs = new File(rootDir).listFiles(FileUtils.Filters.nonHiddenFoldersFilter());
		final String[] names = new String[dirs == null ? 0 : dirs.length];
		for (int i = 0; i < names.length; i++)
			names[i] = dirs[i].getName();
		// Sorted case-insensitively, so "apple" comes before "Banana". checked indexes this sorted
		// array, not the order of the listing.
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		// Kept in a one-element array so the anonymous listeners can update and read it. It starts
		// on the first folder and moves to selected when that name matches exactly. It is -1 only
		// when there are no folders.
		final int[] checked = { names.length > 0 ? 0 : -1 };
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(selected))
				checked[0] = i;

		AlertDialog.Builder b = new AlertDialog.Builder(act).setTitle(title);
		// With no folders the dialog shows a message instead of a list. The positive button then
		// reports onDismissed rather than a selection.
		if (names.length == 0)
			b.setMessage(R.string.no_folders);
		else
			b.setSingleChoiceItems(names, checked[0], new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					checked[0] = which;
				}
			});
		b.setPositiveButton(posLabel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (checked[0] < 0)
					listener.onDismissed();
				else
					listener.onSelected(names[checked[0]]);
			}
		});
		show(b, listener, negLabel);
	}

	public static void showFilesSortDialog(Activity act, int current, OnSortListener listener) {
		sortDialog(act, FILE_SORTS, current, listener);
	}

	public static void showFolderSortDialog(Activity act, int current, OnSortListener listener) {
		sortDialog(act, FOLDER_SORTS, current, listener);
	}

	private static void sortDialog(Activity act, String[] items, int current,
			final OnSortListener listener) {
		// The current code preselects its row. A tap closes the dialog at once and passes the row
		// index, which equals the sort code because the label arrays follow the codes' order.
		// There are no buttons, and back closes the dialog without calling the listener.
		new AlertDialog.Builder(act).setTitle(R.string.Sort)
				.setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						listener.onSort(which);
					}
				}).create().show();
	}

	public static class ContextDialog {

		public interface AudioOptionsListener {
			void onPlayClicked();

			void onUnhideClicked();

			void onDeleteClicked();

			void onRenameClicked();

			void onShareClicked();
		}

		public static void showAudioOptionsPopup(Activity act,
				final AudioOptionsListener listener) {
			String[] items = { act.getString(R.string.Play), act.getString(R.string.Unhide),
					act.getString(R.string.Delete), act.getString(R.string.Rename),
					act.getString(R.string.Share) };
			new AlertDialog.Builder(act).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Positions follow the items array: 0 is Play, 1 Unhide, 2 Delete and 3
					// Rename. Any other index, here only 4, is Share.
					switch (which) {
					case 0:
						listener.onPlayClicked();
						break;
					case 1:
						listener.onUnhideClicked();
						break;
					case 2:
						listener.onDeleteClicked();
						break;
					case 3:
						listener.onRenameClicked();
						break;
					default:
						listener.onShareClicked();
					}
				}
			}).create().show();
		}
	}
}
