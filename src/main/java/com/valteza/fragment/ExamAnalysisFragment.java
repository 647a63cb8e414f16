/*
 * Shows a read-only review of a finished exam. A ViewPager holds one TopicFragment per question,
 * and the answers sit in an AnswerRecord whose putDB does nothing. The newFragment/getBundle pairs
 * deliver the data in one of three ways: serialized results, an answer-batch id looked up through
 * ExamService, or a paper id, number and counter fetched in refresh. onCreate loads what it can,
 * onActivityCreated installs the content into ProgressFragment, and updateView fills the title,
 * pager and counter or shows the error state.
 */
package com.valteza.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;
import com.valteza.activity.ContainerActivity;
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

public class ExamAnalysisFragment extends ProgressFragment {
	private static final String EXAM ="exam";
	private static final String EXAMRECORD = "examRecord";
	private static final String PAPERID = "paperId";
	private static final String PAPERNUM = "paperNum";
	private static final String COUNTER = "counter";
	private static final String ANSWERBATCHES = "answerbatches";
	private static final String TOPICNO = "topicNo";
	
	StickyGridHeadersGridView gridView;
	
	AnswerRecord answerRecord;
	View contentView;
	ExamService examService;
	ExamResult examResult;
	ExamRecordResult examRecordResult;
	private TitleBar titleBar; 
	
	/**
	 * A missing result or a nonzero resultCode leaves answerRecord null, which hasData treats as
	 * no data. A successful result with null data still yields an empty record. Answers are keyed
	 * by topicManageId, so a duplicate id keeps only the last answer.
	 */
	private void initAnswerRecord(){
		if(examRecordResult == null || examRecordResult.resultCode != 0){
			answerRecord = null;
		}else {
			SparseArray<String> data = new SparseArray<String>();
			if(examRecordResult.data != null){
				for(ExamRecordResult.Item item:examRecordResult.data){
					data.put(item.topicManageId, item.answer);
				}
			}
			// read-only record: answers are not saved while reviewing
			answerRecord = new AnswerRecord(data) {
				@Override
				public void putDB(int qusetionId, String value) {
										
				}
			};
		}
	}
	
