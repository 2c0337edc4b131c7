/*
 * Shows the folder count, file count and total size of the pictures and videos directories stored
 * in PrefManager. MyTask does the counting in the background, pictures first, then videos. Each
 * result is written to a field and then announced by a code through publishProgress, and
 * onProgressUpdate reads that field on the UI thread, so every field must be set before its code
 * is published. The picture progress bar is swapped for the video bar once the picture size or a
 * picture error is shown, and both are hidden when the task ends.
 */
package com.dalsanex.hideitprokey.misc;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.util.PrefManager;

import java.io.File;

public class Details extends Activity {
	private static final String ERROR = "Error";
	TextView pic_folders, pic_size, pic_images, vid_folders, vid_size,
			vid_images;
	ProgressBar pic_bar, vid_bar;
	/**
	 * Written on the background thread and read in onProgressUpdate after the matching code is
	 * published.
	 */
	Integer picFolder, picImages, vidFolder, vidImages;
	String picSize, vidSize;
	private PrefManager prefs;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.details_screen);
		prefs = new PrefManager(this);

		setupView();
	}

	private void setupView() {
		pic_folders = (TextView) findViewById(R.id.pic_folders);
		pic_size = (TextView) findViewById(R.id.pic_size);
		pic_images = (TextView) findViewById(R.id.pic_images);

		vid_folders = (TextView) findViewById(R.id.vid_folders);
		vid_size = (TextView) findViewById(R.id.vid_size);
		vid_images = (TextView) findViewById(R.id.vid_images);

		pic_bar = (ProgressBar) findViewById(R.id.progressBar1);
		vid_bar = (ProgressBar) findViewById(R.id.progressBar2);

		// Only the picture bar shows at first; startCountingVides swaps them.
		vid_bar.setVisibility(View.INVISIBLE);

		MyTask task = new MyTask();
		task.execute();

	}

	private void startCountingVides() {
		pic_bar.setVisibility(View.GONE);
		vid_bar.setVisibility(View.VISIBLE);
	}

	private void hideAllProgressBars() {
		pic_bar.setVisibility(View.GONE);
		vid_bar.setVisibility(View.GONE);
	}

	private class MyTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Codes 1 to 6 carry single results; 11 and 12 mark a whole section as failed.
		 */
		private static final int SET_PIC_FOLDER = 1;
		private static final int SET_PIC_IMAGES = 2;
		private static final int SET_PIC_SIZE = 3;
		private static final int SET_VID_FOLDER = 4;
		private static final int SET_VID_IMAGES = 5;
		private static final int SET_VID_SIZE = 6;
		private static final int SET_PIC_ERROR = 11;
		private static final int SET_VID_ERROR = 12;

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				String myPics = prefs.getMyPictures();
				File picDir = new File(myPics);
				File[] nonHiddenDir = null;
				// An unreadable folder publishes the error code, which fills all three picture
				// fields with "Error".
				if (picDir != null && picDir.canRead()) {
					nonHiddenDir = picDir
							.listFiles(FileUtils.Filters.nonHiddenFilter());
					picFolder = nonHiddenDir.length;
					publishProgress(SET_PIC_FOLDER);

					int noOfPics = 0;
					// Counts non-hidden entries one level down in each non-hidden folder: albums
					// holding 3 and 5 files give 8.
					for (File f : nonHiddenDir) {
						Log.i("Details", f.getName());
						noOfPics += f.list(FileUtils.Filters.nonHiddenFileNameFilter()).length;
					}
					picImages = noOfPics;
					publishProgress(SET_PIC_IMAGES);

					picSize = FileUtils.Calculate
							.sizeToStr(FileUtils.Calculate
									.sizeOfDirectory(picDir));
					publishProgress(SET_PIC_SIZE);
				} else
					publishProgress(SET_PIC_ERROR);
			} catch (Exception ex) {
				publishProgress(SET_PIC_ERROR);
			}
			// Same steps as the picture section, using the videos directory and the video codes.
			try {

				String myVids = prefs.getMyVideos();
				File vidDir = new File(myVids);
				File[] nonHiddenDir = null;
				if (vidDir != null && vidDir.canRead()) {
					nonHiddenDir = vidDir
							.listFiles(FileUtils.Filters.nonHiddenFilter());
					vidFolder = nonHiddenDir.length;
					publishProgress(SET_VID_FOLDER);

					int noOfVids = 0;
					for (File f : nonHiddenDir) {
						noOfVids += f
								.list(FileUtils.Filters.nonHiddenFileNameFilter()).length;
					}
					vidImages = noOfVids;
					publishProgress(SET_VID_IMAGES);

					vidSize = FileUtils.Calculate
							.sizeToStr(FileUtils.Calculate
									.sizeOfDirectory(vidDir));
					publishProgress(SET_VID_SIZE);
				} else
					publishProgress(SET_VID_ERROR);
			} catch (Exception ex) {
				publishProgress(SET_VID_ERROR);
			}

			return null;
		}

		@Override
		protected void onPreExecute() {

		}

		protected void onProgressUpdate(Integer... values) {
			// Dispatches on the code; the matching field was set before the code was published.
			switch (values[0]) {
			case SET_PIC_FOLDER:
				pic_folders.setText(picFolder + "");
				break;
			case SET_PIC_IMAGES:
				pic_images.setText(picImages + "");
				break;
			case SET_PIC_SIZE:
				pic_size.setText(picSize);
				// Size is the last picture step, so the video bar appears here.
				startCountingVides();
				break;
			case SET_VID_FOLDER:
				vid_folders.setText(vidFolder + "");
				break;
			case SET_VID_IMAGES:
				vid_images.setText(vidImages + "");
				break;
			case SET_VID_SIZE:
				vid_size.setText(vidSize);

				break;
			// Error message
			case SET_PIC_ERROR:
				pic_folders.setText(ERROR);
				pic_images.setText(ERROR);
				pic_size.setText(ERROR);
				// An error also ends the picture phase, so the bars switch here too.
				startCountingVides();
				break;
			case SET_VID_ERROR:
				vid_folders.setText(ERROR);
				vid_images.setText(ERROR);
				vid_size.setText(ERROR);
				break;
			}
		}

		protected void onPostExecute(Void result) {
			// Runs after both sections, successful or not, and removes whichever bar is still
			// visible.
			hideAllProgressBars();
		}

	}

}
