/*
 * Groups the callback interfaces that course screens use to reach the activity or fragment hosting
 * them.
 */
package com.valteza.callback;

/**
 * Callbacks between the course screens and their hosts.
 */
public interface CourseCallBack {

	/**
	 * Opens the detail of a courseware.
	 */
	interface OpenDetail {
		void onpenDetail(int resourceId);
	}

	/**
	 * Marks a host (activity or parent fragment) of the course download history.
	 */
	interface IsCanDelete {
	}
}
