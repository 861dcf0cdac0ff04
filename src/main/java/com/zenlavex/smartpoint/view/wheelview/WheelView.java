package com.zenlavex.smartpoint.view.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker of the items of a {@link NumericWheelAdapter}. Dragging or flinging moves the
 * items; whenever another item reaches the middle row it becomes the current one and the changing
 * listeners are told. On release the wheel settles with the current item in the middle.
 */
public class WheelView extends View {

	/** Item text size in pixels; callers scale it to the screen before setting up the wheels. */
	public static int TEXT_SIZE = 24;

	private NumericWheelAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private boolean cyclic;
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();

	/** How far (px) the items are moved down from their rest position, within +-half an item. */
	private int offset;
	private float lastY;
	private int lastScrollY;
	private VelocityTracker velocityTracker;
	private final Scroller scroller;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Runnable animator = new Runnable() {
		public void run() {
			if (scroller.computeScrollOffset()) {
				int y = scroller.getCurrY();
				// drag returns true at an end of a non-cyclic wheel, and the fling stops there.
				if (drag(y - lastScrollY)) {
					scroller.forceFinished(true);
				}
				lastScrollY = y;
				// Runs again every frame until the scroller is done, then falls to the settle
				// step.
				postOnAnimation(this);
			} else if (offset != 0) {
				// settle: bring the current item back to the middle row
				lastScrollY = 0;
				// lastScrollY restarts at 0 because drag is fed differences from it; the 200 ms
				// scroll cancels the offset.
				scroller.startScroll(0, 0, 0, -offset, 200);
				postOnAnimation(this);
			}
			invalidate();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		this.adapter = adapter;
		int count = adapter.getItemsCount();
		// Keeps the current item inside the new range; an empty adapter leaves it at 0.
		if (currentItem >= count) {
			currentItem = Math.max(0, count - 1);
		}
		offset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = Math.max(1, count);
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** Selects item index (wrapped round on a cyclic wheel, ignored if out of range otherwise). */
	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!cyclic) {
				return;
			}
			// Example: with 24 items, -1 becomes 23 and 25 becomes 1.
			index = ((index % count) + count) % count;
		}
		// Stops a running fling, which would otherwise carry the wheel away from the new item.
		scroller.forceFinished(true);
		offset = 0;
		change(index);
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	private void change(int index) {
		if (index == currentItem) {
			return;
		}
		int old = currentItem;
		currentItem = index;
		// Iterates over a copy, so a listener may add listeners while being told.
		for (OnWheelChangedListener l : new ArrayList<OnWheelChangedListener>(listeners)) {
			l.onChanged(this, old, index);
		}
	}

	private int itemHeight() {
		// Before layout the height is 0, so the row height comes from the text size. The minimum
		// of 2 keeps h / 2 above 0 so the loops in drag end.
		int h = getHeight() > 0 ? getHeight() / visibleItems : TEXT_SIZE * 2;
		return Math.max(2, h);
	}

	/** Moves the items down by dy px, changing the current item per item height; true if stopped at an end. */
	private boolean drag(int dy) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return true;
		}
		int h = itemHeight();
		offset += dy;
		// Example: h 40 and offset 25 becomes -15 on the previous item. The loops cover a move of
		// several items at once.
		while (offset > h / 2) {
			if (!cyclic && currentItem == 0) {
				// At the end of a non-cyclic wheel the items stop in place.
				offset = 0;
				return true;
			}
			offset -= h;
			change((currentItem - 1 + count) % count);
		}
		while (offset < -h / 2) {
			if (!cyclic && currentItem == count - 1) {
				offset = 0;
				return true;
			}
			offset += h;
			change((currentItem + 1) % count);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || adapter == null) {
			return false;
		}
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new touch takes over from a fling or a settle in progress.
			removeCallbacks(animator);
			scroller.forceFinished(true);
			lastY = event.getY();
			if (getParent() != null) {
				// Keeps a scrolling parent from taking the vertical moves.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			int dy = (int) (event.getY() - lastY);
			// Adding the truncated dy, not setting to getY, carries the fraction into the next
			// move.
			lastY += dy;
			drag(dy);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			velocityTracker.computeCurrentVelocity(1000);
			int vy = (int) velocityTracker.getYVelocity();
			// The tracker serves one gesture; the next down obtains a new one.
			velocityTracker.recycle();
			velocityTracker = null;
			lastScrollY = 0;
			if (Math.abs(vy) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
				// The fling starts at 0 with wide bounds; the animator feeds its steps to drag,
				// which handles the ends.
				scroller.fling(0, 0, 0, vy, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
			}
			// Posted even without a fling, so the settle step still brings the current item to the
			// middle.
			post(animator);
			break;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		paint.setTextSize(TEXT_SIZE);
		float w = 0;
		int count = adapter == null ? 0 : adapter.getItemsCount();
		for (int i = 0; i < count; i++) {
			w = Math.max(w, paint.measureText(adapter.getItem(i)));
		}
		// Width is the widest item plus TEXT_SIZE of margin; height is two text sizes per visible
		// row.
		setMeasuredDimension(resolveSize((int) w + TEXT_SIZE, widthMeasureSpec),
				resolveSize(TEXT_SIZE * 2 * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		int h = itemHeight();
		float centerY = getHeight() / 2f;
		// the middle row is the current item: a band behind it, darker bold text
		paint.setColor(0x22000000);
		canvas.drawRect(0, centerY - h / 2f, getWidth(), centerY + h / 2f, paint);
		paint.setTextSize(TEXT_SIZE);
		// Half of ascent plus descent, subtracted from a row's centre, centres the text on it.
		float textMiddle = (paint.descent() + paint.ascent()) / 2;
		// One extra row on each side, so rows sliding in by offset are drawn.
		int half = visibleItems / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= count) {
				if (!cyclic) {
					continue;
				}
				index = ((index % count) + count) % count;
			}
			boolean current = i == 0;
			paint.setColor(current ? 0xFF222222 : 0xFF999999);
			paint.setFakeBoldText(current);
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, centerY + i * h + offset - textMiddle, paint);
		}
		// Reset so the next draw does not start bold.
		paint.setFakeBoldText(false);
	}
}
