/*
 * Button1 opens FolderSelector, and onActivityResult keeps the chosen parent in newParent, shows
 * the planned path and enables the move button. The move button asks for confirmation, then
 * MoveTask moves the folder off the UI thread and stores the new location in prefs only when the
 * move succeeds.
 */
package com.dalsanex.hideitprokey;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitprokey.login.LogoutActivity;

import java.io.File;

/**
 * Moves the vault folder, keeping its name, into a folder chosen with FolderSelector, then stores
 * the new location so that getVaultLoc and the Pictures/Videos/Audio paths follow it.
 */
public class MoveVault extends LogoutActivity implements View.OnClickListener {

	private static final int SELECT_FOLDER = 0;
	private TextView oldVault, newVault;
	private Button move;
	/**
	 * Null until FolderSelector returns a folder.
	 */
	private File newParent;
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setTitle(r.getString(R.string.select_new_vault_location));
		setContentView(R.layout.changevaultloc);
		oldVault = (TextView) findViewById(R.id.textView1);
		oldVault.setText(prefs.getVaultLoc());
		newVault = (TextView) findViewById(R.id.textView2);
		findViewById(R.id.button1).setOnClickListener(this);
		move = (Button) findViewById(R.id.button2);
		move.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:
			startActivityForResult(new Intent(getApplicationContext(),
					FolderSelector.class), SELECT_FOLDER);
			break;
		case R.id.button2:
			new AlertDialog.Builder(this)
					.setMessage(r.getString(R.string.sure_move_vault))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface d, int which) {
									new MoveTask().execute();
								}
							}).setNegativeButton(android.R.string.cancel, null)
					.create().show();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FolderSelector returns the chosen folder as the result intent's action.
		if (requestCode == SELECT_FOLDER && resultCode == RESULT_OK) {
			newParent = new File(data.getAction());
			// For example, a vault at /sdcard/Vault and a chosen /sdcard/Backup show
			// /sdcard/Backup/Vault.
			newVault.setText(new File(newParent, new File(prefs.getVaultLoc())
					.getName()).getAbsolutePath());
			move.setEnabled(true);
		}
	}

	private class MoveTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Both paths are fixed when the task is built on confirmation, from the stored location
		 * and newParent at that moment.
		 */
		private File vault = new File(prefs.getVaultLoc());
		private File moved = new File(newParent, vault.getName());

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MoveVault.this, null,
					r.getString(R.string.please_wait), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// This fails when the target already exists, lies inside the vault, or the copy
			// fallback fails, and then the stored location stays unchanged.
			if (!FileUtils.IO.moveDirectory(vault, newParent))
				return false;
			prefs.setVaultLoc(moved.getAbsolutePath());
			return true;
		}

		@Override
		protected void onPostExecute(Boolean done) {
			dialog.dismiss();
			if (done) {
				oldVault.setText(moved.getAbsolutePath());
				newVault.setText("");
				// The same move can't be run again until another folder is chosen.
				move.setEnabled(false);
				showSuccess("Vault moved to " + moved.getAbsolutePath());
			} else {
				showError(R.string.error);
			}
		}
	}
}
