/*
 * Shows an answer sheet for one exam as a grid of numbered question cells, grouped under sticky
 * headers by topic type, and opens the analysis screen for a tapped question. The exam and the
 * user's answers come from the arguments (serialized results, or a stored answer batch) or are
 * fetched by paper id, paper number and counter in refresh(). Fetched or passed answers are turned
 * into an AnswerRecord shared with the adapter, which marks each cell right, wrong or unanswered.
 * The createView flag gates updateView(), so a fetch that finishes before onActivityCreated only
 * stores its data, and onActivityCreated then renders it.
 */
package com.valteza.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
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
import com.valteza.api.bean.exam.ExamRecordResult;
import com.valteza.api.bean.exam.ExamResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.ExamService;
import com.valteza.service.bean.exam.AnswerRecord;
import com.valteza.service.impl.AbstractExamService;

import java.util.concurrent.Callable;

public class ExamAnalysisSheetFragment extends ProgressFragment {
	private static final String EXAM = "exam";
	private static final String PAPERID = "paperId";
	private static final String PAPERNUM = "paperNum";
	private static final String COUNTER = "counter";
	private static final String ANSWERBATCHES = "answerbatches";
	private static final String EXAMRECORD = "examRecord";
	private TitleBar titleBar;
	View contentView;
	ExamService examService;
	ExamResult examResult;
	ExamRecordResult examRecordResult;
	AnswerRecord answerRecord;
	StickyGridHeadersGridView gridView;
	private boolean createView = false;

	/**
	 * Builds the in-memory answer map only from a record result whose resultCode is 0; otherwise
	 * answerRecord is cleared, which makes hasData() false. Answers are keyed by topicManageId,
	 * and a duplicate id keeps the later item's answer because SparseArray.put replaces it. A null
	 * data list yields an empty record, so every cell shows as unanswered rather than the screen
	 * failing.
	 */
	private void initAnswerRecord() {
		if (examRecordResult != null && examRecordResult.resultCode == 0) {
			SparseArray<String> data = new SparseArray<String>();
			if (examRecordResult.data != null) {
				for (ExamRecordResult.Item item : examRecordResult.data) {
					data.put(item.topicManageId, item.answer);
				}
			}
			// The overridden putDB has an empty body, so anything written through it is not
			// persisted by this record.
			answerRecord = new AnswerRecord(data) {
				@Override
				public void putDB(int qusetionId, String value) {
				}
			};
		} else {
			answerRecord = null;
		}
	}

