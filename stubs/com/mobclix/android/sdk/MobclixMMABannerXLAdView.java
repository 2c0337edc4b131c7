// Stand-in for the banner ad view of the Mobclix ad SDK (an ad service, not rebuilt): a plain View
// that shows a placeholder banner and fetches nothing.
package com.mobclix.android.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class MobclixMMABannerXLAdView extends View {

	private final ArrayList<MobclixAdViewListener> listeners = new ArrayList<MobclixAdViewListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MobclixMMABannerXLAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.DKGRAY);
		paint.setColor(Color.WHITE);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16 * context.getResources().getDisplayMetrics().density);
	}

	public void addMobclixAdViewListener(MobclixAdViewListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawText("Ad", getWidth() / 2f, (getHeight() + paint.getTextSize()) / 2f, paint);
	}
}
