/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshBase of the Android-PullToRefresh
 * library (Chris Banes), which no Maven repository serves. It keeps the members the app uses:
 * Mode (BOTH, PULL_FROM_START), OnRefreshListener2, getRefreshableView(), setMode(),
 * setOnRefreshListener() and onRefreshComplete(). Pulling down at the top refreshes; the pull-up
 * is started by the subclass when its view is scrolled to the end in mode BOTH. The loading
 * indicators are views the subclass places inside its refreshable view.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * Only two modes, unlike the library's Mode, which also has DISABLED, PULL_FROM_END and
	 * MANUAL_REFRESH_ONLY.
	 */
	public enum Mode {
		/** Only pulling down at the start refreshes. */
		PULL_FROM_START,
		/** Pulling down at the start refreshes, reaching the end loads more. */
		BOTH
	}

	public interface OnRefreshListener2<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final LoadingLayout headerLayout;

	private final LoadingLayout footerLayout;

	private final T refreshableView;

	private final int touchSlop;

	/**
	 * How far (after damping) the user must pull down for a refresh.
	 */
	private final int refreshDistance;

	private Mode mode = Mode.PULL_FROM_START;

	private OnRefreshListener2<T> onRefreshListener;

	private boolean refreshing;

	private boolean beingDragged;

	private float initialY;

	private int pullDistance;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// A fixed 64 dp threshold, where the library arms the refresh once the pull passes the
		// size of its header layout.
		refreshDistance = (int) (context.getResources().getDisplayMetrics().density * 64);
		headerLayout = new LoadingLayout(context);
		footerLayout = new LoadingLayout(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Creates the inner view; called from the constructor, so it must not use the subclass's
	 * fields. It places getHeaderLayout() at its start and getFooterLayout() at its end.
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * Whether the inner view shows its start, so that a pull down refreshes.
	 */
	protected abstract boolean isReadyForPullStart();

	protected final View getHeaderLayout() {
		return headerLayout;
	}

	protected final View getFooterLayout() {
		return footerLayout;
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener = listener;
	}

	/**
	 * Ends a refresh of either direction: the indicator is hidden and a new pull is accepted.
	 */
	public void onRefreshComplete() {
		// Both indicators vanish at once here, where the library scrolls the header back into
		// hiding with an animation.
		refreshing = false;
		headerLayout.hide();
		footerLayout.hide();
	}

	/**
	 * Called by the subclass when its view has been scrolled to the end: loads more in mode BOTH.
	 */
	protected final void onScrolledToEnd() {
		if (mode == Mode.BOTH && !refreshing && onRefreshListener != null) {
			refreshing = true;
			footerLayout.showRefreshing("正在加载更多…");
			onRefreshListener.onPullUpToRefresh(this);
		}
	}

	private void startPullDownRefresh() {
		refreshing = true;
		headerLayout.showRefreshing("正在刷新…");
		if (onRefreshListener != null) {
			onRefreshListener.onPullDownToRefresh(this);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initialY = event.getY();
			beingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!beingDragged && isReadyForPullStart() && event.getY() - initialY > touchSlop) {
				beingDragged = true;
				initialY = event.getY();
			}
			break;
		default:
			beingDragged = false;
			break;
		}
		return beingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (isReadyForPullStart()) {
				initialY = event.getY();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!beingDragged && isReadyForPullStart() && event.getY() - initialY > touchSlop) {
				beingDragged = true;
				initialY = event.getY();
			}
			if (beingDragged) {
				pullDistance = Math.max(0, (int) ((event.getY() - initialY) / 2));
				headerLayout.showPull(pullDistance, pullDistance >= refreshDistance);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (beingDragged) {
				beingDragged = false;
				if (event.getActionMasked() == MotionEvent.ACTION_UP
						&& pullDistance >= refreshDistance) {
					startPullDownRefresh();
				} else {
					headerLayout.hide();
				}
				pullDistance = 0;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * The pull / loading indicator: no height while idle.
	 */
	private static class LoadingLayout extends LinearLayout {

		private final View inner;

		private final ProgressBar progressBar;

		private final TextView label;

		LoadingLayout(Context context) {
			super(context);
			setOrientation(VERTICAL);
			LinearLayout row = new LinearLayout(context);
			row.setOrientation(HORIZONTAL);
			row.setGravity(Gravity.CENTER);
			int padding = (int) (context.getResources().getDisplayMetrics().density * 12);
			row.setPadding(0, padding, 0, padding);
			progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			row.addView(progressBar, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			label = new TextView(context);
			label.setPadding(padding, 0, 0, 0);
			row.addView(label, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			inner = row;
			addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			hide();
		}

		void hide() {
			setPadding(0, 0, 0, 0);
			inner.setVisibility(GONE);
		}

		void showPull(int distance, boolean armed) {
			setPadding(0, distance, 0, 0);
			// No arrow or rotating image appears while pulling, unlike the library's loading
			// layouts, which show and turn one as the pull arms.
			progressBar.setVisibility(GONE);
			// Fixed texts, where the library takes its pull, release and refreshing labels from
			// string resources.
			label.setText(armed ? "松开刷新" : "下拉刷新");
			inner.setVisibility(VISIBLE);
		}

		void showRefreshing(String text) {
			setPadding(0, 0, 0, 0);
			progressBar.setVisibility(VISIBLE);
			label.setText(text);
			inner.setVisibility(VISIBLE);
		}
	}
}
