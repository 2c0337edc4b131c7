// Stand-in for ImageZoomView of the "com.sony.zoomview" one-finger zoom classes (not available),
// written from the app's use in GalleryNew and Slideshow: a View that draws a bitmap as its
// ZoomState says, or fitted and centred when it has no ZoomState.
package com.sony.zoomview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

public class ImageZoomView extends View implements Observer {

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mDst = new RectF();
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		updateAspectQuotient();
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		if (mState != null) {
			mState.addObserver(this);
		}
		invalidate();
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAspectQuotient();
	}

	private void updateAspectQuotient() {
		if (mBitmap != null) {
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(),
					mBitmap.getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled() || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float zoom = 1f, panX = 0.5f, panY = 0.5f;
		if (mState != null) {
			zoom = mState.getZoom();
			panX = mState.getPanX();
			panY = mState.getPanY();
		}
		int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
		float scale = Math.min((float) getWidth() / bw, (float) getHeight() / bh) * zoom;
		mDst.left = getWidth() / 2f - panX * bw * scale;
		mDst.top = getHeight() / 2f - panY * bh * scale;
		mDst.right = mDst.left + bw * scale;
		mDst.bottom = mDst.top + bh * scale;
		canvas.drawBitmap(mBitmap, null, mDst, mPaint);
	}
}
