package com.zenlavex.smartpoint.view.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavex.smartpoint.R;

/**
 * ListView with a pull-to-refresh header as list row 0 (so item positions start at 1). Pulling the
 * list down at its top opens the header; released after the header is fully open, it calls
 * {@link IXListViewListener#onRefresh()} and stays open until {@link #stopRefresh()}.
 */
public class XListView extends ListView {

	/** Callbacks of the list; onLoadMore is for a pull-up footer, which this list does not show. */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** The header opens by the finger's move divided by this. */
	private static final float PULL_RATE = 1.8f;

	private final View header;
	private final View headerContent;
	private final TextView hintView;
	private final TextView timeView;
	private final View progressBar;
	private IXListViewListener listener;
	private boolean pullRefreshEnable = true;
	private boolean refreshing;
	private boolean pulling;
	private float lastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// the list row wraps the inflated header, whose height opens and closes it
		LinearLayout row = new LinearLayout(context);
		header = LayoutInflater.from(context).inflate(R.layout.xlistview_header, row, false);
		// Height 0: the header starts closed, and its height is what opens it.
		header.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		row.addView(header);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		hintView = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		timeView = (TextView) header.findViewById(R.id.xlistview_header_time);
		progressBar = header.findViewById(R.id.xlistview_header_progressbar);
		// The header is list row 0, so the adapter's items start at position 1.
		addHeaderView(row);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
		// INVISIBLE, not GONE, so the header keeps its size.
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	/** Shows when the list was last refreshed, e.g. "just now". */
	public void setRefreshTime(String time) {
		timeView.setText(getContext().getString(R.string.xlistview_header_last_time) + " " + time);
	}

	/** Ends a refresh and closes the header. */
	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			// Only a running refresh closes here; a pull in progress keeps its height.
			setHeaderHeight(0);
		}
	}

	private int contentHeight() {
		// Read from the layout params, so the content needs a fixed height in the layout;
		// wrap_content or match_parent are negative here.
		return headerContent.getLayoutParams().height;
	}

	private int headerHeight() {
		return header.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = header.getLayoutParams();
		lp.height = Math.max(0, height);
		header.setLayoutParams(lp);
		progressBar.setVisibility(refreshing ? View.VISIBLE : View.INVISIBLE);
		// Shows "ready" once the header is open beyond its content, the point where release starts
		// a refresh.
		hintView.setText(refreshing ? R.string.xlistview_header_hint_loading
				: lp.height > contentHeight() ? R.string.xlistview_header_hint_ready
				: R.string.xlistview_header_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// -1 means no DOWN was seen since the last release.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Pulls only with the top row shown. Once open, moving up shrinks the header as well.
			if (pullRefreshEnable && getFirstVisiblePosition() == 0 && (headerHeight() > 0 || dy > 0)) {
				pulling = true;
				// Example: a 90 px finger move opens the header by 50 px.
				setHeaderHeight(headerHeight() + (int) (dy / PULL_RATE));
				// Keeps row 0 at the top while the header grows.
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (pulling) {
				pulling = false;
				// A CANCEL never starts a refresh, even with the header fully open.
				if (!refreshing && ev.getActionMasked() == MotionEvent.ACTION_UP && headerHeight() > contentHeight()) {
					refreshing = true;
					setHeaderHeight(contentHeight());
					if (listener != null) {
						listener.onRefresh();
					}
				} else {
					// During a refresh the header goes back to its content height, not shut.
					setHeaderHeight(refreshing ? contentHeight() : 0);
				}
				// the list must not take the end of a pull for a tap on a row
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
