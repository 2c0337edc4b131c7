/*
 * Shows a screen of six system volume sliders as a disguise in front of the lock screen, and
 * holding the toLock button is the way through. onCreate either goes straight to the lock screen
 * when the disguise is off, or wires the long press to the goPastDisguise runnable and builds the
 * sliders half a second later in setUpViews. The runnable opens the PIN or password login, or the
 * password-type chooser while setup is unfinished. Only with functional disguise enabled does
 * setListeners attach this activity to the sliders and enable the vibrate toggles, so that moving
 * a slider changes the real stream volume.
 */
package com.dalsanex.hideitprokey.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalsanex.arrowview.ArrowView;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.misc.ChoosePasswordType;
import com.dalsanex.hideitprokey.objects.SingleTon;

public class Disguise extends LogoutActivity implements
		SeekBar.OnSeekBarChangeListener {

	/**
	 * Hides the inherited r; it is set in onCreate before the delayed setUpViews and
	 * onProgressChanged read it.
	 */
	private Resources r;
	private SeekBar voice_seek, system_seek, ringer_seek, notification_seek,
			music_seek, alarm_seek;
	private TextView voice, system, ringer, notification, music, alarm;
	private AudioManager audio;
	private int max_voice, max_system, max_ringer, max_notification,
			max_music, max_alarm;
	private ImageView notif_vibrate, ringer_vibrate;
	/**
	 * Root of the inflated viewStub1 layout. Every slider, label and vibrate icon is looked up
	 * inside it, so it must be inflated before setupVibration runs.
	 */
	private View dummy;

	/**
	 * Runs on the main thread when the long press completes. Before setup is finished it sends the
	 * user to choose a password type instead of to a login screen.
	 */
	private Runnable goPastDisguise = new Runnable() {
		public void run() {
			if (prefs.isSetupCompleted())
				goPastDisguise();
			else
				startActivity(new Intent(getApplicationContext(),
						ChoosePasswordType.class));
		}

	};

	@Override
	public void onCreate(Bundle icicle) {
		getActionBarHelper().showActionBarOnPhone(false);
		super.onCreate(icicle);
		// Records process-wide whether the launch intent carried "sms" set to true; an absent
		// extra counts as false.
		SingleTon.isSMS = getIntent().getBooleanExtra("sms", false);
		if (SingleTon.isSMS)
			Log.i("Vault", "IS SMS YAY");
		// With the disguise turned off, the user goes straight to the lock screen and this
		// activity closes at once, so no layout is set. Unlike the runnable, this path does not
		// check whether setup is completed.
		if (!prefs.showDisguise()) {
			goPastDisguise();
			finish();
		} else {
			r = getResources();
			setContentView(R.layout.disguise);
			Button toLock = (Button) findViewById(R.id.toLock);
			Handler handler = new Handler();
			// The stored long-press time is a string of milliseconds. For example, "1500" installs
			// a LongPressListener that fires after a 1500 ms hold, while "0" or a negative value
			// falls back to the system long-click.
			try {
				Integer longPressTime = Integer.parseInt(prefs
						.getLongPressTime());
				if (longPressTime > 0)
					toLock.setOnTouchListener(new LongPressListener(
							longPressTime, goPastDisguise));
				else
					toLock.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							handler.post(goPastDisguise);
							return false;
						}
					});
			} catch (Exception e) {
				// A value that fails to parse, such as a non-numeric string, lands here and also
				// uses the system long-click.
				toLock.setOnLongClickListener(new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						handler.post(goPastDisguise);
						return false;
					}
				});
			}
			// The arrow hint, with its text from disguise_longPressLogo, is inflated from its stub
			// only until setup is completed.
			if (!prefs.isSetupCompleted()) {
				View v = ((ViewStub) findViewById(R.id.arrowView)).inflate();
				ArrowView ar = (ArrowView) v.findViewById(R.id.arrowView);
				ar.setContent(r.getString(R.string.disguise_longPressLogo));
				ar.setArrowPosition(ArrowView.ARROW_TOP_MIDDLE);
				ar.setBgColor(0xFF222222);
				ar.setVisibility(View.VISIBLE);
			}
			// Slider setup runs 500 ms later on the main thread, so the disguise layout appears
			// before the audio service is queried. Until then audio, dummy and the slider fields
			// are still null.
			handler.postDelayed(new Runnable() {
				public void run() {
					setUpViews();
				}
			}, 500);
		}

	}

	/**
	 * Chooses the login screen from the stored lock type: exactly "pin" opens PinLogin, and any
	 * other value opens PasswordLogin. This activity is not finished here, so it stays in the back
	 * stack.
	 */
	private void goPastDisguise() {
		Class<?> cls;
		if (prefs.getLockType().equals("pin")) {
			cls = PinLogin.class;
		} else {
			cls = PasswordLogin.class;
		}
		Intent i = new Intent(Disguise.this, cls);
		startActivity(i);
	}

	/**
	 * Needs audio and dummy from setUpViews. The icons start from the current notification and
	 * ringer vibrate settings; only OFF and ON are mapped, so any other setting keeps the layout's
	 * default image.
	 */
	private void setupVibration() {
		this.notif_vibrate = (ImageView) dummy.findViewById(R.id.ImageView01);
		this.ringer_vibrate = (ImageView) dummy.findViewById(R.id.ImageView02);
		switch (audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION)) {
		case AudioManager.VIBRATE_SETTING_OFF:
			this.notif_vibrate.setImageResource(R.drawable.vib_off);
			break;
		case AudioManager.VIBRATE_SETTING_ON:
			this.notif_vibrate.setImageResource(R.drawable.vib_on);
			break;
		}
		switch (audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)) {
		case AudioManager.VIBRATE_SETTING_OFF:
			this.ringer_vibrate.setImageResource(R.drawable.vib_off);
			break;
		case AudioManager.VIBRATE_SETTING_ON:
			this.ringer_vibrate.setImageResource(R.drawable.vib_on);
			break;
		}
		// Each tap rereads the system setting and flips it between OFF and ON, then updates the
		// icon to match. If the setting is neither, the tap changes nothing.
		notif_vibrate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("Vault", "Clicked");
				switch (audio
						.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION)) {
				case AudioManager.VIBRATE_SETTING_OFF:
					Log.i("Vault", "vibrate on");
					audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
							AudioManager.VIBRATE_SETTING_ON);
					notif_vibrate.setImageResource(R.drawable.vib_on);
					break;
				case AudioManager.VIBRATE_SETTING_ON:
					Log.i("Vault", "vibrate off");
					audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION,
							AudioManager.VIBRATE_SETTING_OFF);
					notif_vibrate.setImageResource(R.drawable.vib_off);
					break;
				}
			}
		});
		ringer_vibrate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("Vault", "Clicked");
				switch (audio
						.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER)) {
				case AudioManager.VIBRATE_SETTING_OFF:
					Log.i("Vault", "vibrate on");
					audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
							AudioManager.VIBRATE_SETTING_ON);
					ringer_vibrate.setImageResource(R.drawable.vib_on);
					break;
				case AudioManager.VIBRATE_SETTING_ON:
					Log.i("Vault", "vibrate off");
					audio.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER,
							AudioManager.VIBRATE_SETTING_OFF);
					ringer_vibrate.setImageResource(R.drawable.vib_off);
					break;
				}
			}
		});

	}

	/**
	 * For each of six streams, reads the current and maximum volume into a slider and writes a
	 * label. For example, an alarm volume of 5 out of a maximum 7 shows the alarm label followed
	 * by " (5/7)".
	 */
	private void setUpViews() {
		prefs.showAds();
		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		dummy = ((ViewStub) findViewById(R.id.viewStub1)).inflate();
		int current_alarm = audio.getStreamVolume(AudioManager.STREAM_ALARM);
		max_alarm = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		alarm_seek = (SeekBar) dummy.findViewById(R.id.alarm_seek);
		// setMax comes before setProgress so the current volume is checked against the stream's
		// own range rather than the slider's previous maximum.
		alarm_seek.setMax(max_alarm);
		alarm_seek.setProgress(current_alarm);
		alarm = (TextView) dummy.findViewById(R.id.alarm);
		alarm.setText(r.getString(R.string.disguise_alarm_volume) + " ("
				+ current_alarm + "/" + max_alarm + ")");
		alarm_seek.setClickable(false);
		int current_music = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		max_music = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		music_seek = (SeekBar) dummy.findViewById(R.id.music_seek);
		music_seek.setMax(max_music);
		music_seek.setProgress(current_music);
		music = (TextView) dummy.findViewById(R.id.music);
		music.setText(r.getString(R.string.disguise_music_volume) + " ("
				+ current_music + "/" + max_music + ")");
		int current_notification = audio
				.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		max_notification = audio
				.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
		notification_seek = (SeekBar) dummy.findViewById(R.id.notification_seek);
		notification_seek.setMax(max_notification);
		notification_seek.setProgress(current_notification);
		notification = (TextView) dummy.findViewById(R.id.notification);
		notification.setText(r.getString(R.string.disguise_notification_volume)
				+ " (" + current_notification + "/" + max_notification + ")");
		int current_ringer = audio.getStreamVolume(AudioManager.STREAM_RING);
		max_ringer = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
		ringer_seek = (SeekBar) dummy.findViewById(R.id.ringer_seek);
		ringer_seek.setMax(max_ringer);
		ringer_seek.setProgress(current_ringer);
		ringer = (TextView) dummy.findViewById(R.id.ringer);
		ringer.setText(r.getString(R.string.disguise_ringer_volume) + " ("
				+ current_ringer + "/" + max_ringer + ")");
		int current_system = audio.getStreamVolume(AudioManager.STREAM_SYSTEM);
		max_system = audio.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
		system_seek = (SeekBar) dummy.findViewById(R.id.system_seek);
		system_seek.setMax(max_system);
		system_seek.setProgress(current_system);
		system = (TextView) dummy.findViewById(R.id.system);
		system.setText(r.getString(R.string.disguise_system_volume) + " ("
				+ current_system + "/" + max_system + ")");
		int current_voice = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		max_voice = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
		voice_seek = (SeekBar) dummy.findViewById(R.id.voice_seek);
		voice_seek.setMax(max_voice);
		voice_seek.setProgress(current_voice);
		voice = (TextView) dummy.findViewById(R.id.voice);
		voice.setText(r.getString(R.string.disguise_voice_volume) + " ("
				+ current_voice + "/" + max_voice + ")");

		// Listeners are attached only after every slider has its starting progress, so these
		// initial setProgress calls never write volumes back. Without functional disguise the
		// sliders move but change nothing.
		if (prefs.functionalDisguise())
			setListeners();
	}

	private void setListeners() {
		voice_seek.setOnSeekBarChangeListener(this);
		system_seek.setOnSeekBarChangeListener(this);
		ringer_seek.setOnSeekBarChangeListener(this);
		notification_seek.setOnSeekBarChangeListener(this);
		music_seek.setOnSeekBarChangeListener(this);
		alarm_seek.setOnSeekBarChangeListener(this);
		setupVibration();
	}

	@Override
	public void onProgressChanged(SeekBar s, int p, boolean f) {
		switch (s.getId()) {
		case R.id.voice_seek:
			audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, p, 0);
			voice.setText(r.getString(R.string.disguise_voice_volume) + " ("
					+ p + "/" + max_voice + ")");
			break;
		case R.id.system_seek:
			audio.setStreamVolume(AudioManager.STREAM_SYSTEM, p, 0);
			system.setText(r.getString(R.string.disguise_system_volume) + " ("
					+ p + "/" + max_system + ")");
			break;
		case R.id.ringer_seek:
			audio.setStreamVolume(AudioManager.STREAM_RING, p, 0);
			ringer.setText(r.getString(R.string.disguise_ringer_volume) + " ("
					+ p + "/" + max_ringer + ")");
			break;
		case R.id.notification_seek:
			audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, p, 0);
			notification.setText(r
					.getString(R.string.disguise_notification_volume)
					+ " (" + p + "/" + max_notification + ")");
			break;
		case R.id.music_seek:
			audio.setStreamVolume(AudioManager.STREAM_MUSIC, p, 0);
			music.setText(r.getString(R.string.disguise_music_volume) + " (" + p
					+ "/" + max_music + ")");
			break;
		case R.id.alarm_seek:
			audio.setStreamVolume(AudioManager.STREAM_ALARM, p, 0);
			alarm.setText(r.getString(R.string.disguise_alarm_volume) + " ("
					+ p + "/" + max_alarm + ")");
			break;
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

}
