/*
 * Runs blocking work, such as HttpHelper calls, off the main thread and delivers the result back
 * to it. async runs onPreExecute directly or posts it, then hands the Callable to a shared pool of
 * daemon threads. Finally it posts run, with the result or null, to a main-thread Handler.
 */
package com.valteza.comm.net;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs a Callable on a background thread and hands its result to a UIRunnable on the main thread.
 */
public class AsyncHelper {
	private static final String TAG = "AsyncHelper";
	private static final AsyncHelper instance = new AsyncHelper();

	/**
	 * A cached pool: several tasks run at once, and a task that blocks (a sleep, an HTTP call)
	 * never keeps another one waiting. Idle threads end after a minute.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "AsyncHelper");
			// Daemon threads do not keep the JVM alive.
			thread.setDaemon(true);
			return thread;
		}
	});

	public static AsyncHelper getInstance() {
		return instance;
	}

	private AsyncHelper() {
	}

	/**
	 * onPreExecute runs on the main thread first (at once when called there, else posted), then
	 * callable.call() runs on a worker thread, then run(result) is posted to the main thread. When
	 * call() throws, the exception is logged and run(null) is delivered.
	 */
	public <T> void async(final Callable<T> callable, final UIRunnable<T> ui) {
		// Both the pre-execute message and the result message go to this main-looper queue, so a
		// posted onPreExecute still runs before run(t).
		final Handler handler = new Handler(Looper.getMainLooper());
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ui.onPreExecute();
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					ui.onPreExecute();
				}
			});
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				// A callable that returns null looks the same to run(t) as one that threw.
				T result = null;
				try {
					result = callable.call();
				} catch (Throwable e) {
					Log.e(TAG, "background task failed", e);
				}
				final T t = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						ui.run(t);
					}
				});
			}
		});
	}

	public interface UIRunnable<T> {
		/** Runs on the main thread before the background work starts. */
		void onPreExecute();

		/** Runs on the main thread with the result of the background work, or null when it failed. */
		void run(T t);
	}
}
