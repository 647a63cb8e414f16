/*
 * Plays a video full screen from the intent's data Uri, or from the path extra when there is no
 * Uri, and times playback to award coins. A progress dialog covers loading until onPrepared starts
 * play or onError hides it. Both completion and back call finishPlay. It adds the current stretch
 * to totalTime, converts the total to minutes and, for a logged-in user, requests coins. The reply
 * updates the stored coin total and opens DialogActivity, whose button code finishes the screen,
 * replays from the start or resumes from currentPosition.
 */
package com.valteza.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.valteza.api.bean.coin.AddCoinResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractCoinService;

import java.util.concurrent.Callable;

/**
 *  视频播放界面
 *
 */
public class VideoPlayActivity extends BaseFragmentActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener{

	/**
	 * Extra key for a file path, used only when the intent carries no data Uri.
	 */
	public static final String PATH = "path";
	
	private AbstractCoinService coinService;
	
	private AddCoinResult addCoinResult;
	
	/**
	 * Not added to a view. Its base marks the start of the current playback stretch.
	 */
	private Chronometer chronometer;
	
	/**
	 * Milliseconds played since the last coin request, summed over stretches and reset in AddCoin.
	 */
	private int totalTime;
	
	private int convertTime;
	
	VideoView videoView;
	Dialog dialog;
	/**
	 * Saved in onPause. startPlay(false) seeks here, so the first start begins at 0.
	 */
	private int currentPosition = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//隐藏状态栏  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		setContentView(R.layout.videoplay);
		
		coinService = AbstractCoinService.newInstance(this);
		
		chronometer = new Chronometer(this);

		videoView = (VideoView) this.findViewById(R.id.videoView);
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// 设置显示视频显示界面
		videoView.setMediaController(new MediaController(this));

