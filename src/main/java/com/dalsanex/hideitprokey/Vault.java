/*
 * Shows the vault home screen: a grid of feature tiles whose titles and icons are reloaded from
 * prefs in onResume. Tile clicks are dispatched by icon drawable id, either to in-app screens or
 * to separately installed plugins. When the screen is opened with the isCaught extra set, the
 * apps, browser, app-lock, settings and message tiles do nothing, and the settings and details
 * menu items are hidden. Plugin launches that fail fall back to managed dialogs built in
 * onCreateDialog, keyed by the *_POPUP ids. The screen also runs a media scan on request, may show
 * an ad banner and a rating button, and deletes a temp folder in the background on create.
 */
package com.dalsanex.hideitprokey;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclix.android.sdk.MobclixMMABannerXLAdView;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitprokey.audio.GenericFolderActivity;
import com.dalsanex.hideitprokey.filemanager.EncFileManager;
import com.dalsanex.hideitprokey.filemanager.FileManager;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.hideitprokey.misc.Details;
import com.dalsanex.hideitprokey.misc.Help;
import com.dalsanex.hideitprokey.misc.HiddenAppsParent;
import com.dalsanex.hideitprokey.misc.Settings;
import com.dalsanex.hideitprokey.objects.SingleTon;
import com.dalsanex.hideitprokey.picture.PicsBrowserNew;
import com.dalsanex.hideitprokey.zzz.AdListener;
import com.dalsanex.otherapps.OtherApps;
import com.dalsanex.rate.MarketRating;
import com.dalsanex.util.DonutHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Vault extends LogoutActivity {

	/**
	 * Package names the SMS and app-lock plugin intents are aimed at; they are also appended to
	 * the store links in the not-installed dialogs.
	 */
	private static final String SMS_PLUGIN_PACKAGE = "com.dalsanex.sms";
	private static final String LOCKED_APPS_PLUGIN_PACKAGE = "com.dalsanex.protect";
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; they must be distinct, since
	 * each managed dialog is built once per id and reused.
	 */
	private static final int ENC_POPUP = 1;
	private static final int SMS_POPUP = 6;
	private static final int ROOT_POPUP = 4;
	private static final int LOCKED_POPUP = 3;
	private static final int BROWSER_POPUP = 2;
	private ImagesAdapter adapter;
	private Resources r;
	private IntentFilter intentFilter;
	/**
	 * Both arrays start empty, so the grid shows nothing until onResume fills them; they are read
	 * together by position, so they must stay the same length.
	 */
	private String titles[] = new String[0];
	private Integer images[] = new Integer[0];
	/**
	 * Toasts the start and end of a media scan; it is registered only from the scanner menu item
	 * and unregistered in onPause.
	 */
	private final BroadcastReceiver mReciever = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					Intent.ACTION_MEDIA_SCANNER_STARTED)) {
				showToast(R.string.vault_scanstart);
			} else if (intent.getAction().equals(
					Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
				showToast(R.string.vault_scanstop);
			}
		}

	};
	/**
	 * Static copy of the isCaught intent extra, read by the tile click listener and the options
	 * menu to block restricted features.
	 */
	public static boolean isCaught = false;
	public static final int LOCKED_APP_REQUEST = 10;

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.vault);

		// The flag is cleared before the launch so a later onCreate does not start the SMS plugin
		// again.
		if (SingleTon.isSMS) {
			SingleTon.isSMS = false;
			Log.i("VaultLog","startSMSActivity");
			startSMSActivity();
			
		}
		
		r = getResources();
		setTitle("Vault");
		// Defaults to false when the launching intent carries no isCaught extra.
		SingleTon.isCaught = getIntent().getBooleanExtra("isCaught", false);
		isCaught = SingleTon.isCaught;
		if (prefs.showAds()) {
			// Any Exception or Error from inflating the ad stub is swallowed, so a failed ad view
			// leaves the screen without a banner instead of crashing it.
			try {
				ViewStub stub1 = (ViewStub) findViewById(R.id.mobclix_stub);
				MobclixMMABannerXLAdView adview = (MobclixMMABannerXLAdView) stub1
						.inflate().findViewById(R.id.ad);
				adview.addMobclixAdViewListener(new AdListener());

			} catch (Exception | Error e1) {

			}
		}
		setBottomButton();
		
		GridView gv = (GridView) findViewById(R.id.GridView01);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Tiles are matched by icon drawable id rather than by position, because prefs
				// choose which tiles show and in what order; an id with no case does nothing.
				switch (images[position]) {
				case R.drawable.vault_pic:
					Intent i = new Intent(Vault.this,
							PicsBrowserNew.class);
					startActivity(i);
					break;
				case R.drawable.vault_video:
					Intent inte = new Intent(getApplicationContext(),
							GenericFolderActivity.class);
					inte.putExtra("folderType", GenericFolderActivity.VIDEO_FOLDER);
					startActivity(inte);
					break;
				case R.drawable.vault_music:
					Intent inten = new Intent(getApplicationContext(),
							GenericFolderActivity.class);
					inten.putExtra("folderType", GenericFolderActivity.AUDIO_FOLDER);
					startActivity(inten);
					break;

				case R.drawable.vault_apps:
					// While the showRootPop switch is on, the root dialog comes first and opens
					// HiddenAppsParent on confirm; otherwise the screen opens directly.
					if (!isCaught) {
						if (prefs.switchers("showRootPop")) {
							showPopup(ROOT_POPUP);
						} else {
							startActivity(HiddenAppsParent.class);
						}
					}
					break;

				case R.drawable.vault_browser:
					if (!isCaught) {
						startBrowserActivity();
					}
					break;
				case R.drawable.vault_filemanager:
					startActivity(FileManager.class);
					break;
				case R.drawable.vault_lockapps:
					if (!isCaught) {
						startLockedAppsActivity();
					}
					break;
				case R.drawable.vault_enc:
					if (prefs.switchers("showEncPop")) {
						showPopup(ENC_POPUP);
					} else {
						startActivity(EncFileManager.class);
					}
					break;
				case R.drawable.vault_help:
					Intent in = new Intent(getApplicationContext(),
							Help.class);
					// Help gets the escape extra only in caught mode; otherwise the extra is
					// absent.
					if (isCaught) {
						in.putExtra("escape", true);
					}
					startActivity(in);
					break;
				case R.drawable.vault_settings:
					if (!isCaught) {
						startActivity(Settings.class);
					}
					break;
				case R.drawable.vault_message:
					if (!isCaught) {
						startSMSActivity();
					}
					break;
				case R.drawable.vault_other:
					startActivity(OtherApps.class);
					break;
				}
			}
		});

		intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		// Scanner broadcasts carry a file: data URI, and an intent with data only matches a filter
		// that lists its scheme, so without this line the receiver would never fire.
		intentFilter.addDataScheme("file");

		new MarketRating(Vault.this, 10);

		// The adapter is set after the listener but before onResume fills titles and images, so it
		// first reports zero tiles.
		adapter = new ImagesAdapter(this);
		gv.setAdapter(adapter);
		cleanupFiles();

	}

	/**
	 * Shorthand for screens that need no extras; the raw Class parameter accepts any activity
	 * class.
	 */
	private void startActivity(Class x) {
		Intent i = new Intent(Vault.this, x);
		startActivity(i);
	}

	private void showPopup(int i) {
		showDialog(i);
	}

	/**
	 * The asset copy runs first and its failure is only logged, so the browser is launched even
	 * without the file. The launch uses an implicit action; if no activity handles it,
	 * startActivity throws and the browser dialog is shown instead.
	 */
	private void startBrowserActivity() {
		try {
			copyDataBase();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		try {
			Intent i = new Intent("android.intent.vbrowser");
			i.putExtra("showAds", prefs.showAds());
			i.putExtra("fromHideItPro",true);
			i.putExtra("myPictures", prefs.getMyPictures());
			startActivity(i);
		} catch (Exception e) {
			e.printStackTrace();
			showPopup(BROWSER_POPUP);
		}
	}

	/**
	 * Copies the DB_NAME asset into an Extras folder under the vault location, only when the
	 * target file does not exist yet; an existing file is left as it is.
	 */
	private void copyDataBase() throws IOException {
		String DB_PATH = new File(prefs.getVaultLoc(), "Extras")
				.getAbsolutePath();
		// mkdirs does nothing when the folder already exists; its result is not checked, so a
		// failure to create it surfaces as an IOException from FileOutputStream.
		new File(DB_PATH).mkdirs();
		String DB_NAME = "bookmarks.mp3";
		String outFileName = new File(DB_PATH, DB_NAME).getAbsolutePath();
		if(!new File(outFileName).exists()){
			try (InputStream myInput = getAssets().open(DB_NAME);
					FileOutputStream myOutput = new FileOutputStream(outFileName)) {
					byte[] buffer = new byte[8192];
					int length;
					// Reads in 8192-byte chunks; read returns -1 at the end of the asset, which
					// ends the loop.
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}
					myOutput.flush();
			} catch (IOException e) {
				// A partial copy would pass the exists check above and never be made again
				new File(outFileName).delete();
				throw e;
			}
		}
		
	}

	/**
	 * Built once through onCreateDialog; the positive button opens the plugin page through a
	 * chooser, and both buttons dismiss the dialog.
	 */
	private Dialog showBrowserNotInstalledPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.plugin_browser);
		builder.setMessage("You can download VBrowser for the ultimate private browsing experience. "
				+ "The browser stores no cookies or history and runs in full incognito mode.");

		builder.setTitle("VBrowser");
		builder.setPositiveButton("Get Plugin [FREE]",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("http://plugins.example/plugins.html#vbrowser"));
						startActivity(Intent.createChooser(i, "Lets Go"));
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("Later",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder.create();

	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dia = null;
		switch (id) {
		case BROWSER_POPUP:
			dia = showBrowserNotInstalledPopup();
			break;
		case ENC_POPUP:
			dia = showEncPop();
			break;
		case LOCKED_POPUP:
			dia = showLockedAppsNotInstalledPopup();
			break;
		case ROOT_POPUP:
			dia = showRootPopup();
			break;
		case SMS_POPUP:
			dia = showSMSPluginNotInstalledPopup(this);
			break;
		}
		return dia;
	}

	/**
	 * setPackage restricts the intent to the SMS plugin; if the plugin is not installed,
	 * startActivity throws and the SMS dialog appears. The passcode extra is the PIN when the lock
	 * type is "pin", and the password otherwise.
	 */
	private void startSMSActivity() {

		try {
			Intent i = new Intent("android.intent.action.SMS_HIDER");
			i.setPackage(SMS_PLUGIN_PACKAGE);
			if (prefs.getLockType().equals("pin")) {
				i.putExtra("passcode", prefs.getPin());
			} else {
				i.putExtra("passcode", prefs.getPassword());
			}
			i.putExtra("showAds", prefs.showAds());
			i.putExtra("vaultLoc", prefs.getVaultLoc());
			i.putExtra("theme", prefs.getTheme());
			// CLEAR_TASK only takes effect together with NEW_TASK; the pair starts the plugin in a
			// fresh task and clears any existing one.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT)
				DonutHelper.overridePendingTransition(this);
		} catch (Exception e) {
			showPopup(SMS_POPUP);
		}
	}

	private void startLockedAppsActivity() {

		try {
			// Returns null when the plugin is not installed; the putExtra below then throws a
			// NullPointerException, which the catch turns into the locked-apps dialog.
			Intent i = getPackageManager().getLaunchIntentForPackage(
					LOCKED_APPS_PLUGIN_PACKAGE);
			if (prefs.getLockType().equals("pin")) {
				i.putExtra("passcode", prefs.getPin());
			} else {
				i.putExtra("passcode", prefs.getPassword());
			}
			i.putExtra("showAds", prefs.showAds());
			startActivityForResult(i, LOCKED_APP_REQUEST);
		} catch (Exception e) {
			showPopup(LOCKED_POPUP);
		}
	}

	/**
	 * Public and static, and takes the Activity it builds on and starts the store chooser from,
	 * instead of relying on this instance.
	 */
	public static Dialog showSMSPluginNotInstalledPopup(final Activity act) {
		AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setIcon(R.drawable.plugin_sms);
		builder.setMessage("SMS and Call Blocker plugin lets you have private "
				+ "conversations with your friends, bypassing the default messaging "
				+ "app. \n\n\n"
				+ "Note : The plugin can only be launched from inside hide it pro app "
				+ ", there is no icon on homescreen.");

		builder.setTitle("SMS and Call Blocker");
		builder.setPositiveButton("Get Plugin [FREE]",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ SMS_PLUGIN_PACKAGE));
						act.startActivity(Intent.createChooser(i, "Lets Go"));
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("Later",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return builder.create();
	}

	private Dialog showLockedAppsNotInstalledPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("App Locker Plugin");
		builder.setIcon(R.drawable.plugin_locker);
		builder.setMessage("App Locker give you the ability to lock any app with "
				+ "a ingenious application crash screen. "
				+ "Not quite sure what it is ? Head over to the "
				+ "Google Play Store and try it out for free\n\n"
				+ "Note : The plugin can only be launched from inside hide it pro app , "
				+ "there is no icon on homescreen.");
		builder.setPositiveButton("Get Plugin [FREE]",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri
								.parse("market://details?id="
										+ LOCKED_APPS_PLUGIN_PACKAGE));
						startActivity(Intent.createChooser(i, "Lets Go"));
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("Later",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});

		return builder.create();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.vault, menu);
		// In caught mode the settings and details entries are hidden, mirroring the blocked
		// settings tile.
		if (isCaught) {
			menu.findItem(R.id.settings).setVisible(false);
			menu.findItem(R.id.details).setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * menu item selection handling
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, Settings.class));
			break;
		case R.id.menu_help:
			// Unlike the help tile, the menu always passes escape, as either true or false.
			startActivity(new Intent(this, Help.class).putExtra("escape", isCaught));
			break;
		case R.id.details:
			startActivity(Details.class);
			break;

		case R.id.menu_vault_mediascanner:
			// The receiver is registered here rather than in onResume, so toasts appear only for
			// scans requested from this menu; onPause unregisters it.
			registerReceiver(mReciever, intentFilter);
			prefs.scanMedia();
			break;

		}

		// Every handled item still falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * funtion to show enc pop up message
	 */

	boolean doNotShowMsg = false;

	/**
	 * doNotShowMsg is shared with the root dialog's checkbox and is reset here when the dialog is
	 * built. Confirming stores the inverse of the checkbox under showEncPop, so ticking it makes
	 * later encryption-tile clicks open EncFileManager directly.
	 */
	private Dialog showEncPop() {
		doNotShowMsg = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(r
				.getString(R.string.vault_file_encryption));
		builder.setTitle("Serious Stuff !!");
		CheckBox check = new CheckBox(this);
		check.setText(r.getString(R.string.do_not_show_this_message));
		check.setChecked(false);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				doNotShowMsg = isChecked;
			}
		});
		builder.setView(check);
		builder.setPositiveButton("Alright", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.switchers("showEncPop", !doNotShowMsg);
				startActivity(new Intent(getApplicationContext(),
						EncFileManager.class));
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	/**
	 * function to show root popup msg
	 */

	private Dialog showRootPopup() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(r
				.getString(R.string.vault_hide_apps_first));
		builder.setTitle("Got Root ?");
		CheckBox check = new CheckBox(this);
		check.setText(r.getString(R.string.do_not_show_this_message));
		check.setChecked(false);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				doNotShowMsg = isChecked;
			}
		});

		builder.setView(check);
		builder.setPositiveButton("I have", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				prefs.switchers("showRootPop", !doNotShowMsg);
				dialog.dismiss();
				startActivity(new Intent(getApplicationContext(),
						HiddenAppsParent.class));
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});
		// The field is reset after the dialog is built and before it is shown, matching the
		// unchecked box.
		doNotShowMsg = false;
		return builder.create();
	}

	private void setBottomButton() {
		int choice;

		if (prefs.showAds()) {
			// Math.random() is in [0, 1), so rounding gives 0 below 0.5 and 1 otherwise; with ads,
			// about half the launches get the rate button. Choice 0 keeps the button text from the
			// layout and a click that does nothing.
			choice = (int) Math.round(Math.random());
		} else {
			choice = 1;
		}
		final Button quickHelp = (Button) findViewById(R.id.quick_help);
		final int f = choice;
		quickHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (f) {
				case 1:
					Intent i = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id="
									+ getPackageName()));
					startActivity(Intent.createChooser(i, "Lets Go"));
					break;
				}
			}
		});

		switch (choice) {
		case 1:
			quickHelp.setText("Like us ? Rate us at Play Store.");
			break;
		}
		if (prefs.showAds()) {
			// Shakes the button: CycleInterpolator(7) swings the 2.5-pixel offset back and forth
			// seven times within the 1000 ms duration. This runs only when ads are shown.
			TranslateAnimation trans = new TranslateAnimation(0, 2.5f, 0, 0);
			trans.setDuration(1000);
			trans.setInterpolator(new CycleInterpolator(7));
			// The Handler is created on the UI thread in onCreate, so the animation starts on that
			// thread 2000 ms later.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					quickHelp.startAnimation(trans);
				}
			}, 2000);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			// unregisterReceiver throws when the receiver was never registered, which is the case
			// unless a scan was requested; the exception is ignored.
			unregisterReceiver(mReciever);
		} catch (Exception e) {
		}
	}

	private void cleanupFiles() {
		// Delete the temp folder in the background
		Thread t = new Thread() {
			public void run() {
				FileUtils.IO.deleteDirectory(new File(Environment
						.getExternalStorageDirectory(), ".temp"));
			}
		};
		// Minimum priority keeps the deletion from competing with UI work; the thread is not
		// joined, so onCreate returns at once.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Titles and icons are rebuilt on every resume, so preference changes show when returning
		// to this screen. Both come from the same disp list, which keeps their positions aligned.
		Integer[] disp = prefs.getVaultDisplayedOpts();
		titles = prefs.getVaultTitles(r, disp);
		images = prefs.getVaultIcons(disp);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Caches a row's views in its tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView tv;
		ImageView iv;
	}

	public class ImagesAdapter extends BaseAdapter {
		ImageLoader loader;
		private LayoutInflater mInflater;
		Activity act;

		public ImagesAdapter(Activity a) {
			mInflater = (LayoutInflater) a
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			loader = new ImageLoader(a);
			act = a;
		}

		@Override
		public int getCount() {
			// The count follows titles; getView indexes images with the same position.
			return titles.length;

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
		public View getView(int position, View row, ViewGroup parent) {
			ViewHolder holder;
			// row is null for a new row; otherwise it is a recycled view whose holder was stored
			// in its tag.
			if (row == null) {
				row = mInflater.inflate(R.layout.vault_gridview, parent, false);
				holder = new ViewHolder();
				holder.tv = (TextView) row.findViewById(R.id.TextView01);
				holder.iv = (ImageView) row.findViewById(R.id.ImageView01);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}
			// Icon and title are set on every call, because a recycled row still shows an earlier
			// position's content.
			loader.DisplayImage(images[position], act, holder.iv);
			holder.tv.setText(titles[position]);
			return row;
		}
	}

}
