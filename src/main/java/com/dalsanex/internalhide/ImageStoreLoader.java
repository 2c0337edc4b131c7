/*
 * Loads thumbnails into grid ImageViews on one background thread, keyed by file path. A display
 * call first checks the static MemoryCache. On a miss it blanks the view, pushes a request onto a
 * stack whose monitor guards it, wakes the loader thread, and starts that thread on first use. The
 * thread pops the newest request and fetches a media store thumbnail or, for images, builds a
 * square one from the file. It caches the result and posts it to the UI thread only if the view
 * still maps to that path.
 */
package com.dalsanex.internalhide;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.dalsanex.imageutils.MyThumbUtil;
import com.dalsanex.util.MemoryCache;

import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

public class ImageStoreLoader {

	/**
	 * Holds the latest path requested for each view. Grid cells are recycled, so the loader
	 * compares against this map before posting and drops a result meant for a reused view's old
	 * path. Weak keys let discarded views be collected.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	PhotosQueue photosQueue = new PhotosQueue();

	PhotosLoader photoLoaderThread = new PhotosLoader();

	private ContentResolver cr;

	public ImageStoreLoader(Context context, ContentResolver cr) {
		// MemoryCache is used through static members, and an instance is constructed only while
		// its static cache is still null.
		if (MemoryCache.cache == null)
			new com.dalsanex.util.MemoryCache();
		this.cr = cr;
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
	}

	public ImageStoreLoader(Context context) {
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		if (MemoryCache.cache == null)
			new com.dalsanex.util.MemoryCache();
	}

	public void DisplayImageThumb(long id, String filepath, Activity act,
			ImageView imageView) {
		DisplayThumb(id, false, filepath, act, imageView);
	}
	
	public void DisplayThumb(long id, boolean isVideo, String filepath, Activity act,
			ImageView imageView) {
		// Recorded before the cache lookup, so a load still running for this view's previous path
		// fails the loader's tag check.
		imageViews.put(imageView, filepath);
		Bitmap bitmap = MemoryCache.get(filepath);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
		else {
			queuePhoto(id, filepath, isVideo, act, imageView);
			// Blanks a recycled cell so it doesn't keep showing its previous image while the new
			// one loads.
			imageView.setImageBitmap(null);
		}
	}
	
	public void DisplayVideoThumb(long id, String filepath, Activity act,
			ImageView imageView) {
		DisplayThumb(id, true, filepath, act, imageView);
	}

	private void queuePhoto(long id, String filepath, boolean isVideo, Activity act, ImageView imageView) {
		// Drops older pending requests for this view, so a recycled cell loads only its newest
		// path.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(id, filepath, imageView, isVideo);
		synchronized (photosQueue.photosToLoad) {
			// A stack, so the most recent request is loaded first.
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}

	protected Bitmap getBitmap(long id, String filepath, boolean isVideo) {

		Bitmap b = null;
		// Tries the cache first, then the media store MINI_KIND thumbnail, then, for images only,
		// a 128-pixel square thumbnail decoded from the file. Errors are caught as well as
		// Exceptions, so a failed decode leaves b null instead of ending the loader thread.
		Bitmap bitmap = MemoryCache.get(filepath);

		if (bitmap != null) {
			b = bitmap;
		} else {
			
			try {
				b = MyThumbUtil.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MINI_KIND,
						null, isVideo);
				if (b != null)
					return b;
			} catch (Exception e)
			{
				e.printStackTrace();
			} catch (Error e)
			{
				e.printStackTrace();
			}
			
			// media store had no thumbnail: build one from the file for images
			if (b==null && !isVideo) {
				try {
					b = MyThumbUtil.getSquareThumbnail(filepath, 128);
				} catch (Exception e)
				{
					e.printStackTrace();
				} catch (Error e)
				{
					e.printStackTrace();
				}
			}
			
		}
		return b;
	}

	private class PhotoToLoad {
		public long id;
		public String filepath;
		public ImageView imageView;
		boolean isVideo;

		public PhotoToLoad(long id, String filepath, ImageView i, boolean isVideo) {
			this.id = id;
			this.isVideo = isVideo;
			this.filepath = filepath;
			imageView = i;
		}
	}

	class PhotosQueue {
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// removes all instances of this ImageView
		public void Clean(ImageView image) {
			try {
				for (int j = 0; j < photosToLoad.size();) {
					if (photosToLoad.get(j).imageView == image)
						photosToLoad.remove(j);
					else
						++j;
				}
			} catch (Exception e) {

			}
		}
	}

	class PhotosLoader extends Thread {
		public void run() {
			try {
				while (true) {
					// thread waits until there are any images to load in the
					// queue; checked under the lock, so a push cannot notify between check and wait
					synchronized (photosQueue.photosToLoad) {
						if (photosQueue.photosToLoad.size() == 0)
							photosQueue.photosToLoad.wait();
					}
					if (photosQueue.photosToLoad.size() != 0) {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.pop();
						}
						Bitmap bmp = getBitmap(photoToLoad.id,
								photoToLoad.filepath, photoToLoad.isVideo);
						// Cached even when no view wants it any more, so a later request for the
						// same path hits the cache.
						MemoryCache.put(photoToLoad.filepath, bmp);
						String tag = imageViews.get(photoToLoad.imageView);
						if (tag != null && tag.equals(photoToLoad.filepath)) {
							BitmapDisplayer bd = new BitmapDisplayer(bmp,
									photoToLoad.imageView);
							// The cast fails for a view not created from an Activity context.
							Activity a = (Activity) photoToLoad.imageView
									.getContext();
							a.runOnUiThread(bd);
						}
					}
					// An interrupt from stopThread ends the loop here, or through
					// InterruptedException if the thread is waiting.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	// Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;
		ImageView imageView;

		public BitmapDisplayer(Bitmap bmp, ImageView view) {
			bitmap = bmp;
			imageView = view;
		}

		public void run() {
			// A null result leaves the blank that DisplayThumb set.
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
		}
	}

	public void stopThread() {
		photoLoaderThread.interrupt();
	}

	public void clearCache() {
		MemoryCache.clear();
	}

}
