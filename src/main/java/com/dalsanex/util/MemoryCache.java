package com.dalsanex.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide bitmap cache keyed by file path. Entries are soft references, so the system can
 * reclaim them under memory pressure.
 */
public class MemoryCache {

	/** Null until the first MemoryCache is constructed. */
	public static Map<String, SoftReference<Bitmap>> cache;

	public MemoryCache() {
		synchronized (MemoryCache.class) {
			if (cache == null)
				cache = Collections.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());
		}
	}

	public static Bitmap get(String path) {
		if (cache == null)
			return null;
		SoftReference<Bitmap> ref = cache.get(path);
		return ref == null ? null : ref.get();
	}

	/** A null bitmap is not stored. */
	public static void put(String path, Bitmap bitmap) {
		if (bitmap == null)
			return;
		if (cache == null)
			new MemoryCache();
		cache.put(path, new SoftReference<Bitmap>(bitmap));
	}

	public static void removeEntry(String path) {
		if (cache != null)
			cache.remove(path);
	}

	public static void clear() {
		if (cache != null)
			cache.clear();
	}
}
