package com.zenlavex.smartpoint.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that shows progress of max as an arc drawn clockwise from the top over a full background
 * ring (and secondary progress as a second arc beneath it). Redrawn on every change.
 */
public class RoundProgressBar extends View {

	/** Alpha (0-255) of the background ring, set before a popup with this view is built. */
	public static int secondColor = 255;

	private int max = 100;
	private int progress;
	private int secondaryProgress;
	private int mPaintWidth = 10;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public synchronized void setMax(int max) {
		// A negative max counts as 0, and both progresses are clipped to it so no arc passes a
		// full turn.
		this.max = Math.max(0, max);
		progress = Math.min(progress, this.max);
		secondaryProgress = Math.min(secondaryProgress, this.max);
		// postInvalidate works from any thread, which is why the setters are synchronized with
		// onDraw.
		postInvalidate();
	}

	public synchronized int getProgress() {
		return progress;
	}

	public synchronized void setProgress(int progress) {
		// Clamped to 0..max: 150 of 100 draws a full ring.
		this.progress = Math.max(0, Math.min(progress, max));
		postInvalidate();
	}

	public synchronized void setSecondaryProgress(int secondaryProgress) {
		this.secondaryProgress = Math.max(0, Math.min(secondaryProgress, max));
		postInvalidate();
	}

	/** Ring stroke width in pixels. */
	public void setmPaintWidth(int widthPx) {
		mPaintWidth = Math.max(1, widthPx);
		postInvalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Inset by half the stroke so the stroke stays inside the padding.
		float inset = mPaintWidth / 2f;
		oval.set(getPaddingLeft() + inset, getPaddingTop() + inset, getWidth() - getPaddingRight() - inset,
				getHeight() - getPaddingBottom() - inset);
		paint.setStrokeWidth(mPaintWidth);
		paint.setColor(0xFFDDDDDD);
		// secondColor is static: it applies to every ring drawn after it is set.
		paint.setAlpha(Math.max(0, Math.min(255, secondColor)));
		canvas.drawArc(oval, 0, 360, false, paint);
		// A max of 0 would divide by zero; only the background ring is drawn then.
		if (max > 0) {
			paint.setColor(0xFF9ACD32);
			// -90 degrees is twelve o'clock. Example: 25 of 100 sweeps 90 degrees.
			canvas.drawArc(oval, -90, 360f * secondaryProgress / max, false, paint);
			paint.setColor(0xFF2E9AFE);
			// Drawn last so progress covers the secondary arc.
			canvas.drawArc(oval, -90, 360f * progress / max, false, paint);
		}
	}
}
