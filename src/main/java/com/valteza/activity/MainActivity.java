/*
 * Sets up the home screen: the title bar, MainFragment added once into shell_main_container, and a
 * SlidingMenu whose five entries all use this activity as click listener. A menu click closes the
 * menu, then either opens a fragment in ContainerActivity through open or starts the login. Back
 * is intercepted so that an open menu closes first.
 */
package com.valteza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.DefaultTitleBar;
import com.valteza.fragment.CourseHistoryFragment;
import com.valteza.fragment.EditUserInfoFragment;
import com.valteza.fragment.ExchageStroreFragment;
import com.valteza.fragment.FeedbackFragment;
import com.valteza.fragment.MainFragment;
import com.valteza.mlearning.R;
import com.valteza.tools.OpenActivityHelper;

/**
 * The home screen: MainFragment under the title bar, and a left sliding menu with the course
 * download history, the gift store, the profile, the feedback and the login. The button at the
 * left of the title bar opens and closes the menu.
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Every id here gets this activity as its listener. An id added here also needs a case in
	 * onClick, or its click only closes the menu.
	 */
	private final int[] menuIds = { R.id.shell_menu_course_history, R.id.shell_menu_gift_store,
			R.id.shell_menu_profile, R.id.shell_menu_feedback, R.id.shell_menu_login };

	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is asked for first, so that it slides with the content.
		DefaultTitleBar titleBar = (DefaultTitleBar) getSystemService("titlebar_service");
		setContentView(R.layout.activity_main);

		slidingMenu = new SlidingMenu(this);
		// Inflated with no parent; setMenu attaches it to the sliding menu.
		View menu = LayoutInflater.from(this).inflate(R.layout.sliding_menu, null);
		for (int id : menuIds) {
			menu.findViewById(id).setOnClickListener(this);
		}
		slidingMenu.setMenu(menu);

		// On the home screen the back button of the title bar is the menu button.
		TextView menuBtn = (TextView) titleBar.getBackBtn();
		// The existing back button is reused rather than a new view added, and the listener below
		// replaces its default click, which would finish the activity.
		menuBtn.setText(R.string.shell_menu_glyph);
		menuBtn.setContentDescription(getString(R.string.shell_menu_open));
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				slidingMenu.toggle();
			}
		});

		// On a restore the fragment manager brings MainFragment back by itself; adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.shell_main_container, new MainFragment()).commit();
		}
	}

	/**
	 * The sliding menu (CoursesFragment and ExamCategoryFragment set its touch mode).
	 */
	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public void onClick(View v) {
		// The menu is closed before any action, so returning from the opened screen shows the
		// content rather than the menu.
		slidingMenu.showContent();
		switch (v.getId()) {
		case R.id.shell_menu_course_history:
			open(CourseHistoryFragment.class, R.string.shell_menu_course_history);
			break;
		case R.id.shell_menu_gift_store:
			open(ExchageStroreFragment.class, R.string.shell_menu_gift_store);
			break;
		case R.id.shell_menu_profile:
			open(EditUserInfoFragment.class, R.string.shell_menu_profile);
			break;
		case R.id.shell_menu_feedback:
			open(FeedbackFragment.class, R.string.shell_menu_feedback);
			break;
		case R.id.shell_menu_login:
			OpenActivityHelper.login(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Opens a screen in ContainerActivity with its title.
	 */
	private void open(Class<? extends Fragment> fragmentClass, int titleId) {
		Intent intent = new Intent(this, ContainerActivity.class);
		// No showHomeBtn or bundleExtra1 is sent, so these screens get no home button and their
		// fragments get null arguments.
		intent.putExtra("className", fragmentClass.getName());
		intent.putExtra("title", getString(titleId));
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open menu first.
		if (slidingMenu.isMenuShowing()) {
			slidingMenu.showContent();
		} else {
			super.onBackPressed();
		}
	}
}
