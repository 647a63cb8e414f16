/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView of the
 * Android-PullToRefresh library (Chris Banes), which no Maven repository serves. Inflatable from
 * XML; its inner ListView carries exactly one header view of its own (the loading header, so
 * list positions count it) and one footer view (the load-more indicator). In mode BOTH,
 * scrolling to the last item starts onPullUpToRefresh.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context, attrs);
		// The XML id stays on this view, so findViewById finds this one and not the inner list.
		listView.setId(android.R.id.list);
		listView.addHeaderView(getHeaderLayout(), null, false);
		listView.addFooterView(getFooterLayout(), null, false);
		// This is the inner list's only scroll listener; the library instead keeps its own and
		// forwards events to one given through its setOnScrollListener, which this stub does not
		// offer.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private int scrollState = SCROLL_STATE_IDLE;

			@Override
			public void onScrollStateChanged(AbsListView view, int state) {
				scrollState = state;
				if (state == SCROLL_STATE_IDLE && isAtEnd((ListView) view)) {
					onScrolledToEnd();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				if (scrollState != SCROLL_STATE_IDLE && isAtEnd((ListView) view)) {
					onScrolledToEnd();
				}
			}
		});
		return listView;
	}

	/**
	 * Whether the last item of the adapter (not counting header and footer) is visible.
	 */
	private static boolean isAtEnd(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return false;
		}
		int lastItem = adapter.getCount() - 1 - listView.getFooterViewsCount();
		return lastItem >= listView.getHeaderViewsCount()
				&& listView.getLastVisiblePosition() >= lastItem;
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView listView = getRefreshableView();
		if (listView.getChildCount() == 0) {
			return true;
		}
		View first = listView.getChildAt(0);
		return listView.getFirstVisiblePosition() == 0
				&& first.getTop() >= listView.getPaddingTop();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	/**
	 * Positions passed to the listener count the header views of the inner list.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
