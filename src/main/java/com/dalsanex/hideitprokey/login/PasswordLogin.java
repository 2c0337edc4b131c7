/*
 * Password entry screen in the login flow. onCreate sends the user to setup when neither the vault
 * folder nor a finished setup exists, and to PinLogin when the lock type is "pin". Otherwise it
 * wires the login button, the Enter key and the IME Done action to checkLogin. checkLogin compares
 * the typed text with the stored password and with the escape password: the first opens Vault, or
 * returns RESULT_OK when the screen was started with shouldFinish, and the second opens Vault
 * marked as caught.
 */
package com.dalsanex.hideitprokey.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.Vault;
import com.dalsanex.hideitprokey.VaultCache;
import com.dalsanex.hideitprokey.misc.ChoosePasswordType;
import com.dalsanex.hideitprokey.objects.SingleTon;

import java.io.File;

public class PasswordLogin extends LogoutActivity implements View.OnClickListener {

	Context context;
	Button login, forgotPassword;
	EditText inputText;
	Resources r;
	/**
	 * checkLogin starts true and is cleared on a successful match, so a second trigger, such as
	 * Enter and Done together, cannot start Vault twice.
	 */
	boolean shouldFinish, checkLogin = true;

	@Override
	public void onCreate(Bundle icicle) {
		getActionBarHelper().showActionBarOnPhone(false);
		super.onCreate(icicle);
		setContentView(R.layout.main);
		r = getResources();
		String vaultPath = prefs.getVaultLoc();
		// The user goes to setup only when the vault folder is missing and setup is unfinished;
		// either condition alone keeps this screen.
		if (!(new File(vaultPath).exists()) && !prefs.isSetupCompleted()) {
			startActivity(new Intent(getApplicationContext(),
					ChoosePasswordType.class));
			finish();
		} else {
			setTitle(r.getString(R.string.password_enter_password));
			if (prefs.getLockType().equals("pin")) {
				startActivity(new Intent(getApplicationContext(), PinLogin.class));
				finish();
			}
			// When true, this screen acts as a check for a caller: a correct password reports
			// RESULT_OK and closes instead of opening Vault.
			shouldFinish = getIntent().getBooleanExtra("shouldFinish", false);
			setContentView(R.layout.main);
			String state = Environment.getExternalStorageState();
			if (!Environment.MEDIA_MOUNTED.equals(state)) {
				Toast.makeText(this,
						getResources().getString(R.string.error_nosd),
						Toast.LENGTH_LONG).show();
			}
			login = (Button) findViewById(R.id.login);
			login.setOnClickListener(this);

			forgotPassword = (Button) findViewById(R.id.forgotPass);
			forgotPassword.setOnClickListener(this);
			String text = "";
			// Text saved by onRetainNonConfigurationInstance across a configuration change such as
			// a rotation. It is null on a fresh start, which leaves the field empty.
			Object data = getLastNonConfigurationInstance();
			if (data != null) {
				text = (String) data;
			}
			inputText = (EditText) findViewById(R.id.login_input);
			inputText.setText(text);
			inputText.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						// Only the key-down half of Enter triggers a check, so one press does not
						// check twice. Returning false leaves the event to the field's default
						// handling.
						if (event.getAction() == KeyEvent.ACTION_DOWN)
							checkLogin();
						break;
					}
					return false;
				}
			});
			inputText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {

						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							if (actionId == EditorInfo.IME_ACTION_DONE) {
								checkLogin();
							}
							return false;
						}
					});
			// Fills the shared VaultCache from resources only when it is empty, so later launches
			// in the same process reuse it.
			if (VaultCache.cacheMap.size() == 0) {
				VaultCache.addToCache(getResources());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			checkLogin();
			break;
		case R.id.forgotPass:
			// An empty recovery email selects the not-set dialog; otherwise a dialog shows the
			// stored recovery hint.
			if (prefs.getRecoveryEmail().equals(""))
				showPopupNotSet();
			else
				showPopupSet();
			break;
		}
	}

	public void showPopupNotSet() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("You have not setup a password recovery hint. Please perform a reinstall of the app to reset the password\n\nDefault password is:8888");
		dialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.setNegativeButton(
				getResources().getString(R.string.ContactUs),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						launchEmailIntent();
					}
				});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	/**
	 * Opens a chooser for a plain-text send intent with a fixed recipient and subject. NEW_TASK
	 * lets the chosen app start in its own task.
	 */
	public void launchEmailIntent() {
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		String[] email = { "support@vault-app.example" };
		i.putExtra(android.content.Intent.EXTRA_EMAIL, email);
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Hide It Pro[Forgot Password]");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(i,
				r.getString(R.string.password_send_message)));
	}

	public void showPopupSet() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Your password recovery hint is :\n\n"
				+ prefs.getRecoveryHint());
		dialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	public void checkLogin() {
		if (checkLogin) {
			String pass = prefs.getPassword(), escapePass = prefs
					.getEscapePassword();
			inputText = (EditText) findViewById(R.id.login_input);
			// The real password is checked first, so if it equals the escape password, the real
			// one wins. Example: with password "abc" and escape "xyz", typing "xyz" without
			// shouldFinish opens Vault with isCaught set to true.
			if (pass.equals(inputText.getText().toString())) {
				if (!shouldFinish) {
					checkLogin = false;
					SingleTon.isCaught = false;
					startActivity(new Intent(this, Vault.class));
					finish();
				} else {
					setResult(RESULT_OK);
					finish();
				}
			} else if (escapePass.equals(inputText.getText().toString())) {
				// With shouldFinish set, a matching escape password starts nothing and sets no
				// result, and the screen stays open.
				if (!shouldFinish) {
					checkLogin = false;
					Intent i = new Intent(this, Vault.class);
					i.putExtra("isCaught", true);
					SingleTon.isCaught = true;
					startActivity(i);
					finish();
				}
			} else {
				// Any other input shows the wrong-password message and clears the field, and
				// checkLogin stays true for another try.
				showToast(r.getString(R.string.password_error_wrongpass));
				inputText.setText("");
			}
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.inputText = (EditText) findViewById(R.id.login_input);
		return inputText.getText().toString();
	}

	@Override
	public void onResume() {
		super.onResume();
		inputText.setText("");
	}
}
