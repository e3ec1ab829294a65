/*
 * A TextView that draws its own text with a layout it builds in onDraw, so the text can be rotated
 * and its line count capped. Rotation, shadow values and max lines are kept in fields that the
 * overridden getters return. onDraw uses rotation and maxLines to choose a single-line
 * BoringLayout or a StaticLayout that reports at most maxLines lines. getExpectedHeight gives the
 * height a fixed number of lines needs.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class Label extends TextView {
	
	public Label(Context context) {
		super(context);
	}
	
	public Label(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Label(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Returns a plain String, dropping any spans; the layouts use rawGetText so styled text keeps
	 * its styling when drawn.
	 */
	@Override
	public String getText() {
		return super.getText().toString();
	}

	protected CharSequence rawGetText() {
		return super.getText();
	}

	/**
	 * Stored here and not passed to View, so the view itself is not turned; only onDraw applies
	 * it, to the canvas before the text is drawn.
	 */
	private float rotation;

	@Override
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}

	@Override
	public float getRotation() {
		return rotation;
	}

	public void setFont(Font font) {
		setTypeface(font.typeface);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
	}

	public Font getFont() {
		return new Font(getTypeface(), getTextSize());
	}

	private float shadowRadius;
	private float shadowDx;
	private float shadowDy;
	private int shadowColor;

	@Override
	public void setShadowLayer(float radius, float dx, float dy, int color) {
		this.shadowRadius = radius;
		this.shadowDx = dx;
		this.shadowDy = dy;
		this.shadowColor = color;
		super.setShadowLayer(radius, dx, dy, color);
	}

	@Override
	public float getShadowRadius() {
		return shadowRadius;
	}

	@Override
	public float getShadowDx() {
		return shadowDx;
	}

	@Override
	public float getShadowDy() {
		return shadowDy;
	}

	@Override
	public int getShadowColor() {
		return shadowColor;
	}

	/**
	 * Stays 0 until set; MultipleLineLayout reads 0 as no limit.
	 */
	private int maxLines;

	@Override
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		super.setMaxLines(maxLines);
	}

	@Override
	public int getMaxLines() {
		return maxLines;
	}

	public void setEdgeInsets(EdgeInsets edgeInsets) {
		setPadding(edgeInsets.left, edgeInsets.top, edgeInsets.right, edgeInsets.bottom);
	}

	public EdgeInsets getEdgeInsets() {
		return new EdgeInsets(getPaddingTop(), getPaddingLeft(), getPaddingBottom(), getPaddingRight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint textPaint = getPaint();
		textPaint.setColor(getCurrentTextColor());		

		canvas.save();

		int padding_before = getPaddingLeft();
		int padding_above = getPaddingTop();
		int padding_after = getPaddingRight();
		int x, y, width;
		// Rotated text runs along the view's height from the right edge; e.g. width 100, height
		// 300, paddings left 10, top 5, right 10 give x 95, y 10 and a line width of 280.
		if (rotation == 0) {
			x = padding_before;
			y = padding_above;
			width = getWidth() - padding_before - padding_after;
		} else {
			x = getWidth() - padding_above;
			y = padding_before;
			width = getHeight() - padding_before - padding_after;
		}

		final Layout layout;
		// Metrics are non-null only when maxLines is 1 and isBoring accepts the text, so the
		// single-line layout is used only then.
		BoringLayout.Metrics metrics = SingleLineLayout.metrics(this);
		if (metrics != null) {
			layout = new SingleLineLayout(this, width, metrics);
		} else {
			layout = new MultipleLineLayout(this, width);
		}
		// Translating before rotating turns the text about the padded origin, not the view's
		// corner.
		canvas.translate(x, y);
		canvas.rotate(rotation);
		layout.draw(canvas);

		canvas.restore();
	}

	private Layout.Alignment getAlignment() {
		final Layout.Alignment alignment;
		// Only the horizontal gravity bits are compared; e.g. Gravity.CENTER masks to
		// CENTER_HORIZONTAL and centres, and any unmatched value falls to normal alignment.
		switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
			default:
			case Gravity.LEFT:
				alignment = Layout.Alignment.ALIGN_NORMAL;
				break;
			case Gravity.CENTER_HORIZONTAL:
				alignment = Layout.Alignment.ALIGN_CENTER;
				break;
			case Gravity.RIGHT:
				alignment = Layout.Alignment.ALIGN_OPPOSITE;
				break;
		}
		return alignment;
	}

	/**
	 * A count of 0 yields Float.MAX_VALUE; otherwise line height times count plus the gaps between
	 * top and ascent and between descent and bottom, rounded up: line height 20, 3 lines and 4 px
	 * of leading give 64.
	 */
	public float getExpectedHeight(int fixedLineCount) {
		float expectedHeight = Float.MAX_VALUE;
		if (fixedLineCount != 0) {
			Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
			float leading = metrics.ascent - metrics.top + (metrics.bottom - metrics.descent);
			expectedHeight = (float)Math.ceil((getLineHeight() * fixedLineCount) + leading);
		}
		return expectedHeight;
	}

	private static class MultipleLineLayout extends StaticLayout {
		private int maxLines;

		private MultipleLineLayout(Label label, int width) {
			super(label.rawGetText(), label.getPaint(), width, label.getAlignment(), 1.0f, 0.0f, true);
			maxLines = label.getMaxLines();
			// 0 means no cap, so every line the StaticLayout wraps is reported.
			if (maxLines == 0) {
				maxLines = Integer.MAX_VALUE;
			}
		}

		@Override
		public int getLineCount() {
			int lc = super.getLineCount();
			if (lc > maxLines) {
				lc = maxLines;
			}
			return lc;
		}

		@Override
		public int getLineForVertical(int vertical) {
			int line = super.getLineForVertical(vertical);
			if (line >= maxLines) {
				line = maxLines - 1;
			}
			return line;
		}
	}

	private static class SingleLineLayout extends BoringLayout {
		private SingleLineLayout(Label label, int width, Metrics metrics) {
			// The ellipsis width equals the line width, so the label's ellipsize setting decides
			// how text longer than one line is cut.
			super(label.rawGetText(), label.getPaint(), width, label.getAlignment(), 1.0f, 0.0f, metrics, true, label.getEllipsize(), width);
		}

		private static Metrics metrics(Label label) {
			Metrics metrics = null;
			if (label.maxLines == 1) {
				metrics = BoringLayout.isBoring(label.rawGetText(), label.getPaint());
			}
			return metrics;
		}
	}
}
