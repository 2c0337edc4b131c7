/*
 * Checks the arrow bubble drawable and the arrow view under Robolectric with native graphics, so
 * that drawn pixels can be read back. The first test draws a rounded rectangle with a triangle at
 * each of six arrow positions and probes pixel alpha where each tip would be. The second sets text
 * content on the view and checks that the text's padding moves away from the arrow side and that
 * the content gravity reaches the inner text view.
 */
package com.dalsanex.arrowview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ArrowViewTest {

	@Test
	public void arrowSitsAtEachOfTheSixPositions() {
		// These are the x positions of the left, middle and right tip probes across the
		// 200-pixel-wide bubble.
		int[] tipX = { 30, 100, 170 };
		for (int position = 0; position < 6; position++) {
			RoundedRectWithTriangle bubble = new RoundedRectWithTriangle(40);
			bubble.setBgColor(Color.RED);
			bubble.setArrowPosition(position);
			bubble.setBounds(0, 0, 200, 100);
			Bitmap bm = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
			bubble.draw(new Canvas(bm));
			// Positions 0 to 2 put the arrow on top, probed at row 5, and positions 3 to 5 put it
			// at the bottom, probed at row 94 of 100. Only column position % 3 may be filled; for
			// example, position 4 fills the middle column at y 94.
			int y = position < 3 ? 5 : 94;
			for (int column = 0; column < 3; column++) {
				boolean filled = Color.alpha(bm.getPixel(tipX[column], y)) > 0;
				assertEquals("position " + position + " column " + column, column == position % 3, filled);
			}
			// The body centre must be filled whichever way the arrow points.
			assertTrue(Color.alpha(bm.getPixel(100, 50)) > 0);
		}
	}

	@Test
	public void contentClearsTheArrowAndTakesTheCallersGravity() {
		ArrowView view = new ArrowView(RuntimeEnvironment.getApplication(), null);
		view.setContent("hint");
		TextView text = view.getTextView();
		view.setArrowPosition(ArrowViewNew.ARROW_TOP_MIDDLE);
		// The padding on the arrow side must be the larger one so that the text clears the
		// triangle.
		assertTrue(text.getPaddingTop() > text.getPaddingBottom());
		view.setArrowPosition(ArrowViewNew.ARROW_BOTTOM_RIGHT);
		assertTrue(text.getPaddingBottom() > text.getPaddingTop());
		view.setContentGravity(Gravity.LEFT);
		assertEquals(Gravity.LEFT, text.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals("hint", text.getText().toString());
	}
}
