/*
 * Shows one paged list of coursewares supplied by load, refreshed by pulling down and extended by
 * pulling up. refresh loads page 1 and replaces the held result, while more appends page + 1; both
 * pass their result to updateView on the UI thread. A successful but empty list swaps the content
 * to nullView, and tapping it reloads. Loading starts in onCreate, so updateView waits until
 * onActivityCreated sets createView before touching any views.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.adapter.ChoiceCoursewaresAdapter;
import com.valteza.api.bean.resource.ResourceListResult;
import com.valteza.callback.CourseCallBack;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.ResourceService;
import com.valteza.service.impl.AbstractResourceService;

import java.util.concurrent.Callable;

/**
 * 精选课件列表（课程中心的第一个标签页）
 */
public class ChoiceCoursewaresFragment extends ProgressFragment
		implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * queryInfo.sourceType of coursewares; getChoiceResources sends its first argument as that type.
	 */
	protected static final int TYPE_COURSEWARE = 1;
	protected static final int PAGE_SIZE = 10;

	protected ResourceService resourceService;
	private ChoiceCoursewaresAdapter myAdapter;
	private PullToRefreshListView pullToRefreshListView;
	private View nullView;
	private View shownView;
	/**
	 * All rows loaded so far. Only a successful first page replaces it; later pages are appended.
	 */
	protected ResourceListResult resourceListResult;
	/**
	 * Last page held; load(page + 1) fetches the next one.
	 */
	protected int page = 1;
	private boolean createView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceService = AbstractResourceService.newInstance(getActivity());
		// isRank is read once here, so a subclass's answer fixes the row style for the fragment's
		// whole life.
		myAdapter = new ChoiceCoursewaresAdapter(getActivity(), isRank());
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		pullToRefreshListView = (PullToRefreshListView) inflater.inflate(R.layout.listview_choicebooks, container, false);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnItemClickListener(this);
		pullToRefreshListView.setAdapter(myAdapter);
		// Inflated without a parent; it becomes the content only through setContentView in
		// updateView when the list is empty.
		nullView = inflater.inflate(R.layout.layout_category_null, null);
		((TextView) nullView.findViewById(R.id.tv_null_content)).setText(R.string.course_no_courseware);
		nullView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// shownView records which view the content holds, so updateView calls setContentView only
		// when switching.
		shownView = pullToRefreshListView;
		setContentView(pullToRefreshListView);
		createView = true;
		if (hasData()) {
			updateView();
		}
	}

	private boolean hasData() {
		return resourceListResult != null;
	}

	protected boolean hasMore() {
		// Example: dataCount 12 with 10 rows held gives true, and pull-up is enabled for page 2.
		return resourceListResult != null && resourceListResult.dataCount > resourceListResult.data.size();
	}

	/**
	 * Whether the rows show their category (the ranking tab).
	 */
	protected boolean isRank() {
		return false;
	}

	/**
	 * Loads one page of the list.
	 */
	protected ResourceListResult load(int page) {
		// Overridable page source; refresh and more both go through it on the background thread.
		return resourceService.getChoiceResources(TYPE_COURSEWARE, page, PAGE_SIZE);
	}

	@Override
	public void refresh() {
		super.refresh();
		// Only a first or failed load hides the content; a pull refresh leaves the list showing.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<ResourceListResult>() {
			@Override
			public ResourceListResult call() throws Exception {
				return load(1);
			}
		}, new AsyncHelper.UIRunnable<ResourceListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ResourceListResult t) {
				page = 1;
				// A failure becomes null, which drops the earlier rows and makes updateView show
				// the network error state.
				resourceListResult = t != null && t.resultCode == 0 && t.data != null ? t : null;
				updateView();
			}
		});
	}

	private void more() {
		if (!hasData()) {
			// Still calls updateView so the pull-up spinner ends.
			updateView();
			return;
		}
		AsyncHelper.getInstance().async(new Callable<ResourceListResult>() {
			@Override
			public ResourceListResult call() throws Exception {
				return load(page + 1);
			}
		}, new AsyncHelper.UIRunnable<ResourceListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ResourceListResult t) {
				// A failed page leaves page unchanged, so the next pull asks for it again.
				if (t != null && t.resultCode == 0 && t.data != null && resourceListResult != null) {
					page++;
					resourceListResult.data.addAll(t.data);
					resourceListResult.dataCount = t.dataCount;
				}
				updateView();
			}
		});
	}

	private void updateView() {
		if (!createView) {
			return;
		}
		pullToRefreshListView.onRefreshComplete();
		if (hasData()) {
			// Successful but empty data shows nullView instead of an empty list.
			View view = resourceListResult.data.isEmpty() ? nullView : pullToRefreshListView;
			if (view != shownView) {
				shownView = view;
				setContentView(view);
			}
			myAdapter.setResourceListResult(resourceListResult);
			myAdapter.notifyDataSetChanged();
			pullToRefreshListView.setMode(hasMore() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			setContentEmpty(false);
			setContentShown(true);
		} else {
			setContentEmpty(true);
			setNetworkError(true);
		}
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		more();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions include header views; subtracting them gives the adapter index, and the range
		// check ignores taps on headers.
		int index = position - pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
		if (index >= 0 && index < myAdapter.getCount()) {
			((CourseCallBack.OpenDetail) getParentFragment()).onpenDetail((int) myAdapter.getItemId(index));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Answers arriving after this are stored but not drawn until views exist again.
		createView = false;
	}
}
