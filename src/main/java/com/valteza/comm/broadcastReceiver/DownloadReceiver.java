/*
 * Handles download state-change broadcasts whose SyncTaskInfo arrives in the "data" extra. Every
 * such broadcast calls the downloadStateChange hook first. A stopped task with progress of at
 * least 100 goes to downloadFinish, and an invalid one goes to downloadRemoved. Both of those
 * hooks are empty here. downloadFinish opens the package installer for finished .apk downloads and
 * clears their notification.
 */
package com.valteza.comm.broadcastReceiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
	/**
	 * Broadcasts with any other action are ignored by onReceive.
	 */
	public static final String ACTION_DOWNLOAD_STATE_CHANGE = "com.valteza.action.DOWNLOAD_STATE_CHANGE";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_DOWNLOAD_STATE_CHANGE.equals(action)) {
			downloadStateChange(context, intent);
			// The sender must put a SyncTaskInfo under "data"; its fields are read without a null
			// check.
			SyncTaskInfo info = intent.getParcelableExtra("data");
			// A stop counts as finished only at full progress; a task stopped at 60 triggers
			// nothing here.
			if (info.state == SyncTask.State.STOP.getValue()) {
				if (info.progress >= 100) {
					downloadFinish(context, intent);
				}
			}
			if (info.state == SyncTask.State.INVALID.getValue()) {
				downloadRemoved(context, intent);
			}
		}
	}

	public void downloadStateChange(Context context, Intent intent) {
	}

	public void downloadFinish(Context context, Intent intent) {
		SyncTaskInfo info = intent.getParcelableExtra("data");
		// Only DownloadParamBean tasks are handled; their param string is parsed back into a bean
		// to get the destination path.
		if (info.className.equals(DownloadParamBean.class.getName())) {
			DownloadParamBean bean = new DownloadParamBean();
			bean.parse(info.param);
			if (bean.getDestPath().endsWith(".apk")) {
				Intent install = new Intent(Intent.ACTION_VIEW);
				// Needed because the activity is started from a receiver context rather than from
				// an activity.
				install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				install.setDataAndType(Uri.fromFile(new File(bean.getDestPath())), "application/vnd.android.package-archive");
				context.startActivity(install);
				NotificationManager nm = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// The notification id is the task's _id, so this removes that download's
				// notification once the installer is launched.
				nm.cancel(info._id);
			}
		}
	}
	
	/**
	 * 下载任务被删下
	 * 
	 * @param context
	 * @param intent
	 */
	public void downloadRemoved(Context context, Intent intent) {

	}
}
