/*
 * Contract for running, stopping, deleting and listing sync tasks, plus observing download
 * changes. Callers reach it through getSystemService("synctask_service"), which
 * BaseFragmentActivity answers with SyncTaskManager.getInstance.
 */
package com.valteza.comm.test.activity.i;

import android.database.DataSetObserver;

import com.valteza.comm.sync.SyncTaskInfo;

import java.util.List;

/**
 * Runs and stores the sync tasks (downloads, uploads), obtained with
 * getSystemService("synctask_service").
 */
public interface SyncTaskHelper {

	/**
	 * Stores the task if it is new (state INVALID) and runs it.
	 */
	void startTask(SyncTaskInfo info);

	void stopTask(SyncTaskInfo info);

	/**
	 * Removes the task; the state broadcast then carries state INVALID.
	 */
	void deleteTask(SyncTaskInfo info);

	/**
	 * Never null.
	 */
	List<SyncTaskInfo> getAllSyncTaskInfo();

	/**
	 * onChanged() is called on the main thread whenever a download task changes.
	 */
	void registerDownloadObserver(DataSetObserver observer);
}