	/**
	 * Each newFragment has a getBundle twin with the same keys, for callers that create the
	 * fragment by class name. topicNo is 1-based: updateView selects page topicNo-1.
	 */
	public static Fragment newFragment(ExamResult examResult,ExamRecordResult examRecordResult, int topicNo){
		ExamAnalysisFragment examAnalysisFragment=new ExamAnalysisFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, examResult);
		bundle.putSerializable(EXAMRECORD, examRecordResult);
		bundle.putSerializable(TOPICNO, topicNo);
		examAnalysisFragment.setArguments(bundle);
		return examAnalysisFragment;
	}
	
	public static Bundle getBundle(ExamResult examResult,ExamRecordResult examRecordResult, int topicNo){
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, examResult);
		bundle.putSerializable(EXAMRECORD, examRecordResult);
		bundle.putSerializable(TOPICNO, topicNo);
		return bundle;
	}
	
	public static Fragment newFragment(int paperId,int paperNum,int counter, int topicNo){
		ExamAnalysisFragment examAnalysisFragment=new ExamAnalysisFragment();
		Bundle bundle=new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(COUNTER, counter);
		bundle.putSerializable(TOPICNO, topicNo);
		examAnalysisFragment.setArguments(bundle);
		return examAnalysisFragment;
	}
	
	public static Bundle getBundle(int paperId,int paperNum,int counter, int topicNo){
		Bundle bundle = new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(COUNTER, counter);
		bundle.putSerializable(TOPICNO, topicNo);
		return bundle;
	}
	
	public static Fragment newFragment(ExamResult examResult,int answerbatches,int topicNo){
		ExamAnalysisFragment examAnalysisFragment=new ExamAnalysisFragment();
		Bundle bundle=new Bundle();
		bundle.putSerializable(EXAM, examResult);
		bundle.putSerializable(ANSWERBATCHES, answerbatches);
		bundle.putSerializable(TOPICNO, topicNo);
		examAnalysisFragment.setArguments(bundle);
		return examAnalysisFragment;
	}
	
	public static Bundle getBundle(ExamResult examResult,int answerbatches, int topicNo){
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXAM, examResult);
		bundle.putSerializable(ANSWERBATCHES, answerbatches);
		bundle.putSerializable(TOPICNO, topicNo);
		return bundle;
	}
	
	private ExamResult getExam(){
		return (ExamResult) getArguments().getSerializable(EXAM);
	}
	
	private ExamRecordResult getExamRecord(){
		return (ExamRecordResult) getArguments().getSerializable(EXAMRECORD);
	}
	private int getPaperId(){
		return  getArguments() != null?getArguments().getInt(PAPERID, 0):0;
	}
	private int getPaperNum(){
		return  getArguments() != null?getArguments().getInt(PAPERNUM, 0):0;
	}
	/**
	 * The counter defaults to -1 when absent and is passed unchanged to getExamRecord.
	 */
	private int getCounter(){
		return getArguments() != null?getArguments().getInt(COUNTER, -1):-1;
	}
	/**
	 * Returns -1 when the key is absent, which makes onCreate skip the batch lookup, but 0 when
	 * there are no arguments at all.
	 */
	private int getAnswerbatches(){
		return getArguments() == null?0:getArguments().getInt(ANSWERBATCHES, -1);
	}
	private int getTopicNo(){
		return getArguments() != null?getArguments().getInt(TOPICNO, 0):0;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar)getActivity().getSystemService("titlebar_service");
		examService = AbstractExamService.newInstance(getActivity());
		examResult = getExam();
		examRecordResult = getExamRecord();
		// Answers are tried from the batch first, then from the serialized record; if hasData is
		// still false, refresh fetches everything by paper id.
		if(getAnswerbatches() != -1){
			answerRecord = examService.getAnswerRecord(getAnswerbatches());
		}
		if(answerRecord == null){
			initAnswerRecord();
		}
		if(!hasData()){
			refresh();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated layout is kept in contentView and handed to ProgressFragment in
		// onActivityCreated. The returned view is ProgressFragment's own container.
		contentView = inflater.inflate(R.layout.exam, container,false); 
		ViewPager viewPager = (ViewPager) contentView.findViewById(com.valteza.api.R.id.viewPager);
		viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

			@Override
			public int getCount() {
				// Shows zero pages until the exam succeeded, its info and data list exist, and
				// answerRecord is set. Page i creates the TopicFragment for question i+1.
				return examResult == null || examResult.resultCode != 0 || examResult.info == null || examResult.info.data ==null || answerRecord == null?0:examResult.info.data.size();
			}

			@Override
			public Fragment getItem(int position) {
				return TopicFragment.newFragment(position+1);
			}
			
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {	
			// Counter example: selecting page index 2 of 20 questions shows 3/20, with the 3
			// colored.
			@Override
			public void onPageSelected(int position) {
				((TextView)contentView.findViewById(R.id.tv_topicNo)).setText(Html.fromHtml("<font color='#0F9E59'>"+(position+1)+"</font>/"+examResult.info.data.size()));				
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// Review mode: the second info row and the submit button are hidden.
		contentView.findViewById(R.id.exam_info1).setBackgroundResource(R.drawable.topic_bg);
		contentView.findViewById(R.id.exam_info2).setVisibility(View.GONE);
		contentView.findViewById(R.id.btn_submit).setVisibility(View.GONE);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	private boolean createView = false; 
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Swaps the prepared layout into ProgressFragment's content area; updateView needs this
		// before it toggles the empty and shown states.
		setContentView(contentView);
		if(getActivity() instanceof ContainerActivity){
			titleBar.setTitle(getString(R.string.exam_answerAnalysis));
		}
		createView = true;
		if(hasData()){
			updateView();
		}
	}
	
	private boolean hasData() {
		return examResult != null && examResult.resultCode == 0 && answerRecord != null;
	}

	@Override
	public void refresh() {
		super.refresh();
		// The empty, loading state is only set once the view exists. Before that,
		// onActivityCreated decides what to show from hasData.
		if(createView && !hasData()){
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<Data>() {
			@Override
			public Data call() throws Exception {
				Data data = new Data();
				// Both requests run inside one background call, so the UI step receives them
				// together. This path uses paper id, number and counter, and overwrites any exam
				// passed in by serialization.
				data.examResult = examService.getExam(getPaperId(),getPaperNum());
				data.examRecordResult = examService.getExamRecord(getPaperId(),getPaperNum(),getCounter());			
				return data;
			}
		},new AsyncHelper.UIRunnable<Data>() {
			@Override
			public void onPreExecute() {
			}
			@Override
			public void run(Data t) {
				// Replaces both results, rebuilds answerRecord from the fetched record, then lets
				// updateView show the pager or the network-error state.
				examResult = t.examResult;
				examRecordResult = t.examRecordResult;
				initAnswerRecord();
				updateView();
			}
		});
	}
	
	private void updateView() {
		if(createView){
			if(hasData()){
				((TextView)contentView.findViewById(R.id.tv_title)).setText(examResult.info.name);
				ViewPager viewPager = (ViewPager) contentView.findViewById(com.valteza.api.R.id.viewPager);
				viewPager.getAdapter().notifyDataSetChanged();
				// For topicNo 5 this opens page index 4; the counter below is then read back from
				// the pager.
				viewPager.setCurrentItem(getTopicNo()-1);
				((TextView)contentView.findViewById(R.id.tv_topicNo)).setText(Html.fromHtml("<font color='#0F9E59'>"+(viewPager.getCurrentItem()+1)+"</font>/"+examResult.info.data.size()));
				setContentEmpty(false);
				setContentShown(true);
			}else{
				setContentEmpty(true);
				// Failure of any hasData condition ends here, including a fetch that returned no
				// usable record.
				setNetworkError(true);
			}			
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so a refresh result arriving after the view is gone leaves contentView
		// untouched.
		createView = false; 
	}

	/**
	 * Carries both fetched results from the background call to the UI callback.
	 */
	class Data{
		ExamResult examResult;
		ExamRecordResult examRecordResult;
	}
	
	public AnswerRecord getAnswerRecord(){
		return answerRecord;
	}
	
	public ExamResult getExamResult(){
		return examResult;
	}

}
