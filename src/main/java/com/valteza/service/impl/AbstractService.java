/*
 * Base of the services. It holds the Context, creates a user service per instance on first use to
 * supply the current user's id, and reads the sync tasks kept by the context's "synctask_service".
 * Each sync task's id is a Gson TaskInfo, which the two querySyncTaskInfos methods parse to select
 * tasks first by type and then by TaskInfo.id.
 */
package com.valteza.service.impl;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.synctask.paramBean.TaskInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the services: keeps the Context they were created with.
 */
public abstract class AbstractService {

	/**
	 * Sent as queryInfo.courseWareType: the client platform.
	 */
	protected static final int PLATFORM = 1;

	/**
	 * The page size used when a caller passes one &lt;= 0.
	 */
	static final int DEFAULT_PAGESIZE = 10;

	protected Context context;

	private AbstractUserService userService;

	public AbstractService(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The user service of this context, created on first use.
	 */
	synchronized AbstractUserService getUserService() {
		// Synchronized so that concurrent callers, such as the services' background threads, share
		// one user service per instance instead of creating two.
		if (userService == null) {
			userService = AbstractUserService.newInstance(context);
		}
		return userService;
	}

	/**
	 * @return the id of the logged-in user, or -1 when nobody is logged in
	 */
	protected int getUserId() {
		UserBean userBean = getUserService().getCurrentUser();
		// Requests built with getUserId() therefore carry -1 when nobody is logged in.
		return userBean == null ? -1 : userBean.userId;
	}

	/**
	 * The context's "synctask_service"; null when the context has none.
	 */
	SyncTaskHelper getSyncTaskHelper() {
		// Looked up on every call, not kept.
		return (SyncTaskHelper) context.getSystemService("synctask_service");
	}

	/**
	 * @return the sync tasks of the type; never null
	 */
	List<SyncTaskInfo> querySyncTaskInfos(int taskType) {
		List<SyncTaskInfo> infos = new ArrayList<SyncTaskInfo>();
		SyncTaskHelper syncTaskHelper = getSyncTaskHelper();
		if (syncTaskHelper == null) {
			return infos;
		}
		// Every stored task's id must parse as a TaskInfo, and only its taskType is compared here.
		Gson gson = new Gson();
		for (SyncTaskInfo info : syncTaskHelper.getAllSyncTaskInfo()) {
			if (gson.fromJson(info.id, TaskInfo.class).taskType == taskType) {
				infos.add(info);
			}
		}
		return infos;
	}

	/**
	 * @return the sync tasks of the type whose TaskInfo.id is one of ids, keyed by that id (the
	 *         newest task when there are several); never null
	 */
	SparseArray<SyncTaskInfo> querySyncTaskInfos(int taskType, int[] ids) {
		SparseArray<SyncTaskInfo> result = new SparseArray<SyncTaskInfo>();
		if (ids == null || ids.length == 0) {
			return result;
		}
		Gson gson = new Gson();
		for (SyncTaskInfo info : querySyncTaskInfos(taskType)) {
			TaskInfo taskInfo = gson.fromJson(info.id, TaskInfo.class);
			for (int id : ids) {
				// Each task matches at most one requested id. When a second task for the same id
				// appears, the one with the higher _id is kept; for example, tasks with _id 4 and
				// 9 for courseware 12 leave the one with _id 9.
				if (taskInfo.id == id) {
					SyncTaskInfo old = result.get(id);
					if (old == null || old._id < info._id) {
						result.put(id, info);
					}
					break;
				}
			}
		}
		return result;
	}
}
