/*
 * Takes files shared to the app through a single or multiple send intent, asks for setup or an
 * unlock first when needed, then lets the user create or pick an album folder and moves every
 * received file into it in the background. onCreate gathers the shared URIs into filesToMove and
 * chooses COPY_MODE from the first entry; popup_one leads to create_folder_popup or
 * show_folders_popup, which sets albumName and calls startThread. HideTask turns each entry into a
 * path and calls MoveFile, which renames the file into FOLDER_MAIN/albumName and queues Thumbnails
 * jobs on the shared executor ex. A final dialog follows completion, and onPause cancels the task.
 */
package com.dalsanex.hideitprokey.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitpro.encodelib.HIPEncoder;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.PasswordLogin;
import com.dalsanex.hideitprokey.login.PinLogin;
import com.dalsanex.imageutils.MediaFile;
import com.dalsanex.imageutils.MyThumbUtil;
import com.dalsanex.imageutils.ThumbnailUtil;
import com.dalsanex.util.MyDialogs;
import com.dalsanex.util.PrefManager;
import com.dalsanex.util.ThumbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteHide extends Activity {
	private PrefManager prefs;
	// paths
	private String FOLDER_MAIN;
	private String FOLDER_PICTURES;
	private String FOLDER_VIDEOS;
	private String FOLDER_AUDIO;

	// stuff
	private String albumName;
	private Resources r;
	/**
	 * Shared URI strings in intent order; HideTask walks this list, and its size is the progress
	 * bar maximum.
	 */
	private ArrayList<String> filesToMove = new ArrayList<String>();
	/**
	 * Passed to the folder dialog as the preselected name; it is set to a folder's name right
	 * after that folder is created.
	 */
	private String selectedFolder = "";
	private ProgressDialog dialog;
	int itemNo = 0;

	//modes
	private int COPY_MODE = COPY_MODE_URI;
	static final int COPY_MODE_URI = 1;
	static final int COPY_MODE_FILE = 2;
	// requestCodes
	private static final int LOCKSCREEN = 10;
	private Dialog popupOne;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		r = getResources();
		prefs = new PrefManager(this);

		// Until setup is done, the user is sent to ChoosePasswordType and nothing is hidden.
		if (!prefs.isSetupCompleted()) {
			startActivity(new Intent(getApplicationContext(),ChoosePasswordType.class));
			finish();
			return;
		} 
		else {
			final Intent i = getIntent();
			// Runs before the action check so the base folders are read from prefs even if the
			// activity then finishes.
			setMode(i);
			String intentAction = i.getAction();
			
			if(intentAction==null){
				finish();
				return; // cant do anything here
			}
			// single file, invoked from applications!
			if (intentAction.equals(Intent.ACTION_SEND)) {
				String temp  = i.getParcelableExtra(Intent.EXTRA_STREAM).toString();
				filesToMove.add(temp);

			} // multiple files, invoked from file manager...
			else if (intentAction.equals(Intent.ACTION_SEND_MULTIPLE)) {
					if (i.hasExtra(Intent.EXTRA_STREAM)) {
							ArrayList<Parcelable> temp = i.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
							// An entry that fails to convert is logged and skipped; the remaining
							// entries are still collected.
							for(int x=0;x<temp.size();x++){
								try{	
									String uri = temp.get(x).toString();
									filesToMove.add(uri);
								}
								catch(Exception e){
									e.printStackTrace();
								}
							}
					} else {
						finish();
						return;
					}
			}
			else {
				finish();
				return; // cant do anything here
			}
			
			if(filesToMove.get(0).startsWith("file"))
				COPY_MODE = COPY_MODE_FILE;

			// Three worker threads build thumbnails while HideTask keeps moving files; the pool is
			// shut down when the task ends or is cancelled.
			ex = Executors.newFixedThreadPool(3);
			// Built once and shown again whenever a sub-dialog is dismissed or cancelled.
			popupOne = popup_one();
			
			// The lock screen is used if the preference asks for it or the caller passes
			// showLockFirst; its result reopens popupOne in onActivityResult.
			boolean showLockFirst = getIntent().getBooleanExtra("showLockFirst", false);			
			if(!prefs.showLockOnHiding() && !showLockFirst)
				popupOne.show();
			else{
				// A lock type of "pin" opens PinLogin; any other value opens PasswordLogin.
				if(prefs.getLockType().equals("pin"))
					startLockscreen(PinLogin.class);
				else
					startLockscreen(PasswordLogin.class);
			}
			
		}
	}
	// the main circus will start from here

	/*****************************************
	 * STEP 1: THE PATH STUFF
	 *****************************************/
	private String pathFromUri(Uri uri){
		// Returns null when the query yields no cursor or no rows; otherwise only the first row's
		// DATA column is read.
		String fullPath = null;
		int column_index = 0;

		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.MIME_TYPE };

		Cursor cursor = managedQuery(uri, projection, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {

			column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			@SuppressWarnings("unused")
			int mimeTypeColIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
			cursor.moveToFirst();

			fullPath = cursor.getString(column_index);
		}
		return fullPath;
	}
	// this is the real deal!
	private void MoveFile(String filePath){
		
		File toHide = new File(filePath);
		
		if(toHide==null || !toHide.exists()){
			return; // can't do anything
		}
		// Stays 0 for audio and other types, so no thumbnail job is queued for them.
		int THUMB_TYPE = 0;
		
		String pathAlbumName ;
		MediaFile.MediaFileType fileType = MediaFile.getFileType(filePath);
		
		
		if(MediaFile.isImageFileType(fileType.fileType)){
			THUMB_TYPE = Thumbnails.THUMB_PIC;
			FOLDER_MAIN = FOLDER_PICTURES;
		}
		else if(MediaFile.isVideoFileType(fileType.fileType)){
			THUMB_TYPE = Thumbnails.THUMB_VIDEO;
			FOLDER_MAIN = FOLDER_VIDEOS;
		}
		else if(MediaFile.isAudioFileType(fileType.fileType)){
			FOLDER_MAIN = FOLDER_AUDIO;
		}
		
		// Example: base folder B and album "Trip" give B + "/Trip" as the destination.
		pathAlbumName = FOLDER_MAIN +"/"+albumName;
		
		File newFile;
		// Image names go through HIPEncoder.encodeName; other files keep their original name.
		if(MediaFile.isImageFileType(fileType.fileType))
			newFile = new File(pathAlbumName, HIPEncoder.encodeName(toHide.getName()));
		else
			newFile = new File(pathAlbumName, toHide.getName());
		
		File destDir = new File(pathAlbumName);
		// The move goes ahead only if the album folder exists or can be created.
		if(destDir.isDirectory() || destDir.mkdirs()){
			newFile = FileUtils.IO.newFileName(newFile);		

			// A null name from newFileName leaves the source file where it was.
			if(newFile!=null && FileUtils.IO.renameFile(toHide, newFile,false)){
				// also try to delete the thumnail manually
				File thumbFile = new File(Environment.getExternalStorageDirectory(),"DCIM/.thumbnails/"+toHide.getName());
				thumbFile.delete();
				if (THUMB_TYPE == Thumbnails.THUMB_PIC) {
					File albumThumb = new File(pathAlbumName,
							".thumbnail");
					// The album cover ".thumbnail" is made once, from the first image moved into
					// an album that lacks one.
					if (!albumThumb.exists()) {
						ThumbUtils.createAndSaveThumbnailFullPath(newFile
								.getAbsolutePath(), 101, new File(pathAlbumName,
								".thumbnail").getAbsolutePath());
					}
				}
				// Per-file thumbnails go to the pool so the move loop does not wait on bitmap
				// work.
				if (THUMB_TYPE > 0) {
					ex.submit(new Thumbnails(newFile.getAbsolutePath(),
							100, pathAlbumName + "/.thumbs/", THUMB_TYPE));
				}
			}
		}
	}
	
	/*****************************************
	 * STEP 2: THE SELECTION OF ALBUM STUFF
	 *****************************************/
	private void create_folder_popup(){
		MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {
			
			@Override
			public void onSelected(String folderName) {
				// mkdirs returns false for an existing folder too, so a duplicate name goes the
				// error path back to popupOne.
				File tempFile = new File(FOLDER_MAIN,folderName);
				
				if(tempFile.mkdirs()){
					RemoteHide.this.selectedFolder = folderName;
					showToast("Folder created");
					show_folders_popup();
				}
				else{
					showToast("Error Occured while creating the folder");
					popupOne.show();
				}
			}
			
			@Override
			public void onDismissed() {
				popupOne.show();
			}
			
			@Override
			public void onCancelled() {
				popupOne.show();			
			}
		});
	}
	
	private void showToast(String msg){
		Toast.makeText(RemoteHide.this, msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Three choices: create a folder, select a folder, or cancel; cancelling the dialog also
	 * finishes the activity.
	 */
	private AlertDialog popup_one(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final CharSequence[] items = { r
				.getString(R.string.create_folder), r
				.getString(R.string.select_folder), r
				.getString(R.string.cancel) };
		builder.setTitle(r.getString(R.string.managingData));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:// create folder
					create_folder_popup();
					break;
				case 1:// Select Folder
					show_folders_popup();
					break;
				case 2:
					dialog.cancel();
					finish();
					break;
				}

			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		return builder.create();
	}
	//this is the select folder pop-up
	private void show_folders_popup(){
		// Choosing a folder sets albumName and starts HideTask; dismissing or cancelling returns
		// to popupOne.
		MyDialogs.showFoldersDialog(this, FOLDER_MAIN, selectedFolder, new MyDialogs.OnSelectionListener() {
			@Override
			public void onSelected(String folderName) {
				albumName = folderName;
				startThread();
				
			}
			@Override
			public void onDismissed() {
				popupOne.show();				
			}
			@Override
			public void onCancelled() {
				popupOne.show();				
			}
		}, "Ok", "Cancel", "Select Folder");
	}
	
	// STEP 3 DO WHAT YOU NEED TO DO FOR DATA HIDING also add thumbs
	
	// StEP 4. ASK IF USER WANTS TO HIDE MORE DATA

	private void show_final_popup(){
		// Shown after HideTask finishes; both buttons and cancelling close this activity, and the
		// negative button first launches a custom action in a fresh cleared task.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Where to next ?");
		builder.setMessage("File Management Complete, Where do you want to go next?");
		builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();		
			}
		});
		builder.setNegativeButton("Audio Manager", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				Intent i = new Intent("com.dalsanex.hideitprokey.launch");
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.create().show();
		
	}
	
	//STEP 5, thread stuff

	private void show_progress_dialog() {
		// The maximum equals the entry count, and cancelling is disabled, so only onPostExecute or
		// onPause remove it.
		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(false);
		dialog.setMax(filesToMove.size());
		dialog.setMessage("Adjusting Audio");
		dialog.show();
	}

	ExecutorService ex;

	private class HideTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Set false by onCancelled so later progress updates do not touch the dialog.
		 */
		boolean isRunning;
		@Override
		protected Void doInBackground(Void... params) {
			int counter = 0;
			isRunning=true;
			// The counter grows even when an entry fails, so the final value equals the list size.
			for (String uri : filesToMove) {
				try {
					Uri cUri = Uri.parse(uri);
					String filePath = null;
					switch(COPY_MODE){
						case COPY_MODE_URI :				
							// A null path from the lookup makes MoveFile throw, and the catch
							// below logs it and moves on.
							filePath = pathFromUri(cUri);
							break;
						case COPY_MODE_FILE :
							filePath = cUri.getPath();
							break;
					}
					
					MoveFile(filePath);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				counter++;
				publishProgress(counter);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if(isRunning)
				dialog.setProgress(progress[0]);
		}

		@Override
		protected void onPreExecute() {
			show_progress_dialog();
		}

		@Override
		protected void onPostExecute(Void result) {
			if(isRunning){
			try {
				dialog.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				show_final_popup();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			}
			// shutdown lets thumbnail jobs already queued finish but accepts no new ones.
			prefs.scanMedia();
			ex.shutdown();
		}

		@Override
		protected void onCancelled() {
			// After shutdown, any further submit from MoveFile throws RejectedExecutionException,
			// which doInBackground's catch absorbs.
			isRunning = false;
			ex.shutdown();
		}
	}

	HideTask hide;
		public void startThread() {
		// A fresh task is made on each call because an AsyncTask instance can execute only once.
		hide = new HideTask();
		hide.execute();
	}
	
	/**
	 * One job per moved file: video thumbnails are built here, picture thumbnails are delegated to
	 * ThumbUtils with the given kind.
	 */
	private class Thumbnails implements Runnable {

		String src, dest;
		int kind;
		int THUMB_TYPE;

		/**
		 * MoveFile uses 0 for "no thumbnail", so these nonzero values alone trigger a job.
		 */
		static final int THUMB_PIC = 2;
		static final int THUMB_VIDEO = 1;

		public Thumbnails(String src, int kind, String dest, int THUMB_TYPE) {
			this.src = src;
			this.dest = dest;
			this.kind = kind;
			this.THUMB_TYPE = THUMB_TYPE;
			Log.i("HideLog","THUMB TYPE:"+THUMB_TYPE);
		}

		@Override
		public void run() {
			try {
				switch (THUMB_TYPE) {
				case THUMB_VIDEO:
					// The video frame gets 340 and 256 passed to getThumbnail, then rounded
					// corners, and is saved as JPEG quality 85 at dest + name + ".thumb".
					File sourceFile = new File(src);
					new File(dest).mkdirs();
					Bitmap bm = MyThumbUtil
							.getRoundedCornerBitmap(MyThumbUtil
									.getThumbnail(ThumbnailUtil
											.createVideoThumbnail(src,
													101),
															340, 256));
					FileOutputStream out = new FileOutputStream(
							dest+sourceFile.getName()+".thumb");
					// The finally block closes the stream even when compress throws.
					try {
						bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
					} finally {
						out.close();
					}
					break;
				case THUMB_PIC:
					ThumbUtils.createAndSaveThumbnail(src, kind, dest);
					break;
				}
			} catch (Exception e) {
			}
			catch(Error e){
			}
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Only the lock screen result is handled: success shows popupOne, anything else closes the
		// activity.
		switch(requestCode){
		case LOCKSCREEN:
			if(resultCode == RESULT_OK){	
				popupOne.show();
			}
			else
				finish();
			break;
		}
	}
	private void startLockscreen(Class cls){
		Intent intent = new Intent(this, cls);
		// The "shouldFinish" extra is read by the login screen.
		intent.putExtra("shouldFinish", true);
		startActivityForResult(intent,LOCKSCREEN);
	}

	@Override
	public void onPause(){
		super.onPause();		
		// Leaving the screen cancels the running task; the dialog may still be null, which the
		// catch absorbs.
		if(hide!=null)
			hide.cancel(true);
		try{
			dialog.dismiss();
		}catch(Exception e){}
	}
	/**
	 * Example: "video/mp4" selects FOLDER_VIDEOS; a type with no image, video or audio prefix
	 * keeps the pictures folder.
	 */
	private void setMode(Intent intent){
		FOLDER_PICTURES = prefs.getMyPictures();
		FOLDER_VIDEOS = prefs.getMyVideos();
		FOLDER_AUDIO = prefs.getMyAudio();
		FOLDER_MAIN = FOLDER_PICTURES;
		String type = intent.getType();
		if(type==null)
			return; // no type: the pictures folder stays
		if(type.startsWith("image"))
			FOLDER_MAIN = FOLDER_PICTURES;
		else if(type.startsWith("video"))
			FOLDER_MAIN = FOLDER_VIDEOS;
		else if(type.startsWith("audio"))
			FOLDER_MAIN = FOLDER_AUDIO;
	}
}
