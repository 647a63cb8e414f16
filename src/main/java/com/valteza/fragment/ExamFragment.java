/*
 * Runs an exam paper as a ViewPager of topic pages and then submits the answers, with or without a
 * time limit. onCreate picks an answer batch, loads its answer record and starts an async fetch of
 * the exam. When the result arrives and the view exists, updateView fills the header and refreshes
 * the pager, then shows a start dialog whose button starts the Chronometer and the swipe-hint
 * cycle. The submit button, the back button, the answer sheet and the timer running out all go
 * through overExam, which asks for confirmation before submit sends the batch and opens the result
 * screen.
 */
package com.valteza.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import com.valteza.activity.ContainerActivity;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.exam.ExamItemBean;
import com.valteza.api.bean.exam.ExamResult;
import com.valteza.api.bean.exam.SubmitExamResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.i.TitleBar;
import com.valteza.comm.test.fragment.ProgressFragment;
import com.valteza.mlearning.R;
import com.valteza.service.bean.exam.AnswerRecord;
import com.valteza.service.impl.AbstractExamService;

import java.util.concurrent.Callable;

public class ExamFragment extends ProgressFragment implements View.OnClickListener
{
	/**
	 * Argument keys, shared by newFragment, getBundle and the getters below, so a fragment built
	 * either way reads the same values.
	 */
	private static final String PAPERID = "paperId";
	private static final String PAPERNUM = "paperNum";
	private static final String ANSWERBATCHES = "answerbatches";
	/**
	 * Inflated in onCreateView but handed to ProgressFragment only in onActivityCreated, because
	 * onCreateView returns the superclass's own frame.
	 */
	View contentView;
	private TitleBar titleBar;
	private String examName;
	/**
	 * True from onActivityCreated until onDestroyView; updateView draws nothing while it is false,
	 * and refresh shows the empty state only when it is true.
	 */
	private boolean createView = false;
	AbstractExamService examService;
	ExamResult examResult;
	AnswerRecord answerRecord;
	private Chronometer timer;
	/**
	 * Cleared once the user changes page or the view is destroyed, which stops the swipe hint from
	 * reappearing.
	 */
	private boolean needAnimHint = true;
	View exam_huadong_anim;
	/**
	 * Delay in milliseconds before the swipe hint is shown again.
	 */
	private int animdelay = 5000;
	
