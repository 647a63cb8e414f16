/*
 * Holds the type, subject id and user of a sync task. The services find tasks by parsing this back
 * from JSON, so renaming a field stops tasks stored earlier from matching.
 */
package com.valteza.service.synctask.paramBean;

/**
 * What a sync task is about. Its Gson form is stored as SyncTaskInfo.id by every task the
 * services create.
 */
public class TaskInfo {
	public static final int TYPE_RESOURCE = 1;
	public static final int TYPE_APP = 2;
	public static final int TYPE_USERBEHAVIOR = 3;

	/**
	 * The resource (or batch) id; -1 when the task has none.
	 */
	public int id;
	/**
	 * One of the TYPE_ constants; querySyncTaskInfos filters on it.
	 */
	public int taskType;
	/**
	 * -1 when no user is involved.
	 */
	public int userId;
}
