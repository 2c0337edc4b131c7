/*
 * Lists the video files in one folder under the hidden-video root, lets the user play, rename,
 * share, unhide, move or delete them, and creates missing thumbnails in the background. Each time
 * the screen resumes, and after every delete, unhide or move, LoadData rebuilds videoFiles on a
 * worker thread, sorts it and refreshes MyAdapter, which then starts the thumbnail scan.
 * Single-item actions work on selectedFile and also set selectedFiles to that one position.
 * Mark-multiple mode collects positions in selectedFiles, and the bottom buttons act on them. The
 * file tasks read positions from selectedFiles into videoFiles, so the list must not change while
 * a selection is pending.
 */
package com.dalsanex.hideitprokey.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbar.ActionBarHelper;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.dalsanex.arrowview.ArrowView;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.hideitprokey.misc.Help;
import com.dalsanex.hideitprokey.misc.Settings;
import com.dalsanex.hideitprokey.objects.SingleTon;
import com.dalsanex.hideitprokey.objects.VideoFile;
import com.dalsanex.hideitprokey.picture.ImageLoader;
import com.dalsanex.hideitprokey.zzz.AdListener;
import com.dalsanex.imageutils.MyThumbUtil;
import com.dalsanex.imageutils.ThumbnailUtil;
import com.dalsanex.internalhide.InternalHiderAudio;
import com.dalsanex.util.AnimUtils;
import com.dalsanex.util.Calculator;
import com.dalsanex.util.CustomIntentChooser;
import com.dalsanex.util.MyDialogs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * prefs, showToast, showError and getActionBarHelper are not declared here, so they come from
 * LogoutActivity or its ancestors.
 */
public class VideoBrowserChild extends LogoutActivity {

	/**
	 * Folder name relative to videoFolder, read from the "directory" extra; it is also used as the
	 * screen title and as the default unhide subfolder under external storage.
	 */
	private String currentFolder;
	private String videoFolder;
	private Resources r;
	/**
	 * Replaced as a whole by LoadData and by sorting, never changed in place; the adapter reads
	 * this field directly, so a new list shows only after notifyDataSetChanged.
	 */
	private ArrayList<VideoFile> videoFiles = new ArrayList<VideoFile>();

	/**
	 * Typed as AdapterView so the same field can hold the GridView or the ListView chosen by
	 * newLayout.
	 */
	private AdapterView lv;
	private MyAdapter adapter;
	private View noFolders;
	private ProgressBar pBar;
	/**
	 * Files whose thumbnail file is missing, filled by the scan thread and then read by
	 * CreateThumbs.
	 */
	ArrayList<VideoFile> toProcess;

	/**
	 * Chooses between grid (true) and list (false); setupViews casts lv and getView inflates rows
	 * from it, so both must see the same value.
	 */
	boolean newLayout = false;

	/**
	 * Request code for the system chooser; onActivityResult here acts only on code 0, so results
	 * under this code are ignored.
	 */
	private static final int DO_NOT_LOCK = 100;

	/**
	 * Posted with runOnUiThread from the scan thread, because an AsyncTask is started from the UI
	 * thread.
	 */
	private Runnable startThumbCreator = new Runnable() {
		@Override
		public void run() {
			new CreateThumbs().execute();
		}
	};
	private Button move;
	private Button delete;
	private Button selectAll;
	private Button unhide;

	private String unhidePath;
	private LinearLayout ll;
	private Animation slideDown;
	private Animation slideUp;
	/**
	 * Guards against starting a second scan or thumbnail run while one is in progress.
	 */
	boolean isThumbThreadRunning = false;
	int itemNo = 0;
	/**
	 * The one file that play, rename and share act on; set by a plain click or a long click.
	 */
	private VideoFile selectedFile;
	CustomIntentChooser customChooser;
	/**
	 * Built once in customVideoIntentChooser and reused for later choices.
	 */
	ArrayList<CustomIntentChooser.CustomIntentList> players = new ArrayList<CustomIntentChooser.CustomIntentList>();
	private AlertDialog intentDialog;

