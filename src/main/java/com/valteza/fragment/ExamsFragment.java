/*
 * Lists the exam papers of one category in pages of 20 and opens ExamFragment in a
 * ContainerActivity for the tapped paper. onCreate requests page 1 at once, and updateView draws
 * only after onActivityCreated has set createView; whichever of the two comes last does the
 * drawing. Paging is tracked by the page field and by comparing dataCount with the number of rows
 * held. An empty first page swaps the list for a hint view, and emptyShown records the swap so
 * that a later non-empty load puts the list back.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.valteza.activity.ContainerActivity;
import com.valteza.api.bean.exam.ExamItemBean;
import com.valteza.api.bean.exam.ExamListResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractExamService;

import java.util.concurrent.Callable;

/**
 * 试卷列表：一个叶子分类下的试卷，分页加载。点击试卷开始考试。
 */
public class ExamsFragment extends ProgressFragment implements
		PullToRefreshBase.OnRefreshListener2<ListView>,
		AdapterView.OnItemClickListener {
	private static final String CATEGORYID = "categoryId";
	private static final int PAGESIZE = 20;
	private TitleBar titleBar;
	private AbstractExamService examService;
	private PullToRefreshListView pullToRefreshListView;
	private ExamListResult examListResult;
	private BaseAdapter myAdapter;
	/**
	 * 已加载的最后一页
	 */
	private int page = 1;
	private boolean createView = false;
	/**
	 * 空列表时内容换成了提示view
	 */
	private boolean emptyShown = false;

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
		examService = AbstractExamService.newInstance(getActivity());
		myAdapter = new BaseAdapter() {
			@Override
			public int getCount() {
				// Reads the shared examListResult directly, so each change to it is followed by
				// notifyDataSetChanged in updateView; zero rows while there is no result.
				return examListResult == null || examListResult.data == null ? 0
						: examListResult.data.size();
			}

			@Override
			public ExamItemBean getItem(int position) {
				return examListResult.data.get(position);
			}

			@Override
			public long getItemId(int position) {
				// The paper id serves as the row id.
				return getItem(position).examinationPaperId;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(
							R.layout.exams_item, parent, false);
				}
				// The info line holds total points, pass mark and a time text that reads as
				// unlimited when answerTime is 0 or below.
				ExamItemBean exam = getItem(position);
				((TextView) convertView.findViewById(R.id.tv_exams_name))
						.setText(exam.name);
				((TextView) convertView.findViewById(R.id.tv_exams_info))
						.setText(getString(R.string.exams_item_info,
								exam.totalPoints, exam.passMark,
								exam.answerTime > 0 ? getString(
										R.string.exams_time_limit,
										exam.answerTime)
										: getString(R.string.exams_time_unlimited)));
				return convertView;
			}
		};
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		pullToRefreshListView = (PullToRefreshListView) inflater.inflate(
				R.layout.exams_list, container, false);
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnItemClickListener(this);
		pullToRefreshListView.setAdapter(myAdapter);
		// A new view hierarchy starts with the list, not the hint view, as its content.
		emptyShown = false;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(pullToRefreshListView);
		if (getActivity() instanceof ContainerActivity) {
			titleBar.setTitle(getString(R.string.exams_title));
		}
		createView = true;
		if (hasData()) {
			updateView();
		}
	}

	private boolean hasData() {
		return examListResult != null && examListResult.resultCode == 0
				&& examListResult.data != null;
	}

	private boolean hasMore() {
		return hasData() && examListResult.dataCount > examListResult.data.size();
	}

	@Override
	public void refresh() {
		super.refresh();
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<ExamListResult>() {
			@Override
			public ExamListResult call() throws Exception {
				ExamListResult result = examService.getExams(getCategoryId(), 1, PAGESIZE);
				// 服务器可达：补交网络异常时未交上的试卷
				if (result != null) {
					examService.autoSubmitExam();
				}
				return result;
			}
		}, new AsyncHelper.UIRunnable<ExamListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ExamListResult t) {
				// page returns to 1 together with the replaced result, so the next more() asks for
				// page 2.
				page = 1;
				examListResult = t;
				updateView();
			}
		});
	}

	private void more() {
		AsyncHelper.getInstance().async(new Callable<ExamListResult>() {
			@Override
			public ExamListResult call() throws Exception {
				// e.g. with pages 1 and 2 held, page is 2 and this requests page 3.
				return examService.getExams(getCategoryId(), page + 1, PAGESIZE);
			}
		}, new AsyncHelper.UIRunnable<ExamListResult>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(ExamListResult t) {
				// 失败时页码不变，下次上拉重新请求同一页
				if (hasData() && t != null && t.resultCode == 0 && t.data != null) {
					// page advances only together with the appended rows, so it always equals the
					// number of pages merged in.
					page++;
					examListResult.data.addAll(t.data);
					// dataCount is refreshed so hasMore compares the latest total with the rows
					// now held; e.g. 45 total with 40 held keeps pull-up on, 45 held turns it off.
					examListResult.dataCount = t.dataCount;
				}
				updateView();
			}
		});
	}

	private void updateView() {
		if (createView) {
			pullToRefreshListView.onRefreshComplete();
			if (hasData()) {
				// The hint view becomes the ProgressFragment content in place of the list; the
				// adapter is still notified below.
				if (examListResult.data.isEmpty()) {
					View view = LayoutInflater.from(getActivity()).inflate(
							R.layout.layout_category_null, null);
					((TextView) view.findViewById(R.id.tv_null_content))
							.setText(R.string.exams_empty);
					setContentView(view);
					emptyShown = true;
				} else if (emptyShown) {
					setContentView(pullToRefreshListView);
					emptyShown = false;
				}
				myAdapter.notifyDataSetChanged();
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
		createView = false;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		refresh();
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up is enabled only while hasMore held at the last update, so no check is made here.
		more();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 列表位置含下拉刷新的头部
		int index = position
				- pullToRefreshListView.getRefreshableView().getHeaderViewsCount();
		// Taps on the header view, or positions beyond the adapter's rows, map outside the adapter
		// range and are ignored.
		if (index < 0 || index >= myAdapter.getCount()) {
			return;
		}
		ExamItemBean exam = (ExamItemBean) myAdapter.getItem(index);
		Intent intent = new Intent(getActivity(), ContainerActivity.class);
		// The fragment class and its Bundle travel to ContainerActivity as the extras className
		// and bundleExtra1.
		intent.putExtra("className", ExamFragment.class.getName());
		// getExam(paperId, paperNum) 发送 refFileData.examinationPaperId
		intent.putExtra("bundleExtra1", ExamFragment.getBundle(
				exam.examinationPaperId, exam.examinationPaperNum, -1));
		startActivity(intent);
	}
}
