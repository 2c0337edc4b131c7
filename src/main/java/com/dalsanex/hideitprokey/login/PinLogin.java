/*
 * Shows a ten-digit keypad and, after every digit added or deleted, compares the typed text with
 * the stored pin and escape pin. A match either opens the Vault activity or returns RESULT_OK to
 * the caller, depending on the shouldFinish extra. onCreate wires the keys and reloads any text
 * kept across a configuration change; onClick edits the text and calls checkLogin; onResume
 * reloads both codes from prefs before any key press is handled. The help key opens one of two
 * managed dialogs, chosen by whether a recovery email is stored.
 */
package com.dalsanex.hideitprokey.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.Vault;
import com.dalsanex.hideitprokey.VaultCache;
import com.dalsanex.hideitprokey.objects.SingleTon;
import com.dalsanex.util.PrefManager;

import java.util.ArrayList;

public class PinLogin extends LogoutActivity implements View.OnClickListener {

	/**
	 * Button i is both labelled and handled as digit i.
	 */
	private Button buttons[] = new Button[10];

	private String pinCode, escapePin;

	/**
	 * The position in this list is the digit, so ids.indexOf(viewId) in onClick gives the digit
	 * that was pressed; the order of the adds below must stay 0 to 9.
	 */
	private ArrayList<Integer> ids = new ArrayList<Integer>();

	private TextView text;

	boolean shouldFinish;

	String ENTERED = "";

	@Override
	public void onCreate(Bundle icicle) {
		getActionBarHelper().showActionBarOnPhone(false);
		super.onCreate(icicle);
		this.setTitle("Enter pin code to continue");

		resources = getResources();

		ids.add(R.id.button0);
		ids.add(R.id.button1);
		ids.add(R.id.button2);
		ids.add(R.id.button3);
		ids.add(R.id.button4);
		ids.add(R.id.button5);
		ids.add(R.id.button6);
		ids.add(R.id.button7);
		ids.add(R.id.button8);
		ids.add(R.id.button9);

		setContentView(R.layout.pinview);
		// Relies on ids being filled first; each button gets its text from its index, e.g. index 7
		// gets "7".
		for (int i = 0; i < buttons.length; i++) {
			buttons[i] = (Button) findViewById(ids.get(i));
			buttons[i].setOnClickListener(this);
			buttons[i].setText(i + "");
		}
		// Sizing is posted to the root view because its width and height are still 0 before the
		// first layout pass.
		arrangeButtons();

		// When true, a correct pin only returns RESULT_OK to the starting activity instead of
		// launching Vault.
		shouldFinish = getIntent()
				.getBooleanExtra("shouldFinish", false);

		pinCode = prefs.getPin();

		text = ((TextView) findViewById(R.id.textView1));

		// Restores the digits returned by onRetainNonConfigurationInstance, so typing survives a
		// rotation; a fresh start shows an empty field.
		Object data = getLastNonConfigurationInstance();
		if (data != null)
			text.setText((CharSequence) data);
		else text.setText("");

		ImageButton delButton = (ImageButton) findViewById(R.id.button10);
		delButton.setOnClickListener(this);

		ImageButton helpButton = (ImageButton) findViewById(R.id.button11);
		helpButton.setOnClickListener(this);

		// Fills the shared cache only when it is empty, so repeated visits do not add entries
		// twice.
		if (VaultCache.cacheMap.size() == 0)
			VaultCache.addToCache(getResources());
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		// The delete and help keys are not in ids, so indexOf gives -1 and they fall through to
		// the switch.
		int index = ids.indexOf(id);
		if (index > -1) {
			// Built from the text on screen rather than the old ENTERED, so restored text is
			// extended too: "12" plus key 3 becomes "123".
			ENTERED = text.getText().toString().concat(index + "");
			text.setText(ENTERED);
			checkLogin();
		}
		else
		{
			switch (id) {
			case R.id.button10: {
				// Deleting on an empty field does nothing; after a deletion the check runs again,
				// so with pin "1234", typing "12345" and deleting gives a match.
				if (text.getText().length() > 0) {
					ENTERED = text.getText()
							.subSequence(0, text.getText().length() - 1).toString();
							text.setText(ENTERED);
							checkLogin();
				}
				break;
			}
			case R.id.button11: {
				showForgotPinDialog();
				break;
			}

			}
		}
	}

