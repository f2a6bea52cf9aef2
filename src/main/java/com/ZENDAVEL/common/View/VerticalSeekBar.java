/*
 * Reuses SeekBar's horizontal layout and drawing on swapped axes. Measuring and sizing pass width
 * and height crossed, drawing rotates the canvas, and touches compute progress from the vertical
 * position.
 */
package com.ZENDAVEL.common.View;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned 90 degrees: the maximum is at the top. setProgress, from code or from a touch,
 * reports the change to the OnSeekBarChangeListener as SeekBar does (only when the value changes).
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// SeekBar lays out its track for the crossed size, so the track length follows the view's
		// height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// Swaps the measured result back so the view takes up the rotated size.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas c) {
		c.rotate(-90);
		// After the -90 degree rotation the content would sit above the view; shifting by
		// -getHeight brings it back in, with progress 0 at the bottom edge.
		c.translate(-getHeight(), 0);
		super.onDraw(c);
	}

	/**
	 * Also re-lays the rotated thumb, which SeekBar would place for the unrotated size.
	 */
	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	/**
	 * Maps the touch height to progress: the bottom edge is 0 and the top edge is getMax().
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(!isEnabled()) {
			return false;
		}

		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Example: with getMax 100, height 200 and a touch at y 50, this gives 100 - (int)
			// 25.0 = 75.
			setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
			break;
		default:
			break;
		}
		return true;
	}
}
