/*
 * Shows a folder of hidden pictures full screen, one at a time, with zoom, flick navigation and
 * actions to delete, unhide, share, set as wallpaper, rotate, run a slideshow, show details or
 * play a GIF. The file list comes from SingleTon.filesList and the folder from the intent extras.
 * Full images are decoded on a thread pool into an index-keyed soft-reference cache that viewing,
 * prefetching and rotation all share; results reach the UI thread through Handler messages.
 * Per-file rotation angles are loaded from .thumbs/.rotate before any decode, applied while
 * decoding and saved back after each rotation. Delete and unhide run in AsyncTasks that, on
 * success, remove the entry from the list, empty the cache and step back one image.
 */
package com.dalsanex.hideitprokey.picture;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.SparseArrayCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsanex.croplib.SetWallpaper;
import com.dalsanex.fileutils.FileUtils;
import com.dalsanex.folder.FolderSelector;
import com.dalsanex.hideitpro.encodelib.HIPEncoder;
import com.dalsanex.hideitprokey.R;
import com.dalsanex.hideitprokey.login.LogoutActivity;
import com.dalsanex.hideitprokey.objects.SingleTon;
import com.dalsanex.hideitprokey.zzz.GifActivityNew;
import com.dalsanex.hideitprokey.zzz.HTCsmsShareIntent;
import com.dalsanex.imageutils.ThumbnailUtil;
import com.dalsanex.util.Calculator;
import com.dalsanex.util.MemoryCache;
import com.dalsanex.util.MyDialogs;
import com.sony.zoomview.DynamicZoomControl;
import com.sony.zoomview.ImageZoomView;
import com.sony.zoomview.LongPressZoomListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Viewer activity; every button and the zoom view's gestures funnel into the flick and file-action
 * methods below.
 */
public class GalleryNew extends LogoutActivity implements View.OnClickListener {

	/**
	 * Folder taken from the "directory" extra; full images sit directly in it and their thumbnails
	 * in its .thumbs subfolder.
	 */
	private String picsPath;
	/**
	 * Unhide destination: set lazily to a same-named folder at the external storage root, then
	 * remembers the last chosen folder.
	 */
	private String unhidePath;
	private LinearLayout bottomBar, topBar;

	private ProgressDialog pDialog;
	/**
	 * Stored (encoded) file names in picsPath; HIPEncoder.decodeName gives the readable name.
	 * currentImgIndex and every cache key index into this list.
	 */
	private ArrayList<String> images;

	private ImageZoomView mZoomView;
	private DynamicZoomControl mZoomControl;
	private LongPressZoomListener mZoomListener;

	/**
	 * Read by decode workers at decode time, not at submit time, so a worker always loads whatever
	 * index is current when it gets the lock.
	 */
	private int currentImgIndex = 0;
	private int totalImages = 0;
	private TextView text;

	private Bitmap mBitmap;
	private ImageButton gifBtn;

	private Animation fadeIn, fadeOut;
	/**
	 * Maximum pixels for decoding: 655360 (640x1024) in low memory mode,
	 * otherwise 1638400 (1280x1024)
	 */
	private static final int MAX_PIXELS_LOW = 655360;
	private static final int MAX_PIXELS_NORMAL = 1638400;

	boolean isFlicking = true;
	/**
	 * Keyed by position in images and guarded by this activity's monitor; it must be emptied
	 * whenever positions shift, as after a delete or unhide.
	 */
	private SparseArrayCompat<SoftReference<Bitmap>> cache = new SparseArrayCompat<SoftReference<Bitmap>>();

	/**
	 * Counts out-of-memory errors across all decodes and is not reset in this class; the fifth one
	 * switches low-memory mode on for good.
	 */
	private int retries = 0;

	/**
	 * pool decodes the image to show; ex prefetches the next one, so a prefetch never waits behind
	 * the pool lock.
	 */
	private ExecutorService pool, ex;
	/**
	 * Placeholder returned whenever decoding fails; it is shared, so rotateBitmap must never
	 * recycle it.
	 */
	private Bitmap loadingBitmap;
	private int SORT_ORDER = 0;
	/**
	 * Created lazily by the first startThread call; message codes: 1 updates the counter, 3 resets
	 * zoom, 12 hides the bars, any other shows mBitmap.
	 */
	private Handler handler;
	/**
	 * Maps a stored file name to its extra clockwise rotation in degrees; missing names mean no
	 * rotation.
	 */
	private HashMap<String, Integer> toRotate;
	/**
	 * Tell SendFile which chooser to open once the temporary copy is written.
	 */
	private static final int SHARE = 1;
	private static final int WALLPAPER = 2;

