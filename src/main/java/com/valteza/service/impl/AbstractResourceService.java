/*
 * Handles courseware. Listings, search, comments, favourites and download records are forwarded to
 * the ResourceApi singleton, most with the current user's id and some with the PLATFORM constant.
 * download ties these together on a background thread: it fetches the download path, records the
 * download and hands a SyncTaskInfo to the context's sync task helper. Stored tasks are found
 * again by the Gson TaskInfo kept in their id. getSyncTaskInfoByType and getSyncTaskInfo do this
 * through the queries in AbstractService.
 */
package com.valteza.service.impl;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.valteza.api.ResourceApi;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.resource.CategoryListResult;
import com.valteza.api.bean.resource.CommentListResult;
import com.valteza.api.bean.resource.CommentResult;
import com.valteza.api.bean.resource.CoursewareWatchHistoryResult;
import com.valteza.api.bean.resource.DownRecordListResult;
import com.valteza.api.bean.resource.DownloadPathListResult;
import com.valteza.api.bean.resource.DownloadPathResult;
import com.valteza.api.bean.resource.ResourceListResult;
import com.valteza.api.bean.resource.ResourceResult;
import com.valteza.api.impl.AbstractResourceApi;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.service.ResourceService;
import com.valteza.service.synctask.paramBean.ResourceDownloadParamBean;
import com.valteza.service.synctask.paramBean.TaskInfo;

import java.util.List;

/**
 * Courseware service. The parameter meaning of several methods differs from the ResourceService
 * names; each method says what it sends.
 */
public abstract class AbstractResourceService extends AbstractService implements ResourceService {

	public AbstractResourceService(Context context) {
		super(context);
	}

	public static AbstractResourceService newInstance(Context context) {
		return new _ResourceService(context);
	}

	static class _ResourceService extends AbstractResourceService {

		/**
		 * Writes the TaskInfo that becomes a download task's id; querySyncTaskInfos reads it back
		 * with its own Gson.
		 */
		final Gson gson = new Gson();

		public _ResourceService(Context context) {
			super(context);
		}

		private ResourceApi api() {
			return AbstractResourceApi.getInstance();
		}

		/**
		 * @param parentId the parent category (0 = root)
		 * @param type sent as queryInfo.sourceType
		 */
		@Override
		public CategoryListResult getCategorys(int parentId, int type) {
			return api().getCategorys(getUserId(), parentId, type, PLATFORM);
		}

		/**
		 * @param type sent as info.sourceType
		 * @param count the number of categories
		 */
		@Override
		public CategoryListResult getHotCategorys(int type, int count) {
			return api().getHotCategorys(type, count, PLATFORM);
		}

		@Override
		public ResourceListResult getResources(int categoryId, int page, int size, int type) {
			// The API takes type before the paging values, so the argument order differs from this
			// method's own parameters.
			return api().getResources(categoryId, type, page, size);
		}

		/**
		 * @param type sent as queryInfo.sourceType (the server has no category parameter)
		 */
		@Override
		public ResourceListResult getChoiceResources(int type, int page, int size) {
			return api().getChoiceResources(getUserId(), type, page, size);
		}

		/**
		 * @param type sent as queryInfo.sourceType (the server has no category parameter)
		 */
		@Override
		public ResourceListResult getSortResources(int type, int page, int size) {
			return api().getSortResources(getUserId(), type, page, size);
		}

		/**
		 * @param type sent as info.sourceType
		 * @param count the number of coursewares
		 */
		@Override
		public ResourceListResult getHotResources(int type, int count) {
			return api().getHotResources(type, count, PLATFORM);
		}

		/**
		 * @param userId not sent
		 */
		@Override
		public ResourceResult getResource(int userId, int resourceId) {
			// The constant 1 is sent as the second API argument on every call.
			return api().getResource(resourceId, 1);
		}

		@Override
		public ResourceListResult search(String name, int page, int size, int type) {
			return api().search(getUserId(), name, type, page, size, PLATFORM);
		}

		@Override
		public CommentListResult getComments(int resourceId, int page, int size) {
			return api().getComments(resourceId, page, size);
		}

		@Override
		public CommentResult anonymousComment(int resourceId, String content, int grade) {
			// No user id is sent here, unlike in comment.
			return api().anonymousComment(resourceId, content, grade);
		}

		/**
		 * Comments as the current user.
		 */
		@Override
		public CommentResult comment(int resourceId, String content, int grade) {
			return api().comment(resourceId, getUserId(), content, grade);
		}

		/**
		 * @param categoryId sent as the category whose download paths are listed
		 */
		@Override
		public DownloadPathListResult getDownloadPaths(int categoryId) {
			return api().getDownloadPaths(categoryId, getUserId());
		}

