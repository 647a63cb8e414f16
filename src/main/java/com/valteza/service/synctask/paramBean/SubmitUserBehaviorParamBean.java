/*
 * The sync task body that empties the local log of user actions by sending it to the server page
 * by page. Each round reads the first ten stored actions and posts them as one JSON array. Those
 * exact rows are deleted only after a resultCode of 0, so a failed round leaves them for the next
 * run.
 */
package com.valteza.service.synctask.paramBean;

import android.content.Context;

import com.google.gson.Gson;
import com.valteza.api.bean.user.saveUserOperateResult;
import com.valteza.api.impl.AbstractUserApi;
import com.valteza.comm.sync.ParamBean;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.service.bean.user.UserBehaviorBean;
import com.valteza.service.dao.UserBehaviorDao;

import java.util.List;

/**
 * The task that uploads the logged user actions, ten at a time, and deletes each page the server
 * accepts.
 */
public class SubmitUserBehaviorParamBean extends ParamBean {

	static final int PAGESIZE = 10;

	public SubmitUserBehaviorParamBean() {
	}

	/**
	 * The context is not kept: execute uses the one the sync task manager gives it.
	 */
	public SubmitUserBehaviorParamBean(Context context) {
	}

	/**
	 * Runs on a worker thread.
	 * @return true when every stored action was uploaded, false when the server refused a page
	 *         or could not be reached (the rest stays stored)
	 */
	@Override
	public boolean execute(Context context, SyncTaskInfo info, Runnable onProgress) throws Exception {
		UserBehaviorDao userBehaviorDao = new UserBehaviorDao(context);
		Gson gson = new Gson();
		while (true) {
			// Always page 1, because accepted rows are deleted and the next ten move up. For
			// example, 23 stored actions take rounds of 10, 10 and 3 before an empty read ends the
			// loop.
			List<UserBehaviorBean> list = userBehaviorDao.queryForDB(1, PAGESIZE);
			if (list.isEmpty()) {
				return true;
			}
			saveUserOperateResult result = AbstractUserApi.getInstance().saveUserOperate(gson.toJson(list));
			if (result == null || result.resultCode != 0) {
				return false;
			}
			userBehaviorDao.deleteForDB(list);
		}
	}
}
