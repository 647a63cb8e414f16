/*
 * Shows the outcome of one exam: the paper's name, full marks, the user's score and, per question
 * type, how many answers were right and wrong, plus buttons that open a ranking and an answer
 * analysis. Arguments come in three shapes built by the static factories: ready exam and record
 * objects, an exam plus a locally stored answer batch, or paper id, paper number and counter from
 * which both are fetched in the background. onCreate turns the answers into an AnswerRecord and
 * then an AnswerProfile, and calls refresh when that yields no usable data. Rendering needs both
 * loaded data and a created view, and an optional coin award runs once after the first successful
 * render.
 */
package com.valteza.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valteza.activity.ContainerActivity;
import com.valteza.activity.DialogActivity;
import com.valteza.api.bean.coin.AddCoinResult;
import com.valteza.api.bean.exam.ExamRecordResult;
import com.valteza.api.bean.exam.ExamResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.bean.exam.AnswerProfile;
import com.valteza.service.bean.exam.AnswerRecord;
import com.valteza.service.impl.AbstractCoinService;
import com.valteza.service.impl.AbstractExamService;

import java.util.concurrent.Callable;

/**
 * 考试结果
 * 
 */
public class ExamResultFragment extends ProgressFragment implements
		View.OnClickListener {

	/**
	 * Argument keys shared by the factories and the getters below; each getter turns a key absent
	 * from the bundle into its own default.
	 */
	private static final String PAPERID = "paperId";

	private static final String PAPERNUM = "paperNum";

	private static final String COUNTER = "counter";

	private static final String EXAM = "exam";

	private static final String EXAMRECORD = "examRecord";

	private static final String ADDCOIN = "addCoin";
	private static final String SHOWRANKING = "showRanking";
	private static final String ANSWERBATCHES = "answerbatches";

	/**
	 * Set once the content view is installed in onActivityCreated and cleared in onDestroyView;
	 * refresh and updateView touch views only while it is true.
	 */
	private boolean createView = false;

	View contentView;

	ExamResult examResult;

	ExamRecordResult examRecordResult;

	AnswerRecord answerRecord;

	AnswerProfile answerProfile;

	private TitleBar titleBar;

	AbstractCoinService coinService;

	AbstractExamService examService;

	private String examName;

	/**
	 * Maps each record item's topicManageId to its answer, so items (12, "A") and (15, "B") give
	 * 12→A and 15→B; with duplicate ids the later item wins, and a missing record or a resultCode
	 * other than 0 leaves answerRecord null.
	 */
	private void initAnswerRecord() {
		if (examRecordResult != null && examRecordResult.resultCode == 0) {
			SparseArray<String> data = new SparseArray<String>();
			if (examRecordResult.data != null) {
				for (ExamRecordResult.Item item : examRecordResult.data)
					data.put(item.topicManageId, item.answer);
			}

			// read-only record: answers are not persisted
			answerRecord = new AnswerRecord(data) {
				@Override
				public void putDB(int qusetionId, String answer) {

				}
			};
		} else
			answerRecord = null;
	}

	/**
	 * Matches the answers against examResult.info to get per-type right and wrong counts and the
	 * score; any missing piece or a non-zero exam resultCode sets answerProfile null, which makes
	 * hasData false.
	 */
	private void initAnswerProfile() {
		if (answerRecord != null && examResult != null
				&& examResult.resultCode == 0 && examResult.info != null)
			answerProfile = answerRecord.getAnswerProfile(examResult.info);
		else {
			answerProfile = null;
		}
	}

	/**
	 * Built from objects already loaded, so no fetch is needed when they yield a profile; paper
	 * id, number and counter are absent and read as 0, 0 and -1.
	 */
	public static Fragment newFragment(ExamResult exam,
			ExamRecordResult examRecord) {
		ExamResultFragment fragment = new ExamResultFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, exam);
		bundle.putSerializable(EXAMRECORD, examRecord);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Same arguments as the factory above, for callers that hand a bundle to a host activity
	 * instead of a fragment instance.
	 */
	public static Bundle getBundle(ExamResult exam, ExamRecordResult examRecord) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, exam);
		bundle.putSerializable(EXAMRECORD, examRecord);
		return bundle;
	}

	/**
	 * Defaults to no coin award and a visible ranking button; no exam object is stored, so
	 * onCreate fetches everything through refresh.
	 */
	public static Fragment newFragment(int paperId, int paperNum, int counter) {
		return newFragment(paperId, paperNum, counter, false, true);
	}

	public static Bundle getBundle(int paperId, int paperNum, int counter) {
		return getBundle(paperId, paperNum, counter, false, true);
	}

	public static Fragment newFragment(int paperId, int paperNum, int counter,
			boolean addCoin, boolean showRanking) {
		ExamResultFragment fragment = new ExamResultFragment();
		fragment.setArguments(getBundle(paperId, paperNum, counter, addCoin,
				showRanking));
		return fragment;
	}

	public static Bundle getBundle(int paperId, int paperNum, int counter,
			boolean addCoin, boolean showRanking) {
		Bundle bundle = new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(COUNTER, counter);
		bundle.putBoolean(ADDCOIN, addCoin);
		bundle.putBoolean(SHOWRANKING, showRanking);
		return bundle;
	}
	/**
	 * Exam plus the id of a locally stored answer batch; onCreate asks examService for that
	 * batch's AnswerRecord instead of building one from a record.
	 */
	public static Fragment newFragment(ExamResult exam,int answerbatches) {
		ExamResultFragment fragment = new ExamResultFragment();
		fragment.setArguments(getBundle(exam, answerbatches));
		return fragment;
	}
	public static Bundle getBundle(ExamResult exam, int answerbatches) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, exam);
		bundle.putSerializable(ANSWERBATCHES, answerbatches);
		return bundle;
	}
	/**
	 * As above with the coin award requested; showRanking stays absent and so reads as false.
	 */
	public static Fragment newFragment(ExamResult exam,int answerbatches,boolean addCoin) {
		ExamResultFragment fragment = new ExamResultFragment();
		fragment.setArguments(getBundle(exam, answerbatches,addCoin));
		return fragment;
	}
	public static Bundle getBundle(ExamResult exam, int answerbatches,boolean addCoin) {
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, exam);
		bundle.putSerializable(ANSWERBATCHES, answerbatches);
		bundle.putBoolean(ADDCOIN, addCoin);
		return bundle;
	}

	/**
	 * Null for the id-based argument shapes, where this key is never written.
	 */
	private ExamResult getExam() {
		return (ExamResult) getArguments().getSerializable(EXAM);
	}

	private ExamRecordResult getExamRecord() {
		return (ExamRecordResult) getArguments().getSerializable(EXAMRECORD);
	}

	private int getPaperId() {
		return getArguments() != null ? getArguments().getInt(PAPERID, 0) : 0;
	}

	private int getPaperNum() {
		return getArguments() != null ? getArguments().getInt(PAPERNUM, 0) : 0;
	}

	/**
	 * -1 when no counter was given.
	 */
	private int getCounter() {
		return getArguments() != null ? getArguments().getInt(COUNTER, -1) : -1;
	}
	/**
	 * Returns -1 when the key is absent, which onCreate takes to mean there is no local answer
	 * batch to load.
	 */
	private int getAnswerbatches() {
		return getArguments() == null ? 0 : getArguments().getInt(ANSWERBATCHES, -1);
	}
	private boolean getAddCoin() {
		return getArguments() != null ? getArguments().getBoolean(ADDCOIN,
				false) : false;
	}

	/**
	 * False when absent, so the ranking button is hidden for every object-based factory.
	 */
	private boolean getShowRanking() {
		return getArguments() != null ? getArguments().getBoolean(SHOWRANKING,
				false) : false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Looks up the title bar the host activity exposes through getSystemService under this
		// name.
		titleBar = (TitleBar) getActivity().getSystemService(
				"titlebar_service");
		coinService = AbstractCoinService.newInstance(getActivity());
		examService = AbstractExamService.newInstance(getActivity());
		examResult = getExam();
		examRecordResult = getExamRecord();
		// A local answer batch takes precedence; the record from the arguments is used only when
		// no batch id was given or examService returned none.
		if(getAnswerbatches() != -1){
			answerRecord = examService.getAnswerRecord(getAnswerbatches());
		}
		if (answerRecord == null)
			initAnswerRecord();
		initAnswerProfile();
		// With ready data the view is filled in onActivityCreated; otherwise a background fetch by
		// paper id starts now, before any view exists.
		if (!hasData())
			refresh();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated here but installed through setContentView in onActivityCreated, so this method
		// returns the base class's own view instead.
		contentView = inflater.inflate(R.layout.exam_result, container, false);
		ListView listView = (ListView) contentView
				.findViewById(com.valteza.api.R.id.listView);
		listView.setAdapter(new BaseAdapter() {

			LayoutInflater inflater = LayoutInflater
					.from(ExamResultFragment.this.getActivity());

			@Override
			public int getCount() {
				// One row per question type in the profile and none until a profile exists;
				// updateView calls notifyDataSetChanged to redraw after a fetch.
				return answerProfile == null ? 0 : answerProfile.topicType.length;
			}

			@Override
			public Object getItem(int position) {
				return answerProfile.topicType[position];
			}

			@Override
			public long getItemId(int position) {
				return answerProfile.topicType[position];
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				int type = answerProfile.topicType[position];
				int right = answerProfile.rightCount.get(type);
				int wrong = answerProfile.wrongCount.get(type);
				ViewHolder holder = null;
				// Recycled rows keep their TextViews in the tag, so findViewById runs only when a
				// row is first inflated.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.exam_result_item,
							parent, false);
					holder = new ViewHolder();
					holder.tv_title = (TextView) convertView
							.findViewById(R.id.tv_title);
					holder.tv_right = (TextView) convertView
							.findViewById(R.id.tv_right);
					holder.tv_wrong = (TextView) convertView
							.findViewById(R.id.tv_wrong);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();

				// Type codes 1, 2 and 3 show as single choice, multiple choice and true/false; any
				// other code shows as unknown.
				holder.tv_title
						.setText(type == 1 ? "单选题" : type == 2 ? "多选题"
								: type == 3 ? "判断题" : "未知");
				holder.tv_right.setText("正确：" + right + "道题");
				holder.tv_wrong.setText("错误：" + wrong + "道题");
				return convertView;
			}

			class ViewHolder {
				TextView tv_title, tv_right, tv_wrong;
			}
		});

		// Hidden unless the arguments ask for the ranking, though the listener is attached either
		// way.
		contentView.findViewById(R.id.btn_ranking).setVisibility(
				getShowRanking() ? View.VISIBLE : View.GONE);
		contentView.findViewById(R.id.btn_ranking).setOnClickListener(this);
		contentView.findViewById(R.id.btn_analysis).setOnClickListener(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Whichever of this and the fetch in refresh finishes last renders the data, because
		// updateView does nothing before createView is set.
		setContentView(contentView);
		if (getActivity() instanceof ContainerActivity) {
			titleBar.setTitle(getString(R.string.exam_result));
		}
		createView = true;
		if (hasData())
			updateView();
	}

	/**
	 * Usable data means a successful exam result plus a profile, which in turn needs an answer
	 * record, so an exam with no record counts as no data.
	 */
	private boolean hasData() {
		return examResult != null && examResult.resultCode == 0
				&& answerProfile != null;
	}

	/**
	 * Reports the score to the coin service on a background thread while a non-cancelable progress
	 * dialog covers the screen.
	 */
	private void addCoin() {
		AsyncHelper.getInstance().async(new Callable<AddCoinResult>() {

			@Override
			public AddCoinResult call() throws Exception {
				return coinService.addIntegralByUser("ONLINE_TEST",
						answerProfile.results);
			}
		}, new AsyncHelper.UIRunnable<AddCoinResult>() {
			ProgressDialog progressDialog = new ProgressDialog(getActivity()) {
				@Override
				public void show() {
					setCancelable(false);
					setMessage(getString(R.string.get_gold_coin_ing));
					super.show();
				}
			};

			@Override
			public void onPreExecute() {
				progressDialog.show();

			}

			@Override
			public void run(AddCoinResult t) {
				progressDialog.dismiss();
				if (t != null) {
					// A positive award is added to the stored total, so a total of 120 and an
					// award of 5 saves 125 before the award dialog opens; zero or less shows a
					// not-enough-score toast, and a null result a network-error toast.
					int counts = t.addIntegral;
					if (counts > 0) {
						coinService
								.saveCoinCounts(coinService
										.getTotalCountsOfCoin() + counts);
						showMyDialog(counts);
					} else {
						Toast.makeText(
								getActivity(),
								getActivity().getString(
										R.string.examResultNotEnough),
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(
							getActivity(),
							getActivity().getString(
									R.string.NetworkIsErroToAddCoinFailure),
							Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Opens DialogActivity with only the neutral confirm button, since the positive and negative
	 * texts are empty, and the awarded count appended to the message.
	 */
	public void showMyDialog(final int counts) {
		DialogActivity.dialogStringBean dialogBean = new DialogActivity.dialogStringBean();
		dialogBean.title = getString(R.string.addCoinDialogTitleByShare);
		dialogBean.content = getString(R.string.addCoinDialogContentByShare)
				+ counts + "个。";
		dialogBean.neutral = getString(R.string.ensure);
		dialogBean.positive = "";
		dialogBean.negative = "";

		Intent intent = new Intent(getActivity(), DialogActivity.class);
		intent.putExtra("showDialogIcon", false);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("dialogStringBean", dialogBean);
		intent.putExtras(mBundle);
		startActivityForResult(intent, 1001);
	}

	@Override
	public void refresh() {
		super.refresh();
		if (createView && !hasData()) {
			setContentEmpty(true);
			setContentShown(false);
		}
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
				// Both results are replaced and the answer record is rebuilt from the fetched
				// record, replacing any record loaded from a local batch; updateView then shows
				// the data or a network error.
				examResult = t.examResult;
				examRecordResult = t.examRecordResult;
				initAnswerRecord();
				initAnswerProfile();
				updateView();
			}
		});
	}

	public String getExamName() {
		return examName;
	}

	public void setExamName(String examName) {
		this.examName = examName;
	}

	/**
	 * Fills title, full marks, list and score when data exists, otherwise shows the empty
	 * network-error state; nothing happens before the view is created.
	 */
	private void updateView() {
		if (createView) {
			if (hasData()) {
				((TextView) contentView.findViewById(R.id.tv_title))
						.setText(examResult.info.name);
				// Kept for the analysis button, which logs it; before a successful render the name
				// is still null.
				setExamName(examResult.info.name);
				((TextView) contentView.findViewById(R.id.tv_totalPoints))
						.setText("满分(" + examResult.info.totalPoints + ")");
				((BaseAdapter) ((ListView) contentView
						.findViewById(com.valteza.api.R.id.listView))
						.getAdapter()).notifyDataSetChanged();
				((TextView) contentView.findViewById(R.id.tv_results)).setText(Html
						.fromHtml("您的成绩：<u><font color='#f0970a'>"
								+ answerProfile.results + "分</font></u>"));
				setContentEmpty(false);
				setContentShown(true);
				// The coin is requested only for a loaded result, and only once: the flag is cleared
				// in the arguments so a later updateView does not ask again.
				if (getAddCoin()) {
					getArguments().putBoolean(ADDCOIN, false);
					addCoin();
				}
			} else {
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Keeps a late-finishing fetch from making updateView touch the destroyed view.
		createView = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_ranking: {
			Intent intent = new Intent(getActivity(), ContainerActivity.class);
			intent.putExtra("className",
					ExamResultRankingFragment.class.getName());
			// The ranking screen gets the id-based arguments, which read as 0, 0 and -1 when the
			// fragment was built from objects.
			Bundle bundle = ExamResultRankingFragment.getBundle(getPaperId(),
					getPaperNum(), getCounter());
			intent.putExtra("bundleExtra1", bundle);
			startActivity(intent);
		}
			break;
		case R.id.btn_analysis: {
			// Records that the analysis was opened, under this operation code and the name set in
			// updateView.
			examService.saveUserOperate("EVALUATING_VIEV_ANALYSIS", getExamName());
			Intent intent = new Intent(getActivity(), ContainerActivity.class);
			intent.putExtra("className",
					ExamAnalysisSheetFragment.class.getName());
			// Passes the most complete data available: exam and record objects, else the exam plus
			// the local batch id, else the paper ids so the analysis screen loads everything
			// itself.
			if (examResult != null && examResult.resultCode == 0
					&& examRecordResult != null
					&& examRecordResult.resultCode == 0)
				intent.putExtra(
						"bundleExtra1",
						ExamAnalysisSheetFragment.getBundle(examResult,
								examRecordResult));
			else if(examResult != null && examResult.resultCode == 0){
				intent.putExtra(
						"bundleExtra1",
						ExamAnalysisSheetFragment.getBundle(examResult,
								getAnswerbatches()));
			}else
				intent.putExtra(
						"bundleExtra1",
						ExamAnalysisSheetFragment.getBundle(getPaperId(),
								getPaperNum(), getCounter()));
			startActivity(intent);
		}
			break;
		}
	}

	/**
	 * Carries both fetched results from the background call in refresh to its UI callback.
	 */
	class Data {
		ExamResult examResult;
		ExamRecordResult examRecordResult;
	}

}
