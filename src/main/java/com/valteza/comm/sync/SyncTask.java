/*
 * Holds only the State enum, whose int values SyncTaskManager writes into SyncTaskInfo.state.
 */
package com.valteza.comm.sync;

/**
 * The states of a sync task (SyncTaskInfo.state holds State.getValue(); the values are stored in
 * the database, so they never change).
 */
public final class SyncTask {

	/**
	 * Private, so the holder is never instantiated.
	 */
	private SyncTask() {
	}

	public enum State {
		/** Created and not queued yet; a broadcast with this state means the task was deleted. */
		INVALID(0),
		/** Queued, waiting for a worker thread. */
		WAIT(1),
		/** Running on a worker thread. */
		RUNNING(2),
		/** Stopped; with progress 100 the task is finished. */
		STOP(3),
		/** The task's work failed. */
		ERROR(4);

		/**
		 * The value is set explicitly rather than taken from ordinal(), so reordering the
		 * constants would not change stored rows.
		 */
		private final int value;

		State(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
