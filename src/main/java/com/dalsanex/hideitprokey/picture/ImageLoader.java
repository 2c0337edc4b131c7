package com.dalsanex.hideitprokey.picture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dalsanex.imageutils.MyThumbUtil;
import com.dalsanex.internalhide.ImageStoreLoader;
import com.dalsanex.util.MemoryCache;

/**
 * Loads picture files into ImageViews on ImageStoreLoader's background thread, cached in
 * MemoryCache under the exact path string given. With shrink, full-size pictures are cut down
 * to square thumbnails; otherwise the file (a ready-made thumbnail) is decoded as it is.
 */
public class ImageLoader extends ImageStoreLoader {

	private static final int THUMB_SIZE = 128;

	private boolean shrink;

	public ImageLoader(Context context) {
		this(context, false);
	}

	public ImageLoader(Context context, boolean shrink) {
		super(context);
		this.shrink = shrink;
	}

	public void DisplayImage(String path, Activity act, ImageView imageView) {
		DisplayThumb(0, false, path, act, imageView);
	}

	/** As above, showing stubRes while the picture loads and when it can't be decoded. */
	public void DisplayImage(String path, Activity act, ImageView imageView, int stubRes) {
		DisplayThumb(0, false, path, act, imageView);
		// Not cached: DisplayThumb queued the load, whose bitmap, if it gives one, replaces the stub.
		if (MemoryCache.get(path) == null)
			imageView.setImageResource(stubRes);
	}

	@Override
	protected Bitmap getBitmap(long id, String path, boolean isVideo) {
		try {
			return shrink ? MyThumbUtil.getSquareThumbnail(path, THUMB_SIZE) : BitmapFactory
					.decodeFile(path);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return null;
	}
}