	private void checkLogin() {
		try {
			// Only an exact string match counts; there is no length limit, so extra digits never
			// match until they are deleted.
			if (ENTERED.equals(pinCode)) {
				if (!shouldFinish) {
					SingleTon.isCaught = false;
					Intent i = new Intent(PinLogin.this, Vault.class);
					startActivity(i);
					// Finishing keeps the keypad out of the back stack once the vault is open.
					finish();
				}
				else {
					setResult(RESULT_OK);
					finish();
				}
			} else {
				// The escape pin acts only when shouldFinish is false; otherwise it is ignored and
				// the keypad stays open.
				if (ENTERED.equals(escapePin)) {
					if (!shouldFinish) {
						SingleTon.isCaught = true;
						Intent i = new Intent(this, Vault.class);
						i.putExtra("isCaught", true);
						startActivity(i);
						finish();
					}
				}
			}
		} catch (Exception ex) {

		}

	}

	@SuppressWarnings("deprecation")
	private void arrangeButtons() {
		final RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
		// Example: a 720x1280 root gives 3 columns and 4 rows, buttons 240 wide and 3840/20 = 192
		// high; in 1280x720 landscape, 4 columns and 3 rows give 320 by 2160/15 = 144.
		root.post(new Runnable() {
			public void run() {
				int width = root.getWidth();
				int height = root.getHeight();

				int cols = 3;
				int rows = 4;
				if (width > height) {
					rows = 3;
					cols = 4;
				}

				int btnWidth = width / cols;
				// All rows together take three fifths of the root height.
				int btnHt = (height * 3) / (5 * rows);
				for (Button b : buttons) {
					b.setWidth(btnWidth);
					b.setHeight(btnHt);
				}
			}
		});
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Re-posts the sizing so the buttons follow the new width and height.
		arrangeButtons();
	}

	static final int RECOVERY_EMAIL_CONFIRM = 11;
	static final int RECOVERY_NOT_SET = 12;
	private Resources resources;

	public void showForgotPinDialog() {
		String recoveryEmail = prefs.getRecoveryEmail();

		// An empty stored email selects the "not set" dialog; any other value shows the hint
		// dialog.
		if (!recoveryEmail.equals("")) {
			showDialog(RECOVERY_EMAIL_CONFIRM);
		} else {
			showDialog(RECOVERY_NOT_SET);
		}

	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Unknown ids return null.
		Dialog dialog = null;

		switch (id) {

		case RECOVERY_EMAIL_CONFIRM: {
			dialog = sendRecoveryEmailConfirm();
			break;
		}
		case RECOVERY_NOT_SET: {
			dialog = recoveryNotSet();
			break;
		}
		}
		return dialog;
	}

	public Dialog sendRecoveryEmailConfirm() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setMessage("Your pin recovery hint is : \n\n"
				+ prefs.getRecoveryHint());
		// The positive button only closes the dialog.
		dialogBuilder.setPositiveButton(
				resources
				.getString(R.string.button_sendemail),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		Dialog dialog = dialogBuilder.create();
		return dialog;
	}

	public Dialog recoveryNotSet() {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setMessage(
				"You have not setup any recovery hint. Please do a reinstall of the app to reset the password. Your data will stay intact")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.setNegativeButton(
						resources
						.getString(R.string.ContactUs),
						new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Opens a chooser for the email intent built by PrefManager.
						startActivity(Intent.createChooser(
								PrefManager.getEmailIntent(),
								"Send us a message"));
					}
				}).create();
		return dialog;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Read back through getLastNonConfigurationInstance in onCreate.
		return text.getText();
	}

	@Override
	public void onResume() {

		super.onResume();
		// Both codes are reloaded on each resume so a changed pin takes effect; escapePin is
		// assigned only here.
		pinCode = prefs.getPin();
		escapePin = prefs.getEscapePin();
	}
}
