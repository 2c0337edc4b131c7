package com.dalsanex.hideitprokey;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Shows the vault's grid icons, decoded off the UI thread once and kept in VaultCache. */
public class ImageLoader {

	/** The last icon asked for each view; a decoded icon is shown only if still wanted. */
	private Map<ImageView, Integer> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, Integer>());

	public ImageLoader(Context context) {
	}

	public void DisplayImage(final Integer drawable, final Activity act, final ImageView imageView) {
		imageViews.put(imageView, drawable);
		Bitmap bitmap = VaultCache.get(drawable);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageBitmap(null);
		new Thread() {
			public void run() {
				final Bitmap bm = BitmapFactory.decodeResource(act.getResources(), drawable);
				VaultCache.put(drawable, bm);
				act.runOnUiThread(new Runnable() {
					public void run() {
						if (drawable.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(bm);
					}
				});
			}
		}.start();
	}
}
