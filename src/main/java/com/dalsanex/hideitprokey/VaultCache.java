/*
 * Holds decoded bitmaps of the vault tile icons in a static map keyed by drawable id. addToCache
 * fills it on a background thread, and get reads it.
 */
package com.dalsanex.hideitprokey;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.SparseArrayCompat;

public class VaultCache {

	public static SparseArrayCompat<Bitmap> cacheMap = new SparseArrayCompat<Bitmap>();
	public static final Integer images[] = new Integer[] { 
		R.drawable.vault_pic,
		R.drawable.vault_video,
		R.drawable.vault_music,
		R.drawable.vault_apps,
		R.drawable.vault_lockapps,
		R.drawable.vault_filemanager,
		R.drawable.vault_browser,
		R.drawable.vault_message,
		R.drawable.vault_enc,
		R.drawable.vault_settings,
		R.drawable.vault_help,
		R.drawable.vault_other
	};

	public static void addToCache(final Resources res) {
		Thread t = new Thread() {
			public void run() {
				// Once anything is cached, later calls decode nothing.
				if (cacheMap.size() == 0) {
					final int size = images.length;
					for (int i = 0; i < size; i++) {
						put(images[i], BitmapFactory.decodeResource(res, images[i]));
					}
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public static Bitmap get(Integer img) {
		Bitmap bm = cacheMap.get(img);

		// A recycled bitmap is returned as null, the same as a missing key.
		if (bm != null && bm.isRecycled()) {
			return null;
		}

		return bm;
	}

	public synchronized static void put(Integer key, Bitmap bitmap) {
		cacheMap.put(key, bitmap);
	}

}
