/*
 * Runs first-time setup unless the vault directory exists and the setupComplete flag is set, in
 * which case it goes straight to Disguise. Otherwise it stores a compatibility flag and offers a
 * pin or a password lock. Saving either one stores it through PrefManager and shows a confirmation
 * whose OK button starts MakeChanges. That shows a progress dialog and runs MyTask, which builds
 * the directory tree on external storage, copies an asset file and any older vault, records the
 * vault path with completeSetup, then opens Disguise and finishes. The dialog field is shared
 * between MakeChanges and the task's callbacks.
 */
package com.dalsanex.hideitprokey.misc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.Disguise;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.hideitprokey.zzz.Compatibility;
import com.dalsanex.util.PrefManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Lets the user choose a pin or a password lock. After setup, the vault
 * folders are created and the old vault data is copied into them.
 *
 */
public class ChoosePasswordType extends LogoutActivity {

	/**
	 * Static map from image extensions to replacement extensions, filled once when the class
	 * loads.
	 */
	private static HashMap<String, String> swappedNames = new HashMap<String, String>();
	private Resources resources;
	/**
	 * MyTask uses index 7 ("Language") as the parent of the vault folder, so reordering this array
	 * moves the vault away from the path onCreate checks.
	 */
	private String[] folderNames = { "AMT", "apd", "basedata", "EADM",
			"GUIAPT", "IGX14", "Lua", "Language", "props", "postFX", "T2B",
			"VDB" };
	/**
	 * Created as empty files directly under the data directory.
	 */
	private String[] fileNames = { "TRK_UNIT202_GR", "TRK_UNIT204_GR",
			"TRK_UNIT205_GR", "TRK_UNIT206_GR", "TRK_UNIT207_GR",
			"TRK_UNIT208_GR", "TRK_UNIT209_GR", ".nomedia" };
	ProgressDialog dialog;
	private PrefManager prefs;
	int progress = 0;
	int max = 19;

