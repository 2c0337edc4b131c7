package com.dalsanex.croplib;

import android.app.Activity;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Shows the picture whose file Uri is the intent's data. Save crops it around its centre to the
 * wallpaper's shape, sets it as the wallpaper and finishes.
 */
public class SetWallpaper extends Activity {
	private Bitmap bitmap;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.cropimage);
		setTitle(R.string.set_as_wallpaper);
		if (getIntent().getData() != null) {
			bitmap = decode(getIntent().getData().getPath());
		}
		if (bitmap == null) {
			Toast.makeText(this, "Unable to open the picture", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(bitmap);
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private int[] wallpaperSize() {
		WallpaperManager wm = WallpaperManager.getInstance(this);
		int w = wm.getDesiredMinimumWidth();
		int h = wm.getDesiredMinimumHeight();
		// No size hint from the launcher: the screen's shape is used.
		if (w <= 0 || h <= 0) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			w = dm.widthPixels;
			h = dm.heightPixels;
		}
		return new int[] { w, h };
	}

	/**
	 * Decodes at the largest power-of-two sample that keeps the picture at least as big as the
	 * wallpaper.
	 */
	private Bitmap decode(String path) {
		int[] size = wallpaperSize();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		while (opts.outWidth / (sample * 2) >= size[0] && opts.outHeight / (sample * 2) >= size[1]) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	private void save() {
		int[] size = wallpaperSize();
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();
		// The largest centred area with the wallpaper's aspect ratio.
		int cw = bw;
		int ch = (int) ((long) bw * size[1] / size[0]);
		if (ch > bh) {
			ch = bh;
			cw = (int) ((long) bh * size[0] / size[1]);
		}
		Bitmap cropped = Bitmap.createBitmap(bitmap, (bw - cw) / 2, (bh - ch) / 2, cw, ch);
		Bitmap wallpaper = Bitmap.createScaledBitmap(cropped, size[0], size[1], true);
		try {
			WallpaperManager.getInstance(this).setBitmap(wallpaper);
			setResult(RESULT_OK);
		} catch (IOException e) {
			Toast.makeText(this, "Unable to set the wallpaper", Toast.LENGTH_SHORT).show();
		}
		finish();
	}
}
