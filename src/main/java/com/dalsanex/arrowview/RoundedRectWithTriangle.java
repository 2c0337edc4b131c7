package com.dalsanex.arrowview;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The bubble of ArrowViewNew: a rounded rectangle with a triangular arrow widthPx wide and
 * widthPx / 2 high on its top (positions 0..2) or bottom (3..5) edge, at the left, middle or
 * right. The rectangle fills the bounds less the arrow's height.
 */
public class RoundedRectWithTriangle extends Drawable {

	public int widthPx;

	private int position;

	private float radius = 10f;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public RoundedRectWithTriangle(int widthPx) {
		this.widthPx = widthPx;
		paint.setColor(ArrowViewNew.COLOR_ACTIONBARSHERLOCK_DARK);
	}

	public void setArrowSize(int px) {
		widthPx = px;
		invalidateSelf();
	}

	public void setArrowPosition(int position) {
		this.position = position;
		invalidateSelf();
	}

	public void setBgColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	public void cornerRadius(float r) {
		radius = r;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		float h = widthPx / 2f;
		boolean top = position < ArrowViewNew.ARROW_BOTTOM_LEFT;
		canvas.drawRoundRect(new RectF(b.left, top ? b.top + h : b.top, b.right, top ? b.bottom
				: b.bottom - h), radius, radius, paint);
		// centre of the arrow: clear of the corner at the left and right positions
		float x;
		if (position % 3 == 0)
			x = b.left + radius + h;
		else if (position % 3 == 1)
			x = b.exactCenterX();
		else
			x = b.right - radius - h;
		// the base reaches 1 px into the rectangle so no seam shows
		float base = top ? b.top + h + 1 : b.bottom - h - 1;
		Path arrow = new Path();
		arrow.moveTo(x - h, base);
		arrow.lineTo(x, top ? b.top : b.bottom);
		arrow.lineTo(x + h, base);
		arrow.close();
		canvas.drawPath(arrow, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
