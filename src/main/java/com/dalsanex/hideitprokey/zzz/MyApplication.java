package com.dalsanex.hideitprokey.zzz;

import android.app.Application;

import com.dalsanex.util.MemoryCache;

/**
 * Main Application class
 */
public class MyApplication extends Application{
	/**
	 * MemoryCache is cleared through a static call, so every user of it loses its entries.
	 */
	@Override
	public void onLowMemory()
	{
		//clear cache on low memory
		MemoryCache.clear();
	}
}
