package com.dalsanex.arrowview;

import android.content.Context;
import android.util.AttributeSet;

/** ArrowViewNew under the name the layouts use, with a text content. */
public class ArrowView extends ArrowViewNew {

	public ArrowView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContent(String content) {
		getTextView().setText(content);
	}

	public void setBgColor(int color) {
		setBackgroundColor(color);
	}
}
