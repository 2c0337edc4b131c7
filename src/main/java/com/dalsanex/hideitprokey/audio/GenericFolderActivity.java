/*
 * Lists the subfolders of either the video or the audio root, picked by the "folderType" intent
 * extra, and shows how many non-hidden files each one holds. loadData runs on every resume: a
 * worker thread scans the disk, and a Handler hands the new list to the UI thread. Tapping a row
 * opens the matching child browser. A long press records selectedFolder and selectedPosition and
 * opens an options popup (rename, unhide, delete, details). The rename, unhide and delete actions
 * run as AsyncTasks, which then patch the folders list and refresh the adapter. The options menu
 * adds create, sort, help, details and settings.
 */
package com.dalsanex.hideitprokey.audio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.dalsanex.arrowview.ArrowView;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.Vault;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.hideitprokey.misc.Help;
import com.dalsanex.hideitprokey.misc.Settings;
import com.dalsanex.hideitprokey.objects.Folder;
import com.dalsanex.hideitprokey.objects.FolderUtil;
import com.dalsanex.hideitprokey.zzz.AdListener;
import com.dalsanex.util.Calculator;
import com.dalsanex.util.MyDialogs;
import com.dalsanex.util.PrefManager;

import java.io.File;
import java.util.ArrayList;

public class GenericFolderActivity extends LogoutActivity{

	public static final int VIDEO_FOLDER=0;
	public static final int AUDIO_FOLDER=1;
	
	private MyAdapter adapter;
	private ListView lv;
	private ArrayList<Folder> folders = new ArrayList<Folder>();
	
	private int folderType;
	private String folderPath;
	private String activityTitle;
	private ProgressBar pBar;
	
	private PrefManager prefs;
	/**
	 * Index of the option last chosen in the popup, where 0 is Rename, 1 Unhide, 2 Delete and 3
	 * Details. It persists between popups, so the dialog preselects the previous choice.
	 */
	int selection;
	private String selectedFolder;
	private Intent childIntent;
	/**
	 * Target directory for unhiding; null tells unhideMenu to compute the default path.
	 */
	private String unhidePath;
	
	private View noFolders;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		prefs = new PrefManager(this);
		setContentView(R.layout.video_browser_parent);
		if(prefs.showAds()){
		try{
			MobclixMMABannerXLAdView adview =(MobclixMMABannerXLAdView)((ViewStub)findViewById(R.id.mobclix_stub)).inflate().findViewById(R.id.ad);
			adview.addMobclixAdViewListener(new AdListener());
		}catch(Exception e){

		}catch (Error e){

		}}
		
