/*
 * Runs sync tasks on a fixed pool of three threads and keeps the table rows, the in-memory objects
 * and the listeners in step. All public calls and every state change from a worker take the
 * manager's lock, so tasks and runs always change together. Each Run works on a copy of its task,
 * and progress is copied back under the lock. The table is read only in the constructor; after
 * that the tasks map is the source, and rows are only written.
 */
package com.valteza.comm.sync;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.valteza.comm.broadcastReceiver.DownloadReceiver;
import com.valteza.comm.db.MySQLiteOpenHelper;
import com.valteza.comm.test.activity.i.SyncTaskHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * The application's SyncTaskHelper. Tasks are rows of the SyncTaskInfo table; a started task is
 * queued (WAIT), runs on a worker thread (RUNNING) and ends as STOP with progress 100 when its
 * work is done, or ERROR when it failed. stopTask makes a waiting or running task STOP, deleteTask
 * removes the row. Every change is stored, broadcast as DownloadReceiver.ACTION_DOWNLOAD_STATE_CHANGE
 * with the task in the extra "data" (state INVALID for a deleted task), and reported to the
 * registered observers on the main thread.
 */
public class SyncTaskManager implements SyncTaskHelper {
	private static final String TAG = "SyncTaskManager";
	/** How many tasks run at the same time; the others wait in the queue. */
	private static final int THREADS = 3;

	private static SyncTaskManager instance;

