/*
 * Hosts two child fragments in one container, adding both once and switching with hide and show,
 * so each keeps its state while hidden. selected is the tab saved across restarts, while current
 * tracks whose menu is actually on the title bar. showSection makes the two equal; onStart and
 * onDestroyView start and end the menu for each view's lifetime. Both sections are cast to
 * CallBack, so each must implement it.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.mlearning.R;

/**
 * The home screen of MainActivity: two sections, the course centre (CoursesFragment) and the
 * exams (ExamCategoryFragment), switched by two tabs. The visible section puts its menu on the
 * title bar through {@link CallBack}: createMenu when it is shown, destroyMenu when it is hidden
 * and when this fragment's view is removed.
 */
public class MainFragment extends Fragment implements View.OnClickListener {

	/**
	 * A section of the main screen that puts its own views on the title bar while it is shown.
	 */
	public interface CallBack {
		void createMenu(TitleBar titleBar);

		void destroyMenu(TitleBar titleBar);
	}

	private static final String CUR_SECTION = "curSection";

	/**
	 * The sections' tags, in the order of the tabs.
	 */
	private final String[] tags = { "courses", "exam" };

	/**
	 * Matched by index with tags: tab i shows the section tagged tags[i].
	 */
	private final int[] tabIds = { R.id.shell_tab_courses, R.id.shell_tab_exam };

	private TitleBar titleBar;

	/**
	 * The section to show when the view is started.
	 */
	private int selected = 0;

	/**
	 * The section whose menu is on the title bar; -1 while none is.
	 */
	private int current = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar) getActivity().getSystemService("titlebar_service");
		if (savedInstanceState != null) {
			// Restores the last shown tab; 0, the courses section, on a first start.
			selected = savedInstanceState.getInt(CUR_SECTION, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_main, container, false);
		for (int id : tabIds) {
			view.findViewById(id).setOnClickListener(this);
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After a restore the child fragment manager brings the sections back.
		if (getChildFragmentManager().findFragmentByTag(tags[0]) == null) {
			Fragment courses = new CoursesFragment();
			Fragment exam = new ExamCategoryFragment();
			// The exam section is added hidden, so only courses is visible until showSection runs.
			getChildFragmentManager().beginTransaction()
					.add(R.id.shell_main_section, courses, tags[0])
					.add(R.id.shell_main_section, exam, tags[1])
					.hide(exam).commit();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The sections' views exist from here on; their menus need them.
		if (current == -1) {
			// current is -1 on a first start and after onDestroyView, so the menu is created once
			// per view; a stop and start with the view kept leaves it alone.
			showSection(selected);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// selected is saved, not current, since current is -1 once the view is gone.
		outState.putInt(CUR_SECTION, selected);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the visible section's menu and marks none shown, so the next onStart creates it
		// again.
		if (current != -1) {
			((CallBack) getChildFragmentManager().findFragmentByTag(tags[current])).destroyMenu(titleBar);
			current = -1;
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < tabIds.length; i++) {
			if (tabIds[i] == v.getId()) {
				showSection(i);
				return;
			}
		}
	}

	/**
	 * Shows section index, hides the other one and moves the title-bar menu to it.
	 */
	private void showSection(int index) {
		FragmentManager fragmentManager = getChildFragmentManager();
		// The add transaction from onActivityCreated may still be pending; running it first lets
		// findFragmentByTag below find both sections.
		fragmentManager.executePendingTransactions();
		if (current == index) {
			return;
		}
		if (current != -1) {
			((CallBack) fragmentManager.findFragmentByTag(tags[current])).destroyMenu(titleBar);
		}
		selected = index;
		current = index;
		// 1 - index picks the other section, which holds only for exactly two tabs.
		fragmentManager.beginTransaction()
				.hide(fragmentManager.findFragmentByTag(tags[1 - index]))
				.show(fragmentManager.findFragmentByTag(tags[index])).commit();
		// Tabs are marked first; the new section's menu is created last, after its show
		// transaction is committed.
		for (int i = 0; i < tabIds.length; i++) {
			getView().findViewById(tabIds[i]).setSelected(i == index);
		}
		((CallBack) fragmentManager.findFragmentByTag(tags[index])).createMenu(titleBar);
	}
}