	public String getExamName()
	{
		return examName;
	}
	public void setExamName(String examName)
	{
		this.examName = examName;
	}
	public static Fragment newFragment(int paperId,int paperNum,int answerbatches){
		ExamFragment examFragment=new ExamFragment();
		Bundle bundle=new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(ANSWERBATCHES, answerbatches);
		examFragment.setArguments(bundle);
		return examFragment;
	}
	public static Bundle getBundle(int paperId, int paperNum,int answerbatches)
	{
		Bundle bundle = new Bundle();
		bundle.putInt(PAPERID, paperId);
		bundle.putInt(PAPERNUM, paperNum);
		bundle.putInt(ANSWERBATCHES, answerbatches);
		return bundle;
	}
	private int getPaperId(){
		return getArguments()!=null?getArguments().getInt(PAPERID,0):0;
	}
	private int getPaperNum(){
		return getArguments()!=null?getArguments().getInt(PAPERNUM,0):0;
	}
	/**
	 * A value of -1 means no batch yet: one is requested from examService and written back into
	 * the arguments, so the answer record, the answer sheet and submit all reuse that same batch.
	 * examService must be set before the first call.
	 */
	private int getAnswerbatches(){
		int answerbatches=getArguments()==null ? -1 : getArguments().getInt(ANSWERBATCHES,-1);
		if(answerbatches==-1){
			answerbatches = examService.getNewAnswerbatches(getPaperId(), getPaperNum());
			getArguments().putInt(ANSWERBATCHES, answerbatches);
		}
		return answerbatches;
	}
	/**
	 * Takes over the container's back button; with a loaded, timed exam, back goes through
	 * overExam's dialog instead of closing the screen at once.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (activity instanceof ContainerActivity)
		{
			((ContainerActivity)activity).getBackBtn().setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (hasData())
					{
						if(examResult.info.answerTime>0){
						    overExam();
						}
						else
							getActivity().finish();
					}
					else
						getActivity().finish();
				}
			});
		}		
	}
	/**
	 * Order matters: examService must exist before getAnswerbatches, which may ask it for a new
	 * batch, and refresh then starts the first fetch.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		titleBar = (TitleBar)getActivity().getSystemService("titlebar_service");
		examService = AbstractExamService.newInstance(getActivity());
		answerRecord=examService.getAnswerRecord(getAnswerbatches());
		refresh();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		contentView = inflater.inflate(R.layout.exam, container, false);
		ViewPager viewPager = (ViewPager)contentView.findViewById(com.valteza.api.R.id.viewPager);
		viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()){
			@Override
			public int getCount()
			{
				// Zero until a successful result with topic data has arrived, so the pager stays
				// empty while loading and after a failure.
				return (examResult!=null && examResult.resultCode==0 && examResult.info!=null && examResult.info.data!=null) ? examResult.info.data.size() : 0;
			}

			@Override
			public Fragment getItem(int position)
			{
				// Pages get 1-based topic numbers: position 0 is topic 1.
				return TopicFragment.newFragment(position+1);
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			
			@Override
			public void onPageSelected(int position)
			{
				((TextView)contentView.findViewById(R.id.tv_topicNo)).setText(Html.fromHtml("<font color='#0F9E59'>"+(position+1)+"</font>/"+examResult.info.data.size()));
				needAnimHint=false;
				animHintHandler.removeMessages(0);
				animHintHandler.sendEmptyMessage(1);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
			
			@Override
			public void onPageScrollStateChanged(int state){}
		});
		// The icon and the text of each pair go to the same case in onClick.
		contentView.findViewById(R.id.iv_collect).setOnClickListener(this);
		contentView.findViewById(R.id.tv_collect).setOnClickListener(this);
		contentView.findViewById(R.id.iv_exam_sheet).setOnClickListener(this);
		contentView.findViewById(R.id.tv_exam_sheet).setOnClickListener(this);
		contentView.findViewById(R.id.btn_submit).setOnClickListener(this);
		exam_huadong_anim=contentView.findViewById(R.id.exam_huadong_anim);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setContentView(contentView);
		if (getActivity() instanceof ContainerActivity)
		{
			titleBar.setTitle(getString(R.string.exam_answer));
		}
		// From here updateView may touch contentView.
		createView = true;
	}
	
	private boolean hasData()
	{
		return examResult!=null && examResult.resultCode==0;
	}
	/**
	 * The exam is fetched off the UI thread in the Callable; its result is stored and drawn in the
	 * UIRunnable. The empty, hidden state is set only when a view exists and no good data is held
	 * yet.
	 */
	@Override
	public void refresh()
	{
		super.refresh();
		if (createView && !hasData())
		{
			setContentEmpty(true);
			setContentShown(false);
		}
		AsyncHelper.getInstance().async(new Callable<ExamResult>()
			{
				@Override
				public ExamResult call() throws Exception
				{ 
					return examService.getExam(getPaperId(),getPaperNum());
				}
			}, new AsyncHelper.UIRunnable<ExamResult>(){
				@Override
				public void onPreExecute()
				{}

				@Override
				public void run(ExamResult result)
				{
					examResult=result;
					updateView();
				}
			});
	}
	