	private final Context context;
	private final Dao<SyncTaskInfo, Integer> dao;
	/** The stored tasks by _id; these objects are changed only under this manager's lock. */
	private final Map<Integer, SyncTaskInfo> tasks = new LinkedHashMap<Integer, SyncTaskInfo>();
	/** The waiting or running tasks by _id. */
	private final Map<Integer, Run> runs = new HashMap<Integer, Run>();
	/**
	 * A fourth started task stays WAIT in this pool's queue until one of the three running tasks
	 * ends.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(THREADS, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final DataSetObservable observers = new DataSetObservable();

	private final Runnable notifyObservers = new Runnable() {
		@Override
		public void run() {
			observers.notifyChanged();
		}
	};

	/**
	 * The manager of the application that context belongs to.
	 */
	public static synchronized SyncTaskManager getInstance(Context context) {
		if (instance == null) {
			// The application context is kept so the singleton holds no activity; a context whose
			// getApplicationContext is null is kept as it is.
			instance = new SyncTaskManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	private SyncTaskManager(Context context) {
		this.context = context;
		MySQLiteOpenHelper helper = OpenHelperManager.getHelper(context, MySQLiteOpenHelper.class);
		try {
			// MySQLiteOpenHelper.onCreate creates no table.
			TableUtils.createTableIfNotExists(helper.getConnectionSource(), SyncTaskInfo.class);
			dao = helper.getDao(SyncTaskInfo.class);
			// Rows come back by ascending _id, and the LinkedHashMap keeps that order, so
			// getAllSyncTaskInfo lists the oldest first.
			for (SyncTaskInfo info : dao.queryBuilder().orderBy("_id", true).query()) {
				if (info.state == SyncTask.State.WAIT.getValue() || info.state == SyncTask.State.RUNNING.getValue()) {
					// The process ended while the task was queued or running.
					info.state = SyncTask.State.STOP.getValue();
					// Stored as STOP at once, so the table never shows a task as running when no
					// worker owns it.
					dao.update(info);
				}
				tasks.put(info._id, info);
			}
		} catch (SQLException e) {
			// getInstance then throws and keeps no instance, so a later call tries again.
			throw new IllegalStateException("cannot open the SyncTaskInfo table", e);
		}
	}

	/**
	 * Stores a new task (one without a stored _id; info._id is then set) and queues it. A stored
	 * task that is not waiting or running is queued again from the start; a waiting or running one
	 * is left as it is.
	 */
	@Override
	public synchronized void startTask(SyncTaskInfo info) {
		long now = System.currentTimeMillis();
		// Looks up the caller's _id: a copy handed out by this manager finds its stored object,
		// and anything else is treated as a new task.
		SyncTaskInfo task = tasks.get(info._id);
		if (task == null) {
			task = copy(info);
			// 0 lets ORMLite generate the id; dao.create then writes the new _id into task.
			task._id = 0;
			task.state = SyncTask.State.WAIT.getValue();
			task.progress = 0;
			task.createTime = now;
			task.updateTime = now;
			try {
				dao.create(task);
			} catch (SQLException e) {
				Log.e(TAG, "cannot store task " + info.name, e);
				return;
			}
			tasks.put(task._id, task);
			info._id = task._id;
		} else if (runs.containsKey(task._id)) {
			return;
		} else {
			task.state = SyncTask.State.WAIT.getValue();
			task.progress = 0;
			task.updateTime = now;
			save(task);
		}
		info.state = task.state;
		info.progress = task.progress;
		Run run = new Run(task);
		runs.put(task._id, run);
		// The WAIT broadcast goes out before the task is submitted; Run.run needs this lock, so
		// its RUNNING broadcast always comes after.
		changed(task);
		// future is assigned while the lock is still held, and cancel runs only under the lock, so
		// cancel always sees the future.
		run.future = executor.submit(run);
	}

	/**
	 * Stops a waiting or running task (its worker thread is interrupted); the task becomes STOP
	 * and keeps its progress.
	 */
	@Override
	public synchronized void stopTask(SyncTaskInfo info) {
		SyncTaskInfo task = tasks.get(info._id);
		if (task == null) {
			return;
		}
		// Only a queued or running task has a Run; a STOP, ERROR or finished task returns here
		// unchanged.
		Run run = runs.remove(task._id);
		if (run == null) {
			return;
		}
		// Sets the flag that makes the worker drop its own final update, then interrupts the
		// thread or keeps a queued job from starting.
		run.cancel();
		task.state = SyncTask.State.STOP.getValue();
		task.updateTime = System.currentTimeMillis();
		save(task);
		info.state = task.state;
		changed(task);
	}

	/**
	 * Stops the task if it runs and removes it from the table; the broadcast carries state INVALID.
	 */
	@Override
	public synchronized void deleteTask(SyncTaskInfo info) {
		SyncTaskInfo task = tasks.remove(info._id);
		if (task == null) {
			return;
		}
		Run run = runs.remove(task._id);
		if (run != null) {
			run.cancel();
		}
		try {
			// A failed delete is only logged: the task is still gone from the map and is broadcast
			// as INVALID.
			dao.deleteById(task._id);
		} catch (SQLException e) {
			Log.e(TAG, "cannot delete task " + task._id, e);
		}
		task.state = SyncTask.State.INVALID.getValue();
		task.updateTime = System.currentTimeMillis();
		info.state = task.state;
		changed(task);
	}

	/**
	 * Copies of all stored tasks, oldest first.
	 */
	@Override
	public synchronized List<SyncTaskInfo> getAllSyncTaskInfo() {
		List<SyncTaskInfo> list = new ArrayList<SyncTaskInfo>(tasks.size());
		for (SyncTaskInfo task : tasks.values()) {
			list.add(copy(task));
		}
		return list;
	}

	@Override
	public void registerDownloadObserver(DataSetObserver observer) {
		observers.registerObserver(observer);
	}

	private void save(SyncTaskInfo task) {
		try {
			dao.update(task);
		} catch (SQLException e) {
			Log.e(TAG, "cannot store task " + task._id, e);
		}
	}

	/**
	 * Broadcasts a copy of the task and tells the observers (once for a burst of changes).
	 */
	private void changed(SyncTaskInfo task) {
		Intent intent = new Intent(DownloadReceiver.ACTION_DOWNLOAD_STATE_CHANGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("data", copy(task));
		context.sendBroadcast(intent);
		// Removing the pending post first collapses a burst: three changes before the main thread
		// runs give three broadcasts but one notifyChanged.
		handler.removeCallbacks(notifyObservers);
		handler.post(notifyObservers);
	}

	private static SyncTaskInfo copy(SyncTaskInfo info) {
		Parcel parcel = Parcel.obtain();
		try {
			info.writeToParcel(parcel, 0);
			// Rewinds to the start; without it the read would begin after the written data.
			parcel.setDataPosition(0);
			return SyncTaskInfo.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * One run of a task: re-creates its ParamBean from className and param and executes it with a
	 * copy of the task, whose progress is taken over while the run is not cancelled.
	 */
	private class Run implements Runnable {
		private final SyncTaskInfo task;
		private volatile boolean cancelled;
		private Future<?> future;

		Run(SyncTaskInfo task) {
			this.task = task;
		}

		void cancel() {
			cancelled = true;
			if (future != null) {
				future.cancel(true);
			}
		}

		@Override
		public void run() {
			final SyncTaskInfo work;
			synchronized (SyncTaskManager.this) {
				// A stop that comes after the worker has picked the job up, but before it gets the
				// lock, ends the run here with no write.
				if (cancelled) {
					return;
				}
				task.state = SyncTask.State.RUNNING.getValue();
				task.updateTime = System.currentTimeMillis();
				save(task);
				changed(task);
				// The bean gets its own copy, so its progress writes stay off the stored object
				// until the callback takes them over.
				work = copy(task);
			}
			boolean done = false;
			try {
				// className must name a ParamBean subclass with an accessible no-arg constructor;
				// a failure here is caught below and ends the task as ERROR.
				ParamBean bean = (ParamBean) Class.forName(work.className).getDeclaredConstructor().newInstance();
				bean.parse(work.param);
				done = bean.execute(context, work, new Runnable() {
					@Override
					public void run() {
						synchronized (SyncTaskManager.this) {
							// Only a real change is stored and broadcast: work.progress 40 after a
							// stored 35 gives one save and one broadcast, and a second report of
							// 40 gives none.
							if (!cancelled && task.progress != work.progress) {
								task.progress = work.progress;
								task.updateTime = System.currentTimeMillis();
								save(task);
								changed(task);
							}
						}
					}
				});
			} catch (Throwable e) {
				// An interruption from stopTask may surface here as an exception; the cancelled
				// check below keeps it from being recorded as ERROR.
				Log.e(TAG, "task " + work._id + " (" + work.name + ") failed", e);
			}
			synchronized (SyncTaskManager.this) {
				// A stopped or deleted task keeps the state that stopTask or deleteTask already
				// stored.
				if (cancelled) {
					return;
				}
				runs.remove(task._id);
				if (done) {
					task.state = SyncTask.State.STOP.getValue();
					task.progress = 100;
				} else {
					// ERROR keeps the last progress; only success sets 100.
					task.state = SyncTask.State.ERROR.getValue();
				}
				task.updateTime = System.currentTimeMillis();
				save(task);
				changed(task);
			}
		}
	}
}
