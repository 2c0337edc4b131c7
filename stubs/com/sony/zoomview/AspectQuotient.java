// Stand-in for AspectQuotient of the "com.sony.zoomview" one-finger zoom classes (not available),
// written from the app's use in GalleryNew: the content's aspect ratio divided by the view's.
package com.sony.zoomview;

import java.util.Observable;

public class AspectQuotient extends Observable {

	private float mAspectQuotient = 1f;

	public float get() {
		return mAspectQuotient;
	}

	public void updateAspectQuotient(float viewWidth, float viewHeight, float contentWidth,
			float contentHeight) {
		if (viewWidth <= 0 || viewHeight <= 0 || contentWidth <= 0 || contentHeight <= 0) {
			return;
		}
		float aq = (contentWidth / contentHeight) / (viewWidth / viewHeight);
		if (aq != mAspectQuotient) {
			mAspectQuotient = aq;
			setChanged();
			notifyObservers();
		}
	}
}
