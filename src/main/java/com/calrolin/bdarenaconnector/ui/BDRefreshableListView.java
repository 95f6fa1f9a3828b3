/*
 * Detects a pull-to-refresh gesture from raw touches. A press counts only when the list is at its
 * top, and on release the drag length decides whether onRefresh fires. refreshing blocks further
 * calls until completeRefreshing.
 */
package com.calrolin.bdarenaconnector.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that asks for a refresh when pulled down from its top.
 */
public class BDRefreshableListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh(BDRefreshableListView listView);
	}

	private OnRefreshListener onRefreshListener;
	/**
	 * -1 means no pull is being tracked.
	 */
	private float pullStartY = -1;
	private boolean refreshing;

	public BDRefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.onRefreshListener = listener;
	}

	/** The refresh is over: the list can be pulled again. */
	public void completeRefreshing() {
		refreshing = false;
	}

	private boolean atTop() {
		// An empty list counts as at the top. Otherwise the first row must be visible and not
		// scrolled under the top padding.
		return getChildCount() == 0 || (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pullStartY = atTop() ? event.getY() : -1;
		} else if (event.getAction() == MotionEvent.ACTION_UP && pullStartY >= 0) {
			float pulled = event.getY() - pullStartY;
			pullStartY = -1;
			// The threshold is 80 dp: at density 2, a release more than 160 px below the press
			// fires.
			if (!refreshing && onRefreshListener != null && pulled > 80 * getResources().getDisplayMetrics().density) {
				refreshing = true;
				onRefreshListener.onRefresh(this);
			}
		}
		// The list still gets every touch, so scrolling keeps working during a pull.
		return super.onTouchEvent(event);
	}
}