		@Override
		public DownloadPathResult getDownloadPath(int resourceId) {
			return api().getDownloadPath(resourceId, getUserId());
		}

		/**
		 * The current user's downloads grouped by category.
		 * @param type sent as "type"
		 */
		@Override
		public DownRecordListResult getDownRecord(int type, int page, int size) {
			return api().getDownRecord(getUserId(), type, page, size);
		}

		@Override
		public Result recordDown(int resourceId) {
			return api().recordDown(resourceId, getUserId());
		}

		/**
		 * Returns at once. In the background it asks for the download path of the courseware,
		 * counts the download and starts a sync task that downloads it to remoteURL with
		 * "{resName}" replaced by saveFileName.
		 * @param resourceId the courseware
		 * @param pathId not used
		 * @param remoteURL the local destination template, e.g. "/dir/{resName}.mp4"
		 * @param saveFileName the name shown for the task and put into the template
		 */
		@Override
		public void download(final int resourceId, int pathId, final String remoteURL,
				final String saveFileName) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// With no sync helper on the context, nothing happens at all: no path request,
					// no download record and no task.
					SyncTaskHelper syncTaskHelper = getSyncTaskHelper();
					if (syncTaskHelper == null) {
						return;
					}
					DownloadPathResult path = getDownloadPath(resourceId);
					// A missing reply or a non-zero resultCode ends the work before the download
					// is recorded, so a failed lookup is never counted.
					if (path == null || path.resultCode != 0) {
						return;
					}
					// For example, remoteURL "/dir/{resName}.mp4" with saveFileName "intro" gives
					// "/dir/intro.mp4". Every occurrence of the token is replaced, and a template
					// without it is used unchanged.
					String destPath = remoteURL.replace("{resName}", saveFileName);
					// The download is counted as soon as the path is known. Its Result is ignored,
					// so the task starts even if recording fails.
					recordDown(resourceId);

					// querySyncTaskInfos matches on this TaskInfo, stored as the task's id.
					// taskType selects resource tasks, and id is the courseware id that
					// getSyncTaskInfo uses as its key.
					TaskInfo taskInfo = new TaskInfo();
					taskInfo.id = resourceId;
					taskInfo.taskType = TaskInfo.TYPE_RESOURCE;
					taskInfo.userId = getUserId();
					SyncTaskInfo syncTaskInfo = new SyncTaskInfo();
					syncTaskInfo.id = gson.toJson(taskInfo);
					syncTaskInfo.name = saveFileName;
					// The task is handed over in the INVALID state; any later state changes are up
					// to the sync task helper.
					syncTaskInfo.state = SyncTask.State.INVALID.getValue();
					syncTaskInfo.setParamBean(new ResourceDownloadParamBean(path.url, destPath));
					syncTaskHelper.startTask(syncTaskInfo);
				}
			}).start();
		}

		@Override
		public ResourceDownloadParamBean getResParamBean(SyncTaskInfo syncTaskInfo) {
			ResourceDownloadParamBean bean = new ResourceDownloadParamBean();
			// Only the stored param string is read; the bean's url and destination come from
			// parsing it.
			bean.parse(syncTaskInfo.param);
			return bean;
		}

		/**
		 * @param type a TaskInfo.TYPE_* value
		 */
		@Override
		public List<SyncTaskInfo> getSyncTaskInfoByType(int type) {
			return querySyncTaskInfos(type);
		}

		/**
		 * @param resourceIds courseware ids
		 * @return their download tasks, keyed by courseware id
		 */
		@Override
		public SparseArray<SyncTaskInfo> getSyncTaskInfo(int... resourceIds) {
			// Several tasks for one courseware collapse to the one with the highest _id, and ids
			// with no task are absent from the result.
			return querySyncTaskInfos(TaskInfo.TYPE_RESOURCE, resourceIds);
		}

		@Override
		public ResourceListResult getCollects(int page, int pageSize, int resType) {
			// resType goes before the paging values in the API call.
			return api().getCollects(getUserId(), resType, page, pageSize);
		}

		@Override
		public Result collect(int resourceId) {
			return api().collect(resourceId, getUserId());
		}

		@Override
		public Result cancelCollect(int resourceId) {
			return api().cancelCollect(resourceId, getUserId());
		}

		/**
		 * Passed on as they are: the server reads (a1, a2, a3) as (user id, page, page size).
		 */
		@Override
		public CoursewareWatchHistoryResult getWatchHistory(int userId, int page, int pageSize) {
			return api().getWatchHistory(userId, page, pageSize);
		}
	}
}