	/**
	 * Does nothing before onActivityCreated or after onDestroyView. On a good result it fills the
	 * header, refreshes the pager and shows the start dialog; otherwise it shows the network error
	 * state.
	 */
	@SuppressLint("NewApi") private void updateView(){
		if (createView)
		{
			if (hasData())
			{
				((TextView)contentView.findViewById(R.id.tv_title)).setText(examResult.info.name);
				setExamName(examResult.info.name);
				ViewPager viewPager = (ViewPager)contentView.findViewById(com.valteza.api.R.id.viewPager);
				viewPager.getAdapter().notifyDataSetChanged();
				((TextView)contentView.findViewById(R.id.tv_topicNo)).setText(Html.fromHtml("<font color='#0F9E59'>"+(viewPager.getCurrentItem()+1)+"</font>/"+examResult.info.data.size()));
				((TextView)contentView.findViewById(R.id.tv_collect)).setText(examResult.info.collect ? R.string.exam_cancelCollect : R.string.exam_collect );
				((TextView)contentView.findViewById(R.id.tv_time)).setText(examResult.info.answerTime>0?"距结束还有"+examResult.info.answerTime+"分":"无限时");
				
				// The tick listener is installed here, but the timer runs only after startTime,
				// and an untimed exam never starts it.
				timer = (Chronometer)contentView.findViewById(R.id.chronometer);
				timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
				{
					TextView textView = (TextView)contentView.findViewById(R.id.tv_time);
					@Override
					public void onChronometerTick(Chronometer chronometer)
					{
						// At zero or fewer minutes left the timer stops and overExam shows the
						// dialog that only allows submitting.
						long haveTime = haveTime();
						textView.setText("距结束还有"+haveTime+"分");
						if (haveTime<=0)
						{
							timer.stop();
							overExam();
						}
					}
				});
				
				// Start dialog: not cancelable and showing only the start button, so the exam
				// clock and the first swipe hint (after animdelay) begin only when that button is
				// tapped.
				new Dialog(getActivity(), R.style.MyTransparent)
				{
					View.OnClickListener onClickListener = new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							switch (v.getId())
							{
							case R.id.dialog_top_cance:
								dismiss();
								break;
							case R.id.dialog_button_negative:
								startTime();
								animHintHandler.sendEmptyMessageDelayed(0, animdelay);
								dismiss();
								break;
	
							default:
								break;
							}
						}
					};
					@Override
					public void show()
					{
						setCancelable(false);
						setContentView(R.layout.activity_dialog);
						findViewById(R.id.dialog_top_cance).setVisibility(View.INVISIBLE);
						findViewById(R.id.dialog_icon).setVisibility(View.GONE);
						((TextView)findViewById(R.id.dialog_content)).setText(R.string.exam_start_alert);
						
						Button button = (Button)findViewById(R.id.dialog_button_positive);
						button.setVisibility(View.INVISIBLE);
						
						button = (Button)findViewById(R.id.dialog_button_neutral);
						button.setVisibility(View.GONE);
						
						button = (Button)findViewById(R.id.dialog_button_negative);
						button.setVisibility(View.VISIBLE);
						button.setText(R.string.exam_start);
						button.setOnClickListener(onClickListener);
										
						super.show();
					}
				}.show();
				
