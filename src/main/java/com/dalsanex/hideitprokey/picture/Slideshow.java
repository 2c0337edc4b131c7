/*
 * Runs a full-screen slideshow of the pictures in the folder named by the launching intent,
 * flipping between two zoom views that take turns as the visible one. A Timer posts makeTransition
 * to a main-thread Handler every slideshowDuration ms. Each transition moves currentImgIndex on,
 * swaps the views (after the out-animation ends, or at once for short durations) and starts
 * PicLoader to decode the following picture into the view now hidden. Decoded bitmaps are
 * down-sampled and kept in a soft-reference cache keyed by file index. In random order
 * currentImgIndex is a position in shuffeledIndices, not a file index.
 */
package com.dalsanex.hideitprokey.picture;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.hideitprokey.misc.Settings;
import com.dalsanex.imageutils.ThumbnailUtil;
import com.sony.zoomview.ImageZoomView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class Slideshow extends LogoutActivity implements View.OnClickListener {
	/**
	 * Pixel caps handed to computeSampleSize: 640*480 = 307200 while isLowMem is set, otherwise
	 * 1024*1024 = 1048576.
	 */
	private static final int MAX_PIXELS_LOW = 640 * 480;
	private static final int MAX_PIXELS_NORMAL = 1024 * 1024;

	/**
	 * Filled in onCreate from viewIds. ACTIVE_VIEW_INDEX picks the shown one and 1 -
	 * ACTIVE_VIEW_INDEX the one being preloaded.
	 */
	private ImageZoomView[] mZoomView = new ImageZoomView[2];

	private Integer[] viewIds = { R.id.view1, R.id.view2 };

	private Bitmap loadingBitmap;
	private String picsPath;
	/**
	 * File names in display order; every index passed to retrieveBitmap or getBitmap is a position
	 * in this array.
	 */
	private String[] images;
	private int currentImgIndex = 0;
	private int totalImages = 0;

	/**
	 * Taken from the intent; values above -1 sort the listing with FileUtils.Sort, otherwise the
	 * raw directory listing order is kept.
	 */
	private int SORT_ORDER;
	private Handler handler;
	/**
	 * Timer tasks run on the timer's own thread, so they post this runnable to handler to make the
	 * view changes on the thread that built handler in onCreate.
	 */
	Runnable makeTransition = new Runnable() {
		public void run() {
			makeTransition();
		}
	};
	private int ACTIVE_VIEW_INDEX = 1;

	private Animation inAnimation;
	private Animation outAnimation;
	// slideshow duration in milliseconds; below 2000 the animation is skipped
	private int slideshowDuration = 5000;

	Timer timer;
	private TextView text;
	RelativeLayout rl;

	// preferences
	private int SLIDESHOW_ORDER = 0;

	public static final int SLIDESHOW_ORDER_RANDOM = 1;
	public static final int SLIDESHOW_ORDER_SEQUENTIAL = 2;

	/**
	 * Permutation of 0..totalImages-1, filled once by setRandom and reshuffled on each later call.
	 */
	private ArrayList<Integer> shuffeledIndices = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle icicle) {

		getActionBarHelper().showActionBarOnPhone(false);
		super.onCreate(icicle);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.slideshow);

		// get options from preferences
		getSlideshowPrefs();

		// receive intent data
		setIntentData();
		loadingBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.icon);
		// An index kept through a configuration change by onRetainNonConfigurationInstance
		// overrides the one from the intent.
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			currentImgIndex = (Integer) data;
		}
		if (SORT_ORDER > -1) {
			File[] files = new File(picsPath)
					.listFiles(FileUtils.Filters.nonHiddenFileFilter());
			images = FileUtils.Calculate.getNameListFromFiles(FileUtils.Sort.sort(files, SORT_ORDER));
		} else {
			images = new File(picsPath).list(FileUtils.Filters.nonHiddenFileNameFilter());
		}
		// A missing folder gives null and an empty one a zero-length array; either way the
		// activity just finishes.
		if (images != null && images.length != 0) {
			totalImages = images.length;
			if (SLIDESHOW_ORDER == SLIDESHOW_ORDER_RANDOM) {
				setRandom();
			}
			for (int i = 0; i < 2; i++) {
				mZoomView[i] = (ImageZoomView) findViewById(viewIds[i]);
			}
			// In random order the first picture, like every later one and the result, goes through
			// the shuffle.
			Bitmap mBitmap = retrieveBitmap(SLIDESHOW_ORDER == SLIDESHOW_ORDER_RANDOM
					? shuffeledIndices.get(currentImgIndex) : currentImgIndex);
			if (mBitmap == null) {
				mBitmap = loadingBitmap;
			}
			handler = new Handler();
			setupPauseScreen();
			// Both views start with the same picture; when outAnimation ends, transitionComplete
			// swaps them and loads the next picture into the hidden one.
			getActiveView().setImage(mBitmap);
			getHiddenView().setImage(mBitmap);
			getActiveView().startAnimation(outAnimation);
			getHiddenView().startAnimation(inAnimation);
			scheduleTimer();
		} else {
			finish();
		}
	}

	private void scheduleTimer() {
		timer = new Timer();
		// The first tick comes one full duration after now, then one every duration. A cancelled
		// Timer cannot be reused, so each resume builds a new one here.
		timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				handler.post(makeTransition);
			}

		}, new Date(System.currentTimeMillis() + slideshowDuration),
				slideshowDuration);
	}

	private void setRandom() {
		SLIDESHOW_ORDER = SLIDESHOW_ORDER_RANDOM;
		if (shuffeledIndices.size() == 0) {
			for (int i = 0; i < totalImages; ++i) {
				shuffeledIndices.add(i);
			}
		}
		// Positions keep their place while the pictures behind them change; with 3 images the list
		// [0,1,2] might become [2,0,1], making position 0 show file 2.
		Collections.shuffle(shuffeledIndices, new Random(System
				.currentTimeMillis()));
	}

	private void setupPauseScreen() {
		text = (TextView) findViewById(R.id.textView1);
		text.setText("Picture " + (currentImgIndex + 1) + " of " + totalImages);
		rl = (RelativeLayout) findViewById(R.id.relativeLayout1);
		rl.setVisibility(View.GONE);
		Button exit = (Button) findViewById(R.id.button2);
		Button settings = (Button) findViewById(R.id.button3);
		settings.setOnClickListener(this);
		exit.setOnClickListener(this);
		mZoomView[0].setOnClickListener(this);
		mZoomView[1].setOnClickListener(this);
	}

	private void makeTransition() {
		// Wraps to the start: with 3 images, position 2 goes back to 0.
		if (currentImgIndex < totalImages - 1) {
			currentImgIndex++;
		} else {
			currentImgIndex = 0;
		}
		// Durations below 2000 ms skip the animations and swap at once.
		if (slideshowDuration < 2000) {
			transitionComplete();
		} else {
			getActiveView().startAnimation(outAnimation);
			getHiddenView().startAnimation(inAnimation);
		}

	}

	private void transitionComplete() {
		getActiveView().setVisibility(View.INVISIBLE);
		getHiddenView().setVisibility(View.VISIBLE);
		// The view that was shown becomes the hidden one, so PicLoader writes into the view that
		// just went out of sight.
		ACTIVE_VIEW_INDEX = 1 - ACTIVE_VIEW_INDEX;
		new PicLoader().execute(nextInt());
	}

	private void setIntentData() {
		Bundle extras = getIntent().getExtras();
		// Assumes the extras bundle is present; getExtras would give null for an intent without
		// extras.
		picsPath = extras.getString("picsPath");
		SORT_ORDER = extras.getInt("sortOrder");
		currentImgIndex = extras.getInt("currentImgIndex");
	}

	private ImageZoomView getActiveView() {
		return mZoomView[ACTIVE_VIEW_INDEX];
	}

	private ImageZoomView getHiddenView() {
		return mZoomView[1 - ACTIVE_VIEW_INDEX];
	}

	/**
	 * doInBackground decodes off the main thread; publishProgress hands the bitmap to
	 * onProgressUpdate on the main thread, where the view may be touched.
	 */
	private class PicLoader extends AsyncTask<Integer, Bitmap, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			Bitmap bit = getBitmap(params[0]);
			if (bit != null) {
				publishProgress(bit);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Bitmap... bitmaps) {
			getHiddenView().setImage(bitmaps[0]);
		}

		@Override
		protected void onPostExecute(Void result) {
		}

	}

	/**
	 * Gives the file index to show after currentImgIndex. Sequential: position 1 gives 2, and the
	 * last position gives 0. Random with [2,0,1]: position 0 gives 0, and the last position gives
	 * shuffeledIndices.get(0), here 2.
	 */
	private int nextInt() {
		int i = 0;
		if (currentImgIndex < totalImages - 1) {
			if (SLIDESHOW_ORDER == SLIDESHOW_ORDER_RANDOM) {
				i = shuffeledIndices.get(currentImgIndex + 1);
			} else {
				i = currentImgIndex + 1;
			}
		} else {
			if (SLIDESHOW_ORDER == SLIDESHOW_ORDER_RANDOM) {
				i = shuffeledIndices.get(0);
			}
		}
		return i;
	}

	@SuppressWarnings("unused")
	private int cacheInt() {
		if ((nextInt() < totalImages)) {
			return (nextInt() + 1);
		} else {
			return 1;
		}
	}

	// bitmap cache
	SparseArrayCompat<SoftReference<Bitmap>> cache = new SparseArrayCompat<SoftReference<Bitmap>>();

	private boolean isLowMem = true;

	/**
	 * Decodes only indexes below totalImages that have no entry yet, and stores nothing when
	 * decoding fails.
	 */
	public synchronized void addBitmapCache(int imageIndex) {
		if (imageIndex < totalImages) {
			if (cache.get(imageIndex) == null) {
				Bitmap bm = retrieveBitmap(imageIndex);
				if (bm != null) {
					cache.put(imageIndex, new SoftReference<Bitmap>(bm));
				}
			}
		}
	}

	private synchronized void cleanupBitmapsCache() {
		cache.clear();
	}

	public synchronized Bitmap getBitmap(int imageIndex) {
		Bitmap bitmap = null;
		try {
			SoftReference<Bitmap> bmap = cache.get(imageIndex);
			// A miss covers no entry, a cleared reference or a recycled bitmap, and each one
			// triggers a fresh decode.
			if (bmap == null || bmap.get() == null || bmap.get().isRecycled()) {
				bitmap = retrieveBitmap(imageIndex);
				if (bitmap != null && !bitmap.isRecycled()) {
					cache.put(imageIndex, new SoftReference<Bitmap>(bitmap));
				}
			} else {
				bitmap = bmap.get();
			}
		} catch (Exception e) {

		}
		// Falls back to the icon, so callers get a non-null bitmap even when decoding failed or
		// threw.
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = loadingBitmap;
		}
		return bitmap;
	}

	/**
	 * Counts out-of-memory failures while isLowMem is false; once it passes 4, isLowMem stays true
	 * for later decodes.
	 */
	int retries = 0;

	private Bitmap retrieveBitmap(int imageIndex) {
		Bitmap newBit = null;
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// First pass fills only opts.outWidth and outHeight without allocating pixels, so
			// computeSampleSize can choose a power-of-two reduction before the real decode.
			opts.inJustDecodeBounds = true;

			BitmapFactory.decodeFile(picsPath + "/" + images[imageIndex], opts);
			int sample;
			if (isLowMem) {
				sample = ThumbnailUtil.computeSampleSize(opts, 480,
						MAX_PIXELS_LOW);
			} else {
				sample = ThumbnailUtil.computeSampleSize(opts, 480,
						MAX_PIXELS_NORMAL);
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;

			opts.inPurgeable = true;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			newBit = BitmapFactory.decodeFile(picsPath + "/" + images[imageIndex],
					opts);
		} catch (Exception e) {
			// Any other failure returns null, and getBitmap then swaps in the icon.
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			// In low memory mode the picture is given up and null is returned.
			if (!isLowMem) {
				retries++;
				if (retries > 4) {
					isLowMem = true;
					newBit = retrieveBitmap(imageIndex);
				} else {
					isLowMem = true;
					newBit = retrieveBitmap(imageIndex);
					isLowMem = false;
				}
			}

		}
		return newBit;

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Exit stores the current picture's file index as the result before finishing.
		case R.id.button1:// resume
			resumeSlideshow();
			break;
		case R.id.button2:// exit
			setMyResult();
			finish();
			break;
		case R.id.button3:// settings
			Intent settingsIntent = new Intent(Slideshow.this
					.getApplicationContext(), Settings.class);
			settingsIntent.putExtra("showSlideshow", true);
			// Request code 0; onActivityResult reloads the preferences whatever comes back.
			startActivityForResult(settingsIntent, 0);
			break;
		case R.id.view1:
			if (isPaused) {
				resumeSlideshow();
			} else {
				pauseSlideshow();
			}
			break;
		case R.id.view2:
			if (isPaused) {
				resumeSlideshow();
			} else {
				pauseSlideshow();
			}
			break;
		}
	}

	public static final int ANIM_TYPE_SLIDE = 0;
	public static final int ANIM_TYPE_CROSSFADE = 1;
	public static final int ANIM_TYPE_ZOOM = 2;

	private int ANIM_TYPE = 0;

	private void setupAnimation() {
		switch (ANIM_TYPE) {
		case ANIM_TYPE_SLIDE:
			inAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_in_right);
			outAnimation = AnimationUtils.loadAnimation(this,
					R.anim.slide_out_left);
			break;
		case ANIM_TYPE_CROSSFADE:
			inAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			outAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			break;
		case ANIM_TYPE_ZOOM:
			inAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_enter);
			outAnimation = AnimationUtils.loadAnimation(this, R.anim.zoom_exit);
			break;
		}
		// Only the outgoing animation gets a listener, so each transition calls transitionComplete
		// once. New Animation objects are loaded on every call, so the listener is attached again
		// each time.
		outAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				transitionComplete();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
	}

	public boolean isPaused = false;

	private void pauseSlideshow() {
		isPaused = true;
		// Stops future ticks only; an animation already running still completes its swap.
		timer.cancel();
		rl.setVisibility(View.VISIBLE);
		text.setText("Picture " + (currentImgIndex + 1) + " of " + totalImages);
		showToast("Tap to resume the slideshow");
	}

	private void resumeSlideshow() {
		isPaused = false;
		scheduleTimer();
		rl.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The first Back press pauses and the second, while paused, sets the result and
			// finishes.
			if (isPaused) {
				setMyResult();
				finish();
			} else {
				pauseSlideshow();
			}
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}

	public void getSlideshowPrefs() {
		Log.i("DevLog", prefs.slideshowOrder());
		// Any value other than "random" means sequential, and animation names other than "fade"
		// and "zoom" fall back to slide.
		SLIDESHOW_ORDER = prefs.slideshowOrder().equals("random") ? SLIDESHOW_ORDER_RANDOM : SLIDESHOW_ORDER_SEQUENTIAL;

		String animType = prefs.slideshowAnim();
		if (animType.equals("fade")) {
			ANIM_TYPE = Slideshow.ANIM_TYPE_CROSSFADE;
		} else if (animType.equals("zoom")) {
			ANIM_TYPE = Slideshow.ANIM_TYPE_ZOOM;
		} else {
			ANIM_TYPE = Slideshow.ANIM_TYPE_SLIDE;
		}
		slideshowDuration = prefs.slideshowDuration();
		// Must run before onCreate starts the animations, since inAnimation and outAnimation are
		// created only here.
		setupAnimation();
	}

	@Override
	public void onLowMemory() {
		cleanupBitmapsCache();
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Read back through getLastNonConfigurationInstance in onCreate.
		return currentImgIndex;
	}

	@Override
	public void onPause() {
		// onResume does not restart the timer, so the slideshow stays paused until the user
		// resumes it.
		pauseSlideshow();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		getSlideshowPrefs();
		// Reshuffling keeps currentImgIndex, so the position stays while the picture at that
		// position may change. A new duration applies only from the next scheduleTimer, on resume.
		if (SLIDESHOW_ORDER == SLIDESHOW_ORDER_RANDOM) {
			setRandom();
		}
	}
	
	private void setMyResult() {
		String curr;
		if (SLIDESHOW_ORDER == SLIDESHOW_ORDER_RANDOM) {
			// The result intent carries the file index as decimal text in its action string:
			// random with [2,0,1] at position 1 gives "0", and sequential position 1 gives "1".
			curr = "" + shuffeledIndices.get(currentImgIndex);
		} else {
			curr = currentImgIndex + "";
		}
		Log.i("DevLog", curr);
		setResult(RESULT_OK, new Intent(curr));
	}
}
