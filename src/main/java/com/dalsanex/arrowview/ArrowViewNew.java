/*
 * Lays out a content view on a RoundedRectWithTriangle background with an arrow at one of six
 * positions, plus an optional sub view pinned to an edge pair of that content view. Every setter
 * stores its value, then calls doProcess or resetLayout. doProcess reads the shared position,
 * padding and contentViewBg.widthPx fields to recompute the content view's padding, its text
 * gravity and the sub view's layout rules. A content view must be set through setView, getTextView
 * or getImageView before setArrowSize, and before setPadding or setArrowPosition while position is
 * one of the six constants (0 by default), since those paths dereference it.
 */
package com.dalsanex.arrowview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ArrowViewNew extends RelativeLayout {

	public static final int COLOR_ACTIONBARSHERLOCK_DARK = 0xFF222222;

	/**
	 * Display density read in the constructor; inPixels multiplies dp values by it.
	 */
	float scale;

	/**
	 * Content padding in pixels, used on all four sides, with half of contentViewBg.widthPx added
	 * on the arrow side by doProcess.
	 */
	int padding;

	public static final int ARROW_TOP_LEFT = 0;
	public static final int ARROW_TOP_MIDDLE = 1;
	public static final int ARROW_TOP_RIGHT = 2;
	public static final int ARROW_BOTTOM_LEFT = 3;
	public static final int ARROW_BOTTOM_MIDDLE = 4;
	public static final int ARROW_BOTTOM_RIGHT = 5;

	public ArrowViewNew(Context context, AttributeSet attrs) {
		super(context, attrs);

		scale = context.getResources().getDisplayMetrics().density;
		// Built with 40dp in pixels, e.g. 80 at density 2.0; setView later makes this same
		// drawable the content view's background.
		contentViewBg = new RoundedRectWithTriangle(inPixels(40));

		// In the layout editor only a placeholder carrying the background is added, and ctx stays
		// null.
		if (this.isInEditMode()) {
			RelativeLayout rl = new RelativeLayout(context);
			rl.setBackgroundDrawable(contentViewBg);
			this.addView(rl);
		} else
			ctx = context;
	}

	/** Returns {@link TextView} if {@link #setView(View)} not called. */
	public TextView getTextView() {
		if (contentView == null) {
			TextView textView = new TextView(ctx);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			textView.setTextColor(Color.WHITE);
			// The id lets setSubContentViewPosition anchor the sub view's rules to this view, so it
			// is set before setView runs doProcess. A view passed to setView keeps its own id.
			textView.setId(12);
			// setView adds the view, applies the default 10dp padding and the background, so the
			// returned view is already padded for the current arrow position.
			setView(textView);
		}
		// The cast throws ClassCastException if setView was given a view that is not a TextView;
		// getImageView has the same rule for ImageView.
		return (TextView) contentView;
	}

	/** Returns {@link ImageView} if {@link #setView(View)} not called. */
	public ImageView getImageView() {
		if (contentView == null) {
			ImageView imageView = new ImageView(ctx);
			// Same id 12 as the default text view, so setSubContentViewPosition can anchor to
			// either.
			imageView.setId(12);
			setView(imageView);
		}
		return (ImageView) contentView;
	}

	/** Set your view or call {@link #getTextView()} for default. */
	public void setView(View view) {
		this.contentView = view;
		this.addView(view);
		// contentView must be assigned first, because setPadding runs doProcess, which pads it for
		// the current arrow position.
		setPadding(10);
		// Sharing contentViewBg means setBackgroundColor, setCornerRadius and setArrowSize change
		// this view's look.
		contentView.setBackgroundDrawable(this.contentViewBg);
		resetLayout();
	}

	public void setSubView(View view) {

		this.subContentView = view;
		this.addView(view);
		// The sub view gets its alignment rules only on the next doProcess, e.g. from
		// setArrowPosition or setPadding; until then addView's default parameters apply.
		resetLayout();
	}

	public TextView getSubTextView() {
		if (subContentView == null) {
			TextView textView = new TextView(ctx);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			textView.setTextColor(Color.GRAY);
			setSubView(textView);
		}
		return (TextView) subContentView;
	}

	public View getView() {
		return contentView;
	}

	public void setCornerRadius(float r) {
		contentViewBg.cornerRadius(r);
		resetLayout();
	}

	/**
	 * Single-argument overload taking dp, separate from View.setPadding(left, top, right, bottom);
	 * e.g. 10dp at density 1.5 stores 15px before the arrow share is added.
	 */
	public void setPadding(int p) {
		this.padding = inPixels(p);
		doProcess();
	}

	@Override
	public void setBackgroundColor(int color) {
		// Recolors the shared drawable instead of this layout's own background.
		contentViewBg.setBgColor(color);
		resetLayout();
	}

	private int inPixels(int dp) {
		// Adding 0.5 before the int cast rounds non-negative results to nearest: 10dp at density
		// 0.75 is 7.5, which becomes 8.
		return (int) ((dp * scale) + 0.5f);
	}

	public void setArrowSize(int sizeInDp) {
		contentViewBg.setArrowSize(inPixels(sizeInDp));
		// Keeps the content view at least 5dp wider than the arrow size, e.g. a 20dp arrow gives
		// 25dp, 50px at density 2.0.
		contentView.setMinimumWidth(inPixels(sizeInDp + 5));
		// doProcess never adds the arrow share to the left side, so reading it back recovers the
		// plain padding in pixels for the recomputation.
		padding = contentView.getPaddingLeft();
		doProcess();
	}

	public void setContentGravity(int gravity) {
		// Image and other views ignore gravity.
		if (contentView instanceof TextView)
			((TextView) contentView).setGravity(gravity);
	}

	private void setSubContentViewPosition(int updown, int alignParent) {

		if (subContentView != null) {
			// Each call replaces the sub view's params. The unanchored addRule(updown) is
			// overwritten by the anchored addRule(updown, id), so the sub view's top or bottom
			// edge and its left or right edge match the content view's, found by id.
			LayoutParams rParam = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			rParam.addRule(updown);
			rParam.addRule(alignParent, contentView.getId());
			rParam.addRule(updown, contentView.getId());

			subContentView.setLayoutParams(rParam);
		}

		resetLayout();
	}

	/**
	 * Arrow position constant, 0 (ARROW_TOP_LEFT) by default; values outside 0 to 5 reach the
	 * default case and change no padding.
	 */
	int position;

	public void setArrowPosition(int position) {
		this.position = position;
		contentViewBg.setArrowPosition(position);
		doProcess();
	}

	private void doProcess() {
		Log.i("Dev", "arrowWidth:" + contentViewBg.widthPx);
		switch (position) {
		case ARROW_TOP_LEFT:
			setContentGravity(Gravity.LEFT);
			// Half of widthPx goes on the top side: padding 20px with widthPx 40 gives top 40 and
			// the other sides 20.
			contentView.setPadding(padding, contentViewBg.widthPx / 2 + padding,
					padding, padding);
			// For a left arrow the sub view aligns to the content view's top and right edges; the
			// middle and right cases use the left edge.
			setSubContentViewPosition(RelativeLayout.ALIGN_TOP,
					RelativeLayout.ALIGN_RIGHT);
			break;
		case ARROW_TOP_MIDDLE:
			setContentGravity(Gravity.CENTER_HORIZONTAL);
			contentView.setPadding(padding, contentViewBg.widthPx / 2 + padding,
					padding, padding);
			setSubContentViewPosition(RelativeLayout.ALIGN_TOP,
					RelativeLayout.ALIGN_LEFT);
			break;
		case ARROW_TOP_RIGHT:
			setContentGravity(Gravity.RIGHT);
			contentView.setPadding(padding, contentViewBg.widthPx / 2 + padding,
					padding, padding);
			setSubContentViewPosition(RelativeLayout.ALIGN_TOP,
					RelativeLayout.ALIGN_LEFT);
			break;
		case ARROW_BOTTOM_LEFT:
			setContentGravity(Gravity.LEFT);
			// Bottom positions put the extra half width on the bottom instead, e.g. padding 20 and
			// widthPx 40 give bottom 40.
			contentView.setPadding(padding, padding, padding,
					padding + contentViewBg.widthPx / 2);
			setSubContentViewPosition(RelativeLayout.ALIGN_BOTTOM,
					RelativeLayout.ALIGN_RIGHT);
			break;
		case ARROW_BOTTOM_MIDDLE:
			setContentGravity(Gravity.CENTER_HORIZONTAL);
			contentView.setPadding(padding, padding, padding,
					padding + contentViewBg.widthPx / 2);
			setSubContentViewPosition(RelativeLayout.ALIGN_BOTTOM,
					RelativeLayout.ALIGN_LEFT);
			break;
		case ARROW_BOTTOM_RIGHT:
			setContentGravity(Gravity.RIGHT);
			contentView.setPadding(padding, padding, padding,
					padding + contentViewBg.widthPx / 2);
			setSubContentViewPosition(RelativeLayout.ALIGN_BOTTOM,
					RelativeLayout.ALIGN_LEFT);
			break;

		default:
			break;
		}
		// Also runs for an unknown position; in the six known cases setSubContentViewPosition has
		// already requested layout once.
		resetLayout();
	}

	private void resetLayout() {
		// invalidate redraws after color or shape changes; requestLayout remeasures after padding
		// or rule changes.
		invalidate();
		requestLayout();
	}

	private View contentView, subContentView;

	/**
	 * Null in edit mode; the lazy getters create their views with it.
	 */
	private Context ctx;

	private RoundedRectWithTriangle contentViewBg;

}
