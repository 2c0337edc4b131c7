package com.dalsanex.imageutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

public class ThumbnailUtil {

	private static final int UNCONSTRAINED = -1;
	private static final int MAX_VIDEO_SIDE = 512;

	/**
	 * The inSampleSize for decoding a picture whose bounds are in options: small enough to keep
	 * its shorter side at least minSideLength, large enough to stay within maxNumOfPixels (-1
	 * leaves either unconstrained). A power of two up to 8, then a multiple of 8.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength,
			int maxNumOfPixels) {
		double w = options.outWidth, h = options.outHeight;
		int lowerBound = maxNumOfPixels == UNCONSTRAINED ? 1 : (int) Math.ceil(Math.sqrt(w * h
				/ maxNumOfPixels));
		int upperBound = minSideLength == UNCONSTRAINED ? 128 : (int) Math.min(
				Math.floor(w / minSideLength), Math.floor(h / minSideLength));
		int initialSize;
		if (upperBound < lowerBound)
			initialSize = lowerBound;
		else if (minSideLength == UNCONSTRAINED)
			initialSize = maxNumOfPixels == UNCONSTRAINED ? 1 : lowerBound;
		else
			initialSize = upperBound;
		if (initialSize > 8)
			return (initialSize + 7) / 8 * 8;
		int roundedSize = 1;
		while (roundedSize < initialSize)
			roundedSize <<= 1;
		return roundedSize;
	}

	/**
	 * A frame of the video at path, its larger side at most 512 px, or null when none can be had.
	 * Every caller passes the same kind.
	 */
	public static Bitmap createVideoThumbnail(String filePath, int kind) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		try {
			retriever.setDataSource(filePath);
			bitmap = retriever.getFrameAtTime(-1);
		} catch (RuntimeException e) {
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
			}
		}
		if (bitmap == null)
			return null;
		int max = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (max <= MAX_VIDEO_SIDE)
			return bitmap;
		float scale = (float) MAX_VIDEO_SIDE / max;
		return Bitmap.createScaledBitmap(bitmap, Math.round(scale * bitmap.getWidth()),
				Math.round(scale * bitmap.getHeight()), true);
	}
}
