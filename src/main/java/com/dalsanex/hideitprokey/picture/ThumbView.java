/*
 * Shows the pictures in one folder as a thumbnail grid and lets the user open, select, unhide,
 * move, rename or delete them. onResume starts LoadData, which lists and sorts the folder off the
 * UI thread and fills filesList. The adapter draws from filesList and selectedFiles, and
 * ThumbnailThread then queues every picture without a file in .thumbs for CreateThumbnail.
 * Selections are grid positions in selectedFiles, so each operation reaches a file name through
 * filesList and ends with reloadData. Mark-multiple mode shows a bottom button bar and makes taps
 * toggle selection instead of opening the gallery.
 */
package com.dalsanex.hideitprokey.picture;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.util.Log;
import android.view.Display;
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
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.actionbar.ActionBarHelper;
import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.dalsanex.arrowview.ArrowView;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitpro.encodelib.HIPEncoder;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.hideitprokey.misc.Help;
import com.dalsanex.hideitprokey.objects.SingleTon;
import com.dalsanex.hideitprokey.zzz.AdListener;
import com.dalsanex.internalhide.InternalHider;
import com.dalsanex.util.AnimUtils;
import com.dalsanex.util.Calculator;
import com.dalsanex.util.MemoryCache;
import com.dalsanex.util.MyDialogs;
import com.dalsanex.util.ThumbUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity to view the hidden pictures inside a folder as a thumbnail grid
 */

public class ThumbView extends LogoutActivity {
	/**
	 * Root pictures folder from prefs; move targets and newly created folders are resolved under
	 * it.
	 */
	private String myPictures;
	private Resources r;
	/**
	 * Listed files in the current sort order; filesList holds their names at the same indices, and
	 * showSortDialog re-sorts this array without listing the folder again.
	 */
	private File[] files;
	private GridView grid;
	private String currentDir;
	/**
	 * Index last tapped in the context menu's single-choice list; it is not reset, so the next
	 * menu opens with the previous choice preselected.
	 */
	int opt;
	/**
	 * Starts empty so getCount returns 0 before the first load and LoadData's length check forces
	 * a sort.
	 */
	private String[] filesList = new String[] {};
	/**
	 * Grid positions into filesList, not names, so they go stale whenever filesList changes;
	 * reloadData clears them for that reason.
	 */
	private ArrayList<Integer> selectedFiles = new ArrayList<Integer>();
	private ContentResolver cr;
	private ImagesAdapter adapter;
	/**
	 * Ends with a slash so thumbPath plus a stored name is a thumbnail file path without a
	 * separator.
	 */
	private String thumbPath;
	private Integer sortOrder;
	private Button unhide, move, delete, selectAll;
	private ProgressDialog pDialog;
	/**
	 * tempPath is the destination last chosen in FolderSelector; while it is null, unhideMenu
	 * builds a default destination.
	 */
	private String path, tempPath;
	private ProgressBar pBar;
	private LinearLayout ll;
	/**
	 * Names without a thumbnail; written by the ThumbnailThread worker and read on the UI thread
	 * by startThumbCreator.
	 */
	private ArrayList<String> toProcess;

	/**
	 * Set in CreateThumbnail.onPreExecute to the shorter screen side; thumbnails are made a
	 * quarter of that wide.
	 */
	private int ScreenWidth, ScreenHeight;
	boolean markMultiple = false;
	private boolean useCustomDPIFix;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		cr = getContentResolver();
		sortOrder = prefs.getPicturesSortOrder();

		r = getResources();

		setContentView(R.layout.thumb_view_large);

		// Any Exception or Error from the ad SDK is swallowed so the grid still opens when the
		// banner cannot load.
		if (prefs.showAds()) {
			try {
				ViewStub stub = (ViewStub) findViewById(R.id.mobclix_stub);
				View createdView = stub.inflate();
				MobclixMMABannerXLAdView adview = (MobclixMMABannerXLAdView) createdView
						.findViewById(R.id.ad);
				adview.addMobclixAdViewListener(new AdListener());
			} catch (Exception e) {
			} catch (Error e) {
			}
		}

