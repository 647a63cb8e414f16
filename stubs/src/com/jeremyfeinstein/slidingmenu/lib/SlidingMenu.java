/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu of the SlidingMenu library
 * (Jeremy Feinstein), which no Maven repository serves. Built in code: new SlidingMenu(activity)
 * moves the activity's content into itself, setMenu(view) gives the left menu. The menu takes
 * four fifths of the width behind the content, which moves right to show it. It opens with
 * showMenu()/toggle() or a swipe to the right (see setTouchModeAbove), and closes with
 * showContent()/toggle(), a swipe to the left or a tap on the content still in view.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	/** A swipe opens the menu only when it starts at the left edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;

	/** A swipe anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout menuFrame;

	private final FrameLayout contentFrame;

	private final int touchSlop;

	/**
	 * Width of the left edge that starts a swipe in TOUCHMODE_MARGIN.
	 */
	private final int marginWidth;

	private int touchModeAbove = TOUCHMODE_MARGIN;

	private boolean menuShowing;

	private int menuWidth;

	private float downX;

	private float downY;

	private boolean tracking;

	private boolean swiping;

	/**
	 * Puts the activity's current content into this view, with an empty menu behind it. Create it
	 * after the activity's setContentView.
	 */
	public SlidingMenu(Activity activity) {
		super(activity);
		touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
		marginWidth = (int) (activity.getResources().getDisplayMetrics().density * 24);
		menuFrame = new FrameLayout(activity);
		menuFrame.setVisibility(INVISIBLE);
		contentFrame = new FrameLayout(activity);
		addView(menuFrame);
		addView(contentFrame);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			contentFrame.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Sets the view shown in the menu, replacing the one set before.
	 */
	public void setMenu(View menu) {
		menuFrame.removeAllViews();
		menuFrame.addView(menu, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * TOUCHMODE_MARGIN or TOUCHMODE_FULLSCREEN: where a swipe on the content may open the menu.
	 */
	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		menuShowing = true;
		menuFrame.setVisibility(VISIBLE);
		// The content jumps at once, where the library slides it over with an animation; nor does
		// the content follow the finger during a swipe, it only switches on release.
		contentFrame.setTranslationX(menuWidth);
	}

	public void showContent() {
		menuShowing = false;
		contentFrame.setTranslationX(0);
		menuFrame.setVisibility(INVISIBLE);
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		// Fixed at four fifths of the width, where the library sizes the menu from setBehindOffset
		// or setBehindWidth, which this stub does not offer.
		menuWidth = width * 4 / 5;
		menuFrame.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		contentFrame.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		menuFrame.layout(0, 0, menuWidth, b - t);
		contentFrame.layout(0, 0, r - l, b - t);
		contentFrame.setTranslationX(menuShowing ? menuWidth : 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			swiping = false;
			if (menuShowing) {
				// The content still in view takes the touch and closes the menu.
				tracking = downX >= menuWidth;
			} else {
				tracking = touchModeAbove == TOUCHMODE_FULLSCREEN
						|| (touchModeAbove == TOUCHMODE_MARGIN && downX <= marginWidth);
			}
			return menuShowing && tracking;
		case MotionEvent.ACTION_MOVE:
			if (tracking && !swiping) {
				float dx = event.getX() - downX;
				float dy = event.getY() - downY;
				if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
						&& (dx > 0) != menuShowing) {
					swiping = true;
				}
			}
			return swiping;
		default:
			tracking = false;
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!tracking) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!swiping && Math.abs(event.getX() - downX) > touchSlop) {
				swiping = true;
			}
			return true;
		case MotionEvent.ACTION_UP:
			tracking = false;
			float dx = event.getX() - downX;
			if (menuShowing && (dx < 0 || !swiping)) {
				// A swipe to the left or a tap on the content closes the menu.
				showContent();
			} else if (!menuShowing && swiping && dx > 0) {
				showMenu();
			}
			return true;
		default:
			tracking = false;
			return true;
		}
	}
}