		// 设置播放加载路径
        Uri uri = getIntent().getData();
        String path = getIntent().getStringExtra(PATH);
		// Setup exceptions are only printed, and the loading dialog is still shown.
		try {
			if (uri != null) {
				videoView.setVideoURI(uri);
			} else {
				videoView.setVideoPath(path);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		showProgressDialog();				
	}

	/**
	 * 界面暂停后保存当前进度
	 */
	@Override
	protected void onPause() {
		currentPosition = videoView.getCurrentPosition();
		super.onPause();
	}

	/**
	 * 界面继续
	 */
	@Override
	protected void onResume() {	
		super.onResume();
	}	
	
	/**
	 * 视频准备完成，即缓存结束。
	 * 隐藏进度条，并开始播放
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		hideProgressDialog();
		// Passing false seeks to currentPosition, which is 0 unless the screen was paused before
		// preparation finished.
		startPlay(false);
	}

	/**
	 * 视频无法加载时隐藏进度条；返回false，由VideoView提示错误并回调onCompletion。
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		hideProgressDialog();
		return false;
	}

	/**
	 * 开始播放视频
	 * @param isReplay
	 */
    public void startPlay(boolean isReplay) {
    	if (isReplay) { //重新观看则从零开始
    		videoView.seekTo(0);	
		}
    	else {
    		videoView.seekTo(currentPosition);
		}     	
		videoView.start();
		
		// The base resets on every start, so each stretch is measured on its own and added to
		// totalTime in finishPlay.
		chronometer.setBase(SystemClock.elapsedRealtime());//计时器清零  
		chronometer.start();
    }

	/**
	 * 视频播放结束
	 */
    @Override
	public void onCompletion(MediaPlayer mp) {		
	
    	finishPlay();
	}	
	
    /**
     * 监听返回按钮
     */
    public void onBackPressed() {
    	// Back does not call super; with a logged-in user the screen closes only through the dialog
    	// choice or a failed request.
    	finishPlay();
    }
    
    /**
     * 结束播放视频
     */
    private void finishPlay() {
    	if (chronometer != null) {
			chronometer.stop();			
			// The video stays paused while the coin request and the dialog run.
			videoView.pause();

			// For example, stretches of 90000 ms and 45000 ms give a totalTime of 135000, and
			// 135000 / 60000 gives 2 minutes.
			totalTime += SystemClock.elapsedRealtime()  - chronometer.getBase();
			convertTime = totalTime / 60000;
			
			// Without a logged-in user no coins are added and the screen closes.
			if (coinService.getCurrentUser() != null) {//若用户登录
				AddCoin();
			} else finish();
		} else {
			finish();
		}
	}

	/**
	 * 增加金币
	 */
	private void AddCoin() { //增加学习积分
		 // Cleared before the request, so time from a replay is counted from zero. convertTime
		 // keeps the minutes being sent.
		 totalTime = 0;
		AsyncHelper.getInstance().async(new Callable<AddCoinResult>() {
			@Override
			public AddCoinResult call() throws Exception {
				// Requests coins for type "E-LEARNING" using the minutes watched.
				return coinService.addIntegralByUser("E-LEARNING", convertTime);
			}
		}, new AsyncHelper.UIRunnable<AddCoinResult>() {
			ProgressDialog progressDialog = new ProgressDialog(VideoPlayActivity.this) {
				@Override
				public void show() {
					setCancelable(false);
					setMessage(getString(R.string.get_gold_coin_ing));
					super.show();
				}            
			};

			public void onPreExecute() {
				progressDialog.show();
			}

			public void run(AddCoinResult t) {
				progressDialog.dismiss();
				addCoinResult = t;
				add(); //添加金币
			}
		});
	}
	
	/**
	 * 添加金币
	 */
	private void add() {
		if (addCoinResult != null) {
			int counts = addCoinResult.addIntegral;
			String dialogContent; // 提示信息
			if (counts > 0) {
				// Only a positive grant changes the stored total.
				coinService.saveCoinCounts(coinService.getTotalCountsOfCoin() + counts);// 当前金币组加上增值的金币
				dialogContent = "本次观看视频" + convertTime + "分钟，" + getString(R.string.addCoinDialogContentByShare) + counts + "个。";
			} else {
				dialogContent = "本次观看视频" + convertTime + "分钟，观看时间不够，"+ getString(R.string.addCoinZero);
			}
			showMyDialog(dialogContent);
		} else {
			// A null reply closes the screen without showing the dialog.
			Toast.makeText(this,getString(R.string.NetworkIsErroToAddCoinFailure),Toast.LENGTH_LONG).show();
			finish();
		}
	}

    /**
     * 提示界面
     * @param dialogContent
     */
    public void showMyDialog(String dialogContent) {

		DialogActivity.dialogStringBean dialog = new DialogActivity.dialogStringBean();
		dialog.title =getString(R.string.addCoinDialogTitleByShare);
		dialog.content =dialogContent;
		
		// Only the positive and negative buttons get text here.
		dialog.neutral ="";
		dialog.positive = getString(R.string.exit);
		dialog.negative = "重新观看";
		
		Intent intent = new Intent(VideoPlayActivity.this, DialogActivity.class);
		intent.putExtra("showDialogIcon", false);
		intent.putExtra("isFinishOnTouchOutside", false);//不可点击外部关闭		
		
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("dialogStringBean", dialog);
		intent.putExtras(mBundle);
		startActivityForResult(intent, 1001);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//2.处理Dialog界面返回时的数据。

		if(1001 == requestCode && DialogActivity.RESULT_CODE == resultCode){
			// Codes 0 and 4 finish the screen. Code 3 resumes from the position saved on pause.
			// Any other code, or -1 when the extra is missing, leaves the video paused.
			int returnButton = data.getIntExtra("returnButton", -1);
			switch (returnButton) {	
           
            case 0: 
            case 4: 
            	finish();
            	break;
            case 2://重新观看
            	startPlay(true);
            	break;
            case 3:
            	startPlay(false);
            	break;
            default:
            	break;
			}
		}
	}

	void showProgressDialog(){
		// The dialog cannot be cancelled; onPrepared or onError dismisses it.
		dialog  =ProgressDialog.show(this,"提示","缓存中...",false,false);
	}

	void hideProgressDialog(){
		// The field is set to null, so a later call does nothing.
		if(dialog!=null){
			dialog.dismiss();
			dialog=null;
		}
	}
}