		myPictures = prefs.getMyPictures();
		// Folder to show, passed by the caller as the "directory" extra.
		path = getIntent().getStringExtra("directory");

		File dir = new File(path);
		if (dir == null) {
			finish();
		} else {
			currentDir = dir.getName();
			thumbPath = path + "/.thumbs/";
			setupViews();
			Object data = getLastNonConfigurationInstance();

			if (data != null) {
				RetainData d = (RetainData) data;
				files = d.files;
				filesList = d.filesList;
				// enterMarkMultiple runs first because it inflates the button bar that updateUI
				// touches; the restored list then replaces the empty one and is redrawn.
				if (d.selectedFiles.size() > 0) {
					enterMarkMultiple();
					selectedFiles = d.selectedFiles;
					updateUI();
				}
			}
		}

	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {

		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Checks on a minimum-priority background thread which pictures lack a file in .thumbs,
	 * creating that folder first. Only when at least one is missing does it move to the UI thread,
	 * where the dialog and AsyncTask must start. Example: 10 pictures with 7 thumbnails gives
	 * toProcess of 3 and a dialog maximum of 3.
	 */
	private void ThumbnailThread() {
		Thread t = new Thread() {

			@Override
			public void run() {
				toProcess = new ArrayList<String>();
				File f;
				File thumbDir = new File(path, ".thumbs");
				if (!thumbDir.exists()) {
					thumbDir.mkdirs();
				}
				int length = filesList.length;
				for (int i = 0; i < length; i++) {
					try {

						f = new File(thumbPath, filesList[i]);
						// isFile is false both when the thumbnail is missing and when the name is
						// a directory.
						if (!f.isFile()) {
							toProcess.add(filesList[i]);
						}

					} catch (Exception e) {
					}

				}
				if (toProcess.size() > 0) {
					runOnUiThread(startThumbCreator);
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	private Runnable startThumbCreator = new Runnable() {

		@Override
		public void run() {
			setThumbProgressDialog();
			new CreateThumbnail().execute(toProcess);
		}
	};

	/**
	 * Replaces pDialog with a new non-cancelable dialog sized to toProcess;
	 * CreateThumbnail.onPreExecute shows it, and showProgressDialog later reuses whatever pDialog
	 * holds.
	 */
	private void setThumbProgressDialog() {
		pDialog = new ProgressDialog(this);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setMessage("Creating thumbnails...Hold on...");
		pDialog.setMax(toProcess.size());
		pDialog.setCancelable(false);
	}

	private void setupViews() {
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		pBar.setVisibility(View.GONE);
		setTitle(currentDir);
		grid = (GridView) findViewById(R.id.thumb_view_grid);
		useCustomDPIFix = prefs.useCustomDPIFixInAlbums();
		// Must run after grid is found, since it sets the grid's column width, and before rows are
		// inflated, since getView reads colWidth.
		if (useCustomDPIFix) {
			useCustomDpiFix();
		}

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// In mark mode a tap toggles the position. remove(int) removes by index, so the
				// stored value's index is looked up first rather than passing position directly.
				if (markMultiple) {
					if (selectedFiles.contains(position)) {

						int index = selectedFiles.lastIndexOf(position);
						selectedFiles.remove(index);

					} else {
						selectedFiles.add(position);
					}
					updateUI();
				} else {
					// Outside mark mode the tap opens GalleryNew at that position. The position
					// goes as a string, and filesList is shared through SingleTon so the gallery
					// sees the same order as the grid.
					selectedFiles.clear();
					String pos = "" + position;
					Intent i = new Intent(getApplicationContext(), GalleryNew.class);
					i.putExtra("directory", path);
					i.putExtra("startFrom", pos);
					i.putExtra("sortOrder", sortOrder);
					SingleTon.filesList = filesList;
					startActivityForResult(i, 1);
				}

			}

		});

		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Outside mark mode the long-pressed item becomes the only selection, because
				// every context menu action reads selectedFiles.get(0).
				if (!markMultiple) {
					selectedFiles.clear();
					adapter.notifyDataSetChanged();
					selectedFiles.add(position);

					contextMenu();
				}
				// Consumed outside mark mode, so no tap follows. In mark mode the tap that follows
				// toggles the item.
				return !markMultiple;
			}
		});
		adapter = new ImagesAdapter(this);
		grid.setAdapter(adapter);
	}

	private void setupBottomButtons() {
		// The stub is inflated only once because inflating replaces it in the layout. The null
		// check on unhide marks that this has already happened.
		if (unhide == null) {
			View stub = ((ViewStub) findViewById(R.id.viewStub1)).inflate();

			ll = (LinearLayout) stub.findViewById(R.id.LinearLayout01);
			unhide = (Button) stub.findViewById(R.id.button1);
			move = (Button) stub.findViewById(R.id.button2);
			delete = (Button) stub.findViewById(R.id.button3);
			selectAll = (Button) stub.findViewById(R.id.button4);

			selectAll.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles between all and none. Example: 5 files with 2 selected becomes [0,
					// 1, 2, 3, 4]; pressing again with 5 selected clears the list.
					if (selectedFiles.size() == filesList.length) {
						selectedFiles.clear();
					} else {
						int size = filesList.length;
						selectedFiles.clear();
						for (int i = 0; i < size; i++) {
							selectedFiles.add(i);
						}
					}
					updateUI();

				}
			});
			move.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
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
						// Passes the last FolderSelector destination, or null so unhideMenu picks
						// its default.
						unhideMenu(tempPath);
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

	/**
	 * Redraws the grid so the overlays match the selection and shows the count in the title, for
	 * example 3 followed by the photos_selected text. selectAll must already exist, so this is
	 * only called after setupBottomButtons. When the count equals filesList.length, including 0 of
	 * 0, the button offers None instead of All.
	 */
	private void updateUI() {
		adapter.notifyDataSetChanged();
		int size = selectedFiles.size();

		StringBuilder str = new StringBuilder();
		switch (size) {
			case 0:
				str.append(getString(R.string.select_photos));
				break;
			default:
				str.append(size).append(getString(R.string.photos_selected));
				break;
		}

		try {
			getActionBarHelper().setTitle(str.toString());
		} catch (Exception e) {
			// When the action bar helper fails, the plain activity title is used instead.
			setTitle(str.toString());
			e.printStackTrace();
		}
		if (selectedFiles.size() == filesList.length) {
			selectAll.setText(R.string.None);
			selectAll.setCompoundDrawablesWithIntrinsicBounds(null, ActionBarHelper.getDrawableFromAttr(this,
					R.attr.ic_action_selectall), null, null);

		} else {
			selectAll.setText(R.string.All);
			selectAll.setCompoundDrawablesWithIntrinsicBounds(null, ActionBarHelper.getDrawableFromAttr(this,
					R.attr.ic_action_list), null, null);
		}
	}

	/**
	 * The six labels map to the cases of the OK handler in order, and opt carries the tapped index
	 * from the list to OK. Each action works on the first selected position.
	 */
	public void contextMenu() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] seq = { r.getString(R.string.thumbView_folder_pic), r.getString(R.string.Unhide),
				r.getString(R.string.Rename), getString(R.string.Move), getString(R.string.Details),
				r.getString(R.string.Delete) };

		builder.setSingleChoiceItems(seq, opt, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				opt = which;
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (opt) {
					case 0:
						// Case 0 writes the selected picture as the folder's .thumbnail file and
						// evicts the cached entry for that path, so the folder's new image is
						// loaded fresh.
						File f = new File(path, filesList[selectedFiles.get(0)]);
						ThumbUtils.createAndSaveThumbnailFullPath(f.getAbsolutePath(), 101, path
								+ "/.thumbnail");

						MemoryCache.removeEntry(new File(path, ".thumbnail").getAbsolutePath());
						showToast(R.string.thumbView_folderThumbChanged);
						break;
					case 1:
						unhideMenu(tempPath);
						break;
					case 2:
						renamePopup();
						break;
					case 3:
						show_folders_popup();
						break;
					case 4:
						showFileDetails();
						break;
					case 5:
						confirmDialog();
						break;
				}
			}

		});
		builder.setNegativeButton(r.getString(R.string.cancel), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog popup = builder.create();
		popup.show();
	}

	private void showFileDetails() {
		int pos = selectedFiles.get(0);
		Calculator.showFileDetails(path + "/" + filesList[pos], this);
	}

	/**
	 * With no destination chosen, files go to the external storage root plus this folder's name,
	 * for example a folder named Trip goes to external storage /Trip. Cancelling opens
	 * FolderSelector with request 0, and onActivityResult stores the choice and reopens this
	 * dialog.
	 */
	private void unhideMenu(String unhidePath) {
		if (unhidePath == null) {
			unhidePath = Environment.getExternalStorageDirectory() + "/" + currentDir;
		}
		MyDialogs.unhideDialog(this, unhidePath, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String message) {
				new UnHideFiles().execute(message);
			}

			@Override
			public void onCancelled() {
				startActivityForResult(new Intent(getApplicationContext(), FolderSelector.class), 0);
			}

			@Override
			public void onDismissed() {

			}
		});
	}

	public void confirmDialog() {
		MyDialogs.deleteConfirmDialog(this,
				"Delete " + selectedFiles.size() + " photos ?\n\nCaution:This action is irreversible",
				new MyDialogs.OnDeleteConfirmedListener() {

					@Override
					public void onConfirmed() {
						// The string argument is not read by DeleteFiles.
						new DeleteFiles().execute("");
					}
				});

	}

	/**
	 * The stored name is decoded for display and split into two parts. Only the first part is
	 * offered for editing, and the second is appended back unchanged before the name is encoded
	 * again.
	 */
	private void renamePopup() {
		String filename = HIPEncoder.decodeName(filesList[selectedFiles.get(0)]);
		final String[] name = FileUtils.IO.splitName(filename);

		MyDialogs.showRenameDialog(this, name[0], new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String message) {
				String newFileName = message;
				newFileName = newFileName.trim();

				// A blank entry after trimming does nothing. An existing target shows an error,
				// and a failed rename on disk gives no message.
				if (newFileName != null && newFileName.length() > 0) {
					if (name.length > 0) {
						newFileName = newFileName.concat(name[1]);
					}

					File newFile = new File(path, HIPEncoder.encodeName(newFileName));
					if (!newFile.exists()) {
						if (new File(path, filesList[selectedFiles.get(0)]).renameTo(newFile)) {
							// The thumbnail is renamed so it still matches its picture. files is
							// updated so a later sort keeps the new name, and filesList is changed
							// in place so the grid position stays the same.
							new File(thumbPath, filesList[selectedFiles.get(0)]).renameTo(new File(thumbPath,
									newFile.getName()));
							// files feeds the sort, so its entry takes the new name too.
							for (int i = 0; i < files.length; i++) {
								if (files[i].getName().equals(filesList[selectedFiles.get(0)])) {
									files[i] = newFile;
								}
							}
							filesList[selectedFiles.get(0)] = newFile.getName();
							showToast(R.string.rename_file_success);
						}
					} else {
						showError(R.string.error_rename_file);
					}
				}

			}

			@Override
			public void onCancelled() {
				// A cancelled rename drops the single selection that the long press made.
				selectedFiles.clear();
			}

			@Override
			public void onDismissed() {
			}

		});
	}

	/**
	 * Reuses an existing pDialog and resets its maximum and progress to 0. Each caller then sets
	 * the maximum to the selection count in its onPreExecute.
	 */
	private void showProgressDialog(String msg) {
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.please_wait));
			pDialog.setCancelable(false);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		}
		pDialog.setMax(0);
		pDialog.setProgress(0);
		if (msg != null) {
			pDialog.setMessage(msg);
		}
		pDialog.show();
	}

	/**
	 * Exceptions are swallowed, so a null pDialog or a dismissed window causes no failure.
	 */
	private void hideProgressDialog() {
		try {
			pDialog.dismiss();
		} catch (Exception e) {
		}
	}

	private void reloadData() {
		// Positions become stale once files leave the folder, so the selection is dropped before
		// relisting.
		selectedFiles.clear();
		new LoadData().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.thumb_view, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

			case android.R.id.home:
				// CLEAR_TOP returns to the existing PicsBrowserNew instance and finishes the
				// activities above it.
				Intent intent = new Intent(this, PicsBrowserNew.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			case R.id.markMultiple:
				if (markMultiple) {
					exitMarkMultiple();
				} else {
					enterMarkMultiple();

				}
				break;
			case R.id.sortBy:
				showSortDialog();
				break;
			case R.id.menu_help:
				startActivity(new Intent(this, Help.class));
				break;
			case R.id.menu_add:

				Intent i = new Intent(getApplicationContext(), InternalHider.class);
				i.putExtra("folder", currentDir);
				startActivity(i);
				break;
			case R.id.details:
				Calculator.startCalculation(this, path);
				break;
			case R.id.menu_slideshow:
				Intent slideshow = new Intent(this, Slideshow.class);
				slideshow.putExtra("picsPath", path);
				slideshow.putExtra("sortOrder", sortOrder);
				startActivity(slideshow);
				break;

		}
		// Every item also goes to the superclass, which may react to it.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Re-sorts the in-memory files and rebuilds filesList from them without listing the folder
	 * again, and saves the choice in prefs. A failure is swallowed and leaves the previous order.
	 */
	private void showSortDialog() {
		MyDialogs.showFilesSortDialog(this, sortOrder, new MyDialogs.OnSortListener() {

			@Override
			public void onSort(int sortType) {
				try {
					sortOrder = sortType;
					prefs.setPicturesSortOrder(sortOrder);
					files = FileUtils.Sort.sort(files, sortOrder);
					filesList = FileUtils.Calculate.getNameListFromFiles(files);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {

				}
			}
		});

	}

	/**
	 * Creates the folder under myPictures. In all three outcomes the folder list opens again, so
	 * the user goes back to choosing a move destination.
	 */
	private void create_folder_popup() {
		MyDialogs.createFolderDialog(this, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String path) {
				if (new File(myPictures, path).mkdirs()) {
					showToast(R.string.folder_created);
				} else {
					showError(R.string.error_create_folder);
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
	 * Choosing the current folder, compared by trimmed name, shows an error instead of moving. The
	 * dialog's create-folder button arrives as onCancelled.
	 */
	private void show_folders_popup() {

		MyDialogs.showFoldersDialog(this, myPictures, new MyDialogs.OnSelectionListener() {

			@Override
			public void onSelected(String movePath) {
				if (!movePath.trim().equals(currentDir.trim())) {
					new MoveImages().execute(movePath);
				} else {
					showError("You are moving to the same folder");
				}
			}

			@Override
			public void onCancelled() {
				create_folder_popup();
			}

			@Override
			public void onDismissed() {

			}
		}, getString(R.string.Move), getString(R.string.CreateFolder), getString(R.string.where_to));

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 0 (FolderSelector) is handled, and the chosen path comes back as the intent
		// action. The gallery's request 1 falls through, and onResume reloads the folder anyway.
		switch (requestCode) {
			case 0:
				if (resultCode == Activity.RESULT_OK) {
					tempPath = data.getAction();
					unhideMenu(tempPath);
				}
				break;

		}
	}

	private Animation slideUp, slideDown;

	/**
	 * The flag clears at once so taps open the gallery again. Clearing the selection and hiding
	 * the bar wait for the slide-down to end. The listener is built once and reused.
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
					ll.setVisibility(View.GONE);
					updateUI();
					// Set again because the updateUI call just before it overwrites the title with
					// the select_photos prompt.
					getActionBarHelper().setTitle(currentDir);
				}
			});
		}
		markMultiple = false;
		ll.startAnimation(slideDown);
		getActionBarHelper().setTitle(currentDir);

	}

	/**
	 * setupBottomButtons must run before the animation because it assigns ll. The bar becomes
	 * visible when the slide-up ends.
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
				}
			});
		}
		setupBottomButtons();
		ll.startAnimation(slideUp);
		markMultiple = true;
		updateUI();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in mark mode only leaves the mode, and the activity stays open.
		if (keyCode == KeyEvent.KEYCODE_BACK && markMultiple) {
			exitMarkMultiple();
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private View noFolders;

	/**
	 * The empty-folder view is inflated on first need and only toggled after that.
	 */
	private void showNoFilesView() {
		if (noFolders == null) {
			ViewStub stub = (ViewStub) findViewById(R.id.no_folders_stub);
			noFolders = stub.inflate();

			ArrowView ar = (ArrowView) noFolders.findViewById(R.id.arrowView);
			ar.setContent(getString(R.string.thumbview_no_pics_here));
			ar.setArrowPosition(ArrowView.ARROW_TOP_RIGHT);
			ar.setContentGravity(Gravity.LEFT);

			View button = noFolders.findViewById(R.id.button1);
			button.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(new Intent(getApplicationContext(), Help.class));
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

	@Override
	public void onResume() {
		super.onResume();
		// Relists on every return, so changes made by the gallery, the hider or a slideshow
		// appear.
		new LoadData().execute();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		RetainData r = new RetainData();
		r.files = files;
		r.selectedFiles = selectedFiles;
		r.filesList = filesList;
		return r;
	}

	public class RetainData {
		public File[] files;
		public ArrayList<Integer> selectedFiles;
		public String[] filesList;
	}

	public boolean mBusy = false;
	int itemNo = 0;

	/**
	 * The row count comes from filesList, and item and id are both the position, so callers work
	 * with positions only.
	 */
	private class ImagesAdapter extends BaseAdapter {
		private Activity activity;
		private LayoutInflater mInflater;
		public ImageLoader imageLoader;

		public ImagesAdapter(Activity hostActivity) {
			activity = hostActivity;
			mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(activity.getApplicationContext());
		}

		public int getCount() {
			return filesList.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their ViewHolder. The custom size is applied only when a row is
		 * inflated, so colWidth must already be set.
		 */
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder holder;
			if (row == null) {
				row = mInflater.inflate(R.layout.thumb_view_large_grid, parent, false);
				if (useCustomDPIFix) {

					row.setLayoutParams(new GridView.LayoutParams(colWidth, colWidth));
				}
				holder = new ViewHolder();
				holder.iv = (ImageView) row.findViewById(R.id.image);
				holder.overlayFrame = (FrameLayout) row.findViewById(R.id.overlayFrame);
				row.setTag(holder);
			} else {

				holder = (ViewHolder) row.getTag();
			}

			// The thumbnail is always looked up by stored name under thumbPath.
			imageLoader.DisplayImage(thumbPath + filesList[position], activity, holder.iv);

			if (markMultiple && selectedFiles.contains(position)) {
				holder.overlayFrame.setVisibility(View.VISIBLE);
			} else {
				holder.overlayFrame.setVisibility(View.GONE);
			}

			return row;
		}

	}

	static class ViewHolder {
		ImageView iv;
		FrameLayout overlayFrame;
	}

	/**
	 * Builds the missing thumbnails in the background. The screen size is read in onPreExecute,
	 * before doInBackground runs, so the width is ready. Example: a 720 by 1280 screen gives
	 * thumbnails 180 wide.
	 */
	public class CreateThumbnail extends AsyncTask<ArrayList<String>, Integer, String> {

		@Override
		protected String doInBackground(ArrayList<String>... params) {

			ArrayList<String> files = params[0];
			int length = files.size();

			for (int i = 0; i < length; i++) {

				ThumbUtils.createAndSaveThumbnail(path + "/" + files.get(i), ScreenWidth / 4, path
						+ "/.thumbs/");
				publishProgress(i);
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			try {
				pDialog.show();
			} catch (Exception e) {
			}

			Display d = getWindowManager().getDefaultDisplay();
			ScreenWidth = d.getWidth();
			ScreenHeight = d.getHeight();
			if (ScreenWidth > ScreenHeight) {
				ScreenWidth = ScreenHeight;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				pDialog.dismiss();
			} catch (Exception e) {
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Each finished thumbnail refreshes the grid so it appears without waiting for the
			// whole batch.
			adapter.notifyDataSetChanged();
			try {
				pDialog.setProgress(values[0]);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Moves each selected file out to the destination under its decoded name, creates the
	 * destination folder and registers the file with MediaStore so other apps can see it. The
	 * file's thumbnail is then deleted. A failure only sets the result to true, and the remaining
	 * files still go. selectedFiles and filesList are read from the background, while the
	 * non-cancelable dialog blocks further input.
	 */
	private class UnHideFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			int totalFiles = selectedFiles.size();
			boolean error = false;

			String unhidePath = params[0];
			for (int i = 0; i < totalFiles; i++) {
				publishProgress(i);
				String fileName = filesList[selectedFiles.get(i)];
				File oldFile = new File(path, fileName);
				new File(unhidePath).mkdirs();
				File newFile = new File(unhidePath, HIPEncoder.decodeName(fileName));
				if (FileUtils.IO.renameFile(oldFile, newFile, false)) {
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, newFile.getPath());
					values.put(MediaStore.Images.Media.TITLE, newFile.getName());
					cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					new File(thumbPath + "/" + fileName).delete();
				} else {
					error = true;
				}

			}
			return error;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(null);
			pDialog.setMax(selectedFiles.size());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean error) {
			hideProgressDialog();
			if (error) {
				showError(R.string.error_unhide);
			} else {
				showToast(R.string.success_unhide);
			}

			hideProgressDialog();
			// Mark mode is left before relisting, since the positions will no longer match.
			if (markMultiple) {
				exitMarkMultiple();
			}
			reloadData();
		}

	}

	/**
	 * Deletes each selected picture and deletes its thumbnail only when the picture itself was
	 * removed. The result is true if any deletion failed.
	 */
	private class DeleteFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			int totalFiles = selectedFiles.size();
			boolean error = false;
			for (int i = 0; i < totalFiles; i++) {
				publishProgress(i);
				if (new File(path, filesList[selectedFiles.get(i)]).delete()) {
					new File(thumbPath, filesList[selectedFiles.get(i)]).delete();
				} else {
					error = true;
				}

			}
			return error;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(null);
			pDialog.setMax(selectedFiles.size());
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			pDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Boolean error) {
			if (error) {
				showError(R.string.error_delete);
			} else {
				showToast(R.string.success_delete);
			}

			hideProgressDialog();
			if (markMultiple) {
				exitMarkMultiple();
			}
			reloadData();
		}

	}

	/**
	 * Lists and sorts the folder in the background and returns the names. It returns null to keep
	 * the current list when the new count matches a non-empty current one, and also when listing
	 * throws.
	 */
	private class LoadData extends AsyncTask<Void, Void, String[]> {

		@Override
		protected String[] doInBackground(Void... params) {
			String[] ss = null;
			try {
				files = new File(path).listFiles(FileUtils.Filters.nonHiddenFileFilter());

				// Example: 12 listed with 12 shown returns null, so the grid and the thumbnail
				// pass are skipped. 13 against 12, or any count against an empty list, re-sorts.
				if (!(filesList.length > 0 && filesList.length == files.length)) {
					files = FileUtils.Sort.sort(files, sortOrder);
					ss = FileUtils.Calculate.getNameListFromFiles(files);
				}
			} catch (Exception e) {
			}
			return ss;

		}

		@Override
		protected void onPreExecute() {
			// The progress bar appears only if loading lasts more than 1000 ms. onPostExecute sets
			// it to GONE, so the delayed check then does nothing.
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

		@Override
		protected void onPostExecute(String[] v) {
			pBar.setVisibility(View.GONE);
			if (v != null) {
				grid.setVisibility(View.INVISIBLE);
				filesList = v;
				adapter.notifyDataSetChanged();
				grid.setVisibility(View.VISIBLE);
				// The thumbnail pass starts only for a non-empty folder, and an empty one shows
				// the hint view instead.
				if (v.length > 0) {
					hideNoFilesView();
					ThumbnailThread();
				} else {
					showNoFilesView();
				}
			}
		}
	}

	/**
	 * Moves each selected picture to the chosen folder under myPictures, creating the target
	 * .thumbs folder first. The result is true if any picture failed to move.
	 */
	private class MoveImages extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {

			String moveToDir = params[0];
			int size = selectedFiles.size();
			boolean error = false;
			new File(myPictures, moveToDir + "/.thumbs").mkdirs();

			for (int i = 0; i < size; i++) {
				try {
					publishProgress(i);
					String filename = filesList[selectedFiles.get(i)];
					File from = new File(path, filename);
					File to = new File(myPictures, moveToDir + "/" + filename);
					// Names stay encoded. Each thumbnail moves with its picture, so it need not be
					// rebuilt. A per-file failure is noted and the rest still move.
					if (!FileUtils.IO.renameFile(from, to, false)) {
						error = true;
					}
					FileUtils.IO.renameFile(new File(path, ".thumbs/" + filename), new File(myPictures,
							moveToDir + "/.thumbs/" + filename));

				} catch (Exception e) {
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
		protected void onPreExecute() {
			showProgressDialog(null);
			pDialog.setMax(selectedFiles.size());
		}

		@Override
		protected void onPostExecute(Boolean ret) {
			hideProgressDialog();
			if (ret) {
				showError(R.string.error);
			}
			if (markMultiple) {
				exitMarkMultiple();
			}

			reloadData();
		}
	}

	int colWidth;

	/**
	 * Converts the screen width to dp and adds columns, starting at 3, until each is at most 120
	 * dp wide. It then takes 2 dp gaps off each of the columns+1 sides and converts the column
	 * width back to pixels. Example: 720 px at 320 dpi gives 360 dp and 3 columns. (360 - 8) / 3 =
	 * 117 dp, which gives a colWidth of 234 px and a vertical spacing of 4 px.
	 */
	private void useCustomDpiFix() {
		final int MIN_COLUMNS = 3;
		final int MAX_COLUMN_WIDTH = 120;
		final int SPACING = 2;

		final Display d = getWindowManager().getDefaultDisplay();
		final DisplayMetrics dm = new DisplayMetrics();
		d.getMetrics(dm);
		final int densityDpi = dm.densityDpi;
		final int width = d.getWidth();
		Log.i("ThumbView", "width:" + width);
		final int dp = (width * DisplayMetrics.DENSITY_DEFAULT) / densityDpi;

		int columns = MIN_COLUMNS;
		Log.i("ThumbView", "density:" + densityDpi);
		Log.i("ThumbView", "width:" + width);
		Log.i("ThumbView", "dp:" + dp);
		// add columns until each one is at most MAX_COLUMN_WIDTH dp wide
		while (true) {
			// Example: 600 dp gives 200 with 3 columns, then 150 with 4, then 120 with 5, which
			// stops the loop at 5 columns.
			if (dp / columns > MAX_COLUMN_WIDTH) {
				columns++;
			} else {
				break;
			}
		}

		final int H_SPACING = SPACING * (columns + 1);
		Log.i("ThumbView", "H_SPACING_DPI:" + H_SPACING);
		final int V_SPACING_PIXELS = (SPACING * densityDpi / DisplayMetrics.DENSITY_DEFAULT);
		// The division is done in int before the result becomes a float, so the fraction is
		// dropped: 352 / 3 gives 117.
		final float colWidthDpi = (dp - H_SPACING) / columns;
		Log.i("ThumbView", "colDPi:" + colWidthDpi);
		colWidth = (int) ((colWidthDpi * densityDpi) / DisplayMetrics.DENSITY_DEFAULT);
		Log.i("ThumbView", colWidth + "colwidth");
		Log.i("ThumbView", "VSPACING:" + V_SPACING_PIXELS);
		// Example: (720 - 234 × 3) / 4 = 4 px. This value is only logged; the grid gets the column
		// width and vertical spacing.
		final int H_SPACING_PIXELS = (width - (colWidth * columns)) / (columns + 1);
		Log.i("ThumbView", "HSPACING:" + H_SPACING_PIXELS);
		grid.setColumnWidth(colWidth);
		grid.setVerticalSpacing(V_SPACING_PIXELS);
	}

}