	@Override
	public void onCreate(Bundle icicle) {
		// The launching intent must carry extras with "directory"; items are not loaded here but
		// in onResume.
		super.onCreate(icicle);
		r = getResources();
		setContentView(R.layout.video_browser_child);
		if (prefs.showAds()) {
			// Both Exception and Error are caught so a failure while inflating or wiring the
			// banner leaves the screen without an ad instead of stopping it.
			try {
				ViewStub vs = (ViewStub) findViewById(R.id.mobclix_stub);
				View adLayout = vs.inflate();
				MobclixMMABannerXLAdView adview = (MobclixMMABannerXLAdView) adLayout.findViewById(R.id.ad);
				adview.addMobclixAdViewListener(new AdListener());
			} catch (Exception e) {

			} catch (Error e) {

			}
		}
		currentFolder = getIntent().getExtras().getString("directory");
		videoFolder = prefs.getMyVideos();

		setupViews();
	}

	private void setupViews() {
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		setTitle(currentFolder);

		// Grid columns follow orientation: 4 in landscape, 2 in portrait, the same rule as
		// onConfigurationChanged.
		if (newLayout) {
			lv = (GridView) findViewById(R.id.list);
			Configuration config = r.getConfiguration();
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((GridView) lv).setNumColumns(4);
			} else {
				((GridView) lv).setNumColumns(2);
			}
		} else {
			lv = (ListView) findViewById(R.id.list);
		}
		lv.scheduleLayoutAnimation();
		adapter = new MyAdapter(VideoBrowserChild.this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In mark mode a click toggles the position; lastIndexOf is used because
				// remove(int) on this Integer list removes by index, not by value.
				if (markMultiple) {
					if (selectedFiles.contains(position)) {
						int index = selectedFiles.lastIndexOf(position);
						selectedFiles.remove(index);
					} else {
						selectedFiles.add(position);
					}
					updateButtons();
					adapter.notifyDataSetChanged();
				} else {
					// Outside mark mode a click plays the file through the custom player chooser.
					selectedFile = videoFiles.get(position);
					startVideoPlayer(true);
				}
			}

		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long click resets the selection to just this position, so unhide and delete
				// from the popup act on this one file.
				selectedFile = videoFiles.get(position);
				selectedFiles.clear();
				selectedFiles.add(position);
				showOptionsPopup();
				return true;
			}

		});

	}

	private void showNoFilesView() {
		// A ViewStub can be inflated only once, so the inflated view is kept and later calls only
		// change its visibility.
		if (noFolders == null) {
			ViewStub vs = (ViewStub) findViewById(R.id.no_folders_stub);
			noFolders = vs.inflate();
			ArrowView ar = (ArrowView) noFolders.findViewById(R.id.arrowView);
			ar.setContent(getString(R.string.no_files_arrowview));
			ar.setArrowPosition(ArrowView.ARROW_TOP_RIGHT);
			ar.setContentGravity(Gravity.LEFT);

			noFolders.findViewById(R.id.button1).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(getApplicationContext(),
									Help.class));
						}
					});

		}
		noFolders.setVisibility(View.VISIBLE);
	}

	private void hideNoFilesView() {
		if (noFolders != null) {
			noFolders.setVisibility(View.GONE);
		}
	}

	/**
	 * true opens the custom chooser, which may use a saved default player; false opens the system
	 * chooser. Every file is sent as type video/mp4, whatever its extension.
	 */
	public void startVideoPlayer(boolean showCustomSelector) {
		// for playing any video file while you are in this activity
		Intent i = new Intent(Intent.ACTION_VIEW);
		File f = new File(selectedFile.filePath);
		Uri uri = Uri.fromFile(f);
		i.setDataAndType(uri, "video/mp4");
		if (showCustomSelector) {
			customVideoIntentChooser(i);
		} else {
			startActivityForResult(Intent.createChooser(i, "Select a Video Player"), DO_NOT_LOCK);
		}
	}

	public void startVideo() {
		// for playing any video file while you are in this activity
		startVideoPlayer(false);
	}

	/**
	 * Play from this popup goes through the system chooser, unlike a plain click, which uses the
	 * custom one.
	 */
	public void showOptionsPopup() {

		MyDialogs.ContextDialog.showAudioOptionsPopup(this, new MyDialogs.ContextDialog.AudioOptionsListener() {

			@Override
			public void onPlayClicked() {
				startVideo();
			}

			@Override
			public void onUnhideClicked() {
				unhideMenu();
			}

			@Override
			public void onDeleteClicked() {
				confirmDialog();
			}

			@Override
			public void onRenameClicked() {
				renamePopup();
			}

			@Override
			public void onShareClicked() {
				Uri uri = Uri.fromFile(new File(selectedFile.filePath));
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("video/mp4");
				i.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(i, getString(R.string.Share)));
			}
		});

	}

	/**
	 * Single reload path, called from onResume and after each delete, unhide or move task.
	 */
	private void setupDirStr() {
		new LoadData().execute();
	}

	private void renamePopup() {

		MyDialogs.showRenameDialog(this, selectedFile.title, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String newFileName) {
				// A null or empty name does nothing; no task is started.
				if (newFileName != null && (!newFileName.equals(""))) {
					new RenameFile().execute(newFileName);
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

	private void unhideMenu() {
		// The first default is external storage plus the current folder name, e.g. .../Movies for
		// folder "Movies"; after that, the last chosen path is kept.
		if (unhidePath == null) {
			unhidePath = Environment.getExternalStorageDirectory() + "/"
					+ currentFolder;
		}

		MyDialogs.unhideDialog(this, unhidePath, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String folderName) {
				unhidePath = folderName;
				new UnHideFiles().execute();
			}

			// Cancelling opens FolderSelector; its result comes back as request code 0 in
			// onActivityResult, which stores the path and reopens this dialog.
			@Override
			public void onCancelled() {
				startActivityForResult(new Intent(getApplicationContext(), FolderSelector.class), 0);
			}

			@Override
			public void onDismissed() {
			}
		});
	}

	/**
	 * Lists non-hidden entries of videoFolder/currentFolder, wraps each in a VideoFile and sorts
	 * them by the saved order. File.list returns null when the path is not a readable directory,
	 * and any exception is swallowed; both cases return an empty list, which shows the no-files
	 * view.
	 */
	private class LoadData extends AsyncTask<Void, Void, ArrayList<VideoFile>> {

		@Override
		protected ArrayList<VideoFile> doInBackground(Void... params) {
			ArrayList<VideoFile> vFiles = new ArrayList<VideoFile>();
			try {
				File f = new File(videoFolder, currentFolder);
				if (f != null) {
					String[] temp = f.list(FileUtils.Filters
							.nonHiddenFileNameFilter());
					if (temp != null) {
						int totalFiles = temp.length;
						if (totalFiles > 0) {
							for (int i = 0; i < totalFiles; i++) {
								vFiles.add(new VideoFile(new File(f, temp[i])));
							}
							vFiles = VideoFileSort.sort(vFiles, prefs
									.getVideoSortOrder());
							return vFiles;
						}

					}
				}
			} catch (Exception e) {

			}
			return vFiles;
		}

		@Override
		protected void onPreExecute() {
			// The spinner shown here is hidden at the end of onPostExecute.
			pBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<VideoFile> files) {
			videoFiles = files;
			lv.setVisibility(View.INVISIBLE);
			adapter.notifyDataSetChanged();
			lv.setVisibility(View.VISIBLE);
			// Thumbnails are scanned for only when there is at least one file.
			if (files.size() > 0) {
				hideNoFilesView();
				createThumbs();
			} else {
				showNoFilesView();
			}
			pBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans a copy of videoFiles at low priority and starts CreateThumbs only when at least one
	 * thumbnail file is missing. isThumbThreadRunning is set before the scan and cleared when it
	 * finds nothing or CreateThumbs ends, so a resume meanwhile does not queue a second run.
	 */
	private void ThumbnailThread() {
		if (isThumbThreadRunning == false) {
			isThumbThreadRunning = true;
			Thread t = new Thread() {
				@Override
				public void run() {
					toProcess = new ArrayList<VideoFile>();
					// The scan runs over a copy, so LoadData replacing videoFiles on the UI thread
					// does not change the list being walked.
					ArrayList<VideoFile> vFiles = new ArrayList<VideoFile>(
							videoFiles);
					for (VideoFile vf : vFiles) {
						File thumbFile = new File(vf.thumbnailPath);
						if (thumbFile != null) {
							if (!thumbFile.exists()) {
								toProcess.add(vf);
							}
						}
					}
					if (toProcess.size() > 0) {
						runOnUiThread(startThumbCreator);
					} else {
						isThumbThreadRunning = false;
					}
				}
			};
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}

	}

	private void createThumbs() {
		ThumbnailThread();
	}

	/**
	 * Writes each missing thumbnail into videoFolder/currentFolder/.thumbs as a 340x256 rounded
	 * JPEG at quality 85, advancing the progress dialog by one for each file handled.
	 */
	public class CreateThumbs extends AsyncTask<Void, Void, Void> {

		/**
		 * Count of files handled so far; onProgressUpdate copies it into the dialog, whose maximum
		 * is toProcess.size().
		 */
		int i = 0;

		@Override
		protected Void doInBackground(Void... params) {

			File thumbFolder = new File(videoFolder + "/" + currentFolder
					+ "/.thumbs/");
			if (thumbFolder != null) {
				// The result of mkdirs is ignored; it is false when the folder already exists,
				// which is the usual case.
				thumbFolder.mkdirs();
			}
			for (VideoFile vf : toProcess) {
				try {
					File thumbFile = new File(vf.thumbnailPath);

					// Checked again because another run may have written the file since the scan.
					if (!thumbFile.exists()) {
						Bitmap bm = null;
						// If scaling or rounding throws, bm keeps the bitmap from the step before,
						// and that one is saved instead of a blank.
						try {
							bm = ThumbnailUtil.createVideoThumbnail(
									vf.filePath, 101);
							bm = MyThumbUtil.getThumbnail(bm, 340, 256);
							bm = MyThumbUtil.getRoundedCornerBitmap(bm);
						} catch (Exception e) {

						}
						if (bm != null) {
							try {
								FileOutputStream fout = new FileOutputStream(
										thumbFile);
								bm.compress(Bitmap.CompressFormat.JPEG, 85,
										fout);
								fout.close();
							} catch (FileNotFoundException e) {

							} catch (IOException e) {

							}
						} else {
							// empty marker file so the thumbnail is not retried
							thumbFile.createNewFile();
						}
						// Progress is published for saved thumbnails and for blank markers alike,
						// so the count can reach the dialog maximum.
						publishProgress();
					}
				} catch (Exception e) {

				} catch (Error e) {
					
				}
			}

			// Cleared on the worker thread once the loop ends, so the next resume can scan again.
			isThumbThreadRunning = false;
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only this dialog is dismissed; the list rows were already refreshed on each progress
			// step.
			hideProgressDialog();
		}

		@Override
		protected void onPreExecute() {
			VideoBrowserChild.this
					.showProgressDialog("Creating thumbnails...hold on...");
			// Set after showProgressDialog, because that method resets the maximum to 0.
			pDialog.setMax(toProcess.size());
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			adapter.notifyDataSetChanged();
			i++;
			pDialog.setProgress(i);
		}

	}

	/**
	 * Renames selectedFile within the current folder. It returns false without touching anything
	 * when a file with the new name already exists, and false when renameTo fails. Example:
	 * "a.mp4" to "b.mp4" moves the file to .../b.mp4 and the thumbnail to .thumbs/b.mp4.thumb.
	 */
	private class RenameFile extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			String dest = params[0];
			File toRename = new File(selectedFile.filePath);
			File RenameTo = new File(videoFolder + "/" + currentFolder + "/"
					+ dest);
			if (RenameTo.exists()) {
				return false;
			} else if (toRename.renameTo(RenameTo)) {
				File toRenameThumb = new File(selectedFile.thumbnailPath);
				if (toRenameThumb.exists()) {
					// The thumbnail is renamed to .thumbs/<new name>.thumb in the current folder.
					File RenameToThumb = new File(videoFolder + "/"
							+ currentFolder + "/.thumbs/" + dest + ".thumb");
					toRenameThumb.renameTo(RenameToThumb);
				}
				// The list entry is reloaded through onProgressUpdate.
				publishProgress(RenameTo.getAbsolutePath());
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread, so the selected entry and the adapter are updated there
			// rather than in doInBackground.
			selectedFile.reloadFile(new File(values[0]));
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only failures are reported; a successful rename has already refreshed the row.
			if (!result) {
				showError("Error occured while renaming the file");
			}
		}

	}

	/**
	 * One horizontal dialog is created on first use and shared by every task here. Each call
	 * resets progress and maximum to 0, so callers set the maximum afterwards. Any exception while
	 * showing it is swallowed.
	 */
	private void showProgressDialog(String msg) {
		try {
			if (pDialog == null) {
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("Processing request");
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			pDialog.setProgress(0);
			pDialog.setMax(0);
			pDialog.setMessage(msg);
			pDialog.show();
		} catch (Exception e) {

		}
	}

	private void hideProgressDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
		}

	}

	/**
	 * Shared by CreateThumbs, DeleteFiles, UnHideFiles and MoveFiles; a task that shows it while
	 * another is running resets its count and message.
	 */
	ProgressDialog pDialog;
	int progress;

	/**
	 * Deletes each selected file, then its thumbnail only if the file itself was removed. The
	 * result is true when the selection is empty or any delete failed. Progress is the 0-based
	 * loop index, so for 3 files it reports 0, 1, 2.
	 */
	private class DeleteFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			int totalFiles = selectedFiles.size();
			boolean error = totalFiles == 0;
			pDialog.setMax(totalFiles);
			for (int i = 0; i < totalFiles; i++) {
				// Entries in selectedFiles are positions into videoFiles. They stay correct only
				// while videoFiles keeps the contents and order it had when the selection was
				// made; a reload in onResume replaces the list, and a re-sort moves them along.
				VideoFile vFile = videoFiles.get(selectedFiles.get(i));
				if (new File(vFile.filePath).delete()) {
					new File(vFile.thumbnailPath).delete();
					publishProgress(i);
				} else {
					error = true;
				}
			}
			return error;
		}

		@Override
		protected void onPreExecute() {
			VideoBrowserChild.this
					.showProgressDialog("Deleting Files... Please wait");
			pDialog.setProgress(0);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean error) {

			if (error)
				showToast(r.getString(R.string.error_delete));
			else
				showToast(r.getString(R.string.success_delete));
			hideProgressDialog();
			// Leaving mark mode before the reload clears the positions, which would not match the
			// reloaded list.
			if (markMultiple)
				exitMarkMultiple();
			setupDirStr();

		}
	}

	/**
	 * Moves each selected file into unhidePath under its own name and deletes its thumbnail after
	 * a successful move. The result is true when the selection is empty or any move failed. The
	 * target folder is created on each pass; mkdirs on an existing folder does nothing.
	 */
	private class UnHideFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			int totalFiles = selectedFiles.size();
			boolean error = totalFiles == 0;
			pDialog.setMax(totalFiles);
			for (int i = 0; i < totalFiles; i++) {
				VideoFile vFile = videoFiles.get(selectedFiles.get(i));
				String fileName = vFile.fileName;
				File oldFile = new File(vFile.filePath);
				new File(unhidePath).mkdirs();
				File newFile = new File(unhidePath, fileName);
				// A file counts as unhidden when the move succeeds; its thumbnail, if any, is then
				// deleted and progress is published.
				if (FileUtils.IO.renameFile(oldFile, newFile, false)) {
					new File(vFile.thumbnailPath).delete();
					publishProgress(i);

				} else {
					error = true;
				}
			}
			return error;
		}

		@Override
		protected void onPreExecute() {
			VideoBrowserChild.this
					.showProgressDialog("Unhiding files... Please wait");
			pDialog.setProgress(0);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean error) {
			hideProgressDialog();
			if (error)
				showToast(r.getString(R.string.error_unhide));
			else
				showToast(r.getString(R.string.success_unhide));
			prefs.scanMedia();
			if (markMultiple)
				exitMarkMultiple();
			setupDirStr();
		}
	}

	/**
	 * Moves each selected file and its thumbnail into videoFolder/moveToDir, after creating that
	 * folder's .thumbs directory. A failure for one file is swallowed and the loop goes on;
	 * onPostExecute does not read the result.
	 */
	private class MoveFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			String moveToDir = params[0];
			int size = selectedFiles.size();
			pDialog.setMax(size);

			new File(videoFolder, moveToDir + "/.thumbs").mkdirs();

			for (int i = 0; i < size; i++) {
				try {
					pDialog.setProgress(i);
					VideoFile vFile = videoFiles.get(selectedFiles.get(i));
					String filename = vFile.fileName;
					File from = new File(vFile.filePath);
					// The target path keeps the file name, e.g. "clip.mp4" moved to "Trips"
					// becomes videoFolder/Trips/clip.mp4.
					File to = new File(videoFolder, moveToDir + "/" + filename);
					FileUtils.IO.renameFile(from, to, false);
					FileUtils.IO
							.renameFile(new File(VideoFile
									.getThumbnailPath(from)), new File(
									VideoFile.getThumbnailPath(to)));

				} catch (Exception e) {

				}
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			VideoBrowserChild.this.showProgressDialog("Moving");
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			hideProgressDialog();
			if (markMultiple)
				exitMarkMultiple();
			setupDirStr();
		}
	}

	private void confirmDialog() {
		MyDialogs.deleteConfirmDialog(this, new MyDialogs.OnDeleteConfirmedListener() {
			
			@Override
			public void onConfirmed() {
				// The argument is not read by DeleteFiles.
				new DeleteFiles().execute("");	
			}
		});

	}

	/**
	 * Creates a folder under videoFolder, then goes back to the folder list whatever the outcome.
	 * mkdirs also returns false when the folder already exists, which shows the error toast.
	 */
	private void create_folder_popup() {

		MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {
			@Override
			public void onSelected(String folderName) {
				if (new File(videoFolder, folderName).mkdirs()) {
					showToast("Folder created");
				} else {
					showToast("Error Occured while creating the folder");
				}
				show_folders_popup();	
			}

			@Override
			public void onCancelled() {
				show_folders_popup();
			}

			@Override
			public void onDismissed() {
				show_folders_popup();
			}
		});
	}

	/**
	 * Picks the target folder for a move. The third-from-last argument labels the cancel action,
	 * which opens folder creation, so the two dialogs can alternate until a folder is chosen or
	 * the dialog is dismissed.
	 */
	private void show_folders_popup() {
		MyDialogs.showFoldersDialog(this, videoFolder, new MyDialogs.OnSelectionListener() {
			
			@Override
			public void onSelected(String folderName) {
				// The chosen name is trimmed before comparing, so " Movies " counts as the current
				// folder "Movies".
				if (!folderName.trim().equals(currentFolder)) {
					new MoveFiles().execute(folderName);
				} else {
					showToast("You are moving to the same folder");
				}				
			}
			
			@Override
			public void onDismissed() {
			}
			
			@Override
			public void onCancelled() {
				create_folder_popup();				
			}
		}, "Ok", "Create Folder", "Move To?");
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return videoFiles;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 0 comes only from FolderSelector started in unhideMenu; the chosen path arrives as
		// the result intent's action string.
		if(requestCode == 0 && resultCode == RESULT_OK){ 
			unhidePath = data.getAction(); 
			unhideMenu();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading on every resume picks up files added, for example, by the hider or changed
		// while a player was open.
		setupDirStr();
	}

	/**
	 * Shows videoFiles with each file's thumbnail, title and size, and marks the rows whose
	 * positions are in selectedFiles. getItem returns the position, not the VideoFile.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Activity activity;
		public ImageLoader imageLoader;

		public MyAdapter(Activity activity) {
			this.activity = activity;
			this.imageLoader = new ImageLoader(activity.getApplicationContext());
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return videoFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and reused through the ViewHolder kept in the view tag.
			if (convertView == null) {

				if (newLayout) {
					convertView = mInflater.inflate(
							R.layout.video_browser_child_gridview, parent,
							false);
				} else {
					convertView = mInflater.inflate(
							R.layout.video_browser_child_listview, parent,
							false);
				}
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView
						.findViewById(R.id.ImageView01);
				holder.title = (TextView) convertView
						.findViewById(R.id.fileName);
				holder.cb = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.parent = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
				holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			VideoFile file = videoFiles.get(position);
			// ImageLoader shows video_nothumb when no thumbnail can be loaded from the path.
			imageLoader.DisplayImage(file.thumbnailPath, activity, holder.iv,
					R.drawable.video_nothumb);
			holder.title.setText(file.title);
			holder.fileSize.setText(file.sizeStr);
			// Selection shows as a highlighted background in the list layout and as a check image
			// in the grid.
			if (!newLayout) {
				if (markMultiple && selectedFiles.contains(position)) {
					holder.parent
					.setBackgroundResource(R.drawable.list_activated_holo);
				} else {
					holder.parent
					.setBackgroundDrawable(null);
				}
			} else {
				if (markMultiple && selectedFiles.contains(position)) {
					holder.cb.setVisibility(View.VISIBLE);
				} else {
					holder.cb.setVisibility(View.INVISIBLE);
				}

			}
			return convertView;
		}
	}

	static class ViewHolder {
		TextView title;
		TextView fileSize;
		ImageView iv;
		ImageView cb;
		RelativeLayout parent;
	}

	/**
	 * Adds this app's own player activity, named by package plus ".audio.VideoPlayer", as the
	 * first choice.
	 */
	private void addInternalPlayer() {
		players.add(customChooser.getIntent(R.drawable.video_nothumb, r
				.getString(R.string.app_name), getPackageName() + ".audio.VideoPlayer",
				getPackageName()));
	}

	private void customVideoIntentChooser(final Intent i) {
		if (customChooser == null) {
			customChooser = new CustomIntentChooser(this);
		}
		
		String defaultPlayerPackage = prefs.getDefaultSystemVideoPlayerPackage();
		String defaultPlayerActivity = prefs.getDefaultSystemVideoPlayerActivity();
		// A saved default player is started directly with an explicit class; if that throws, for
		// example when the player is no longer installed, the chooser dialog below is shown
		// instead.
		if(defaultPlayerPackage != null && defaultPlayerActivity != null) {
			try {
				// Published for the player that is opened.
				SingleTon.videoFiles = videoFiles;
				Intent n = new Intent(Intent.ACTION_VIEW);
				File f = new File(selectedFile.filePath);
				Uri uri = Uri.fromFile(f);
				n.setDataAndType(uri, "video/mp4");
				n.setClassName(defaultPlayerPackage, defaultPlayerActivity);
				startActivity(n);
				return;
			} catch (Exception e) {

			}
		}
		
		
		// Filled only the first time: the internal player at index 0, then the entries resolved
		// for the intent.
		if (players.size() == 0) {
			addInternalPlayer();
			players.addAll(customChooser.getIntentItems(i));
		}
		final CheckBox cc = new CheckBox(this);
		cc.setHint("Set as default media player");
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setAdapter(customChooser.getAdapter(players),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						CustomIntentChooser.CustomIntentList intent = players.get(which);
						// When the box is checked, the choice is saved, so later plays skip this
						// dialog.
						if(cc.isChecked()) {
							prefs.setDefaultSystemVideoPlayer(intent.packageName ,intent.activityName);
						}
						i.setClassName(intent.packageName, intent.activityName);
						startActivity(i);
						intentDialog.dismiss();
					}
				});
		dialog.setView(cc);
		dialog.setTitle("Choose a video player");
		intentDialog = dialog.create();
		intentDialog.show();
	}

	/**
	 * While true, clicks toggle selection instead of playing, and back leaves this mode.
	 */
	private boolean markMultiple = false;
	/**
	 * Positions into videoFiles, not files; they become wrong if videoFiles is reloaded while a
	 * selection is held.
	 */
	private ArrayList<Integer> selectedFiles = new ArrayList<Integer>();

	/**
	 * markMultiple turns false at once, but the selection is cleared and the bar hidden only when
	 * the slide-out animation ends. ll must already exist; mark mode is entered only through the
	 * menu, which calls setupBottomButtons first.
	 */
	private void exitMarkMultiple() {
		if (slideDown == null) {
			slideDown = AnimUtils.exitBottom();
			slideDown.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					selectedFiles.clear();
					adapter.notifyDataSetChanged();
					ll.setVisibility(View.GONE);
					updateButtons();
					getActionBarHelper().setTitle(currentFolder);
				}
			});
		}
		markMultiple = false;
		ll.startAnimation(slideDown);
		getActionBarHelper().setTitle(currentFolder);
	}

	/**
	 * The bar becomes visible and the title changes when the slide-in animation ends.
	 */
	private void enterMarkMultiple() {
		if (slideUp == null) {
			slideUp = AnimUtils.enterBottom();
			slideUp.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					ll.setVisibility(View.VISIBLE);
					getActionBarHelper().setTitle(
							getString(R.string.select_videos));
				}
			});
		}
		ll.startAnimation(slideUp);
		selectedFiles.clear();
		markMultiple = true;
		adapter.notifyDataSetChanged();
	}

	/**
	 * The title reads "N files selected", or the select prompt for 0. The select-all button shows
	 * None when every file is selected, e.g. 5 of 5, and All otherwise; with no files and nothing
	 * selected it also shows None.
	 */
	private void updateButtons() {
		int size = selectedFiles.size();
		StringBuilder title = new StringBuilder();

		switch (size) {
		case 0:
			title.append(getString(R.string.select_files));
			break;
		default:
			title.append(size).append(" ")
					.append(getString(R.string.files_selected));
			break;
		}
		// If the action-bar helper fails, the plain activity title is used instead.
		try {
			getActionBarHelper().setTitle(title.toString());
		} catch (Exception e) {
			setTitle(title.toString());
			e.printStackTrace();
		}

		if (size == videoFiles.size()) {
			selectAll.setText(R.string.None);

			selectAll.setCompoundDrawablesWithIntrinsicBounds(null, ActionBarHelper
					.getDrawableFromAttr(this, R.attr.ic_action_selectall),
					null, null);
		} else {
			selectAll.setText(R.string.All);

			selectAll.setCompoundDrawablesWithIntrinsicBounds(null, ActionBarHelper
					.getDrawableFromAttr(this, R.attr.ic_action_list), null,
					null);
		}

	}

	/**
	 * Inflates the bottom bar once; unhide being non-null shows the stub was already inflated.
	 */
	private void setupBottomButtons() {
		if (unhide == null) {
			ViewStub vs = (ViewStub) findViewById(R.id.viewStub1);
			View v = vs.inflate();
			ll = (LinearLayout) v.findViewById(R.id.LinearLayout01);
			unhide = (Button) v.findViewById(R.id.button1);
			move = (Button) v.findViewById(R.id.button2);
			delete = (Button) v.findViewById(R.id.button3);
			selectAll = (Button) v.findViewById(R.id.button4);

			selectAll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles between no files and all positions from 0 to size - 1.
					if (selectedFiles.size() == videoFiles.size()) {
						selectedFiles.clear();
					} else {
						int size = videoFiles.size();
						selectedFiles.clear();
						for (int i = 0; i < size; i++) {
							selectedFiles.add(i);
						}
					}
					updateButtons();
					adapter.notifyDataSetChanged();
				}
			});

			move.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The move, unhide and delete buttons each require at least one selected file.
					if (selectedFiles.size() > 0) {
						show_folders_popup();
					} else {
						showToast(getString(R.string.thumbview_select_at_least_one_file));
					}
				}
			});
			unhide.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedFiles.size() > 0) {
						unhideMenu();
					} else {
						showToast(getString(R.string.thumbview_select_at_least_one_file));
					}
				}
			});

			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selectedFiles.size() > 0) {
						confirmDialog();
					} else {
						showToast(getString(R.string.thumbview_select_at_least_one_file));
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_child, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including ones not handled here.
		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP returns to an existing folder-list activity instead of stacking a new one.
			Intent x = new Intent(getApplicationContext(),
					GenericFolderActivity.class);
			x.putExtra("folderType", GenericFolderActivity.VIDEO_FOLDER);
			x.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(x);
			break;
		case R.id.markMultiple:
			setupBottomButtons();
			if (markMultiple) {
				exitMarkMultiple();
			} else {
				enterMarkMultiple();
			}
			break;
		case R.id.sortBy:
			MyDialogs.showFilesSortDialog(this, prefs.getVideoSortOrder(), new MyDialogs.OnSortListener() {
				
				@Override
				public void onSort(int sortType) {
					// The new order is saved first, so the next reload keeps it.
					try {
						prefs.setVideoSortOrder(sortType);
						// The marked positions move with their files.
						ArrayList<VideoFile> marked = new ArrayList<VideoFile>();
						if (markMultiple)
							for (int p : selectedFiles)
								marked.add(videoFiles.get(p));
						videoFiles = VideoFileSort.sort(videoFiles, sortType);
						selectedFiles.clear();
						// indexOf finds each marked file in the re-sorted list by equals.
						for (VideoFile vf : marked)
							selectedFiles.add(videoFiles.indexOf(vf));
						adapter.notifyDataSetChanged();
					} catch (Exception e) {
					}					
				}
			});
			break;
		case R.id.menu_help:
			startActivity(new Intent(this, Help.class));
			break;
		case R.id.menu_add:
			Intent i = new Intent(getApplicationContext(),
					InternalHiderAudio.class);
			i.putExtra("type", InternalHiderAudio.TYPE_VIDEO);
			i.putExtra("folder", currentFolder);
			startActivity(i);
			break;
		case R.id.details:
			Calculator.startCalculation(this, new File(videoFolder, currentFolder).getAbsolutePath());
			break;
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			break;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// Back in mark mode only leaves the mode; super is not called, so the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && markMultiple) {
			exitMarkMultiple();
			ret = false;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Called only for changes the activity handles itself; the column count follows the same rule
	 * as setupViews.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newLayout) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				((GridView) lv).setNumColumns(4);
			} else {
				((GridView) lv).setNumColumns(2);
			}
		}
	}

}
