/*
 * Shows the folders under the hidden pictures directory in a grid and runs folder actions on them.
 * Each resume starts LoadDataTask, which lists the non-hidden subfolders off the UI thread and
 * sorts them. It then replaces the static picsData list and starts a low-priority thread that
 * fills in file counts, and refreshRunnable redraws the grid and toggles the empty view. A
 * long-press stores selectedPosition and opens the options dialog. The chosen action and the async
 * tasks it starts read that index, and rename, remove or re-sort entries of picsData, which the
 * adapter reads directly.
 */
package com.dalsanex.hideitprokey.picture;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.dalsanex.arrowview.ArrowView;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitpro.encodelib.HIPEncoder;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.Vault;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.hideitprokey.misc.Help;
import com.dalsanex.hideitprokey.misc.Settings;
import com.dalsanex.hideitprokey.objects.Folder;
import com.dalsanex.hideitprokey.objects.FolderUtil;
import com.dalsanex.hideitprokey.zzz.AdListener;
import com.dalsanex.util.Calculator;
import com.dalsanex.util.MemoryCache;
import com.dalsanex.util.MyDialogs;
import com.dalsanex.util.PrefManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class PicsBrowserNew extends LogoutActivity {
	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog once per id and onPrepareDialog
	 * runs before every showing.
	 */
	private static final int OPTS_DIALOG = 10;
	private static final int PROGRESS = 11;

	/**
	 * Shared with the adapter and every task; LoadDataTask and sortFiles swap in a new list, so
	 * code must read this field again rather than keep an old reference.
	 */
	public static ArrayList<Folder> picsData = new ArrayList<Folder>();
	private GridView grid;
	private LazyAdapter adapter;
	private String myPictures;
	private ProgressDialog pDialog;
	private ProgressBar pBar;
	/**
	 * Set by a long-press and read later by the dialog actions and the tasks' onPostExecute; the
	 * options dialog's cancel button resets it to -1.
	 */
	int selectedPosition;
	private Resources r;
	/**
	 * Set in each task's onPreExecute before showDialog(PROGRESS), because the single
	 * ProgressDialog is reused and only onPrepareDialog applies the text.
	 */
	private String PROGRESS_MSG;
	ContentResolver cr;
	PrefManager prefs;
	private View noFolders;
	/**
	 * Pixel cell size from reloadForDp; the adapter applies it only when useCustomDPIFix is on,
	 * otherwise it stays 0 and is unused.
	 */
	private int colWidth;
	private boolean useCustomDPIFix = false;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		r = getResources();
		prefs = new PrefManager(this);
		myPictures = prefs.getMyPictures();
		useCustomDPIFix = prefs.useCustomDPIFixInAlbums();
		setContentView(R.layout.pics_browser_large);
		// Any exception or error while inflating or wiring the banner is ignored, so the screen
		// still loads without the ad.
		if (prefs.showAds()) {
			try {
				ViewStub stub = (ViewStub) this.findViewById(R.id.mobclix_stub);
				View inflated = stub.inflate();
				MobclixMMABannerXLAdView adview = (MobclixMMABannerXLAdView) inflated.findViewById(R.id.ad);
				adview.addMobclixAdViewListener(new AdListener());
			} catch (Exception e) {
			} catch (Error e) {
			}
		}
		cr = getContentResolver();
		setupActionBar();
		// No data is loaded here; onResume calls loadData, which also runs after onCreate.
		setupGrid();
	}

	private void setupActionBar() {
		setTitle(R.string.picsbrowser_title);
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		pBar.setVisibility(View.GONE);
	}

	/**
	 * A ViewStub can be inflated only once and then leaves the layout, so the inflated view is
	 * kept and later calls only make it visible.
	 */
	private void showNoFoldersView() {
		if (noFolders == null) {
			noFolders = ((ViewStub) findViewById(R.id.no_folders_stub)).inflate();
			ArrowView ar = (ArrowView) noFolders.findViewById(R.id.arrowView);
			ar.setContent(getString(R.string.picsbrowser_press_here_to_create_a_new_folder));
			ar.setArrowPosition(ArrowView.ARROW_TOP_RIGHT);
			ar.setContentGravity(Gravity.LEFT);
			noFolders.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					startActivity(new Intent(getApplicationContext(), Help.class));
				}
			});
		}
		noFolders.setVisibility(View.VISIBLE);
	}

	private void hideNoFoldersView() {
		if (noFolders != null) {
			noFolders.setVisibility(View.GONE);
		}
	}

	private void setupGrid() {
		adapter = new LazyAdapter(this);
		grid = (GridView) findViewById(R.id.PicsBrowser_grid);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, final int position, long id) {
				Intent i = new Intent(getApplicationContext(), ThumbView.class);
				// Passes the folder's full path, myPictures plus its title, under the "directory"
				// extra.
				i.putExtra("directory", getFullPath(position));
				startActivity(i);
			}
		});

		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view, final int pos, long id) {
				// showDialog takes only an id, so the pressed position is kept in a field for the
				// option handlers.
				selectedPosition = pos;
				showDialog(OPTS_DIALOG);
				return true;
			}
		});
		// Without the preference, the grid keeps the column width from its layout and cells keep
		// their inflated size.
		if (useCustomDPIFix) {
			Display d = getWindowManager().getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			d.getMetrics(dm);
			int density = dm.densityDpi;
			reloadForDp(density);
		}
	}

	/**
	 * Picks the smallest column count of at least 2 that keeps each column at or below 160 dp,
	 * then converts the width back to pixels. For a 480 px screen at 240 dpi: dp = 320, 320/2 =
	 * 160 is not over 160, so 2 columns. H_SPACING = 6, colWidthDpi = (320-6)/2 = 157 after
	 * integer division, and colWidth = 157*240/160 = 235 px. A 1080 px screen at 480 dpi gives 360
	 * dp, 180 > 160, so 3 columns.
	 */
	private void reloadForDp(int densityDpi) {
		final int MIN_COLUMNS = 2;
		final int MAX_COLUMN_WIDTH = 160;
		final int SPACING = 2;
		Display d = getWindowManager().getDefaultDisplay();
		final int width = d.getWidth();
		// DENSITY_DEFAULT is 160, so this turns the pixel width into density-independent units.
		final int dp = width * DisplayMetrics.DENSITY_DEFAULT / densityDpi;
		int columns = MIN_COLUMNS;
		for (columns = MIN_COLUMNS; (dp / columns) > MAX_COLUMN_WIDTH; columns++)
			;
		final int H_SPACING = SPACING * (columns + 1);
		// Two dp of vertical spacing in pixels, e.g. 3 px at 240 dpi.
		final int V_SPACING_PIXELS = SPACING * densityDpi / DisplayMetrics.DENSITY_DEFAULT;
		// Both operands are int, so the quotient is truncated before it becomes a float.
		final float colWidthDpi = (dp - H_SPACING) / columns;
		/* Pixels */
		colWidth = (int) ((colWidthDpi * densityDpi) / DisplayMetrics.DENSITY_DEFAULT);
		final int paddingLeft = (width - (colWidth * columns)) / (columns + 1);
		grid.setColumnWidth(colWidth);
		grid.setVerticalSpacing(V_SPACING_PIXELS);
	}

	/**
	 * Counts the non-hidden entries of each folder on a background thread and then posts
	 * refreshRunnable. The copied list holds the same Folder objects as picsData, so the counts
	 * written here appear in the grid. A folder that can't be listed gets 0, and an exception ends
	 * the thread without the refresh.
	 */
	private void loadCounts() {
		// The thread counts a copy, since this screen adds and removes folders meanwhile.
		final ArrayList<Folder> folders = new ArrayList<Folder>(picsData);
		final Thread t = new Thread() {
			@Override
			public void run() {
				try {
					final FilenameFilter hiddenFileFilter = FileUtils.Filters.nonHiddenFileNameFilter();
					for (final Folder f : folders) {
						if (countingIsRunning) {
							final String[] l = new File(myPictures, f.title).list(hiddenFileFilter);
							f.count = l != null ? l.length : 0;
						}
					}
					runOnUiThread(refreshRunnable);
				} catch (final Exception e) {
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	private void loadData() {
		new LoadDataTask().execute();
	}

	/**
	 * Offers unhidePath as the destination. A chosen path starts UnHideFolder from the selected
	 * folder. Cancel opens FolderSelector with request code 0, and onActivityResult reopens this
	 * dialog with the folder picked there.
	 */
	private void unhideMenu(final String unhidePath) {
		MyDialogs.unhideDialog(this, unhidePath, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(final String toPath) {
				final String fromPath = myPictures + "/" + picsData.get(selectedPosition).title;
				final UnHideFolder task = new UnHideFolder();
				task.execute(fromPath, toPath);
			}

			@Override
			public void onDismissed() {
			}

			@Override
			public void onCancelled() {
				startActivityForResult(new Intent(getApplicationContext(), FolderSelector.class), 0);
			}
		});

	}

	private void confirmDeleteDialog() {
		MyDialogs.deleteConfirmDialog(this, new MyDialogs.OnDeleteConfirmedListener() {

			@Override
			public void onConfirmed() {
				if (getFullPath(selectedPosition) == null) {
					return;
				}
				// Deletes the whole directory of the selected entry; DeleteFolder removes the grid
				// entry afterwards.
				new DeleteFolder().execute(getFullPath(selectedPosition));
			}
		});
	}

	private void renamePopup() {
		// Only the last path part of the title is offered for editing.
		final String selectedFolder = new File(picsData.get(selectedPosition).title).getName();
		MyDialogs.showRenameDialog(this, selectedFolder, new MyDialogs.OnSelectionListener() {

			@Override
			public void onDismissed() {
			}

			@Override
			public void onCancelled() {
			}

			@Override
			public void onSelected(String folderName) {
				// An empty or null name leaves the folder untouched; RenameFolder receives old and
				// new names relative to myPictures.
				if (folderName == null || folderName.equals("")) {
					return;
				}
				new RenameFolder().execute(selectedFolder, folderName);
			}
		});
	}

	private void create_folder_popup() {
		MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(final String path) {
				// mkdirs returns false when the folder already exists or can't be created, and
				// both cases show the error.
				if (new File(myPictures, path).mkdirs()) {
					final Folder n = new Folder(new File(myPictures, path));
					picsData.add(n);
					// The new entry is appended, then the list is re-sorted by the saved order, so
					// its index is only known after sorting.
					sortFiles(prefs.getFolderSortOrder());
					adapter.notifyDataSetChanged();
					// Posted so the selection is applied after the grid has handled the data
					// change; findIndexOfFolder gives the size of the list if the title is
					// missing.
					grid.post(new Runnable() {
						@Override
						public void run() {
							grid.setSelection(findIndexOfFolder(n.title));
						}
					});
					hideNoFoldersView();
				} else {
					showError(r.getString(R.string.error));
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

	@Override
	public Dialog onCreateDialog(final int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case OPTS_DIALOG:
				dialog = getOptsDialog();
				break;
			case PROGRESS:
				dialog = getProgressDialog();
				break;
		}
		return dialog;
	}

	@Override
	public void onPrepareDialog(final int dialogId, final Dialog dialog) {
		switch (dialogId) {
			case PROGRESS:
				final ProgressDialog pDialog = (ProgressDialog) dialog;
				pDialog.setMessage(PROGRESS_MSG);
				break;
		}
	}

	private Dialog getProgressDialog() {
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
		}
		pDialog.setIndeterminate(false);
		pDialog.setCancelable(false);
		return pDialog;
	}

	private void hideProgressDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
		}
	}

	/**
	 * Built once by onCreateDialog and reused, so the radio selection and chosen carry over from
	 * one long-press to the next; chosen is reset only here.
	 */
	private Dialog getOptsDialog() {
		chosen = 0;
		final CharSequence[] items = { r.getString(R.string.picsbrowser_removeFolderThumb), r.getString(R.string.picsbrowser_startSlideShow), r.getString(R.string.Rename), r.getString(R.string.Unhide), r.getString(R.string.Delete),
				r.getString(R.string.Details) };

		final AlertDialog.Builder optsPopup = new AlertDialog.Builder(this);
		// A tap only records the index; nothing runs until OK.
		optsPopup.setSingleChoiceItems(items, chosen, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				chosen = which;
			}
		});
		optsPopup.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Cases follow the order of items: thumbnail, slideshow, rename, unhide, delete,
				// details.
				switch (chosen) {
					case 0:// remove folder thumb
						try {
							// Deletes the folder's .thumbnail file and its cache entry, so the
							// redraw reloads the cell and shows the default image.
							String thumbNail = getThumbnail(picsData.get(selectedPosition).title);
							new File(thumbNail).delete();
							MemoryCache.removeEntry(thumbNail);
						} catch (final Exception e) {
							e.printStackTrace();
						}
						adapter.notifyDataSetChanged();
						break;
					case 1:// start slideshow
						final Intent i = new Intent(getApplicationContext(), Slideshow.class);
						i.putExtra("picsPath", getFullPath(selectedPosition));
						i.putExtra("sortOrder", -1);
						startActivity(i);
						break;
					case 2:// rename
						renamePopup();
						break;
					case 3:// unhide
						// The suggested destination is the folder's title under external storage.
						unhideMenu(Environment.getExternalStorageDirectory() + "/" + picsData.get(selectedPosition).title);
						break;
					case 4:// delete
						confirmDeleteDialog();
						break;
					case 5:// details
						startCalc();
						break;
				}
			}
		});
		optsPopup.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedPosition = -1;
				dialog.dismiss();
			}
		});
		return optsPopup.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_parent, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Returns to Vault with CLEAR_TOP and returns true at once; the other items fall
			// through to the superclass.
			case android.R.id.home:
				Intent intent = new Intent(this, Vault.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			case R.id.createFolder:
				create_folder_popup();
				break;
			case R.id.sortBy:
				MyDialogs.showFolderSortDialog(this, 0, new MyDialogs.OnSortListener() {

					@Override
					public void onSort(int sortType) {
						// The order is saved first, so later loads and folder creation use it too.
						prefs.setFolderSortOrder(sortType);
						sortFiles(sortType);
					}
				});
				break;
			case R.id.menu_help:
				startActivity(new Intent(this, Help.class));
				break;
			case R.id.details:
				Calculator.startCalculationForParent(this, myPictures);
				break;
			case R.id.settings:
				startActivity(new Intent(this, Settings.class));
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Replaces picsData with the list FolderUtil.sort returns; if sorting throws, the list and the
	 * grid stay as they were.
	 */
	private void sortFiles(int sortOrder) {
		try {
			picsData = FolderUtil.sort(picsData, sortOrder);
			adapter.notifyDataSetChanged();
		} catch (final Exception e) {
		}
	}

	/**
	 * Returns the index of the first matching title, or the list size when none matches, e.g. 3
	 * for a three-folder list.
	 */
	private int findIndexOfFolder(final String folderName) {
		int i = 0;
		for (Folder f : picsData) {
			if (f.title.equals(folderName)) {
				break;
			}
			i++;
		}
		return i;
	}

	private String getFullPath(final int position) {
		return myPictures + "/" + picsData.get(position).title;
	}

	/**
	 * Each folder keeps its cover image in a hidden .thumbnail file; unHide deletes this same file
	 * instead of moving it.
	 */
	private String getThumbnail(final String title) {
		return myPictures + "/" + title + "/.thumbnail";
	}

	private void startCalc() {
		Calculator.startCalculation(this, new File(myPictures, picsData.get(selectedPosition).title).getAbsolutePath());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 comes only from FolderSelector started in unhideMenu, which returns the
		// chosen path as the intent action.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String unhidePath = data.getAction();
			unhideMenu(unhidePath);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made in other screens show up when returning here.
		loadData();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		try {
			// Clears the shared image cache; any exception it throws is ignored.
			MemoryCache.clear();
		} catch (Exception e) {
		}
	}

	/**
	 * Posted by LoadDataTask, the count thread and the unhide and delete tasks. It shows or hides
	 * the empty view, redraws the cells, reveals the grid and hides the progress bar.
	 */
	private final Runnable refreshRunnable = new Runnable() {

		@Override
		public void run() {
			if (picsData == null || picsData.size() == 0) {
				showNoFoldersView();
			} else {
				hideNoFoldersView();
			}
			adapter.notifyDataSetChanged();
			grid.setVisibility(View.VISIBLE);
			pBar.setVisibility(View.GONE);
		}
	};

	boolean countingIsRunning = true;
	int chosen = 0;

	/**
	 * Shows the progress dialog, moves the folder's files out in the background, then on success
	 * rescans media and removes the selected entry. Otherwise it shows an error and keeps the
	 * entry.
	 */
	protected class UnHideFolder extends AsyncTask<String, String, String> {
		int errorCode = 0;

		@Override
		protected String doInBackground(String... params) {
			final String fromPath = params[0];
			final String toPath = params[1];
			unHide(fromPath, toPath);
			return null;
		}

		@Override
		protected void onPreExecute() {
			PROGRESS_MSG = r.getString(R.string.picsbrowser_unhiding_folder);
			showDialog(PROGRESS);
		}

		@Override
		protected void onPostExecute(String result) {
			if (errorCode == 0) {
				prefs.scanMedia();
				picsData.remove(selectedPosition);
				runOnUiThread(refreshRunnable);
			} else {
				showError(getString(R.string.error_unhide));
			}
			hideProgressDialog();
		}

		/**
		 * When fromPath can't be listed, nothing is moved and errorCode stays 0, so the entry is
		 * still removed.
		 */
		protected void unHide(final String fromPath, final String toPath) {
			final File f = new File(fromPath);
			if (f.list() != null) {
				final File temp = new File(toPath);
				// The result of mkdirs is not checked; isDirectory decides whether moving can
				// proceed.
				temp.mkdirs();
				if (temp.isDirectory()) {
					final File[] files = f.listFiles();
					// Each item is moved into toPath under its decoded name.
					for (final File file : files) {
						// Thumbnail caches are removed, not moved out
						if (file.getName().equals(".thumbnail")) {
							FileUtils.IO.deleteFile(file);
							continue;
						} else if (file.getName().equals(".thumbs")) {
							FileUtils.IO.deleteDirectory(file);
							continue;
						}
						// Each moved file is added to the MediaStore images table with its new
						// path and name.
						File unhideTo = new File(toPath, HIPEncoder.decodeName(file.getName()));
						if (FileUtils.IO.renameFile(file, unhideTo)) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.MediaColumns.DATA, unhideTo.getPath());
							values.put(MediaStore.MediaColumns.TITLE, unhideTo.getName());
							cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						} else {
							// A file left behind (say, its name is taken there) keeps the folder.
							errorCode = 1;
						}
					}
				} else {
					errorCode = 1;
				}
			}
			// File.delete removes a directory only when it is empty.
			f.delete();
		}
	}

	/**
	 * The entry at selectedPosition is removed whatever deleteDirectory managed to delete.
	 */
	protected class DeleteFolder extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			final String path = params[0];
			FileUtils.IO.deleteDirectory(new File(path));
			return null;
		}

		@Override
		protected void onPreExecute() {
			PROGRESS_MSG = r.getString(R.string.picsbrowser_deleting_folder);
			showDialog(PROGRESS);
		}

		@Override
		protected void onPostExecute(String result) {
			picsData.remove(selectedPosition);
			runOnUiThread(refreshRunnable);
			hideProgressDialog();
		}
	}

	/**
	 * Caches a cell's subviews in its tag so recycled cells skip findViewById.
	 */
	static class ViewHolder {
		TextView tv;
		ImageView iv;
		TextView count;
	}

	/**
	 * Reads the static picsData on every call, so it follows the list swapped in by LoadDataTask
	 * or sortFiles after notifyDataSetChanged.
	 */
	private class LazyAdapter extends BaseAdapter {
		private Activity activity;
		private LayoutInflater mInflater = null;
		public ImageLoader imageLoader;

		public LazyAdapter(Activity a) {
			activity = a;
			mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(activity.getApplicationContext());
		}

		@Override
		public int getCount() {
			return picsData.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position only; callers look up picsData themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.pics_browser_large_gridview, parent, false);
				if (useCustomDPIFix) {
					// Square cells of colWidth pixels, matching the column width set in
					// reloadForDp.
					convertView.setLayoutParams(new AbsListView.LayoutParams(colWidth, colWidth));
				}
				holder = new ViewHolder();
				holder.tv = (TextView) convertView.findViewById(R.id.PicsBrowser_textView);
				holder.iv = (ImageView) convertView.findViewById(R.id.PicsBrowser_imageView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final Folder data = picsData.get(position);
			// Shows "title (count)"; the count is whatever the Folder holds until the count thread
			// fills it in.
			holder.tv.setText(data.title + " (" + data.count + ")");
			String thumbNail = getThumbnail(data.title);
			// Loads the folder's .thumbnail into the cell, with pic_default shown when there is
			// none.
			imageLoader.DisplayImage(thumbNail, activity, holder.iv, R.drawable.pic_default);
			return convertView;
		}
	}

	/**
	 * Renames the folder inside myPictures in the background and, on success, sets the new title
	 * on the entry at selectedPosition. The grid is redrawn in onPostExecute, or an error is
	 * shown.
	 */
	protected class RenameFolder extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(final String... params) {
			boolean result = false;
			final String folder = params[0];
			final String destFolder = params[1];
			final File toRename = new File(myPictures, folder);
			final File RenameTo = new File(myPictures, destFolder);

			if (toRename.renameTo(RenameTo)) {
				result = true;
				picsData.get(selectedPosition).title = destFolder;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			if (result == true) {
				adapter.notifyDataSetChanged();
			} else {
				showError(getString(R.string.error_rename_folder));
			}
		}
	}

	private class LoadDataTask extends AsyncTask<Void, Void, ArrayList<Folder>> {
		@Override
		protected ArrayList<Folder> doInBackground(Void... params) {
			ArrayList<Folder> ret = new ArrayList<Folder>();
			try {
				final File f = new File(myPictures);
				// Creates the pictures directory when it is missing, so the listing below has a
				// directory to read.
				if (f != null && !f.isDirectory()) {
					f.mkdirs();
				}
				String[] listOfFolders = f.list(FileUtils.Filters.nonHiddenFileNameFilter());
				// If the listing returns null, the exception is caught and an empty list is
				// returned, which shows the empty view.
				for (String folder : listOfFolders) {
					ret.add(new Folder(new File(f, folder)));
				}
				FolderUtil.sort(ret, prefs.getFolderSortOrder());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<Folder> folder) {
			pBar.setVisibility(View.GONE);
			// Replaces the shared list; the count thread works on a copy of this new list.
			picsData = folder;
			if (PicsBrowserNew.picsData != null && PicsBrowserNew.picsData.size() > 0) {
				loadCounts();
			}
			runOnUiThread(refreshRunnable);
		}

		@Override
		protected void onPreExecute() {
			// The bar takes its space but stays hidden, and becomes visible only if loading still
			// runs after one second. A load that ends at 300 ms sets it to GONE first, so the
			// delayed check leaves it hidden.
			pBar.setVisibility(View.INVISIBLE);
			pBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (pBar.getVisibility() == View.INVISIBLE) {
						pBar.setVisibility(View.VISIBLE);
					}
				}
			}, 1000);
		}
	}
}
