/*
 * Lists device images from the media store in a grid, lets the user select some, and moves them
 * into a chosen folder under the configured pictures folder. onCreate builds the grid and starts a
 * thread that collects bucket names; the bucket spinner's selection then drives LoadDataTask,
 * which replaces imgs and clears the selection. Selection is kept as grid positions and redrawn
 * through updateUI. MoveImages renames each selected file under an encoded name into the target
 * folder, then drops moved entries from its list. A media scanner receiver, registered between
 * onResume and onPause, shows progress and reloads the grid when a scan finishes.
 */
package com.dalsanex.internalhide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitpro.encodelib.HIPEncoder;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.util.Calculator;
import com.dalsanex.util.MyDialogs;
import com.dalsanex.util.PrefManager;
import com.dalsanex.util.ThumbUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class InternalHider extends LogoutActivity {

	private ArrayList<GalleryImage> imgs = new ArrayList<GalleryImage>();
	private GridView adapterView;
	private ContentResolver cr;
	private MyAdapter adapter;
	private Button selectAll;
	private TextView counter;
	private String selectedFolder;
	private String myFolder;
	private IntentFilter intentFilter;
	private Uri QUERY_URI;
	/**
	 * Bucket names for the spinner; index 0 is the "All Photos" entry, so a spinner position
	 * indexes this list directly.
	 */
	ArrayList<String> buckets = new ArrayList<String>();
	/**
	 * Spinner position; 0 means no bucket filter.
	 */
	Integer selectedBucket = 0;
	private String BUCKET_COLUMN;

	/**
	 * Positions into imgs, not image ids, so they are cleared whenever imgs is replaced.
	 */
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		getActionBarHelper().showActionBarOnPhone(false);
		// The framework requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		setContentView(R.layout.internal_hider_adfree);

		cr = getContentResolver();
		prefs = new PrefManager(this);

		selectedFolder = this.getIntent().getStringExtra("folder");
		myFolder = prefs.getMyPictures();
		QUERY_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		// Scanner start and finish broadcasts carry file-scheme data, so the filter matches them
		// only with this scheme added.
		intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");

		setupView();
		// The bucket query and spinner setup run after onCreate returns; images load only when the
		// spinner reports a selection or a scan finishes.
		loadBuckets();
	}

	public void getBuckets() {
		buckets.add("All Photos");
		BUCKET_COLUMN = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;

		String[] projection = { BUCKET_COLUMN };

		// Reads every image row with no filter or order and keeps names in first-seen order, e.g.
		// rows Camera, Camera, Screenshots give All Photos, Camera, Screenshots.
		Cursor cur = cr.query(QUERY_URI, projection, "", null, "");
		if (cur != null) {
			if (cur.moveToFirst()) {
				int bucketColumn = cur.getColumnIndex(BUCKET_COLUMN);
				do {
					String bucket = cur.getString(bucketColumn);
					if (!buckets.contains(bucket))
						buckets.add(bucket);
				} while (cur.moveToNext());
			}
			cur.close();
		}
	}

	public void loadBuckets() {
		// The query runs off the UI thread; the spinner is built back on the UI thread only after
		// buckets is complete.
		new Thread() {
			@Override
			public void run() {
				getBuckets();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setupSpinner();
					}
				});
			}
		}.start();
	}

	private void setupSpinner() {
		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedBucket = position;
				loadData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Setting the adapter makes the spinner report its initial selection, position 0, which
		// starts the first load of all photos.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, buckets);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setVisibility(View.VISIBLE);
	}

	LoadDataTask loader;

	private void loadData() {
		// A running load is cancelled so its result can't overwrite a newer bucket's list. An
		// AsyncTask runs only once, so each call executes a fresh task: a finished loader fails
		// the RUNNING test and is replaced too.
		if (loader != null && loader.getStatus() == AsyncTask.Status.RUNNING) {
			loader.cancel(true);
			loader = null;
			Log.i("Hider", "Task Cancelled");
		}

		if (loader == null || loader.getStatus() != AsyncTask.Status.RUNNING) {
			loader = new LoadDataTask();
		}
		loader.execute();
	}

	private void setupView() {
		adapterView = (GridView) findViewById(R.id.gridView1);
		counter = (TextView) findViewById(com.actionbar.R.id.textView1);
		adapter = new MyAdapter(this);
		adapterView.setAdapter(adapter);
		adapterView.setVisibility(View.VISIBLE);
		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index,
					long arg3) {
				// ind is an int, so remove takes it as a list position, not as an element.
				if (selectedPositions.contains(index)) {
					int ind = selectedPositions.lastIndexOf(index);
					selectedPositions.remove(ind);
				} else {
					selectedPositions.add(index);
				}
				updateUI();
			}
		});

		adapterView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				GalleryImage gi = imgs.get(arg2);
				showDetails(gi.filePath);
				return false;
			}
		});

		Button hide = (Button) findViewById(R.id.button1);
		Button cancel = (Button) findViewById(R.id.button2);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first press clears the selection; a press with nothing selected closes the
				// screen.
				if (selectedPositions.size() > 0) {
					selectedPositions.clear();
					updateUI();
				} else {
					InternalHider.this.finish();
				}

			}
		});

		hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedPositions.size() > 0) {
					show_folders_popup();
				}
			}
		});

		selectAll = (Button) findViewById(R.id.button3);
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Equal sizes mean everything is selected, so this toggles to none; with an empty
				// list 0 equals 0 and it just clears.
				if (selectedPositions.size() == imgs.size()) {
					selectedPositions.clear();
				} else {
					selectedPositions.clear();
					int size = imgs.size();
					for (int i = 0; i < size; i++) {
						selectedPositions.add(i);
					}
				}

				updateUI();
			}
		});

		updateUI();
	}

	private void showDetails(String path) {
		Calculator.showFileDetails(path, this);
	}

	ProgressDialog pDialog;
	int progress;

	private void show_folders_popup() {

		// Makes sure the root pictures folder exists before the dialog lists its subfolders.
		File f = new File(myFolder);
		f.mkdirs();
		MyDialogs.OnSelectionListener listener = new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String folderName) {
				new MoveImages().execute(folderName);
			}

			@Override
			public void onDismissed() {

			}

			@Override
			public void onCancelled() {

			}
		};

		MyDialogs.showFoldersDialog(this, myFolder, selectedFolder, listener,
				getString(android.R.string.ok),
				getString(com.dalsanex.folder.R.string.cancel),
				"Select Folder");

	}

	private void showProgressDialog(String msg) {
		// One dialog is reused for moves and scans; indeterminate is reset because the scan path
		// turns it on.
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}
		pDialog.setIndeterminate(false);
		pDialog.setMessage(msg);
		pDialog.show();
	}

	private void hideProgressDialog() {
		// pDialog stays null until first shown, so a dismiss before that throws, and the exception
		// is ignored.
		try {
			pDialog.dismiss();
		} catch (Exception e) {

		}
	}

	private class MoveImages extends AsyncTask<String, Integer, Boolean> {
		// Taken on the UI thread: a copy of the selection, and the list as it was (a reload assigns a
		// new list to imgs), so taps or a reload during the move don't change them.
		ArrayList<Integer> positions;
		ArrayList<GalleryImage> list;

		@Override
		protected Boolean doInBackground(String... arg0) {
			// The folder name picked in the dialog, taken relative to myFolder.
			String moveToDir = arg0[0];
			File destFolder = new File(myFolder, moveToDir);
			int size = positions.size();

			// Creates the target folder and its .thumbs subfolder in one call.
			new File(destFolder, "/.thumbs").mkdirs();
			for (int i = 0; i < size; i++) {
				// Each file has its own try, so one failure skips only that file and the loop goes
				// on.
				try {
					// Published before the move, so the bar counts finished files: with 3 selected
					// and a max of 3 it shows 0, 1, 2.
					publishProgress(i);
					int index = positions.get(i);
					GalleryImage gi = list.get(index);
					File from = new File(gi.filePath);
					String filename = from.getName();
					// Stored under an encoded name; the original name is still used below to find
					// the gallery thumbnail.
					filename = HIPEncoder.encodeName(filename);
					File to = new File(myFolder, moveToDir + "/" + filename);
					FileUtils.IO.renameFile(from, to, false);

					// the first hidden file also becomes the folder's cover thumbnail
					if (!new File(destFolder, ".thumbnail").exists()) {
						ThumbUtils.createAndSaveThumbnailFullPath(to
								.getAbsolutePath(), 200,
								new File(destFolder, ".thumbnail")
										.getAbsolutePath());
					}

					// Deletes a thumbnail with the same name from DCIM/.thumbnails, if one exists.
					File thumbFile = new File(Environment
							.getExternalStorageDirectory(),
							"DCIM/.thumbnails/" + from.getName());
					thumbFile.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// onPostExecute does not read this result.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int progress = values[0];
			pDialog.setProgress(progress);
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			try {
				// remove from the end so the remaining indices stay valid
				Collections.sort(positions, Collections.reverseOrder());
				// Unboxed to int, so this removes by position. Passing an Integer would remove by
				// element instead. An image whose file failed to move stays listed.
				for (int index : positions)
					if (!new File(list.get(index).filePath).exists())
						list.remove(index);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared after the removals, since the old positions no longer match the shortened
			// list.
			selectedPositions.clear();
			updateUI();
			hideProgressDialog();
			prefs.scanMedia();
		}

		@Override
		protected void onPreExecute() {
			positions = new ArrayList<Integer>(selectedPositions);
			list = imgs;
			showProgressDialog("Hiding Files");
			pDialog.setMax(selectedPositions.size());
			pDialog.setProgress(0);
		}
	}

	public void create_folder_popup() {
		MyDialogs.OnSelectionListener listener = new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String folderName) {
				File f = new File(myFolder, folderName);
				// mkdirs also returns false when the folder already exists, which shows the error
				// toast; every outcome returns to the folder list dialog.
				boolean created = f.mkdirs();

				if (created) {
					selectedFolder = folderName;
					showToast("Folder created");
				} else {
					showToast("Error Occured while creating the folder");
				}
				show_folders_popup();
			}

			@Override
			public void onDismissed() {
				show_folders_popup();
			}

			@Override
			public void onCancelled() {
				show_folders_popup();
			}
		};

		MyDialogs.createFolderDialog(this, listener);
	}

	/**
	 * Called after each selection change and reload. The button reads Select None when every image
	 * is selected, which includes an empty list with an empty selection. The counter shows the
	 * selection size in brackets, e.g. (3).
	 */
	private void updateUI() {
		adapter.notifyDataSetChanged();
		int size = selectedPositions.size();
		if (size == imgs.size()) {
			selectAll.setText("Select None");
		} else {
			selectAll.setText("Select All");
		}
		if (size > 0) {
			counter.setText("(" + selectedPositions.size() + ")");
		} else {
			counter.setText("");
		}
	}

	private class LoadDataTask extends AsyncTask<String, Void, ArrayList<GalleryImage>> {
		/**
		 * Set when the task is cancelled; checked in onPostExecute so a cancelled load never
		 * replaces imgs.
		 */
		boolean cancelled = false;

		@Override
		public void onCancelled() {
			cancelled = true;
		}

		protected ArrayList<GalleryImage> doInBackground(String... params) {
			ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();

			String selection = null;
			String[] args = null;
			// Filters on the chosen bucket name through a bound argument; position 0 leaves
			// selection null and returns all images.
			if (selectedBucket > 0) {
				selection = BUCKET_COLUMN + " = ?";
				args = new String[] { buckets.get(selectedBucket) };
				Log.i("Hider", selection);
			}

			String[] select = { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.ORIENTATION,
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.TITLE
			};

			// Newest modified first, and grid positions follow this order.
			Cursor cc = cr.query(QUERY_URI, select, selection, args,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");

			if (cc == null)
				return images;

			int size = cc.getCount();
			cc.moveToFirst();
			int DATA_COLUMN = cc.getColumnIndex(MediaStore.Images.Media.DATA);
			int ID_COLUMN = cc
					.getColumnIndex(MediaStore.Images.Media._ID);
			int FILE_COLUMN = cc
					.getColumnIndex(MediaStore.Images.Media.TITLE);
			int ORIENTATION_COLUMN = cc
					.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
			for (int i = 0; i < size; i++) {
				String path = cc.getString(DATA_COLUMN);
				// Rows whose file no longer exists are skipped, so the list can be shorter than
				// the cursor count.
				if (new File(path).exists()) {
					GalleryImage gi = new GalleryImage();
					gi.filePath = path;
					gi.filename = cc.getString(FILE_COLUMN);
					gi.id = cc.getLong(ID_COLUMN);
					// getColumnIndex gives -1 for an absent column, and orientation then defaults
					// to 0.
					gi.orientation = ORIENTATION_COLUMN > -1 ? cc
							.getInt(ORIENTATION_COLUMN) : 0;
					images.add(gi);
				}
				cc.moveToNext();
			}
			cc.close();
			return images;
		}

		protected void onPostExecute(ArrayList<GalleryImage> v) {
			if (!cancelled) {
				// Swapped on the UI thread, where the adapter reads imgs; the selection is cleared
				// because it indexed the old list.
				imgs = v;
				selectedPositions.clear();
				updateUI();
			}
		}
	}

	static class ViewHolder {
		ImageView image;
		TextView filename;
		FrameLayout overLay;
		RelativeLayout bgOverlay;
	}

	private class MyAdapter extends BaseAdapter {
		private Activity activity;
		private ImageStoreLoader imageLoader;
		private LayoutInflater mInflater;

		public MyAdapter(Activity ctx) {
			activity = ctx;
			mInflater = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// One loader per adapter, built with the application context; its worker thread still
			// posts through each view's own Activity.
			imageLoader = new ImageStoreLoader(ctx.getApplicationContext(),
					cr);
		}

		@Override
		public int getCount() {
			return imgs.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself; callers use imgs directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			// A new cell is inflated and its views cached in a ViewHolder; a recycled cell reuses
			// its holder.
			if (v == null) {
				v = mInflater.inflate(R.layout.internal_hider_grid, parent,
						false);
				holder = new ViewHolder();
				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.overLay = (FrameLayout) v
						.findViewById(R.id.overlayFrame);
				holder.bgOverlay = (RelativeLayout) v
						.findViewById(R.id.relativeLayout1);
				holder.filename = (TextView) v.findViewById(R.id.fileName);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			GalleryImage image = imgs.get(position);

			// layouts with a file name mark selection by background, others by an overlay
			if (holder.filename != null) {
				holder.filename.setText(image.filename);
				if (selectedPositions.contains(position)) {
					holder.bgOverlay
							.setBackgroundResource(com.actionbar.R.drawable.list_activated_holo);
				} else {
					holder.bgOverlay.setBackgroundDrawable(null);
				}
			} else {
				if (selectedPositions.contains(position)) {
					holder.overLay.setVisibility(View.VISIBLE);
				} else {
					holder.overLay.setVisibility(View.INVISIBLE);
				}
			}

			// Called on every bind, including recycled cells; the loader's per-view path mapping
			// keeps a late thumbnail for the old position out of this cell.
			imageLoader.DisplayImageThumb(image.id, image.filePath, activity,
					holder.image);

			return v;
		}
	}

	public class GalleryImage {
		public String filePath;
		public String thumbPath;
		public String filename;
		public long id;
		public int orientation;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.internal_hider, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			break;
		// Refresh asks for a media scan, and the receiver reloads the grid when the scanner
		// finishes.
		case R.id.menu_refresh_not:
			prefs.scanMedia();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private final BroadcastReceiver mReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A scan start shows an indeterminate dialog; a scan finish hides it and reloads the
			// current bucket.
			if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				showProgressDialog("Refreshing Gallery");
				pDialog.setIndeterminate(true);
			} else if (intent.getAction().equals(
					Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				hideProgressDialog();
				loadData();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Registered only while the screen is in the foreground, paired with the unregister in
			// onPause.
			registerReceiver(mReciever, intentFilter);
		} catch (Exception e) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// unregisterReceiver throws when the receiver is not registered, e.g. if registration
			// failed in onResume, and the exception is ignored.
			unregisterReceiver(mReciever);
			hideProgressDialog();
		} catch (Exception e) {

		}
	}

}
