// Stand-in for GifView of the "jp.tomorrowkey.android.gifplayer" GIF player (not available), written
// from the app's use in GifActivityNew and gifviewnew.GifActivity: a View that decodes a GIF file on
// a thread of its own (android.graphics.Movie decodes nothing under the test host, and gives no
// frame stepping) and plays, pauses, stops and steps its frames.
package jp.tomorrowkey.android.gifplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GifView extends View {

	public interface decodeListener {
		void started();

		void completed();
	}

	/** 0 before a decode ends, 1 when the file is not an animated GIF, 2 when it is. */
	public int imageType;

	private decodeListener mListener;
	private volatile Bitmap[] mFrames;
	private volatile int[] mDelays;
	private int mCurrent;
	private boolean mPaused = true;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mDst = new RectF();

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			Bitmap[] frames = mFrames;
			if (frames != null && !mPaused) {
				mCurrent = (mCurrent + 1) % frames.length;
				invalidate();
				schedule();
			}
		}
	};

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDecodeListener(decodeListener listener) {
		mListener = listener;
	}

	/** Decodes the file at path on a new thread; the listener hears of the start and the end there. */
	public void setGif(final String path) {
		new Thread() {
			@Override
			public void run() {
				if (mListener != null) {
					mListener.started();
				}
				ArrayList<Bitmap> frames = new ArrayList<Bitmap>();
				ArrayList<Integer> delays = new ArrayList<Integer>();
				try {
					decode(readFile(path), frames, delays);
				} catch (Exception e) {
					// Keeps the frames decoded before the fault.
				}
				int[] d = new int[delays.size()];
				for (int i = 0; i < d.length; i++) {
					d[i] = delays.get(i);
				}
				mDelays = d;
				mFrames = frames.isEmpty() ? null : frames.toArray(new Bitmap[frames.size()]);
				imageType = frames.size() > 1 ? 2 : 1;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mCurrent = 0;
						invalidate();
						schedule();
					}
				});
				if (mListener != null) {
					mListener.completed();
				}
			}
		}.start();
	}

	public void play() {
		mPaused = false;
		schedule();
	}

	public void pause() {
		mPaused = true;
		mHandler.removeCallbacks(mTick);
	}

	/** Pauses on the first frame. */
	public void stop() {
		pause();
		mCurrent = 0;
		invalidate();
	}

	public boolean isPaused() {
		return mPaused;
	}

	public void nextFrame() {
		step(1);
	}

	public void prevFrame() {
		step(-1);
	}

	/** Stops playing and frees the frames. */
	public void cleanUp() {
		pause();
		Bitmap[] frames = mFrames;
		mFrames = null;
		if (frames != null) {
			for (Bitmap b : frames) {
				b.recycle();
			}
		}
	}

	private void step(int by) {
		Bitmap[] frames = mFrames;
		if (frames != null) {
			mCurrent = (mCurrent + by + frames.length) % frames.length;
			invalidate();
		}
	}

	private void schedule() {
		mHandler.removeCallbacks(mTick);
		Bitmap[] frames = mFrames;
		if (!mPaused && frames != null && frames.length > 1) {
			mHandler.postDelayed(mTick, mDelays[mCurrent]);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap[] frames = mFrames;
		if (frames == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		Bitmap b = frames[mCurrent % frames.length];
		float scale = Math.min((float) getWidth() / b.getWidth(), (float) getHeight() / b.getHeight());
		float w = b.getWidth() * scale, h = b.getHeight() * scale;
		mDst.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2, (getHeight() + h) / 2);
		canvas.drawBitmap(b, null, mDst, mPaint);
	}

	private static byte[] readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	// ---- GIF87a/89a decoding ----

	private static int u16(byte[] g, int p) {
		return (g[p] & 0xff) | (g[p + 1] & 0xff) << 8;
	}

	private static int[] palette(byte[] g, int p, int n) {
		int[] c = new int[n];
		for (int i = 0; i < n; i++, p += 3) {
			c[i] = 0xff000000 | (g[p] & 0xff) << 16 | (g[p + 1] & 0xff) << 8 | (g[p + 2] & 0xff);
		}
		return c;
	}

	/** Adds each frame, drawn over the ones before as the file asks, and its delay in ms. */
	private static void decode(byte[] g, ArrayList<Bitmap> frames, ArrayList<Integer> delays) {
		if (g.length < 13 || g[0] != 'G' || g[1] != 'I' || g[2] != 'F') {
			return;
		}
		int w = u16(g, 6), h = u16(g, 8), flags = g[10] & 0xff, p = 13;
		int[] global = null;
		if ((flags & 0x80) != 0) {
			global = palette(g, p, 2 << (flags & 7));
			p += 3 * (2 << (flags & 7));
		}
		int[] canvas = new int[w * h];
		int dispose = 0, delay = 0, transparent = -1;
		while (p < g.length) {
			int block = g[p++] & 0xff;
			if (block == 0x21) {
				int label = g[p++] & 0xff;
				if (label == 0xf9) {
					dispose = (g[p + 1] >> 2) & 7;
					delay = u16(g, p + 2);
					transparent = (g[p + 1] & 1) != 0 ? g[p + 4] & 0xff : -1;
				}
				while (g[p] != 0) {
					p += (g[p] & 0xff) + 1;
				}
				p++;
			} else if (block == 0x2c) {
				int ix = u16(g, p), iy = u16(g, p + 2), iw = u16(g, p + 4), ih = u16(g, p + 6);
				int f = g[p + 8] & 0xff;
				p += 9;
				int[] colors = global;
				if ((f & 0x80) != 0) {
					colors = palette(g, p, 2 << (f & 7));
					p += 3 * (2 << (f & 7));
				}
				int minSize = g[p++] & 0xff;
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				while (g[p] != 0) {
					data.write(g, p + 1, g[p] & 0xff);
					p += (g[p] & 0xff) + 1;
				}
				p++;
				byte[] pixels = lzw(data.toByteArray(), minSize, iw * ih);
				int[] before = dispose == 3 ? canvas.clone() : null;
				boolean interlaced = (f & 0x40) != 0;
				int pass = 0, step = interlaced ? 8 : 1, row = 0;
				for (int r = 0; r < ih; r++) {
					int y = iy + row;
					for (int c = 0; c < iw && y < h; c++) {
						int index = pixels[r * iw + c] & 0xff;
						int x = ix + c;
						if (x < w && index != transparent && colors != null && index < colors.length) {
							canvas[y * w + x] = colors[index];
						}
					}
					row += step;
					while (interlaced && row >= ih && pass < 3) {
						pass++;
						row = 8 >> pass;
						step = row * 2;
					}
				}
				frames.add(Bitmap.createBitmap(canvas, w, h, Bitmap.Config.ARGB_8888));
				delays.add(delay <= 1 ? 100 : delay * 10);
				if (dispose == 2) {
					for (int y = iy; y < Math.min(h, iy + ih); y++) {
						for (int x = ix; x < Math.min(w, ix + iw); x++) {
							canvas[y * w + x] = 0;
						}
					}
				} else if (before != null) {
					canvas = before;
				}
				dispose = 0;
				delay = 0;
				transparent = -1;
			} else {
				break;
			}
		}
	}

	/** LZW-decodes a frame's data into n colour indices. */
	private static byte[] lzw(byte[] data, int minSize, int n) {
		byte[] out = new byte[n];
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		int clear = 1 << minSize, size = minSize + 1, avail = clear + 2, old = -1, first = 0;
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		int bits = 0, count = 0, pi = 0, di = 0;
		while (pi < n) {
			while (count < size && di < data.length) {
				bits |= (data[di++] & 0xff) << count;
				count += 8;
			}
			if (count < size) {
				break;
			}
			int code = bits & ((1 << size) - 1);
			bits >>>= size;
			count -= size;
			if (code == clear) {
				size = minSize + 1;
				avail = clear + 2;
				old = -1;
				continue;
			}
			if (code == clear + 1 || code > avail) {
				break;
			}
			if (old == -1) {
				out[pi++] = suffix[code];
				old = first = code;
				continue;
			}
			int in = code, top = 0;
			if (code == avail) {
				stack[top++] = (byte) first;
				code = old;
			}
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xff;
			stack[top++] = (byte) first;
			if (avail < 4096) {
				prefix[avail] = (short) old;
				suffix[avail] = (byte) first;
				avail++;
				if (avail == 1 << size && size < 12) {
					size++;
				}
			}
			old = in;
			while (top > 0 && pi < n) {
				out[pi++] = stack[--top];
			}
		}
		return out;
	}
}
