/*
 * Hosts three child fragments (choice, category and ranking courseware lists) in one container,
 * and switches between them with three tabs placed in the title bar. On first creation all three
 * are added under the tags in tags, and the last two are hidden. After recreation the child
 * fragment manager restores them, and only the saved selected tab is reapplied. Each switch marks
 * one tab selected, hides the other two by tag and records an operation code through the user
 * service. createMenu and destroyMenu attach and detach the tabs and a search button that opens
 * the search activity.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.CoursewareSearchActivity;
import com.valteza.activity.MainActivity;
import com.valteza.callback.CourseCallBack;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractUserService;

public class CoursesFragment extends Fragment implements View.OnClickListener, CourseCallBack.OpenDetail , MainFragment.CallBack{
	private TextView choiceView;
	private TextView categoryView;
	private TextView rangeView;
	
	/**
	 * Index 0 is choice, 1 is category and 2 is ranking. Selection finds the children by these
	 * tags.
	 */
	private String[] tags = { "choice", "category", "range" };
	private AbstractUserService userService;
	
	private View rightMenu;
	private View titleMenu;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userService=AbstractUserService.newInstance(getActivity());
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The tabs and the search view are inflated without a parent because createMenu attaches
		// them to the title bar.
		titleMenu=inflater.inflate(R.layout.course_title_menu, null);
		choiceView=(TextView)titleMenu.findViewById(R.id.tv_choice);
		choiceView.setOnClickListener(this);
		categoryView=(TextView)titleMenu.findViewById(R.id.tv_category);
		categoryView.setOnClickListener(this);
		rangeView=(TextView)titleMenu.findViewById(R.id.tv_range);
		rangeView.setOnClickListener(this);
		rightMenu=inflater.inflate(R.layout.right_menu_search, null);
		return inflater.inflate(R.layout.fragment_courses, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A null state means a fresh start, so the children are added here. Otherwise the manager
		// has already restored them, and adding them again would create duplicates.
		if (savedInstanceState == null) {
			Fragment choiceFragment = new ChoiceCoursewaresFragment();
			Fragment categoryFragment = new BrowseCoursewareFragment();
			Fragment rankingFragment = new RankingCoursewaresFragment();
			getChildFragmentManager().beginTransaction().add(com.valteza.api.R.id.fragment_container,choiceFragment, tags[0]).add(com.valteza.api.R.id.fragment_container, categoryFragment, tags[1]).add(com.valteza.api.R.id.fragment_container, rankingFragment, tags[2]).hide(categoryFragment).hide(rankingFragment)	.commit();
			activiteChoiceButton();
		} else {
			// Falls back to the choice tab when no tab id was saved.
			int curChoice = savedInstanceState.getInt("curChoice", R.id.tv_choice);
			Selection(curChoice);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		View tab;
		// Saves the id of the first selected tab. If none is selected no key is written, and
		// restoring falls back to choice.
		View[] views={choiceView,categoryView,rangeView};
		for(int i=0;i<views.length;i++){
			tab=views[i];
			if(tab.isSelected()){
				outState.putInt("curChoice", tab.getId());
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.coursewares_search:
			startActivity(new Intent(getActivity(),CoursewareSearchActivity.class));
			break;
		default:
			// Any other click comes from one of the three tabs, and the view id picks the child in
			// Selection.
			Selection(v.getId());
			break;
		}
	}
	
	private void Selection(int id) {
		FragmentManager fragmentManager = getChildFragmentManager();
		// Opens one transaction per switch. An unknown id reaches default, and the transaction is
		// never committed.
		FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

		switch (id) {
		case R.id.tv_choice:
			activiteChoiceButton();
			fragmentTransaction.hide(fragmentManager.findFragmentByTag(tags[1]))
					.hide(fragmentManager.findFragmentByTag(tags[2])).show(fragmentManager.findFragmentByTag(tags[0]))
					.commit();
			break;
		case R.id.tv_category:
			activiteCategoryButton();
			fragmentTransaction.hide(fragmentManager.findFragmentByTag(tags[0]))
					.hide(fragmentManager.findFragmentByTag(tags[2])).show(fragmentManager.findFragmentByTag(tags[1]))
					.commit();
			break;
		case R.id.tv_range:
			activiteRangeButton();
			fragmentTransaction.hide(fragmentManager.findFragmentByTag(tags[0]))
					.hide(fragmentManager.findFragmentByTag(tags[1])).show(fragmentManager.findFragmentByTag(tags[2]))
					.commit();
			break;
		default:
			break;
		}
	}

	public void activiteRangeButton() {
		choiceView.setSelected(false);
		categoryView.setSelected(false);
		rangeView.setSelected(true);
		// Each activate method also logs an operation code, so reapplying a tab after recreation
		// logs it again.
		userService.saveUserOperate("COURSEWARE_DIGG");
	}

	public void activiteCategoryButton() {
		choiceView.setSelected(false);
		categoryView.setSelected(true);
		rangeView.setSelected(false);
		userService.saveUserOperate("COURSEWARE_CLASSIFY");
	}

	public void activiteChoiceButton() {
		choiceView.setSelected(true);
		categoryView.setSelected(false);
		rangeView.setSelected(false);
		userService.saveUserOperate("COURSEWARE_CHOICE");
	}

	@Override
	public void onpenDetail(int resourceId) {
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		intent.putExtra("className", CoursewareDetailFragment.class.getName());
		intent.putExtra("showHomeBtn", true);
		intent.putExtra("title", getString(R.string.courseware_detail));
		Bundle bundle = new Bundle();
		bundle.putInt("coursewareId", resourceId);
		intent.putExtra("bundleExtra1", bundle);
		startActivity(intent);
	}
	
	
	@Override
	public void createMenu(final TitleBar titleBar) {
		titleBar.addTitleMenu(titleMenu);
		titleBar.addRightMenu(rightMenu);
		// The search listener is set here, when the menu is attached, rather than in onCreateView.
		rightMenu.findViewById(R.id.coursewares_search).setOnClickListener(this);
		// The cast requires the host to be MainActivity. Full-screen touch mode lets the sliding
		// menu open with a swipe from anywhere above the content.
		final SlidingMenu slidingMenu=((MainActivity)getActivity()).getSlidingMenu();
		if(slidingMenu!=null){
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	@Override
	public void destroyMenu(TitleBar titleBar) {
		titleBar.removeTitleMenu(titleMenu);
		titleBar.removeRightMenu(rightMenu);
	}

}
