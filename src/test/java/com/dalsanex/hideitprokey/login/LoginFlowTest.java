/*
 * Robolectric tests of the unlock flow, from the Disguise screen through setup or PinLogin and
 * PasswordLogin to the Vault intent. Helpers start an activity, follow the intent it started, and
 * prepare a finished setup with a chosen lock type. A long press on the logo is simulated by a
 * touch-down followed by advancing the main looper. The tests check first-run PIN setup and vault
 * folders, the help key's recovery dialogs, escape PIN and password setting isCaught, the
 * wrong-password message, and which vault screens close on screen off.
 */
package com.dalsanex.hideitprokey.login;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dalsanex.hideitprokey.MoveVault;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.Vault;
import com.dalsanex.hideitprokey.misc.ChoosePasswordType;
import com.dalsanex.util.PrefManager;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

	static <T extends Activity> T start(Class<T> cls) {
		// Builds the activity with an empty intent and runs it through resume, without draining
		// the looper afterwards.
		return Robolectric.buildActivity(cls, new Intent()).setup().get();
	}

	/** Starts the activity that from started, after checking it is cls. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Takes the next started intent off from's queue and builds the new activity with that
		// same intent, extras included.
		Intent i = Shadows.shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static PrefManager ready(String lockType) {
		// Marks setup complete at the default vault location and sets the lock type, so Disguise
		// skips first-run setup.
		PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
		prefs.completeSetup(prefs.getVaultLoc());
		prefs.setLockType(lockType);
		return prefs;
	}

	private static void longPressLogo(Activity a) {
		// Only ACTION_DOWN is sent; advancing the paused main looper by 1000 ms runs callbacks
		// delayed up to that long, as a held press would.
		a.findViewById(R.id.toLock).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
	}

	private static void type(Activity a, int... keys) {
		// Clicks each keypad button id in the given order.
		for (int k : keys)
			a.findViewById(k).performClick();
	}

	private static boolean shows(View v, String text) {
		// Depth-first search of the view tree for a TextView whose text equals text exactly.
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (shows(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	@Test
	public void firstRunLongPressSetsUpPinThenRightPinOpensVault() {
		// Vault creation runs inline, so it has finished by the time the dialog clicks return.
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			public void execute(Runnable r) {
				r.run();
			}
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Disguise disguise = start(Disguise.class);
		// Before setup, the disguise shows the arrow view.
		assertEquals(View.VISIBLE, disguise.findViewById(R.id.arrowView).getVisibility());
		longPressLogo(disguise);
		ChoosePasswordType setup = follow(disguise, ChoosePasswordType.class);
		// Choosing PIN opens a dialog for the new PIN; the dialog that follows is also confirmed
		// with its positive button.
		setup.findViewById(R.id.pinBased).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editText1)).setText("1234");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		File vault = new File(Environment.getExternalStorageDirectory(),
				"ProgramData/Android/Language/.fr");
		// The vault holds a New Album folder under each of Pictures, Videos and Audio, plus
		// Extras/bookmarks.mp3.
		for (String f : new String[] { "Pictures/New Album", "Videos/New Album",
				"Audio/New Album", "Extras/bookmarks.mp3" })
			assertTrue(f, new File(vault, f).exists());
		PrefManager prefs = new PrefManager(setup);
		assertTrue(prefs.isSetupCompleted());
		assertEquals(vault.getAbsolutePath(), prefs.getVaultLoc());

		// Once setup is done, the same long press leads to PinLogin instead of setup.
		Disguise again = follow(setup, Disguise.class);
		longPressLogo(again);
		PinLogin pin = follow(again, PinLogin.class);
		type(pin, R.id.button1, R.id.button2, R.id.button3, R.id.button4);
		// The right PIN starts Vault with isCaught false.
		Intent i = Shadows.shadowOf(pin).getNextStartedActivity();
		assertEquals(Vault.class.getName(), i.getComponent().getClassName());
		assertFalse(i.getBooleanExtra("isCaught", false));
	}

	@Test
	public void pinHelpKeyShowsRecoveryDialogs() {
		PrefManager prefs = ready("pin");
		Disguise disguise = start(Disguise.class);
		longPressLogo(disguise);
		PinLogin pin = follow(disguise, PinLogin.class);
		// With no recovery data stored, button11 shows a message containing "not setup".
		pin.findViewById(R.id.button11).performClick();
		AlertDialog notSet = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notSet.isShowing());
		assertTrue(Shadows.shadowOf(notSet).getMessage().toString().contains("not setup"));
		// Its negative button opens a chooser whose target has the type of PrefManager's email
		// intent.
		notSet.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent chooser = Shadows.shadowOf(pin).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(PrefManager.getEmailIntent().getType(), mail.getType());

		// With an email and a hint in the default shared preferences, the help message ends with
		// the hint, and its positive button closes the dialog.
		PreferenceManager.getDefaultSharedPreferences(pin).edit()
				.putString("recoveryEmail", "me@example.com")
				.putString("recoveryHint", "first pet").commit();
		pin.findViewById(R.id.button11).performClick();
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Shadows.shadowOf(hint).getMessage().toString().endsWith("first pet"));
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(hint.isShowing());
	}

	@Test
	public void escapePinOpensVaultCaughtAndNoDisguiseGoesStraightToLock() {
		PrefManager prefs = ready("pin");
		// With showDisguise false, Disguise finishes at once and forwards to PinLogin.
		prefs.setEscapePin("99");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("showDisguise", false).commit();
		Disguise disguise = start(Disguise.class);
		assertTrue(disguise.isFinishing());
		PinLogin pin = follow(disguise, PinLogin.class);
		// Typing the escape PIN still starts Vault, but with isCaught true.
		type(pin, R.id.button9, R.id.button8, R.id.button10, R.id.button9);
		Intent i = Shadows.shadowOf(pin).getNextStartedActivity();
		assertEquals(Vault.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("isCaught", false));
	}

	@Test
	public void wrongPasswordShowsErrorAndEscapePasswordOpensCaught() {
		PrefManager prefs = ready("password");
		prefs.setPassword("secret");
		prefs.setEscapePassword("esc");
		Crouton.cancelAllCroutons(); // one left showing by an earlier test would hold the queue
		PasswordLogin login = start(PasswordLogin.class);
		EditText input = (EditText) login.findViewById(R.id.login_input);
		// A wrong password shows the wrong-password string somewhere in the window, clears the
		// field and starts nothing.
		input.setText("nope");
		login.findViewById(R.id.login).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shows(login.getWindow().getDecorView(),
				login.getString(R.string.password_error_wrongpass)));
		assertEquals("", input.getText().toString());
		assertNull(Shadows.shadowOf(login).getNextStartedActivity());

		input.setText("esc");
		// IME_ACTION_DONE submits like the login button; the escape password starts an activity
		// with isCaught true.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(Shadows.shadowOf(login).getNextStartedActivity()
				.getBooleanExtra("isCaught", false));
	}

	@Test
	public void screenOffFinishesVaultScreensWhenLockOnScreenOffIsSet() {
		ready("pin");
		// locked starts while lockOnScreenOff still has its default; kept starts after the flag is
		// set to false.
		MoveVault locked = start(MoveVault.class);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.edit().putBoolean("lockOnScreenOff", false).commit();
		MoveVault kept = start(MoveVault.class);
		// After the screen-off broadcast only the screen started before the flag was cleared
		// finishes.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertTrue(locked.isFinishing());
		assertFalse(kept.isFinishing());
	}
}
