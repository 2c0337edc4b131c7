// Stand-in for LongPressZoomListener of the "com.sony.zoomview" one-finger zoom classes (not
// available), written from the app's use in GalleryNew: a tap toggles, a fling at zoom 1 flicks to
// the next or previous picture, a drag pans, and a long press then a drag up or down zooms.
package com.sony.zoomview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class LongPressZoomListener implements View.OnTouchListener {

	public interface gestureListener {
		void onToggle();

		void onFlickForward();

		void onFlickBackward();
	}

	private static final int MODE_UNDEFINED = 0;
	private static final int MODE_PAN = 1;
	private static final int MODE_ZOOM = 2;

	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private DynamicZoomControl mZoomControl;
	private gestureListener mGestureListener;
	private VelocityTracker mVelocityTracker;
	private int mMode;
	private float mDownX, mDownY, mX, mY;

	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			mMode = MODE_ZOOM;
		}
	};

	public LongPressZoomListener(Context context) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		mTouchSlop = vc.getScaledTouchSlop();
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
	}

	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
	}

	public void setOnGestureListener(gestureListener listener) {
		mGestureListener = listener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x = event.getX(), y = event.getY();
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMode = MODE_UNDEFINED;
			mDownX = mX = x;
			mDownY = mY = y;
			v.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = (x - mX) / v.getWidth();
			float dy = (y - mY) / v.getHeight();
			if (mMode == MODE_UNDEFINED && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
				v.removeCallbacks(mLongPress);
				mMode = MODE_PAN;
			}
			if (mZoomControl != null) {
				if (mMode == MODE_PAN) {
					mZoomControl.pan(-dx, -dy);
				} else if (mMode == MODE_ZOOM) {
					mZoomControl.zoom((float) Math.pow(20, -dy), mDownX / v.getWidth(),
							mDownY / v.getHeight());
				}
			}
			if (mMode != MODE_UNDEFINED) {
				mX = x;
				mY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			v.removeCallbacks(mLongPress);
			if (mGestureListener != null) {
				if (mMode == MODE_UNDEFINED) {
					mGestureListener.onToggle();
				} else if (mMode == MODE_PAN && isZoom1()) {
					mVelocityTracker.computeCurrentVelocity(1000);
					float vx = mVelocityTracker.getXVelocity();
					if (Math.abs(vx) > mMinFlingVelocity
							&& Math.abs(vx) > Math.abs(mVelocityTracker.getYVelocity())) {
						if (vx < 0) {
							mGestureListener.onFlickForward();
						} else {
							mGestureListener.onFlickBackward();
						}
					}
				}
			}
			recycle();
			break;
		case MotionEvent.ACTION_CANCEL:
			v.removeCallbacks(mLongPress);
			recycle();
			break;
		}
		return true;
	}

	private boolean isZoom1() {
		return mZoomControl == null || mZoomControl.getZoomState().getZoom() <= 1f;
	}

	private void recycle() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
