/*
 * Renders Label views into off-screen bitmaps and checks where the ink lands, covering line caps,
 * edge insets, rotation, ellipsis and the height estimate. label gives each view a fixed colour
 * and text size and lays it out at an exact width and height. ink draws the view and returns the
 * tight box of pixels that are not transparent. NATIVE graphics mode makes the drawing real, so
 * the pixel scans have something to find.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.altero.pugpig.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelTest {
	/**
	 * Both measure and layout must run before draw, because layout sets the width and height that
	 * ink uses to size its bitmap.
	 */
	private static Label label(String text, int width, int height) {
		Label label = new Label(Application.context());
		label.setTextColor(Color.BLACK);
		label.setTextSize(20);
		label.setText(text);
		label.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		label.layout(0, 0, width, height);
		return label;
	}

	/** The bounds of the drawn ink: {left, top, right, bottom}, or null when nothing is drawn. */
	private static int[] ink(Label label) {
		// An ARGB_8888 bitmap starts fully transparent, so any pixel with alpha above zero was
		// drawn by the label. Each call draws into a new bitmap, so earlier states leave no ink
		// behind.
		Bitmap bitmap = Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888);
		label.draw(new Canvas(bitmap));
		int[] box = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
		for (int y = 0; y < bitmap.getHeight(); y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (Color.alpha(bitmap.getPixel(x, y)) > 0) {
					// The box starts inverted, so the first inked pixel sets all four bounds; a
					// right edge still at -1 after the scan means nothing was drawn.
					box[0] = Math.min(box[0], x); box[1] = Math.min(box[1], y);
					box[2] = Math.max(box[2], x); box[3] = Math.max(box[3], y);
				}
		return box[2] < 0 ? null : box;
	}

	@Test
	public void drawsWithinMaxLinesInsetsAndRotation() {
		String text = "The quick brown fox jumps over the lazy dog again and again";
		Label label = label(text, 200, 400);
		int[] all = ink(label);
		label.setMaxLines(2);
		int[] two = ink(label);
		// The capped bottom must sit above the full text's bottom, yet below one line height,
		// which proves that two lines were drawn rather than one.
		assertTrue("capped at two lines", two[3] < all[3]);
		assertTrue("two lines are drawn", two[3] > label.getLineHeight());

		// EdgeInsets takes top then left here, as the getters below confirm. With top 30 and left
		// 40, the ink must start at x of at least 40 and y of at least 30.
		label.setEdgeInsets(new EdgeInsets(30, 40, 0, 0));
		int[] inset = ink(label);
		assertTrue(inset[0] >= 40 && inset[1] >= 30);
		assertEquals(30, label.getEdgeInsets().top);
		assertEquals(40, label.getEdgeInsets().left);

		label.setEdgeInsets(new EdgeInsets(0, 0, 0, 0));
		// The test expects Label to apply its own rotation when it draws. After a 90-degree turn
		// in the 200 by 400 view, the text runs down the view: the box is taller than it is wide
		// and lies between x 100 and x 200.
		label.setRotation(90);
		assertEquals(0f, label.getRotation() - 90, 0f);
		assertEquals(0f, label.getRotationX(), 0f);
		int[] turned = ink(label);
		assertTrue("runs down the view", turned[3] - turned[1] > turned[2] - turned[0]);
		assertTrue("hangs from the right edge", turned[2] < 200 && turned[0] > 100);
	}

	@Test
	public void singleLineEllipsisKeepsTheTextInsideTheWidth() {
		// With a 120-pixel width and END ellipsis, the rightmost ink must stay under 120. The ink
		// height must stay under one line height plus two pixels.
		Label label = label("A title far too long to fit on one line of this label", 120, 60);
		label.setMaxLines(1);
		label.setEllipsize(TextUtils.TruncateAt.END);
		int[] box = ink(label);
		assertTrue(box[2] < 120);
		assertTrue("one line only", box[3] - box[1] < label.getLineHeight() + 2);
	}

	@Test
	public void expectedHeightCoversTheLinesAndLeading() {
		Label label = label("x", 100, 100);
		// Zero lines yields Float.MAX_VALUE. Three lines give at least three line heights but
		// fewer than four, and a fourth line adds about one line height, within one pixel.
		assertEquals(Float.MAX_VALUE, label.getExpectedHeight(0), 0f);
		float three = label.getExpectedHeight(3);
		assertTrue(three >= label.getLineHeight() * 3 && three < label.getLineHeight() * 4);
		assertEquals(label.getLineHeight(), label.getExpectedHeight(4) - three, 1f);
	}
}