	/**
	 * 创建实例对象 通过{@link Fragment#setArguments(Bundle)}设置数据，
	 * 这种机制使得数据在fragment销毁重建时得以保存。 推荐的方式是：每个fragment提供一个构造函数，
	 * 这个构造函数接收数据生成一个{@link Bundle}设置到所创建fragment的argument中。
	 */
	public static Fragment newFragment(ExamResult examResult,
			ExamRecordResult examRecordResult) {
		ExamAnalysisSheetFragment examAnalysisSheetFragment = new ExamAnalysisSheetFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, examResult);
		bundle.putSerializable(EXAMRECORD, examRecordResult);
		examAnalysisSheetFragment.setArguments(bundle);
		return examAnalysisSheetFragment;
	}

	/**
	 * 通过newFragment创建实例时设置参数会作为Argument保存到fragment中。通过此方法生成相应的Bundle，
	 * 使以同样的机制启动Activity或其它Fragment。
	 */
	public static Bundle getBundle(ExamResult examResult,
			ExamRecordResult examRecordResult) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, examResult);
		bundle.putSerializable(EXAMRECORD, examRecordResult);
		return bundle;
	}

	/**
	 * Creates the fetch-on-open variant: no exam is passed, so onCreate finds no data and calls
	 * refresh() with these three values.
	 */
	public static Fragment newFragment(int paperId, int paperNum, int counter) {
		ExamAnalysisSheetFragment examAnalysisSheetFragment = new ExamAnalysisSheetFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(COUNTER, counter);
		examAnalysisSheetFragment.setArguments(bundle);
		return examAnalysisSheetFragment;
	}

	public static Bundle getBundle(int paperId, int paperNum, int counter) {
		Bundle bundle = new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(COUNTER, counter);
		return bundle;
	}

	/**
	 * Passes the exam together with the id of an answer batch stored locally, which onCreate loads
	 * through the exam service.
	 */
	public static Fragment newFragment(ExamResult examResult, int answerbatches) {
		ExamAnalysisSheetFragment examAnalysisSheetFragment = new ExamAnalysisSheetFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, examResult);
		bundle.putSerializable(ANSWERBATCHES, answerbatches);
		examAnalysisSheetFragment.setArguments(bundle);
		return examAnalysisSheetFragment;
	}

	public static Bundle getBundle(ExamResult examResult, int answerbatches) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, examResult);
		bundle.putSerializable(ANSWERBATCHES, answerbatches);
		return bundle;
	}

	private ExamResult getExam() {
		return (ExamResult) getArguments().getSerializable(EXAM);
	}

	private ExamRecordResult getExamRecord() {
		return (ExamRecordResult) getArguments().getSerializable(EXAMRECORD);
	}

	/**
	 * The ids default to 0 and counter and answer batches to -1 when absent; -1 is what onCreate
	 * and the item click treat as no answer batch.
	 */
	private int getPaperId() {
		return getArguments() != null ? getArguments().getInt(PAPERID, 0) : 0;
	}

	private int getPaperNum() {
		return getArguments() != null ? getArguments().getInt(PAPERNUM, 0) : 0;
	}

	private int getCounter() {
		return getArguments() != null ? getArguments().getInt(COUNTER, -1) : -1;
	}

	private int getAnswerbatches() {
		return getArguments() != null ? getArguments().getInt(ANSWERBATCHES, -1)
				: -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar) getActivity()
				.getSystemService("titlebar_service");
		examService = AbstractExamService.newInstance(getActivity());
		// Answers come first from a stored batch when one was passed, and only if that yields
		// nothing from the serialized record result. A fetch starts only when the exam or the
		// answers are still missing.
		examResult = getExam();
		examRecordResult = getExamRecord();
		//用于查询处理
		if (getAnswerbatches() != -1) {
			answerRecord = examService.getAnswerRecord(getAnswerbatches());
		}
		if (answerRecord == null) {
			initAnswerRecord();
		}
		if (!hasData()) {
			refresh();
		}
	}

	/**
	 * 创建子view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only the inner content is inflated here; the returned view is the progress container
		// from the superclass, and contentView is installed into it later in onActivityCreated.
		contentView = inflater
				.inflate(R.layout.answersheet, container, false);
		gridView=(StickyGridHeadersGridView) contentView.findViewById(com.valteza.api.R.id.gridview);
		gridView.setAdapter(new MyAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getActivity(),
						ContainerActivity.class);
				intent.putExtra("className",
						ExamAnalysisFragment.class.getName());
				// Picks the analysis source to match how this sheet got its data. A loaded exam
				// with a good record passes both, a loaded exam without one passes the answer
				// batch (-1 if none), and otherwise the paper id, number and counter are passed.
				// position + 1 is the same 1-based number shown in the tapped cell.
				if (examResult != null && examResult.resultCode == 0) {
					if (examRecordResult != null
							&& examRecordResult.resultCode == 0) {
						intent.putExtra("bundleExtra1", ExamAnalysisFragment
								.getBundle(examResult, examRecordResult,
										position + 1));
					} else {
						intent.putExtra("bundleExtra1", ExamAnalysisFragment
								.getBundle(examResult, getAnswerbatches(),
										position + 1));
					}
				} else {
					intent.putExtra("bundleExtra1", ExamAnalysisFragment
							.getBundle(getPaperId(), getPaperNum(),
									getCounter(), position + 1));
				}
				startActivity(intent);
			}
		});
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Activity创建完成,绑定view
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 设置contentView
		setContentView(contentView);
		if (getActivity() instanceof ContainerActivity) {
			titleBar.setTitle(getString(R.string.exam_answerAnalysis));
		}
		createView = true;
		// Renders here for data that was already present or fetched before the view existed,
		// because updateView() does nothing while createView is false.
		if (hasData()) {
			updateView();
		}
	}

	/**
	 * 判断是否有数据
	 */
	private boolean hasData() {
		return examResult != null && examResult.resultCode == 0
				&& answerRecord != null;
	}

	public void refresh() {
		super.refresh();
		// 当Activity.OnCreateView()已经完成，没有数据的情况，
		// 设置界面内容为空，同时 展现progress。
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}

		// Fetches the exam and its record in the Callable, then hands both to run(), which
		// rebuilds the answer record and redraws. Both results are replaced even if one call
		// returns an error result, and hasData() decides what is shown.
		AsyncHelper.getInstance().async(new Callable<Data>() {
			@Override
			public Data call() throws Exception {
				Data data = new Data();
				data.examResult = examService.getExam(getPaperId(),
						getPaperNum());
				data.examRecordResult = examService.getExamRecord(getPaperId(),
						getPaperNum(), getCounter());
				return data;
			}
		}, new AsyncHelper.UIRunnable<Data>() {
			@Override
			public void onPreExecute() {

			}

			@Override
			public void run(Data t) {
				examResult = t.examResult;
				examRecordResult = t.examRecordResult;
				initAnswerRecord();
				updateView();
			};
		});
	}

	/**
	 * Holds the two results so the Callable can return them as one value to the UI callback.
	 */
	class Data {
		ExamResult examResult;
		ExamRecordResult examRecordResult;
	}

	private void updateView() {
		if (createView) {
			// On success the title falls back to an empty string when the exam has no info. On
			// failure the empty and network-error states are shown instead of the grid.
			if (hasData()) {
				((TextView) this.contentView.findViewById(R.id.tv_title))
						.setText(examResult.info == null ? "" : String.valueOf(
								examResult.info.name));
				((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
				setContentEmpty(false);
				setContentShown(true);
			} else {
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}
	
	/**
	 * Reads examResult and answerRecord from the fragment on every call, so notifyDataSetChanged()
	 * is enough to show newly fetched data.
	 */
	class MyAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter{
		
		LayoutInflater mInflater;
		public MyAdapter() {
			mInflater=LayoutInflater.from(getActivity());
		}
		@Override
		public int getCount() {
			// Returns 0 until an exam with topic data is present, so getItem is never reached for
			// a missing list.
			return (examResult!=null&&examResult.info!=null&&examResult.info.data!=null)?examResult.info.data.size():0;
		}

		@Override
		public ExamItemBean.Topic getItem(int position) {
			return examResult.info.data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}
		
		/**
		 * Unanswered topics are passed to AnswerRecord.isRight as they are, with a null or blank
		 * answer.
		 */
		private boolean isRight(int position) {
			if (answerRecord==null) {
				return false;
			}
			ExamItemBean.Topic topic=getItem(position);
			return AnswerRecord.isRight(topic, answerRecord.get(topic.id));
		}
		
		/**
		 * Only a non-blank answer can be wrong, so a question that was skipped falls through to
		 * the third, neutral background. For example, an answer of "  " counts as unanswered, not
		 * wrong.
		 */
		private boolean isWrong(int position) {
			if (answerRecord==null) {
				return false;
			}
			ExamItemBean.Topic topic=getItem(position);
			String answer=answerRecord.get(topic.id);
			if (answer==null || "".equals(answer.trim())){
				return false;
			}
			return !AnswerRecord.isRight(topic, answer);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.answersheet_item,parent, false);
				// The item layout's root is itself the TextView, so it is cast directly instead of
				// being looked up by id.
				holder.tv_title=(TextView)convertView;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tv_title.setText(String.valueOf(position+1));
			holder.tv_title.setBackgroundResource(
					isRight(position)?R.drawable.exam_datika1:(
					isWrong(position)?R.drawable.exam_datika2:
					R.drawable.exam_datika3));
			return convertView;
		}

		/**
		 * Topics that share a topicType share a header, and the same value picks the header label
		 * below.
		 */
		@Override
		public long getHeaderId(int position) {
			return getItem(position).topicType;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = mInflater.inflate(R.layout.answersheet_type_head, null);
				holder.tv_title=(TextView)convertView.findViewById(R.id.tv_title);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();

			}
			
			// Only types 1 to 3 get a label (single choice, multiple choice, true/false). Other
			// types clear the text, so a recycled header keeps no stale label.
			switch ((int)getHeaderId(position)) {
			case 1:
				holder.tv_title.setText("单选题");
				break;
			case 2:
				holder.tv_title.setText("多选题");
				break;
			case 3:
				holder.tv_title.setText("判断题");
				break;
			default:
				holder.tv_title.setText("");
				break;
			}
			return convertView;
		}
		/**
		 * Caches the cell's TextView on the recycled view via setTag so getView skips a lookup.
		 */
		class ViewHolder {
			TextView tv_title;
		}
		
		class HeaderViewHolder {
			TextView tv_title;
		}
	}
}
