package com.dalsanex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes JPEG thumbnails of pictures. The picture is decoded by content, so encoded file names
 * work; its shorter side is scaled down to the given size.
 */
public class ThumbUtils {

	/** Writes destDir + the source's file name; destDir is created if missing. */
	public static boolean createAndSaveThumbnail(String src, int size, String destDir) {
		new File(destDir).mkdirs();
		return createAndSaveThumbnailFullPath(src, size,
				new File(destDir, new File(src).getName()).getAbsolutePath());
	}

	public static boolean createAndSaveThumbnailFullPath(String src, int size, String destFile) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, opts);
		int minSide = Math.min(opts.outWidth, opts.outHeight);
		if (minSide <= 0)
			return false;
		opts.inSampleSize = 1;
		while (minSide / (opts.inSampleSize * 2) >= size)
			opts.inSampleSize *= 2;
		opts.inJustDecodeBounds = false;
		Bitmap bm = BitmapFactory.decodeFile(src, opts);
		if (bm == null)
			return false;
		float scale = (float) size / Math.min(bm.getWidth(), bm.getHeight());
		if (scale < 1) {
			Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.max(1,
					Math.round(bm.getWidth() * scale)), Math.max(1,
					Math.round(bm.getHeight() * scale)), true);
			if (scaled != bm)
				bm.recycle();
			bm = scaled;
		}
		try {
			FileOutputStream out = new FileOutputStream(destFile);
			try {
				return bm.compress(Bitmap.CompressFormat.JPEG, 85, out);
			} finally {
				out.close();
				bm.recycle();
			}
		} catch (IOException e) {
			return false;
		}
	}
}
