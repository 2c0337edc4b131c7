/*
 * Shows a GIF file in a GifView, taking its path from the intent's data URI or a "path" extra.
 * GifView's decode callbacks are posted to a Handler that switches between a loading state
 * (spinner shown, buttons disabled) and a ready state (control bar shown, buttons enabled). The
 * buttons play, pause, stop and step frames, a single tap shows or hides the control bar, and a
 * fling finishes the activity with result 1 or 2. onPause frees the GIF when no decode is running,
 * and onResume loads and plays it again.
 */
package com.dalsanex.hideitprokey.zzz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanex.hideitprokey.R;

import java.io.File;

import jp.tomorrowkey.android.gifplayer.GifView;

public class GifActivityNew extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener {
    /**
     * Created on the main thread in onCreate, so runnables posted from the decode callbacks run on
     * that thread's looper.
     */
    private Handler handler;
    
    private GestureDetector gesture;
    
    private String file;
    
    private Runnable hideLoading = new Runnable(){
		@Override
		public void run() {
			hideProgress();
			// After decoding, imageType 1 keeps every control disabled and shows textView1 instead
			// of enabling the buttons.
			if(gifView.imageType == 1){
				disableButtons();
				TextView tv = (TextView)findViewById(R.id.textView1);
				tv.setVisibility(View.VISIBLE);
			}else{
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

	private LinearLayout ll;

	private ProgressBar pBar;

	private FrameLayout frame;    

	private ImageButton btnPlay;

	private ImageButton btnStop;

	private ImageButton btnPrevFrame;

	private ImageButton btnNextFrame;
		
	private GifView gifView;

	/**
	 * Starts true and is switched by showProgress and hideProgress; it blocks touch gestures and
	 * decides whether onPause frees the GIF.
	 */
	boolean isLoading = true;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tomorrowkey);
        
        
    	Intent i = getIntent();
    	// A missing data URI gives a null path, so in that case only the extra can supply the
    	// file.
    	String path = i.getData() != null ? i.getData().getPath() : null;
    	if(path != null){    		
            file = new File(path).getAbsolutePath();            	        	        		
    	}
    	
    	// A "path" extra overrides the data URI; extras without "path" keep the data's file.
    	Bundle b = i.getExtras();
    	if(b != null){
    		file = b.getString("path", file);
    	}    	
    	
        // With no file, the view is never built, so handler, gesture and every view field stay
        // null until finish takes effect.
        if(file == null){
        	showToast("No gif file specified.");
        	finish();
        }else{
        	handler = new Handler();
        	// Gesture callbacks come back to this activity through its OnGestureListener methods.
        	gesture = new GestureDetector(this);
        	setupView();
        }
    }

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void showProgress() {
		isLoading = true;
		ll.setVisibility(View.INVISIBLE);
		pBar.setVisibility(View.VISIBLE);
		frame.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress() {
		isLoading = false;
		ll.setVisibility(View.VISIBLE);
		pBar.setVisibility(View.GONE);
		frame.setVisibility(View.GONE);
	}	
	
	private void enableButtons(){
		btnPlay.setEnabled(true);
		btnStop.setEnabled(true);
		btnPrevFrame.setEnabled(true);
		btnNextFrame.setEnabled(true);
		btnPlay.setImageResource(R.drawable.gif_pause_icon);
	}	
	
	private void disableButtons(){
		btnPlay.setEnabled(false);
		btnStop.setEnabled(false);
		btnPrevFrame.setEnabled(false);
		btnNextFrame.setEnabled(false);
		btnPlay.setImageResource(R.drawable.gif_loading_icon);
	}	

	private void setupView() {
		ll = (LinearLayout) findViewById(R.id.LinearLayout1);
		ll.setVisibility(View.INVISIBLE);
		pBar = (ProgressBar) findViewById(R.id.progressBar1);
		frame = (FrameLayout) findViewById(R.id.frameLayout1);
		
		gifView = (GifView)findViewById(R.id.gifView);	
		
		gifView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Gestures are ignored while loading, but the touch is still consumed by returning
				// true.
				if(!isLoading){
					gesture.onTouchEvent(event);
				}
				
				return true;
			}
		});
		
		btnPlay = (ImageButton) findViewById(R.id.imageButton2);
		btnStop = (ImageButton) findViewById(R.id.imageButton3);
		btnPrevFrame = (ImageButton) findViewById(R.id.imageButton1);
		btnNextFrame = (ImageButton) findViewById(R.id.imageButton4);
		
		// The listener is set before setGif so the started and completed callbacks of this load
		// are received.
		gifView.setDecodeListener(new GifView.decodeListener() {		
			@Override
			public void completed() {
				handler.post(hideLoading);				
			}
			
			@Override
			public void started() {
				handler.post(showLoading);
			}
		});
		gifView.setGif(file);
		btnPlay.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		btnPrevFrame.setOnClickListener(this);
		btnNextFrame.setOnClickListener(this);	
		// This makes isLoading false and shows the bar at once; showLoading or hideLoading, once
		// posted, run later on the handler and set the state again.
		hideProgress();
		gifView.play();
	}	
	
	private void toggleNav() {
		// Any visibility other than INVISIBLE, GONE included, is turned into INVISIBLE.
		if(ll.getVisibility() == View.INVISIBLE){
			ll.setVisibility(View.VISIBLE);
		}else{
			ll.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();		
		switch(id){
		case R.id.imageButton1://prev
			// Stepping pauses a running animation first and shows the play icon, so the play
			// button then resumes playback.
			if(!gifView.isPaused()){
				gifView.pause();
				btnPlay.setImageResource(R.drawable.gif_play_icon);
			}				
			gifView.prevFrame();
			break;
		case R.id.imageButton2://play
			if(gifView.isPaused()){
				gifView.play();
				btnPlay.setImageResource(R.drawable.gif_pause_icon);
			}else{					
				gifView.pause();
				btnPlay.setImageResource(R.drawable.gif_play_icon);				
			}
			break;
		case R.id.imageButton3://stop
			btnPlay.setImageResource(R.drawable.gif_play_icon);
			gifView.stop();
			break;
		case R.id.imageButton4://next
			if(!gifView.isPaused()){
				gifView.pause();
				btnPlay.setImageResource(R.drawable.gif_play_icon);
			}				
			gifView.nextFrame();
			break;
		}
	}
	
	/** Set when onPause has freed the GIF, so onResume loads it again. */
	private boolean cleanedUp;

	@Override
	public void onResume() {
	    super.onResume();
	    // cleanedUp is false on the first resume after onCreate, so the GIF that setupView started
	    // is not loaded twice.
	    if(cleanedUp){
	    	cleanedUp = false;
	    	gifView.setGif(file);
	    	gifView.play();
	    }
	}

	@Override
	public void onPause() {
	    super.onPause();
	    // A decode in progress is not freed, so cleanedUp stays false and onResume will not reload
	    // it.
	    if(!isLoading){
	    	gifView.cleanUp();
	    	cleanedUp = true;
	    }
	}

	@Override
	public boolean onDown(MotionEvent e) {		
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {		
		
		// A leftward fling (velocityX -300) gives result 1; any other value, 0 included, gives
		// result 2.
		if(velocityX<0){
			setResult(1);
			finish();			
		}else{
			setResult(2);
			finish();
		}
		
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {		
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;		
	}

	@Override
	public void onShowPress(MotionEvent e) {					
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Toggles the control bar but returns false.
		toggleNav();
		return false;
	}  	
}
