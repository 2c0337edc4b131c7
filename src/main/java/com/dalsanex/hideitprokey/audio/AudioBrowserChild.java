/*
 * Lists the audio files in one subfolder of the app's audio folder and lets the user play, share,
 * rename, unhide, move or delete them. Every onResume starts LoadData, which reads the folder's
 * file names in the background, sorts them by the saved order and swaps in the videoFiles list
 * that MyAdapter draws. Single-file actions come from a long-press popup that stores the row in
 * both selectedFile and selectedFiles. Bulk actions use a multi-select mode whose bottom buttons
 * act on selectedFiles, a list of row positions. The unhide, delete and move tasks resolve those
 * positions against videoFiles in the background, and each ends by leaving multi-select and
 * reloading the list.
 */
package com.dalsanex.hideitprokey.audio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.dalsanex.hideitprokey.objects.VideoFile;
import com.dalsanex.hideitprokey.zzz.AdListener;
import com.dalsanex.internalhide.InternalHiderAudio;
import com.dalsanex.util.AnimUtils;
import com.dalsanex.util.Calculator;
import com.dalsanex.util.MyDialogs;

import java.io.File;
import java.util.ArrayList;

/**
 * prefs is not declared here, so it comes from the LogoutActivity chain; it supplies the ad
 * switch, the audio root folder, the sort order and the media scan.
 */
public class AudioBrowserChild extends LogoutActivity {
	private static final int DO_NOT_LOCK = 100;
	/**
	 * One dialog shared by the unhide, delete and move tasks; it is built on first use and reused
	 * afterwards.
	 */
	ProgressDialog pDialog;
	int progress;
	/**
	 * Replaced as a whole by LoadData and by a re-sort. The adapter reads this field directly, so
	 * each replacement must be followed by notifyDataSetChanged.
	 */
	private ArrayList<VideoFile> videoFiles = new ArrayList<VideoFile>();
	private Button unhide, move, delete, selectAll;
	/**
	 * unhidePath stays null until the first unhide and is then remembered for later unhides.
	 * currentFolder is the subfolder name under audioFolder, taken from the launching intent.
	 */
	private String unhidePath, audioFolder, currentFolder;
	/**
	 * Set by a plain tap and by a long-press; play, share and rename read it.
	 */
	private VideoFile selectedFile;
	int itemNo = 0;
	private AdapterView lv;
	private MyAdapter adapter;

	/**
	 * The bottom button bar. It stays null until setupBottomButtons inflates it, and it is only
	 * animated after that has run.
	 */
	private LinearLayout ll;
	private View noFolders;
	private ProgressBar pBar;
	/**
	 * Built on first use, so each animation gets its listener only once.
	 */
	private Animation slideDown, slideUp;

	/**
	 * True from enterMarkMultiple until exitMarkMultiple. It decides whether a tap toggles a row
	 * or plays it, and whether rows show their check mark.
	 */
	private boolean markMultiple = false;
	/**
	 * Holds row positions into videoFiles, not files. Every bulk task reloads videoFiles when it
	 * finishes, a re-sort moves the positions with their files, and the selection is cleared on
	 * entering or leaving multi-select.
	 */
	private ArrayList<Integer> selectedFiles = new ArrayList<Integer>();
	private Resources resources;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		resources = getResources();
		setContentView(R.layout.audio_browser_child);

		// Any Exception or Error while inflating the ad view is swallowed, so a missing ad view
		// does not stop onCreate.
		if (prefs.showAds()) {
			try {
				ViewStub stub = (ViewStub) findViewById(R.id.mobclix_stub);
				View inflated = stub.inflate();
				MobclixMMABannerXLAdView adview = (MobclixMMABannerXLAdView) inflated
						.findViewById(R.id.ad);
				adview.addMobclixAdViewListener(new AdListener());
			} catch (Exception | Error e) {
			}
		}

