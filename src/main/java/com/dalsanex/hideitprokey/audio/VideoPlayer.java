package com.dalsanex.hideitprokey.audio;

import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;

/**
 * The app's own video player, which VideoBrowserChild's player chooser lists first. Plays the video
 * named by the launching intent's data Uri.
 */
public class VideoPlayer extends LogoutActivity {

	private VideoView videoView;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.video_player);
		videoView = (VideoView) findViewById(R.id.VideoView01);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(getIntent().getData());
		videoView.requestFocus();
		videoView.start();
	}
}
