// Stand-in for DynamicZoomControl of the "com.sony.zoomview" one-finger zoom classes (not
// available), written from the app's use in GalleryNew: it changes a ZoomState, keeping zoom within
// limits and the image within the view.
package com.sony.zoomview;

public class DynamicZoomControl {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 16f;

	private final ZoomState mState = new ZoomState();
	private AspectQuotient mAspectQuotient = new AspectQuotient();

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		mAspectQuotient = aspectQuotient;
	}

	/** Multiplies the zoom by f, keeping the image point under view point (x, y) (0..1) in place. */
	public void zoom(float f, float x, float y) {
		float aq = mAspectQuotient.get();
		float w = mState.visibleWidth(aq);
		float h = mState.visibleHeight(aq);
		float imageX = mState.getPanX() + (x - 0.5f) * w;
		float imageY = mState.getPanY() + (y - 0.5f) * h;
		mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mState.getZoom() * f)));
		mState.setPanX(imageX - (x - 0.5f) * mState.visibleWidth(aq));
		mState.setPanY(imageY - (y - 0.5f) * mState.visibleHeight(aq));
		limitPan();
		mState.notifyObservers();
	}

	/** Moves the view over the image by dx, dy parts of the view's width and height. */
	public void pan(float dx, float dy) {
		float aq = mAspectQuotient.get();
		mState.setPanX(mState.getPanX() + dx * mState.visibleWidth(aq));
		mState.setPanY(mState.getPanY() + dy * mState.visibleHeight(aq));
		limitPan();
		mState.notifyObservers();
	}

	private void limitPan() {
		float aq = mAspectQuotient.get();
		mState.setPanX(limit(mState.getPanX(), mState.visibleWidth(aq)));
		mState.setPanY(limit(mState.getPanY(), mState.visibleHeight(aq)));
	}

	private static float limit(float pan, float visible) {
		if (visible >= 1f) {
			return 0.5f;
		}
		return Math.max(visible / 2, Math.min(1f - visible / 2, pan));
	}
}