		// The intent must carry extras, because getExtras() returns null when there are none and
		// this line would then throw.
		currentFolder = getIntent().getExtras().getString("directory");
		audioFolder = prefs.getMyAudio();
		// The list starts empty here; the first onResume fills it through LoadData.
		setupViews();
	}

	/**
	 * This method sets up the views for UI
	 */
	private void setupViews() {
		setTitle(currentFolder);
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		lv = (ListView) findViewById(R.id.list);
		adapter = new MyAdapter(this);
		lv.setAdapter(adapter);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// In multi-select mode a tap toggles the row. The index is looked up first because
				// remove(int) removes by index, not by value. For example, with selectedFiles [4,
				// 2], tapping row 2 finds index 1 and removes it, leaving [4].
				if (markMultiple) {
					if (selectedFiles.contains(position)) {
						int index = selectedFiles.lastIndexOf(position);
						selectedFiles.remove(index);
					} else
						selectedFiles.add(position);
					// selectAll is non-null here, because markMultiple only becomes true through
					// the menu path, which calls setupBottomButtons first.
					updateButtons();
					adapter.notifyDataSetChanged();
				} else {
					selectedFile = videoFiles.get(position);
					startAudioPlayer();
				}

			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// A long-press replaces any marked rows, even in multi-select mode, with this
				// single row. This matters because the popup's unhide and delete read
				// selectedFiles.
				selectedFile = videoFiles.get(position);
				selectedFiles.clear();
				selectedFiles.add(position);
				showOptionsPopup();

				return true;
			}
		});
	}

	/**
	 * This method displays the "no files" view if there are no files
	 */
	private void showNoFilesView() {
		// A ViewStub can inflate only once, so the inflated view is cached and later calls only
		// change its visibility.
		if (noFolders == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.no_folders_stub);
			noFolders = stub.inflate();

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

	/**
	 * This method hides the "no files" view
	 */
	private void hideNoFilesView() {
		if (noFolders != null) {
			noFolders.setVisibility(View.GONE);
		}
	}

	/**
	 * The file Uri always carries the type audio/mp3, whatever the file's extension, and is
	 * wrapped in a chooser so the user picks the player.
	 */
	public void startAudioPlayer() {
		Intent i = new Intent(Intent.ACTION_VIEW);
		File file = new File(selectedFile.filePath);
		Uri uri = Uri.fromFile(file);
		i.setDataAndType(uri, "audio/mp3");
		// onActivityResult acts only on code 0, so the player's result is ignored.
		startActivityForResult(Intent.createChooser(i, "Select a Player"), DO_NOT_LOCK);
	}

	/**
	 * This method displays a context popup for the selected file
	 * 
	 */
	private void showOptionsPopup() {
		MyDialogs.ContextDialog.showAudioOptionsPopup(this, new MyDialogs.ContextDialog.AudioOptionsListener() {

			@Override
			public void onUnhideClicked() {
				unhideMenu();
			}

			// Sharing sends only selectedFile, not the marked rows.
			@Override
			public void onShareClicked() {
				Uri uri = Uri.fromFile(new File(selectedFile.filePath));
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("audio/mp3");
				i.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(i, "Send"));
			}

			@Override
			public void onRenameClicked() {
				renamePopup();
			}

			@Override
			public void onPlayClicked() {
				startAudioPlayer();
			}

			@Override
			public void onDeleteClicked() {
				confirmDialog();
			}
		});
	}

	/**
	 * Every reload goes through here, and each call starts a new LoadData.
	 */
	private void setupDirStr() {
		new LoadData().execute();
	}

	/**
	 * This method displays a popup to choose name for the renamed file
	 */
	private void renamePopup() {
		MyDialogs.showRenameDialog(this, selectedFile.title,
				new MyDialogs.OnSelectionListener() {

					@Override
					public void onSelected(String newFileName) {
						// A null or empty name ends the rename without starting a task.
						if (newFileName == null || newFileName.equals(""))
							return;
						new renameFile().execute(newFileName);
					}

					@Override
					public void onDismissed() {
					}

					@Override
					public void onCancelled() {
					}
				});
	}

	/**
	 * This method helps user to select the unhidden files destination
	 */
	private void unhideMenu() {
		// On first use the default destination is the external storage root plus the folder name;
		// with currentFolder "Songs" it is the root followed by "/Songs".
		if (unhidePath == null)
			unhidePath = Environment.getExternalStorageDirectory() + "/"
					+ currentFolder;
		// Cancelling opens FolderSelector with request code 0. Its result comes back through
		// onActivityResult, which reopens this dialog with the chosen path.
		MyDialogs.unhideDialog(this, unhidePath, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String folderName) {
				unhidePath = folderName;
				new UnHideFiles().execute();
			}

			@Override
			public void onDismissed() {
			}

			@Override
			public void onCancelled() {
				startActivityForResult(new Intent(getApplicationContext(),
						FolderSelector.class), 0);
			}
		});
	}

	/**
	 * This displays a progress dialog
	 * 
	 * @param msg
	 *            Message to show
	 */
	private void showProgressDialog(final String msg) {
		// The dialog is reused. Its progress and max are reset so each task sets its own max, and
		// any exception while building or showing it is swallowed.
		try {
			if (pDialog == null) {
				pDialog = new ProgressDialog(this);
				pDialog.setMessage("Processing request");
				pDialog.setCancelable(false);
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			}
			pDialog.setProgress(0);
			pDialog.setMax(0);
			pDialog.setMessage(msg);

			pDialog.show();
		} catch (Exception e) {
		}
	}

	/**
	 * This method hides the progress dialog
	 */
	private void hideProgressDialog() {
		if (pDialog != null)
			pDialog.dismiss();
	}

	/**
	 * This method displays a dialog to confirm deletion of the files
	 */
	private void confirmDialog() {
		MyDialogs.deleteConfirmDialog(this, new MyDialogs.OnDeleteConfirmedListener() {

			@Override
			public void onConfirmed() {
				// DeleteFiles ignores this argument; it deletes whatever rows selectedFiles holds.
				new DeleteFiles().execute("");
			}
		});
	}

	/**
	 * Opens a dialog for creating a new folder
	 * 
	 */
	private void create_folder_popup() {
		MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String folderName) {
				// File.mkdirs returns false when the folder already exists as well as on failure,
				// so both show the error toast. Every outcome of this dialog returns to the move
				// dialog.
				if (new File(audioFolder, folderName).mkdirs())
					showToast("Folder created");
				else
					showToast("Error Occured while creating the folder");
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
		});
	}

	/**
	 * Helps user to select the folder for moving files
	 * 
	 */
	private void show_folders_popup() {
		MyDialogs.showFoldersDialog(this, audioFolder, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String folderName) {
				// The trimmed name is compared with currentFolder, but the untrimmed name is what
				// goes to MoveFiles. Cancelling, the "Create Folder" button, leads to
				// create_folder_popup, which in turn reopens this dialog.
				if (!folderName.trim().equals(currentFolder))
					new MoveFiles().execute(folderName);
				else
					showToast("You are moving to the same folder");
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
		// Hands the current list to the platform to keep across a configuration change.
		return videoFiles;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the FolderSelector result is handled. The chosen path arrives as the result
		// intent's action string, and unhideMenu is reopened with it preselected.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			unhidePath = data.getAction();
			unhideMenu();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads after every return to this screen, including from the player, the add screen and
		// settings.
		setupDirStr();
	}

	/**
	 * This method exits multiple file selection
	 */
	private void exitMarkMultiple() {
		// markMultiple drops at once so taps play files again. Clearing the selection, hiding the
		// bar and restoring the title wait for the slide-out to end. The title is set last so it
		// replaces the count title set by updateButtons.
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
	}

	/**
	 * This method enters multiple file selection
	 */
	@SuppressWarnings("deprecation")
	private void enterMarkMultiple() {
		// The selection is cleared and the mode is switched at once. The bar is shown and the
		// title changed only when the slide-in ends.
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
					getActionBarHelper().setTitle("Select Files");
				}
			});
		}
		ll.startAnimation(slideUp);
		selectedFiles.clear();
		markMultiple = true;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Updates the buttons to latest counts etc.
	 */
	private void updateButtons() {
		int size = selectedFiles.size();
		StringBuilder title = new StringBuilder();
		// With 0 marked rows the title is the select_files string. With 3 rows it becomes "3 "
		// followed by the files_selected string.
		switch (size) {
		case 0:
			title.append(getString(R.string.select_files));
			break;
		default:
			title.append(size).append(" ")
					.append(getString(R.string.files_selected));
			break;
		}
		// If the action bar helper throws, the activity title is used instead.
		try {
			getActionBarHelper().setTitle(title.toString());
		} catch (Exception e) {
			setTitle(title.toString());
			e.printStackTrace();
		}
		// With every row marked the button offers "None", otherwise "All". An empty folder with no
		// marks also shows "None", since 0 equals 0.
		if (size == videoFiles.size()) {
			selectAll.setText("None");
			selectAll.setCompoundDrawablesWithIntrinsicBounds(null,
					ActionBarHelper.getDrawableFromAttr(this, R.attr.ic_action_selectall), null,
					null);
		} else {
			selectAll.setText("All");
			selectAll.setCompoundDrawablesWithIntrinsicBounds(null,
					ActionBarHelper.getDrawableFromAttr(this, R.attr.ic_action_list), null,
					null);
		}
	}

	/**
	 * Setup all buttons which appear on the bottom
	 */
	private void setupBottomButtons() {
		// The bar is inflated only once; a second inflate of the same stub is never attempted.
		if (unhide == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.viewStub1);
			View inflated = stub.inflate();

			ll = (LinearLayout) inflated.findViewById(R.id.LinearLayout01);
			unhide = (Button) inflated.findViewById(R.id.button1);
			move = (Button) inflated.findViewById(R.id.button2);
			delete = (Button) inflated.findViewById(R.id.button3);
			selectAll = (Button) inflated.findViewById(R.id.button4);

			selectAll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the selection when every row is marked, and otherwise marks rows 0 to
					// size-1 in order. For example, 5 rows with 2 marked become [0, 1, 2, 3, 4].
					if (selectedFiles.size() == videoFiles.size()) {
						selectedFiles.clear();
					} else {
						int size = videoFiles.size();
						selectedFiles.clear();

						for (int i = 0; i < size; i++)
							selectedFiles.add(i);
					}
					updateButtons();
					adapter.notifyDataSetChanged();
				}
			});

			move.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Move, unhide and delete each need at least one marked row and otherwise only
					// show a toast.
					if (selectedFiles.size() > 0) {
						show_folders_popup();
					} else
						showToast(getString(R.string.thumbview_select_at_least_one_file));
				}
			});

			unhide.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (selectedFiles.size() > 0) {
						unhideMenu();
					} else
						showToast(getString(R.string.thumbview_select_at_least_one_file));
				}
			});

			delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (selectedFiles.size() > 0) {
						confirmDialog();
					} else
						showToast(getString(R.string.thumbview_select_at_least_one_file));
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The toggle item's title follows the current mode.
		MenuItem item = menu.findItem(R.id.markMultiple);
		if (item != null) {
			if (markMultiple)
				item.setTitle(resources.getString(R.string.menu_exitMarkMultiple));
			else
				item.setTitle(resources.getString(R.string.menu_markMultiple));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Returns to the audio folder list, and CLEAR_TOP drops the activities stacked above
			// it.
			Intent x = new Intent(getApplicationContext(),
					GenericFolderActivity.class);
			x.putExtra("folderType", GenericFolderActivity.AUDIO_FOLDER);
			x.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(x);
			break;
		case R.id.markMultiple:
			// Must run before the toggle so that ll and the buttons exist for the animations and
			// updateButtons.
			setupBottomButtons();
			if (markMultiple)
				exitMarkMultiple();
			else
				enterMarkMultiple();
			break;
		case R.id.sortBy:
			MyDialogs.showFilesSortDialog(this, prefs.getAudioSortOrder(),
					new MyDialogs.OnSortListener() {

						@Override
						public void onSort(int sortType) {
							try {
								prefs.setAudioSortOrder(sortType);
								// The marked positions move with their files.
								ArrayList<VideoFile> marked = new ArrayList<VideoFile>();
								if (markMultiple)
									for (int p : selectedFiles)
										marked.add(videoFiles.get(p));
								// Any exception here is swallowed, so videoFiles and selectedFiles
								// may be left as they were part-way through.
								videoFiles = VideoFileSort.sort(videoFiles,
										sortType);
								selectedFiles.clear();
								// Positions are rebuilt from the remembered files. For example, if
								// row 0 held file B and the sort puts B third, selectedFiles
								// becomes [2].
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
			// Files added there appear on return, because onResume reloads the list.
			Intent i = new Intent(getApplicationContext(),
					InternalHiderAudio.class);
			i.putExtra("type", InternalHiderAudio.TYPE_AUDIO);
			i.putExtra("folder", currentFolder);
			startActivity(i);
			break;
		case R.id.details:
			Calculator.startCalculation(this,
					new File(audioFolder, currentFolder).getAbsolutePath());
			break;
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			break;
		default:
			break;
		}
		// Every item, including unmatched ids, reports the event as handled.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In multi-select mode Back leaves the mode instead of closing the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && markMultiple) {
			exitMarkMultiple();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds the file list off the UI thread and installs it on the UI thread, with the progress
	 * bar shown meanwhile.
	 */
	private class LoadData extends
			AsyncTask<Void, Void, ArrayList<VideoFile>> {

		@Override
		protected ArrayList<VideoFile> doInBackground(Void... voids) {
			ArrayList<VideoFile> vFiles = new ArrayList<VideoFile>();
			try {
				File f = new File(audioFolder, currentFolder);
				if (f == null)
					return vFiles;
				String[] files = f
						.list(FileUtils.Filters.nonHiddenFileNameFilter());
				if (files != null) {
					int totalFiles = files.length;
					if (totalFiles > 0) {
						for (int i = 0; i < totalFiles; i++) {
							vFiles.add(new VideoFile(new File(f, files[i])));
						}

						vFiles = VideoFileSort.sort(vFiles,
								prefs.getAudioSortOrder());
					}
				}
				return vFiles;
			} catch (Exception e) {
				// On any exception the list built so far is returned, so onPostExecute never gets
				// null.
				return vFiles;
			}
		}

		@Override
		protected void onPreExecute() {
			pBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<VideoFile> vFile) {
			// Only the list is replaced here; selectedFiles is left as it is.
			videoFiles = vFile;
			lv.setVisibility(View.INVISIBLE);
			adapter.notifyDataSetChanged();
			lv.setVisibility(View.VISIBLE);
			// An empty result shows the "no files" view with its help button.
			if (vFile.size() > 0)
				hideNoFilesView();
			else
				showNoFilesView();
			pBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Renames selectedFile inside the current folder to exactly the typed name. It refuses when a
	 * file with that name already exists.
	 */
	private class renameFile extends AsyncTask<String, String, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean success;
			String dest = params[0];
			File toRename = new File(selectedFile.filePath);
			File target = new File(audioFolder + "/" + currentFolder + "/"
					+ dest);
			if (target.exists())
				success = false;
			else {
				// File.renameTo reports failure by returning false rather than throwing.
				success = toRename.renameTo(target);
				if (success)
					publishProgress(target.getAbsolutePath());
			}
			return success;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread and updates selectedFile in place, so the row refreshes in
			// onPostExecute without a reload.
			selectedFile.reloadFile(new File(values[0]));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				adapter.notifyDataSetChanged();
				showToast("File Successfully Renamed");
			} else {
				showError("Error occured while Renaming the file");
			}
		}

		@Override
		protected void onPreExecute() {
			showToast("Renaming File");
		}

	}

	/**
	 * Moves each marked file into unhidePath under its own file name and reports whether any move
	 * failed.
	 */
	private class UnHideFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog("Unhiding files... Please wait");
			pDialog.setProgress(0);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Any file that is not moved sets the flag. An empty selection reports an error.
			boolean error = selectedFiles.isEmpty();
			int totalFiles = selectedFiles.size();
			pDialog.setMax(totalFiles);

			for (int i = 0; i < totalFiles; i++) {
				VideoFile vFile = videoFiles.get(selectedFiles.get(i));
				String fileName = vFile.fileName;
				File oldFile = new File(vFile.filePath);
				File newDir = new File(unhidePath);
				// The destination is created before each move, and the result of mkdirs is not
				// checked here.
				newDir.mkdirs();
				File newFile = new File(unhidePath, fileName);
				boolean b = FileUtils.IO.renameFile(oldFile, newFile, false);
				if (b) {
					publishProgress(i);
				} else {
					error = true;
				}
			}

			return error;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean error) {
			hideProgressDialog();
			if (error) {
				showToast(resources.getString(R.string.error_unhide));
			} else {
				showToast(resources.getString(R.string.success_unhide));
			}

			// The list is reloaded after every unhide, so the moved files drop out of it.
			prefs.scanMedia();
			if (markMultiple)
				exitMarkMultiple();
			setupDirStr();
		}

	}

	/**
	 * Deletes each marked file and reports whether any deletion failed.
	 */
	private class DeleteFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog("Deleting Files... Please wait");
			pDialog.setProgress(0);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// As with unhide, any file that is not deleted sets the flag, and an empty selection
			// reports an error.
			boolean error = selectedFiles.isEmpty();
			int totalFiles = selectedFiles.size();
			pDialog.setMax(totalFiles);

			for (int i = 0; i < totalFiles; i++) {

				VideoFile vFile = videoFiles.get(selectedFiles.get(i));
				File delFile = new File(vFile.filePath);
				// File.delete returns false rather than throwing, for example when the file is
				// already gone.
				boolean result = delFile.delete();
				if (result) {
					publishProgress(i);
				} else {
					error = true;
				}
			}

			return error;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean error) {
			if (error) {
				showToast(resources.getString(R.string.error_delete));
			} else {
				showToast(resources.getString(R.string.success_delete));
			}
			hideProgressDialog();
			if (markMultiple)
				exitMarkMultiple();

			setupDirStr();
		}
	}

	/**
	 * Moves each marked file to audioFolder/moveToDir under the same file name.
	 */
	private class MoveFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showProgressDialog("Moving Videos");
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String moveToDir = params[0];
			File from, to;

			int size = selectedFiles.size();
			pDialog.setMax(size);

			for (int i = 0; i < size; i++) {
				try {
					pDialog.setProgress(i);

					VideoFile vFile = videoFiles.get(selectedFiles.get(i));
					String filename = vFile.fileName;
					from = new File(vFile.filePath);
					to = new File(audioFolder, moveToDir + "/" + filename);
					// The rename result is ignored and per-file exceptions are swallowed. The task
					// always returns null, so no success or failure is reported to the user.
					FileUtils.IO.renameFile(from, to, false);
				} catch (Exception e) {
				}
			}

			return null;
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

	/**
	 * Caches a row's views so getView does not search for them again on recycled rows; cb is the
	 * check-mark image.
	 */
	static class ViewHolder {
		ImageView iv, cb;
		TextView title, fileSize;
	}

	/**
	 * Reads the activity's videoFiles and selectedFiles fields directly rather than keeping its
	 * own copy.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Activity activity) {
			// Cache the LayoutInflater to avoid asking for a new one each time.
			mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * The number of items in the list is determined by the number of
		 * audio files in the current folder.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		@Override
		public int getCount() {
			return videoFiles.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the file; the code here fetches the file through
			// videoFiles.get(position).
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// A recycled row already has its holder in its tag, so a new row is inflated only when
			// none is passed in.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.audio_browser_child_listview, parent, false);
				holder = new ViewHolder();
				holder.iv = (ImageView) convertView
						.findViewById(R.id.ImageView01);
				holder.title = (TextView) convertView.findViewById(R.id.fileName);
				holder.cb = (ImageView) convertView.findViewById(R.id.imageView1);
				holder.fileSize = (TextView) convertView
						.findViewById(R.id.fileSize);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			VideoFile file = videoFiles.get(position);
			holder.title.setText(file.title);
			holder.fileSize.setText(file.sizeStr);

			// The check mark shows only in multi-select mode and only for marked positions. The
			// GONE branch clears marks left on recycled rows.
			if (markMultiple && selectedFiles.contains(position)) {
				holder.cb.setVisibility(View.VISIBLE);
			} else {
				holder.cb.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
