/*
 * Title bar view used by BaseFragmentActivity: one inflated layout with a back button, title text,
 * a title-menu area and a right-menu area. The back button finishes the activity unless its
 * listener is replaced through getBackBtn. Menu views are added and removed through shared helpers
 * that ignore null and repeated calls. After each title-menu change updateTitle switches between
 * the menu and the title text, so only one of them is seen.
 */
package com.valteza.comm.test.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.mlearning.R;

/**
 * The title bar BaseFragmentActivity shows at the top of its content: a back arrow at the left
 * (its default click finishes the activity), the title in the centre, the title menu over the
 * title, and the right menu at the right. While the title menu holds a view the title text is
 * hidden.
 */
public class DefaultTitleBar implements TitleBar {

	private final View view;

	private final View backBtn;

	private final TextView titleView;

	private final ViewGroup titleMenu;

	private final ViewGroup rightMenu;

	public DefaultTitleBar(final Activity activity) {
		// Inflated with no parent; BaseFragmentActivity supplies the layout params when it adds
		// getView() to its layout.
		view = LayoutInflater.from(activity).inflate(R.layout.comm_title_bar, null);
		backBtn = view.findViewById(R.id.comm_title_back);
		titleView = (TextView) view.findViewById(R.id.comm_title_text);
		titleMenu = (ViewGroup) view.findViewById(R.id.comm_title_menu);
		rightMenu = (ViewGroup) view.findViewById(R.id.comm_title_right_menu);
		// The activity is captured here, so finish() always targets the activity the bar was built
		// for.
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	/**
	 * The whole bar, placed by BaseFragmentActivity.
	 */
	View getView() {
		return view;
	}

	/**
	 * The back arrow at the left; its default click calls finish() on the activity.
	 */
	public View getBackBtn() {
		return backBtn;
	}

	@Override
	public void setTitle(String title) {
		titleView.setText(title);
	}

	@Override
	public void addRightMenu(View v) {
		add(rightMenu, v);
	}

	@Override
	public void removeRightMenu(View v) {
		remove(rightMenu, v);
	}

	@Override
	public void addTitleMenu(View v) {
		add(titleMenu, v);
		updateTitle();
	}

	@Override
	public void removeTitleMenu(View v) {
		remove(titleMenu, v);
		updateTitle();
	}

	private void add(ViewGroup area, View v) {
		if (v == null) {
			return;
		}
		ViewParent parent = v.getParent();
		// Adding a view already in this area is a no-op, so repeated adds keep one copy and its
		// position.
		if (parent == area) {
			return;
		}
		// A view can have only one parent, so it is detached from any other parent, including the
		// other menu area, before being added.
		if (parent instanceof ViewGroup) {
			((ViewGroup) parent).removeView(v);
		}
		area.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	private void remove(ViewGroup area, View v) {
		// Only removes a view whose parent is this area, so removing from the wrong area does
		// nothing.
		if (v != null && v.getParent() == area) {
			area.removeView(v);
		}
	}

	/**
	 * The title menu takes the place of the title text while it holds a view.
	 */
	private void updateTitle() {
		boolean hasMenu = titleMenu.getChildCount() > 0;
		titleMenu.setVisibility(hasMenu ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the title's space, so the bar's layout does not shift
		// when the menu appears.
		titleView.setVisibility(hasMenu ? View.INVISIBLE : View.VISIBLE);
	}
}
