/*
 * Shows the ranking for one exam paper in a pull-to-refresh list, loaded 20 rows per page from the
 * exam service. onCreate starts the page-1 request before any view exists, so the answer may come
 * before or after onActivityCreated. The createView flag and the hasData check there let
 * updateView draw the result whichever comes second. Pulling down reloads page 1 and replaces the
 * held result. Pulling up, offered only while currentPage is below totalPage, fetches the next
 * page and merges it into the same result object, which the adapter is handed on every update.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.activity.ContainerActivity;
import com.valteza.adapter.ResultRankingAdapter;
import com.valteza.api.bean.exam.ResultRankListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractExamService;

import java.util.concurrent.Callable;

/**
 * 成绩排名：一次考试的排名，分页加载。
 */
public class ExamResultRankingFragment extends ProgressFragment implements
		PullToRefreshBase.OnRefreshListener2<ListView> {
	private static final String PAPERID = "paperId";
	private static final String PAPERNUM = "paperNum";
	private static final String COUNTER = "counter";
	private static final int PAGESIZE = 20;
	private TitleBar titleBar;
	private AbstractExamService examService;
	private PullToRefreshListView pullToRefreshListView;
	private ResultRankingAdapter myAdapter;
	private ResultRankListResult resultRankListResult;
	private boolean createView = false;

	/**
	 * Builds the arguments read back by getPaperId, getPaperNum and getCounter; all three are sent
	 * with every ranking request.
	 */
	public static Bundle getBundle(int paperId, int paperNum, int counter) {
		Bundle bundle = new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(COUNTER, counter);
		return bundle;
	}

	private int getPaperId() {
		return getArguments() != null ? getArguments().getInt(PAPERID, 0) : 0;
	}

	private int getPaperNum() {
		return getArguments() != null ? getArguments().getInt(PAPERNUM, 0) : 0;
	}

	private int getCounter() {
		// Defaults to -1 when absent, unlike the paper id and number, which default to 0.
		return getArguments() != null ? getArguments().getInt(COUNTER, -1) : -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar) getActivity()
				.getSystemService("titlebar_service");
		examService = AbstractExamService.newInstance(getActivity());
		myAdapter = new ResultRankingAdapter(getActivity());
		// Loading starts here; if the answer arrives before the view exists, run() only stores it
		// and onActivityCreated draws it.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pullToRefreshListView = (PullToRefreshListView) inflater.inflate(
				R.layout.exams_list, container, false);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setAdapter(myAdapter);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(pullToRefreshListView);
		if (getActivity() instanceof ContainerActivity) {
			titleBar.setTitle(getString(R.string.shell_exam_ranking));
		}
		// Set before the hasData check so a result already stored by the onCreate request is drawn
		// now; a later answer is drawn by run() itself.
		createView = true;
		if (hasData()) {
			updateView();
		}
	}

	private boolean hasData() {
		// A result counts only with resultCode 0 and a non-null data list, so a null result from a
		// failed request fails here too.
		return resultRankListResult != null
				&& resultRankListResult.resultCode == 0
				&& resultRankListResult.data != null;
	}

	private boolean hasMore() {
		return hasData()
				&& resultRankListResult.currentPage < resultRankListResult.totalPage;
	}

	@Override
	public void refresh() {
		super.refresh();
		// The loading state replaces the content only when nothing is shown yet; a pull-down over
		// existing rows keeps them visible while the header spinner runs.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<ResultRankListResult>() {
			@Override
			public ResultRankListResult call() throws Exception {
				return examService.getExamDenseRank(getPaperId(), getPaperNum(),
						getCounter(), 1, PAGESIZE);
			}
		}, new AsyncHelper.UIRunnable<ResultRankListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ResultRankListResult t) {
				// The whole held result is replaced, so rows appended by earlier more() calls are
				// dropped and the paging counters come from the page-1 answer.
				resultRankListResult = t;
				updateView();
			}
		});
	}

	private void more() {
		// The page is fixed here on the UI thread; e.g. with currentPage 2 the request asks for
		// page 3.
		final int page = resultRankListResult.currentPage + 1;
		AsyncHelper.getInstance().async(new Callable<ResultRankListResult>() {
			@Override
			public ResultRankListResult call() throws Exception {
				return examService.getExamDenseRank(getPaperId(), getPaperNum(),
						getCounter(), page, PAGESIZE);
			}
		}, new AsyncHelper.UIRunnable<ResultRankListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ResultRankListResult t) {
				// 失败时不变，下次上拉重新请求同一页
				if (hasData() && t != null && t.resultCode == 0 && t.data != null) {
					// Rows go into the first result's list and the paging counters are copied, so
					// hasMore sees the latest page; e.g. after page 3 of 3, currentPage equals
					// totalPage and pull-up is switched off.
					resultRankListResult.data.addAll(t.data);
					resultRankListResult.currentPage = t.currentPage;
					resultRankListResult.totalPage = t.totalPage;
					resultRankListResult.dataCount = t.dataCount;
				}
				updateView();
			}
		});
	}

	private void updateView() {
		if (createView) {
			// Stops the header or footer spinner on every answer, successful or not.
			pullToRefreshListView.onRefreshComplete();
			if (hasData()) {
				myAdapter.setResultRankListResult(resultRankListResult);
				myAdapter.notifyDataSetChanged();
				// BOTH enables pull-up only while hasMore holds.
				pullToRefreshListView
						.setMode(hasMore() ? PullToRefreshBase.Mode.BOTH
								: PullToRefreshBase.Mode.PULL_FROM_START);
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so requests answering after the view is gone only store their result.
		createView = false;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		if (hasMore()) {
			more();
		} else {
			// No request at the last page, but the footer spinner started by the pull still has to
			// be stopped.
			pullToRefreshListView.onRefreshComplete();
		}
	}
}
