// Stand-in for ZoomState of the "com.sony.zoomview" one-finger zoom classes (not available),
// written from the app's use in GalleryNew. Zoom 1 shows the whole image fitted to the view; pan x/y
// is the point of the image (0..1 of its width/height) shown at the centre of the view.
package com.sony.zoomview;

import java.util.Observable;

public class ZoomState extends Observable {

	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	/** The part of the image's width that the view shows (above 1 when it fits with room). */
	float visibleWidth(float aspectQuotient) {
		return Math.max(1f, 1f / aspectQuotient) / mZoom;
	}

	/** The part of the image's height that the view shows. */
	float visibleHeight(float aspectQuotient) {
		return Math.max(1f, aspectQuotient) / mZoom;
	}
}
