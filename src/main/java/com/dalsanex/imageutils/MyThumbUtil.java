package com.dalsanex.imageutils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

public class MyThumbUtil {

	private static final float CORNER_RADIUS = 12f;

	/** source scaled and centre-cropped to width x height; null for a null source. */
	public static Bitmap getThumbnail(Bitmap source, int width, int height) {
		return ThumbnailUtils.extractThumbnail(source, width, height);
	}

	/** The media store's thumbnail of the image or video with this id. */
	public static Bitmap getThumbnail(ContentResolver cr, long id, int kind,
			BitmapFactory.Options options, boolean isVideo) {
		if (isVideo)
			return MediaStore.Video.Thumbnails.getThumbnail(cr, id, kind, options);
		return MediaStore.Images.Thumbnails.getThumbnail(cr, id, kind, options);
	}

	/** A size x size centre crop of the picture at path, decoded at a reduced sample size. */
	public static Bitmap getSquareThumbnail(String path, int size) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = ThumbnailUtil.computeSampleSize(opts, size, -1);
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		return ThumbnailUtils.extractThumbnail(bitmap, size, size,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** A copy of bitmap with its corners rounded off (transparent). */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				CORNER_RADIUS, CORNER_RADIUS, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
