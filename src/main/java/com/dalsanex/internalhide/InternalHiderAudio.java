/*
 * Lets the user pick videos or audio files from the MediaStore and moves the chosen files into a
 * subfolder of the hidden media folder. LoadDataTask fills items in the background. The selection
 * is a list of positions into items: taps toggle them and updateUI redraws. The move button opens
 * a folder picker, and its choice starts MoveFiles, which renames each file off the UI thread and
 * then removes the moved rows. Positions are valid only for the current items list, so every load
 * or move clears the selection.
 */
package com.dalsanex.internalhide;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.util.MyDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * InternalHider's counterpart for the media store's videos (extra "type" 2) or audio ("type" 3).
 * Selected items are moved, under their own names, into a folder under the videos or audio folder
 * from PrefManager; the "folder" extra is the album preselected in the folder dialog.
 */
public class InternalHiderAudio extends LogoutActivity {

	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_AUDIO = 3;

	private ArrayList<MediaItem> items = new ArrayList<MediaItem>();
	private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
	private boolean isVideo;
	private String selectedFolder;
	private String myFolder;
	private Uri QUERY_URI;
	private ContentResolver cr;
	private MyAdapter adapter;
	private Button selectAll;
	private TextView counter;
	ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle icicle) {
		// requestWindowFeature must come before any content is set, so both calls precede
		// super.onCreate and setContentView.
		getActionBarHelper().showActionBarOnPhone(false);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);
		setContentView(R.layout.internal_hider_adfree);

		cr = getContentResolver();
		// Any value other than 2, including a missing extra, means audio.
		isVideo = getIntent().getIntExtra("type", TYPE_AUDIO) == TYPE_VIDEO;
		selectedFolder = getIntent().getStringExtra("folder");
		if (isVideo) {
			myFolder = prefs.getMyVideos();
			QUERY_URI = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			myFolder = prefs.getMyAudio();
			QUERY_URI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		setupView();
		new LoadDataTask().execute();
	}

	private void setupView() {
		GridView adapterView = (GridView) findViewById(R.id.gridView1);
		// One item per row: the rows are list layouts with the file name.
		adapterView.setNumColumns(1);
		counter = (TextView) findViewById(R.id.textView1);
		adapter = new MyAdapter(this);
		adapterView.setAdapter(adapter);
		adapterView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index,
					long arg3) {
				if (selectedPositions.contains(index)) {
					// contains boxes index to an Integer and compares values. remove(int) would
					// remove by position, so lastIndexOf first turns the value into its place in
					// the list.
					selectedPositions.remove(selectedPositions.lastIndexOf(index));
				} else {
					selectedPositions.add(index);
				}
				updateUI();
			}
		});

		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedPositions.size() > 0) {
					show_folders_popup();
				}
			}
		});
		// The first press clears the selection; a press with nothing selected closes the screen.
		findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedPositions.size() > 0) {
					selectedPositions.clear();
					updateUI();
				} else {
					finish();
				}
			}
		});
		selectAll = (Button) findViewById(R.id.button3);
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This toggles between all and none. If every item is already selected the list is
				// emptied; otherwise it becomes 0 to size-1. With zero items, 0 == 0 counts as
				// all, so the selection stays empty.
				boolean all = selectedPositions.size() == items.size();
				selectedPositions.clear();
				if (!all) {
					for (int i = 0; i < items.size(); i++) {
						selectedPositions.add(i);
					}
				}
				updateUI();
			}
		});
		updateUI();
	}

	private void updateUI() {
		adapter.notifyDataSetChanged();
		int size = selectedPositions.size();
		// With no items and no selection both sizes are 0, so the button reads "Select None".
		selectAll.setText(size == items.size() ? "Select None" : "Select All");
		// For three selected rows the counter shows "(3)"; with none it is blank.
		counter.setText(size > 0 ? "(" + size + ")" : "");
	}

	private void show_folders_popup() {
		// mkdirs makes sure myFolder exists before it is handed to the folder dialog.
		new File(myFolder).mkdirs();
		MyDialogs.showFoldersDialog(this, myFolder, selectedFolder,
				new MyDialogs.OnSelectionListener() {
					@Override
					public void onSelected(String folderName) {
						new MoveFiles().execute(folderName);
					}

					@Override
					public void onDismissed() {
					}

					@Override
					public void onCancelled() {
					}
				}, getString(android.R.string.ok),
				getString(com.dalsanex.folder.R.string.cancel), "Select Folder");
	}

	private class MoveFiles extends AsyncTask<String, Integer, Void> {
		@Override
		protected void onPreExecute() {
			// One ProgressDialog is created lazily and reused for later moves. Its max is the
			// selection size, and each file publishes its index before it moves, so progress runs
			// from 0 to size-1.
			if (pDialog == null) {
				pDialog = new ProgressDialog(InternalHiderAudio.this);
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			pDialog.setMessage("Hiding Files");
			pDialog.setMax(selectedPositions.size());
			pDialog.setProgress(0);
			pDialog.show();
		}

		@Override
		protected Void doInBackground(String... params) {
			// The folder name is relative to myFolder; file names are kept as they are.
			File destFolder = new File(myFolder, params[0]);
			destFolder.mkdirs();
			// items and selectedPositions are read here off the UI thread, so neither may change
			// until onPostExecute runs.
			for (int i = 0; i < selectedPositions.size(); i++) {
				publishProgress(i);
				File from = new File(items.get(selectedPositions.get(i)).filePath);
				// Each file keeps its own name: with folder "Trip", a file a.mp4 goes to
				// myFolder/Trip/a.mp4.
				FileUtils.IO.renameFile(from, new File(destFolder, from.getName()), false);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Void v) {
			// remove from the end so the remaining positions stay valid
			Collections.sort(selectedPositions, Collections.reverseOrder());
			// The loop variable is a primitive int, so remove uses the by-position overload. For
			// example, [1, 3] sorted to [3, 1] removes row 3 and then row 1.
			for (int index : selectedPositions)
				items.remove(index);
			selectedPositions.clear();
			updateUI();
			// The dialog is dismissed only after the list is updated, and prefs.scanMedia is
			// called last.
			pDialog.dismiss();
			prefs.scanMedia();
		}
	}

	private class LoadDataTask extends AsyncTask<Void, Void, ArrayList<MediaItem>> {
		@Override
		protected ArrayList<MediaItem> doInBackground(Void... params) {
			ArrayList<MediaItem> list = new ArrayList<MediaItem>();
			String[] select = { MediaStore.MediaColumns.DATA,
					MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE };
			// Rows come newest first by DATE_MODIFIED. The order of the columns in select fixes
			// the indexes 0, 1 and 2 read below.
			Cursor cc = cr.query(QUERY_URI, select, null, null,
					MediaStore.MediaColumns.DATE_MODIFIED + " DESC");
			// A null cursor gives an empty list rather than an error.
			if (cc == null)
				return list;
			while (cc.moveToNext()) {
				String path = cc.getString(0);
				// Rows whose file is gone are skipped.
				if (path != null && new File(path).exists()) {
					MediaItem mi = new MediaItem();
					mi.filePath = path;
					mi.id = cc.getLong(1);
					mi.filename = cc.getString(2);
					list.add(mi);
				}
			}
			cc.close();
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<MediaItem> v) {
			// items is replaced, not refilled. The adapter reads the field on every call, so it
			// sees the new list, and old positions are dropped with the selection.
			items = v;
			selectedPositions.clear();
			updateUI();
		}
	}

	static class MediaItem {
		String filePath;
		String filename;
		long id;
	}

	static class ViewHolder {
		ImageView image;
		TextView filename;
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
			imageLoader = new ImageStoreLoader(ctx.getApplicationContext(), cr);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position itself, not the MediaItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				// The row layout depends on the media type. Recycled rows always share one layout,
				// because isVideo is fixed in onCreate.
				v = mInflater.inflate(isVideo ? R.layout.internal_hider_list
						: R.layout.internal_hider_music_list, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) v.findViewById(R.id.image);
				holder.filename = (TextView) v.findViewById(R.id.fileName);
				holder.bgOverlay = (RelativeLayout) v.findViewById(R.id.relativeLayout1);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			MediaItem item = items.get(position);
			holder.filename.setText(item.filename);
			// contains boxes position to an Integer, which matches the values stored in
			// selectedPositions.
			if (selectedPositions.contains(position)) {
				holder.bgOverlay.setBackgroundResource(R.drawable.list_activated_holo);
			} else {
				holder.bgOverlay.setBackgroundDrawable(null);
			}
			// Only the video rows have a thumbnail.
			if (isVideo) {
				// Audio rows get no loader call, so their image keeps whatever the layout sets.
				imageLoader.DisplayVideoThumb(item.id, item.filePath, activity,
						holder.image);
			}
			return v;
		}
	}
}
