package com.dalsanex.util;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/** Slides for bottom bars; every call returns a new Animation, so callers may keep their own. */
public class AnimUtils {

	private static Animation slide(float fromY, float toY) {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, fromY,
				Animation.RELATIVE_TO_SELF, toY);
		a.setDuration(300);
		return a;
	}

	public static Animation enterBottom() {
		return slide(1f, 0f);
	}

	public static Animation exitBottom() {
		return slide(0f, 1f);
	}
}
