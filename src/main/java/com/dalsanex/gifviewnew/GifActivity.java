/*
 * Shows a GIF from a file path taken from the launching intent in a GifView, with play/pause, stop
 * and single-frame step buttons. onCreate resolves the path and finishes when none is found;
 * otherwise setupView wires the views, a decode listener and the buttons, then starts playback.
 * The listener posts the showLoading and hideLoading runnables to a Handler made on the main
 * thread, and these switch between a progress view and enabled controls. onPause frees the GIF
 * each time and onResume reloads it from the same path, linked by the cleanedUp flag.
 */
package com.dalsanex.gifviewnew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import jp.tomorrowkey.android.gifplayer.GifView;

public class GifActivity extends Activity implements View.OnClickListener {

	private GifView gifView;
	private ImageButton btnPlay;
	private ImageButton btnStop;
	private ImageButton btnPrevFrame;
	private ImageButton btnNextFrame;
	private LinearLayout ll;
	private ProgressBar pBar;
	private String file;
	private FrameLayout frame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tomorrowkey);

		// if open with...
		Intent i = getIntent();
		// Only the URI's path part is kept, so its scheme and any query are dropped.
		String path = i.getData() != null ? i.getData().getPath() : null;
		if (path != null) {
			file = (new File(path)).getAbsolutePath();
		}

		// if passed through extra
		Bundle b = i.getExtras();
		// A "path" extra replaces the data path; extras without it keep the data's file.
		if (b != null) {
			file = b.getString("path", file);
		}

		if (file == null) {
			// With neither data nor a "path" extra there is nothing to show, so the activity
			// closes without touching any view.
			finish();
		} else {
			// Created before setupView, whose decode listener posts to it; made here, it is bound
			// to the main thread's looper.
			handler = new Handler();
			setupView();
		}
	}

	private Handler handler;

	private void showProgress() {
		ll.setVisibility(View.INVISIBLE);
		pBar.setVisibility(View.VISIBLE);
		frame.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		ll.setVisibility(View.VISIBLE);
		pBar.setVisibility(View.GONE);
		frame.setVisibility(View.GONE);
	}

	private void enableButtons() {
		btnPlay.setEnabled(true);
		btnStop.setEnabled(true);
		btnPrevFrame.setEnabled(true);
		btnNextFrame.setEnabled(true);
		// Playback is running once loading ends, so the play button shows the pause icon.
		btnPlay.setImageResource(R.drawable.gif_pause_icon);
	}

	private void disableButtons() {
		btnPlay.setEnabled(false);
		btnStop.setEnabled(false);
		btnPrevFrame.setEnabled(false);
		btnNextFrame.setEnabled(false);
		btnPlay.setImageResource(R.drawable.gif_loading_icon);
	}

	private Runnable hideLoading = new Runnable() {
		@Override
		public void run() {
			hideProgress();
			// An imageType of 1 keeps the controls disabled and reveals textView1 instead.
			if (gifView.imageType == 1) {
				disableButtons();
				TextView tv = (TextView) findViewById(R.id.textView1);
				tv.setVisibility(View.VISIBLE);
			} else {
				enableButtons();
			}
		}
	};

	private Runnable showLoading = new Runnable() {
		@Override
		public void run() {
			showProgress();
			disableButtons();
		}
	};

	private void setupView() {
		// get references to UI elements
		ll = (LinearLayout) findViewById(R.id.LinearLayout1);

		// The controls stay hidden until hideProgress runs below.
		ll.setVisibility(View.INVISIBLE);

		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		frame = (FrameLayout) findViewById(R.id.frameLayout1);
		gifView = (GifView) findViewById(R.id.gifView);
		btnPlay = (ImageButton) findViewById(R.id.imageButton2);
		btnStop = (ImageButton) findViewById(R.id.imageButton3);
		btnPrevFrame = (ImageButton) findViewById(R.id.imageButton1);
		btnNextFrame = (ImageButton) findViewById(R.id.imageButton4);

		// set decoding event listener
		gifView.setDecodeListener(new GifView.decodeListener() {
			@Override
			public void started() {
				// Posting moves the view changes onto the main thread, whichever thread reports
				// decoding.
				handler.post(showLoading);
			}

			@Override
			public void completed() {
				handler.post(hideLoading);
			}
		});

		// load gif
		gifView.setGif(file);

		btnPlay.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnPrevFrame.setOnClickListener(this);
		btnNextFrame.setOnClickListener(this);

		// Runs before any runnable the listener posts, since those wait in the queue until
		// setupView returns.
		hideProgress();

		gifView.play();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.imageButton1) {
			// Stepping pauses playback first and leaves the button on the play icon, so one tap of
			// imageButton2 resumes.
			if (!gifView.isPaused()) {
				gifView.pause();
				btnPlay.setImageResource(R.drawable.gif_play_icon);
			}
			gifView.prevFrame();
		} else if (id == R.id.imageButton4) {
			if (!gifView.isPaused()) {
				gifView.pause();
				btnPlay.setImageResource(R.drawable.gif_play_icon);
			}
			gifView.nextFrame();
		} else if (id == R.id.imageButton3) {
			// Only the icon changes here; the next press of imageButton2 follows whatever
			// gifView.isPaused() then reports.
			btnPlay.setImageResource(R.drawable.gif_play_icon);
			gifView.stop();
		} else if (id == R.id.imageButton2) {
			// The icon always shows the action the next tap performs: pause while playing, play
			// while paused.
			if (gifView.isPaused()) {
				gifView.play();
				btnPlay.setImageResource(R.drawable.gif_pause_icon);
			} else {
				gifView.pause();
				btnPlay.setImageResource(R.drawable.gif_play_icon);
			}
		}
	}

	/** Set when onPause has freed the GIF, so onResume loads it again. */
	private boolean cleanedUp;

	@Override
	public void onResume() {
		super.onResume();
		// False on the first resume after onCreate, where setupView already loaded the file, so
		// the GIF is reloaded only after an onPause.
		if (cleanedUp) {
			cleanedUp = false;
			gifView.setGif(file);
			gifView.play();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Runs on every pause, not only when the activity finishes; onResume loads the GIF again.
		gifView.cleanUp();
		cleanedUp = true;
	}
}
