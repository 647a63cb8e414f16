/*
 * Runs courseware searches and pages through their results. search checks the search box and
 * resets the state. load sends the request to ResourceService through AsyncHelper and, back on the
 * UI thread, either replaces resourceListResult (page 1) or appends to it. updateView then
 * switches between the list and the not-found view and decides whether pull-up paging is offered.
 * key, page, resourceListResult and searchNo are shared by these steps.
 */
package com.valteza.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.adapter.ChoiceCoursewaresAdapter;
import com.valteza.api.bean.resource.ResourceListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.fragment.CoursewareDetailFragment;
import com.valteza.mlearning.R;
import com.valteza.service.ResourceService;
import com.valteza.service.impl.AbstractResourceService;

import java.util.concurrent.Callable;

/**
 * 课件搜索：搜索框与搜索结果列表（上拉加载下一页，没有结果时显示提示）
 */
public class CoursewareSearchActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
	/**
	 * The courseware sourceType; search sends its fourth argument as that type.
	 */
	private static final int TYPE_COURSEWARE = 1;
	/**
	 * The number of results per request. Paging stops when the loaded count reaches the server's
	 * dataCount, not when a short page comes back.
	 */
	private static final int PAGE_SIZE = 10;

	private ResourceService resourceService;
	private ChoiceCoursewaresAdapter myAdapter;
	private EditText et_search;
	private View progressView;
	private PullToRefreshListView pullToRefreshListView;
	private TextView tv_result;
	private View notFoundView;

	/**
	 * The key searched for; a new search drops the list shown and replaces it.
	 */
	private String key;
	/**
	 * The accumulated results for the current key. It is null before the first answer and right
	 * after a new search starts. The adapter is given this same object.
	 */
	private ResourceListResult resourceListResult;
	/**
	 * The last page loaded successfully. It advances only when an answer arrives, so a page that
	 * failed is requested again by the next pull-up.
	 */
	private int page = 1;
	/**
	 * Counts the searches, so an answer to an older search is dropped.
	 */
	private int searchNo = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_search);
		((TitleBar) getSystemService("titlebar_service")).setTitle(getString(R.string.course_search_title));
		resourceService = AbstractResourceService.newInstance(this);
		myAdapter = new ChoiceCoursewaresAdapter(this, true);

		et_search = (EditText) findViewById(R.id.course_et_search);
		findViewById(R.id.course_btn_search).setOnClickListener(this);
		progressView = findViewById(R.id.course_pb_search);
		FrameLayout resultFrame = (FrameLayout) findViewById(R.id.course_fl_search_result);
		LayoutInflater inflater = LayoutInflater.from(this);

		// Inflated against resultFrame so that it gets the frame's layout params, but not attached
		// here; it is added explicitly further down.
		pullToRefreshListView = (PullToRefreshListView) inflater.inflate(R.layout.listview_choicebooks, resultFrame, false);
		View headerView = inflater.inflate(R.layout.search_fragment_top, null);
		headerView.findViewById(R.id.llyt_search_result).setVisibility(View.VISIBLE);
		((TextView) headerView.findViewById(R.id.tv_search_result_book)).setText(R.string.search_result);
		tv_result = (TextView) headerView.findViewById(R.id.tv_search_result);
		tv_result.setVisibility(View.VISIBLE);
		// Passing false for isSelectable keeps the result-count header from being clicked. The
		// header still takes list position 0, which onItemClick subtracts.
		pullToRefreshListView.getRefreshableView().addHeaderView(headerView, null, false);
		// Pull-up is switched on only by updateView, and only when more results remain.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnItemClickListener(this);
		pullToRefreshListView.setAdapter(myAdapter);
		pullToRefreshListView.setVisibility(View.GONE);
		resultFrame.addView(pullToRefreshListView);

		notFoundView = inflater.inflate(R.layout.layout_search_data_null, resultFrame, false);
		TextView tv_null = (TextView) notFoundView.findViewById(R.id.tv_book_search_null);
		tv_null.setText(Html.fromHtml(getString(R.string.course_search_not_found)));
		tv_null.setOnClickListener(this);
		notFoundView.setVisibility(View.GONE);
		resultFrame.addView(notFoundView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.course_btn_search:
			search();
			break;
		case R.id.tv_book_search_null:
			// Back to the course centre that opened the search.
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a new search with the text of the search box.
	 */
	private void search() {
		String text = et_search.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(this, R.string.course_search_empty_key, Toast.LENGTH_SHORT).show();
			return;
		}
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(et_search.getWindowToken(), 0);
		key = text;
		// Clearing the old result makes load hide the old list and show the progress view while
		// the new key loads.
		resourceListResult = null;
		load(true);
	}

	/**
	 * Loads page 1 of key (first) or the page after the last one loaded.
	 */
	private void load(final boolean first) {
		// A pull-up with nothing loaded, for example after a failed first page, has no page to
		// follow, so it only ends the refresh animation.
		if (!first && resourceListResult == null) {
			pullToRefreshListView.onRefreshComplete();
			return;
		}
		// The key and page are captured now, so a new search started before this answer arrives
		// cannot change what this request asks for.
		final String searchKey = key;
		final int searchPage = first ? 1 : page + 1;
		// A first-page load starts a new generation; a next-page load keeps the current one.
		// Example: a search gets no 1, a pull-up also uses 1, and a new search gets no 2. When the
		// pull-up's answer arrives late it is ignored, because 1 != 2.
		final int no = first ? ++searchNo : searchNo;
		// Only a fresh search blanks the screen. A pull-down refresh of results already shown
		// keeps the list on screen and uses the pull animation instead.
		if (first && resourceListResult == null) {
			pullToRefreshListView.setVisibility(View.GONE);
			notFoundView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
		}
		AsyncHelper.getInstance().async(new Callable<ResourceListResult>() {
			@Override
			public ResourceListResult call() throws Exception {
				return resourceService.search(searchKey, searchPage, PAGE_SIZE, TYPE_COURSEWARE);
			}
		}, new AsyncHelper.UIRunnable<ResourceListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ResourceListResult t) {
				// A dropped answer leaves the progress view and the refresh animation to the newer
				// request, which clears them when its own answer arrives.
				if (no != searchNo) {
					return;
				}
				progressView.setVisibility(View.GONE);
				pullToRefreshListView.onRefreshComplete();
				// A null answer, a non-zero resultCode or missing data all show the network-error
				// toast and leave the current list and page as they were.
				if (t == null || t.resultCode != 0 || t.data == null) {
					Toast.makeText(CoursewareSearchActivity.this, R.string.user_network_error, Toast.LENGTH_SHORT).show();
					return;
				}
				if (first) {
					page = 1;
					// A page-1 answer replaces the whole list. This is how both a pull-down
					// refresh and a new key reset paging.
					resourceListResult = t;
				} else {
					page++;
					// Appends into the list from the first answer; dataCount takes the newest
					// total the server reports.
					resourceListResult.data.addAll(t.data);
					resourceListResult.dataCount = t.dataCount;
				}
				updateView();
			}
		});
	}

	private void updateView() {
		// An empty first page shows the not-found view, and clicking its text finishes the
		// activity.
		boolean found = !resourceListResult.data.isEmpty();
		notFoundView.setVisibility(found ? View.GONE : View.VISIBLE);
		pullToRefreshListView.setVisibility(found ? View.VISIBLE : View.GONE);
		tv_result.setText(Html.fromHtml(getString(R.string.course_search_count, resourceListResult.dataCount)));
		myAdapter.setResourceListResult(resourceListResult);
		myAdapter.notifyDataSetChanged();
		// Pull-up stays available while the server total exceeds what is loaded. With dataCount 23
		// and 20 loaded the mode is BOTH; once page 3 brings the count to 23 it falls back to
		// PULL_FROM_START.
		pullToRefreshListView.setMode(resourceListResult.dataCount > resourceListResult.data.size()
				? PullToRefreshBase.Mode.BOTH : PullToRefreshBase.Mode.PULL_FROM_START);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		load(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		load(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions include the header view, so position 1 is result 0. The bounds check
		// skips the header and anything beyond the adapter.
		int index = position - pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
		if (index >= 0 && index < myAdapter.getCount()) {
			// The detail opens in ContainerActivity with a title and a home button that leads back
			// to MainActivity.
			Intent intent = new Intent(this, ContainerActivity.class);
			intent.putExtra("className", CoursewareDetailFragment.class.getName());
			intent.putExtra("showHomeBtn", true);
			intent.putExtra("title", getString(R.string.courseware_detail));
			Bundle mBundle = new Bundle();
			// The adapter's item id is handed to the detail fragment as the int argument
			// coursewareId.
			mBundle.putInt("coursewareId", (int) myAdapter.getItemId(index));
			intent.putExtra("bundleExtra1", mBundle);
			startActivity(intent);
		}
	}
}