	@Override
	public void onCreate(Bundle icicle) {
		getActionBarHelper().showActionBarOnPhone(false);
		super.onCreate(icicle);
		// Keeps the screen on and hides the status bar while viewing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gallery);

		loadingBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.loading);

		// The extras are required: "startFrom" is a string index parsed here, so a missing or
		// non-numeric value makes parseInt throw.
		Bundle b = getIntent().getExtras();

		picsPath = b.getString("directory");
		currentImgIndex = Integer.parseInt(b.getString("startFrom"));
		SORT_ORDER = b.getInt("sortOrder");

		// After a configuration change the index retained by onRetainNonConfigurationInstance wins
		// over "startFrom".
		Object data = getLastNonConfigurationInstance();
		if (data != null) {
			currentImgIndex = ((Integer) data).intValue();
		}

		// A null or empty list closes the activity with a toast before any view setup.
		if (SingleTon.filesList != null && SingleTon.filesList.length != 0) {
			images = new ArrayList<String>(Arrays.asList(SingleTon.filesList));

			if (images != null && images.size() != 0) {
				// Rotation angles must be loaded before the first decode, because retrieveBitmap
				// applies them while decoding.
				readRotationFile();
				totalImages = images.size();
				setNavigationControls();

				text = (TextView) findViewById(R.id.gallery_info);
				// The counter is 1-based: index 0 of 12 shows "1/12".
				text.setText("" + (currentImgIndex + 1) + "/" + totalImages);

				// The listener turns touches into changes on the control, and the view observes
				// the control's zoom state to redraw.
				mZoomControl = new DynamicZoomControl();
				mZoomListener = new LongPressZoomListener(
						getApplicationContext());
				mZoomListener.setZoomControl(mZoomControl);
				mZoomView = (ImageZoomView) findViewById(R.id.currentView);
				mZoomView.setZoomState(mZoomControl.getZoomState());
				// A tap toggles the bars; each flick first resets zoom so the new image starts
				// centred and unzoomed.
				mZoomListener.setOnGestureListener(new LongPressZoomListener.gestureListener() {
					@Override
					public void onToggle() {
						toggleNav();
					}

					@Override
					public void onFlickForward() {
						isFlicking = true;
						resetZoomState();
						flick_next(true);
						isFlicking = false;
					}

					@Override
					public void onFlickBackward() {
						isFlicking = true;
						resetZoomState();
						flick_back();
						isFlicking = false;
					}
				});

				// The small thumbnail is shown at once as a preview while the full image decodes
				// in the background.
				if (mBitmap == null) {
					mBitmap = BitmapFactory.decodeFile(picsPath + "/.thumbs/"
							+ images.get(currentImgIndex));
					if (mBitmap == null) {
						mBitmap = loadingBitmap;
					}
				}

				mZoomView.setImage(mBitmap);
				mZoomView.setOnTouchListener(mZoomListener);
				// The control needs the view's aspect quotient to compute zoom limits for the
				// image just set.
				mZoomControl.setAspectQuotient(mZoomView.getAspectQuotient());
				resetZoomState();

				// Decrementing first lets flick_next land back on the same index while starting
				// the decode and prefetch: startFrom "3" gives 2, then 3, and prefetches 4. This
				// call also creates the handler used on the next line.
				currentImgIndex--;
				flick_next(true);
				// After 1.5 seconds the bars are hidden if they are still showing.
				handler.sendEmptyMessageDelayed(12, 1500);
			} else {
				Toast.makeText(GalleryNew.this, "No images in this folder", Toast.LENGTH_SHORT)
						.show();
				finish();
			}
		} else {
			Toast.makeText(GalleryNew.this, "No images in this folder", Toast.LENGTH_SHORT)
					.show();
			finish();
		}
	}

	/**
	 * Shows or hides the top and bottom bars
	 */
	public void toggleNav() {
		// Animations are built on first use, since bottomBar and topBar exist only after
		// setNavigationControls.
		if (fadeIn == null) {
			setupAnim();
		}

		// Visibility changes only when an animation ends, so this test sees the state from before
		// any fade now running.
		if (bottomBar.getVisibility() == View.INVISIBLE) {

			bottomBar.startAnimation(fadeIn);
			topBar.startAnimation(fadeIn);
		} else {
			bottomBar.startAnimation(fadeOut);
			topBar.startAnimation(fadeOut);
		}
	}

	/**
	 * Both fades last 200 ms. Their end listeners set the real visibility, because an alpha
	 * animation alone leaves the view's visibility unchanged.
	 */
	private void setupAnim() {
		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(200);

		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(200);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomBar.setVisibility(View.INVISIBLE);
				topBar.setVisibility(View.INVISIBLE);
			}
		});
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				bottomBar.setVisibility(View.VISIBLE);
				topBar.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Routes every button to onClick. gifBtn is kept in a field because its visibility changes for
	 * each image.
	 */
	public void setNavigationControls() {
		bottomBar = (LinearLayout) findViewById(R.id.linearLayout1);
		topBar = (LinearLayout) findViewById(R.id.linearLayout2);

		Button delete = (Button) findViewById(R.id.imageButton1);
		Button unhide = (Button) findViewById(R.id.imageButton2);
		Button setas = (Button) findViewById(R.id.imageButton3);
		Button share = (Button) findViewById(R.id.imageButton4);
		Button rotate = (Button) findViewById(R.id.imageButton10);
		ImageButton details = (ImageButton) findViewById(R.id.imageButton5);
		ImageButton prev = (ImageButton) findViewById(R.id.imageButton6);
		ImageButton slideshow = (ImageButton) findViewById(R.id.imageButton7);
		ImageButton next = (ImageButton) findViewById(R.id.imageButton8);

		gifBtn = (ImageButton) findViewById(R.id.imageButton9);
		gifBtn.setOnClickListener(this);

		delete.setOnClickListener(this);
		unhide.setOnClickListener(this);
		setas.setOnClickListener(this);
		share.setOnClickListener(this);
		details.setOnClickListener(this);
		prev.setOnClickListener(this);
		slideshow.setOnClickListener(this);
		next.setOnClickListener(this);
		rotate.setOnClickListener(this);
	}

	/**
	 * Runs on its own pool, so it does not hold the pool lock used by startThread. addBitmapCache
	 * holds the activity monitor for the whole decode, so a getBitmap lookup waits while a
	 * prefetch runs.
	 */
	private void prefetchImage(final int index) {
		if (ex == null) {
			ex = Executors.newCachedThreadPool();
		}
		ex.execute(new Runnable() {

			@Override
			public void run() {
				addBitmapCache(index);
			}
		});
	}

	/**
	 * Wraps from the first image to the last: with 5 images, index 0 becomes 4. Stepping back does
	 * not prefetch.
	 */
	private void flick_back() {

		currentImgIndex--;
		if (currentImgIndex < 0) {
			currentImgIndex = totalImages - 1;
		}

		startThread();
	}

	/**
	 * Wraps from the last image to the first and prefetches the one after: with 5 images, index 4
	 * becomes 0 and index 1 is prefetched.
	 */
	private void flick_next(boolean prefetch) {

		currentImgIndex += 1;
		if (currentImgIndex >= totalImages) {
			currentImgIndex = 0;
		}
		startThread();
		if (prefetch) {
			prefetchImage(currentImgIndex + 1 < totalImages ? currentImgIndex + 1 : 0);
		}
	}

	private boolean FLAG_BITMAP_LOADING = false;

	/**
	 * Synchronized so that only one caller creates pool and handler. The Handler binds to the
	 * looper of the thread that first calls this, which onCreate makes the UI thread.
	 */
	public synchronized void startThread() {
		if (pool == null) {
			pool = Executors.newCachedThreadPool();
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						text.setText("" + (currentImgIndex + 1) + "/"
								+ totalImages);
						break;
					case 3:
						resetZoomState();
						break;
					case 12:
						if (bottomBar.getVisibility() == View.VISIBLE) {
							toggleNav();
						}
						break;
					// Message -1 from a finished decode: shows the GIF button only for .gif files,
					// then displays the new bitmap.
					default:
						if (isGif(currentImgIndex)) {
							gifBtn.setVisibility(View.VISIBLE);
						} else {
							gifBtn.setVisibility(View.GONE);
						}
						if (mBitmap != null) {
							mZoomView.setImage(mBitmap);
						}
						break;
					}
				}
			};
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// Sent before waiting for the lock, so the counter updates at once even while an
				// earlier decode is still running.
				handler.sendEmptyMessage(1);
				// Only one decode runs at a time. A task that comes while one runs refreshes the
				// counter, waits for it, and then decodes the index current by then.
				synchronized (pool) {
					FLAG_BITMAP_LOADING = true;
					mBitmap = getBitmap(currentImgIndex);
					// Zoom reset (3) is queued before the image swap (-1), so the new image
					// appears already centred.
					handler.sendEmptyMessage(3);
					handler.sendEmptyMessage(-1);
					FLAG_BITMAP_LOADING = false;
				}
			}
		});

	}

	/**
	 * Tests the extension of the decoded name, since stored names do not show it.
	 */
	private boolean isGif(int currentImgIndex) {
		String filename = HIPEncoder.decodeName(images.get(currentImgIndex));
		String ext = FileUtils.IO.getExt(filename);
		return ext != null && ext.equals("gif");
	}

	/**
	 * Skips indexes past the end and any index that already has an entry, even one whose bitmap
	 * was cleared or recycled; getBitmap re-decodes those.
	 */
	public synchronized void addBitmapCache(int imageIndex) {
		if (imageIndex < totalImages && cache.get(imageIndex) == null) {
			Bitmap bm = retrieveBitmap(imageIndex);
			if (bm != null)
				cache.put(imageIndex, new SoftReference<Bitmap>(bm));
		}
	}

	/**
	 * Replaces any existing entry; rotation uses this to swap in the rotated copy.
	 */
	public synchronized void addBitmapCache(int imageIndex, Bitmap b) {
		if (b != null) {
			cache.put(imageIndex, new SoftReference<Bitmap>(b));
		}

	}

	/**
	 * Recycles every cached bitmap except the one at currentImgIndex but leaves the entries in
	 * place; getBitmap's isRecycled check then forces a re-decode. Errors are only logged.
	 */
	private synchronized void cleanupBitmapsCache() {
		try {
			int size = cache.size();
			for (int i = 0; i < size; i++) {
				int imgIndex = cache.keyAt(i);
				if (imgIndex != currentImgIndex) {
					Bitmap b = cache.valueAt(i).get();
					if (b != null) {
						b.recycle();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the cache under the lock but decodes outside it, then stores the result even when
	 * null; a later call sees a null referent and decodes again. It never returns null and falls
	 * back to loadingBitmap.
	 */
	public Bitmap getBitmap(int imageIndex) {
		SoftReference<Bitmap> soft;
		synchronized (this) {
			soft = cache.get(imageIndex, null);
		}
		Bitmap bitmap = null;
		if (soft != null) {
			bitmap = soft.get();
		}
		try {
			if (bitmap == null || bitmap.isRecycled()) {
				Log.i("Gallery", "RETRIEVE BITMAP : " + imageIndex);
				bitmap = retrieveBitmap(imageIndex);
				synchronized (this) {
					cache.put(imageIndex, new SoftReference<Bitmap>(bitmap));
				}
			} else {
				Log.i("Gallery", "FROM CACHE : " + imageIndex);
			}
		} catch (Exception e) {
		}
		if (bitmap == null || bitmap.isRecycled()) {
			bitmap = loadingBitmap;
		}
		return bitmap;
	}

	/**
	 * Reads the image bounds first, picks a power-of-two sample size from a 480 minimum side and
	 * the pixel cap for the current memory mode, then decodes scaled to the screen density and
	 * applies any stored rotation.
	 */
	private Bitmap retrieveBitmap(int imageIndex) {
		Bitmap newBit = null;
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int screenDensity = metrics.densityDpi;
			int sample = 1;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;

			String imagePath = picsPath + "/" + images.get(imageIndex);
			BitmapFactory.decodeFile(imagePath, opts);

			if (prefs.isLowMemory()) {
				sample = ThumbnailUtil.computeSampleSize(opts, 480,
						MAX_PIXELS_LOW);
			} else {
				sample = ThumbnailUtil.computeSampleSize(opts, 480,
						MAX_PIXELS_NORMAL);
			}
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = sample;
			opts.inPurgeable = true;
			opts.inScaled = true;
			opts.inTargetDensity = screenDensity;
			imagePath = picsPath + "/" + images.get(imageIndex);
			newBit = BitmapFactory.decodeFile(imagePath, opts);
			int rotation = getRotationAngle(imageIndex);
			// Only positive angles rotate; stored sums above 360, such as 450, still rotate
			// correctly because Matrix accepts any angle.
			if (rotation > 0) {
				Matrix m = new Matrix();
				m.postRotate(rotation);
				newBit = Bitmap.createBitmap(newBit, 0, 0,
						newBit.getWidth(), newBit.getHeight(), m, false);
			}
		} catch (Exception e) {
			newBit = null;
		} catch (OutOfMemoryError e) {

			// In normal mode the first four out-of-memory errors each retry once with the
			// temporary low-memory flag set, then clear it. The fifth sets low-memory mode
			// permanently before retrying. An error in low-memory mode gives null.
			if (!prefs.isLowMemory()) {
				retries++;
				if (retries > 4) { // to switch to low memory after 4
									// retries
					prefs.isLowMemory(true);
					newBit = retrieveBitmap(imageIndex);
				} else {
					prefs.tempIsLowMemory(true);
					newBit = retrieveBitmap(imageIndex);
					prefs.tempIsLowMemory(false);
				}
			} else {
				newBit = null;
			}
		}
		return newBit;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton5:
			showFileDetails();
			break;
		case R.id.imageButton6:
			flick_back();
			break;
		case R.id.imageButton7:
			startSlideshow();
			break;
		case R.id.imageButton8:
			flick_next(true);
			break;
		case R.id.imageButton1:
			deleteConfirmDialog();
			break;
		case R.id.imageButton2:
			unhideMenu();
			break;
		case R.id.imageButton3:
			setAs();
			break;
		case R.id.imageButton4:
			sendFile();
			break;
		case R.id.imageButton10:
			rotatePicsPopup();
			break;
		case R.id.imageButton9:
			startGifActivity();
		default:

			break;
		}

	}

	/**
	 * Preselects the item that matches the stored angle (90 to item 0, 270 to item 1, 180 to item
	 * 2, anything else to item 0). The chosen amount is added to the stored angle, so with 90
	 * stored, choosing item 0 stores 180.
	 */
	private void rotatePicsPopup() {
		int selection = 0;
		int rotateAngle = getRotationAngle(currentImgIndex);
		switch (rotateAngle) {
		case 90:
			selection = 0;
			break;
		case 270:
			selection = 1;
			break;
		case 180:
			selection = 2;
			break;
		default:
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		CharSequence[] options = r
				.getStringArray(R.array.gallery_rotate_popup);
		builder.setSingleChoiceItems(options, selection,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int rAngle = 0;
						switch (which) {
						case 0:
							rAngle = 90;
							break;
						case 1:
							rAngle = 270;
							break;
						case 2:
							rAngle = 180;
							break;
						default:
							break;
						}
						// Item positions 0–2 give 90, 270 or 180; any other position leaves 0 and
						// nothing is rotated.
						if (rAngle > 0 && rAngle < 360) {
							new RotateAndSave().execute(rAngle);
						}
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Stores the summed angle, rotates the current bitmap by the chosen step and swaps it into the
	 * cache, then redisplays from the cache and saves the rotation file. The image file itself is
	 * not rewritten; only its thumbnail is.
	 */
	private class RotateAndSave extends AsyncTask<Integer, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Integer... params) {
			int rotateAngle = params[0];
			int oldAngle = getRotationAngle(currentImgIndex);
			int finalAngle = rotateAngle + oldAngle;
			setRotationAngle(currentImgIndex, finalAngle);
			Bitmap current = getBitmap(currentImgIndex);
			Bitmap newBit = rotateBitmap(rotateAngle, current);
			addBitmapCache(currentImgIndex, newBit);
			// Runs startThread on the UI thread so the rotated bitmap appears before the rotation
			// file write finishes.
			publishProgress();

			writeToRotationFile();
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... v) {
			startThread();
		}

		@Override
		protected void onPostExecute(Void result) {
			startThread();
		}
	}

	/**
	 * Reuses one dialog instance, so repeated calls only update its message and cancelability.
	 */
	private void showProgressDialog(String msg, boolean cancelable) {
		if (pDialog == null) {
			pDialog = new ProgressDialog(GalleryNew.this);
		}
		pDialog.setCancelable(cancelable);
		pDialog.setMessage(msg);
		pDialog.show();
	}

	/**
	 * Exceptions are ignored, including the one thrown when no dialog has been created yet.
	 */
	private void hideProgressDialog() {
		try {
			pDialog.hide();
		} catch (Exception e) {
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return currentImgIndex;
	}

	/**
	 * Dismisses any progress dialog before pausing; when none exists, the exception is swallowed.
	 */
	@Override
	public void onPause() {
		try {
			pDialog.dismiss();
		} catch (Exception e) {
		}
		super.onPause();
	}

	/**
	 * Menu toggles the bars and consumes the key. The D-pad flicks and then still passes the key
	 * to super. Back returns the current index as the result code, so viewing index 7 returns 7.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			toggleNav();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			flick_next(true);
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			flick_back();
			break;
		case KeyEvent.KEYCODE_BACK:
			try {
				setResult(currentImgIndex);
				finish();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Centres the pan (0.5, 0.5), sets zoom to 1, and notifies observers so the view redraws at
	 * once.
	 */
	private void resetZoomState() {
		mZoomControl.getZoomState().setPanX(0.5f);
		mZoomControl.getZoomState().setPanY(0.5f);
		mZoomControl.getZoomState().setZoom(1f);
		mZoomControl.getZoomState().notifyObservers();
	}

	/**
	 * Frees cached bitmaps except the one on screen; they are decoded again when visited.
	 */
	@Override
	public void onLowMemory() {
		cleanupBitmapsCache();
	}

	/**
	 * The delete runs only after the user confirms in the dialog.
	 */
	public void deleteConfirmDialog() {
		MyDialogs.deleteConfirmDialog(this,
				new MyDialogs.OnDeleteConfirmedListener() {
					@Override
					public void onConfirmed() {
						new DeleteFile().execute("");
					}
				});
	}

	/**
	 * Offers unhidePath as the destination. Picking starts the move, and cancelling opens
	 * FolderSelector (request 0), whose result comes back through onActivityResult and reopens
	 * this dialog.
	 */
	public void unhideMenu() {
		if (unhidePath == null) {
			String dir = new File(picsPath).getName();
			unhidePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + dir;
		}
		MyDialogs.unhideDialog(this, unhidePath,
				new MyDialogs.OnSelectionListener() {
					@Override
					public void onSelected(String fname) {
						unhidePath = fname;
						new UnHideFiles().execute(unhidePath);
					}

					@Override
					public void onDismissed() {

					}

					@Override
					public void onCancelled() {
						Intent intent = new Intent(getApplicationContext(),
								FolderSelector.class);
						startActivityForResult(intent, 0);

					}
				});
	}

	// Request codes: 0-> Unhide folder selection, 10->Gif activity, 11->Slideshow
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The folder selector returns its path as the intent action.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				unhidePath = intent.getAction();
				unhideMenu();
			}
			break;
		case 10:
			switch (resultCode) {
			// The GIF screen returns 1 to move forward or 2 to move back.
			case 1:

				flick_next(true);
				break;
			case 2:

				flick_back();
				break;
			default:
				break;
			}
			break;
		case 11:
			if (resultCode == RESULT_OK) {
				// Subtracting one before flick_next makes the returned number the index shown, and
				// flick_next also prefetches: "5" shows index 5.
				currentImgIndex = Integer.parseInt(intent.getAction()) - 1;
				flick_next(true);
			}
			break;
		}

	}

	/**
	 * FILE OPERATIONS CLASSES
	 * 
	 */
	private class DeleteFile extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean error = false;
			// Runs off the UI thread. The thumbnail is deleted after the file, and its result is
			// ignored; only the main file's deletion decides success.
			String filename = images.get(currentImgIndex);
			if (FileUtils.IO.deleteFile(new File(picsPath, filename))) {
				FileUtils.IO.deleteFile(new File(picsPath, ".thumbs/" + filename));
				error = false;
			} else {
				error = true;
			}
			// Later images shift down one index, so the index-keyed cache no longer matches and is
			// recycled and emptied. flick_back then shows the preceding image, wrapping to the last.
			// A file that could not be deleted stays in the list.
			if (!error) {
				images.remove(currentImgIndex);
				totalImages = images.size();
				cleanupBitmapsCache();
				synchronized (GalleryNew.this) {
					cache.clear();
				}

				if (totalImages == 0) {
					finish();
				} else {
					flick_back();
				}
			}
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			// Success is silent; only a failure shows a message.
			if (error) {
				showError("Error occurred while trying to delete the file");
			}
		}

		@Override
		protected void onPreExecute() {
		}

	}

	private void showFileDetails() {
		Calculator.showFileDetails(picsPath + "/"
				+ images.get(currentImgIndex), this);
	}

	private void sendFile() {
		showToast("Sharing file...hold on...");
		new SendFile(SHARE).execute();
	}

	/**
	 * Copies the current file into .temp at the external storage root under its decoded name, then
	 * opens the share or set-as chooser on the UI thread. Those methods rebuild the same path from
	 * currentImgIndex and check that the copy exists.
	 */
	private class SendFile extends AsyncTask<Void, Void, Void> {
		int postExecute = SHARE;

		public SendFile(int post) {
			postExecute = post;
		}

		@Override
		protected Void doInBackground(Void... params) {
			File temp = new File(Environment.getExternalStorageDirectory(),
					".temp");
			temp.mkdirs();
			File external = new File(temp,
					HIPEncoder.decodeName(images.get(currentImgIndex)));
			FileUtils.IO.copyFile(new File(picsPath, images.get(currentImgIndex)),
					external, true);
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			switch (postExecute) {
			case SHARE:
				shareFile();
				break;
			case WALLPAPER:
				setWallpaper();
				break;
			default:
				break;
			}
		}
	}

	private class UnHideFiles extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			boolean error = true;
			String fileName = images.get(currentImgIndex);
			String unhidePath = params[0];

			File oldFile = new File(picsPath, fileName);
			// The destination folder is created if needed, and the file takes its decoded name
			// there.
			new File(unhidePath).mkdirs();
			File newFile = new File(unhidePath, HIPEncoder.decodeName(fileName));
			// Success requires both the move and removing the thumbnail, if there is one. The list
			// and cache change only on success.
			if (FileUtils.IO.renameFile(oldFile, newFile, false)) {
				File thumb = new File(picsPath, ".thumbs/" + fileName);
				// A thumbnail that is missing counts as removed.
				if (thumb.delete() || !thumb.exists()) {
					error = false;
				}
			} else {
				error = true;
			}
			if (!error) {
				images.remove(currentImgIndex);
				totalImages = images.size();
				cleanupBitmapsCache();
				synchronized (GalleryNew.this) {
					cache.clear();
				}

				if (totalImages == 0) {
					finish();
				} else {
					flick_back();
				}
			}
			return error;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			hideProgressDialog();
			if (error) {
				showToast("Error ocurred while trying to unhide the file");
			} else {
				showToast("File Unhid");
			}

			hideProgressDialog();
			prefs.scanMedia();
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog("Unhiding file... Hold on", false);
		}

	}

	/**
	 * SEND FILE..OTHER THINGS
	 * 
	 */

	private void shareFile() {
		getShareDialog();
	}

	private void setWallpaper() {
		getSetAsDialog();
	}

	/**
	 * Offers the system share chooser for the temporary copy, plus two extra entries: the in-app
	 * SMS share screen and a custom SEND_CUSTOM action. The custom action carries the stored
	 * rotation, which is null for an unrotated image.
	 */
	@SuppressWarnings("deprecation")
	private void getShareDialog() {
		File external = new File(Environment.getExternalStorageDirectory(),
				".temp/" + HIPEncoder.decodeName(images.get(currentImgIndex)));
		if (external.exists()) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/jpeg");
			i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(external));
			Intent htcSMS = new Intent(this, HTCsmsShareIntent.class);
			htcSMS.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(external));
			Intent SMSIntent = new Intent("android.intent.action.SEND_CUSTOM");
			SMSIntent.putExtra("orientation",
					toRotate.get(images.get(currentImgIndex)));
			SMSIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(external));
			SMSIntent.setType("image/*");
			Intent chooserIntent = Intent.createChooser(i, "Send via");
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{
					htcSMS, SMSIntent});
			startActivity(chooserIntent);
		} else {
			showError("Error occurred while trying to share image");
		}
	}

	/**
	 * Offers the system attach-data chooser plus the in-app SetWallpaper screen; any exception
	 * while building or starting them shows an error instead.
	 */
	private void getSetAsDialog() {
		try {
			File external = new File(Environment.getExternalStorageDirectory(),
					".temp/"
							+ HIPEncoder.decodeName(images.get(currentImgIndex)));
			if (external.exists()) {
				Intent i = new Intent(Intent.ACTION_ATTACH_DATA);
				Uri uri = Uri.fromFile(external);
				i.setDataAndType(uri, "image/jpeg");
				i.putExtra("setWallpaper", true);
				Intent WallPaperIntent = new Intent(this, SetWallpaper.class);
				WallPaperIntent.setDataAndType(uri, "image/jpeg");
				Intent chooserIntent = Intent.createChooser(i, "Set as ?");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						new Intent[]{WallPaperIntent});
				startActivity(chooserIntent);
			} else {
				showError("Error occurred while trying to set image as wallaper");
			}
		} catch (Exception e) {
			showError("Error: Wallpapers work only on android 2.0 and above");
		}
	}

	private void setAs() {
		showToast("Setting as wallpaper...hold on...");
		new SendFile(WALLPAPER).execute();
	}

	/**
	 * The slideshow gets the folder, sort order and current index, and returns through request
	 * code 11.
	 */
	private void startSlideshow() {
		Intent slideshow = new Intent(this, Slideshow.class);
		slideshow.putExtra("picsPath", picsPath);
		slideshow.putExtra("sortOrder", SORT_ORDER);
		slideshow.putExtra("currentImgIndex", currentImgIndex);
		startActivityForResult(slideshow, 11);
	}

	/**
	 * Passes the full stored path. Request code 10 lets the GIF screen tell this one to step
	 * forward or back.
	 */
	private void startGifActivity() {
		Intent gif = new Intent(getApplicationContext(), GifActivityNew.class);
		gif.putExtra("path", picsPath + "/" + images.get(currentImgIndex));
		startActivityForResult(gif, 10);
	}

	/**
	 * Gives 0 for images with no stored angle, or when the map has not been loaded.
	 */
	private int getRotationAngle(int index) {
		String id = images.get(index);
		if (toRotate != null && toRotate.containsKey(id)) {
			return toRotate.get(id);
		} else {
			return 0;
		}
	}

	/**
	 * Drops 0 and 360 so the file lists only rotated images. Other sums are kept as they are, so
	 * 270 plus 180 stores 450. The map must already be loaded.
	 */
	private void setRotationAngle(int index, int angle) {
		String path = images.get(index);
		if (angle == 0 || angle == 360) {
			toRotate.remove(path);
		} else {
			toRotate.put(path, angle);
		}
	}

	/**
	 * Rotates the given bitmap and also rewrites the thumbnail rotated as JPEG at quality 85, then
	 * removes its MemoryCache entry so thumbnail views reload it. On an exception it returns what
	 * it has: null if the main rotation failed, the rotated bitmap if only the thumbnail step
	 * failed.
	 */
	private Bitmap rotateBitmap(int angle, Bitmap current) {
		Bitmap rotateBit = null;
		Matrix m = new Matrix();
		m.postRotate(angle);
		try {
			rotateBit = Bitmap.createBitmap(current, 0, 0, current.getWidth(),
					current.getHeight(), m, false);
			// The source is the cached bitmap, and the rotated copy replaces it in the cache. The
			// source is recycled only when it is neither shown nor the shared loadingBitmap.
			if (current != mBitmap && current != loadingBitmap) {
				current.recycle();
			}

			String path = new File(picsPath, ".thumbs/"
					+ images.get(currentImgIndex)).getAbsolutePath();
			Bitmap thumb = BitmapFactory.decodeFile(path);
			Bitmap rotateThumb = Bitmap.createBitmap(thumb, 0, 0,
					thumb.getWidth(), thumb.getHeight(), m, false);
			FileOutputStream out = new FileOutputStream(new File(picsPath
					+ "/.thumbs/" + images.get(currentImgIndex)));
			rotateThumb.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			MemoryCache.removeEntry(path);
		} catch (Exception e) {
		}
		return rotateBit;
	}

	/**
	 * Always starts a fresh map. A missing file is caught and leaves it empty, and lines that are
	 * not "name:angle" with an integer angle are skipped.
	 */
	private void readRotationFile() {
		toRotate = new HashMap<String, Integer>();
		try {
			File file = new File(picsPath, ".thumbs/.rotate");

			ArrayList<String> lines = new ArrayList<String>();
			FileInputStream is = new FileInputStream(file);
			if (is != null) {
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					String line = null;
					while ((line = reader.readLine()) != null) {
						lines.add(line);
					}
				} catch (Exception e) {

				} catch (Error e) {

				} finally {
					is.close();
				}
				for (String s : lines) {
					String[] array = s.split(":");
					try {
						Log.i("Gallery", array[0] + ":" + array[1]);
						toRotate.put(array[0], Integer.parseInt(array[1]));
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole file from the map, one "name:angle" line per entry, in the format
	 * readRotationFile parses.
	 */
	private void writeToRotationFile() {
		StringBuilder content = new StringBuilder();
		Iterator<String> iter = toRotate.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			Log.i("Gallery", key + ":" + toRotate.get(key));
			content.append(key).append(":").append(toRotate.get(key));
			content.append("\n");
		}
		File f = new File(picsPath, ".thumbs/.rotate");
		FileUtils.writeStringToFile(content.toString(), f);
	}
}
