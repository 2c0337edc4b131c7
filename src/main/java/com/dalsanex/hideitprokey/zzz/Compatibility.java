/*
 * Checks once, when the class loads, whether MotionEvent has getPointerCount and whether
 * ThumbnailUtils exists, and publishes each answer as a static flag.
 */
package com.dalsanex.hideitprokey.zzz;

import android.util.Log;

public class Compatibility
{
	public static boolean supportsPinchZoom = false;
	public static boolean supportsVideoThumbs = false;
	
	static{
		initCompatibility();
	}

	@SuppressWarnings("unchecked")
	private static void initCompatibility() {
		try {
			// The thumbnail check runs only after this lookup succeeds, so a missing
			// getPointerCount leaves both flags false.
			Class.forName("android.view.MotionEvent").getMethod("getPointerCount", new Class[0]);
			supportsPinchZoom = true;
			Log.i("Anuj","Pinch Zoom Supported");
			Class.forName("android.media.ThumbnailUtils");
			Log.i("Anuj", "Thumbnail Supported");
			supportsVideoThumbs = true;
		}
		catch (SecurityException e) {

		}
		catch (NoSuchMethodException e) {

		} 
		catch (ClassNotFoundException e) {

		}		

	}
}
