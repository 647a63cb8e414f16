/*
 * Starts an external e-book reader activity by class name and times the session until it returns.
 * The elapsed time is converted to whole minutes, and for a logged-in user coins are requested for
 * that time. The reply updates the stored coin total and is shown through DialogActivity, and that
 * dialog's button code decides whether this screen finishes. The activity sets no layout of its
 * own and only coordinates the two child screens through READ_BOOK_CODE and request code 1001.
 */
package com.valteza.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.Toast;

import com.valteza.api.bean.coin.AddCoinResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractCoinService;

import java.util.concurrent.Callable;

/**
 * 阅读内置EBook浏览器界面。
 *
 */
public class ReadBookActivity extends BaseFragmentActivity{

	/**
	 * Created in code and never added to a view. Only its base and the elapsed clock are used to
	 * measure reading time.
	 */
	private Chronometer chronometer;
	
	private AbstractCoinService coinService;
	
	private AddCoinResult addCoinResult;
	
	/**
	 * Whole minutes read, set in finishRead. Used both in the coin request and in the dialog text.
	 */
	private int convertTime;
	
	private final int READ_BOOK_CODE = 10011;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		coinService = AbstractCoinService.newInstance(this);
		
		chronometer = new Chronometer(this);

		Intent in = getIntent();
		Intent intent = new Intent();
		// setClassName with this context resolves the reader class within this app's package.
		intent.setClassName(this, "org.geometerplus.android.fbreader.FBReader");
		// The optional "Bundle" extra and the data Uri of the incoming intent are forwarded to the
		// reader.
		Bundle bundle = in.getBundleExtra("Bundle");
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		intent.setData(in.getData());
		startActivityForResult(intent, READ_BOOK_CODE);
		
		// Timing starts right after the reader is launched, so it spans the whole time until the
		// reader returns.
		startRead();
	}

	/**
	 * 开始读书
	 */
	private void startRead() {
		chronometer.setBase(SystemClock.elapsedRealtime());//计时器清零  
		chronometer.start();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1、处理退出阅读器返回
		if (READ_BOOK_CODE == requestCode) {
			// Any return from the reader ends the session, whatever its result code.
			finishRead();
		}
		
		// 2.处理Dialog界面返回时的数据。

		if (1001 == requestCode
				&& DialogActivity.RESULT_CODE == resultCode) {
			// Button codes 1, 3 and 4 finish the screen. Any other code, or -1 when the extra is
			// missing, leaves it open.
			int returnButton = data.getIntExtra("returnButton",
					-1);
			switch (returnButton) {
			case 1:
			case 3:
			case 4:
				finish();
				break;
			default:
				break;
			}
		}
	}

	/**
     * 结束读书
     */
    private void finishRead() {
    	if (chronometer != null) {
    		chronometer.stop();
			
			// Integer division floors the result. For example, 119000 ms / 60000 gives 1 minute,
			// and anything under 60 s gives 0.
			convertTime = (int) ((SystemClock.elapsedRealtime() - chronometer.getBase()) / 60000);
			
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
		AsyncHelper.getInstance().async(new Callable<AddCoinResult>() {
			@Override
			public AddCoinResult call() throws Exception {
				// Requests coins for type "E-BOOKS-READ" using the minutes read.
				return coinService.addIntegralByUser("E-BOOKS-READ", convertTime);
			}

		}, new AsyncHelper.UIRunnable<AddCoinResult>() {
			ProgressDialog progressDialog = new ProgressDialog(ReadBookActivity.this) {
				public void show() {
					setCancelable(false);
					setMessage(getString(R.string.get_gold_coin_ing));
					super.show();
				};
			};

			public void onPreExecute() {
				progressDialog.show();
			}

			public void run(AddCoinResult t) {
				progressDialog.dismiss();
				addCoinResult = t;
				add();// 添加金币
			}
		});
	}

	/**
	 * 显示提示信息
	 */
	private void add() {// 添加金币
		if (addCoinResult != null) {
			int counts = addCoinResult.addIntegral;
			String dialogContent ; // 提示信息
			if (counts > 0) {
				// Only a positive grant changes the locally stored total, which increases by the
				// granted count.
				coinService.saveCoinCounts(coinService.getTotalCountsOfCoin() + counts);// 当前金币组加上增值的金币
				dialogContent = "本次阅读小说" + convertTime + "分钟，" +getString(R.string.addCoinDialogContentByShare) + counts + "个。";
			} else {
				dialogContent = "本次阅读小说" + convertTime + "分钟，阅读时间不够，" + getString(R.string.addCoinZero);
			}
			showMyDialog(dialogContent);
		} else {
			// A null result means the request gave nothing back; the screen closes without a
			// dialog.
			Toast.makeText(this, getString(R.string.NetworkIsErroToAddCoinFailure), Toast.LENGTH_LONG).show();
			finish();
		}
	}
    
	/**
	 * 提示信息操作框
	 * @param dialogContent
	 */
	public void showMyDialog(String dialogContent) {

		DialogActivity.dialogStringBean dialog = new DialogActivity.dialogStringBean();
		dialog.title =getString(R.string.addCoinDialogTitleByShare);
		dialog.content =dialogContent;
		
		dialog.neutral = getString(R.string.ensure);
		// Only the neutral button gets text.
		dialog.positive = "";
		dialog.negative = "";
		
		Intent intent = new Intent(ReadBookActivity.this, DialogActivity.class);
		intent.putExtra("showDialogIcon", false);
		intent.putExtra("isFinishOnTouchOutside", false);//不可点击外部关闭		
		
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("dialogStringBean", dialog);
		intent.putExtras(mBundle);
		// Request code 1001 is the one matched in onActivityResult.
		startActivityForResult(intent, 1001);
	}
}