	static {
		swappedNames.put(".jpeg", ".bin");
		swappedNames.put(".jpg", ".bin");
		swappedNames.put(".png", ".dll");
		swappedNames.put(".gif", ".dat");
		swappedNames.put(".bmp", ".cue");
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setTitle("Hide it Pro Setup");
		prefs = new PrefManager(this);
		SharedPreferences myPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// Set Compatibility also
		if (!(Environment.getExternalStorageState()
				.equalsIgnoreCase(Environment.MEDIA_MOUNTED))) {
			// Without mounted storage only an alert is shown; the setup choices are still
			// displayed below.
			Crouton.makeText(this, getString(R.string.error_nosd), Style.ALERT).show();
		} else {

			// To make sure setup happens only once
			String vaultPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/ProgramData/Android/Language/.fr/";
			// Same directory that MyTask creates as the new vault, so this check and the task must
			// agree on the path.
			File vaultDir = new File(vaultPath);

			// Both conditions are needed: a directory left over without the flag runs setup again.
			if (vaultDir.exists()
					&& myPrefs.getBoolean("setupComplete", false)) {
				Intent i = new Intent(getApplicationContext(), Disguise.class);
				startActivity(i);
				finish();
				// Returning here skips setContentView and the listeners for an activity that is
				// already finishing.
				return;
			}

			SharedPreferences.Editor editor = myPrefs.edit();
			new Compatibility();
			// The flag is read from the static field after a Compatibility instance has been
			// constructed.
			editor.putBoolean("supportsPinchZoom",
					Compatibility.supportsPinchZoom);
			editor.commit();
		}

		setContentView(R.layout.setup_lockscreen_type);

		resources = getResources();

		FrameLayout flPin = (FrameLayout) findViewById(R.id.pinBased);
		FrameLayout flPassword = (FrameLayout) findViewById(R.id.passwordBased);

		View.OnClickListener listenerPin = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setupPin();
			}
		};

		View.OnClickListener listenerPassword = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setupPwd();
			}
		};
		flPin.setOnClickListener(listenerPin);
		flPassword.setOnClickListener(listenerPassword);
	}

	public void setupPwd() {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		View v = getLayoutInflater().inflate(R.layout.edittext, null);
		final EditText text = (EditText) v.findViewById(R.id.editText1);
		text.setLines(1);
		// Prefilled value that the user can overwrite before saving.
		text.setText("8888");
		text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		bld.setView(v);

		bld.setMessage(resources.getString(R.string.setup_pwd_dialogMsg));

		bld.setTitle(resources.getString(R.string.setup_pwd_dialogTitle));

		bld.setPositiveButton(resources.getString(R.string.Save),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The password is stored exactly as typed, with no checks, so an empty
						// text is saved as an empty password.
						String pass = text.getText().toString();
						prefs.setPassword(pass);
						prefs.setLockType("password");
						showDialog(resources
								.getString(R.string.setup_pwd_success) + pass);
					}
				});

		bld.setNegativeButton(resources.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		bld.create().show();

	}

	public void setupPin() {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		View v = getLayoutInflater().inflate(R.layout.edittext, null);
		final EditText text = (EditText) v.findViewById(R.id.editText1);
		text.setLines(1);
		text.setText("8888");
		text.setInputType(InputType.TYPE_CLASS_NUMBER);
		bld.setView(v);

		bld.setMessage(resources.getString(R.string.setup_pin_dialogMsg));

		bld.setTitle(resources.getString(R.string.setup_pin_dialogTitle));

		bld.setPositiveButton(resources.getString(R.string.Save),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String pin = text.getText().toString();

						try {
							// Parsing only checks that the text is a number; the result is
							// discarded and the string is stored, so "0042" is kept with its
							// leading zeros, while "12345678901" overflows int and shows the error
							// toast instead.
							Integer.parseInt(pin);
							prefs.setPin(pin);
							prefs.setLockType("pin");
							showDialog(resources
									.getString(R.string.setup_pin_success)
									+ pin);
						} catch (NumberFormatException ex) {
							showToast(resources
									.getString(R.string.setup_pin_error));
						}

					}
				});

		bld.setNegativeButton(resources.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		bld.create().show();
	}

	/**
	 * Overload taking a message; the setup work starts only when the user presses OK here.
	 */
	public void showDialog(String msg) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(msg);

		bld.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						MakeChanges();
					}
				});

		bld.create().show();
	}

	private void MakeChanges() {

		dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The task publishes 4, 7, 10 and 17, and onPostExecute then jumps to this maximum.
		dialog.setMax(20);
		dialog.setProgress(0);

		dialog.setTitle(resources
				.getString(R.string.setup_makechanges_dialogTitle));
		dialog.show();
		MyTask task = new MyTask();
		task.execute();
	}

	private class MyTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			File sdcard = Environment.getExternalStorageDirectory();
			File data_dir = new File(Environment.getExternalStorageDirectory(),
					"ProgramData/Android/");
			// mkdirs creates the missing parents; mkdir and createNewFile below return false and
			// leave existing entries in place.
			data_dir.mkdirs();

			for (int i = 0, size = folderNames.length; i < size; i++) {
				File file = new File(data_dir, folderNames[i]);
				file.mkdir();
			}

			for (int i = 0, size = fileNames.length; i < size; i++) {
				try {
					File file = new File(data_dir, fileNames[i]);
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			publishProgress(4);

			File languageDir = new File(data_dir, folderNames[7]);
			File newVault = new File(languageDir, ".fr");
			// The ".fr" folder is the vault; the other language folders are created empty beside
			// it.
			newVault.mkdir();
			new File(languageDir, ".en").mkdir();
			new File(languageDir, ".de").mkdir();
			new File(languageDir, ".sb").mkdir();
			new File(languageDir, ".cs").mkdir();
			new File(languageDir, ".gk").mkdir();
			new File(languageDir, ".sg").mkdir();
			new File(languageDir, ".tp").mkdir();
			new File(languageDir, ".ru").mkdir();

			// Setup initial folders
			File picDir = new File(newVault, "Pictures");
			picDir.mkdir();
			// Each media folder gets one starting album.
			File albumDir = new File(picDir, "New Album");
			albumDir.mkdir();

			File vidDir = new File(newVault, "Videos");
			vidDir.mkdir();
			albumDir = new File(vidDir, "New Album");
			albumDir.mkdir();

			File soundDir = new File(newVault, "Audio");
			soundDir.mkdir();
			albumDir = new File(soundDir, "New Album");
			albumDir.mkdir();

			publishProgress(7);
			try {
				// A failed asset copy is logged and setup continues.
				copyDataBase();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			publishProgress(10);
			try {
				File oldVault = new File(sdcard, ".myVault");
				// The older vault is copied only when both folders exist and are writable;
				// otherwise the step is skipped without a message.
				if (oldVault.exists() && oldVault.canWrite()
						&& newVault.exists() && newVault.canWrite()) {
					FileUtils.IO.copyDirectory(oldVault, newVault, null);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			publishProgress(17);
			String path = newVault.getAbsolutePath();

			// Stores the absolute vault path; onCreate later needs both this flag and the
			// directory to skip setup.
			prefs.completeSetup(path);
			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			dialog.setProgress(progress[0]);
		}

		protected void onPostExecute(Void result) {
			dialog.setProgress(dialog.getMax());
			dialog.dismiss();
			Intent i = new Intent(getApplicationContext(), Disguise.class);
			// CLEAR_TOP removes any activities above an existing Disguise so setup is not returned
			// to with Back.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

		private void copyDataBase() throws IOException {
			// Resolves to the Extras folder inside the ".fr" vault created above.
			String DB_PATH = Environment.getExternalStorageDirectory()
					.getAbsoluteFile()
					+ File.separator
					+ "ProgramData"
					+ File.separator
					+ "Android"
					+ File.separator
					+ "Language"
					+ File.separator
					+ ".fr" + File.separator + "Extras" + File.separator;
			String DB_NAME = "bookmarks.mp3";
			String outFileName = DB_PATH + DB_NAME;

			// The folder has to exist before FileOutputStream can create the file.
			new File(DB_PATH).mkdirs();

			// Both streams are closed by try-with-resources whether the copy finishes or fails.
			try (InputStream myInput = resources.getAssets().open(DB_NAME);
					FileOutputStream myOutput = new FileOutputStream(outFileName)) {
				// transfer bytes from the inputfile to the outputfile
				byte[] buffer = new byte[8192];
				int length;
				// Copies in 8 KB chunks until read returns -1 at the end of the asset.
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
				myOutput.flush();
			} catch (IOException e) {
				// A partial copy would pass the vault's exists check and never be made again
				new File(outFileName).delete();
				// Rethrown to doInBackground, which logs it and carries on.
				throw e;
			}
		}
	}
}
