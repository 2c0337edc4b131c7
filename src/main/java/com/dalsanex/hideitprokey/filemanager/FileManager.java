/*
 * Browses a folder on external storage as one list of subfolder rows, a "Files" header row and
 * file rows, and lets the user open, share, move, rename, delete and inspect entries, either
 * singly or, for files, in a multi-select mode. Each change of folder goes through loadDirectory,
 * which cancels any running FilesLoader and starts a new one that lists and sorts the folder off
 * the UI thread, then swaps the results into the files and folders lists the two adapters read.
 * Long-press dialogs and the bottom button bar record their target in selectedPos or
 * selectedPaths. Move targets come back from a folder picker through onActivityResult into
 * movePath, and background tasks then delete or move and reload. currentFolder, sortOrder and the
 * mode flags are static, and the folder and selection are carried across a configuration change
 * through RetainData.
 */
package com.dalsanex.hideitprokey.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.hideitprokey.misc.Help;
import com.dalsanex.hideitprokey.objects.Folder;
import com.dalsanex.hideitprokey.picture.ImageLoader;
import com.dalsanex.imageutils.MediaFile;
import com.dalsanex.util.Calculator;
import com.dalsanex.util.MyDialogs;

import java.io.File;
import java.util.ArrayList;

/**
 * Serves as the click listener for the share, move, delete and all buttons of the multi-select
 * bar, which expandViewstub wires to this instance.
 */
public class FileManager extends LogoutActivity implements View.OnClickListener {
	/**
	 * Request codes for the folder picker; onActivityResult uses them to tell a move of selected
	 * files from a move of the long-pressed folder.
	 */
	public static final int REQUEST_MOVE_HERE = 10;
	public static final int REQUEST_MOVE_FOLDER = 11;

