/*
 * Answer-sheet screen for one exam: the topic numbers in a grid grouped by topic type, with
 * answered and unanswered topics drawn differently. refresh loads the AnswerRecord for the answer
 * batch off the UI thread. The grid and title are filled only once both the exam info from the
 * arguments and the record exist and the views have been created. Tapping a number or the submit
 * button sets RESULT_OK with SUBMIT and TOPICNO extras and finishes the activity.
 */
package com.valteza.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.valteza.activity.ContainerActivity;
import com.valteza.api.bean.exam.ExamItemBean;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.bean.exam.AnswerRecord;
import com.valteza.service.impl.AbstractExamService;

import java.util.concurrent.Callable;

/**
 * 答题卡：按题型分组显示题号，区分已答和未答。点题号回到该题，点交卷则交卷。
 * 结果由 {@link #getSubmit(Intent)} 和 {@link #getTopicNo(Intent)} 读取。
 */
public class AnswerSheetFragment extends ProgressFragment {
	/**
	 * Argument and result-extra keys; getBundle, getSubmit and getTopicNo must use the same ones.
	 */
	private static final String INFO = "info";
	private static final String ANSWERBATCHES = "answerbatches";
	private static final String SUBMIT = "submit";
	private static final String TOPICNO = "topicNo";
	private TitleBar titleBar;
	private AbstractExamService examService;
	private AnswerRecord answerRecord;
	private View contentView;
	private StickyGridHeadersGridView gridView;
	private boolean createView = false;

	/**
	 * Builds the fragment arguments read back by getInfo and getAnswerbatches.
	 */
	static Bundle getBundle(ExamItemBean info, int answerbatches) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(INFO, info);
		bundle.putInt(ANSWERBATCHES, answerbatches);
		return bundle;
	}

	static boolean getSubmit(Intent data) {
		return data.getBooleanExtra(SUBMIT, false);
	}

	/**
	 * 1开始的题号
	 */
	static int getTopicNo(Intent data) {
		// Missing extras give topic 1.
		return data.getIntExtra(TOPICNO, 1);
	}

	private ExamItemBean getInfo() {
		return getArguments() == null ? null : (ExamItemBean) getArguments()
				.getSerializable(INFO);
	}

	private int getAnswerbatches() {
		// -1 is passed on to getAnswerRecord when the argument is missing.
		return getArguments() == null ? -1 : getArguments().getInt(
				ANSWERBATCHES, -1);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requesting the title bar here makes BaseFragmentActivity build and show it before the
		// content is set.
		titleBar = (TitleBar) getActivity()
				.getSystemService("titlebar_service");
		examService = AbstractExamService.newInstance(getActivity());
		// Runs before onCreateView, so the ProgressFragment state is set before any view exists.
		refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The sheet layout is inflated here but only handed to setContentView in
		// onActivityCreated; the returned view is the ProgressFragment root.
		contentView = inflater.inflate(R.layout.exam_answersheet_submit,
				container, false);
		gridView = (StickyGridHeadersGridView) contentView
				.findViewById(com.valteza.api.R.id.gridview);
		gridView.setAdapter(new MyAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions are 0-based, so tapping the first cell returns topic number 1.
				setResultAndFinish(new Intent().putExtra(SUBMIT, false).putExtra(TOPICNO,
						position + 1));
			}
		});
		contentView.findViewById(R.id.btn_exams_sheet_submit)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setResultAndFinish(new Intent().putExtra(SUBMIT, true));
					}
				});
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private void setResultAndFinish(Intent data) {
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		// The title is set only inside ContainerActivity.
		if (getActivity() instanceof ContainerActivity) {
			titleBar.setTitle(getString(R.string.shell_answer_sheet));
		}
		// From here updateView may touch the views; a load that finished earlier is shown now.
		createView = true;
		if (hasData()) {
			updateView();
		}
	}

	private boolean hasData() {
		return getInfo() != null && answerRecord != null;
	}

	@Override
	public void refresh() {
		super.refresh();
		// When views exist but data does not, empty plus not shown leaves only the progress
		// indicator visible during the reload.
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
		// The load always runs, even if data is already present, and its result replaces
		// answerRecord.
		AsyncHelper.getInstance().async(new Callable<AnswerRecord>() {
			@Override
			public AnswerRecord call() throws Exception {
				return examService.getAnswerRecord(getAnswerbatches());
			}
		}, new AsyncHelper.UIRunnable<AnswerRecord>() {
			@Override
			public void onPreExecute() {
			}

			@Override
			public void run(AnswerRecord t) {
				// A result that arrives while no view exists is stored and shown by the next
				// onActivityCreated.
				answerRecord = t;
				updateView();
			}
		});
	}

	private void updateView() {
		if (createView) {
			if (hasData()) {
				((TextView) contentView.findViewById(R.id.tv_title))
						.setText(getInfo().name);
				// 新的adapter：数据先空后有时，表头不会随notifyDataSetChanged生成
				gridView.setAdapter(new MyAdapter());
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				// A null record, or missing exam info, shows the network-error view, which calls
				// refresh() when tapped.
				setNetworkError(true);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops updateView from using views that are gone.
		createView = false;
	}

	class MyAdapter extends BaseAdapter implements
			StickyGridHeadersSimpleAdapter {
		LayoutInflater mInflater = LayoutInflater.from(getActivity());

		@Override
		public int getCount() {
			ExamItemBean info = getInfo();
			// The count stays 0 until the record arrives, so getView never reads a null
			// answerRecord.
			return answerRecord == null || info == null || info.data == null ? 0
					: info.data.size();
		}

		@Override
		public ExamItemBean.Topic getItem(int position) {
			return getInfo().data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.answersheet_item,
						parent, false);
			}
			TextView tv_title = (TextView) convertView;
			tv_title.setText(String.valueOf(position + 1));
			// Answers are looked up by topic id, not by grid position.
			String answer = answerRecord.get(getItem(position).id);
			// 空白答案算未答
			tv_title.setBackgroundResource(answer == null
					|| "".equals(answer.trim()) ? R.drawable.exam_datika3
					: R.drawable.exam_datika1);
			return convertView;
		}

		@Override
		public long getHeaderId(int position) {
			// Grid positions with the same topicType share a section header.
			return getItem(position).topicType;
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.answersheet_type_head,
						null);
			}
			// Types 1, 2 and 3 get the single-choice, multiple-choice and true/false labels; any
			// other type gets an empty header.
			int type = (int) getHeaderId(position);
			((TextView) convertView.findViewById(R.id.tv_title))
					.setText(type == 1 ? "单选题" : type == 2 ? "多选题"
							: type == 3 ? "判断题" : "");
			return convertView;
		}
	}
}