				setContentEmpty(false);
				setContentShown(true);
			}
			else
			{
				setContentEmpty(true);
				setNetworkError(true);
			}
		}
	}
	/**
	 * Clears createView so a fetch that finishes later does not draw into a destroyed view, and
	 * stops the hint cycle by clearing the flag and every queued message.
	 */
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		createView = false;
		needAnimHint = false;
		animHintHandler.removeCallbacksAndMessages(null);
		OverExamDialog.mShow = false;
	}
	
	public AnswerRecord getAnswerRecord()
	{
		return answerRecord;
	}

	public ExamResult getExamResult()
	{
		return examResult;
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_submit:
			overExam();
			break;
		case R.id.tv_collect:
		case R.id.iv_collect:
			// The direction is read from the label when the Callable is built: a label equal to
			// the collect string means collect, any other text means cancel.
			AsyncHelper.getInstance().async(new Callable<Boolean>()
			{
				boolean collect = ((TextView)contentView.findViewById(R.id.tv_collect)).getText().toString().equals(getString(R.string.exam_collect));
				@Override
				public Boolean call() throws Exception
				{
					Result result = null;
					boolean isCollect = false;
					if(collect){
						result = examService.collect(getPaperId(),getPaperNum());
					}else{
						result = examService.cancelCollect(getPaperId(),getPaperNum());
					}
					// On success the new state is the one requested; on a failed or null result it
					// stays as it was. Example: collect is true and the server returns resultCode
					// 1, so isCollect is false and the label still offers collecting.
					if(result!=null){
						if(result.resultCode==0){
							isCollect = collect;
							if(collect){
								//收藏试卷
								examService.saveUserOperate("EVALUATING_COLLECTING_PAPERS",getExamName());
							}
						}else{
							isCollect = !collect;
						}
					}else{
						isCollect = !collect;
					}
					return isCollect;
				}
			}, new AsyncHelper.UIRunnable<Boolean>(){
				@Override
				public void onPreExecute()
				{}

				@Override
				public void run(Boolean isCollect)
				{
					// The state is mirrored into examResult.info only when a good result is held,
					// so a later updateView shows the same label.
					if(examResult!=null && examResult.resultCode==0 && examResult.info!=null){
						examResult.info.collect = isCollect;
					}
					((TextView)contentView.findViewById(R.id.tv_collect)).setText(isCollect ? R.string.exam_cancelCollect : R.string.exam_collect );
				}
			});
			break;
		case R.id.iv_exam_sheet:
		case R.id.tv_exam_sheet:
			// The answer sheet opens only with a loaded exam; it receives the paper info and the
			// current batch, and its reply comes back under SHEET.
			if(examResult!=null && examResult.resultCode==0){
				//答题卡
				examService.saveUserOperate("EVALUATING_ANSWER_SHEETS",getExamName());
				Intent intent = new Intent(getActivity(),ContainerActivity.class);
				intent.putExtra("className", AnswerSheetFragment.class.getName());
				intent.putExtra("bundleExtra1", AnswerSheetFragment.getBundle(examResult.info, getAnswerbatches()));
				startActivityForResult(intent, SHEET);
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Request code that matches the answer sheet's reply in onActivityResult.
	 */
	final private static int SHEET=110;
	/**
	 * A submit reply clicks the submit button, which leads to overExam; otherwise the pager jumps
	 * to the chosen topic, turning its 1-based number into a page index: topic 4 becomes page 3.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode){
		case SHEET:
			if(resultCode == Activity.RESULT_OK){
				if(AnswerSheetFragment.getSubmit(data)){
					contentView.findViewById(R.id.btn_submit).performClick();
				}else{
					ViewPager viewPager = (ViewPager)contentView.findViewById(com.valteza.api.R.id.viewPager);
					viewPager.setCurrentItem(AnswerSheetFragment.getTopicNo(data)-1);
				}
			}
			break;
		}
	}
	/**
	 * The base is set to the moment the start button is tapped, so elapsed time counts from there;
	 * untimed exams leave the timer stopped.
	 */
	private void startTime(){
		if(examResult.info.answerTime>0){
			timer.setBase(SystemClock.elapsedRealtime());
			timer.start();
		}
	}
	/**
	 * Elapsed milliseconds divided by 60 and then by 1000 give whole minutes by integer division.
	 * Example: answerTime 30 and 125000 ms elapsed give 125000/60 = 2083, /1000 = 2, so 28 minutes
	 * are left. Untimed exams return Long.MAX_VALUE, so they are never treated as over.
	 */
	private long haveTime(){
		return examResult.info.answerTime>0 ? (examResult.info.answerTime-((SystemClock.elapsedRealtime() - timer.getBase())/60)/1000) : (Long.MAX_VALUE);
	}
	/**
	 * When a time limit exists and has run out, the dialog offers only submit. Otherwise it counts
	 * unanswered topics and offers cancel or confirm. Both are OverExamDialog, so a second call
	 * while one is showing shows nothing.
	 */
	private void overExam(){
		if(examResult.info.answerTime>0 && haveTime()<=0){
			new OverExamDialog(getActivity(), R.style.MyTransparent)
			{
				View.OnClickListener onClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						switch (v.getId())
						{
						case R.id.dialog_button_negative:
							submit();
							dismiss();
							break;
	
						default:
							break;
						}
					}
				};
				@Override
				public void show()
				{
					setCancelable(false);
					setContentView(R.layout.activity_dialog);
					findViewById(R.id.dialog_top_cance).setVisibility(View.INVISIBLE);
					findViewById(R.id.dialog_icon).setVisibility(View.GONE);
					((TextView)findViewById(R.id.dialog_content)).setText(R.string.exam_over);
					
					Button button = (Button)findViewById(R.id.dialog_button_positive);
					button.setVisibility(View.INVISIBLE);
					
					button = (Button)findViewById(R.id.dialog_button_neutral);
					button.setVisibility(View.GONE);
					
					button = (Button)findViewById(R.id.dialog_button_negative);
					button.setVisibility(View.VISIBLE);
					button.setText(R.string.exam_submit);
					button.setOnClickListener(onClickListener);
									
					super.show();
				}
			}.show();
		}else{
			new OverExamDialog(getActivity(), R.style.MyTransparent)
			{
				View.OnClickListener onClickListener = new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						switch (v.getId())
						{
						case R.id.dialog_button_positive:
							dismiss();
							break;
						case R.id.dialog_button_negative:
							submit();
							dismiss();
							break;
		
						default:
							break;
						}
					}
				};
				@Override
				public void show()
				{
					setCancelable(false);
					setContentView(R.layout.activity_dialog);
					findViewById(R.id.dialog_top_cance).setVisibility(View.INVISIBLE);
					findViewById(R.id.dialog_icon).setVisibility(View.GONE);
					// A topic counts as unanswered when answerRecord holds no answer for its id or
					// only blank text; 10 topics with 3 blank give a prompt naming 3.
					int noAnswerCount = 0;
					for(ExamItemBean.Topic topic:examResult.info.data){
						String answer = answerRecord.get(topic.id);
						if(answer==null || "".equals(answer.trim())){
							noAnswerCount++;
						}
					}
					((TextView)findViewById(R.id.dialog_content)).setText(noAnswerCount>0?"还有"+noAnswerCount+"道题未做，是否确定提交卷？":"是否确定提交卷？" );
					
					Button button = (Button)findViewById(R.id.dialog_button_positive);
					button.setVisibility(View.VISIBLE);
					button.setText(R.string.cance);
					button.setOnClickListener(onClickListener);
					
					button = (Button)findViewById(R.id.dialog_button_neutral);
					button.setVisibility(View.GONE);
					
					button = (Button)findViewById(R.id.dialog_button_negative);
					button.setVisibility(View.VISIBLE);
					button.setText(R.string.confirm);
					button.setOnClickListener(onClickListener);
									
					super.show();
				}
			}.show();
		}
	}
	/**
	 * The clock stops before the upload starts, so no tick can call overExam during the
	 * submission. The progress dialog is shown in onPreExecute and dismissed as soon as run
	 * receives the result.
	 */
	private void submit(){
		timer.stop();
		AsyncHelper.getInstance().async(new Callable<SubmitExamResult>()
		{
			@Override
			public SubmitExamResult call() throws Exception
			{ 
				return examService.submitExam(getAnswerbatches());
			}
		}, new AsyncHelper.UIRunnable<SubmitExamResult>(){
			ProgressDialog progressDialog = new ProgressDialog(getActivity()){
				@Override
				public void show()
				{
					setCancelable(false);
					setMessage("提交试卷中...");
					super.show();
				}
			};
			@Override
			public void onPreExecute()
			{
				progressDialog.show();
			}

			@Override
			public void run(SubmitExamResult result)
			{
				progressDialog.dismiss();
				// On success this screen closes and the result screen opens with the paper id, the
				// paper number and the counter returned by the server.
				if(result!=null && result.resultCode==0){ //提交成功
					Toast.makeText(getActivity(), "提交成功", Toast.LENGTH_LONG).show();
					getActivity().finish();
					Intent intent = new Intent(getActivity(),ContainerActivity.class);
					intent.putExtra("className", ExamResultFragment.class.getName());
					intent.putExtra("bundleExtra1", ExamResultFragment.getBundle(getPaperId(), getPaperNum(), result.counter));
					startActivity(intent);
				}else{ //提交失败
					// On failure the batch is handed to asyncSubmitExam, and after a 100 ms delay
					// the result screen opens from the local examResult and batch, with the flag
					// set to true.
					examService.asyncSubmitExam(getAnswerbatches());
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg){
							getActivity().finish();
							Intent intent = new Intent(getActivity(),ContainerActivity.class);
							intent.putExtra("className", ExamResultFragment.class.getName());
							intent.putExtra("bundleExtra1", ExamResultFragment.getBundle(examResult,getAnswerbatches(),true));
							startActivity(intent);
						}
					};
					handler.sendEmptyMessageDelayed(0, 100);
				}
			}
		});
	}
	/**
	 * A Dialog whose show is guarded by the static mShow flag, so overExam's dialogs cannot stack.
	 */
	static class OverExamDialog extends Dialog{

		public OverExamDialog(Context context, boolean cancelable,
				DialogInterface.OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}

		public OverExamDialog(Context context, int theme) {
			super(context, theme);
		}

		public OverExamDialog(Context context) {
			super(context);
		}
		
		/**
		 * The flag is static, so it is shared by every OverExamDialog. Only one of them can be
		 * showing at a time, and repeated overExam calls (timer tick, submit button, back button)
		 * do not stack dialogs. dismiss() clears the flag, and so does ExamFragment.onDestroyView,
		 * as a dialog still showing when the view goes is never dismissed.
		 */
		static boolean mShow = false;
		
		@Override
		public void show() {
			if(!mShow){
				mShow = true;
				super.show();
			}
		}
		
		@Override
		public void dismiss() {
			mShow =false;
			super.dismiss();
		}
		
	}
	
	/**
	 * The swipe hint cycles between two states. Message 0 shows it and hides it again after 10 s.
	 * Message 1 hides it and, while needAnimHint is true, shows it again after animdelay (5 s).
	 * The cycle first starts when the start dialog's button is tapped, and onDestroyView ends it.
	 */
	Handler animHintHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				exam_huadong_anim.setVisibility(View.VISIBLE);
				// The hide is scheduled before returning, so each appearance of the hint lasts 10
				// seconds unless a page change hides it sooner.
				animHintHandler.sendEmptyMessageDelayed(1, 10*1000);
				break;
			case 1:
				exam_huadong_anim.setVisibility(View.GONE);
				if (needAnimHint)
				{
					animHintHandler.sendEmptyMessageDelayed(0, animdelay);
				}
				break;
			default:
				break;
			}
		}
	};
}