		getIntentData();
		setupActionBar();
		setupListView();
		
	}
	private void getIntentData(){
		folderType = getIntent().getExtras().getInt("folderType");
		// Any folderType other than these two constants leaves folderPath, activityTitle and
		// childIntent null.
		switch (folderType) {
		case VIDEO_FOLDER:
			folderPath = prefs.getMyVideos();
			activityTitle = getString(R.string.Videos);
			childIntent = new Intent(getApplicationContext(),VideoBrowserChild.class);
			break;
		case AUDIO_FOLDER:
			folderPath = prefs.getMyAudio();
			activityTitle = getString(R.string.Audio);
			childIntent = new Intent(getApplicationContext(),AudioBrowserChild.class);
			break;
		}
	}
	private void setupActionBar(){
		setTitle(activityTitle);
	}
 	public void setupListView(){
		lv=(ListView)findViewById(R.id.list);
		pBar = (ProgressBar)findViewById(R.id.progressBar1);

		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same childIntent is reused for every tap, and "directory" is overwritten
				// with the folder name only, not its full path.
				childIntent.putExtra("directory", folders.get(position).title);
				startActivity(childIntent);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Stores the folder name and position that the later dialogs, tasks and removeData
				// all read. It also clears unhidePath so the unhide default is derived from this
				// folder.
				selectedFolder= folders.get(position).title;
				unhidePath = null;
				selectedPosition = position;
				showOptionsPopup();
				return true;
			}
		});
	}
 	public void showOptionsPopup(){

 		CharSequence[] items = {getString(R.string.Rename), 
 				getString(R.string.Unhide),getString(R.string.Delete), 
 				getString(R.string.Details)};

 		new AlertDialog.Builder(this).setSingleChoiceItems(items, selection, 
 				new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int item) {
 				selection = item;
 			}
 		}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				// The cases follow the order of the items array built above.
 				switch (selection) {
 				case 0:
 					renamePopup();
 					break;

 				case 1:
 					unhideMenu();
 					break;
 				case 2:
 					confirmDeleteDialog();
 					break;
 				case 3:
 					startCalc();
 					break;
 				}
 			}
 		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
 			public void onClick(DialogInterface dialog, int which) {
 				dialog.dismiss();
 			}
 		}).create().show();
 	}
	/**
	 * Reads the folders field on every call, so any code that replaces or changes that list must
	 * call notifyDataSetChanged.
	 */
	public class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public MyAdapter(Context ctx) {
			mInflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.video_browser_parent_listview, parent, false);
				holder = new ViewHolder();
				holder.title=(TextView)convertView.findViewById(R.id.folderName);
				holder.sub=(TextView)convertView.findViewById(R.id.folderStats);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			Folder f = folders.get(position);
			holder.title.setText(f.title);	
			// A count of 3 becomes "3 " followed by the localized R.string.files text.
			String toWrite = f.count+" "+getString(R.string.files);
			holder.sub.setText(toWrite);
			return convertView;
		}

	}

	private void startCalc(){
		// Computes details for the single selected folder, folderPath/selectedFolder, unlike the
		// menu Details option, which covers the whole root.
		Calculator.startCalculation(this, 
				new File(folderPath, selectedFolder).getAbsolutePath());
	}
	public void confirmDeleteDialog(){
		MyDialogs.deleteConfirmDialog(this, new MyDialogs.OnDeleteConfirmedListener() {
			@Override
			public void onConfirmed() {
				// selectedFolder is read only when the user confirms, so it still names the
				// long-pressed folder.
				new DeleteFolder().execute(selectedFolder);
			}
		});
	}
	/*
	 * FOLDER ACTIONS START HERE
	 */
	public void unhideMenu(){
		// The default target is external storage plus the folder name. A long press clears the
		// last path, so each folder starts from its own; a path picked in the folder picker is
		// kept. The files land directly in the chosen folder.
		if(unhidePath==null)
			unhidePath =Environment.getExternalStorageDirectory()+"/"+selectedFolder;
		// onSelected replaces unhidePath with the chosen path and starts the move. onCancelled
		// opens FolderSelector with request code 0, and its result comes back through
		// onActivityResult.
		MyDialogs.unhideDialog(this, unhidePath, new MyDialogs.OnSelectionListener() {			
			@Override
			public void onSelected(String folderName) {				
				unhidePath = folderName;
				new UnhideFolder().execute(selectedFolder);	
			}
			
			@Override
			public void onDismissed() {				
			}
			
			@Override
			public void onCancelled() {
				startActivityForResult(new Intent(getApplicationContext(),FolderSelector.class), 0);				
			}
		});
	}


	public void renamePopup(){
		MyDialogs.showRenameDialog(GenericFolderActivity.this, selectedFolder, new MyDialogs.OnSelectionListener() {
			

			@Override
			public void onSelected(String folderName) {
				if(folderName!=null && !folderName.equals("")){
					new RenameFolder().execute(selectedFolder,folderName);
				}				
			}
			
			@Override
			public void onDismissed() {	
				
			}
			
			@Override
			public void onCancelled() {				
			}
		});
		
	}
	/*============================================================
	/*             LOGIC FUNCTIONS START FROM HERE
	/*===========================================================*/

	private void loadData(){
		// Created on the UI thread during onResume, so handleMessage runs there and can touch
		// views.
		final Handler handle=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				pBar.setVisibility(View.GONE);	
				lv.setVisibility(View.INVISIBLE);
				// Replaces the whole list with the worker's result instead of merging it.
				folders = (ArrayList<Folder>) msg.obj;
				if(folders.size()==0){
					showNoFoldersView();
				}else{
					adapter.notifyDataSetChanged();
					lv.setVisibility(View.VISIBLE);
					hideNoFoldersView();
				}
				Log.i("Kiran", "done");
			}	
		};

		new Thread(){
			@Override
			public void run() {
				ArrayList<Folder> mFolders = new ArrayList<Folder>();
				try{
					File f = new File(folderPath);
					// mkdirs creates the root on first use, so an absent root yields an empty list
					// rather than an error.
					if(f.isDirectory() || f.mkdirs()){
						File[] dirs = f.listFiles(FileUtils.Filters.nonHiddenFoldersFilter());
						for(File d :dirs){
							Folder vf = new Folder(d);
							// The count is the number of non-hidden entries directly inside the
							// subfolder, not in nested folders.
							vf.count = d.list(FileUtils.Filters.nonHiddenFileNameFilter()).length;				
							mFolders.add(vf);
						}
					}
				}catch(Exception e){

				}
				// The message is sent even after an exception, carrying whatever folders were
				// collected before it.
				Message msg = new Message();
				msg.obj =mFolders;
				handle.sendMessage(msg);
			}
		}.start();
	}
	private int selectedPosition;
	/**
	 * Removes the entry at selectedPosition, the one set by the long press, then resets that field
	 * to -1.
	 */
	private void removeData(int position){
		lv.setVisibility(View.INVISIBLE);
		folders.remove(selectedPosition);
		if(folders.size()==0){
			showNoFoldersView();
		}else{
			adapter.notifyDataSetChanged();
			lv.setVisibility(View.VISIBLE);
			hideNoFoldersView();
		}
		selectedPosition = -1;
	}

	private class UnhideFolder extends AsyncTask<String,String,Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			// Any file that is not moved makes the result true (error). An empty folder keeps true.
			boolean error =true;
			try{
				String folder = params[0];
				File dir = new File(folderPath, folder);
				// move all files 
				String[] toUnhide = dir.list();
				error = toUnhide.length==0;
				for(String s : toUnhide){
					File from = new File(dir.getAbsolutePath(),s);
					File toFolder = new File(unhidePath);
					// Called for each file; only the first call creates the folder, and later
					// calls just return false.
					toFolder.mkdirs();
					File to = new File(toFolder, s);
					if(!FileUtils.IO.renameFile(from, to, false))
						error = true;
				}
				// File.delete removes only an empty directory, so the folder remains if any file
				// failed to move.
				dir.delete();
			}catch(Exception e){				
			}
			return error;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(!result){
				// Asks the media scanner to rescan external storage so it picks up the files now
				// outside the hidden folder.
				scanAllMedia();
				removeData(selectedPosition);
				showToast(getString(R.string.unhide_folder_success));
			}
			else
				showToast(getString(R.string.error_unhide_folder));
		}

		@Override
		protected void onPreExecute() {
			showToast(getString(R.string.unhiding_folder));
		}
	}
	private class DeleteFolder extends AsyncTask<String,String,Boolean>{

		@Override
		protected Boolean doInBackground(String... params) {
			// The result depends only on whether deleteDirectory throws.
			boolean b=true;
			try{
				String folder = params[0];
				File dir = new File(folderPath, folder);
				FileUtils.IO.deleteDirectory(dir);
			}catch(Exception e){
				b = false;
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				showToast(getString(R.string.delete_folder_success));
				removeData(selectedPosition);
			}
			else
				showToast(getString(R.string.error_delete_folder));
		}

		@Override
		protected void onPreExecute() {
			showToast(getString(R.string.deleting_folder));
		}
	}
	private class RenameFolder extends AsyncTask<String,String,Boolean>{	
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result=false;
			String folder = params[0];
			String destFolder = params[1];
			File toRename = new File(folderPath, folder);
			File RenameTo = new File(folderPath, destFolder);
			// The rename stays inside folderPath. publishProgress passes the new name to
			// onProgressUpdate on the UI thread.
			if(toRename.renameTo(RenameTo)){
				result=true;
				publishProgress(destFolder);
			}
			return result;
		}
		@Override
		protected void onProgressUpdate(String... s) {
			// Writes the new name into the cached entry at selectedPosition, so the row updates
			// without a reload.
			folders.get(selectedPosition).title=s[0];
			adapter.notifyDataSetChanged();		
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if(!result)
				showError(getString(R.string.error_rename_folder));
		}
		@Override
		protected void onPreExecute() {
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==0){
			if(resultCode==RESULT_OK){
				// FolderSelector returns the picked path in the intent's action. Reopening
				// unhideMenu with unhidePath non-null offers that path as the default.
				unhidePath=data.getAction();
				unhideMenu();
			}
		}
	}
	private void showNoFoldersView(){
		if(noFolders==null){
			// The stub is inflated only once; later calls reuse the inflated view and just toggle
			// its visibility.
			noFolders = ((ViewStub)findViewById(R.id.no_folders_stub)).inflate();
			ArrowView ar = (ArrowView) noFolders.findViewById(R.id.arrowView);
			ar.setContent(getString(R.string.press_here_to_create_a_new_folder));
			ar.setArrowPosition(ArrowView.ARROW_TOP_RIGHT);
			ar.setContentGravity(Gravity.LEFT);
			noFolders.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(),Help.class));
				}
			});
			
		}
		noFolders.setVisibility(View.VISIBLE);
	}
	private void hideNoFoldersView(){
		if(noFolders!=null)
			noFolders.setVisibility(View.GONE);
	}
	@Override
	public void onResume(){
		super.onResume();
		// Reloading on each resume picks up changes made in the child browsers or in other
		// screens.
		loadData();
	}
	/*
	 * =========================================================
	 *                 OPTIONS MENU CODE STARTS HERE
	 * ==========================================================
	 */


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.generic_parent, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.createFolder:
			create_folder_popup();
			break;
		case R.id.sortBy:
			// The dialog opens with choice 0 preselected. The chosen order is saved to prefs and
			// then applied to the list already loaded.
			MyDialogs.showFolderSortDialog(this, 0, new MyDialogs.OnSortListener() {
				@Override
				public void onSort(int sortType) {
					prefs.setFolderSortOrder(sortType);
					sortFiles(sortType);
				}
			});
			break;
			/*
			 *GENERAL OPTIONS 
			 */
		case android.R.id.home:
			Intent i = new Intent(getApplicationContext(),Vault.class);
			// CLEAR_TOP goes back to an existing Vault instance and drops the activities above it.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.menu_help:
			startActivity(new Intent(this,Help.class));
			break;
		case R.id.details:
			Calculator.startCalculationForParent(this, folderPath);
			break;
		case R.id.settings:
			startActivity(new Intent(this,Settings.class));
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	private void sortFiles(int sortOrder){
		try{
			// FolderUtil.sort returns the list that replaces folders. If it throws, the current
			// order stays.
			folders=FolderUtil.sort(folders, sortOrder);			
			adapter.notifyDataSetChanged();
			
		}catch(Exception e){}
	}
	public void create_folder_popup() {
		MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {			
			@Override
			public void onSelected(String folderName) {				
				// mkdirs returns false if the folder already exists, so an existing name shows the
				// error toast.
				if(new File(folderPath,folderName).mkdirs()){
					showToast(getString(R.string.folder_created));
					folders.add(new Folder(new File(folderPath,folderName)));
					adapter.notifyDataSetChanged();
					lv.setVisibility(View.VISIBLE);
					hideNoFoldersView();
				}else{
					showToast(getString(R.string.error_create_folder));
				}
			}
			
			@Override
			public void onDismissed() {				
			}
			
			@Override
			public void onCancelled() {				
			}
		});
	}
	
	private void scanAllMedia(){
		// Hands the media rescan off to PrefManager.scanMedia.
		prefs.scanMedia();
	}

	static class ViewHolder {
		TextView title;
		TextView sub;
	}
}