	private ListView lv;
	/**
	 * sdcard is the external storage root; basePath is where browsing starts, which is that root
	 * unless the launching intent has a "path" extra.
	 */
	private static String sdcard, basePath = "";
	/**
	 * The folder being listed; every path built from a row title is resolved against it, so it
	 * must not change between a long press and the action that follows.
	 */
	private static File currentFolder;
	private ProgressBar pBar;
	/**
	 * Read by FilesAdapter and FoldersAdapter; FilesLoader.onPostExecute replaces these
	 * references, so the adapters read the fields on each call instead of keeping the lists.
	 */
	private ArrayList<MFile> files = new ArrayList<MFile>();
	private ArrayList<Folder> folders = new ArrayList<Folder>();
	private TextView noFiles, filesHeaderText;
	/**
	 * Index of the chosen sort in showSortDialog, passed to FileUtils.Sort.sort on every load;
	 * static, so it holds across reloads and new instances.
	 */
	private static int sortOrder = 0;
	private FilesLoader filesLoader;
	private FilesAdapter fAdapter;
	private FoldersAdapter dAdapter;
	/**
	 * On return from the picker, onActivityResult runs before onResume, so setting this there
	 * stops onResume from reloading; that reload would call exitMarkMultiple and empty
	 * selectedPaths before the move runs. It is cleared when a move ends or its confirmation is
	 * cancelled.
	 */
	public static boolean isMoving = false;
	/**
	 * When true, tapping a file toggles its path in selectedPaths instead of opening it, and
	 * folder taps are ignored.
	 */
	private static boolean isMarkMultiple = false;
	/**
	 * Absolute paths that share, move, delete and rename act on; the single-item dialog actions
	 * reduce it to one path, which is why rename reads entry 0.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	/**
	 * The inflated button bar; it and the button fields stay null until the first
	 * enterMarkMultiple, so code that touches them checks stub first.
	 */
	private View stub;
	private MergeAdapter mAdapter = null;
	private Resources r;
	/**
	 * Set when going up a folder or pausing, and reset after each load finishes.
	 */
	boolean shouldScroll;
	private Button share, move, delete, all, counter;
	private LinearLayout ll;
	/**
	 * Created on first use by showProgressDialog and reused; the setter helpers below assume it
	 * already exists.
	 */
	ProgressDialog pDialog;
	/**
	 * Target folder path from the picker, carried in the result intent's action string.
	 */
	String movePath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		r = getResources();
		sdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
		basePath = sdcard;
		Log.i("FileManager", basePath);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			String tmp = b.getString("path");
			if (tmp != null) {
				basePath = tmp;
			}
		}
		setContentView(R.layout.filemanager);
		// Returns what onRetainNonConfigurationInstance gave the previous instance, or null on a
		// fresh start.
		Object object = getLastNonConfigurationInstance();
		if (object != null) {
			RetainData ret = ((RetainData) object);
			currentFolder = ret.currentFolder;
			selectedPaths = ret.selectedPaths;
		} else {
			currentFolder = new File(basePath);
		}
		// The mkdirs result is not checked; if the folder still doesn't exist, listFiles returns
		// null in FilesLoader, which then shows the unreadable-folder toast.
		if (!currentFolder.exists()) {
			currentFolder.mkdirs();
		}
		setupView();
	}

	/**
	 * Handed from onRetainNonConfigurationInstance to the next onCreate, which restores
	 * currentFolder and selectedPaths from it.
	 */
	class RetainData {
		int listPosition;
		ArrayList<String> selectedPaths;
		File currentFolder;
	}

	/**
	 * Leaves multi-select mode, which empties selectedPaths, so every folder change or reload
	 * drops the selection. The position is stored in listPosition before a fresh loader lists
	 * currentFolder.
	 */
	private void loadDirectory(int position) {
		exitMarkMultiple();
		try {
			// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older listing
			// still running can't overwrite the lists with results for another folder.
			if (filesLoader != null) {
				filesLoader.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		listPosition = position;
		filesLoader = new FilesLoader();
		filesLoader.execute(currentFolder);
		setTitle(currentFolder.getAbsolutePath());
	}

	/**
	 * Builds the merged list in a fixed order: the folder adapter, one inflated "Files" header
	 * view, then the file adapter. The click handlers turn list positions back into indexes using
	 * that order. With 3 folders, positions 0 to 2 are folders, 3 is the header and position 5 is
	 * file index 1.
	 */
	protected void setupView() {
		noFiles = ((TextView) findViewById(R.id.textView1));
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		mAdapter = new MergeAdapter();
		fAdapter = new FilesAdapter(this);
		dAdapter = new FoldersAdapter(this);
		LayoutInflater mInflater = getLayoutInflater();
		mAdapter.addAdapter(dAdapter);
		View v = mInflater
				.inflate(R.layout.filemanager_titleheader, null, false);
		filesHeaderText = ((TextView) v.findViewById(R.id.textView1));
		filesHeaderText.setText("Files");
		mAdapter.addView(v);
		mAdapter.addAdapter(fAdapter);
		lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				int index = 0;
				if (position < folders.size()) {
					// loadDirectory would clear the selection, so folder taps are ignored while
					// marking.
					if (!isMarkMultiple) {
						// Saves the first visible row of the parent before switching folders.
						listPosition = lv.getFirstVisiblePosition();
						File f = new File(currentFolder,
								folders.get(position).title);
						// Folders that can't be read are not entered, and the tap does nothing.
						if (f.canRead()) {
							currentFolder = f;
							loadDirectory(0);
						}
					}
				} else {
					// skip the folders and the "Files" header row
					index = position - folders.size() - 1;
					MFile f = files.get(index);
					if (isMarkMultiple) {
						// A second tap on the same file removes it, so each path appears at most
						// once; updateButtons then refreshes the count and the row highlights.
						if (selectedPaths.contains(f.fullPath)) {
							selectedPaths.remove(f.fullPath);
						} else {
							selectedPaths.add(f.fullPath);
						}
						updateButtons();
					} else {
						Intent intent = new Intent(
								android.content.Intent.ACTION_VIEW);
						Uri u = Uri.fromFile(new File(currentFolder, f.title));
						String mime = null;
						try {
							mime = MediaFile.getFileType(f.fullPath).mimeType;
						} catch (Exception e) {
						}
						if (mime == null) {
							mime = "application/*";
						}
						intent.setDataAndType(u, mime);
						startActivity(Intent.createChooser(intent, "View"));
					}
				}
			}
		});
		// Stores the long-pressed row as a folder index or a file index, using the same mapping as
		// taps. The dialogs and background tasks read selectedPos later, so it must stay the same
		// until they finish.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				if (arg2 < folders.size()) {
					selectedPos = arg2;
					showFolderOptsDialog();
				} else {
					selectedPos = arg2 - 1 - folders.size();
					showFileOptsDialog();
				}
				return true;
			}

		});

	}

	/**
	 * ViewStub.inflate replaces the stub in the layout and can run only once, so callers check
	 * stub before calling this. The counter button only shows the count and is disabled.
	 */
	private void expandViewstub() {
		stub = ((ViewStub) findViewById(R.id.viewStub1)).inflate();
		ll = ((LinearLayout) stub.findViewById(R.id.LinearLayout01));
		share = (Button) (stub.findViewById(R.id.button1));
		move = (Button) (stub.findViewById(R.id.button2));
		delete = (Button) (stub.findViewById(R.id.button3));
		all = (Button) (stub.findViewById(R.id.button4));
		counter = (Button) (stub.findViewById(R.id.button5));
		counter.setEnabled(false);
		share.setOnClickListener(this);
		move.setOnClickListener(this);
		delete.setOnClickListener(this);
		all.setOnClickListener(this);
	}

	/**
	 * The "all" button reads None when the selection size equals the file count and All otherwise;
	 * with 4 files and 4 selected it shows None. File rows are refreshed either way, so highlights
	 * match selectedPaths.
	 */
	private void updateButtons() {
		if (stub != null) {
			int size = selectedPaths.size();
			counter.setText(String.valueOf(size));
			if (size == files.size()) {
				all.setText("None");
			} else {
				all.setText("All");
			}
		}
		fAdapter.notifyDataSetChanged();
	}

	/**
	 * folderoptWhich and fileoptWhich hold the last radio choice in the option dialogs;
	 * selectedPos is the index of the long-pressed folder or file within its own list.
	 */
	int folderoptWhich = 0, fileoptWhich = 0, listPosition = 0, selectedPos;
	AlertDialog folderoptsDialog, fileoptsDialog;

	/**
	 * The dialog is built once and reused, and only the title changes per call, so the checked
	 * choice and folderoptWhich carry over between shows. Actions read selectedPos when Okay is
	 * pressed.
	 */
	private void showFolderOptsDialog() {
		if (folderoptsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final CharSequence[] items = { "Share", "Move", "Rename", "Delete",
					"Details" };
			builder.setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							folderoptWhich = item;
						}
					});
			builder.setPositiveButton("Okay", new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// Cases follow the order of items: Share, Move, Rename, Delete, Details.
					switch (folderoptWhich) {
					case 0:
						try {
							Intent i = new Intent(
									android.content.Intent.ACTION_SEND_MULTIPLE);
							// Only plain files go into the stream list; subfolders are left out.
							// The type is taken from the first child, or is generic when that
							// child's type is unknown. If listFiles returns null, the loop throws,
							// and the catch tells the user that nothing was shared.
							String mime = "";
							ArrayList<Uri> parcel = new ArrayList<Uri>();
							File fol = new File(currentFolder,
									folders.get(selectedPos).title);
							File[] children = fol
									.listFiles(FileUtils.Filters.nonHiddenFileFilter());
							for (File f : children) {
								if (f.isFile()) {
									parcel.add(Uri.fromFile(f));
								}
							}
							if (children.length > 0) {
								MediaFile.MediaFileType type = MediaFile
										.getFileType(children[0].getAbsolutePath());
								mime = type != null ? type.mimeType : "*/*";
							}
							Log.i("FileManager", mime);
							i.setType(mime);
							i.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
									parcel);
							i.putExtra(Intent.EXTRA_STREAM, parcel);
							startActivity(Intent.createChooser(i, "Send Via"));
						} catch (Exception e) {
							showToast("Cannot share this folder");
						}
						break;
					case 1:
						Intent i = new Intent(getApplicationContext(),
								FolderSelector.class);
						i.putExtra("btnTitle", "Move Here");
						i.putExtra("showHidden", true);
						// The result comes back in onActivityResult under REQUEST_MOVE_FOLDER,
						// which confirms and then runs MoveFolder on the folder at selectedPos.
						startActivityForResult(i, REQUEST_MOVE_FOLDER);
						break;
					case 2:
						File toRename = new File(currentFolder, folders.get(
								selectedPos).title);
						// rename_popup reads the source path from selectedPaths entry 0, so the
						// folder's path is put there alone.
						selectedPaths.clear();
						selectedPaths.add(toRename.getAbsolutePath());
						rename_popup(toRename);
						break;
					case 3:
						showDeleteFolderConfirmDialog();
						break;
					case 4:
						folder_details();
						break;
					default:
						break;
					}
				}
			});
			builder.setNegativeButton("Cancel", new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			folderoptsDialog = builder.create();
		}
		folderoptsDialog.setTitle(folders.get(selectedPos).title);
		folderoptsDialog.show();
	}

	private void folder_details() {
		Calculator.startCalculation(this, (new File(currentFolder, folders
				.get(selectedPos).title)).getAbsolutePath());
	}

	/**
	 * Built once like the folder dialog. Move, Rename and Delete first reduce selectedPaths to
	 * this one file, because those actions read the selection rather than selectedPos.
	 */
	private void showFileOptsDialog() {
		if (fileoptsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			final CharSequence[] items = { "Share", "Move", "Rename", "Delete",
					"Details" };
			builder.setSingleChoiceItems(items, 0,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							fileoptWhich = item;
						}
					});
			builder.setPositiveButton("Okay", new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					switch (fileoptWhich) {
					case 0:
						try {
							Uri uri = Uri.fromFile(new File(files
									.get(selectedPos).fullPath));
							// When getFileType returns null, reading mimeType throws, and the
							// empty catch ends the share without any message.
							String type = MediaFile.getFileType(
									files.get(selectedPos).fullPath).mimeType;
							Intent intent = new Intent(
									android.content.Intent.ACTION_SEND);
							if (type != null)
								intent.setDataAndType(uri, type);
							intent.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(Intent.createChooser(intent, "View"));
						} catch (Exception e) {
						}
						break;
					case 1:
						selectedPaths.clear();
						selectedPaths.add(files.get(selectedPos).fullPath);
						Intent i = new Intent(getApplicationContext(),
								FolderSelector.class);
						i.putExtra("btnTitle", "Move Here");
						i.putExtra("showHidden", true);
						// After the picker returns, onActivityResult confirms, and MoveFiles moves
						// each path in selectedPaths, here just this file.
						startActivityForResult(i, REQUEST_MOVE_HERE);
						break;
					case 2:
						selectedPaths.clear();
						selectedPaths.add(files.get(selectedPos).fullPath);
						rename_popup(new File(files.get(selectedPos).fullPath));
						break;
					case 3:
						selectedPaths.clear();
						selectedPaths.add(files.get(selectedPos).fullPath);
						showDeleteConfirmDialog();
						break;
					case 4:
						showFileDetails();
						break;
					default:
						break;
					}
				}
			});
			builder.setNegativeButton("Cancel", new OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			fileoptsDialog = builder.create();
			fileoptsDialog.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		fileoptsDialog.setTitle(files.get(selectedPos).title);
		fileoptsDialog.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean res = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (isMarkMultiple) {
				exitMarkMultiple();
			} else {
				if (currentFolder.getAbsolutePath().equals("/")) {
					res = super.onKeyDown(keyCode, event);
				} else {
					File x = currentFolder.getParentFile();
					if (x.canRead()) {
						currentFolder = x;
						shouldScroll = true;
						loadDirectory(listPosition);
					} else {
						res = super.onKeyDown(keyCode, event);
					}
				}
			}
			break;
		default:
			res = super.onKeyDown(keyCode, event);
			break;
		}
		return res;
	}

	/**
	 * INVISIBLE keeps the bar's layout space, so the screen doesn't shift when it toggles.
	 */
	public void setActionProgressVisibility(boolean visible) {
		if (visible) {
			pBar.setVisibility(View.VISIBLE);
		} else {
			pBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Lists one folder on a background thread, sorted by sortOrder, and splits directories into
	 * Folder entries and everything else into MFile entries. onPreExecute empties the shown lists
	 * and hides the list; onPostExecute swaps in the new lists and sets the header and empty-text
	 * visibility.
	 */
	private class FilesLoader extends AsyncTask<File, MFile, Data> {
		boolean shouldRun = true;

		@Override
		protected Data doInBackground(File... params) {
			Data mData = null;
			// These locals shadow the activity's fields, so the background thread builds new lists
			// and never changes the ones the adapters are drawing from.
			ArrayList<MFile> files = new ArrayList<MFile>();
			ArrayList<Folder> folders = new ArrayList<Folder>();
			File x = params[0];
			if (x == null) {
				// a null progress array signals an unreadable folder
				publishProgress((MFile[]) null);
			} else {
				// listFiles returns null when the path is not a readable directory; mData then
				// stays null, and the cleared lists stay in place.
				File children[] = x.listFiles();
				if (children != null) {
					children = FileUtils.Sort.sort(children, sortOrder);
					for (File f : children) {
						// Stops the scan once the task has been marked cancelled.
						if (!shouldRun) {
							break;
						}
						if (f.isDirectory()) {
							folders.add(new Folder(f));
						} else {
							files.add(new MFile(f));
						}
					}
					mData = new Data(files, folders);
				} else {
					publishProgress((MFile[]) null);
				}
			}
			return mData;
		}

		@Override
		protected void onProgressUpdate(MFile... f) {
			// publishProgress((MFile[]) null) arrives here as a null array, which is how the
			// unreadable-folder case is told apart.
			if (f == null) {
				showToast("Cannot read this folder");
			}
		}

		@Override
		protected void onPreExecute() {
			noFiles.setVisibility(View.GONE);
			setActionProgressVisibility(true);
			// Each list is cleared before its adapter is told, so no adapter is asked for a row
			// that is gone.
			files.clear();
			fAdapter.notifyDataSetChanged();
			folders.clear();
			dAdapter.notifyDataSetChanged();
			lv.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(Data result) {
			try {
				// On a null result the lists stay empty from onPreExecute; for an unreadable
				// folder, both counts are 0, so the empty-folder text shows.
				if (result != null && shouldRun) {
					files = result.files;
					fAdapter.notifyDataSetChanged();
					folders = result.folders;
					dAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The header row hides when there are no files; a folder with only subfolders shows no
			// "Files" label.
			if (files.size() > 0) {
				filesHeaderText.setVisibility(View.VISIBLE);
			} else {
				filesHeaderText.setVisibility(View.GONE);
			}
			if (files.size() + folders.size() > 0) {
				noFiles.setVisibility(View.GONE);
			} else {
				noFiles.setVisibility(View.VISIBLE);
			}
			shouldScroll = false;
			lv.setVisibility(View.VISIBLE);
			setActionProgressVisibility(false);
		}

		@Override
		protected void onCancelled() {
			Log.i("FileManager", "cancelled");
			shouldRun = false;
		}
	}

	/**
	 * Carries both sorted lists from doInBackground to onPostExecute in one result.
	 */
	class Data {
		ArrayList<MFile> files;
		ArrayList<Folder> folders;

		public Data(ArrayList<MFile> files, ArrayList<Folder> folders) {
			this.files = files;
			this.folders = folders;
		}
	}

	/**
	 * Inflates the bar on first use, which sets ll before it is shown.
	 */
	private void enterMarkMultiple() {
		if (stub == null) {
			expandViewstub();
		}
		isMarkMultiple = true;
		ll.setVisibility(View.VISIBLE);
		fAdapter.notifyDataSetChanged();
	}

	/**
	 * The stub check keeps ll and the buttons from being touched before the bar exists; files are
	 * refreshed in either case so highlights clear.
	 */
	private void exitMarkMultiple() {
		isMarkMultiple = false;
		selectedPaths.clear();
		if (stub != null) {
			ll.setVisibility(View.GONE);
			updateButtons();
		}
		fAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filemanager, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.markMultiple);
		if (item != null) {
			if (isMarkMultiple) {
				item.setTitle(r.getString(R.string.menu_exitMarkMultiple));
			} else {
				item.setTitle(r.getString(R.string.menu_markMultiple));
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.markMultiple:
			if (isMarkMultiple) {
				exitMarkMultiple();
			} else {
				enterMarkMultiple();
			}
			break;
		case R.id.createFolder:
			create_folder_popup();
			break;
		case R.id.sortBy:
			showSortDialog();
			break;
		case R.id.menu_help:
			startActivity(new Intent(this, Help.class));
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Horizontal, non-cancelable and reused across tasks; each call replaces the message. File
	 * tasks set a max and a count, while folder tasks switch it to indeterminate.
	 */
	private void showProgressDialog(String string) {
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage("Processing request");
			pDialog.setCancelable(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}
		pDialog.setMessage(string);
		pDialog.show();
	}

	/**
	 * The helpers below need pDialog to exist, so showProgressDialog must run first, as each
	 * task's onPreExecute does.
	 */
	private void setIndeterminate() {
		pDialog.setIndeterminate(true);
	}

	private void setDialogMax(int max) {
		pDialog.setMax(max);
	}

	private void setDialogProgress(int progress) {
		pDialog.setProgress(progress);
	}

	private void hideProgressDialog() {
		// hide keeps the dialog for reuse; the empty catch covers the case where no dialog was
		// created.
		try {
			pDialog.hide();
		} catch (Exception e) {
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_MOVE_HERE:
			if (resultCode == RESULT_OK) {
				movePath = data.getAction();
				showMoveConfirmDialog();
				isMoving = true;
			}
			break;
		case REQUEST_MOVE_FOLDER:
			if (resultCode == RESULT_OK) {
				movePath = data.getAction();
				showMoveFolderConfirmDialog();
				isMoving = true;
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		switch (v.getId()) {
		case R.id.button1:
			try {
				i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				ArrayList<Uri> parcel = new ArrayList<Uri>();
				for (String path : selectedPaths) {
					parcel.add(Uri.parse("file:///" + path));
				}
				String mime = MediaFile
						.getFileType(selectedPaths.get(0)).mimeType;
				i.setType(mime);
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, parcel);
				i.putExtra(Intent.EXTRA_STREAM, parcel);
				startActivity(Intent.createChooser(i, "Send Via"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.button2:
			i = new Intent(getApplicationContext(), FolderSelector.class);
			i.putExtra("btnTitle", "Move Here");
			i.putExtra("showHidden", true);
			startActivityForResult(i, REQUEST_MOVE_HERE);
			break;
		case R.id.button3:
			showDeleteConfirmDialog();
			break;
		case R.id.button4:
			// With fewer than all files selected, every file is selected; otherwise the selection
			// is emptied. With 5 files and 2 selected, a press selects all 5, and the next press
			// clears them.
			if (selectedPaths.size() < files.size()) {
				selectedPaths.clear();
				for (MFile x : files) {
					if (x.isFile) {
						selectedPaths.add(x.fullPath);
					}
				}
			} else {
				selectedPaths.clear();
			}
			updateButtons();
			break;
		default:
			break;
		}

	}

	/**
	 * Ok starts MoveFiles on selectedPaths; Cancel or back resets isMoving, so the next onResume
	 * reloads again.
	 */
	private void showMoveConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to move "
				+ selectedPaths.size() + " files to " + "\n\n" + movePath);
		builder.setPositiveButton("Ok", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				new MoveFiles().execute();
			}
		});
		builder.setNegativeButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				isMoving = false;
				arg0.dismiss();
			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isMoving = false;
				dialog.dismiss();
			}
		});
		builder.setTitle("Move Files");
		builder.create().show();

	}

	/**
	 * Same flow as the file move, but it names and moves the folder at selectedPos with
	 * MoveFolder.
	 */
	private void showMoveFolderConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to move "
				+ folders.get(selectedPos).title + " folder to " + "\n\n"
				+ movePath);
		builder.setPositiveButton("Ok", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				new MoveFolder().execute();
			}
		});
		builder.setNegativeButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				isMoving = false;
				arg0.dismiss();
			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				isMoving = false;
				dialog.dismiss();
			}
		});
		builder.setTitle("Move Folder");
		builder.create().show();

	}

	/**
	 * The count in the message is selectedPaths.size(), which single-file deletes have reduced to
	 * 1.
	 */
	private void showDeleteConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to delete "
				+ selectedPaths.size() + " files"
				+ "\n\nCaution:This action is irreversible");
		builder.setPositiveButton("Ok", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				new DeleteFiles().execute();
			}
		});
		builder.setNegativeButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		builder.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.setTitle("Delete Files");
		builder.create().show();

	}

	/**
	 * The confirm dialog comes from MyDialogs; on confirm, DeleteFolder removes the folder at
	 * selectedPos.
	 */
	private void showDeleteFolderConfirmDialog() {
		MyDialogs.deleteConfirmDialog(this, new MyDialogs.OnDeleteConfirmedListener() {
			@Override
			public void onConfirmed() {
				new DeleteFolder().execute();
			}
		});

	}

	/**
	 * Deletes each selected path in turn and publishes the running count 1 to n against a dialog
	 * max of n. The delete result is not checked, so a file that stays shows up again in the
	 * reload. Afterwards multi-select ends and the folder reloads.
	 */
	private class DeleteFiles extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			int progress = 0;
			for (String path : selectedPaths) {
				File f = new File(path);
				f.delete();
				publishProgress(++progress);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			setDialogProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			setActionProgressVisibility(true);
			showProgressDialog("Deleting " + selectedPaths.size() + " files");
			setDialogMax(selectedPaths.size());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			isMoving = false;
			exitMarkMultiple();
			loadDirectory(0);
			setActionProgressVisibility(false);
			hideProgressDialog();
		}
	}

	private class DeleteFolder extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// No progress is published, which is why onPreExecute makes the dialog indeterminate.
			FileUtils.IO.deleteDirectory(new File(currentFolder, folders
					.get(selectedPos).title));
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPreExecute() {
			setActionProgressVisibility(true);
			showProgressDialog("Deleting \"" + folders.get(selectedPos).title
					+ "\" folder");
			setIndeterminate();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			loadDirectory(0);
			setActionProgressVisibility(false);
			hideProgressDialog();
		}
	}

	/**
	 * Moves each selected path into movePath under its own name through FileUtils.IO.renameFile,
	 * counting progress the same way as DeleteFiles.
	 */
	private class MoveFiles extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			int progress = 0;
			for (String path : selectedPaths) {
				File from = new File(path);
				File to = new File(movePath, from.getName());
				FileUtils.IO.renameFile(from, to);
				publishProgress(++progress);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			setDialogProgress(values[0]);
		}

		@Override
		protected void onPreExecute() {
			Log.i("FileManager", "Moving " + selectedPaths.size() + " files to "
					+ movePath);
			setActionProgressVisibility(true);
			showProgressDialog("Moving " + selectedPaths.size()
					+ " files to \n" + movePath);
			setDialogMax(selectedPaths.size());
			setDialogProgress(0);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			isMoving = false;
			exitMarkMultiple();
			loadDirectory(0);
			setActionProgressVisibility(false);
			hideProgressDialog();
		}
	}

	private class MoveFolder extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// The folder at selectedPos and the picked path are handed to
			// FileUtils.IO.moveDirectory; the dialog stays indeterminate until it returns.
			FileUtils.IO.moveDirectory(new File(currentFolder, folders.get(selectedPos).title), new File(
					movePath));
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPreExecute() {
			setActionProgressVisibility(true);
			showProgressDialog("Moving \"" + folders.get(selectedPos).title
					+ "\" folder to " + movePath);
			setIndeterminate();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			isMoving = false;
			loadDirectory(0);
			setActionProgressVisibility(false);
			hideProgressDialog();
		}
	}

	/**
	 * A new dialog is built each time; Cancel leaves sortOrder unchanged.
	 */
	private void showSortDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		final CharSequence[] items = { "Name Ascending", "Name Descending",
				"Date Ascending", "Date Descending", "Size Ascending",
				"Size Descending" };
		// The chosen index is held in selection, which starts at the current order, and copied to
		// sortOrder only on Ok. The index, in the order of items, is what FileUtils.Sort.sort receives.
		selection = sortOrder;
		builder.setSingleChoiceItems(items, sortOrder,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						selection = item;
					}
				});
		builder.setPositiveButton("Ok", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				sortOrder = selection;
				// Reloading is what applies the new order, since sorting happens only in
				// FilesLoader.
				loadDirectory(0);
			}
		});
		builder.setNegativeButton("Cancel", new OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.dismiss();
			}
		});
		builder.setTitle("Sort Files");
		AlertDialog x = builder.create();
		x.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		x.show();

	}

	/**
	 * Pending choice in the sort dialog, copied to sortOrder only on Ok.
	 */
	int selection;

	/**
	 * The new name is resolved inside currentFolder, and the source is selectedPaths entry 0,
	 * which both option dialogs set before calling this. An empty name only shows the error toast.
	 * After a rename, the list reloads to listPosition.
	 */
	private void rename_popup(File toRename) {
		MyDialogs.showRenameDialog(this, toRename.getName(),
				new MyDialogs.OnSelectionListener() {
					@Override
					public void onSelected(String newName) {
						if (!newName.equals("")) {
							File to = new File(currentFolder, newName);
							File from = new File(selectedPaths.get(0));
							FileUtils.IO.renameFile(from, to);
							loadDirectory(listPosition);
							showToast("File renamed");
						} else {
							showToast("Error occured while renaming file/folder");
						}
					}

					@Override
					public void onCancelled() {
					}

					@Override
					public void onDismissed() {
					}
				});
	}

	private void create_folder_popup() {
		MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {
			@Override
			public void onSelected(String folderName) {
				// mkdirs returns false when nothing was created, such as when the name already
				// exists, and that shows the error toast.
				if (new File(currentFolder, folderName).mkdirs()) {
					showToast("Folder Created");
					loadDirectory(0);
				} else {
					showToast("Error occured while creating folder");
				}
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onDismissed() {
			}
		});
	}

	private void showFileDetails() {
		Calculator.showFileDetails(files.get(selectedPos).fullPath, this);
	}

	/**
	 * Rows for files. Entries with the picture icon get a thumbnail through ImageLoader, with that
	 * icon as the placeholder; other rows get their static icon. The selection highlight is set or
	 * cleared on every bind because rows are recycled.
	 */
	private class FilesAdapter extends BaseAdapter {
		private Activity activity;
		private LayoutInflater mInflater;
		public ImageLoader imageLoader;

		public FilesAdapter(Activity a) {
			activity = a;
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(activity.getApplicationContext(), true);
		}

		/**
		 * Reads the field on each call, so the list swapped in by onPostExecute is picked up on
		 * the next notify.
		 */
		public int getCount() {
			return files.size();
		}

		/**
		 * Returns the position, not the MFile; click handlers index files directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.filemanager_listview,
						parent, false);
				holder = new ViewHolder();
				holder.title = ((TextView) convertView
						.findViewById(R.id.textView1));
				holder.icon = ((ImageView) convertView
						.findViewById(R.id.imageView1));
				holder.data = ((TextView) convertView
						.findViewById(R.id.textView2));
				holder.background = ((RelativeLayout) convertView
						.findViewById(R.id.relativeLayout1));
				// Set at inflation but overwritten below on every bind.
				holder.background
						.setBackgroundResource(R.drawable.list_activated_holo);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			MFile f = files.get(position);

			holder.title.setText(f.title);
			if (f.icon == R.drawable.icon_picture) {
				imageLoader.DisplayImage(f.fullPath, activity, holder.icon,
						R.drawable.icon_picture);
			} else {
				holder.icon.setImageResource(f.icon);
			}
			if (isMarkMultiple && selectedPaths.contains(f.fullPath)) {
				holder.background
						.setBackgroundResource(R.drawable.list_activated_holo);
			} else {
				// A recycled row is cleared here, so it doesn't keep the highlight of a file it
				// showed before.
				holder.background.setBackgroundDrawable(null);
			}

			// Size in bytes shown as a human-readable string for the device locale.
			holder.data.setText(Formatter.formatFileSize(
					getApplicationContext(), f.length));
			holder.data.setVisibility(View.VISIBLE);
			return convertView;
		}
	}

	static class ViewHolder {
		TextView title, data;
		ImageView icon;
		RelativeLayout background;
	}

	@Override
	public void onPause() {
		try {
			pDialog.dismiss();
		} catch (Exception e) {
		}
		shouldScroll = true;
		listPosition = lv.getFirstVisiblePosition();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isMoving) {
			try {
				loadDirectory(listPosition);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		RetainData data = new RetainData();
		data.listPosition = lv.getFirstVisiblePosition();
		data.selectedPaths = selectedPaths;
		data.currentFolder = currentFolder;
		return data;
	}

	/**
	 * Rows for subfolders, showing only the title.
	 */
	private class FoldersAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public FoldersAdapter(Activity a) {
			mInflater = (LayoutInflater) a
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return folders.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			FoldersViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.filemanager_foldersview, parent, false);
				holder = new FoldersViewHolder();
				holder.title = ((TextView) convertView
						.findViewById(R.id.textView1));
				convertView.setTag(holder);
			} else {
				holder = (FoldersViewHolder) convertView.getTag();
			}

			Folder f = folders.get(position);

			holder.title.setText(f.title);
			return convertView;
		}
	}

	static class FoldersViewHolder {
		TextView title;
	}
}
