/*
 * Shows a full-screen splash with one of six images picked at random. It records a version-based
 * user operation, waits two seconds through AsyncHelper, then opens MainActivity and finishes
 * itself. The version check compares the stored app version with the current one. A first install
 * or an upgrade stores the current version and logs operation "0" with the update text; any other
 * case logs operation "1".
 */
package com.valteza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;

import com.valteza.comm.net.AsyncHelper;
import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.mlearning.R;
import com.valteza.service.impl.AbstractUserService;
import com.valteza.tools.OpenActivityHelper;

import java.util.Random;
import java.util.concurrent.Callable;

/**
 *
 * 应用程序启动界面 
 *
 */
public class StartActivity extends BaseFragmentActivity {
	
	private ImageView iv_start;
	private int[] resIds = {R.drawable.start_img01,R.drawable.start_img02,R.drawable.start_img03,R.drawable.start_img04,R.drawable.start_img05,R.drawable.start_img06};
	
	private AbstractUserService userService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//隐藏状态栏  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
		setContentView(R.layout.activity_start);
		
		userService = AbstractUserService.newInstance(this);
		
		iv_start = (ImageView) findViewById(R.id.start_img);
		
		Random random = new Random();
		// nextInt(length) returns 0 to 5, which is always a valid index into resIds.
		int index = random.nextInt(resIds.length);
		iv_start.setImageResource(resIds[index]);
		
		isUpdatedAndBehaver();
		
		AsyncHelper.getInstance().async(new Callable<Void>() {
			public Void call() throws Exception {
				try {
					// If the sleep is interrupted, the exception is only printed and null is still
					// returned, so the main screen opens either way.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}				
				return null;
			}
			
		}, new AsyncHelper.UIRunnable<Void>() {
			
			public void onPreExecute() {				
			}
			
			public void run(Void t) {				
				//进入主界面
				startActivity(new Intent(StartActivity.this, MainActivity.class));
				// Finishing removes the splash, so back from MainActivity does not return to it.
				StartActivity.this.finish();
			}
		});			
	}	
	
	/**
	 * 判断软件版本是否升级，并统计软件行为
	 */
	private void isUpdatedAndBehaver(){
		int appVersion=OpenActivityHelper.getAppVersion(this);
		int currentVersion=OpenActivityHelper.getCurrentVersion(this);
		
		// A stored version of 0 or less is treated as a first install.
		if (appVersion > 0) {

			// An equal or lower stored version falls to the else branch and logs operation "1".
			if (appVersion < currentVersion) {

				userService.saveUserOperate(String.valueOf(0),
						getString(R.string.appUpdate));

				// 存储版本号
				OpenActivityHelper.saveAppVersion(this, currentVersion);
			} else {

				userService.saveUserOperate(String.valueOf(1));

			}
		} else {// 第一次安装

			// 存储版本号
			OpenActivityHelper.saveAppVersion(this, currentVersion);

			// 统计用户行为
			userService.saveUserOperate(String.valueOf(0),
					getString(R.string.appUpdate));
		}
	}
}
