/*
 * Shows one level of the exam category tree in a pull-to-refresh list and navigates deeper when a
 * row is tapped. refresh() loads the categories for the category id in the arguments (0 if there
 * are none) and hands the result to updateView(), which fills the shared adapter only once the
 * view exists. Tapping a leaf category opens its exam list, and tapping any other category opens
 * another instance of this fragment for that child, so the tree is walked one screen per level. It
 * also serves as a main-screen page through createMenu, which sets the title and the sliding
 * menu's touch mode.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valteza.activity.ContainerActivity;
import com.valteza.activity.MainActivity;
import com.valteza.adapter.CategoryExamsAdapter;
import com.valteza.api.bean.resource.CategoryBean;
import com.valteza.api.bean.resource.CategoryListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractExamService;

import java.util.concurrent.Callable;

/**
 * 参加考试
 * 
 */
public class ExamCategoryFragment extends ProgressFragment implements
		MainFragment.CallBack, View.OnClickListener,
		PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener {
	private static final String CATEGORYID = "categoryId";
	private TitleBar titleBar;
	/**
	 * Used both to load categories and to log category clicks.
	 */
	private AbstractExamService abstractExamService;
	private View contentView;
	/**
	 * Created in onCreate, before any view exists, so the same adapter survives view recreation
	 * and receives each loaded result.
	 */
	private CategoryExamsAdapter myAdapter;
	private CategoryListResult examCategoryListResult;
	private PullToRefreshListView pullToRefreshListView;

	/**
	 * 创建实例对象 通过{@link Fragment#setArguments(Bundle)}设置数据，
	 * 这种机制使得数据在fragment销毁重建时得以保存。 推荐的方式是：每个fragment提供一个构造函数，
	 * 这个构造函数接收数据生成一个{@link Bundle}设置到所创建fragment的argument中。
	 */
	public static Fragment newFragment(int categoryId) {
		ExamCategoryFragment categoryFragment = new ExamCategoryFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(CATEGORYID, categoryId);
		categoryFragment.setArguments(bundle);
		return categoryFragment;
	}

	/**
	 * 通过newFragment创建实例时设置参数会作为Argument保存到fragment中。通过此方法生成相应的Bundle，
	 * 使以同样的机制启动Activity或其它Fragment。
	 */
	public static Bundle getBundle(int categoryId) {
		Bundle bundle = new Bundle();
		bundle.putInt(CATEGORYID, categoryId);
		return bundle;
	}

	private int getCategoryId() {
		return getArguments() != null ? getArguments().getInt(CATEGORYID, 0)
				: 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar) getActivity()
				.getSystemService("titlebar_service");
		abstractExamService = AbstractExamService.newInstance(getActivity());
		myAdapter = new CategoryExamsAdapter(getActivity());
		
		// Loading starts as soon as the fragment is created; the result is only stored until
		// onActivityCreated sets createView.
		refresh();
	}

	/**
	 * 创建子view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.listview_examscategory,
				container, false);
		pullToRefreshListView = (PullToRefreshListView) contentView
				.findViewById(com.valteza.api.R.id.listView);
		pullToRefreshListView.setOnRefreshListener(this);
		// Only pull-down is enabled, so onPullUpToRefresh is never triggered and stays empty.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setAdapter(myAdapter);
		pullToRefreshListView.setOnItemClickListener(this);
		// The returned view is the superclass's progress container; contentView is placed into it
		// in onActivityCreated.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Activity创建完成后,绑定view
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 设置contentView
		setContentView(contentView);
		if (getActivity() instanceof ContainerActivity) {
			titleBar.setTitle(getString(R.string.exam));
		}
		// 更新创建是否成功标志
		createView = true;
	}

	/**
	 * 标志创建子view是否成功
	 */
	private boolean createView = false;

	/**
	 * 判断是否有数据
	 */
	private boolean hasData() {
		return examCategoryListResult != null;
	}

	public void refresh() {
		super.refresh();
		// 当Activity.OnCreateView()已经完成，没有数据的情况，
		// 设置界面内容为空，同时 展现progress。
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<CategoryListResult>() {
			@Override
			public CategoryListResult call() throws Exception {
				// The first argument comes from the arguments, defaulting to 0 when there are
				// none.
				return abstractExamService.getCategorys(getCategoryId(), 1);
			}
		}, new AsyncHelper.UIRunnable<CategoryListResult>() {

			@Override
			public void onPreExecute() {

			}

			@Override
			public void run(CategoryListResult t) {
				examCategoryListResult = t;
				updateView();
			};
		});
	}

	/**
	 * 通知内容View，更新数据
	 */
	private void updateView() {
		if (createView) {
			// Ends the pull-to-refresh animation before the data check, so the spinner stops on
			// failure as well as on success.
			pullToRefreshListView.onRefreshComplete();
			if (hasData()) {
				myAdapter.setCategoryList(examCategoryListResult);
				myAdapter.notifyDataSetChanged();
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}

	/**
	 * 点击控件时通知fragment处理事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	/**
	 * fragment销毁view时，重置创建标志
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Reset so results arriving while no view exists are stored without touching the destroyed
		// list.
		createView = false;
	}

	/**
	 * 由MainFragment调用此方法时，设置菜单内容
	 */
	@Override
	public void createMenu(TitleBar titleBar) {
		titleBar.setTitle(getString(R.string.exam));
		// Assumes this page sits in a MainActivity; the sliding menu may be null and is then left
		// alone.
		SlidingMenu slidingMenu = ((MainActivity) getActivity())
				.getSlidingMenu();
		if (slidingMenu != null) {
			slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	/**
	 * main_fragment删除时调用
	 */
	@Override
	public void destroyMenu(TitleBar titleBar) {
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	}

	/**
	 * ListView Item点击
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The clicked position is shifted down by one before the adapter lookup, and a null bean
		// is handled below. The click is logged first, with an empty name when there is no bean.
		CategoryBean categoryBean = myAdapter.getItem(position - 1);
		abstractExamService
				.saveUserOperate(
						"EVALUATING_CLICK_CLASSIFY",
						categoryBean == null ? "" : categoryBean.name);
		if (categoryBean == null) {
			return;
		}
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		// Only isLeaf == 1 opens the exam list; every other value is treated as a branch and opens
		// this fragment again for the child id.
		if (categoryBean.isLeaf == 1) {
			intent.putExtra("className", ExamsFragment.class.getName());
			intent.putExtra("bundleExtra1",
					ExamsFragment.getBundle(categoryBean.id));
		} else {
			intent.putExtra("className", ExamCategoryFragment.class.getName());
			intent.putExtra("bundleExtra1", getBundle(categoryBean.id));
		}
		startActivity(intent);
	}
}
