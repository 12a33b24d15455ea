/*
 * Draws a grid, unless only the target is asked for, with lines a quarter of the shorter side
 * apart, aligned so that one vertical and one horizontal line cross at the centre. A red circle
 * and cross are then drawn at the centre on top.
 */
package com.ralvetec.gpslocation.utilities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** Grid lines across the map, and a target at its centre, which is the map's centre. */
public class GridView extends View {
	private final Paint gridPaint = new Paint();
	private final Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean showOnlyTarget;

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		gridPaint.setColor(Color.argb(160, 0, 90, 200));
		gridPaint.setStrokeWidth(density);
		targetPaint.setColor(Color.RED);
		targetPaint.setStrokeWidth(2 * density);
		targetPaint.setStyle(Paint.Style.STROKE);
	}

	public void setShowOnlyTarget(boolean showOnlyTarget) {
		this.showOnlyTarget = showOnlyTarget;
		invalidate();
	}

	public void toggleShowOnlyTarget() {
		setShowOnlyTarget(!showOnlyTarget);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float step = Math.min(getWidth(), getHeight()) / 4f;
		if (!showOnlyTarget && step > 0) {
			// Starting at the centre modulo the step puts a line through the centre. For 1080 by
			// 1920 px the step is 270, so x lines start at 0 and y lines start at 960 % 270 = 150.
			for (float x = cx % step; x < getWidth(); x += step)
				canvas.drawLine(x, 0, x, getHeight(), gridPaint);
			for (float y = cy % step; y < getHeight(); y += step)
				canvas.drawLine(0, y, getWidth(), y, gridPaint);
		}
		float r = step / 5;
		canvas.drawCircle(cx, cy, r, targetPaint);
		canvas.drawLine(cx - 2 * r, cy, cx + 2 * r, cy, targetPaint);
		canvas.drawLine(cx, cy - 2 * r, cx, cy + 2 * r, targetPaint);
	}
}
