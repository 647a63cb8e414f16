/*
 * Shows the root-level courseware categories and, after a tap, the coursewares of one category,
 * all in the same pull-to-refresh list. The field category picks the mode: null means the category
 * list with categoryAdapter; otherwise it is the courseware list with coursewareAdapter and a back
 * bar. refresh loads whatever the current mode needs and more appends the next courseware page;
 * both hand their result to updateView on the UI thread. Loading starts in onCreate, before any
 * view exists, so updateView does nothing until onActivityCreated sets createView and draws any
 * data that has already arrived.
 */
package com.valteza.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valteza.adapter.ChoiceCoursewaresAdapter;
import com.valteza.api.bean.resource.CategoryBean;
import com.valteza.api.bean.resource.CategoryListResult;
import com.valteza.api.bean.resource.ResourceListResult;
import com.valteza.callback.CourseCallBack;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.ResourceService;
import com.valteza.service.impl.AbstractResourceService;

import java.util.concurrent.Callable;

/**
 * 课件分类（课程中心的第二个标签页）：先列出分类，点击分类后列出该分类的课件
 */
public class BrowseCoursewareFragment extends ProgressFragment
		implements AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {
	/**
	 * The courseware sourceType. getCategorys sends its arguments as (parentId, type), getResources
	 * as (categoryId, page, size, type).
	 */
	private static final int TYPE_COURSEWARE = 1;
	/**
	 * Parent id passed to getCategorys to ask for the top level of categories.
	 */
	private static final int ROOT_CATEGORY = 0;
	private static final int PAGE_SIZE = 10;

	private ResourceService resourceService;
	private CategoryAdapter categoryAdapter;
	private ChoiceCoursewaresAdapter coursewareAdapter;
	private View contentView;
	private TextView backView;
	private TextView emptyView;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * Last good category answer. It is kept while a category is open, so going back shows it
	 * without a new request.
	 */
	private CategoryListResult categoryListResult;
	/**
	 * The category whose coursewares are listed; null while the categories are listed.
	 */
	private CategoryBean category;
	/**
	 * Coursewares of the open category, holding every page loaded so far; it is cleared whenever
	 * the category changes.
	 */
	private ResourceListResult resourceListResult;
	/**
	 * Last courseware page appended to resourceListResult; more asks for page + 1.
	 */
	private int page = 1;
	/**
	 * True between onActivityCreated and onDestroyView; updateView and refresh touch views only
	 * while it holds.
	 */
	private boolean createView = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resourceService = AbstractResourceService.newInstance(getActivity());
		categoryAdapter = new CategoryAdapter(getActivity());
		coursewareAdapter = new ChoiceCoursewaresAdapter(getActivity(), false);
		// Starts the first load before the views exist; the answer is held and shown by
		// onActivityCreated.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.course_list, container, false);
		backView = (TextView) contentView.findViewById(R.id.course_tv_category_back);
		backView.setOnClickListener(this);
		emptyView = (TextView) contentView.findViewById(R.id.course_tv_list_empty);
		pullToRefreshListView = (PullToRefreshListView) contentView.findViewById(R.id.listView);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnItemClickListener(this);
		// Gives the list the adapter of the current mode, which matters when the view is rebuilt
		// while a category is open.
		showMode();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		createView = true;
		if (hasData()) {
			updateView();
		}
	}

	/**
	 * Puts the adapter and the back bar of the current mode on the views.
	 */
	private void showMode() {
		if (category == null) {
			backView.setVisibility(View.GONE);
			pullToRefreshListView.setAdapter(categoryAdapter);
		} else {
			backView.setText(getString(R.string.course_back_to_category, category.name));
			backView.setVisibility(View.VISIBLE);
			pullToRefreshListView.setAdapter(coursewareAdapter);
		}
	}

	private boolean hasData() {
		// Checks only the result of the current mode: with a category open, a loaded category list
		// does not count.
		return category == null ? categoryListResult != null : resourceListResult != null;
	}

	private boolean hasMore() {
		// Only the courseware mode pages. Example: dataCount 25 with 20 rows loaded gives true, so
		// updateView allows pulling up for page 3.
		return category != null && resourceListResult != null && resourceListResult.dataCount > resourceListResult.data.size();
	}

	@Override
	public void refresh() {
		super.refresh();
		// With data already on screen, a pull refresh keeps the old list visible; only a first or
		// failed load switches the content away while waiting.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		// The category at call time is captured so the answers below can tell whether the user has
		// since moved on.
		final CategoryBean requested = category;
		if (requested == null) {
			AsyncHelper.getInstance().async(new Callable<CategoryListResult>() {
				@Override
				public CategoryListResult call() throws Exception {
					return resourceService.getCategorys(ROOT_CATEGORY, TYPE_COURSEWARE);
				}
			}, new AsyncHelper.UIRunnable<CategoryListResult>() {
				@Override
				public void onPreExecute() {
				}

				@Override
				public void run(CategoryListResult t) {
					// A failed answer (null, non-zero resultCode or no data) becomes null, which
					// updateView shows as a network error.
					categoryListResult = t != null && t.resultCode == 0 && t.data != null ? t : null;
					// The answer is stored in any mode but drawn only while the category list is
					// still the one shown.
					if (category == null) {
						updateView();
					}
				}
			});
		} else {
			AsyncHelper.getInstance().async(new Callable<ResourceListResult>() {
				@Override
				public ResourceListResult call() throws Exception {
					return resourceService.getResources(requested.id, 1, PAGE_SIZE, TYPE_COURSEWARE);
				}
			}, new AsyncHelper.UIRunnable<ResourceListResult>() {
				@Override
				public void onPreExecute() {
				}

				@Override
				public void run(ResourceListResult t) {
					// An answer for a category that is no longer shown is dropped.
					if (requested == category) {
						// A fresh first page restarts paging, even if more pages were appended
						// before.
						page = 1;
						resourceListResult = t != null && t.resultCode == 0 && t.data != null ? t : null;
						updateView();
					}
				}
			});
		}
	}

	private void more() {
		final CategoryBean requested = category;
		// There is nothing to extend, but updateView still runs so onRefreshComplete ends the
		// pull-up spinner.
		if (requested == null || resourceListResult == null) {
			updateView();
			return;
		}
		AsyncHelper.getInstance().async(new Callable<ResourceListResult>() {
			@Override
			public ResourceListResult call() throws Exception {
				return resourceService.getResources(requested.id, page + 1, PAGE_SIZE, TYPE_COURSEWARE);
			}
		}, new AsyncHelper.UIRunnable<ResourceListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ResourceListResult t) {
				// A page for a category the user has left is dropped, so it never mixes into
				// another category's rows.
				if (requested != category) {
					return;
				}
				// On failure page stays the same, so the next pull-up asks for the same page
				// again; dataCount is taken from the newest answer.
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
		// Called on every path so any pull spinner stops, whether or not the load worked.
		pullToRefreshListView.onRefreshComplete();
		if (hasData()) {
			boolean empty;
			if (category == null) {
				categoryAdapter.categoryListResult = categoryListResult;
				categoryAdapter.notifyDataSetChanged();
				// Non-null here because hasData passed, and refresh keeps only results whose data
				// is non-null.
				empty = categoryListResult.data.isEmpty();
				emptyView.setText(R.string.course_no_category);
			} else {
				coursewareAdapter.setResourceListResult(resourceListResult);
				coursewareAdapter.notifyDataSetChanged();
				empty = resourceListResult.data.isEmpty();
				emptyView.setText(R.string.course_no_courseware);
			}
			emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
			// Pull-up is enabled only while the server reports more rows than are held.
			pullToRefreshListView.setMode(hasMore() ? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
			setContentEmpty(false);
			setContentShown(true);
		} else {
			setContentEmpty(true);
			setNetworkError(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.course_tv_category_back) {
			// Leaving a category drops its coursewares, so opening a category always loads again
			// from page 1.
			category = null;
			resourceListResult = null;
			showMode();
			// The category list kept from before is shown at once; it is reloaded only if it never
			// loaded or failed.
			if (hasData()) {
				updateView();
			} else {
				refresh();
			}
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
		// List positions count any header views of the list, so those are subtracted. Example:
		// with one header, a tap at position 3 is row 2 of the adapter.
		int index = position - pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
		if (category == null) {
			if (index >= 0 && index < categoryAdapter.getCount()) {
				// The old courseware result is cleared before refresh so hasData is false and the
				// loading state shows instead of another category's rows.
				category = categoryAdapter.getItem(index);
				resourceListResult = null;
				emptyView.setVisibility(View.GONE);
				showMode();
				refresh();
			}
		} else if (index >= 0 && index < coursewareAdapter.getCount()) {
			((CourseCallBack.OpenDetail) getParentFragment()).onpenDetail((int) coursewareAdapter.getItemId(index));
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Answers arriving after this are stored but not drawn until the view is created again.
		createView = false;
	}

	/**
	 * Rows of the category list: picture, name and memo.
	 */
	private static class CategoryAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.courseware).showImageOnFail(R.drawable.courseware)
				.cacheInMemory(true).cacheOnDisc(true).build();
		private CategoryListResult categoryListResult;

		CategoryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Reports zero rows while nothing is loaded, so getItem is reached only for an index
			// below this count.
			return categoryListResult != null && categoryListResult.data != null ? categoryListResult.data.size() : 0;
		}

		@Override
		public CategoryBean getItem(int position) {
			return categoryListResult.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the category id, not the position.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.course_category_item, parent, false);
			}
			CategoryBean bean = getItem(position);
			ImageLoader.getInstance().displayImage(bean.imgUrl,
					(ImageView) convertView.findViewById(R.id.course_iv_category_icon), options);
			((TextView) convertView.findViewById(R.id.course_tv_category_name)).setText(bean.name);
			TextView memo = (TextView) convertView.findViewById(R.id.course_tv_category_memo);
			memo.setText(bean.memo);
			// Rows are reused through convertView, so the memo's visibility is set on every bind,
			// not only when a memo exists.
			memo.setVisibility(bean.memo == null || bean.memo.length() == 0 ? View.GONE : View.VISIBLE);
			return convertView;
		}
	}
}
